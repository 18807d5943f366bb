/*
 * Binds the track-info task's type parameter to String and passes the callback to the superclass.
 */
package id.pritafen.lagudayakoffline;

/**
 * Reads the tags of a track file or URL.
 */
public class FileInfoTask
        extends TrackInfoGetterTask<String>
{
    public FileInfoTask(Callback callback)
    {
        super(callback);
    }
}
