/*
 * Runs AudioCacheService, FileDownloader and the Audio440422 screen under Robolectric against a
 * local HTTP server, checking that downloads land in the cache folder, that cancel, delete,
 * overwrite and autoplay behave, and that cache maps are saved, loaded and matched against the
 * files on disk. runStarted and startDownloader stand in for the system by handing each started
 * intent to a service instance, idling every looper in between. setUp and tearDown reset the
 * shared state: the broadcast manager, the stored cache maps, the release latch and the array
 * overrides held by PlaylistManagerTest.
 */
package id.pritafen.lagudayakoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import id.pritafen.lagudayakoffline.CacheItem.CacheState;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of every action and extra name the cache classes use.
     */
    private static final String P = "id.pritafen.lagudayakoffline.";
    /**
     * 5000 bytes, all set to 7 in setUp, so a downloaded file can be compared byte for byte.
     */
    private static final byte[] SONG = new byte[5000];
    /**
     * Holds "/slow" answers mid-response until a test counts it down; tearDown counts it down too,
     * so no server thread waits out its 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every cache broadcast received, in order of arrival; last searches it from the end.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private FileDownloader downloader;
    /**
     * Set only by the test that binds it, so only then does runStarted deliver AudioService
     * intents.
     */
    private AudioService audio;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a new LocalBroadcastManager: the static one keeps the receivers of earlier tests' services
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The background step of each AsyncTask runs at once on the thread that executes it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (String name : new String[] {"audio_cache.dat", "a.dat", "b.dat"}) {
            // Clears any cache map an earlier test left stored under each file name these tests
            // use.
            AudioCacheService.putCacheMap(name, null);
        }
        Arrays.fill(SONG, (byte) 7);
        // "/slow..." sends its headers, then waits for the test before sending 3 MiB
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow");
            // Paths ending in .html get a tiny page, /slow paths 3 MiB (3 << 20 = 3145728 bytes)
            // and every other path SONG.
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : slow ? new byte[3 << 20] : SONG;
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                // Flushing first pushes the headers out, so the client sees a started download
                // while the body is still held back.
                out.flush();
                if (slow) {
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(body);
            } catch (Exception e) {
                // the client went away
            }
        });
        // A pool lets a held /slow answer and another request run at the same time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADED", "ERROR", "DELETED", "ALREADY_IN_CACHE", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // The category is added so intents sent with CATEGORY_DEFAULT still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        // Drops the array overrides launch put there, which would otherwise carry into the next
        // test.
        PlaylistManagerTest.arrays.clear();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent last(String action) {
        // Searches backwards, so the newest broadcast of that action wins.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(P + "AudioCache.broadcast." + action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private static AudioCacheService newCacheService() {
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    private static void idleAll() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Background loopers go first, so whatever they post to the main looper is run by the
            // last idle.
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the cache services that were started (Robolectric runs none), until none is left. */
    @SuppressWarnings("unchecked")
    private void runStarted() throws Exception {
        // id grows with each intent, standing in for the start id the system would give each
        // onStartCommand.
        for (int id = 1; ; id++) {
            idleAll();
            // Each call takes one intent off the started-services queue, so the loop ends once
            // idling started nothing more.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (cls == FileDownloader.class) {
                // One downloader instance serves all intents, so a later cancel reaches the
                // instance running the download.
                startDownloader(intent, id);
            } else if (cls == AudioService.class && audio != null) {
                // Without a bound AudioService its intents are dropped.
                audio.onStartCommand(intent, 0, id);
            } else if (cls == AudioCacheLoader.class || cls == AudioCacheSaver.class || cls == AudioCacheUpdater.class) {
                // These services get a fresh instance for each intent.
                Robolectric.buildService((Class<? extends Service>) cls, intent).create().startCommand(0, id);
            }
        }
    }

    private void startDownloader(Intent intent, int id) {
        if (downloader == null) {
            downloader = Robolectric.buildService(FileDownloader.class).create().get();
        }
        downloader.onStartCommand(intent, 0, id);
    }

    /** Lets the main looper take the downloader's broadcasts until the key's download runs. */
    private static void awaitDownloading(AudioCacheService cache, String key) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 seconds; idling the main looper lets the
        // downloader's broadcasts reach the cache so the item's state can change.
        for (int i = 0; i < 500 && cache.getItem(key).state != CacheState.DOWNLOADING; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The launcher activity with these url tracks in its arrays, its started services run. */
    private Audio440422 launch(String... urls) throws Exception {
        // Every track gets a generated title, an empty description and the type "url".
        String[] titles = new String[urls.length], blanks = new String[urls.length], types = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            titles[i] = "Track " + i;
            blanks[i] = "";
            types[i] = "url";
        }
        PlaylistManagerTest.arrays.put(R.array.Audio440422_track_files, urls);
        PlaylistManagerTest.arrays.put(R.array.Audio440422_track_titles, titles);
        PlaylistManagerTest.arrays.put(R.array.Audio440422_track_descriptions, blanks);
        PlaylistManagerTest.arrays.put(R.array.Audio440422_track_types, types);
        Audio440422 activity = Robolectric.buildActivity(PlaylistManagerTest.A440422.class).setup().get();
        // Runs the services the activity started during setup before the caller goes on.
        runStarted();
        return activity;
    }

    private static void select(Audio440422 activity, int group, int track) {
        // The item id carries the track index and the group id the action, as the calls below use
        // them.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    @Test
    public void downloadIntentCachesFileAndAutoplaysThenDeleteRemovesIt() throws Exception {
        AudioCacheService cache = newCacheService();
        String key = url("/music/song.mp3");
        // A broadcast PendingIntent lets the autoplay request show up as a sent "test.PLAY"
        // broadcast.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", key)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        runStarted();

        File file = new File(cache.getFilePath(key));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(key));
        assertEquals(CacheState.DOWNLOADED, cache.getItem(key).state);
        assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));
        // Once the download is done the cache service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // a second request finds the file in the cache: nothing is fetched, no job stays open
        assertTrue(cache.enqueueDownload(key));
        idleAll();
        assertEquals(key, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
        // No downloader was started for the second request.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // OVERWRITE fetches it again
        Files.write(file.toPath(), new byte[1]);
        cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", key)
                .putExtra(P + "extra.OVERWRITE", true), 0, 2);
        runStarted();
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));

        // Kept so the map can still be checked after the service is destroyed.
        AudioCacheMap map = ReflectionHelpers.getField(cache, "currentCache");
        cache.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", key), 0, 3);
        cache.onDestroy(); // gone before the delete reports back
        // The delete still completes and reports after onDestroy.
        idleAll();
        assertFalse(file.exists());
        assertFalse(map.isCached(key));
        assertEquals(key, last("DELETED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void htmlAnswerGivesErrorAndFolderTargetTakesUrlFileName() throws Exception {
        AudioCacheService cache = newCacheService();
        String page = url("/page.html");
        // The server answers this path with text/html, which the download ends as an error.
        assertTrue(cache.enqueueDownload(page));
        runStarted();
        assertEquals(CacheState.ERROR, cache.getItem(page).state);
        assertFalse(cache.isCached(page));
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertNotNull(last("ERROR"));

        File dir = app.getFilesDir();
        // A TO_PATH that is a folder makes the downloader name the file after the URL's last path
        // segment, here tune.mp3.
        app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url("/music/tune.mp3"))
                .putExtra(P + "extra.TO_PATH", dir.getPath()));
        runStarted();
        assertArrayEquals(SONG, Files.readAllBytes(new File(dir, "tune.mp3").toPath()));
    }

    @Test
    public void cancelStopsRunningDownloadAndDropsPartialFile() throws Exception {
        AudioCacheService cache = newCacheService();
        String key = url("/slow.mp3");
        cache.enqueueDownload(key);
        // The downloader is driven by hand rather than through runStarted, so the cancel can be
        // sent while the slow download is held.
        startDownloader(shadowOf(app).getNextStartedService(), 1);
        awaitDownloading(cache, key);
        cache.cancelDownload(key);
        // The cancel intent goes to the same downloader instance that runs the download.
        startDownloader(shadowOf(app).getNextStartedService(), 2);
        // The body is released only now, so the cancel lands while the download is in progress.
        release.countDown();
        idleAll();
        assertEquals(CacheState.CANCELLED, cache.getItem(key).state);
        assertFalse(new File(cache.getFilePath(key)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void mapSavedByOneInstanceIsLoadedByTheNext() throws Exception {
        String key = url("/music/song.mp3");
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        // The first instance records the download in audio_cache.dat and writes that map out,
        // which the SAVED broadcast names.
        first.get().selectCache("audio_cache.dat");
        first.get().enqueueDownload(key);
        runStarted();
        assertEquals("audio_cache.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));
        String path = first.get().getFilePath(key);
        first.destroy();

        AudioCacheService.putCacheMap("audio_cache.dat", null); // as in a new process
        AudioCacheService second = newCacheService();
        second.selectCache("audio_cache.dat");
        runStarted();
        // With the stored copy cleared, the second instance has to read the saved file, as its
        // LOADED broadcast shows.
        assertEquals("audio_cache.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(second.isCached(key));
        assertEquals(path, second.getFilePath(key));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThroughUpdater() throws Exception {
        AudioCacheService cache = newCacheService();
        String key = url("/music/song.mp3");
        cache.selectCache("a.dat");
        runStarted();
        cache.enqueueDownload(key);
        cache.selectCache("b.dat"); // the running download still belongs to a.dat
        runStarted();
        // The finished download is recorded in a.dat's saved map, while b.dat, selected meanwhile,
        // never gets the key.
        assertTrue(AudioCacheLoader.read(app, "a.dat").isCached(key));
        assertFalse(cache.hasItem(key));
        assertEquals(key, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void fullMapDropsLeastRecentlyUsedRecordAndDeletesItsFile() throws Exception {
        newCacheService(); // sets the cache folder
        List<String> deleted = new ArrayList<>();
        // A map of capacity 2 whose removal listener records each dropped key with the flag it
        // receives.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        for (String key : new String[] {"http://h/a.mp3", "http://h/b.mp3"}) {
            map.setDownloaded(key, true);
            File file = new File(map.getFilePath(key));
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
        }
        String dropped = map.getFilePath("http://h/b.mp3");
        // Reading a.mp3 makes it the more recently used, so adding c.mp3 as a third record drops
        // b.mp3.
        map.getItem("http://h/a.mp3");
        map.setStatus("http://h/c.mp3", CacheState.QUEUED);
        idleAll();
        assertFalse(map.hasItem("http://h/b.mp3"));
        assertTrue(map.isCached("http://h/a.mp3"));
        assertFalse(new File(dropped).exists());
        assertEquals(Arrays.asList("http://h/b.mp3 true"), deleted);
    }

    @Test
    public void activityBindsCacheServiceAndSyncResetsRecordWhoseFileIsGone() throws Exception {
        // Any data source reports a 1000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioCacheService cache = newCacheService();
        ServiceHost.bind(app, cache);
        // the stored map says the first track is downloaded, but its file is gone
        String key = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Audio440422_track_files, R.array.Audio440422_track_titles,
                R.array.Audio440422_track_descriptions, R.array.Audio440422_track_types).build().getItemKey(0);
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setDownloaded(key, true);
        AudioCacheService.putCacheMap("audio_cache.dat", map);

        ActivityController<Audio440422> activity = Robolectric.buildActivity(Audio440422.class).setup();
        idleAll();
        // Launching the screen keeps the record but clears its cached flag, since its file is
        // absent.
        assertTrue(cache.hasItem(key));
        assertFalse(map.isCached(key));
        // the activity's old cache file is merged in; its absence is remembered
        runStarted();
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_Audio440422_cache.dat", false));
        activity.stop();
        // Stopping the screen leaves at least two service connections unbound.
        assertTrue(shadowOf(app).getUnboundServiceConnections().size() >= 2);
    }

    @Test
    public void contextMenuGroupsReachTheBoundCacheService() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioCacheService cache = newCacheService();
        ServiceHost.bind(app, cache);
        Audio440422 activity = Robolectric.buildActivity(Audio440422.class).setup().get();
        runStarted();
        String key = url("/music/song.mp3");
        // The playlist field is swapped by reflection for a one-track web playlist pointing at the
        // local server.
        Field field = Audio440422.class.getDeclaredField("playlist");
        field.setAccessible(true);
        field.set(activity, new Playlist.PlaylistExpander("web", "Web").setTracks(new String[] {key},
                new String[] {"Song"}, new String[] {""}, new String[] {"url"}).build());

        select(activity, 12, 0); // download
        runStarted();
        File file = new File(cache.getFilePath(key));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals(CacheState.DOWNLOADED, cache.getItem(key).state);

        cache.getItem(key).position = 4000;
        select(activity, 18, 0); // reset the stored position
        assertEquals(0, cache.getItem(key).position);

        select(activity, 19, 0); // delete
        idleAll();
        assertFalse(file.exists());
        assertFalse(cache.isCached(key));

        select(activity, 11, 0); // download, then play it
        // The autoplay PendingIntent is read from the queued downloader intent before runStarted
        // takes it off the queue.
        PendingIntent autoplay = shadowOf(app).peekNextStartedService().getParcelableExtra(P + "extra.AUTOPLAY_INTENT");
        Intent play = shadowOf(autoplay).getSavedIntent();
        assertEquals(new ComponentName(app, AudioService.class), play.getComponent());
        assertEquals(P + "audio.action.PLAY", play.getAction());
        // The saved intent would play track 0 in AudioService.
        assertEquals(0, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        runStarted();
        assertTrue(cache.isCached(key) && file.exists());
    }

    @Test
    public void cancelStopsOnlyItsDownloadAndTheQueuedOneStillRuns() throws Exception {
        AudioCacheService cache = newCacheService();
        ServiceHost.bind(app, cache);
        String slow = url("/slow.mp3"), key = url("/music/song.mp3");
        Audio440422 activity = launch(slow, key);
        List<Boolean> foregroundStoppedAtCancel = new ArrayList<>();
        // Records, at each CANCELLED broadcast, whether the cache service had already left the
        // foreground.
        IntentFilter cancelled = new IntentFilter(P + "FileDownloader.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                foregroundStoppedAtCancel.add(shadowOf(cache).isForegroundStopped());
            }
        }, cancelled);

        select(activity, 12, 0);
        select(activity, 12, 1); // waits in the downloader's queue
        // Two intents, one per download; the second waits behind the held slow one.
        startDownloader(shadowOf(app).getNextStartedService(), 1);
        startDownloader(shadowOf(app).getNextStartedService(), 2);
        awaitDownloading(cache, slow);
        // Group 13 cancels track 0, the slow download.
        select(activity, 13, 0);
        startDownloader(shadowOf(app).getNextStartedService(), 3);
        release.countDown();
        idleAll();
        assertEquals(CacheState.CANCELLED, cache.getItem(slow).state);
        assertEquals(CacheState.DOWNLOADED, cache.getItem(key).state);
        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getFilePath(key)).toPath()));
        // one report of the cancel, which leaves the queued job in the foreground
        assertEquals(Arrays.asList(false), foregroundStoppedAtCancel);
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Downloading the cancelled track again succeeds, since the released latch lets /slow
        // answer at once.
        select(activity, 12, 0);
        runStarted();
        assertEquals(CacheState.DOWNLOADED, cache.getItem(slow).state);
        assertTrue(new File(cache.getFilePath(slow)).exists());
    }

    @Test
    public void relaunchChecksStoredRecordsAgainstTheirFilesOnceTheMapHasLoaded() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        String gone = url("/music/song.mp3"), kept = url("/music/tune.mp3");
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        first.get().selectCache("audio_cache.dat");
        first.get().enqueueDownload(gone);
        first.get().enqueueDownload(kept);
        runStarted();
        // One downloaded track's file is removed without the map knowing.
        assertTrue(new File(first.get().getFilePath(gone)).delete());
        first.destroy();

        AudioCacheService.putCacheMap("audio_cache.dat", null); // as in a new process
        AudioCacheService cache = newCacheService();
        ServiceHost.bind(app, cache);
        launch(gone, kept); // the map loads after the screen has connected
        assertEquals("audio_cache.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
        // The record whose file is gone stays but no longer counts as cached, while the intact one
        // still does.
        assertTrue(cache.hasItem(gone));
        assertFalse(cache.isCached(gone));
        assertTrue(cache.isCached(kept));
    }

    @Test
    public void cachedTrackPlaysFromItsFileAndKeepsItsPosition() throws Exception {
        // A 10-second duration leaves room to pause at 3 seconds.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
        AudioCacheService cache = newCacheService();
        // Keeping the bound AudioService lets runStarted deliver its intents.
        audio = ServiceHost.bind(app, cache);
        String key = url("/music/song.mp3");
        Audio440422 activity = launch(key, url("/music/tune.mp3"));

        select(activity, 11, 0); // download, then play it
        startDownloader(shadowOf(app).getNextStartedService(), 1);
        idleAll();
        // With the server stopped, playback can only come from the cached file.
        server.stop(0);
        runStarted(); // the autoplay request
        String file = cache.getFilePath(key);
        MediaPlayer player = ReflectionHelpers.getField(audio, "player");
        assertEquals(DataSource.toDataSource(file), shadowOf(player).getDataSource());
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());

        // Three seconds of main-looper time advance the shadow player's position.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        select(activity, 16, 0); // pause at 0:03
        runStarted();
        // Group 14 plays the given track; switching to track 1, which is not cached, streams it.
        select(activity, 14, 1);
        runStarted();
        assertTrue(audio.isStreaming());
        select(activity, 14, 0);
        runStarted();
        // Going back to track 0 resumes at its kept 3000 ms, within 100 ms.
        assertEquals(3000, audio.getCurrentPosition(), 100);

        select(activity, 14, 1);
        runStarted();
        select(activity, 18, 0); // back to the start
        select(activity, 14, 0);
        runStarted();
        // After the reset by group 18, track 0 starts from 0.
        assertEquals(0, audio.getCurrentPosition(), 100);
    }
}

