/*
 * Finds the application's label, either through its resource id or from the package manager.
 */
package id.pritafen.lagudayakoffline;

import android.content.Context;

public final class TitleResolver
{
    /**
     * The resource id of the application label, 0 when the label is not a resource.
     */
    public static int getTitleResId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    public static String getTitle(Context context, int resId)
    {
        // With resId 0 the label comes from the package manager instead.
        return (resId != 0 ? context.getString(resId) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
    }
}
