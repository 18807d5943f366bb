/*
 * Handles each request on the IntentService worker thread. The serialized map in the file named by
 * the FILENAME extra is read and handed to AudioCacheService.putCacheMap under that name. The
 * outcome is then broadcast through AudioCacheSaver.reply.
 */
package id.pritafen.lagudayakoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache map file FILENAME from the app's files folder into AudioCacheService's maps and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("id.pritafen.lagudayakoffline.extra.FILENAME");
        String action = "id.pritafen.lagudayakoffline.AudioCacheLoader.broadcast.LOADED";
        try {
            AudioCacheService.putCacheMap(fileName, read(this, fileName));
        } catch (FileNotFoundException e) {
            action = "id.pritafen.lagudayakoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (Exception e) {
            e.printStackTrace();
            action = "id.pritafen.lagudayakoffline.AudioCacheLoader.broadcast.ERROR";
        }
        AudioCacheSaver.reply(this, action, intent);
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            // The cast throws ClassCastException when the file holds another type; onHandleIntent
            // reports that as ERROR, and the stream is closed either way.
            return (AudioCacheMap) in.readObject();
        } finally {
            in.close();
        }
    }
}
