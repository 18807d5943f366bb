/*
 * Exercises playback between the main screen and one AudioService instance that the test holds and
 * feeds directly. Every media source reports a 5000 ms duration. launch binds both services by
 * hand through the application shadow, then opens the screen. Robolectric does not run services
 * that the screen starts, so run takes each started AudioService intent and passes it to
 * onStartCommand itself, idling the main looper between commands. Only after that does it advance
 * the clock. click and tapRow always end with run(0), so their effects are in place for the next
 * assertControls, which reads title, play/pause visibility and elapsed time.
 */
package id.pritafen.lagudayakoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    private static final int DURATION = 5_000;
    private static final String EXTRA = "id.pritafen.lagudayakoffline.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Audio440422 activity;
    private ActivityController<Audio440422> controller;

    @Before
    public void launch()
    {
        // No preparation delay means every prepare completes at once. Positions in the tests then
        // depend only on the looper clock.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(DURATION, 0));
        bind(new Intent(app, AudioCacheService.class), Robolectric.buildService(AudioCacheService.class).create().get());
        service = Robolectric.buildService(AudioService.class).create().get();
        // The service object is created once and registered under an intent with the START action.
        // The screen's binding and the test's own calls therefore reach the same instance.
        bind(new Intent("id.pritafen.lagudayakoffline.audio.action.START", null, app, AudioService.class), service);
        activity = open(new Intent(app, Audio440422.class));
    }

    private void bind(Intent intent, android.app.Service bound)
    {
        // onBind is called directly on the given service. Its binder is what an activity binding
        // with this intent receives.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), bound.onBind(intent));
    }

    private Audio440422 open(Intent intent)
    {
        controller = Robolectric.buildActivity(Audio440422.class, intent).setup();
        run(0);
        return controller.get();
    }

    // Runs the commands the screen sent the service, then lets ms of playback pass.
    private void run(long ms)
    {
        ShadowLooper.idleMainLooper();
        // Draining continues until the queue is empty, because one command can lead the screen to
        // start another. Intents for other services are removed from the queue but not run.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper())
        {
            if (i.getComponent().getClassName().equals(AudioService.class.getName()))
            {
                service.onStartCommand(i, 0, 1);
            }
        }
        // Idling for a duration moves the looper clock forward. That runs delayed posts such as
        // progress updates and completion, and the shadow player's position advances with the same
        // clock.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private void click(int id)
    {
        activity.findViewById(id).performClick();
        run(0);
    }

    private void tapRow(int row)
    {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so tapRow
        // works only for rows on screen.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        run(0);
    }

    private void assertControls(Audio440422 screen, String title, boolean playing, String time)
    {
        assertEquals(title, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // Play and pause must swap: exactly one is visible, and which one follows the playing
        // flag.
        assertEquals(playing, screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals(!playing, screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        assertEquals(time, ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void launchPlaysFirstTrackAndTappedRowPlays()
    {
        // A plain launch starts the first track at once.
        assertControls(activity, "Low Tone", true, "0:00");
        tapRow(2);
        // At 2000 ms in, the label reads 0:02 and the seek bar about 2000 of a 5000 max, within
        // 200. The total shows 5000 ms as 0:05.
        run(2000);
        assertControls(activity, "High Tone", true, "0:02");
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(DURATION, seekBar.getMax());
        assertEquals(2000, seekBar.getProgress(), 200);
        assertEquals("0:05", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void notificationOpensScreenThatShowsRunningTrack()
    {
        run(3000);
        // The saved intent inside the foreground notification's PendingIntent is what tapping the
        // notification would start. Opening the screen with it tests the fromNotification path.
        Intent intent = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio440422.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromNotification", false));
        Audio440422 returned = open(intent);
        // no fresh auto-play: the track keeps playing where it was
        assertControls(returned, "Low Tone", true, "0:03");
        // The position stays near the 3000 ms reached before the reopen, so opening from the
        // notification neither restarts nor seeks.
        assertEquals(3000, service.getCurrentPosition(), 200);
    }

    @Test
    public void controlsPauseResumeSkipSeekAndStop()
    {
        run(3000);
        click(R.id.pause);
        assertControls(activity, "Low Tone", false, "0:03");
        View clock = activity.findViewById(R.id.time_current);
        int paused = service.getCurrentPosition();
        // While paused, the elapsed-time view blinks: two reads 500 ms apart must differ, and the
        // position must not move.
        run(500);
        int blink = clock.getVisibility();
        run(500);
        assertTrue(blink != clock.getVisibility());
        assertEquals(paused, service.getCurrentPosition());
        // leaving the screen stops the blink, coming back starts it again
        controller.pause().stop();
        // Both 500 ms steps see the clock visible, so the blink has stopped rather than being
        // caught in its visible phase.
        for (int i = 0; i < 2; i++)
        {
            run(500);
            assertEquals(View.VISIBLE, clock.getVisibility());
        }
        controller.restart().resume();
        run(500);
        blink = clock.getVisibility();
        run(500);
        assertTrue(blink != clock.getVisibility());

        click(R.id.play);
        assertControls(activity, "Low Tone", true, "0:03");
        assertEquals(View.VISIBLE, clock.getVisibility());
        run(1000);
        // Paused position plus about 1000 ms shows that resuming continues from where the pause
        // left off.
        assertEquals(paused + 1000, service.getCurrentPosition(), 200);

        click(R.id.next);
        assertControls(activity, "Middle Tone", true, "0:00");
        // From Middle Tone, the first prev gives Low Tone and the second wraps to High Tone, the
        // last of the three tracks.
        click(R.id.prev);
        click(R.id.prev);
        assertControls(activity, "High Tone", true, "0:00");

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would. The service then
        // reports exactly 4000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4_000, true);
        run(0);
        assertEquals(4_000, service.getCurrentPosition());
        assertControls(activity, "High Tone", true, "0:04");

        // The fake item carries only the stop id. After it, the title is empty, the seek bar is 0,
        // and the service is both stopped and out of the foreground.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        run(0);
        assertControls(activity, "", false, "0:00");
        assertEquals(0, seekBar.getProgress());
        assertTrue(service.isStopped() && shadowOf(service).isForegroundStopped());
    }

    @Test
    public void finishedTrackMovesOnPerRepeatMode()
    {
        // With repeat off, the end of track 0 moves to track 1, while the end of the last track,
        // 2, stops with an empty title.
        run(DURATION + 100);
        assertControls(activity, "Middle Tone", true, "0:00");
        tapRow(2);
        run(DURATION + 100);
        assertControls(activity, "", false, "0:00");

        // One indicator click gives ONE_TRACK, so track 1 starts over. 100 ms past its 5000 ms
        // length the position is about 100.
        click(R.id.indicator_repeat);
        tapRow(1);
        run(DURATION + 100);
        assertControls(activity, "Middle Tone", true, "0:00");
        assertEquals(100, service.getCurrentPosition(), 200);

        // After a second click, the end of the last track wraps to the first, Low Tone.
        click(R.id.indicator_repeat);
        tapRow(2);
        run(DURATION + 100);
        assertControls(activity, "Low Tone", true, "0:00");
    }

    @Test
    public void failureShowsErrorAfterStreamRetries()
    {
        // From here on every source reports an error 1000 ms into playback.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            MediaInfo info = new MediaInfo(DURATION, 0);
            info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        tapRow(1);
        run(1500);
        assertControls(activity, "Unable to play Middle Tone", false, "0:00");

        // A one-track list with type "url". 2500 ms after the play command it is still playing
        // with two retries counted, and 2000 ms later the third retry ends in a stop.
        Playlist radio = new Playlist.PlaylistExpander("radio", "Radio")
                .setTracks(new String[] {"http://localhost/live"}, new String[] {"Live"}, null, new String[] {"url"}).build();
        service.setPlaylist(radio);
        // The play command goes straight to onStartCommand, bypassing the screen.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 0), 0, 1);
        run(2500);
        assertTrue(service.isPlaying() && service.retryCount == 2);
        run(2000);
        assertTrue(service.isStopped() && service.retryCount == 3);
    }

    @Test
    public void shortFocusLossPausesUntilRegainedUnlessUserPaused()
    {
        // The focus listener is taken from the last recorded focus request and called directly, in
        // place of the system.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        run(0);
        // A transient loss pauses, and the later gain resumes because the pause did not come from
        // the user.
        assertControls(activity, "Low Tone", false, "0:00");
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        run(0);
        assertControls(activity, "Low Tone", true, "0:00");

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Selecting this context item during the focus loss must count as a user pause, since the
        // later gain is asserted to leave the service paused.
        RoboMenuItem pauseRow = new RoboMenuItem(0);
        pauseRow.setGroupId(16);
        activity.onContextItemSelected(pauseRow);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        run(0);
        assertTrue(service.isPaused());
    }

    @Test
    public void loadedPlaylistIsHandedToService()
    {
        tapRow(1);
        // A separate Playlist object with the same id and tracks as the one playing. After
        // onPlaylistLoaded the service holds this very object, carrying over index 1 and the
        // Playing state.
        Playlist reloaded = new Playlist.PlaylistExpander("Audio440422/playlist_1", "Audio440422/playlist_1").fromResources(app,
                R.array.Audio440422_track_files, R.array.Audio440422_track_titles, R.array.Audio440422_track_descriptions, R.array.Audio440422_track_types).build();
        AudioService.onPlaylistLoaded(reloaded);
        run(0);
        assertSame(reloaded, service.getPlaylist());
        assertEquals(1, reloaded.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, reloaded.playerState);

        // a play request for a list the service does not hold loads it first
        Playlist other = new Playlist.PlaylistExpander("other", "Other")
                .setTracks(new String[] {"tone_high.wav"}, new String[] {"Other Tone"}, null, new String[] {"asset"}).build();
        // The play command names a playlist the service does not hold and carries a PendingIntent
        // for loading it. The service starts that load intent, matched with filterEquals, and
        // keeps showing the old track until onPlaylistLoaded delivers "other". After that, index 0
        // of the new list plays.
        Intent load = Audio440422_PlaylistManager.createLoadIntent(app, "Audio440422_playlist.json");
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 0).putExtra(EXTRA + "PLAYLIST_ID", "other")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        assertTrue(load.filterEquals(shadowOf(app).getNextStartedService()));
        assertEquals("Middle Tone", service.getNowPlayingText());
        AudioService.onPlaylistLoaded(other);
        run(0);
        assertSame(other, service.getPlaylist());
        assertEquals("Other Tone", service.getNowPlayingText());
    }
}
