/*
 * Runs an audio playlist screen. It shows the tracks in a RecyclerView and drives playback by
 * binding to AudioService and sending it action intents, while local broadcasts from the service,
 * the cache service, the playlist manager and the ringtone service update the controls, list and
 * toasts. The activity's playlist field is shared with the service, and the connection callbacks
 * and receivers decide whose object both sides use. onStart binds the services and registers the
 * receivers, and onStop undoes both. A background CacheSyncTask reconciles cache records with
 * files, a managed dialog pair fetches and shows track information, and a permission chain (write
 * settings, then storage) sets a track as a system sound.
 */
package id.pritafen.lagudayakoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own button click listener and as the item click listener and context menu creator
 * that refreshPlaylistAdapter passes to TrackListAdapter, so list taps and long presses come back
 * into onItemClicked and onCreateItemContextMenu.
 */
public class Audio440422
        extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuCreator
{

    /**
     * -1 means not resolved yet; onCreate fills it from TitleResolver, and the share paths use it
     * for the app title when there is no track text.
     */
    int appIconResId = -1;
    /**
     * The menu type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
     * answer; -1 in either means nothing is pending. The permission callbacks read them because
     * the system answer carries no track index.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Each receiver is null while unregistered; onStart creates and registers one only when its
     * field is null, and onStop unregisters it and nulls it again, so no receiver is registered
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The sync task referenced here is the one onStop cancels; startCacheSync stores each new task
     * in this field.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;

    /**
     * Managed dialog factory: the platform calls this once per id, then calls onPrepareDialog
     * before each showing. Id 2 is the track info alert and id 3 is the indeterminate progress
     * shown while a lookup runs; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        if (id == 2)
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in a field so onPrepareDialog can fill its sections and onSaveInstanceState can
            // read the scroll position of its scroll view.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Both OK and cancel clear the flag, so onPrepareDialog stops
                            // refilling the view and onSaveInstanceState saves the dialog as
                            // closed.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        else if (id == 3)
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling the progress dialog stops the running lookup and forgets the
                    // item. removeDialog(3) discards the dialog instance, so the next
                    // showDialog(3) builds a new one and onPrepareDialog starts a fresh lookup.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
        }
        else
        {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * For id 2, copies the trackInfo fields into the info view; for id 3, starts the lookup for
     * pendingTrackInfoItem, choosing the task by track kind. The lookup results later come back
     * through TrackInfoReceiver or showTrackInfo, which fill the fields and show dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Only refills while the flag is set, so a dialog whose OK or cancel already ran keeps
            // its old contents.
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView textView;
                    View lineView;
                    View headingView;
                    ScrollView scrollView;

                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                    {
                        // A null or empty title falls back to the track_has_no_title string.
                        titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                    }

                    // Each section (heading, separator line, text) follows one rule: a null or
                    // empty value hides all three views with GONE, any other value shows them and
                    // sets the text. Streams get blank artist, album and year, so only title,
                    // listener status and description appear for them.
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // The shoutcast section holds the five listener and bitrate lines built in
                    // showTrackInfo; file and asset lookups set it to "" so it stays hidden.
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the view is laid out;
                            // scrolling earlier would have no content height to move through.
                            // trackInfoScrollY comes from the saved state, so the reading position
                            // survives recreation, and is 0 for a freshly fetched lookup.
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                final ScrollView finalScrollView = scrollView;
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        finalScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Three lookup paths: a live stream queries its status page through StreamInfoTask, an
            // asset is opened as an AssetFileDescriptor for AssetInfoTask, and anything else hands
            // its uri to FileInfoTask. Each task is stored in trackInfoTask so cancel and
            // onDestroy can stop it.
            if (pendingTrackInfoItem != null)
            {
                if (pendingTrackInfoItem.trackType.isLiveStream())
                {
                    final String streamUrl = pendingTrackInfoItem.uri;

                    // A stream whose URL equals lastBadHtml answered badly last time, so no
                    // request is made and the dialog shows title and description only. Example:
                    // stream X gave an HTTP error, onResponse stored X, and the next info request
                    // for X goes straight to showTrackInfo with the empty status.
                    if (hasChangedHtml(streamUrl))
                    {
                        final AudioItem audioItem = pendingTrackInfoItem;

                        // The receiver captures the item now, so the result describes the track
                        // that was asked about even if pendingTrackInfoItem changes before the
                        // task finishes.
                        StreamInfoTask task = new StreamInfoTask(new TrackInfoReceiver(audioItem));
                        trackInfoTask = task;
                        task.execute(streamUrl);
                    }
                    else
                    {
                        showTrackInfo(pendingTrackInfoItem, ShoutcastStatus.empty());
                    }
                }
                else
                {
                    final AudioItem audioItem = pendingTrackInfoItem;

                    TrackInfoGetterTask.Callback trackInfoGotCallback = new TrackInfoReceiver(audioItem);

                    if (audioItem.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(trackInfoGotCallback);
                        trackInfoTask = task;
                        try
                        {
                            String filename = audioItem.uri;
                            String folderName = playlist.folder;
                            // Assets live under the playlist folder when it has one. Example:
                            // folder "music" and uri "a.mp3" give "music/a.mp3"; a null or ""
                            // folder gives "a.mp3".
                            String assetName = (folderName == null || "".equals(folderName) ? filename : folderName + "/" + filename);
                            AssetFileDescriptor fd = getAssets().openFd(assetName);
                            task.execute(fd);
                        }
                        catch (IOException e)
                        {
                            // On an open failure the lookup state is cleared and the error toast
                            // naming the file is posted through the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                            {
                                final String filename = audioItem.uri;
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showToast(getString(R.string.error_could_not_open_file, filename));
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask task = new FileInfoTask(trackInfoGotCallback);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            }
            else
            {
                // Reached when dialog 3 is shown with no item, for example when the item was
                // already cleared; a toast says there is nothing to look up.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showToast(getString(R.string.no_track_to_get_info_about));
                        }
                    });
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio440422_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Track info state shared by onPrepareDialog, showTrackInfo and TrackInfoReceiver, and written
     * to and read back from the saved instance state under matching keys, so an open dialog is
     * rebuilt with the same text after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The running lookup, null when idle; the progress dialog's cancel listener and onDestroy
     * cancel it.
     */
    TrackInfoGetterTask trackInfoTask;
    /**
     * The item whose info is being fetched. onSaveInstanceState stores it as "GettingTrackInfo",
     * and a non-null value after recreation makes onCreate treat a lookup as underway.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * URL of the last stream whose status request failed, checked by hasChangedHtml; volatile so a
     * write on one thread is visible to reads on another, and saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Completes a live-stream lookup. The lookup fields are cleared at once, then the rest runs on
     * the handler: the progress dialog is removed, the title and shoutcast text are built from the
     * status, artist, album and year are blanked, and dialog 2 is shown. Nothing happens if the
     * handler field is null.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastStatus status)
    {
        final Handler handler = this.handler;
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    StringBuilder info;
                    String lineSeparator = System.getProperty("line.separator");

                    removeDialog(3);

                    // With a real status, a non-empty song title is put under the station title
                    // after a blank line. Example: title "Radio" and song "Song" give "Radio", an
                    // empty line, then "Song". A null or empty status leaves the station title
                    // alone and hides the shoutcast section.
                    if (status != null && status != ShoutcastStatus.empty())
                    {
                        info = new StringBuilder();
                        if (status.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + status.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero online field means online. The block has five lines: online
                        // state, current and unique listeners, peak listeners, max listeners and
                        // bitrate, each from a formatted string resource.
                        String onlineStatus = (status.online != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline));
                        String currentListeners = getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, status.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, status.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, status.bitrate);

                        info.append(onlineStatus).append(lineSeparator)
                                .append(currentListeners).append(lineSeparator)
                                .append(peakListeners).append(lineSeparator)
                                .append(maxListeners).append(lineSeparator)
                                .append(bitrate);
                        trackInfoShoutcast = info.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Receives the lookup started for the item captured then: a stream's answer and status, or a
     * file's or asset's tags (onTrackInfo); a failed file or asset lookup shows the title and
     * description alone (run).
     */
    private final class TrackInfoReceiver
            implements StreamInfoTask.Listener, TrackInfoGetterTask.Callback, TrackInfoListener, Runnable
    {
        /**
         * The item fixed at construction; all results are shown against it, not against what is
         * pending or playing when the answer arrives.
         */
        final AudioItem playingItem;

        TrackInfoReceiver(AudioItem item)
        {
            this.playingItem = item;
        }

        @Override
        public final void onShoutcastStatus(ShoutcastStatus status)
        {
            // Passes on the item captured when the request started, not whatever is playing now.
            // A server that did not answer (null) ends with the toast of trackInfoFailed.
            if (status != null)
            {
                showTrackInfo(this.playingItem, status);
            }
            else
            {
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                handler.post(trackInfoFailed);
            }
        }

        @Override
        public final void onResponse(String url, int code)
        {
            // Only an HTTP error or a page with no status (a bad page) keeps the stream's URL.
            // Other codes are ignored.
            if ((code == StreamInfoTask.HTTP_ERROR) || (code == StreamInfoTask.NOT_A_STATUS_PAGE))
                lastBadHtml = url;
        }

        /**
         * The title, description and bitmap from the task are ignored; only artist, album and year
         * are wrapped and passed on, so both callback styles end in onTrackInfo.
         */
        @Override
        public void gotTrackInfo(String title, String description, String artist, String album, String year, Bitmap bitmap)
        {
            onTrackInfo(new TrackInfo(artist, album, year));
        }

        @Override
        public void error(String problem)
        {
            // Posting itself runs run() on the handler's thread, which shows the dialog with title
            // and description only.
            handler.post(this);
        }

        /**
         * Fills the dialog from the tags and shows it, calling removeDialog and showDialog
         * directly rather than through the handler. A null trackInfo blanks artist, album and
         * year, giving the same dialog as a failed lookup.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // The progress dialog is discarded before the info dialog is shown, so the next
            // request gets a fresh dialog 3 and a new lookup.
            removeDialog(3);
            trackInfoTask = null;
            trackInfoTitle = this.playingItem.title;
            if (trackInfo != null) {
                trackInfoArtist = trackInfo.artist;
                trackInfoAlbum = trackInfo.album;
                trackInfoYear = trackInfo.year;
            } else {
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
            }
            trackInfoShoutcast = "";
            trackInfoDescription = this.playingItem.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            pendingTrackInfoItem = null;
            showDialog(2);
        }

        @Override
        public final void run()
        {
            removeDialog(3);
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            trackInfoTitle = this.playingItem.title;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = this.playingItem.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
        }
    }

    /**
     * A stream lookup that got no answer ends with this toast.
     */
    private final Runnable trackInfoFailed = new Runnable()
    {
        @Override
        public final void run()
        {
            removeDialog(3);
            Toast.makeText(Audio440422.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Reconciles each playlist item's cache record with the files on disk and the service's
     * playback state, off the main thread. A downloaded record whose file is missing is marked not
     * downloaded; a record in state DOWNLOADED whose flag is off gets the flag set if the file
     * exists, otherwise state NONE; queued items are enqueued again when auto download is on.
     * Returns whether anything changed.
     */
    final class CacheSyncTask
            extends AsyncTask
    {

        /**
         * Set by startCacheSync before execute; doInBackground reads the playlist and both
         * services through it.
         */
        Audio440422 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean deleteEnabled = CacheSettings.isDiskCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

                // With the audio service connected, the loop also syncs playing, streaming, paused
                // and stopped states; without it, the second loop can only fix downloaded flags.
                if (activity.audioService != null)
                {
                    // When the service plays another playlist, serviceItem stays
                    // AudioItem.empty(), and the playing-state block at the end of the loop is
                    // skipped because playingCurrentPlaylist is false.
                    AudioItem serviceItem = AudioItem.empty();
                    boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (playingCurrentPlaylist)
                    {
                        serviceItem = activity.audioService.getCurrentItem();
                    }

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++)
                    {
                        // Checked once per item, so onStop's cancel(true) ends the loop at the
                        // next item.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameItem(serviceItem);
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded)
                                {
                                    boolean cacheFileExists = false;
                                    // The file is looked at only when the disk cache is enabled
                                    // and the record has a file name; otherwise cacheFileExists
                                    // stays false. Example: downloaded is true and deleteEnabled
                                    // is false, so setDownloaded(url, false) runs and changed
                                    // becomes true.
                                    if (deleteEnabled && activity.audioCacheService != null)
                                    {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            String filename = activity.audioCacheService.getCacheFilePath(cacheItem.fileName);
                                            File file = new File(filename);
                                            cacheFileExists = file.exists();
                                        }
                                    }

                                    if (cacheFileExists == false)
                                    {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    // A record left in state DOWNLOADED with its flag off is
                                    // settled one way or the other, and counts as a change either
                                    // way.
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean cacheFileExists = false;
                                        if (deleteEnabled && activity.audioCacheService != null)
                                        {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            {
                                                String filename = activity.audioCacheService.getCacheFilePath(cacheItem.fileName);
                                                File file = new File(filename);
                                                cacheFileExists = file.exists();
                                            }
                                        }

                                        if (cacheFileExists)
                                        {
                                            activity.audioCacheService.setDownloaded(url, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are handed to the download queue again only when
                                // auto download is enabled, and only for cacheable tracks that are
                                // not live streams.
                                if (cacheState == CacheItem.CacheState.QUEUED && downloadEnabled)
                                {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                                    {
                                        activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingCurrentPlaylist || !isCurrentItem))
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's state follows the service: playing gives
                            // STREAMING or PLAYING depending on isStreaming, paused gives PAUSED,
                            // and any other service state leaves the record as it is.
                            if (playingCurrentPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    final CacheItem.CacheState state;
                                    state = (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    activity.audioCacheService.setStatus(url, state);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // sync what we can without access to the service
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded)
                                {
                                    boolean cacheFileExists = false;
                                    if (deleteEnabled && activity.audioCacheService != null)
                                    {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            String filename = activity.audioCacheService.getCacheFilePath(cacheItem.fileName);
                                            File file = new File(filename);
                                            cacheFileExists = file.exists();
                                        }
                                    }

                                    if (cacheFileExists == false)
                                    {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean cacheFileExists = false;
                                        if (deleteEnabled && activity.audioCacheService != null)
                                        {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            {
                                                String filename = activity.audioCacheService.getCacheFilePath(cacheItem.fileName);
                                                File file = new File(filename);
                                                cacheFileExists = file.exists();
                                            }
                                        }

                                        if (cacheFileExists)
                                        {
                                            activity.audioCacheService.setDownloaded(url, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }

            }

            // Boxed to Boolean here and unboxed by the cast in onPostExecute.
            return changed;
        }

        /**
         * Nothing to undo: changes already written to the cache service stay, and only the list
         * redraw is skipped.
         */
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for a finished, uncancelled run that changed at least one
            // record.
            if (isCancelled() == false && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Validates, then hands the work to SetRingtoneService; the outcome comes back as a broadcast
     * to SetRingtoneReceiver. Checks in order: external storage mounted, a playlist, a valid
     * index, not a live stream, and telephony for ringtones. type must be one of RingtoneManager's
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, because getSoundTypeName throws for anything
     * else.
     */
    private void setSystemSound(int which, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;

                // An index that isValidIndex rejects leaves audioItem null and ends with the
                // could_not_get_selected_item toast.
                if (playlist.isValidIndex(which))
                {
                    audioItem = playlist.getItem(which);
                }

                if (audioItem != null)
                {
                    if (audioItem.trackType.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Only ringtones need telephony; notification and alarm sounds can still
                        // be set on a device without a phone.
                        if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The service gets the item, the playlist folder (needed to find asset
                            // files) and the sound type as extras.
                            Intent si = new Intent(this, SetRingtoneService.class);
                            si.putExtra("id.pritafen.lagudayakoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                            si.putExtra("id.pritafen.lagudayakoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            si.putExtra("id.pritafen.lagudayakoffline.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(si);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The only accepted values are RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM. Any other value throws IllegalArgumentException, including the menu type 3 that
     * ensureStorageThenSetSound translates to TYPE_ALARM.
     */
    private String getSoundTypeName(int type)
    {
        // The 0 never reaches getString, because every path either sets a resource id or throws.
        int id = 0;

        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(id);
    }

    /**
     * Request 50 is the write-settings screen opened by showSettingsPermissionDialog. The result
     * code is ignored and canWriteSettings is checked again; if granted with a pending request,
     * the storage step continues, otherwise the pending request is dropped. The base class is
     * called for every request code.
     */
    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data)
    {
        if (reqCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                {
                    ensureStorageThenSetSound(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(reqCode, resCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Views looked up lazily and cached; onStop nulls titleView and seekBar so they are looked up
     * again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Last text given to setTrackTitle, saved as "StatusText". Several paths compare it with the
     * no_track string to decide whether to clear or refresh the title.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * serviceBound is set in onServiceConnected; bindRequested stops onStart from binding the
     * audio service a second time while a bind is still pending. onStop clears both when it
     * unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once, by either the service connection or refreshPlaylistAdapter, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch that did not come from a notification; track 0 is then played
     * once, as soon as both the service and a playlist are available.
     */
    private boolean autoPlayOnStart;
    /**
     * Feature switches that decide which context menu entries are added and whether their handlers
     * act; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Set when the framework retains state across a configuration change, cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Visibility of the current time text on the next blink tick; flipped on every run of
     * blinkRunner.
     */
    private boolean blinkVisible = false;
    private boolean cacheBound;
    /**
     * Tint colors kept until applyThemeColors assigns a theme or swatch color.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarSwatchColor;
    /**
     * True when a refresh started while no refresh menu item existed to animate;
     * onCreateOptionsMenu then starts the animation. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh menu item is kept; it follows playlistExpandable.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    /**
     * Service instances taken from LocalBinder.serviceRef in the connection callbacks; null until
     * connected. audioService is set back to null only in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioCacheApi playlistSource;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown by the adapter. The service connection may swap it for the service's own
     * object when both describe the same list, and the playlist manager receiver swaps it for a
     * newly loaded one.
     */
    private Playlist playlist;
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted here
     * may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClicked(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        getEventKey();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The group id carries the action and the item id carries the track index, so
     * onContextItemSelected recovers both from the chosen MenuItem. Groups added here: 6 track
     * info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. Nothing is added for an
     * index the playlist rejects, and the info entry needs a non-null item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
    {
        if (playlist != null && playlist.isValidIndex(itemIndex))
        {
            AudioItem listAudioItem = playlist.getItem(itemIndex);
            if (listAudioItem != null)
            {
                String trackTitle = listAudioItem.title;
                menu.setHeaderTitle(trackTitle);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs both the feature switch and telephony; notification and alarm need
            // only their switches.
            if (ringtoneEnabled && isTelephonyAvailable())
            {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id with the item id as track index. Besides the groups this activity
     * adds, it handles 11 download then autoplay, 12 enqueue download, 13 cancel download, 19
     * delete cached file, 14 and 15 play, 16 pause, 17 stop and 18 rewind to zero. An item id of
     * -1 or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;

        int itemId = item.getItemId();
        if (itemId != -1)
        {
            int trackIndex = itemId;

            int groupId = item.getGroupId();
            switch (groupId)
            {
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            // Set before showDialog(3), because onPrepareDialog reads it to pick
                            // the lookup.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 1:
                    if (ringtoneEnabled)
                    {
                        // Write-settings access comes first (granted at install before API 23),
                        // then the storage permission inside ensureStorageThenSetSound; without it
                        // the user is sent to the system settings screen and the request is
                        // resumed in onActivityResult.
                        if (canWriteSettings())
                        {
                            ensureStorageThenSetSound(1, trackIndex);
                        }
                        else
                        {
                            showSettingsPermissionDialog(1, trackIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureStorageThenSetSound(2, trackIndex);
                        }
                        else
                        {
                            showSettingsPermissionDialog(2, trackIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureStorageThenSetSound(3, trackIndex);
                        }
                        else
                        {
                            showSettingsPermissionDialog(3, trackIndex);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                // An empty now-playing text falls back to "listening to" with the
                                // app's title.
                                String shareText = (nowPlayingText.length() == 0 ? getString(R.string.listening_to, TitleResolver.getTitle(this, appIconResId)) : nowPlayingText);
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable())
                        {
                            if (!audioItem.trackType.isLiveStream())
                            {
                                Intent playIntent = null;
                                // Builds a PendingIntent that will start playback of this track
                                // once its download finishes. It carries the track index, player
                                // type 0, playlist id, playlist manager prefix, the title when
                                // non-empty, and its own PendingIntent that loads
                                // Audio440422_playlist.json, so the service can rebuild the
                                // playlist when it starts.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String trackTitle = audioItem.title;

                                playIntent = new Intent("id.pritafen.lagudayakoffline.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("id.pritafen.lagudayakoffline.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("id.pritafen.lagudayakoffline.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null)
                                {
                                    playIntent.putExtra("id.pritafen.lagudayakoffline.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("id.pritafen.lagudayakoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio440422_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && trackTitle.isEmpty() == false)
                                {
                                    playIntent.putExtra("id.pritafen.lagudayakoffline.extra.TITLE", trackTitle);
                                }
                                Intent plIntent = Audio440422_PlaylistManager.createLoadIntent(this, "Audio440422_playlist.json");
                                PendingIntent plPIntent = PendingIntent.getService(this, RequestCodes.next(), plIntent, 0);
                                playIntent.putExtra("id.pritafen.lagudayakoffline.extra.PLAYLIST_LOAD_INTENT", plPIntent);
                                PendingIntent pIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pIntent != null)
                                {
                                    // A bound cache service gets the play PendingIntent directly;
                                    // otherwise the same request is sent as a DOWNLOAD intent with
                                    // AUTOPLAY set and the PendingIntent as AUTOPLAY_INTENT.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.download(audioItem.uri, false, true, pIntent);
                                    }
                                    else
                                    {
                                        Intent si = new Intent("id.pritafen.lagudayakoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        si.putExtra("id.pritafen.lagudayakoffline.extra.FROM_URI", audioItem.uri);
                                        si.putExtra("id.pritafen.lagudayakoffline.extra.AUTOPLAY", true);
                                        si.putExtra("id.pritafen.lagudayakoffline.extra.AUTOPLAY_INTENT", pIntent);
                                        startService(si);
                                    }
                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable())
                        {
                            if (!audioItem.trackType.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.enqueueDownload(audioItem.uri);
                                }
                                else
                                {
                                    // Same queueing request without autoplay when the cache
                                    // service is not bound.
                                    Intent si = new Intent("id.pritafen.lagudayakoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    si.putExtra("id.pritafen.lagudayakoffline.extra.FROM_URI", audioItem.uri);
                                    si.putExtra("id.pritafen.lagudayakoffline.extra.AUTOPLAY", false);
                                    startService(si);
                                }
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCached(audioItem.uri);
                            }
                            else
                            {
                                Intent si = new Intent("id.pritafen.lagudayakoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                si.putExtra("id.pritafen.lagudayakoffline.extra.FROM_URI", audioItem.uri);
                                startService(si);
                            }
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrackAt(trackIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                            // Pause acts only when the service plays this playlist and the chosen
                            // track is its current one; any other track is ignored.
                            if (playingCurrentPlaylist && playlist.isCurrentIndex(trackIndex))
                            {
                                // Retry count and auto resume are reset before the pause intent is
                                // sent; stop does the same.
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                Intent asi = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(asi);
                            }
                        }
                    }
                    break;

                case 17:
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                            if (playingCurrentPlaylist && playlist.isCurrentIndex(trackIndex))
                            {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                Intent asi = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(asi);
                            }
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean positionReset = false;
                        boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // Current track: the service seeks to 0 and the cached position is reset.
                        // Any other track: only the cached position is reset, which needs the
                        // cache service. The list is redrawn only when one of these happened.
                        if (playingCurrentPlaylist && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setPosition(playlist.getItemKey(trackIndex), 0);
                            }
                            positionReset = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setPosition(playlist.getItemKey(trackIndex), 0);
                            positionReset = true;
                        }

                        if (positionReset)
                        {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the screen, restores saved state, then picks the playlist source. With the playlist
     * manager idle, an expandable playlist is loaded from its saved JSON and a fixed one is built
     * at once from resource arrays; with the manager active, only the flags are recomputed and its
     * progress is shown. Playback itself waits for the service connection set up in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio440422_activity_title);

        // The controls are inflated from a stub; setInflatedId(View.NO_ID) leaves the root with
        // its own layout id, which applyThemeColors and onToolbarSwatchReady look up as
        // R.id.music_controls.
        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null)
        {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            musicControlsView.setInflatedId(View.NO_ID);
            View view = musicControlsView.inflate();
            if (view == null)
            {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the recycler; it is used here without a null check.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIconResId == -1)
        {
            appIconResId = TitleResolver.getTitleResId(this);
        }

        // Locals that decide the load age below; the field of the same name is set from the same
        // value.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // Key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown again before the service connects.
            if (statusText != null)
            {
                this.setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launch from the home screen gives true; recreation after rotation (bundle
        // present) or a launch from the notification gives false.
        autoPlayOnStart = (savedInstanceState == null && fromNotification == false);

        if (Audio440422_PlaylistManager.isActive(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio440422_track_types, R.array.Audio440422_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;

                // Saved playlist older than one day (86,400,000 ms) is not accepted; a max age of
                // 0 is used when a track info dialog is being restored.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo)
                {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            }
            else
            {
                // Fixed playlist: built straight from the four resource arrays with the saved
                // modes and shown without the manager.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio440422/playlist_1";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio440422_track_files, R.array.Audio440422_track_titles, R.array.Audio440422_track_descriptions, R.array.Audio440422_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio440422_track_types, R.array.Audio440422_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio440422_PlaylistManager.isExpanding(this))
            {
                showRefreshIndicator();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar swatch yet, so colors come from the toolbar theme overlay.
        applyThemeColors(-1);
    }

    /**
     * Inflates the options menu. Share is forced into the action bar with its icon when
     * shareInMenu, otherwise removed. The refresh item is kept only when refreshNeeded, and saved
     * in refreshMenuItem so the refresh indicator methods can expand or collapse it; a refresh
     * waiting for this item starts animating now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean handled = false;

        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
            {
                this.showRefreshIndicator();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, handled);
    }

    /**
     * Puts the check mark on the submenu entry matching the current modes. Shuffle: SEQUENTIAL
     * checks off, any other mode checks on. Repeat: ONE_TRACK checks single, ALL_TRACKS checks
     * all, anything else checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleFlag = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleFlag = R.id.shuffle_mode_off;
                }
                MenuItem shuffleMenuItem = submenu.findItem(shuffleFlag);
                if (shuffleMenuItem != null)
                {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        // set check next to correct option in repeat menu
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                int repeatFlag = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatFlag = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatFlag = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatMenuItem = submenu.findItem(repeatFlag);
                if (repeatMenuItem != null)
                {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        boolean handled = false;
        switch (itemId)
        {
            case R.id.refresh:
                // The list position is saved first, so restoreListPosition returns to it after the
                // expanded playlist is shown.
                saveListPosition();
                startPlaylistExpand();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                // Always answers with the no_current_track toast.
                Toast.makeText(Audio440422.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle cases leave handled false, so the base class also receives these items.
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String toastText = null;
                setShuffleMode(shuffleMode, toastText);
            }
            break;

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String toastText = null;
                setShuffleMode(shuffleMode, toastText);
            }
            break;

            // The repeat cases act only when a playlist exists and otherwise fall through to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    String toastText = null;
                    setRepeatMode(repeatMode, toastText);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String toastText = null;
                    setRepeatMode(repeatMode, toastText);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String toastText = null;
                    setRepeatMode(repeatMode, toastText);
                    handled = true;
                }
                break;

            case R.id.share:
                String nowPlayingText = "";
                // A prepared service supplies the text: its now-playing text unless it is empty or
                // the no_track string, followed by the item's uri when shareable. Otherwise the
                // playlist's current item is formatted by buildNowPlayingText.
                if (audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUriShareable())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(audioItem);
                    }
                }
                String baseNowPlayingText = (nowPlayingText.length() == 0 ? getString(R.string.listening_to, TitleResolver.getTitle(this, appIconResId)) : nowPlayingText);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, baseNowPlayingText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;


            default:
                break;
        }

        return (handled ? handled : super.onOptionsItemSelected(item));
    }

    /**
     * Named preferences for the shuffle and repeat modes, separate from getPreferences, which
     * holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        String prefsName = "id.pritafen.lagudayakoffline.AudioActivity";
        return getSharedPreferences(prefsName, MODE_PRIVATE);
    }

    /**
     * The default name means a missing key gives SEQUENTIAL, so this returns null only when
     * getSharedPreferences does; an unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPref = getPrefs();
        if (sharedPref != null)
        {
            String modeString = Playlist.ShuffleMode.SEQUENTIAL.name();
            modeString = sharedPref.getString("PLAYLIST_MODE", modeString);
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPref = this.getPrefs();
        if (sharedPref != null)
        {
            String modeString = Playlist.RepeatMode.OFF.name();
            modeString = sharedPref.getString("REPEAT_MODE", modeString);
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }

        return repeatMode;
    }

    /**
     * The saved preference wins. The fallback chain (activity playlist, then service, then
     * SEQUENTIAL) runs only when loadSavedShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode playlistMode = null;

        playlistMode = loadSavedShuffleMode();

        if (playlistMode == null)
        {
            // no preference saved?
            if (playlist != null)
            {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getShuffleMode();
            }
            else
            {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Same order as getShuffleMode, ending in OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        repeatMode = loadSavedRepeatMode();

        if (repeatMode == null)
        {
            // no preference saved?
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Looks the view up on first use; silently does nothing if the layout lacks it.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when the view is missing, so saved state and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Connects the activity to the audio service and reconciles playlists. A service holding a
     * non-empty playlist that isSameAs ours gives us its object, so both share one current index
     * and state; a service without one is given ours. Then any pending autoplay runs, an explicit
     * track ahead of autoPlayOnStart, and both are cleared.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;

            updateSeekBarAndControls();

            if (audioService != null)
            {
                // A service already paused on this playlist starts the time blinking right away,
                // as the Paused broadcast would.
                if (isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                {
                    if (blinkRunner != null)
                    {
                        blinkRunner.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist) == true)
                    {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // service has no playlist - give it the one we have
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else
                {
                    if (autoPlayOnStart)
                    {
                        playTrackAt(0);
                        autoPlayOnStart = false;
                    }
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps the old reference.
            serviceBound = false;
        }
    };

    /**
     * Keys match those read in onCreate. The scroll position is saved only while the info dialog
     * is showing and its view exists; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Teardown mirrors onStart. An unsaved expandable playlist is saved, the cache sync is
     * cancelled, the service is unbound, every local receiver is unregistered and the paused clock
     * stops blinking (the service connection starts it again). titleView and seekBar are dropped
     * so they are looked up again on the next start.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (Audio440422_PlaylistManager.isSaved(this) == false)
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        stopBlinking();

        titleView = null;
        seekBar = null;

        hideRefreshIndicator();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the framework is keeping state for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The layout must supply the recycler used without a null check in onCreate, plus the
     * music_controls stub and toolbar.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // The cache map selected on connect loads in the background: its records are checked once it is there
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each LOADED broadcast starts another sync; startCacheSync does nothing until both a
            // playlist and the cache service exist.
            startCacheSync();
        }
    }

    // Hands a freshly loaded playlist to the service, keeping its current track when the service plays the same list
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.beginSync();
                // When the service's list is not equal to ours, it is replaced only if it isSameAs
                // the new one; otherwise the method returns and the service keeps its list.
                if (servicePlaylist.isEqualTo(playlist) == false)
                {
                    if (servicePlaylist.isSameAs(newPlaylist) == false)
                    {
                        return;
                    }

                    // The service's index is kept when its item matches the service's current
                    // item; otherwise the current item is searched in the new list by item, then
                    // by uri. Example: the service plays track 4, the reloaded list moved it to 2,
                    // so indexOf gives 2 and the new list's current index becomes 2. A result of
                    // -1 leaves the index untouched.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            currentTrackIndex = newPlaylist.indexOf(serviceItem);
                            if (currentTrackIndex == -1)
                            {
                                currentTrackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            currentTrackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrackIndex))
                    {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // The new list takes the service's player state before the service switches to it.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's current
     * playlist with the saved modes, hand it to the service and redraw; LOADED also saves it and
     * restarts blinking on a paused track. NOT_LOADED starts an expand, and an ERROR with status
     * ERROR_EXPANDING stops the refresh indicator.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("id.pritafen.lagudayakoffline.Audio440422.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old playlist before it is replaced: true when the service
                // exists and either has no playlist or plays the same list as ours.
                boolean serviceUsesPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    serviceUsesPlaylist = false;
                }

                // Modes are read before the field changes, so a fallback uses the old playlist's
                // modes and the new list keeps the user's settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio440422_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    // A service that was using the old list is given the new one, even if
                    // syncServicePlaylist returned early.
                    if (serviceUsesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBarAndControls();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        if (blinkRunner != null)
                        {
                            blinkRunner.start();
                        }
                    }
                }
            }
            else if ("id.pritafen.lagudayakoffline.Audio440422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                startPlaylistExpand();
            }
            else if ("id.pritafen.lagudayakoffline.Audio440422.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as LOADED without saving, since the expand request asked the
                // manager to save after expanding. The indicator is hidden even when no playlist
                // came back.
                boolean serviceUsesPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    serviceUsesPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio440422_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceUsesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // no longer requesting a playlist expanding
                hideRefreshIndicator();
            }
            else if ("id.pritafen.lagudayakoffline.Audio440422.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("id.pritafen.lagudayakoffline.Audio440422.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("id.pritafen.lagudayakoffline.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws on a name outside PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reports SetRingtoneService's result. A missing type extra defaults to TYPE_RINGTONE, and a
     * type outside the three RingtoneManager values makes getSoundTypeName throw.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("id.pritafen.lagudayakoffline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                AudioItem audioItem = intent.getParcelableExtra("id.pritafen.lagudayakoffline.SetRingtoneService.AUDIO_ITEM");
                int type = intent.getIntExtra("id.pritafen.lagudayakoffline.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
                Toast.makeText(Audio440422.this, getString(R.string.sound_set, audioItem.title, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            }
            else if ("id.pritafen.lagudayakoffline.SetRingtoneService.ERROR".equals(action))
            {
                Toast.makeText(Audio440422.this, intent.getStringExtra("id.pritafen.lagudayakoffline.SetRingtoneService.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Mirrors the service's broadcasts into the controls, but only while the service plays this
     * playlist; any other broadcast is dropped. STATE_CHANGED redraws the list after updating the
     * controls, POSITION_CHANGED moves the seek bar and time, NOW_PLAYING_TEXT_CHANGED sets the
     * title, ERROR shows its message as the title and TRACK_CHANGED is ignored.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist() == false)
            {
                return;
            }

            if ("id.pritafen.lagudayakoffline.broadcast.STATE_CHANGED".equals(action))
            {
                String playerStateName = intent.getStringExtra("id.pritafen.lagudayakoffline.extra.STATE");

                // A missing or unknown state extra makes valueOf throw.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateName);
                switch (playerState)
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // updatePlayPauseButtons(true) shows the pause button, and only while the
                        // service plays this playlist.
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // Also reschedules progressRunner when the service is playing.
                        updateSeekBarAndControls();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null)
                        {
                            blinkRunner.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Example: title "Song A" becomes ""; a title already equal to the
                        // no_track string stays as it is.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("id.pritafen.lagudayakoffline.broadcast.POSITION_CHANGED".equals(action))
            {
                // Only updates while a seek bar is cached; onStop drops the reference, and
                // updateSeekBarAndControls fills it again.
                if (seekBar != null)
                {
                    int seekPosition = 0;

                    seekPosition = intent.getIntExtra("id.pritafen.lagudayakoffline.extra.SEEK_POSITION", seekPosition);
                    seekBar.setProgress(seekPosition);
                    String currentTimeText = TimeFormatter.format(seekPosition);
                    setCurrentTime(currentTimeText);
                }
            }
            else if ("id.pritafen.lagudayakoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = null;

                nowPlayingText = intent.getStringExtra("id.pritafen.lagudayakoffline.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. When the service is already stopped,
                // a real title is blanked instead, unless the current title is no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    // make a quick attempt to see if we are stopped
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                    {
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("id.pritafen.lagudayakoffline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("id.pritafen.lagudayakoffline.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("id.pritafen.lagudayakoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Records the request as pending, then checks the storage permission. Granted: the sound is
     * set at once and the pending request cleared. Not granted: a rationale dialog or a direct
     * request, using the menu type as request code, so onRequestPermissionsResult can resume; the
     * pending fields stay set until it answers.
     */
    private void ensureStorageThenSetSound(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        boolean storagePermitted = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (storagePermitted)
        {
            switch (type)
            {
                // Menu type 3 maps to TYPE_ALARM, because getSoundTypeName and setSystemSound
                // accept only RingtoneManager's types. Passing 3 straight through would make
                // getSoundTypeName throw.
                case 1:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
        else
        {
            // True when the user denied the permission before without choosing not to be asked
            // again.
            boolean needRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (needRationale)
            {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The request code is the pending menu type (1, 2 or 3), which
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio440422.this, new String[]
                                        {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingPermissionType);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                            break;

                            default:
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                String messageText = getString(R.string.file_save_permission_request);
                showConfirmDialog(messageText, clickListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]
                                {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                },
                        type);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request codes are the menu types set in ensureStorageThenSetSound. Code 3 again
        // becomes TYPE_ALARM. An empty grantResults array, which the platform delivers when the
        // request is interrupted, leaves the sound unset.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        // Cleared for every request code, including those passed to the base class.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Explains why the write-settings permission is needed. OK opens the system screen for this
     * package with request code 50, and onActivityResult resumes from there; cancel or negative
     * drops the pending request.
     */
    private void showSettingsPermissionDialog(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:id.pritafen.lagudayakoffline"));
                        startActivityForResult(i, 50);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                    break;

                    default:
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        String messageText = getString(R.string.write_settings_permission_request);
        showConfirmDialog(messageText, clickListener, cancelListener);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Takes the cache service from its binder, selects the shared "audio_cache.dat" cache, then
     * calls mergeAndDelete with this screen's own cache file name, in that order, and starts a
     * sync. Disconnection clears the flag and playlistSource but keeps the service reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio440422_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            playlistSource = null;
        }
    };

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // After a restart, an expanded but unsaved playlist is expanded again, and a saved one is
        // reloaded with a one-day limit. Other statuses start nothing.
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audio440422_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Binds the audio service unless it is bound or a bind is pending, using a START intent with
     * player type 0. The cache service is bound on every start, and onStop unbinds it when
     * cacheBound is set. Each local receiver is registered once, then the controls are refreshed,
     * showing the idle state until the service connects.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && bindRequested == false)
        {
            bindRequested = true;
            Intent intent = new Intent("id.pritafen.lagudayakoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("id.pritafen.lagudayakoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("id.pritafen.lagudayakoffline.broadcast.STATE_CHANGED");
            filter.addAction("id.pritafen.lagudayakoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("id.pritafen.lagudayakoffline.broadcast.POSITION_CHANGED");
            filter.addAction("id.pritafen.lagudayakoffline.broadcast.TRACK_CHANGED");
            filter.addAction("id.pritafen.lagudayakoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneIntentFilter = new IntentFilter("id.pritafen.lagudayakoffline.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("id.pritafen.lagudayakoffline.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter cacheIntentFilter = new IntentFilter("id.pritafen.lagudayakoffline.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheIntentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("id.pritafen.lagudayakoffline.Audio440422.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("id.pritafen.lagudayakoffline.Audio440422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("id.pritafen.lagudayakoffline.Audio440422.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("id.pritafen.lagudayakoffline.Audio440422.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("id.pritafen.lagudayakoffline.Audio440422.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBarAndControls();
    }

    /**
     * Handles the control buttons. Play gives the service this playlist and plays its current
     * index (0 without a playlist). Prev and next go through the service when it plays this
     * playlist, otherwise only move the selection in our list and redraw. Shuffle toggles
     * SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("id.pritafen.lagudayakoffline.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("id.pritafen.lagudayakoffline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String toastText = null;

                shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, toastText);
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        // Declared in the first case and, since a switch body is one scope, reused
                        // by the later cases; moving these cases needs the declaration moved too.
                        String toastText = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, toastText);
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, toastText);
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, toastText);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The lookup is cancelled and the service reference dropped before the base class finishes
     * teardown.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Shuffling reorders our playlist when turned on; turning it off only sets the mode. The
     * service's playlist is shuffled again only when ours is missing or hasSameOrder returns
     * false. The mode is committed to preferences synchronously, and the optional toast shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        Playlist rOptionPlaylist = null;
        Playlist rServiceOptionPlaylist = null;

        rOptionPlaylist = playlist;
        if (rOptionPlaylist != null)
        {
            rOptionPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                rOptionPlaylist.shuffle();
            }
        }

        if (audioService != null)
        {
            rServiceOptionPlaylist = audioService.getPlaylist();
        }
        if (rServiceOptionPlaylist != null)
        {
            rServiceOptionPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (rOptionPlaylist == null || rServiceOptionPlaylist.hasSameOrder(rOptionPlaylist) == false)
                {
                    rServiceOptionPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences sharedPref = this.getPrefs();
        if (sharedPref != null)
        {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and tints it with the secondary color; SHUFFLE keeps
     * the drawable and uses the primary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton btn = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its setter and our playlist through its field; the mode is
     * then committed to preferences like the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences sharedPref = getPrefs();
        if (sharedPref != null)
        {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
     * drawable, with secondary and primary color respectively.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imgBtn = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imgBtn != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgBtn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imgBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imgBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int tintColor = ThemeAttributes.getColor(this, R.attr.colorPrimary);
                    imgBtn.setColorFilter(tintColor);
                    imgBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgBtn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast's text is replaced and shown.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the playlist's current index, then plays through the service, fetching the track from
     * the adapter. Nothing is sent when the adapter has no item at that index or the service is
     * not connected. titleView is dropped so setTrackTitle looks it up again.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // start playing the track
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

        AudioItem track = null;
        if (adapter != null)
        {
            track = adapter.getItem(index);
        }

        if (track != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("id.pritafen.lagudayakoffline.extra.TRACK_INDEX", index);
                startService(playIntent);
                titleView = null;
                if (serviceBound == false)
                {
                    bindRequested = true;
                    // Binding with the play intent reconnects the activity if it lost the service.
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBarAndControls();
                }
            }
        }
    }

    /**
     * The manager reads the playlist from its static current-playlist slot, so that slot is set
     * before the SAVE intent is sent.
     */
    private void savePlaylist()
    {
        Intent i = new Intent("id.pritafen.lagudayakoffline.Audio440422.PlaylistManager.action.SAVE", null, this, Audio440422_PlaylistManager.class);

        String fileName = "Audio440422_playlist.json";
        i.putExtra("id.pritafen.lagudayakoffline.PlaylistManager.extra.FILENAME", fileName);

        // tell playlist manager about playlist so it can save it
        Audio440422_PlaylistManager.setCurrentPlaylist(playlist);

        startService(i);
    }

    // Reconciles the playlist's cache records with the cached files once both are there
    private void startCacheSync()
    {
        if (playlist != null && audioCacheService != null)
        {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Creates the adapter on first call and swaps the playlist afterwards, then restores the
     * scroll position and starts a cache sync. A pending autoplay runs only if the service is
     * stopped, or paused on another playlist; either way it is cleared. Example: service paused on
     * this list, autoPlayTrack 3, so nothing plays and autoPlayTrack becomes -1.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio440422);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        startCacheSync();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else
            {
                if (autoPlayOnStart)
                {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }
    }

    /**
     * An empty playlist with the current modes is placed in the manager's slot; the manager then
     * expands it from the four resource arrays and, with SAVE_AFTER_EXPANDING, saves the result to
     * the JSON file. The refresh indicator runs until the EXPANDED or ERROR broadcast.
     */
    private void startPlaylistExpand()
    {
        Intent i = new Intent("id.pritafen.lagudayakoffline.Audio440422.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio440422_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio440422/playlist_1";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio440422_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        i.putExtra("id.pritafen.lagudayakoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio440422_track_files);
        i.putExtra("id.pritafen.lagudayakoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio440422_track_titles);
        i.putExtra("id.pritafen.lagudayakoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio440422_track_descriptions);
        i.putExtra("id.pritafen.lagudayakoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio440422_track_types);
        i.putExtra("id.pritafen.lagudayakoffline.PlaylistManager.extra.FILENAME", "Audio440422_playlist.json");
        i.putExtra("id.pritafen.lagudayakoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showRefreshIndicator();
    }

    /**
     * maxAge is in milliseconds and tells the manager how old a saved file it may accept.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent i = new Intent("id.pritafen.lagudayakoffline.Audio440422.PlaylistManager.action.LOAD", null, this, Audio440422_PlaylistManager.class);
        String fileName = "Audio440422_playlist.json";
        i.putExtra("id.pritafen.lagudayakoffline.PlaylistManager.extra.FILENAME", fileName);
        i.putExtra("id.pritafen.lagudayakoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    @Override
    protected void onToolbarSwatchReady(int primarySwatch, int secondarySwatch)
    {
        // -1 means no primary swatch; the toolbar color then stays off the music controls
        // background.
        if (primarySwatch != -1)
        {
            toolbarSwatchColor = primarySwatch;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null)
            {
                musicLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(secondarySwatch);
    }

    /**
     * Primary color: from the toolbar theme overlay when the argument is -1, otherwise the swatch.
     * Secondary color: derived from the overlay and the primary color, or equal to the primary
     * when there is no overlay. Playback controls and times get the primary, shuffle and repeat
     * the secondary, and the two update icon methods retint those per mode.
     */
    private void applyThemeColors(int secondarySwatchColor)
    {
        if (secondarySwatchColor == -1)
        {
            int overlayId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (overlayId != 0)
            {
                primaryColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.wrap(this, overlayId));
            }
        }
        else
        {
            primaryColor = secondarySwatchColor;
        }

        secondaryColor = primaryColor;

        int overlayId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (overlayId != 0)
        {
            secondaryColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.wrap(this, overlayId), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * True only for a non-null URL different from lastBadHtml. Example: lastBadHtml "X" gives
     * false for "X" and true for "Y"; a null URL gives false.
     */
    private boolean hasChangedHtml(String url)
    {
        boolean changed = false;
        if (url != null && url.equals(lastBadHtml) == false)
        {
            changed = true;
        }

        return changed;
    }

    /**
     * With a refresh menu item it expands the item's action view and clears the pending flag;
     * without one it sets the flag, so onCreateOptionsMenu starts the animation once the item
     * exists.
     */
    private void showRefreshIndicator()
    {
        boolean animatingRefresh = true;

        MenuItem refreshMenuItem = this.refreshMenuItem;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            animatingRefresh = false;
        }

        refreshInProgress = animatingRefresh;
    }

    private void hideRefreshIndicator()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE returns false.
     */
    private boolean isTelephonyAvailable()
    {
        boolean telephonyAvailable = false;

        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || (tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
        {
            telephonyAvailable = true;
        }

        return telephonyAvailable;
    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount is treated as not mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    private static final String getEventKey()
    {
        String activityType = "Audio";
        // Always "audio_event".
        String retVal = activityType.toLowerCase() + "_event";

        return retVal;
    }

    /**
     * Formats a share text: the title plus whichever of album, artist and year are non-empty in
     * brackets, then the uri if shareable, all wrapped in the listening_to string. Example: "T"
     * with album "A", artist "R", year "Y" gives "T (A, R, Y)"; with only the year, "T (Y)". A
     * track without a title uses its uri; a null item formats an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlayingText = "";

        if (audioItem != null)
        {
            String playlistItemTitle = audioItem.title;
            if (playlistItemTitle != null && playlistItemTitle.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean useAlbum = (album != null && album.length() > 0);
                boolean useArtist = (artist != null && artist.length() > 0);
                boolean useYear = (year != null && year.length() > 0);
                if (useAlbum || useArtist || useYear)
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append(playlistItemTitle);
                    sb.append(" (");
                    if (useAlbum)
                    {
                        sb.append(album);
                        if (useArtist)
                        {
                            sb.append(", ").append(artist);
                            if (useYear)
                            {
                                sb.append(", ").append(year);
                            }
                        }
                        else if (useYear)
                        {
                            sb.append(", ").append(year);
                        }
                    }
                    else
                    {
                        if (useArtist)
                        {
                            sb.append(artist);
                            if (useYear)
                            {
                                sb.append(", ").append(year);
                            }
                        }
                        else
                        {
                            if (useYear)
                            {
                                sb.append(year);
                            }
                        }
                    }
                    sb.append(")");
                    playlistItemTitle = sb.toString();
                }

                if (audioItem.isUriShareable())
                {
                    if (playlistItemTitle.length() > 0)
                    {
                        playlistItemTitle += " ";
                    }
                    playlistItemTitle += audioItem.uri;
                }

                nowPlayingText = playlistItemTitle;
            }
            else
            {
                playlistItemTitle = audioItem.uri;
                if (playlistItemTitle != null && playlistItemTitle.length() > 0)
                {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    private void saveListPosition()
    {
        if (layoutManager == null)
        {
            return;
        }

        // NO_POSITION (-1), as when nothing is fully visible, is stored as 0.
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION)
        {
            firstVisible = 0;
        }

        SharedPreferences sharedPref = this.getPreferences(MODE_PRIVATE);
        if (sharedPref != null)
        {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null)
            {
                String listIndexKey = "listIndex";
                editor.putInt(listIndexKey, firstVisible);
                // Player state and current track are written too; restoreListPosition reads back
                // only the list index.
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void restoreListPosition()
    {
        int firstVisible = 0;

        SharedPreferences sharedPref = this.getPreferences(MODE_PRIVATE);
        if (sharedPref != null)
        {
            String listIndexKey = "listIndex";
            firstVisible = sharedPref.getInt(listIndexKey, 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * False when either the service or our playlist is missing; otherwise isSameAs decides.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean isPlaying = false;

        if (audioService != null && playlist != null)
        {
            Playlist servicesPlaylist = audioService.getPlaylist();
            isPlaying = playlist.isSameAs(servicesPlaylist);
        }

        return isPlaying;
    }

    /**
     * setPlay means show the pause button; it is forced false unless the service plays this
     * playlist, and exactly one of the two buttons is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean setPlay)
    {
        if (setPlay && isPlayingCurrentPlaylist())
        {
            setPlay = true;
        }
        else
        {
            setPlay = false;
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (setPlay)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (setPlay)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service, looking up the seek bar
     * every time. When the service plays another playlist or is absent, everything is reset to
     * 0:00 and no_track, blinking stops and the list is redrawn. A playing service also starts the
     * once-a-second progress updates.
     */
    private void updateSeekBarAndControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        if (audioService != null && isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);
            if (audioService.isPrepared())
            {
                int max = audioService.getDuration();
                seekBar.setMax(max);

                // The service's title is used when the view has not been found yet, no text is
                // known, or the text is still no_track.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int progress = audioService.getCurrentPosition();
                // -1 from the service means no position, shown as 0:00.
                if (progress != -1)
                {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
                else
                {
                    String currentTimeStr = "0:00";
                    seekBar.setProgress(0);
                    setCurrentTime(currentTimeStr);
                }

                int totalTime = audioService.getDuration();
                if (totalTime != -1)
                {
                    setTotalTime(TimeFormatter.format(totalTime));
                }
                else
                {
                    String totalTimeStr = "0:00";
                    setTotalTime(totalTimeStr);
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunner, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                {
                    // Only drags by the user seek, and only while the service plays this playlist;
                    // progress set by code is ignored.
                    if (fromUser)
                    {
                        if (audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Runs every 1000 ms while the service is playing, rescheduling itself on the seek bar. The
     * chain ends when the service stops playing or seekBar is null, which onStop arranges.
     */
    private Runnable progressRunner = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                }
            }
        }
    };

    /**
     * Works only once the time view has been cached; the time is left visible so a stopped blink
     * never hides it.
     */
    private void stopBlinking()
    {
        if (blinkRunner != null && currentTimeView != null)
        {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run flips the time text between visible and invisible, giving the blinking clock of a
     * paused track; start and stop come from the playback paths above.
     */
    private PeriodicTask blinkRunner = new PeriodicTask(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

}
