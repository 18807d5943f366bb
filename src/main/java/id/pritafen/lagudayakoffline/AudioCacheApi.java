/*
 * Declares the listener a cache map calls when a key's cache state changes.
 */
package id.pritafen.lagudayakoffline;

/**
 * The cache as the activity sees it; AudioCacheService implements it.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
