/*
 * Tests both playlist managers through their LOAD, EXPAND and CANCEL intents, and through the main
 * screen that issues them. The manager and activity subclasses override getResources, so track
 * arrays can be replaced per test through the static arrays map, which stop clears. listen
 * installs a fresh LocalBroadcastManager and records every manager broadcast into got. run starts
 * a manager with a sequence of intents, drains every looper and turns the broadcasts into
 * NAME/STATUS strings for the tests to compare. A local HttpServer serves the playlist bodies that
 * expansion fetches.
 */
package id.pritafen.lagudayakoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.*;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** Both playlist managers, started by intent; the EXPAND arrays can be swapped for test ones. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String X = "id.pritafen.lagudayakoffline.PlaylistManager.extra.";
    static final String P440422 = "id.pritafen.lagudayakoffline.Audio440422.PlaylistManager.";
    static final String P439281 = "id.pritafen.lagudayakoffline.Audio439281.PlaylistManager.";
    static final String FILE = "list.json";
    /**
     * Keyed by array resource id. A present id replaces that array for every swapped Resources,
     * and an absent id falls through to the real array.
     */
    static final Map<Integer, String[]> arrays = new HashMap<>();

    /** Same impl and class loader as r (so drawables still inflate), arrays swapped. */
    static Resources swapArrays(Resources r) {
        // Only getStringArray is overridden. setImpl shares r's implementation, so every other
        // lookup resolves exactly as on r.
        Resources swapped = new Resources(r.getClassLoader()) {
            @Override public String[] getStringArray(int id) {
                return arrays.containsKey(id) ? arrays.get(id) : super.getStringArray(id);
            }
        };
        swapped.setImpl(r.getImpl());
        return swapped;
    }

    public static class M440422 extends Audio440422_PlaylistManager {
        /**
         * A new wrapper is built on each call, so later changes to arrays are still seen.
         */
        @Override public Resources getResources() { return swapArrays(super.getResources()); }
    }

    public static class M439281 extends Audio439281_PlaylistManager {
        @Override public Resources getResources() { return swapArrays(super.getResources()); }
    }

    public static class A440422 extends Audio440422 {
        @Override public Resources getResources() { return swapArrays(super.getResources()); }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> got = new ArrayList<>();
    HttpServer server;

    @Before public void listen() throws Exception {
        // a new LocalBroadcastManager: the static one keeps receivers of other tests' unstopped activities
        java.lang.reflect.Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        IntentFilter f = new IntentFilter();
        f.addCategory(Intent.CATEGORY_DEFAULT);
        // The five broadcast names under both prefixes go into one filter, so one receiver serves
        // both managers.
        for (String p : new String[] {P440422, P439281})
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                f.addAction(p + "broadcast." + b);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { got.add(i); }
        }, f);
    }

    @After public void stop() {
        arrays.clear();
        if (server != null) server.stop(0);
    }

    /** Starts the manager with each intent (as startService would); returns the broadcasts as "NAME/STATUS". */
    List<String> run(Class<? extends Service> c, Intent... intents) {
        got.clear();
        // Each run builds a new service instance, with start ids counting up from 1 in intent
        // order.
        ServiceController<? extends Service> sc = Robolectric.buildService(c).create();
        int id = 1;
        for (Intent i : intents) sc.withIntent(i).startCommand(0, id++);
        // Other loopers are idled before the main one, so work handed off there finishes first.
        // The broadcasts it posts are then delivered when the main looper idles.
        for (Looper l : ShadowLooper.getAllLoopers()) if (l != Looper.getMainLooper()) shadowOf(l).idle();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent i : got) {
            String s = i.getStringExtra(X + "STATUS");
            // Everything up to the last dot is removed and the STATUS extra is appended when
            // present. For example, an action ending "broadcast.PLAYLIST_NOT_LOADED" with status
            // NOT_FOUND becomes "PLAYLIST_NOT_LOADED/NOT_FOUND".
            names.add(i.getAction().replaceAll(".*\\.", "") + (s == null ? "" : "/" + s));
        }
        return names;
    }

    Intent intent(String prefix, String action, Long maxAge) {
        Intent i = new Intent(prefix + "action." + action).putExtra(X + "FILENAME", FILE);
        // A null maxAge leaves the extra out, so the manager's default applies. The cast stores it
        // as a long extra.
        return maxAge == null ? i : i.putExtra(X + "MAX_AGE_MILLISECS", (long) maxAge);
    }

    Intent expand(String prefix) {
        // These are the real array ids. Through the swapped resources they resolve to whatever
        // arrays holds at the time.
        return intent(prefix, "EXPAND", null).putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.Audio440422_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio440422_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio440422_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio440422_track_types);
    }

    File saved() { return new File(app.getFilesDir(), FILE); }

    static Playlist current(boolean m440422) {
        return m440422 ? Audio440422_PlaylistManager.getCurrentPlaylist() : Audio439281_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * The two managers read status through differently named methods, and this picks the right
     * one.
     */
    PlaylistStatus status(boolean m440422) {
        return m440422 ? Audio440422_PlaylistManager.readStatus(app) : Audio439281_PlaylistManager.getStatus(app);
    }

    @Test public void expandableListIsNotFoundThenExpandedSavedAndLoaded() throws Exception {
        // Port 0 binds any free port, and the real port is read back for the URLs.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            // Paths ending in .m3u get an M3U body with one relative and one absolute entry. Any
            // other path gets a one-entry PLS body.
            byte[] b = (ex.getRequestURI().getPath().endsWith(".m3u")
                    ? "#EXTM3U\n#EXTINF:5,Middle\nsub/mid.wav\n\nhttp://localhost/high.wav\n"
                    : "[playlist]\nFile1=http://localhost/radio\nTitle1=Radio One\nNumberOfEntries=1\n").getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort() + "/";
        arrays.put(R.array.Audio440422_track_files, new String[] {"tone_low.wav", base + "lists/a.m3u", base + "radio.pls"});
        arrays.put(R.array.Audio440422_track_titles, new String[] {"Low", "List", "Radio"});
        arrays.put(R.array.Audio440422_track_descriptions, new String[] {"d1", "d2", "d3"});
        arrays.put(R.array.Audio440422_track_types, new String[] {"asset", "url", "live_stream"});
        AudioService audio = ServiceHost.bind(app, Robolectric.setupService(AudioCacheService.class));
        for (Class<? extends Service> c : new Class[] {M440422.class, M439281.class}) {
            boolean is440422 = c == M440422.class;
            String p = is440422 ? P440422 : P439281;
            saved().delete();
            // With the saved file deleted, LOAD reports NOT_FOUND. 86400000 ms is one day.
            assertEquals(List.of("PLAYLIST_NOT_LOADED/NOT_FOUND"), run(c, intent(p, "LOAD", 86400000L)));

            // as Audio440422.startPlaylistExpand: a skeleton playlist, then EXPAND with save
            Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
            skeleton.name = "Audio440422/playlist_1";
            audio.setPlaylist(skeleton.build()); // the service plays the skeleton, as the screen hands it over
            if (is440422) Audio440422_PlaylistManager.setCurrentPlaylist(audio.getPlaylist());
            else Audio439281_PlaylistManager.setCurrentPlaylist(audio.getPlaylist());
            // EXPAND with save emits EXPANDED, then SAVED. The expanded list is the same object
            // the service now plays.
            assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(c, expand(p)));
            assertEquals(PlaylistStatus.SAVED, status(is440422));
            Playlist expanded = current(is440422);
            assertSame(expanded, audio.getPlaylist());
            assertEquals("Audio440422/playlist_1", expanded.id);
            // The relative sub/mid.wav resolves against the M3U's directory lists/. The blank line
            // adds nothing, and the PLS entry keeps live_stream. Its EXTINF title and the PLS
            // Title1 are used, while the absolute high.wav, which has no EXTINF, keeps the parent
            // row's title, List.
            assertEquals("[tone_low.wav, " + base + "lists/sub/mid.wav, http://localhost/high.wav, http://localhost/radio]",
                    List.of(expanded.files).toString());
            assertEquals("[Low, Middle, List, Radio One]", List.of(expanded.titles).toString());
            assertEquals("[asset, url, url, live_stream]", List.of(expanded.trackTypes).toString());
            JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(saved().toPath()), "UTF-8"));
            assertEquals("Audio440422/playlist_1", json.getString("id"));
            assertEquals(base + "lists/sub/mid.wav", json.getJSONArray("files").getString(1));

            // the next time: loaded from the saved file
            assertEquals(List.of("PLAYLIST_LOADED"), run(c, intent(p, "LOAD", 86400000L)));
            assertEquals("Audio440422/playlist_1", got.get(0).getStringExtra(X + "PLAYLIST_ID"));
            assertNotSame(expanded, current(is440422));
            assertTrue(current(is440422).isSameAs(expanded) && current(is440422).isEqualTo(expanded));
            assertEquals(PlaylistStatus.FRESH, status(is440422));
        }
    }

    @Test public void staleUnreadableAndCancelledRequests() throws Exception {
        for (Class<? extends Service> c : new Class[] {M440422.class, M439281.class}) {
            String p = c == M440422.class ? P440422 : P439281;
            try (FileOutputStream out = new FileOutputStream(saved())) {
                out.write("{\"id\":\"a\",\"name\":\"a\",\"files\":[\"x.wav\"],\"trackTypes\":[\"asset\"]}".getBytes("UTF-8"));
            }
            // Backdated 25 hours, one more than the one-day default.
            saved().setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
            // the default max age is one day; 0 turns the check off
            assertEquals(List.of("PLAYLIST_NOT_LOADED/STALE"), run(c, intent(p, "LOAD", null)));
            assertEquals(List.of("PLAYLIST_LOADED"), run(c, intent(p, "LOAD", 0L)));
            try (FileOutputStream out = new FileOutputStream(saved())) {
                out.write("not json".getBytes("UTF-8"));
            }
            assertEquals(List.of("PLAYLIST_NOT_LOADED/ERROR_LOADING"), run(c, intent(p, "LOAD", 0L)));
            // a CANCEL reaches the requests queued after it
            assertEquals(List.of("ERROR/CANCELLED_LOADING", "ERROR/CANCELLED_EXPANDING"),
                    run(c, new Intent(p + "action.CANCEL"), intent(p, "LOAD", 0L), expand(p)));
        }
    }

    /** The next request the activity started for its playlist manager (other services skipped). */
    Intent managerRequest(String action) {
        Intent i;
        // Services started for other classes are skipped. If the queue runs out first, i is null
        // and the loop throws.
        do i = shadowOf(app).getNextStartedService();
        while (!i.getComponent().getClassName().equals(Audio440422_PlaylistManager.class.getName()));
        assertEquals(P440422 + "action." + action, i.getAction());
        return i;
    }

    static boolean refreshing(Audio440422 a) {
        // The screen is expected to keep the refresh item's action view expanded exactly while an
        // expansion is outstanding.
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded();
    }

    static String rows(Audio440422 a) {
        RecyclerView list = a.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        return titles.toString();
    }

    @Test public void mainScreenExpandsSavesAndThenLoadsAnExpandableList() throws Exception {
        // The M3U body's relative mid.wav resolves next to a.m3u on this server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] b = "#EXTM3U\n#EXTINF:5,Middle\nmid.wav\n".getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        arrays.put(R.array.Audio440422_track_files, new String[] {"tone_low.wav", "http://127.0.0.1:" + server.getAddress().getPort() + "/a.m3u"});
        arrays.put(R.array.Audio440422_track_titles, new String[] {"Low", "List"});
        arrays.put(R.array.Audio440422_track_descriptions, new String[] {"d1", "d2"});
        arrays.put(R.array.Audio440422_track_types, new String[] {"asset", "url"});
        ServiceHost.bind(app, Robolectric.setupService(AudioCacheService.class));

        // onCreate: expandable arrays → LOAD; no saved file → EXPAND with save, refresh shown
        ActivityController<A440422> first = Robolectric.buildActivity(A440422.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("PLAYLIST_NOT_LOADED/NOT_FOUND"), run(M440422.class, managerRequest("LOAD")));
        Intent expand = managerRequest("EXPAND");
        assertTrue(expand.getBooleanExtra(X + "SAVE_AFTER_EXPANDING", false));
        assertTrue(refreshing(first.get()));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(M440422.class, expand));
        // Once EXPANDED and SAVED arrive, refresh is collapsed. The M3U row has been replaced by
        // its one entry, giving Low and Middle.
        assertFalse(refreshing(first.get()));
        assertEquals("[Low, Middle]", rows(first.get()));
        // The screen saves to Audio440422_playlist.json, not the FILE used by the direct manager
        // tests.
        assertTrue(new File(app.getFilesDir(), "Audio440422_playlist.json").exists());

        // the next launch loads the saved file
        first.pause().stop().destroy();
        // Clearing the manager's static current playlist makes the next launch depend on the saved
        // file alone.
        Audio440422_PlaylistManager.setCurrentPlaylist(null);
        Audio440422 next = Robolectric.buildActivity(A440422.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("PLAYLIST_LOADED"), run(M440422.class, managerRequest("LOAD")));
        assertEquals("[Low, Middle]", rows(next));
    }
}
