/*
 * Fetches a stream server's status page on a background thread and hands the parsed result to a
 * Listener. doInBackground rebuilds the URL from only protocol, host and port, reads at most about
 * 64 KB of the page, parses it with ShoutcastStatus.parse and reports a response code before
 * returning. onPostExecute then delivers the status on the main thread. No track callback goes to
 * the superclass, since both of its steps are overridden here.
 */
package id.pritafen.lagudayakoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's SHOUTcast (v1) server for its status page, /7.html on the stream's host and
 * port. The Listener hears the answer's code on the background thread and then, on the main
 * thread, the status: the parsed one, ShoutcastStatus.empty() for a bad page, or null when the
 * server did not answer.
 */
public class StreamInfoTask
        extends TrackInfoGetterTask<String>
{
    /**
     * onResponse codes besides the HTTP code of a status page: a page that holds no status line,
     * an HTTP error.
     */
    public static final int NOT_A_STATUS_PAGE = -1, HTTP_ERROR = -3;

    public interface Listener
    {
        void onShoutcastStatus(ShoutcastStatus status);

        void onResponse(String url, int code);
    }

    private final Listener listener;

    public StreamInfoTask(Listener listener)
    {
        super(null);
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls)
    {
        HttpURLConnection connection = null;
        try
        {
            URL url = new URL(urls[0]);
            connection = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").openConnection();
            // A SHOUTcast server sends the stream itself, not the page, to a client that is no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Throws on a refused or timed-out connection, which ends in the catch and a null
            // status without any onResponse call.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
            {
                listener.onResponse(urls[0], HTTP_ERROR);
                return ShoutcastStatus.empty();
            }
            // At most 64 KB: a server that sends its stream anyway would never end the page.
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            // The size is checked before each read, so the page can grow to 65536 plus one buffer
            // less a byte, 69631 bytes; -1 at the end of the stream ends the loop.
            for (int n; page.size() < 65536 && (n = in.read(buffer)) > 0; )
            {
                page.write(buffer, 0, n);
            }
            ShoutcastStatus status = ShoutcastStatus.parse(page.toString("UTF-8"));
            listener.onResponse(urls[0], status != null ? code : NOT_A_STATUS_PAGE);
            // A 200 answer that is no status page still yields the empty status, so the listener
            // can tell it apart from a server that did not answer at all.
            return status != null ? status : ShoutcastStatus.empty();
        }
        catch (IOException | RuntimeException e)
        {
            return null;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object status)
    {
        listener.onShoutcastStatus((ShoutcastStatus) status);
    }
}
