/*
 * Tests the "track info" context-menu action, group 6. It starts an AsyncTask lookup, held in
 * trackInfoTask and pendingTrackInfoItem, then shows the info dialog. For bundled tracks the
 * dialog shows title, description and MediaMetadataRetriever tags. For live streams it shows
 * SHOUTcast status read from a status page. Fake metadata is keyed by each asset's offset in the
 * APK. A loopback HttpServer serves the status page; it counts requests and can hold them behind a
 * latch.
 */
package id.pritafen.lagudayakoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Audio440422 launch() {
        // Every media source gets a 3000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Bound before the activity exists, so the activity's binds reach these services.
        ServiceHost.bind(app, Robolectric.setupService(AudioCacheService.class));
        Audio440422 activity = Robolectric.buildActivity(Audio440422.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Picks "track info" in a track's context menu and waits until the lookup has ended. */
    private static Dialog askInfo(Audio440422 a, int track) throws InterruptedException {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        a.onContextItemSelected(item);
        // The lookup finishes off the main thread. The loop polls the main looper for up to 500 ×
        // 10 ms, about 5 s, until the activity clears its task.
        for (int i = 0; i < 500 && a.trackInfoTask != null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more pass delivers any dialog work posted as the task ended.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.trackInfoTask);
        assertNull(a.pendingTrackInfoItem);
        return ShadowDialog.getLatestDialog();
    }

    /** The row's text, or null when the row is hidden. */
    private static String row(Dialog d, int id) {
        TextView v = d.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    /** Cancels the info dialog; removed too, as Robolectric's showDialog prepares a dialog only when it creates it. */
    private static void close(Audio440422 a, Dialog d) {
        d.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        a.removeDialog(2);
    }

    /**
     * Assets are addressed by their start offset. With the transform set in the test, a descriptor
     * at that offset becomes the same "asset@offset" key, so metadata registered under it matches
     * what the activity reads.
     */
    private DataSource asset(String name) throws Exception {
        try (AssetFileDescriptor fd = app.getAssets().openFd(name)) {
            return DataSource.toDataSource("asset@" + fd.getStartOffset());
        }
    }

    @Test
    public void bundledTrackShowsItsTagsAndFailedLookupShowsTitleAndDescription() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource mid = asset("tone_mid.wav");
        ShadowMediaMetadataRetriever.addMetadata(mid, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(mid, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(mid, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        // The retriever throws for this track, so only the title and description from the playlist
        // remain.
        ShadowMediaMetadataRetriever.addException(asset("tone_high.wav"), new IllegalArgumentException("unreadable"));
        Audio440422 a = launch();

        Dialog d = askInfo(a, 1);
        assertTrue(d.isShowing());
        assertEquals("Middle Tone", row(d, R.id.title_text));
        assertEquals("A 440 Hz tone", row(d, R.id.description_text));
        assertEquals("Band", row(d, R.id.artist_text));
        assertEquals("Tones", row(d, R.id.album_text));
        assertEquals("2001", row(d, R.id.year_text));
        // A bundled track never shows the SHOUTcast row.
        assertNull(row(d, R.id.shoutcast_text));
        close(a, d);
        assertFalse(a.showingTrackInfo);

        // The retriever cannot read this one: title and description alone.
        d = askInfo(a, 2);
        assertTrue(d.isShowing());
        assertEquals("High Tone", row(d, R.id.title_text));
        assertEquals("An 880 Hz tone", row(d, R.id.description_text));
        assertNull(row(d, R.id.artist_text));
        assertNull(row(d, R.id.year_text));
    }

    @Test
    public void liveStreamShowsStatusAndBadPageIsNotAskedAgain() throws Exception {
        // The asserts below read the first and fifth numbers as listener counts and the sixth as
        // the bitrate. Everything after the sixth field, commas included, is the song title.
        String status = "<html><body>5,1,9,100,4,128,Band - Song, Live</body></html>";
        AtomicReference<String> page = new AtomicReference<>(status);
        AtomicInteger requests = new AtomicInteger();
        // The gate starts open with a count of 0. A count of 1 later holds a request until it is
        // released.
        AtomicReference<CountDownLatch> gate = new AtomicReference<>(new CountDownLatch(0));
        // Port 0 picks a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Both stream URLs point at this host, and the lookups request /7.html, the only page
        // served here.
        server.createContext("/7.html", ex -> {
            requests.incrementAndGet();
            try {
                gate.get().await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] body = page.get().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
        Audio440422 a = launch();
        Field field = Audio440422.class.getDeclaredField("playlist");
        field.setAccessible(true);
        // The playlist is swapped for two live streams on the local server.
        field.set(a, new Playlist.PlaylistExpander("radio", "Radio").setTracks(new String[] {base + "/a", base + "/b"},
                new String[] {"Radio A", "Radio B"}, new String[] {"News", "Music"}, new String[] {"live_stream", "live_stream"}).build());

        Dialog d = askInfo(a, 0);
        String nl = System.getProperty("line.separator");
        // The title row joins the track title and the current song with a blank line between them.
        assertEquals("Radio A" + nl + nl + "Band - Song, Live", row(d, R.id.title_text));
        assertTrue(row(d, R.id.shoutcast_text).contains(app.getString(R.string.metadata_current_listeners, 5, 4)));
        assertTrue(row(d, R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, 128)));
        assertEquals("News", row(d, R.id.description_text));
        close(a, d);

        // A page without the status line: the title alone, and the URL is not asked again.
        page.set("<html><body>Not a SHOUTcast server</body></html>");
        for (int i = 0; i < 2; i++) {
            d = askInfo(a, 0);
            assertEquals("Radio A", row(d, R.id.title_text));
            assertNull(row(d, R.id.shoutcast_text));
            close(a, d);
        }
        // Three lookups reached only two requests: the first good one and the first bad one. After
        // a bad page the URL is stored in lastBadHtml and is not fetched again.
        assertEquals(2, requests.get());
        assertEquals(base + "/a", a.lastBadHtml);

        // Cancelling the progress dialog cancels the lookup: nothing is shown when the page comes.
        page.set(status);
        // Holds the next request, so the lookup for track 1 is still waiting when its progress
        // dialog is cancelled.
        gate.set(new CountDownLatch(1));
        RoboMenuItem item = new RoboMenuItem(1);
        item.setGroupId(6);
        a.onContextItemSelected(item);
        AsyncTask<?, ?, ?> task = a.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.trackInfoTask);
        gate.get().countDown();
        // trackInfoTask is already null, so the loop waits on the saved task itself until it
        // finishes.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(task.isCancelled());
        assertFalse(a.showingTrackInfo);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A server that does not answer: the "unable to get track info" toast.
        server.stop(0);
        askInfo(a, 1);
        assertFalse(a.showingTrackInfo);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(base + "/a", a.lastBadHtml);
    }
}
