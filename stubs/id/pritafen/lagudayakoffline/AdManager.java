// STAND-IN: the ad service is not rebuilt. This class only keeps the ad container out of sight;
// no ads are loaded or shown.
package id.pritafen.lagudayakoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager
{
    /**
     * Hides the ad container: there are no ads to show in it.
     */
    public static void attach(Activity activity, LinearLayout container)
    {
        if (container != null)
        {
            container.setVisibility(View.GONE);
        }
    }

    public static void reset()
    {
    }
}
