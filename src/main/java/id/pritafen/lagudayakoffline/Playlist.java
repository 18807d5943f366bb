/*
 * Holds tracks built from four parallel string arrays (file, title, description, type) and moves a
 * current index through them in list or shuffled order under the repeat rules. PlaylistExpander
 * builds one from resource or supplied arrays, first replacing .m3u/.pls entries by the tracks
 * they list; PlaylistLoader writes the arrays and modes to a JSON file and later rebuilds from it.
 * Both go through the private constructor, so the arrays, not the items, are what is stored and
 * compared.
 */
package id.pritafen.lagudayakoffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks with its play order, current track and repeat/shuffle modes. The four arrays
 * hold the tracks as the resource arrays name them; items are built from them.
 */
public class Playlist
{
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /** Counts the syncs with the service that the screens began. */
    private static int syncGeneration;

    public String id, name, folder;
    /**
     * Kept as given, possibly null or of different lengths; at() reads missing entries as null.
     * Saving and isEqualTo use these arrays, not the items.
     */
    public String[] files, titles, descriptions, trackTypes;
    public String description, attributes, summary, metadata;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * One item per file entry at the same index; fixed after construction.
     */
    private final AudioItem[] items;
    /** The play order in SHUFFLE mode: order[position] = index */
    private int[] order;
    /**
     * -1 means no current track.
     */
    private int currentIndex = -1;

    /**
     * Every playlist, loaded or expanded, is built here, so items and folder are always derived
     * from the arrays.
     */
    private Playlist(String id, String name, String[] files, String[] titles, String[] descriptions, String[] trackTypes)
    {
        this.id = id;
        this.name = name;
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
        // The files array alone sets the track count; shorter or null titles, descriptions or
        // types just give null fields.
        int n = files == null ? 0 : files.length;
        // the folder is the deepest one holding every asset track
        String dir = null;
        // Example: asset files "m/a/x.mp3" then "m/b/y.mp3": dir starts as "m/a", the second file
        // is not under "m/a/", so dir shrinks to "m"; a bare file name with no slash would shrink
        // it to "".
        for (int i = 0; i < n; i++)
        {
            if (AudioItem.TrackType.fromString(at(trackTypes, i)) == AudioItem.TrackType.ASSET)
            {
                dir = dir == null ? parent(files[i]) : dir;
                // Shrinks dir one folder at a time until this asset lies under it; an empty dir
                // ends the loop.
                while (!dir.isEmpty() && !files[i].startsWith(dir + "/"))
                {
                    dir = parent(dir);
                }
            }
        }
        // With no asset tracks the folder is empty and every uri stays as given.
        folder = dir == null ? "" : dir;
        items = new AudioItem[n];
        order = new int[n];
        for (int i = 0; i < n; i++)
        {
            AudioItem.TrackType type = AudioItem.TrackType.fromString(at(trackTypes, i));
            // Asset uris are made relative to folder, so "m/a/x.mp3" becomes "a/x.mp3" and the
            // folder must be joined back on to open it, as SetRingtoneService does; other types
            // keep the full string.
            String uri = type == AudioItem.TrackType.ASSET && !folder.isEmpty() ? files[i].substring(folder.length() + 1) : files[i];
            items[i] = new AudioItem(uri, at(titles, i), at(descriptions, i), type);
            // The order starts as identity and stays so until shuffle() is called.
            order[i] = i;
        }
    }

    /**
     * Null for a missing array or an index past its end, which lets the parallel arrays differ in
     * length.
     */
    private static String at(String[] a, int i)
    {
        return a != null && i < a.length ? a[i] : null;
    }

    /**
     * Everything before the last slash, or empty for a bare name: "a/b/c" gives "a/b".
     */
    private static String parent(String path)
    {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    /**
     * Static, so the one count covers all playlists; each call raises it by one.
     */
    public static void beginSync()
    {
        syncGeneration++;
    }

    public int size()
    {
        return items.length;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.length;
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items[index] : null;
    }

    public String getItemKey(int index)
    {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // Any out-of-range index clears the current track instead of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index)
    {
        // -1 never counts as current, even while no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /**
     * Uses AudioItem.isSameItem; the first match wins and -1 means none.
     */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.length; i++)
        {
            if (items[i].isSameItem(item)) return i;
        }
        return -1;
    }

    /**
     * Compares the stored uri, which for assets is relative to folder, so callers must pass that
     * stripped form.
     */
    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.length; i++)
        {
            if (items[i].uri != null && items[i].uri.equals(uri)) return i;
        }
        return -1;
    }

    /**
     * Identity is the id alone: two null ids count as the same playlist, whatever the tracks.
     */
    public boolean isSameAs(Playlist other)
    {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * Compares id, name and the four arrays; modes, play order, current index and the extra text
     * fields are not compared.
     */
    public boolean isEqualTo(Object o)
    {
        if (!(o instanceof Playlist)) return false;
        Playlist p = (Playlist) o;
        return isSameAs(p) && (name == null ? p.name == null : name.equals(p.name)) && Arrays.equals(files, p.files)
                && Arrays.equals(titles, p.titles) && Arrays.equals(descriptions, p.descriptions) && Arrays.equals(trackTypes, p.trackTypes);
    }

    /**
     * Compares the shuffle orders element by element, even when neither playlist is in SHUFFLE
     * mode.
     */
    public boolean hasSameOrder(Playlist other)
    {
        return other != null && Arrays.equals(order, other.order);
    }

    /** A new random play order that starts at the current track. */
    public void shuffle()
    {
        // Only rewrites order; it takes effect while shuffleMode is SHUFFLE.
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < items.length; i++) list.add(i);
        Collections.shuffle(list, new Random());
        // Example: 4 items, current 2, shuffled [3,0,2,1]: 2 sits at position 2, swapping it with
        // position 0 gives [2,0,3,1], so next() walks to 0, 3, then 1.
        if (currentIndex != -1) Collections.swap(list, 0, list.indexOf(currentIndex));
        for (int i = 0; i < items.length; i++) order[i] = list.get(i);
    }

    /**
     * Outside SHUFFLE the position is the index itself; in SHUFFLE it is found by a linear search
     * of order. -1 passes through, so next() starts at position 0 and previous() at the last.
     */
    private int positionOf(int index)
    {
        if (shuffleMode != ShuffleMode.SHUFFLE || index == -1) return index;
        for (int p = 0; p < order.length; p++)
        {
            if (order[p] == index) return p;
        }
        return -1;
    }

    /**
     * The position must lie in 0..size-1; in SHUFFLE it is looked up in order, otherwise it is the
     * index. Sets and returns the new current track.
     */
    private AudioItem moveTo(int position)
    {
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
        return getCurrentItem();
    }

    /**
     * A completed track repeats under ONE_TRACK and ends the list under OFF (null, the index
     * stays); otherwise the next track of the play order, wrapping after the last.
     */
    public AudioItem next(AdvanceReason reason)
    {
        if (items.length == 0) return null;
        boolean completed = reason == AdvanceReason.TRACK_COMPLETED;
        // ONE_TRACK replays only on completion; a manual next still advances.
        if (completed && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) return getCurrentItem();
        int position = positionOf(currentIndex) + 1;
        if (position >= items.length)
        {
            // Example: 3 items, current 2, position 3: a completed track under OFF returns null
            // with the current index kept at 2; a manual next or ALL_TRACKS wraps to position 0.
            if (completed && repeatMode == RepeatMode.OFF) return null;
            position = 0;
        }
        return moveTo(position);
    }

    /** The previous track of the play order, wrapping before the first. */
    public AudioItem previous()
    {
        if (items.length == 0) return null;
        int position = positionOf(currentIndex) - 1;
        // Example: current 0 gives -1 and wraps to the last position; with no current track, -1
        // minus 1 gives -2, which also wraps to the last.
        return moveTo(position < 0 ? items.length - 1 : position);
    }

    /** True when an entry is a playlist file that expanding replaces by its tracks. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId)
    {
        // The types array may be shorter than files; at() yields null for the missing types.
        Resources r = context.getResources();
        String[] files = r.getStringArray(filesArrayId), types = r.getStringArray(typesArrayId);
        for (int i = 0; i < files.length; i++)
        {
            if (isPlaylistFile(files[i], at(types, i))) return true;
        }
        return false;
    }

    /** A .m3u or .pls bundled in the assets or at an http(s) URL. */
    private static boolean isPlaylistFile(String file, String type)
    {
        // Lower-cased with the US locale so ".M3U" matches; a null file becomes empty and never
        // matches. An http(s) playlist counts whatever its type, a local one only with the asset
        // type.
        String f = file == null ? "" : file.toLowerCase(Locale.US);
        return (f.endsWith(".m3u") || f.endsWith(".pls")) && (AudioItem.TrackType.fromString(type) == AudioItem.TrackType.ASSET
                || f.startsWith("http://") || f.startsWith("https://"));
    }

    private static String readText(InputStream in) throws IOException
    {
        StringBuilder text = new StringBuilder();
        // Decodes UTF-8 and closes the stream through the reader; every line, the last included,
        // gets a '\n', and readLine drops any '\r'.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8")))
        {
            for (String line; (line = reader.readLine()) != null; ) text.append(line).append('\n');
        }
        return text.toString();
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's files dir. load reads the
     * file and its time; toPlaylist then makes the playlist.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a loader polled from another thread shows the latest state. Nothing here
         * sets CANCELLED; callers write it, and finish() keeps it.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** The loaded file's time (ms since the epoch) */
        public long lastModified;
        private final Playlist playlist;
        /**
         * Set only by a successful load; toPlaylist returns null until then.
         */
        private JSONObject json;

        public PlaylistLoader()
        {
            this(null);
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isInProgress()
        {
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed()
        {
            return state == LoaderState.FAILED;
        }

        /**
         * Sets DONE unless cancelled meanwhile, so a cancel during load or save is not
         * overwritten.
         */
        private void finish()
        {
            if (!isCancelled()) state = LoaderState.DONE;
        }

        /** @throws java.io.FileNotFoundException when there is no such file */
        public void load(Context context, String filename) throws IOException
        {
            // A cancelled loader does no I/O and keeps its state.
            if (isCancelled()) return;
            state = LoaderState.LOADING;
            try
            {
                File file = new File(context.getFilesDir(), filename);
                // Read before opening: File.lastModified gives 0 for a missing file, which then
                // fails below with FileNotFoundException.
                lastModified = file.lastModified();
                json = new JSONObject(readText(new FileInputStream(file)));
                finish();
            }
            catch (IOException | JSONException e)
            {
                state = LoaderState.FAILED;
                // IOExceptions pass through unchanged, so callers can catch FileNotFoundException;
                // JSON parse errors are wrapped in an IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public Playlist toPlaylist(Context context)
        {
            if (json == null) return null;
            // Absent keys give null fields, matching save(), because Android's JSONObject.put
            // drops a key whose value is null.
            Playlist p = new Playlist(json.optString("id", null), json.optString("name", null), strings("files"), strings("titles"),
                    strings("descriptions"), strings("trackTypes"));
            p.description = json.optString("description", null);
            p.attributes = json.optString("attributes", null);
            p.summary = json.optString("summary", null);
            p.metadata = json.optString("metadata", null);
            // The stored text must be an enum constant name, since valueOf throws
            // IllegalArgumentException for any other.
            p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", p.shuffleMode.name()));
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", p.repeatMode.name()));
            return p;
        }

        private String[] strings(String key)
        {
            JSONArray a = json.optJSONArray(key);
            if (a == null) return null;
            String[] s = new String[a.length()];
            // isNull keeps JSON null entries as null rather than turning them into text.
            for (int i = 0; i < s.length; i++) s[i] = a.isNull(i) ? null : a.optString(i);
            return s;
        }

        /**
         * Needs the loader to have been built with a playlist; openFileOutput in private mode
         * replaces any file of that name.
         */
        public void save(Context context, String filename) throws IOException
        {
            state = LoaderState.SAVING;
            Playlist p = playlist;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                // Null strings and arrays are left out of the object, and the modes are saved by
                // enum name for toPlaylist's valueOf.
                JSONObject o = new JSONObject().put("id", p.id).put("name", p.name).put("files", array(p.files))
                        .put("titles", array(p.titles)).put("descriptions", array(p.descriptions)).put("trackTypes", array(p.trackTypes))
                        .put("description", p.description).put("attributes", p.attributes).put("summary", p.summary)
                        .put("metadata", p.metadata).put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name());
                out.write(o.toString().getBytes("UTF-8"));
                finish();
            }
            catch (IOException | JSONException e)
            {
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        private static JSONArray array(String[] a)
        {
            return a == null ? null : new JSONArray(Arrays.asList(a));
        }
    }

    /**
     * Builds a playlist from track arrays. Expanding replaces each playlist file entry by the
     * tracks it lists; build does it, so it may read assets or the network.
     */
    public static class PlaylistExpander
    {
        /**
         * Matches FileN= and TitleN= lines in any letter case; group 2 is N and group 3 the value.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");
        /**
         * Life cycle: NEW until setTracks, STARTED until build begins, RUNNING during build, DONE
         * after it whatever the outcome.
         */
        private static final int NEW = 0, STARTED = 1, RUNNING = 2, DONE = 3;

        public String name, ownerClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String[] files, titles, descriptions, trackTypes;
        public String description, attributes, summary, metadata;
        /** Opens bundled playlist files */
        public Context context;
        private final String id;
        /**
         * Volatile so a cancel() from another thread is seen by a running build, which checks it
         * between entries.
         */
        private volatile int state = NEW;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context)
        {
            // Here the id and name stay null, so build() yields a null id unless name is set
            // first.
            this(null, null);
            this.context = context;
        }

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId)
        {
            Resources r = context.getResources();
            this.context = context;
            // The four arrays are treated as parallel; their lengths may differ, since build reads
            // all but files through at().
            return setTracks(r.getStringArray(filesId), r.getStringArray(titlesId), r.getStringArray(descriptionsId), r.getStringArray(typesId));
        }

        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            // isStarted() is true from here until build() begins.
            state = STARTED;
            return this;
        }

        public boolean isStarted()
        {
            return state == STARTED;
        }

        public boolean isRunning()
        {
            return state == RUNNING;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        /**
         * @return the playlist, its id the given one or else its name; null when cancelled or a
         * playlist file could not be read
         */
        public Playlist build()
        {
            state = RUNNING;
            List<String[]> tracks = new ArrayList<>();
            // The files array sets how many entries are read; missing titles, descriptions or
            // types become null.
            int n = files == null ? 0 : files.length;
            try
            {
                // Cancel is checked before each entry, so an entry already reading a playlist file
                // finishes first.
                for (int i = 0; i < n && !cancelled; i++)
                {
                    String file = files[i], type = at(trackTypes, i);
                    String[] track = {file, at(titles, i), at(descriptions, i), type};
                    if (!isPlaylistFile(file, type))
                    {
                        tracks.add(track);
                        continue;
                    }
                    boolean asset = AudioItem.TrackType.fromString(type) == AudioItem.TrackType.ASSET;
                    // Asset playlists open from the app's assets through context, so context must
                    // be set; URL playlists are fetched on the calling thread.
                    String text = readText(asset ? context.getAssets().open(file) : new URL(file).openStream());
                    expand(tracks, track, asset, text);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // One unreadable playlist file discards the whole build, not just that entry.
                return null;
            }
            finally
            {
                // Runs on every path, including the IOException return.
                state = DONE;
            }
            // A cancel during the last entry still yields null.
            if (cancelled) return null;
            // Transposes the rows {file, title, description, type} into the four column arrays the
            // constructor takes.
            String[][] a = new String[4][tracks.size()];
            for (int i = 0; i < tracks.size(); i++)
            {
                for (int k = 0; k < 4; k++) a[k][i] = tracks.get(i)[k];
            }
            // Without an id the name serves as the id, so isSameAs then compares names.
            Playlist p = new Playlist(id != null ? id : name, name, a[0], a[1], a[2], a[3]);
            p.description = description;
            p.attributes = attributes;
            p.summary = summary;
            p.metadata = metadata;
            // Unset modes fall back to the Playlist defaults.
            p.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            p.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            return p;
        }

        /**
         * Adds the tracks a .m3u (titles from #EXTINF) or .pls (FileN/TitleN) lists, in its order;
         * relative paths are taken from the playlist file's folder or URL.
         */
        private static void expand(List<String[]> tracks, String[] entry, boolean asset, String text) throws IOException
        {
            // The extension decides the format; every non-.pls playlist file is read as M3U.
            boolean pls = entry[0].toLowerCase(Locale.US).endsWith(".pls");
            // PLS entries are keyed by their number, so the TreeMap yields them in number order
            // whatever the line order; M3U entries are keyed by the running count, keeping line
            // order.
            TreeMap<Integer, String[]> listed = new TreeMap<>();
            String title = null;
            for (String line : text.split("\n"))
            {
                line = line.trim();
                Matcher m = PLS_LINE.matcher(line);
                if (pls && m.matches())
                {
                    // Example: "File2=a.mp3" then "Title2=A" fill listed[2] with {a.mp3, A}; a
                    // Title line with no File leaves the file slot null and the entry is skipped
                    // below.
                    int k = Integer.parseInt(m.group(2));
                    if (!listed.containsKey(k)) listed.put(k, new String[2]);
                    listed.get(k)[m.group(1).equalsIgnoreCase("file") ? 0 : 1] = m.group(3).trim();
                }
                else if (!pls && line.startsWith("#EXTINF:"))
                {
                    // The title is the text after the first comma and applies only to the next
                    // path line; without a comma it is null.
                    title = line.indexOf(',') < 0 ? null : line.substring(line.indexOf(',') + 1).trim();
                }
                else if (!pls && !line.isEmpty() && !line.startsWith("#"))
                {
                    listed.put(listed.size(), new String[]{line, title});
                    // Reset so a later path without its own #EXTINF gets no stale title.
                    title = null;
                }
            }
            for (String[] t : listed.values())
            {
                if (t[0] == null) continue;
                // Any "://" marks the path absolute, and it is used as is.
                boolean absolute = t[0].contains("://");
                String file = absolute ? t[0] : asset ? (parent(entry[0]).isEmpty() ? "" : parent(entry[0]) + "/") + t[0]
                        : new URL(new URL(entry[0]), t[0]).toString();
                // An absolute path inside an asset playlist becomes a "url" track; otherwise
                // tracks take the playlist entry's type.
                String type = absolute && asset ? "url" : entry[3];
                // The title falls back to the playlist entry's title when missing or empty; the
                // description is always the entry's.
                tracks.add(new String[]{file, t[1] != null && !t[1].isEmpty() ? t[1] : entry[1], entry[2], type});
            }
        }
    }
}
