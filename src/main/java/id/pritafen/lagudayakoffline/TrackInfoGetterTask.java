/*
 * Reads a track's title, artist, album, year and embedded picture in the background and delivers
 * them on the main thread. doInBackground returns either a five-element array of those values or
 * the exception's text, and onPostExecute tells the two apart by type, calling gotTrackInfo or
 * error on the Callback. Subclasses choose the source type P and may override setDataSource or
 * both steps.
 */
package id.pritafen.lagudayakoffline;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Looks up a track's details off the main thread. The asset and file lookups read the source's
 * tags with a MediaMetadataRetriever and report them, or the problem, to the Callback on the main
 * thread.
 */
public abstract class TrackInfoGetterTask<P>
        extends AsyncTask<P, Void, Object>
{
    public interface Callback
    {
        void gotTrackInfo(String title, String description, String artist, String album, String year, Bitmap bitmap);

        void error(String problem);
    }

    /**
     * Null for StreamInfoTask, which overrides onPostExecute so this is never reached there.
     */
    private final Callback callback;

    TrackInfoGetterTask(Callback callback)
    {
        this.callback = callback;
    }

    /**
     * Points the retriever at the source: a file path, or an http(s) URL.
     */
    void setDataSource(MediaMetadataRetriever retriever, P source) throws IOException
    {
        // String.valueOf accepts any source type P, so a String or a File both work as long as its
        // text is a path or URL.
        String path = String.valueOf(source);
        if (path.startsWith("http:") || path.startsWith("https:"))
        {
            // The overload with a header map is the one that takes a remote URL; the empty map
            // adds no headers.
            retriever.setDataSource(path, new HashMap<String, String>());
        }
        else
        {
            retriever.setDataSource(path);
        }
    }

    @Override
    protected Object doInBackground(P... sources)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            setDataSource(retriever, sources[0]);
            byte[] picture = retriever.getEmbeddedPicture();
            // The order title, artist, album, year, bitmap is the order onPostExecute reads back
            // by index.
            return new Object[] {retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                    picture == null ? null : BitmapFactory.decodeByteArray(picture, 0, picture.length)};
        }
        catch (IOException | RuntimeException e)
        {
            // A String result marks failure, as the array above marks success.
            return e.toString();
        }
        finally
        {
            try
            {
                // Released on every path, so the native retriever is freed after a failure too.
                retriever.release();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    /**
     * The retriever has no description tag, so none is passed on.
     */
    @Override
    protected void onPostExecute(Object result)
    {
        if (result instanceof Object[])
        {
            Object[] tags = (Object[]) result;
            callback.gotTrackInfo((String) tags[0], null, (String) tags[1], (String) tags[2], (String) tags[3], (Bitmap) tags[4]);
        }
        else
        {
            callback.error((String) result);
        }
    }
}
