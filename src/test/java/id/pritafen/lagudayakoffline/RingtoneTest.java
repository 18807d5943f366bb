/*
 * Tests the context-menu path that makes a bundled track the default ringtone, notification or
 * alarm sound. The menu group picks the sound type and the item id picks the track. The activity
 * checks the WRITE_SETTINGS grant, then starts SetRingtoneService, which reports back through a
 * local broadcast that the tests capture. setUp binds the services, launches the activity,
 * registers a receiver matching the activity's filter, and clears services started during launch.
 * This way each test sees only what its own selection starts.
 */
package id.pritafen.lagudayakoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    /**
     * Prefix of the service's action and extra names; the tests append RINGTONE_SET, ERROR or
     * ERROR_MESSAGE to it.
     */
    private static final String P = "id.pritafen.lagudayakoffline.SetRingtoneService.";

    private Application app;
    private Audio440422 activity;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // Every media source gets a 1000 ms duration with no preparation delay, so the activity's
        // player can prepare any track.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The service's copies go into the public folders of external storage, which must be
        // mounted and writable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As after install: Settings.System.canWrite follows the WRITE_SETTINGS grant.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // The services are bound before the activity is built, so the binds the activity makes on
        // start reach these instances.
        ServiceHost.bind(app, Robolectric.setupService(AudioCacheService.class));
        activity = Robolectric.buildActivity(Audio440422.class).setup().get();
        // Runs the main-looper work queued while the activity started.
        shadowOf(Looper.getMainLooper()).idle();
        // The same filter as the activity's SetRingtoneReceiver (onStart), category included.
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the activity's manager with the same action and category, so every result
        // broadcast the activity would see is also recorded here.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
        // After this, getNextStartedService returns only what a menu selection starts, or null
        // when nothing was started.
        shadowOf(app).clearStartedServices();
    }

    /**
     * In these tests group 1 means ringtone, 2 notification and 3 alarm; the item id is the track
     * index.
     */
    private void select(int group, int track)
    {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /** Runs the started SetRingtoneService as the system would and returns its broadcast. */
    private Intent runService()
    {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        // Cleared first so the single-broadcast check counts only this run.
        received.clear();
        Robolectric.buildService(SetRingtoneService.class, started).create().startCommand(0, 1);
        // Background loopers run first, so work the service handed off finishes. The main looper
        // then delivers the resulting broadcast.
        for (Looper looper : ShadowLooper.getAllLoopers())
        {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        return received.get(0);
    }

    @Test
    public void eachMenuEntryMakesTheBundledTrackTheDefaultOfItsType() throws Exception
    {
        // Granted up front so the selection goes straight to the service, with no settings-screen
        // detour.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        String[] assets = app.getResources().getStringArray(R.array.Audio440422_track_files);
        String[] toasts = {"Low Tone set as ringtone", "Middle Tone set as notification sound", "High Tone set as alarm sound"};
        // Group g sets track g-1. For example, group 2 makes track 1, "Middle Tone", the
        // notification sound.
        for (int group = 1; group <= 3; group++)
        {
            int track = group - 1;
            select(group, track);
            assertEquals(P + "RINGTONE_SET", runService().getAction());
            assertEquals(toasts[track], ShadowToast.getTextOfLatestToast());

            // The new default points at a MediaStore row that carries the type's flag. That row's
            // DATA file sits in the type's public folder and is byte for byte the asset.
            Uri current = RingtoneManager.getActualDefaultRingtoneUri(app, types[track]);
            try (Cursor row = app.getContentResolver().query(current, null, null, null, null);
                 InputStream asset = app.getAssets().open(assets[track]))
            {
                assertTrue(row.moveToFirst());
                assertEquals(1, row.getInt(row.getColumnIndexOrThrow(flags[track])));
                File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[track]), copy.getParentFile());
                assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
            }
        }
    }

    @Test
    public void refusedWriteSettingsGoesThroughTheSettingsScreenAndClearsThePendingPair()
    {
        // No WRITE_SETTINGS grant here, and setUp left the app op at MODE_DEFAULT, so writing is
        // refused.
        assertFalse(Settings.System.canWrite(app));
        select(2, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals(50, request.requestCode);
        assertEquals(2, (int) ReflectionHelpers.getField(activity, "pendingPermissionType"));

        // A cancelled result resets both pending fields to -1 and starts no service.
        activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
        assertEquals(-1, (int) ReflectionHelpers.getField(activity, "pendingPermissionType"));
        assertEquals(-1, (int) ReflectionHelpers.getField(activity, "pendingPermissionTrack"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void liveStreamAndMissingPlaylistAreRefusedWithToasts()
    {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        // With track 0 marked as a live stream, the alarm request is refused with a toast that
        // names the alarm sound.
        playlist.getItem(0).trackType = AudioItem.TrackType.LIVE_STREAM;
        select(3, 0);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        // Without a playlist, any selection only toasts error_no_playlist. Neither refusal starts
        // the service.
        ReflectionHelpers.setField(activity, "playlist", null);
        select(1, 1);
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void unreadableTrackBroadcastsError()
    {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        // The track now points at an asset that does not exist. The service broadcasts ERROR with
        // a message naming the file, the activity toasts that same message, and the notification
        // default stays unset.
        playlist.getItem(2).uri = "missing.wav";
        select(2, 2);
        Intent result = runService();
        assertEquals(P + "ERROR", result.getAction());
        assertTrue(result.getStringExtra(P + "ERROR_MESSAGE").contains("missing.wav"));
        assertEquals(result.getStringExtra(P + "ERROR_MESSAGE"), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
