/*
 * Handles each request on the IntentService worker thread: the in-memory map that
 * AudioCacheService holds under the FILENAME extra is serialized through write(). A missing map or
 * a failed write leaves the ERROR action. reply() and notification() are shared with the loader
 * and updater, which broadcast their outcomes and show their foreground notices the same way.
 */
package id.pritafen.lagudayakoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes AudioCacheService's map of FILENAME into that file in the app's files folder and
 * broadcasts SAVED or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going foreground in onCreate shows the saving notice on AudioCacheService's channel
        // while the service works.
        startForeground(R.id.audio_cache_saver_notification, notification(this, R.string.saving_audio_cache));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("id.pritafen.lagudayakoffline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR is the default and only a finished write turns it into SAVED, so a map that
        // AudioCacheService has not loaded counts as an error.
        String action = "id.pritafen.lagudayakoffline.AudioCacheSaver.broadcast.ERROR";
        try {
            if (map != null) {
                write(this, fileName, map);
                action = "id.pritafen.lagudayakoffline.AudioCacheSaver.broadcast.SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        AudioCacheSaver.reply(this, action, intent);
    }

    /** Broadcasts the outcome of a request, with the request's extras. */
    static void reply(Context context, String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all request extras lets a receiver match the reply to the FILENAME or KEY of its
        // own request.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    static android.app.Notification notification(Context context, int textId) {
        return new NotificationCompat.Builder(context, AudioCacheService.CHANNEL_ID)
                .setContentTitle(context.getString(textId))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    /** Writes through a temporary file, so an interrupted save keeps the previous file. */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        String tempName = fileName + ".tmp";
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput(tempName, Context.MODE_PRIVATE)));
        try {
            // Holding the map's lock keeps its synchronized setters from changing it while it is
            // serialized.
            synchronized (map) {
                out.writeObject(map);
            }
        } finally {
            out.close();
        }
        // The rename over the old file runs only after the stream is closed; when it fails the
        // caller gets an IOException.
        if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(fileName))) {
            throw new IOException("Unable to write " + fileName);
        }
    }
}
