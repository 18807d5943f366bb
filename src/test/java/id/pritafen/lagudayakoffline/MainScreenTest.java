/*
 * Drives the main screen through Robolectric: track rows, the per-row context menu, the share
 * action, the shuffle and repeat controls, and the restored scroll position. Before each test
 * every media source gets a fixed duration, and the audio cache service is bound. The AudioService
 * it returns is kept so modes can be read straight from it. launch builds the activity with the
 * fromNotification extra and idles the main looper. longPress, pick and share wrap the dialog and
 * menu plumbing, so each test reads as user actions followed by checks on intents, dialogs, toasts
 * and icons.
 */
package id.pritafen.lagudayakoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;

    @Before
    public void bindServices()
    {
        // Without a MediaInfo provider the shadow player cannot prepare a source. The lambda
        // ignores which source is asked for and gives each one 1000 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = ServiceHost.bind(app, Robolectric.setupService(AudioCacheService.class));
    }

    private ActivityController<Audio440422> launch(boolean fromNotification)
    {
        Intent intent = new Intent(app, Audio440422.class).putExtra("fromNotification", fromNotification);
        // setup() takes the activity to the resumed, visible state. The idle that follows runs
        // anything the screen posted on the way, such as the first list layout.
        ActivityController<Audio440422> controller = Robolectric.buildActivity(Audio440422.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static RecyclerView list(Audio440422 a)
    {
        return a.findViewById(R.id.recycler);
    }

    /** Long-presses a row, returns the titles of the context menu it opens. */
    private static List<String> longPress(Audio440422 a, int row)
    {
        // performLongClick returns true only when a listener consumed the press, so a row without
        // long-click handling fails here. The menu is then read from the latest AlertDialog, whose
        // list adapter holds MenuItem objects.
        assertTrue(list(a).getChildAt(row).performLongClick());
        List<String> titles = new ArrayList<>();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
        {
            titles.add(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /**
     * entry is the 0-based position in the context menu, in the order longPress reports the
     * titles.
     */
    private static void pick(Audio440422 a, int row, int entry)
    {
        longPress(a, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
    }

    private String share(Audio440422 a)
    {
        // The SEND intent that the share item starts is captured by the shadow rather than
        // delivered, so the next started activity is that intent.
        shadowOf(a).clickMenuItem(R.id.share);
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void rowsShowTheBundledTracksAndEachContextEntryReachesItsHandler()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio440422 a = launch(false).get();
        String[] titles = a.getResources().getStringArray(R.array.Audio440422_track_titles);
        String[] descriptions = a.getResources().getStringArray(R.array.Audio440422_track_descriptions);
        assertEquals(titles.length, list(a).getChildCount());
        for (int i = 0; i < titles.length; i++)
        {
            assertEquals(titles[i], ((TextView) list(a).getChildAt(i).findViewById(R.id.row_title)).getText().toString());
            assertEquals(descriptions[i], ((TextView) list(a).getChildAt(i).findViewById(R.id.row_description)).getText().toString());
        }

        // Expected order: track info, ringtone, notification sound, alarm sound, share. Menu
        // entries 0 to 4 below map to these in turn.
        List<String> expected = new ArrayList<>();
        for (int id : new int[]{R.string.audio_context_menu_track_info, R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound, R.string.audio_context_menu_share})
        {
            expected.add(a.getString(id));
        }
        assertEquals(expected, longPress(a, 1));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // ringtone, notification and alarm start the ringtone service with sound types 1, 2 and 4
        shadowOf(app).clearStartedServices();
        int[] soundTypes = {1, 2, 4};
        // Started services were cleared just before, so each getNextStartedService returns the one
        // started by this pick. Entry 1 is checked against soundTypes[0], and so on.
        for (int entry = 1; entry <= 3; entry++)
        {
            pick(a, 1, entry);
            Intent intent = shadowOf(app).getNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
            assertEquals(soundTypes[entry - 1], intent.getIntExtra("id.pritafen.lagudayakoffline.SetRingtoneService.RINGTONE_TYPE", 0));
            assertEquals(titles[1], ((AudioItem) intent.getParcelableExtra("id.pritafen.lagudayakoffline.SetRingtoneService.AUDIO_ITEM")).title);
        }

        // Entry 4 is share: the SEND text is the listening_to string filled with row 1's title.
        pick(a, 1, 4);
        assertEquals(a.getString(R.string.listening_to, titles[1]), shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Entry 0, track info, is checked only by the dialog it leaves open, a ProgressDialog.
        pick(a, 1, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void shareSendsTheAppTitleWithNothingPlayingAndTheCurrentTrackOnceOneIsTapped()
    {
        // Before any row is tapped, the shared text is built from the app name, even when launched
        // with fromNotification true.
        Audio440422 a = launch(true).get();
        assertEquals(a.getString(R.string.listening_to, a.getString(R.string.app_name)), share(a));

        shadowOf(app).clearStartedServices();
        // Tapping row 2 starts the AudioService with its play action and 2 as TRACK_INDEX. From
        // then on, share names that track, "High Tone".
        list(a).getChildAt(2).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(service.getPlayAction(), play.getAction());
        assertEquals(2, play.getIntExtra("id.pritafen.lagudayakoffline.extra.TRACK_INDEX", -1));
        assertEquals(a.getString(R.string.listening_to, "High Tone"), share(a));
    }

    private static Menu optionsMenu(Audio440422 a)
    {
        // invalidateOptionsMenu only schedules a rebuild. Idling the main looper runs it, so the
        // toolbar menu shows the current check states before they are read.
        a.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * A drawableId of 0 skips the drawable check and compares only the SRC_IN tint built from
     * colorId.
     */
    private static void assertIcon(Audio440422 a, int viewId, int drawableId, int colorId)
    {
        ImageView icon = a.findViewById(viewId);
        if (drawableId != 0)
        {
            assertEquals(drawableId, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(a, colorId), PorterDuff.Mode.SRC_IN), icon.getColorFilter());
    }

    @Test
    public void shuffleAndRepeatChangeModeIconAndMenuCheckAndSurviveARelaunch()
    {
        ActivityController<Audio440422> first = launch(false);
        Audio440422 a = first.get();
        Menu menu = optionsMenu(a);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertNotNull(menu.findItem(R.id.share));
        assertNull(menu.findItem(R.id.refresh));

        // Shuffle is turned on through the menu and repeat through its indicator, covering both
        // input paths. One indicator click goes from repeat off to ONE_TRACK, as the toast and the
        // service both show.
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_on);
        a.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(a.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertIcon(a, R.id.indicator_shuffle, 0, R.color.primary);
        assertIcon(a, R.id.indicator_repeat, R.drawable.ic_repeat_one_black_24dp, R.color.primary);
        // After destroying the first instance, a fresh launch must show the same modes, so those
        // modes cannot live only in the old views.
        first.pause().stop().destroy();

        a = launch(false).get();
        menu = optionsMenu(a);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertIcon(a, R.id.indicator_shuffle, 0, R.color.primary);
        assertIcon(a, R.id.indicator_repeat, R.drawable.ic_repeat_one_black_24dp, R.color.primary);

        // Clicking the shuffle indicator while shuffle is on turns it off. Off is drawn with the
        // shuffle drawable tinted with the accent color. Repeat-all keeps the primary tint with
        // the plain repeat drawable.
        a.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(a.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
        assertIcon(a, R.id.indicator_shuffle, R.drawable.ic_shuffle_black_24dp, R.color.accent);
        assertIcon(a, R.id.indicator_repeat, R.drawable.ic_repeat_black_24dp, R.color.primary);
        menu = optionsMenu(a);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    /**
     * The h300dp qualifier makes the screen short, so not all rows fit and a scroll can move the
     * first fully visible row past 0.
     */
    @Test
    @Config(qualifiers = "h300dp")
    public void theSavedListPositionComesBack()
    {
        ActivityController<Audio440422> first = launch(false);
        list(first.get()).scrollToPosition(2);
        shadowOf(Looper.getMainLooper()).idle();
        // The position is read after the looper idle, so the scroll has been laid out. saved > 0
        // proves the scroll moved.
        int saved = ((LinearLayoutManager) list(first.get()).getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(saved > 0);
        // The full pause, stop and destroy cycle means the relaunched list must get its position
        // back from saved state, not from the old RecyclerView.
        first.pause().stop().destroy();

        Audio440422 a = launch(false).get();
        assertEquals(saved, ((LinearLayoutManager) list(a).getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }
}
