/*
 * Gives the app's activities a common onCreate: the subclass lays out its content first, then,
 * when it enables the toolbar, the view with id toolbar becomes the action bar. The up arrow
 * follows isParentReachable(), and the subclass is told there are no colour swatches. The abstract
 * methods are the hooks each subclass fills in. ParentChecker decides from
 * getParentClassNamesArray() and the manifest whether any listed parent is a declared activity.
 */
package id.pritafen.lagudayakoffline;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's activities: lays out the content and sets up the toolbar as the action bar.
 */
public abstract class AndromoActivity
        extends AppCompatActivity
{
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Gets the colours taken from the toolbar's image, -1 for each one there is none of.
     */
    protected abstract void onToolbarSwatchReady(int primarySwatch, int secondarySwatch);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // setContentView() must run before the toolbar lookup, since findViewById only finds views
        // of the content already laid out; the cast expects R.id.toolbar to be a Toolbar.
        setContentView();

        if (isToolbarEnabled())
        {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // The up arrow is shown only when the subclass reports a reachable parent.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            // The toolbar shows no image to take colour swatches from: the subclass keeps the
            // colours of the toolbar theme.
            onToolbarSwatchReady(-1, -1);
        }
    }

    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    /**
     * Ends a subclass's onCreateOptionsMenu: the menu is shown whether or not the subclass
     * handled it.
     */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean handled)
    {
        return super.onCreateOptionsMenu(menu) || handled;
    }

    public static class ParentChecker
    {
        /**
         * True when a listed parent, other than the activity itself, is an existing class declared
         * as an activity in the manifest.
         */
        public boolean isReachable(AndromoActivity activity, String flavor)
        {
            // Parents are tried in array order and the first reachable one ends the search; an
            // empty array gives false.
            for (String className : activity.getParentClassNamesArray())
            {
                // An activity that lists its own class as a parent never counts that entry as
                // reachable.
                if (className.equals(activity.getClass().getName()))
                {
                    continue;
                }
                try
                {
                    // Both checks must pass: Class.forName finds the class in the app, and
                    // getActivityInfo throws NameNotFoundException unless the manifest of this
                    // package declares it as an activity.
                    Class.forName(className);
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                }
                catch (ClassNotFoundException | PackageManager.NameNotFoundException e)
                {
                    // not a reachable parent
                }
            }
            return false;
        }
    }
}
