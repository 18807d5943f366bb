/*
 * Handles each request on the IntentService worker thread. The map named by AUDIO_CACHE_FILENAME
 * comes from AudioCacheService when loaded, otherwise from its file, or is made empty with the
 * default size when there is no file. The KEY record is then marked downloaded with state
 * DOWNLOADED, and the whole map is written back through AudioCacheSaver.write.
 */
package id.pritafen.lagudayakoffline;

import android.app.IntentService;
import android.content.Intent;

/**
 * Records a finished download (KEY) as downloaded in a cache file other than the current one
 * (AUDIO_CACHE_FILENAME) and broadcasts SAVED or ERROR with the request's extras. It is started as
 * a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this, R.string.updating_audio_cache));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("id.pritafen.lagudayakoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("id.pritafen.lagudayakoffline.extra.KEY");
        String action = "id.pritafen.lagudayakoffline.AudioCacheUpdater.broadcast.SAVED";
        try {
            // The map in memory when that file is loaded, otherwise the file itself.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = getFileStreamPath(fileName).exists() ? AudioCacheLoader.read(this, fileName) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // For the in-memory map these setters change it in place and notify its statusListener
            // before the file is written; a map just read from the file has no listener.
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
        } catch (Exception e) {
            e.printStackTrace();
            action = "id.pritafen.lagudayakoffline.AudioCacheUpdater.broadcast.ERROR";
        }
        AudioCacheSaver.reply(this, action, intent);
    }
}
