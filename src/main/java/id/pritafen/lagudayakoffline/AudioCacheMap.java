/*
 * Keeps per-track cache records in access order so that the size limit evicts the least recently
 * used one. Getters fall back to CacheItem.empty() for unknown keys, while setters first create
 * the record through obtain(). A status change is passed to statusListener. Both listeners are
 * transient, so a map read back from a file has none until they are set again.
 */
package id.pritafen.lagudayakoffline;

import android.webkit.URLUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of one cache file, keyed by track URI. It holds at most its size entries: the
 * least recently used one is dropped and its file deleted. The methods are synchronized because
 * the loader, saver and the activity's sync task use maps off the main thread.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {
    private static final long serialVersionUID = 1L;
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /** The folder of the cached files, set by AudioCacheService.onCreate(). */
    static String directory = "";

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    public transient AudioCacheApi.StatusListener statusListener;
    public transient DeleteListener deleteListener;
    private final int maxSize;

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        // The third argument true orders entries by access, so a get() also counts as a use and
        // the eldest entry is the one least recently read or written.
        super(16, 0.75f, true);
        this.maxSize = size;
        this.deleteListener = deleteListener;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        // LinkedHashMap calls this after each put with the eldest entry; with a size of 3, a
        // fourth record makes size() 4 > 3 and the eldest is dropped.
        if (size() <= maxSize) {
            return false;
        }
        final String key = eldest.getKey();
        final String path = new File(getDirectory(), eldest.getValue().fileName).getPath();
        // The record is removed either way, but the file is deleted on a FileDeleteTask only when
        // it exists, so deleteListener hears only about files that existed.
        if (new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    if (deleteListener != null) {
                        deleteListener.onDeleteResult(key, path, success);
                    }
                }
            }).execute(path);
        }
        return true;
    }

    /** The record of the key, created with its cache file name when missing; null for no key. */
    private CacheItem obtain(String key) {
        // A null or empty key gets no record, so every setter does nothing for it.
        if (key == null || key.length() == 0) {
            return null;
        }
        CacheItem item = get(key);
        if (item == null) {
            // Called only from synchronized methods, which already hold the map's lock. The name
            // is the key's hashCode in hex, "_" and the guessed file name, e.g. a hash of 1a2b3c
            // gives "1a2b3c_song.mp3"; the prefix separates tracks sharing a file name unless
            // their key hashes are equal.
            item = new CacheItem(Integer.toHexString(key.hashCode()) + "_" + createDisplayName(key));
            // This put may evict the eldest record through removeEldestEntry.
            put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        return key != null && containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    public synchronized CacheItem getItem(String key) {
        // Never returns null: a null or unknown key yields CacheItem.empty().
        CacheItem item = key != null ? get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public synchronized void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        // The listener is called only on a real change, and while the map's lock is held; setting
        // the same state twice notifies once.
        if (item != null && item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.downloaded = downloaded;
        }
    }

    public synchronized void setProgress(String key, int percent) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.progress = percent;
        }
    }

    public synchronized void setProgressAndStatus(String key, int percent, CacheItem.CacheState state) {
        // Both steps run in one hold of the lock, since synchronized is reentrant, so no other
        // thread sees the new progress without the new status.
        setProgress(key, percent);
        setStatus(key, state);
    }

    /** The path of the key's cache file, or "" when the key has no record. */
    public synchronized String getFilePath(String key) {
        String fileName = getItem(key).fileName;
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    public String getDirectory() {
        return directory;
    }

    /** The file name the URI names, e.g. "song.mp3" for "http://host/music/song.mp3". */
    public String createDisplayName(String key) {
        return URLUtil.guessFileName(key, null, null);
    }

    public synchronized void setDisplayName(String key, String displayName) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.displayName = displayName;
        }
    }

    public synchronized String getDisplayName(String key) {
        return getItem(key).displayName;
    }

    /** Copies the other map's records into this one; they replace records of the same key. */
    public synchronized void merge(AudioCacheMap other) {
        // Holding other's lock keeps its synchronized setters from changing it during the copy;
        // putAll may evict records beyond this map's size through removeEldestEntry.
        synchronized (other) {
            putAll(other);
        }
    }
}
