/*
 * Runs each request on the IntentService worker thread, one at a time: onHandleIntent reads the
 * item, asset folder and sound type from extras, setSound copies the file, adds the media store
 * entry and changes the default, and any exception from it becomes the error broadcast.
 */
package id.pritafen.lagudayakoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies a track into the shared ringtone, notification or alarm folder, enters it in the media
 * store as that kind of sound and makes it the default for its type (RingtoneManager.TYPE_*).
 * The outcome goes out as a local RINGTONE_SET or ERROR (with ERROR_MESSAGE) broadcast that
 * carries the request's extras.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Every extra key and broadcast action is this prefix plus a short name, so senders and
     * receivers must build the same strings.
     */
    private static final String PREFIX = "id.pritafen.lagudayakoffline.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try
        {
            setSound(item, folder, type);
            result = new Intent(PREFIX + "RINGTONE_SET");
        }
        catch (Exception e)
        {
            // Any exception, including one from a missing item, ends here; the sound-kind word
            // follows the requested type, and String.valueOf turns a null message into the text
            // "null".
            String kind = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                    : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
            result = new Intent(PREFIX + "ERROR");
            result.putExtra(PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_set_sound, kind, String.valueOf(e.getMessage())));
        }
        // Copies the request's extras into the result so a receiver can tell which track and type
        // it answers.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException
    {
        String dirName;
        String flag;
        // Any type other than notification or alarm is handled as a ringtone.
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                dirName = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                dirName = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                dirName = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                break;
        }

        String name = new File(item.uri).getName();
        // The extension is the text after the last dot, lower-cased: "Song.MP3" gives "mp3"; a
        // name with no dot uses the whole name.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        // Unknown extensions fall back to audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/mpeg");
        values.put(flag, true);
        // Asset items hold a uri relative to the playlist folder, so the folder is joined back on
        // to open the asset; other items open as a file path.
        ContentResolver resolver = getContentResolver();
        // Opened first, so that an unreadable track leaves nothing behind.
        InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                : new FileInputStream(item.uri);
        Uri uri;
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // Scoped storage: the media store places the file in the shared folder and the copy goes through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null uri means the media store added no row; the file name becomes the error
                // text.
                if (uri == null)
                {
                    throw new IOException(name);
                }
                copy(in, resolver.openOutputStream(uri));
            }
            else
            {
                // Before Q the file is copied into the public folder first, and its absolute path
                // goes into DATA so the media store entry points at it.
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                // mkdirs also creates missing parents; failure aborts with the folder path as the
                // message.
                if (!dir.isDirectory() && !dir.mkdirs())
                {
                    throw new IOException(dir.getPath());
                }
                File target = new File(dir, name);
                copy(in, new FileOutputStream(target));
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                if (uri == null)
                {
                    throw new IOException(target.getPath());
                }
            }
        }
        finally
        {
            // Closes the source on every path, since copy() closes only the output.
            in.close();
        }
        // Reached only after the copy and the insert succeeded.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * Copies in 8 KB reads until end of stream and closes out even on failure; in stays open for
     * the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, n);
            }
        }
        finally
        {
            out.close();
        }
    }
}
