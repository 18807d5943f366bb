/*
 * Feeds TrackInfoGetterTask an asset as the retriever's data source, passing the descriptor's
 * start offset and length because an asset's descriptor covers the whole packed app file.
 */
package id.pritafen.lagudayakoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset through its file descriptor, which it closes.
 */
public class AssetInfoTask
        extends TrackInfoGetterTask<AssetFileDescriptor>
{
    public AssetInfoTask(Callback callback)
    {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws IOException
    {
        try
        {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
        finally
        {
            // Closed even when setDataSource throws.
            fd.close();
        }
    }
}
