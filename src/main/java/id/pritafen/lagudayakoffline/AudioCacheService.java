/*
 * Keeps the active AudioCacheMap, a per-key record of cached audio files, and drives separate
 * download, load, save and update services by intent. Four inner receivers catch those services'
 * local broadcasts and turn them into AudioCache broadcasts for the app. The static cacheMaps
 * table, keyed by cache file name, holds maps across service instances, and currentFileName and
 * currentCache name the map in use. waitingKeys and activeJobCount track started downloads and
 * keep the foreground notification up until they finish; then the map is saved if lastChangeTime
 * is past lastSaveTime. onCreate must run first, since it sets the audio directory, the
 * notification channel and the receivers.
 */
package id.pritafen.lagudayakoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by handing each per-key query and update to currentCache. While
 * currentCache is null, as it is after onDestroy, the calls return false, an empty string or
 * CacheItem.empty(), or do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Shared by every instance and by the static helpers. putCacheMap creates it on first use as a
     * ConcurrentHashMap, so it stays null until the first put, and getCacheMap returns null before
     * then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Receives the outcome of a file removal that an AudioCacheMap reports. Success becomes a
     * DELETED broadcast with key and path; failure becomes an ERROR broadcast whose message names
     * the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, final String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built during field initialisation, so currentCache is non-null from construction. onCreate
     * replaces it only if it is null or AudioCacheMap.EMPTY, and then attaches statusListener to
     * whichever map it keeps.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Name of the cache file whose map is currentCache. It stays empty until switchCacheMap sets
     * it; while it is empty, the SAVE_CACHE and LOAD_CACHE fallbacks give startSaver and
     * startLoader an empty name, which they ignore.
     */
    private String currentFileName = "";
    /**
     * A cache file name to load after the running save ends. The saver receiver starts it on
     * SAVED, CANCELLED or ERROR, and startLoader and the LOADED handler clear it when it matches.
     */
    private String queuedFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Package-private and set in onCreate. Every broadcast helper and every receiver registration
     * goes through it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * lastChangeTime and lastSaveTime are System.currentTimeMillis() stamps compared by
     * hasChangedSinceSave. For example, a status change stamped at 5000 after a save stamped at
     * 4000 makes the map due for saving when the last job ends.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Names the cache file the loader service is working on, or is empty. startLoader drops a
     * repeat request for this name, and loader results for any other name are ignored.
     */
    private String activeLoadingFileName;
    /**
     * Does the same for the saver. startSaver does not start a second save of this name, and saver
     * results count only when their FILENAME matches it.
     */
    private String activeSavingFileName;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Counts the foreground starts made by download(). decrementActiveJobCount lowers it; when it
     * reaches zero, the map is saved if changed and the service leaves the foreground.
     */
    private int activeJobCount;
    /**
     * Keys of downloads that this service started or saw begin. The set is null rather than empty
     * when no key is waiting, so every reader checks for null first.
     */
    private Set<String> waitingKeys;
    /**
     * Attached to every map this service makes current. Each status change stamps lastChangeTime
     * and sends a STATUS_CHANGE broadcast, with the state's enum name in STATUS and the key in
     * FILE. It then calls externalListener if one is set.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.CacheState state) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("id.pritafen.lagudayakoffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("id.pritafen.lagudayakoffline.extra.STATUS", state.name());
            intent.putExtra("id.pritafen.lagudayakoffline.extra.FILE", fileName);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.externalListener != null) 
            {
                AudioCacheService.this.externalListener.onStatusChanged(fileName, state);
            }
        }
    };
    /**
     * Optional second receiver of status changes. It is called after the STATUS_CHANGE broadcast
     * and skipped while null.
     */
    private AudioCacheApi.StatusListener externalListener;

    /**
     * Capacity passed to each new AudioCacheMap that this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call raises activeJobCount. The same notification id is used by the progress updates in
     * FileDownloaderReceiver, so one notification stands for all running downloads.
     */
    private void startForegroundNotification(Notification notification) {
        this.activeJobCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handles FileDownloader broadcasts. An event counts when its AUDIO_CACHE_FILENAME equals
     * currentFileName, or when currentCache already has the key; other events are dropped. The
     * exception is a finished download for another cache file, which is handed to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // download() puts currentFileName here when it starts a download, so this names the
            // cache file the download was made for.
            String fileName = intent.getStringExtra("id.pritafen.lagudayakoffline.extra.AUDIO_CACHE_FILENAME");
            // A null file name never counts as current. The comparison uses currentFileName at the
            // moment of receipt, so an event for a download started before a cache switch is
            // judged against the new file.
            boolean forCurrent = fileName != null && fileName.equals(AudioCacheService.this.currentFileName);
            if ("id.pritafen.lagudayakoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("id.pritafen.lagudayakoffline.extra.FROM_URI");
                // Events with an empty key are ignored. Adding the key to waitingKeys here lets
                // the later DOWNLOADED, CANCELLED or ERROR event find it through isPending, even
                // when this service did not start the download.
                if (key != null && key.length() > 0 && (forCurrent || AudioCacheService.this.currentCache.hasItem(key))) {
                    String path = intent.getStringExtra("id.pritafen.lagudayakoffline.extra.TO_PATH");
                    AudioCacheService.this.currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    AudioCacheService.this.addPendingKey(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("id.pritafen.lagudayakoffline.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("id.pritafen.lagudayakoffline.extra.FROM_URI", key);
                    downloadingIntent.putExtra("id.pritafen.lagudayakoffline.extra.TO_PATH", path);
                    AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // This is not chained with else to the DOWNLOADING branch, but the two actions differ,
            // so at most one branch runs for an intent.
            if ("id.pritafen.lagudayakoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("id.pritafen.lagudayakoffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // releaseJob is decided before waitingKeys is trimmed, because isPending reads
                    // the same set that is changed below.
                    boolean releaseJob = false;
                    if (forCurrent || AudioCacheService.this.currentCache.hasItem(key)) {
                        String path = intent.getStringExtra("id.pritafen.lagudayakoffline.extra.TO_PATH");
                        // Marks the item downloaded with overwrite true, then sets DOWNLOADED.
                        // That status change also stamps lastChangeTime through statusListener, so
                        // the map becomes due for saving.
                        AudioCacheService.this.currentCache.setDownloaded(key, true);
                        AudioCacheService.this.currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        // This service sends the autoplay PendingIntent carried by the download. A
                        // cancelled PendingIntent is skipped silently.
                        if (intent.getBooleanExtra("id.pritafen.lagudayakoffline.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("id.pritafen.lagudayakoffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        if (forCurrent || AudioCacheService.this.isPending(key)) {
                            releaseJob = true;
                        }
                        // Removing the last key sets the set back to null, which keeps the rule
                        // that null means no key is waiting.
                        if (AudioCacheService.this.waitingKeys != null) {
                            AudioCacheService.this.waitingKeys.remove(key);
                            if (AudioCacheService.this.waitingKeys.isEmpty()) {
                                AudioCacheService.this.waitingKeys = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        // The count is lowered after the DOWNLOADED broadcast. A save triggered
                        // when the count reaches zero therefore already sees the DOWNLOADED
                        // status.
                        if (releaseJob) {
                            AudioCacheService.this.decrementActiveJobCount();
                        }
                    }
                    // A download for a different cache file is recorded by AudioCacheUpdater into
                    // that file. File name, key and path must all be non-empty. This also runs
                    // when currentCache had the key, so such a download is recorded in both maps.
                    if (!forCurrent) {
                        String path = intent.getStringExtra("id.pritafen.lagudayakoffline.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("id.pritafen.lagudayakoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All the downloader's extras are passed on, including any
                                // AUTOPLAY flags; the three explicit extras are written after
                                // them.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("id.pritafen.lagudayakoffline.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("id.pritafen.lagudayakoffline.extra.KEY", key);
                            updaterIntent.putExtra("id.pritafen.lagudayakoffline.extra.PATH", path);
                            // ContextCompat starts it as a foreground service on API 26 and above,
                            // and with startService below. Its outcome returns as an
                            // AudioCacheUpdater broadcast.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("id.pritafen.lagudayakoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("id.pritafen.lagudayakoffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrent || AudioCacheService.this.currentCache.hasItem(key)) {
                        long progress = intent.getLongExtra("id.pritafen.lagudayakoffline.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("id.pritafen.lagudayakoffline.extra.TOTAL_BYTES", 0L);
                        String path = intent.getStringExtra("id.pritafen.lagudayakoffline.extra.TO_PATH");
                        // fileTitle is the last path segment, split on '/' or, if there is none,
                        // on a backslash. For example, "/a/audio/song.mp3" gives "song.mp3", a
                        // path without separators is used whole, and a null path gives an empty
                        // title.
                        String fileTitle = "";
                        if (path != null) {
                            fileTitle = path;
                            int sepIdx = fileTitle.lastIndexOf('/');
                            if (sepIdx < 0) {
                                sepIdx = fileTitle.lastIndexOf('\\');
                            }
                            if (sepIdx >= 0) {
                                fileTitle = fileTitle.substring(sepIdx + 1);
                            }
                        }
                        // Both byte counts are cast to int for setProgress, so sizes above
                        // Integer.MAX_VALUE do not fit. Posting under the foreground id replaces
                        // the text and progress of the shared notification.
                        Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileTitle).setProgress((int) total, (int) progress, false).build();
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("id.pritafen.lagudayakoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Marks the key CANCELLED and sends no cancellation broadcast of its own. The job
                // is released only when the event is for the current cache file or the key is
                // waiting.
                String key = intent.getStringExtra("id.pritafen.lagudayakoffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrent || AudioCacheService.this.currentCache.hasItem(key)) {
                        AudioCacheService.this.currentCache.setStatus(key, CacheItem.CacheState.CANCELLED);
                        boolean releaseJob = false;
                        if (forCurrent || AudioCacheService.this.isPending(key)) {
                            releaseJob = true;
                        }
                        if (releaseJob) {
                            if (AudioCacheService.this.waitingKeys != null) {
                                AudioCacheService.this.waitingKeys.remove(key);
                                if (AudioCacheService.this.waitingKeys.isEmpty()) {
                                    AudioCacheService.this.waitingKeys = null;
                                }
                            }
                            AudioCacheService.this.decrementActiveJobCount();
                        }
                    }
                }
            } else if ("id.pritafen.lagudayakoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                // An error is handled like a cancellation for the job count, and is also reported
                // to the app as an ERROR broadcast.
                String key = intent.getStringExtra("id.pritafen.lagudayakoffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrent || AudioCacheService.this.currentCache.hasItem(key)) {
                        AudioCacheService.this.currentCache.setStatus(key, CacheItem.CacheState.ERROR);
                        // A non-empty message is forwarded together with the key. Otherwise
                        // broadcastError sends an ERROR with an empty FILE extra and no message.
                        String errorMessage = intent.getStringExtra("id.pritafen.lagudayakoffline.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("id.pritafen.lagudayakoffline.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As in broadcastErrorMessage(): the message in ERROR_MESSAGE, the key in FILE.
                            errorIntent.putExtra("id.pritafen.lagudayakoffline.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("id.pritafen.lagudayakoffline.extra.FILE", key);
                            AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        boolean releaseJob = false;
                        if (forCurrent || AudioCacheService.this.isPending(key)) {
                            releaseJob = true;
                        }
                        if (releaseJob) {
                            if (AudioCacheService.this.waitingKeys != null) {
                                AudioCacheService.this.waitingKeys.remove(key);
                                if (AudioCacheService.this.waitingKeys.isEmpty()) {
                                    AudioCacheService.this.waitingKeys = null;
                                }
                            }
                            AudioCacheService.this.decrementActiveJobCount();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes. A plain load applies only to currentFileName
     * or activeLoadingFileName. A MERGE_AND_DELETE load, started by mergeAndDelete, folds another
     * cache file into the current map and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.pritafen.lagudayakoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("id.pritafen.lagudayakoffline.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("id.pritafen.lagudayakoffline.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // Merging the current file into itself is skipped. The length test repeats
                        // the one above.
                        if (fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentFileName)) {
                            // Only a map found in cacheMaps under the loaded name is merged. If
                            // none is there, nothing changes and no LOADED broadcast is sent.
                            AudioCacheMap targetCache = AudioCacheService.getCacheMap(fileName);
                            if (targetCache != null) {
                                // The loaded map gets this service's listeners before it becomes
                                // current, so later status changes and deletions are broadcast.
                                targetCache.deleteListener = AudioCacheService.this.deleteListener;
                                targetCache.statusListener = AudioCacheService.this.statusListener;
                                // targetCache.merge(currentCache) combines the two maps, with the
                                // loaded map as receiver. The result replaces currentCache and is
                                // stored under currentFileName.
                                if (targetCache != AudioCacheService.this.currentCache && AudioCacheService.this.currentCache != null) {
                                    targetCache.merge(AudioCacheService.this.currentCache);
                                }
                                AudioCacheService.this.currentCache = targetCache;
                                AudioCacheService.putCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.currentCache);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The source file is deleted in the background, and the
                                // result of that deletion is ignored.
                                File targetFile = AudioCacheService.this.getFileStreamPath(fileName);
                                String targetPath = targetFile.getAbsolutePath();
                                if (targetFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                        }
                                    }).execute(targetPath);
                                }
                                // remember this file was not found
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                // Dropping the loaded name from cacheMaps leaves the merged map
                                // reachable only under currentFileName.
                                if (AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping lastChangeTime makes the merged map due for saving at the
                            // next saveIfChanged.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load is applied only when its name is still currentFileName; a
                        // result for any other name is ignored here.
                        if (fileName.equals(AudioCacheService.this.currentFileName)) {
                            // With waitForLoading true, the map used while the load ran is merged
                            // into the loaded one. If the entry under fileName is still the map
                            // that switchCacheMap created, that map is already current and no
                            // merge happens.
                            AudioCacheService.this.switchCacheMap(fileName, true);
                            if (fileName.equals(AudioCacheService.this.queuedFileName)) {
                                AudioCacheService.this.queuedFileName = "";
                            }
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                            // Clearing the name lets startLoader reload the same file later.
                            AudioCacheService.this.activeLoadingFileName = "";
                        }
                    }
                }
            } else if ("id.pritafen.lagudayakoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Loader cancellation and errors count only for activeLoadingFileName. Clearing it
                // allows a new load of that name.
                String fileName = intent.getStringExtra("id.pritafen.lagudayakoffline.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(AudioCacheService.this.activeLoadingFileName)) {
                        AudioCacheService.this.broadcastCancelled(fileName);
                        AudioCacheService.this.activeLoadingFileName = "";
                    }
                }
            } else if ("id.pritafen.lagudayakoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("id.pritafen.lagudayakoffline.extra.FILENAME");
                // For a merge load, a missing file is recorded in preferences, and mergeAndDelete
                // will not request it again. For a plain load, the app gets a generic ERROR.
                if (intent.getBooleanExtra("id.pritafen.lagudayakoffline.extra.MERGE_AND_DELETE", false)) {
                    // remember this file was not found
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.activeLoadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.activeLoadingFileName = "";
                }
            } else if ("id.pritafen.lagudayakoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("id.pritafen.lagudayakoffline.extra.FILENAME");
                // Errors during a merge load are dropped without any broadcast.
                if (!intent.getBooleanExtra("id.pritafen.lagudayakoffline.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(AudioCacheService.this.activeLoadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.activeLoadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, but only for activeSavingFileName. Every outcome clears
     * that name and then starts the queued load, if any, so on this path a queued load begins only
     * after the save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.pritafen.lagudayakoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("id.pritafen.lagudayakoffline.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(AudioCacheService.this.activeSavingFileName)) {
                        // Only a successful save moves lastSaveTime. After CANCELLED or ERROR,
                        // hasChangedSinceSave stays true and the map is saved again at the next
                        // chance.
                        AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                        Intent savedIntent = new Intent();
                        savedIntent.setAction("id.pritafen.lagudayakoffline.AudioCache.broadcast.SAVED");
                        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        savedIntent.putExtra("id.pritafen.lagudayakoffline.extra.FILENAME", fileName);
                        AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                        AudioCacheService.this.activeSavingFileName = "";
                        if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                            // startLoader clears queuedFileName itself when the names match. The
                            // assignment after it also clears the name when startLoader skipped it
                            // because the same file is already loading.
                            AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
                            AudioCacheService.this.queuedFileName = "";
                        }
                    }
                }
            } else if ("id.pritafen.lagudayakoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("id.pritafen.lagudayakoffline.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(AudioCacheService.this.activeSavingFileName)) {
                        AudioCacheService.this.broadcastCancelled(fileName);
                        AudioCacheService.this.activeSavingFileName = "";
                        if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                            AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
                            AudioCacheService.this.queuedFileName = "";
                        }
                    }
                }
            } else if ("id.pritafen.lagudayakoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("id.pritafen.lagudayakoffline.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(AudioCacheService.this.activeSavingFileName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.activeSavingFileName = "";
                        if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                            AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
                            AudioCacheService.this.queuedFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records finished downloads into another cache
     * file. Matching here is by key only; no cache file name is read.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.pritafen.lagudayakoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("id.pritafen.lagudayakoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("id.pritafen.lagudayakoffline.extra.PATH");
                    // A PendingIntent is sent only if the updater's broadcast carries AUTOPLAY and
                    // one is present. A cancelled PendingIntent is ignored.
                    boolean hasAutoplay = intent.getBooleanExtra("id.pritafen.lagudayakoffline.extra.AUTOPLAY", false);
                    if (hasAutoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("id.pritafen.lagudayakoffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // Both branches broadcast DOWNLOADED. Only a waiting key also leaves
                    // waitingKeys and releases a job.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.waitingKeys != null) {
                            AudioCacheService.this.waitingKeys.remove(key);
                            if (AudioCacheService.this.waitingKeys.isEmpty()) {
                                AudioCacheService.this.waitingKeys = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.decrementActiveJobCount();
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("id.pritafen.lagudayakoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancellation and errors from the updater send nothing to the app. They only
                // release a waiting key's job.
                String key = intent.getStringExtra("id.pritafen.lagudayakoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.waitingKeys != null) {
                            AudioCacheService.this.waitingKeys.remove(key);
                            if (AudioCacheService.this.waitingKeys.isEmpty()) {
                                AudioCacheService.this.waitingKeys = null;
                            }
                        }
                        AudioCacheService.this.decrementActiveJobCount();
                    }
                }
            } else if ("id.pritafen.lagudayakoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("id.pritafen.lagudayakoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.waitingKeys != null) {
                            AudioCacheService.this.waitingKeys.remove(key);
                            if (AudioCacheService.this.waitingKeys.isEmpty()) {
                                AudioCacheService.this.waitingKeys = null;
                            }
                        }
                        AudioCacheService.this.decrementActiveJobCount();
                    }
                }
            }
        }
    }

    /**
     * Null or empty names are ignored. A null map removes the entry instead of storing it, since
     * ConcurrentHashMap rejects null values.
     */
    public static void putCacheMap(String fileName, AudioCacheMap audioMap) {
        if (fileName != null && fileName.length() > 0) {
            if (AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
            }
            if (AudioCacheService.cacheMaps != null) {
                if (audioMap != null) {
                    AudioCacheService.cacheMaps.put(fileName, audioMap);
                } else {
                    AudioCacheService.cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the table exists, or when no map is stored
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap audioMap = null;
        if (fileName != null && fileName.length() > 0) {
            if (AudioCacheService.cacheMaps != null) {
                audioMap = AudioCacheService.cacheMaps.get(fileName);
            }
        }
        return audioMap;
    }

    /**
     * Sets a "notfound_" plus name flag in the private "AudioCacheService" preferences, which
     * isMarkedNotFound reads. apply() writes it in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for a plain load and drops a repeat request for the name already
     * loading. activeLoadingFileName is set before the start, so the loader's result can be
     * matched to it.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(this.activeLoadingFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("id.pritafen.lagudayakoffline.extra.FILENAME", fileName);
                this.activeLoadingFileName = fileName;
                startService(loaderIntent);
                if (fileName.equals(this.queuedFileName)) {
                    this.queuedFileName = "";
                }
            }
        }
    }

    /**
     * Stores the map in cacheMaps under the name, then starts AudioCacheSaver with an intent that
     * carries only the file name. A save already running for the same name is not started again.
     */
    private void startSaver(String fileName, AudioCacheMap audioMap) {
        if (fileName != null && fileName.length() > 0) {
            if (audioMap != null) {
                if (!fileName.equals(this.activeSavingFileName)) {
                    Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                    AudioCacheService.putCacheMap(fileName, audioMap);
                    saverIntent.putExtra("id.pritafen.lagudayakoffline.extra.FILENAME", fileName);
                    this.activeSavingFileName = fileName;
                    ContextCompat.startForegroundService(this, saverIntent);
                }
            }
        }
    }

    /**
     * False for a null key, or while no key is waiting.
     */
    final boolean isPending(String key) {
        return this.waitingKeys != null && key != null && this.waitingKeys.contains(key);
    }

    /**
     * Creates the ArraySet on first use. Adding a key twice keeps a single entry.
     */
    private void addPendingKey(String key) {
        if (this.waitingKeys == null) {
            this.waitingKeys = new ArraySet<>();
        }
        this.waitingKeys.add(key);
    }

    /**
     * A plain download that keeps an existing cached file and does not autoplay.
     */
    public final boolean enqueueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * creates the notification builder to allow for
     * temporary re-use
     * @return NotificationCompat.Builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once with channel CHANNEL_ID and then reused. Each progress update only changes
        // the text and progress on this one builder.
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AudioCacheService.CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    static final String CHANNEL_ID = "audio_cache";

    /**
     * True only when the last change is strictly later than the last save; equal stamps count as
     * saved. Both stamps start at 0, so a fresh instance has nothing to save until a change is
     * stamped.
     */
    private boolean hasChangedSinceSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Saves currentCache under currentFileName. startSaver ignores the call while that name is
     * empty.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(this.currentFileName, this.currentCache);
        }
    }

    /**
     * Switches to another cache file, and does nothing for the name already current. If a current
     * name is set, the current map is stored and saved first, and the target is switched in
     * without merging. If no name is set yet, the map used so far is merged into the target, which
     * keeps entries made before any selection.
     */
    public final void selectCache(String fileName) {
        if (fileName.length() > 0) {
            if (this.currentCache != null) {
                if (fileName.equals(this.currentFileName)) {
                    return;
                }
                if (this.currentFileName != null) {
                    if (this.currentFileName.length() > 0) {
                        persistCurrent();
                        switchCacheMap(fileName, false);
                        return;
                    }
                }
                switchCacheMap(fileName, true);
                return;
            }
            // Reached only when currentCache is null, as after onDestroy, so there is nothing to
            // save or merge.
            switchCacheMap(fileName, false);
        }
    }

    /**
     * If no map is stored for the name, a fresh empty map becomes current at once, is registered
     * under the name, and a load is started; the LOADED handler later merges it. If a map is
     * stored, the listeners move onto it and, when waitForLoading is true, the old current map is
     * merged into it.
     */
    private void switchCacheMap(String fileName, boolean waitForLoading) {
        AudioCacheMap targetCache = AudioCacheService.getCacheMap(fileName);
        if (targetCache == null) {
            this.currentCache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
            this.currentCache.statusListener = this.statusListener;
            AudioCacheService.putCacheMap(fileName, this.currentCache);
            startLoader(fileName);
        } else {
            targetCache.deleteListener = this.deleteListener;
            targetCache.statusListener = this.statusListener;
            if (waitForLoading && this.currentCache != null && targetCache != this.currentCache) {
                targetCache.merge(this.currentCache);
            }
            this.currentCache = targetCache;
        }
        // Set last in both branches. The loader receivers compare incoming names against this
        // value.
        this.currentFileName = fileName;
    }

    public final void setStatus(String key, CacheItem.CacheState state) {
        if (this.currentCache != null) {
            this.currentCache.setStatus(key, state);
        }
    }

    public final void setProgress(String key, int percentProgress) {
        if (this.currentCache != null) {
            this.currentCache.setProgress(key, percentProgress);
        }
    }

    public final void setProgressWithStatus(String key, int percentProgress, CacheItem.CacheState state) {
        if (this.currentCache != null) {
            this.currentCache.setProgressAndStatus(key, percentProgress, state);
        }
    }

    public final void setDownloaded(String key, boolean overwrite) {
        if (this.currentCache != null) {
            this.currentCache.setDownloaded(key, overwrite);
        }
    }

    /**
     * Returns true when the key is already waiting, is cached with its file present, or a new
     * download was started. Returns false when caching is off, the key is empty, or currentCache
     * is null. For example, a cached key whose file was removed from disk falls through and is
     * downloaded again.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean enqueued = false;
        if (isPending(key)) {
            enqueued = true;
        } else {
            if (this.currentCache != null && key != null && key.length() > 0) {
                // overwrite skips the cached-file shortcut, so the file is fetched again.
                if (!overwrite && this.currentCache.isCached(key)) {
                    String fileName = this.currentCache.getFilePath(key);
                    if (new File(fileName).exists()) {
                        this.currentCache.setStatus(key, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(key, fileName);
                        return true;
                    }
                }
                if (CacheSettings.isCacheEnabled()) {
                    // The status is set to QUEUED before the downloader starts, so cancelDownload
                    // can act on the key straight away.
                    this.currentCache.setStatus(key, CacheItem.CacheState.QUEUED);
                    File dir = new File(this.currentCache.getDirectory());
                    dir.mkdirs();
                    String displayName = this.currentCache.createDisplayName(key);
                    this.currentCache.setDisplayName(key, displayName);
                    Intent downloaderIntent = new Intent(this, FileDownloader.class);
                    downloaderIntent.putExtra("id.pritafen.lagudayakoffline.extra.FROM_URI", key);
                    downloaderIntent.putExtra("id.pritafen.lagudayakoffline.extra.TO_PATH", this.currentCache.getFilePath(key));
                    downloaderIntent.putExtra("id.pritafen.lagudayakoffline.extra.ACCEPT_HEADER", "audio/*");
                    downloaderIntent.putExtra("id.pritafen.lagudayakoffline.extra.AUTOPLAY", autoplay);
                    // The current cache file name travels with the download. Its results can then
                    // be matched to this cache, or recorded by AudioCacheUpdater if the current
                    // file has changed meanwhile.
                    downloaderIntent.putExtra("id.pritafen.lagudayakoffline.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                    downloaderIntent.putExtra("id.pritafen.lagudayakoffline.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloaderIntent.putExtra("id.pritafen.lagudayakoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    downloaderIntent.putExtra("id.pritafen.lagudayakoffline.extra.OVERWRITE", overwrite);
                    // The job count is raised only for a download that is started.
                    startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    downloaderIntent.putStringArrayListExtra("id.pritafen.lagudayakoffline.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    startService(downloaderIntent);
                    // The key is added after the start, so a second download() call for it returns
                    // true without starting another download.
                    addPendingKey(key);
                    enqueued = true;
                }
            }
        }
        return enqueued;
    }

    /**
     * A CANCEL intent is sent only for a QUEUED or DOWNLOADING key. The job count falls only when
     * a CANCELLED or ERROR broadcast for the key arrives later.
     */
    public final void cancelDownload(String key) {
        if (this.currentCache != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = this.currentCache.getStatus(key);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent downloaderIntent = new Intent("id.pritafen.lagudayakoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                downloaderIntent.putExtra("id.pritafen.lagudayakoffline.extra.FROM_URI", key);
                downloaderIntent.putExtra("id.pritafen.lagudayakoffline.extra.TIMESTAMP", System.currentTimeMillis());
                downloaderIntent.putExtra("id.pritafen.lagudayakoffline.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                startService(downloaderIntent);
            }
        }
    }

    /**
     * Returns true whenever caching is enabled and the key is cached, even while the deletion is
     * still running or the path is empty. The outcome arrives as a DELETED or ERROR broadcast. A
     * record whose file is already gone is reset at once and sends no broadcast.
     */
    public final boolean deleteCached(final String key) {
        if (this.currentCache != null && key != null && key.length() > 0 && CacheSettings.isCacheEnabled()) {
            if (this.currentCache.isCached(key)) {
                final String path = this.currentCache.getFilePath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // the map outlives this service in cacheMaps, so the record is updated even after onDestroy()
                        final AudioCacheMap cache = this.currentCache;
                        FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onComplete(boolean success) {
                                if (success) {
                                    cache.setDownloaded(key, false);
                                    cache.setStatus(key, CacheItem.CacheState.READY);
                                    AudioCacheService.this.broadcastDeleted(key, path);
                                } else {
                                    AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        fileDeleteTask.execute(path);
                    } else {
                        this.currentCache.setDownloaded(key, false);
                        this.currentCache.setStatus(key, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final CacheItem getItem(String key) {
        return this.currentCache != null ? this.currentCache.getItem(key) : CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return this.currentCache != null && this.currentCache.hasItem(key);
    }

    public final boolean isCached(String key) {
        return this.currentCache != null && this.currentCache.isCached(key);
    }

    public final String getFilePath(String key) {
        return this.currentCache != null ? this.currentCache.getFilePath(key) : "";
    }

    public final String getDisplayName(String key) {
        return this.currentCache != null ? this.currentCache.getDisplayName(key) : "";
    }

    public final String getCacheDirectory() {
        return this.currentCache != null ? this.currentCache.getDirectory() : "";
    }

    /**
     * The path of a cache file (a CacheItem's fileName) in the cache directory.
     */
    public final String getCacheFilePath(String fileName) {
        return new File(getCacheDirectory(), fileName).getPath();
    }

    /**
     * Stores a playback position in the key's cache record, if the key has one.
     */
    public final void setPosition(String key, int positionMs) {
        if (this.currentCache != null && this.currentCache.hasItem(key)) {
            // Writes the position straight onto the stored item. Stamping lastChangeTime makes the
            // change count for hasChangedSinceSave, although no status broadcast is sent.
            this.currentCache.getItem(key).position = positionMs;
            this.lastChangeTime = System.currentTimeMillis();
        }
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.lagudayakoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.lagudayakoffline.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.lagudayakoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.lagudayakoffline.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic ERROR with an empty FILE extra and no message, used where neither a key nor a
     * message text is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.lagudayakoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.lagudayakoffline.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.lagudayakoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.lagudayakoffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("id.pritafen.lagudayakoffline.extra.FILE", key);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.lagudayakoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.lagudayakoffline.extra.FROM_URI", key);
        intent.putExtra("id.pritafen.lagudayakoffline.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.lagudayakoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.lagudayakoffline.extra.FROM_URI", key);
        intent.putExtra("id.pritafen.lagudayakoffline.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.lagudayakoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.lagudayakoffline.extra.FROM_URI", key);
        intent.putExtra("id.pritafen.lagudayakoffline.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks AudioCacheLoader to load another cache file so it can be merged into the current map.
     * It is skipped for a name marked not found or for the current name. The result arrives with
     * MERGE_AND_DELETE set and leaves activeLoadingFileName untouched, so a merge can run
     * alongside a plain load.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            if (!isMarkedNotFound(this, fileName)) {
                if (!fileName.equals(this.currentFileName)) {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra("id.pritafen.lagudayakoffline.extra.FILENAME", fileName);
                    loaderIntent.putExtra("id.pritafen.lagudayakoffline.extra.MERGE_AND_DELETE", true);
                    startService(loaderIntent);
                }
            }
        }
    }

    /**
     * Stores the current map under its name, then saves it. selectCache calls this before
     * switching away.
     */
    private void persistCurrent() {
        AudioCacheService.putCacheMap(this.currentFileName, this.currentCache);
        saveToCache(this.currentFileName);
    }

    /**
     * Saves currentCache under whatever name it receives, so a SAVE_CACHE request that carries
     * another FILENAME writes the current map to that file.
     */
    private void saveToCache(String fileName) {
        startSaver(fileName, this.currentCache);
    }

    /**
     * False for a null or empty name, or when no flag has been stored.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // true so that onRebind() is called when clients bind again
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        File cacheDir = getExternalCacheDir();
        // The static directory is "audio" under the external cache directory, or under the
        // internal cache when external storage is unavailable.
        AudioCacheMap.directory = new File(cacheDir != null ? cacheDir : getCacheDir(), "audio").getPath();

        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // NotificationChannel exists only from API 26 on. The channel is low importance, has no
        // badge, lights or vibration, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // notification channels require API 26
            NotificationChannel audioCacheChannel = new NotificationChannel(AudioCacheService.CHANNEL_ID, this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            audioCacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioCacheChannel.setShowBadge(false);
            audioCacheChannel.enableLights(false);
            audioCacheChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(audioCacheChannel);
        }

        // Keeps a map set before onCreate unless it is AudioCacheMap.EMPTY. statusListener is
        // attached in every case.
        if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
            this.currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.deleteListener);
        }
        this.currentCache.statusListener = this.statusListener;

        // Each receiver is registered only if its field is null. onDestroy clears the field after
        // unregistering, so a new instance registers afresh.
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("id.pritafen.lagudayakoffline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("id.pritafen.lagudayakoffline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("id.pritafen.lagudayakoffline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("id.pritafen.lagudayakoffline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("id.pritafen.lagudayakoffline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("id.pritafen.lagudayakoffline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("id.pritafen.lagudayakoffline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("id.pritafen.lagudayakoffline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                this.activeSavingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("id.pritafen.lagudayakoffline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("id.pritafen.lagudayakoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("id.pritafen.lagudayakoffline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("id.pritafen.lagudayakoffline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                this.activeLoadingFileName = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("id.pritafen.lagudayakoffline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("id.pritafen.lagudayakoffline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("id.pritafen.lagudayakoffline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action, and START only keeps the service running.
        // START_NOT_STICKY means the system does not restart the service after killing it.
        String action = intent.getAction();

        if (action.equals("id.pritafen.lagudayakoffline.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("id.pritafen.lagudayakoffline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("id.pritafen.lagudayakoffline.extra.FILENAME");
            // An empty FILENAME extra falls back to currentFileName. If both are empty, startSaver
            // ignores the request.
            if ((fileName == null || fileName.length() == 0) && (this.currentFileName != null && this.currentFileName.length() > 0)) {
                fileName = this.currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless hasChangedSinceSave is true.
            boolean ifChanged = intent.getBooleanExtra("id.pritafen.lagudayakoffline.extra.ONLY_IF_CHANGED", false);
            if (!ifChanged || hasChangedSinceSave()) {
                saveToCache(fileName);
            }
        } else if (action.equals("id.pritafen.lagudayakoffline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("id.pritafen.lagudayakoffline.extra.FILENAME");
            // LOAD_CACHE uses the same fallback. startLoader ignores an empty name and a name that
            // is already loading.
            if ((fileName == null || fileName.length() == 0) && (this.currentFileName != null && this.currentFileName.length() > 0)) {
                fileName = this.currentFileName;
            }
            this.startLoader(fileName);
        } else if (action.equals("id.pritafen.lagudayakoffline.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("id.pritafen.lagudayakoffline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("id.pritafen.lagudayakoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("id.pritafen.lagudayakoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("id.pritafen.lagudayakoffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("id.pritafen.lagudayakoffline.extra.AUTOPLAY_INTENT");
            // The result is ignored. The outcome reaches the app through broadcasts.
            this.download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("id.pritafen.lagudayakoffline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("id.pritafen.lagudayakoffline.extra.FROM_URI");
            this.deleteCached(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * The count is clamped at zero, so extra releases, such as those for keys added on
     * DOWNLOADING, cannot make it negative. At zero, the map is saved if changed and the
     * notification is removed.
     */
    private void decrementActiveJobCount() {
        this.activeJobCount--;
        if (this.activeJobCount <= 0) {
            this.activeJobCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // called when the app's task is removed
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so no later broadcast touches the map. saveIfChanged must
     * run before currentCache is nulled, because it passes currentCache to startSaver. Listeners
     * are then detached, and the map stays in cacheMaps if it was stored there.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.activeSavingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.activeLoadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        this.saveIfChanged();
        if (this.currentCache != null) {
            this.currentCache.statusListener = null;
            this.currentCache.deleteListener = null;
        }
        this.currentCache = null;
        super.onDestroy();
    }
}
