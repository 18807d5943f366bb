/*
 * Streams one HTTP response body into a file in 16 KB reads, checking the content type first and
 * telling the listener the total size, progress and cancellation. A cancel is seen by the caller
 * only as a normal return with the file removed, while a rejected type or I/O failure throws.
 */
package id.pritafen.lagudayakoffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HttpURLConnection, reporting progress after every chunk.
 */
public final class Downloader {
    public interface DownloadListener {
        /** Bytes between two progress reports. */
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /** Returns true when the download is cancelled. */
        boolean onProgress(long progressBytes);
    }

    private Downloader() {
    }

    /**
     * Throws an IOException for a failed request or a Content-Type starting with one of the
     * unacceptable MIME types. A cancelled or failed download leaves no file behind.
     */
    public static void download(String uri, File file, String accept, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            // Headers must be set before getContentType, because that call opens the connection
            // and setRequestProperty afterwards throws IllegalStateException.
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                for (String unacceptable : unacceptableMimeTypes) {
                    // Only the server's type is lower-cased, so listed types must be given in
                    // lower case; the prefix test also matches types that carry parameters such as
                    // a charset.
                    if (type.toLowerCase(Locale.US).startsWith(unacceptable)) {
                        throw new IOException("Unacceptable content type " + type + " for " + uri);
                    }
                }
            }
            // getContentLength gives -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLength());
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            boolean complete = false;
            try {
                byte[] buffer = new byte[16384];
                long total = 0;
                long reported = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    // Example: chunk size 65536 with full 16384-byte reads reports at 65536,
                    // 131072 and so on; a 100000-byte body reports 65536 here and 100000 after the
                    // loop.
                    if (total - reported >= listener.getChunkSize()) {
                        reported = total;
                        if (listener.onProgress(total)) {
                            // Returning leaves complete false, so the finally block deletes the
                            // partial file.
                            return;
                        }
                    }
                }
                // If the last bytes were already reported the file counts as complete; otherwise
                // they get one final report, and a cancel at that point still deletes the file.
                complete = reported == total || !listener.onProgress(total);
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
