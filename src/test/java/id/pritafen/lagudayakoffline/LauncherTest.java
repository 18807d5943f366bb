/*
 * Checks that the activity the manifest registers as the launcher entry opens with an empty player
 * state and lists every bundled track. The audio cache service is bound first and the activity is
 * found through the package manager, not by class. The main looper is drained before any view is
 * read, so work posted during setup has run. collectTexts walks a row's view tree, so a title is
 * found wherever the row layout places it.
 */
package id.pritafen.lagudayakoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherShowsToolbarControlsAndBundledTracks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host runs the services the activity binds to.
        ServiceHost.bind(app, Robolectric.setupService(AudioCacheService.class));

        // The lookup uses ACTION_MAIN, CATEGORY_LAUNCHER and this package. If no activity matches,
        // launcher is null and the next line throws.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0);
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.Audio440422_activity_title), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(app.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        RecyclerView recycler = activity.findViewById(R.id.recycler);
        List<String> titles = Arrays.asList(app.getResources().getStringArray(R.array.Audio440422_track_titles));
        // RecyclerView creates children only for rows it lays out, so one child per title holds
        // only while every row fits on the test screen.
        assertEquals(titles.size(), recycler.getChildCount());
        for (int i = 0; i < titles.size(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(recycler.getChildAt(i), texts);
            // The collected texts are the failure message, so a mismatch shows what the row really
            // contained.
            assertEquals(texts.toString(), true, texts.contains(titles.get(i)));
        }
    }

    /**
     * Depth-first in child order: a TextView, including subclasses such as Button, adds its text,
     * a group recurses, and any other view is skipped.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
