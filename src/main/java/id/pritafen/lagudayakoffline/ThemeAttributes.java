/*
 * Resolves single theme attributes through a one-element styled attribute array, which each lookup
 * recycles once its value is read; wrap builds a context with another theme to read from.
 */
package id.pritafen.lagudayakoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads attributes of a context's theme.
 */
public final class ThemeAttributes
{
    public static int getColor(Context context, int attr)
    {
        // An absent colour attribute gives 0, a fully transparent colour.
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int defaultColor)
    {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }

    /**
     * The resource the attribute names, 0 when it is absent.
     */
    public static int getResourceId(Context context, int attr)
    {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    public static int getPrimaryColor(Context context)
    {
        return getColor(context, R.attr.colorPrimary);
    }

    /**
     * Reads colorAccent, falling back to defaultColor when the theme lacks it.
     */
    public static int getSecondaryColor(Context context, int defaultColor)
    {
        return getColor(context, R.attr.colorAccent, defaultColor);
    }

    public static Context wrap(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }
}
