/*
 * Fixed switches read through static methods; each returns true unconditionally, and the private
 * constructor keeps the class from being instantiated.
 */
package id.pritafen.lagudayakoffline;

/**
 * The app's fixed cache settings: caching, checking cached files on disk and resuming queued
 * downloads are all on.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isDiskCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
