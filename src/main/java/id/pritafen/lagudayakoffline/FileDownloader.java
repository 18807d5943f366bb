/*
 * Runs file downloads one at a time on the IntentService worker thread and reports each one to
 * local receivers through DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR broadcasts that
 * carry the request's own extras. onHandleIntent reads the source, target and options from the
 * request, downloadFile holds a Wi-Fi lock around Downloader.download, and a ProgressReporter
 * relays the byte counts. Cancellation crosses threads: onStartCommand and onDestroy run on the
 * main thread and set volatile flags on the service and on the current reporter, which the worker
 * reads at each progress report and after the download returns. currentUri and timestamp describe
 * the running download so that a cancel request can be matched against it.
 */
package id.pritafen.lagudayakoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * {@link IntentService} that downloads a file and reports its progress through local broadcasts.
 */
public class FileDownloader extends IntentService {
    /**
     * Created in onCreate, and every broadcast helper sends through it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread and read on the worker thread, so it is volatile to make the
     * write visible across threads.
     */
    private volatile boolean cancelled;
    /**
     * URI of the download in progress, compared with a cancel request's FROM_URI.
     */
    private volatile String currentUri;
    /**
     * TIMESTAMP of the download in progress, or 0 when the request had none.
     */
    private volatile long timestamp;
    /**
     * Reporter of the latest download, kept so that onStartCommand and onDestroy can flag it.
     */
    volatile ProgressReporter progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent download) {
        // A cancel was handled in onStartCommand; it is queued here too but is no download.
        if ("id.pritafen.lagudayakoffline.FileDownloader.action.CANCEL".equals(download.getAction())) {
            return;
        }
        // A cancel of an earlier download does not carry over to this one.
        cancelled = false;
        currentUri = download.getStringExtra("id.pritafen.lagudayakoffline.extra.FROM_URI");
        // A missing timestamp reads as 0, and then any cancel naming this URI matches.
        timestamp = download.getLongExtra("id.pritafen.lagudayakoffline.extra.TIMESTAMP", 0);
        String toPath = download.getStringExtra("id.pritafen.lagudayakoffline.extra.TO_PATH");
        String acceptHeader = download.getStringExtra("id.pritafen.lagudayakoffline.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = download.getStringArrayListExtra("id.pritafen.lagudayakoffline.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the OVERWRITE extra, an existing file is replaced.
        boolean overwriteExisting = download.getBooleanExtra("id.pritafen.lagudayakoffline.extra.OVERWRITE", true);

        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), download);
        } else {
            File where = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteExisting, download);

            // A cancel wins over a result, so CANCELLED is sent instead of DOWNLOADED even if the
            // file was written. A null result without a cancel means downloadFile has already sent
            // ERROR.
            if (cancelled) {
                broadcastCancelled(currentUri, download);
            } else if (where != null) {
                broadcastDownloaded(currentUri, where.getAbsolutePath(), download);
            }
        }
    }

    /**
     * Returns the written file, the existing file when it is kept, or null after an I/O failure,
     * which it reports itself. For example, a URI ending in song.mp3 with a directory toPath of
     * /sdcard/Music gives /sdcard/Music/song.mp3.
     */
    private File downloadFile(String uri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteExisting, Intent download) {
        File result = null;

        if (uri != null && toPath != null) {
            File outputFile = new File(toPath);
            if (outputFile.isDirectory()) {
                // the target is a directory, so guess a file name inside it from the URL
                String filename = URLUtil.guessFileName(uri, null, null);
                if (filename == null) {
                    // This is thrown before the try block below, so no broadcast reports it.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                outputFile = new File(outputFile, filename);
            }

            // With overwriting off, an existing file is returned untouched, and no DOWNLOADING or
            // PROGRESS broadcast is sent.
            if (overwriteExisting || !outputFile.exists()) {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Keeps Wi-Fi fully active during the transfer.
                WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Without reference counting, the single release in finally frees the lock
                        // however many acquires happened.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    // signal the fact that we are starting to download
                    broadcastDownloading(uri, outputFile.getAbsolutePath(), download);

                    // Each download gets a fresh, uncancelled reporter with its own copy of the
                    // request intent. Publishing it in the field lets any cancel arriving from now
                    // on reach it.
                    progressListener = new ProgressReporter(uri, new Intent(download));
                    Downloader.download(uri, outputFile, acceptHeader, unacceptableMimeTypes, progressListener);
                    result = outputFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    // The exception message may be null, and then ERROR_MESSAGE is null too.
                    broadcastError(uri, e.getMessage(), download);
                } finally {
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                result = outputFile;
            }
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any intent reaches onStartCommand or onHandleIntent, so the manager exists
        // before the first broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is handled here, before the queue, so it takes effect at once instead of
        // waiting behind the running download. Only that download stops, and the worker reports it
        // once it has stopped; the downloads queued behind it still run.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("id.pritafen.lagudayakoffline.FileDownloader.action.CANCEL")) {
                String matchUri = intent.getStringExtra("id.pritafen.lagudayakoffline.extra.FROM_URI");
                long matchTimestamp = intent.getLongExtra("id.pritafen.lagudayakoffline.extra.TIMESTAMP", 0);
                // If either timestamp is 0 the cancel matches; otherwise the cancel must not be
                // older than the download. For example, a cancel at 1000 matches a download at 900
                // or 1000 but not one at 1100.
                boolean matchesTimestamp = matchTimestamp == 0 || timestamp == 0 || matchTimestamp >= timestamp;
                // && binds tighter than ||. A null FROM_URI cancels whatever is running, an empty
                // one never matches, and any other must equal currentUri and pass the timestamp
                // check.
                if (matchUri == null || matchUri.length() > 0 && matchUri.equals(currentUri) && matchesTimestamp) {
                    cancelled = true;
                    if (progressListener != null) {
                        // Flagging the reporter makes its next onProgress return true while the
                        // transfer is still under way.
                        progressListener.cancelled = true;
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Flags a download still on the worker thread so that it sees the cancel at its next
        // progress report.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent download) {
        Intent broadcast = new Intent();
        broadcast.setAction("id.pritafen.lagudayakoffline.FileDownloader.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied first so receivers get everything the caller sent; the
        // FROM_URI and TO_PATH put afterwards replace any request values.
        if (download != null) {
            broadcast.putExtras(download.getExtras());
        }
        broadcast.putExtra("id.pritafen.lagudayakoffline.extra.FROM_URI", fromUri);
        broadcast.putExtra("id.pritafen.lagudayakoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent download) {
        Intent broadcast = new Intent();
        broadcast.setAction("id.pritafen.lagudayakoffline.FileDownloader.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (download != null) {
            broadcast.putExtras(download.getExtras());
        }
        broadcast.putExtra("id.pritafen.lagudayakoffline.extra.FROM_URI", fromUri);
        broadcast.putExtra("id.pritafen.lagudayakoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Adds no TO_PATH itself, though one copied from the request extras remains.
     */
    private void broadcastCancelled(String fromUri, Intent download) {
        Intent broadcast = new Intent();
        broadcast.setAction("id.pritafen.lagudayakoffline.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (download != null) {
            broadcast.putExtras(download.getExtras());
        }
        broadcast.putExtra("id.pritafen.lagudayakoffline.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used both for missing parameters and for I/O failures; the copied request extras tell
     * receivers which download failed.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent download) {
        Intent broadcast = new Intent();
        broadcast.setAction("id.pritafen.lagudayakoffline.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (download != null) {
            broadcast.putExtras(download.getExtras());
        }
        broadcast.putExtra("id.pritafen.lagudayakoffline.extra.FROM_URI", fromUri);
        broadcast.putExtra("id.pritafen.lagudayakoffline.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

	/**
	 * Relays one download's byte counts as PROGRESS broadcasts and hands the cancel flag back
	 * through onProgress.
	 */
	final class ProgressReporter implements Downloader.DownloadListener {
        ProgressReporter(String fromUri, Intent download) {
            this.fromUri = fromUri;
            this.originalIntent = download;
        }

        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        /**
         * For example, a total of 100 MiB gives 5 MiB, while 10 MiB gives 0.5 MiB, which is raised
         * to 2 MiB. Before setTotalBytes is called, totalBytes is 0 and the result is 2 MiB.
         */
        @Override
        public final int getChunkSize() {
            // 5% of the total size, but at least 2 MiB
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * A true return tells the caller this download was cancelled, and once the flag is set no
         * more PROGRESS broadcasts go out.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            // relay progress report to interested receivers
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    /**
     * TOTAL_BYTES is 0 if setTotalBytes was never called on the reporter.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent download) {
        Intent broadcast = new Intent();
        broadcast.setAction("id.pritafen.lagudayakoffline.FileDownloader.broadcast.PROGRESS");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (download != null) {
            broadcast.putExtras(download.getExtras());
        }
        broadcast.putExtra("id.pritafen.lagudayakoffline.extra.FROM_URI", fromUri);
        broadcast.putExtra("id.pritafen.lagudayakoffline.extra.PROGRESS_BYTES", progressBytes);
        broadcast.putExtra("id.pritafen.lagudayakoffline.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }
}
