/*
 * Holds one track's cache state in public fields that callers read and write directly, and is
 * Serializable so the whole record can be stored or passed on.
 */
package id.pritafen.lagudayakoffline;

import java.io.Serializable;

/**
 * The cache record of one track: its file in the cache directory and its download/play state.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Built once when the class loads; empty() returns this same instance on every call rather
     * than a new record.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public boolean downloaded;
    public String fileName;
    public String displayName = "";
    public CacheState state = CacheState.NONE;
    public int progress;
    public int position;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /** The record of a key the cache does not hold. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
