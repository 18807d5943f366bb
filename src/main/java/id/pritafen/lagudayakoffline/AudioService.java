/*
 * Plays one playlist on the main thread: onStartCommand turns PLAY, PAUSE, STOP, NEXT and PREVIOUS
 * intents into play, pause, resume and stop. Each track gets a fresh MediaPlayer prepared
 * asynchronously, and onPrepared, onCompletion and onError drive the next step. Every state change
 * goes through setState, which mirrors it into the playlist, broadcasts it and moves the service
 * in or out of the foreground. The bound AudioCacheService lets downloaded tracks play from their
 * cached file and keep their position, and the static instance lets playlist loads reach the
 * running service.
 */
package id.pritafen.lagudayakoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer and reports its state through local
 * broadcasts. Stays in the foreground with a notification while playing.
 */
public class AudioService
        extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener
{
    public enum PlayerState
    {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PREFIX = "id.pritafen.lagudayakoffline.audio.action.";
    private static final String EXTRA_PREFIX = "id.pritafen.lagudayakoffline.extra.";
    private static final String BROADCAST_PREFIX = "id.pritafen.lagudayakoffline.broadcast.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    private static final int MAX_RETRIES = 3;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this service;
     * volatile so a thread calling onPlaylistLoaded sees the latest value.
     */
    private static volatile AudioService instance;

    /** Retries of a failing stream since the last user action; callers zero it. */
    public int retryCount;

    /**
     * Bound to the main looper, so posted work and the position ticker run on the same thread as
     * the service and player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set when a transient focus loss paused playback, cleared on the next focus gain.
     */
    private boolean autoResume;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    /**
     * A play request waiting for its list to load: the id takePlaylist matches and the track to
     * start, which may be -1.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private AudioCacheService cacheService;
    /** The cache key of the current track while it plays from its cached file, else null. */
    private String cachedKey;

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // cacheService stays null until this runs, so a track played before the connection
            // streams instead of using its cached file.
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheService = null;
        }
    };

    private final Runnable positionTicker = new Runnable()
    {
        @Override
        public void run()
        {
            // The ticker reposts itself every 1000 ms only while playing; any other state ends it,
            // and releasePlayer removes a pending post.
            if (isPlaying())
            {
                broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", player.getCurrentPosition()));
                handler.postDelayed(this, 1000);
            }
        }
    };

    /** Hands a loaded list to the running service when it plays a list with the same id. */
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        // Read once into a local so that onDestroy clearing instance cannot null it between check
        // and use; the switch itself runs on the main thread through the handler.
        final AudioService service = instance;
        if (service != null && loaded != null)
        {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    service.takePlaylist(loaded);
                }
            });
        }
    }

    public static void onPlaylistExpanded(Playlist expanded)
    {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        // BIND_AUTO_CREATE creates AudioCacheService if needed; the binding lasts until onDestroy.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy()
    {
        // releasePlayer runs before unbinding so keepPosition can still store the position through
        // cacheService.
        releasePlayer();
        unbindService(cacheConnection);
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        if (playlist != null)
        {
            playlist.playerState = PlayerState.Stopped;
        }
        // Leaves the static reference alone when a newer service already replaced it.
        if (instance == this)
        {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = (intent != null ? intent.getAction() : null);
        // A null intent or action matches no branch, and the service just returns.
        if (getPlayAction().equals(action))
        {
            onPlay(intent);
        }
        else if (getPauseAction().equals(action))
        {
            pause();
        }
        else if (getStopAction().equals(action))
        {
            stop();
        }
        else if (playlist != null && getNextAction().equals(action))
        {
            play(playlist.next(Playlist.AdvanceReason.MANUAL));
        }
        else if (playlist != null && getPreviousAction().equals(action))
        {
            play(playlist.previous());
        }
        // START_NOT_STICKY: a service killed by the system is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    // Plays TRACK_INDEX, or resumes when paused on that track (or given none). A play request for
    // another playlist with a load intent waits until the manager has loaded that list.
    private void onPlay(Intent intent)
    {
        // index is -1 when the extra is absent.
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        // Deferred only when a load intent is given and the id differs from the current list's;
        // otherwise the request acts on the current playlist.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            try
            {
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e)
            {
                // A cancelled load intent drops the pending request, so a list that arrives later
                // is not auto-played.
                pendingPlaylistId = null;
            }
            return;
        }
        if (playlist == null)
        {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // Resumes only when paused and either getItem gave null or it is the loaded track, so
        // pressing play on the paused track keeps its position.
        if (isPaused() && (item == null || AudioItem.areSame(item, currentItem)))
        {
            resume();
        }
        else
        {
            // With no item for the index the current index is kept, raised to 0 when negative;
            // e.g. index -1 with current index -1 plays track 0.
            playlist.setCurrentIndex(item != null ? index : Math.max(playlist.getCurrentIndex(), 0));
            play(playlist.getCurrentItem());
        }
    }

    private void takePlaylist(Playlist loaded)
    {
        // First case: the list a deferred play request waited for; an invalid pending index starts
        // at track 0.
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId))
        {
            pendingPlaylistId = null;
            playlist = loaded;
            loaded.setCurrentIndex(loaded.isValidIndex(pendingTrackIndex) ? pendingTrackIndex : 0);
            play(loaded.getCurrentItem());
        }
        else if (loaded != playlist && loaded.isSameAs(playlist))
        {
            AudioItem item = (currentItem != null ? currentItem : playlist.getCurrentItem());
            int index = (item != null ? loaded.indexOf(item) : -1);
            if (index == -1 && item != null)
            {
                index = loaded.indexOfUri(item.uri);
            }
            if (index != -1)
            {
                loaded.setCurrentIndex(index);
            }
            loaded.playerState = state;
            playlist = loaded;
        }
    }

    private void play(AudioItem item)
    {
        // The previous player is released first, which stores its position when it played from the
        // cache and clears cachedKey.
        releasePlayer();
        currentItem = item;
        if (item == null)
        {
            // A null item stops playback and the service.
            stop();
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlayerState.Preparing);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
        try
        {
            if (item.isAsset())
            {
                String folder = (playlist != null ? playlist.folder : null);
                // Asset uris are relative to the playlist's folder: folder "songs" and uri "a.mp3"
                // open "songs/a.mp3"; without a folder the uri is opened as is.
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else
            {
                // A downloaded track whose file is still there plays from the offline cache.
                String path = (cacheService != null && cacheService.isCached(item.uri) ? cacheService.getFilePath(item.uri) : "");
                // The cached file is used only when the cache says downloaded and the file still
                // exists; an empty path is not a file, so a missing cache service or record
                // streams the uri.
                cachedKey = (new File(path).isFile() ? item.uri : null);
                player.setDataSource(cachedKey != null ? path : item.uri);
            }
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        }
        catch (IOException e)
        {
            // Setup failures take the same path as player errors, so a stream is retried and
            // anything else stops with ERROR.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void pause()
    {
        if (isPlaying())
        {
            player.pause();
            // A paused cached track stores its position in its cache record at once.
            keepPosition(player.getCurrentPosition());
            setState(PlayerState.Paused);
        }
    }

    private void resume()
    {
        if (isPaused())
        {
            requestFocusAndStart();
        }
    }

    private void stop()
    {
        releasePlayer();
        currentItem = null;
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        setState(PlayerState.Stopped);
        // stopSelf ends the started service; it keeps running while clients stay bound.
        stopSelf();
    }

    private void requestFocusAndStart()
    {
        ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlayerState.Playing);
    }

    private void releasePlayer()
    {
        handler.removeCallbacks(positionTicker);
        if (player != null)
        {
            // The position is read only while playing or paused; a player still preparing has none
            // to keep.
            if (isPrepared())
            {
                keepPosition(player.getCurrentPosition());
            }
            player.release();
            player = null;
        }
        // Cleared after keepPosition ran, since keepPosition needs it.
        cachedKey = null;
    }

    // A track that plays from the cache keeps where it got to in its cache record.
    private void keepPosition(int ms)
    {
        if (cachedKey != null && cacheService != null)
        {
            cacheService.setPosition(cachedKey, ms);
        }
    }

    private void setState(PlayerState newState)
    {
        // playlist.playerState mirrors state so anything holding the playlist sees the same state.
        state = newState;
        if (playlist != null)
        {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", newState.name()));
        if (newState == PlayerState.Playing)
        {
            // Calling startForeground on each Playing state refreshes the notification text for
            // the new track.
            startForeground(NOTIFICATION_ID, buildNotification());
            handler.post(positionTicker);
        }
        else if (newState != PlayerState.Preparing)
        {
            // Paused and Stopped remove the notification and leave the foreground; Preparing keeps
            // whatever was there between tracks.
            stopForeground(true);
        }
    }

    private Notification buildNotification()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Notification channels exist from Android O on; creating one with an existing id
            // keeps the user's settings for it.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        Intent intent = new Intent(this, Audio440422.class).putExtra("fromNotification", true);
        // FLAG_IMMUTABLE is added only from Android M, where it first exists.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, flags))
                .setOngoing(true)
                .build();
    }

    private void broadcast(Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        if (cachedKey != null && cacheService != null)
        {
            // A cached track resumes at the position its record kept; other tracks start at 0.
            mp.seekTo(cacheService.getItem(cachedKey).position);
        }
        requestFocusAndStart();
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // A cached track that played to its end starts from the beginning next time.
        keepPosition(0);
        // Cleared so the releasePlayer in the following play() or stop() does not overwrite the
        // stored 0 with the end position.
        cachedKey = null;
        // A null next track stops the service.
        AudioItem next = (playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED) : null);
        if (next != null)
        {
            play(next);
        }
        else
        {
            stop();
        }
    }

    // A failing stream is retried up to MAX_RETRIES times; otherwise playback stops and ERROR goes out.
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // isStreaming is false for assets, files and cached tracks, so only network playback is
        // retried; with retryCount 2 one more retry runs, at 3 the error is reported.
        if (isStreaming() && retryCount < MAX_RETRIES)
        {
            retryCount++;
            play(currentItem);
            return true;
        }
        // Built before stop(), which clears currentItem and would empty the now-playing text.
        String message = getString(R.string.error_playing_track, getNowPlayingText());
        stop();
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called as
        // well.
        return true;
    }

    // A short loss pauses and resumes on regain unless a user action turned auto-resume off since.
    @Override
    public void onAudioFocusChange(int focusChange)
    {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
        {
            if (autoResume)
            {
                resume();
            }
            // Cleared on every gain, so one transient loss resumes at most once.
            autoResume = false;
        }
        else if (isPlaying())
        {
            pause();
            // AUDIOFOCUS_LOSS pauses for good; transient losses, including those that allow
            // ducking, resume on regain.
            autoResume = (focusChange != AudioManager.AUDIOFOCUS_LOSS);
        }
    }

    public void setAutoResume(boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public PlayerState getPlayerState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlayerState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlayerState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlayerState.Stopped;
    }

    public boolean isPrepared()
    {
        // Preparing and Stopped count as unprepared, so duration, position and seek leave the
        // player alone then.
        return isPlaying() || isPaused();
    }

    public boolean isStreaming()
    {
        // A set cachedKey means the track plays from a local file, so it no longer counts as
        // streaming.
        return currentItem != null && !currentItem.isAsset() && currentItem.trackType != AudioItem.TrackType.FILE && cachedKey == null;
    }

    public String getNowPlayingText()
    {
        if (currentItem == null)
        {
            return "";
        }
        // Falls back to the uri when the title is null or empty.
        return (currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri);
    }

    public int getDuration()
    {
        // -1 means there is no prepared track.
        return (isPrepared() ? player.getDuration() : -1);
    }

    public int getCurrentPosition()
    {
        return (isPrepared() ? player.getCurrentPosition() : -1);
    }

    public void seekTo(int ms)
    {
        if (isPrepared())
        {
            player.seekTo(ms);
        }
    }

    public String getPlayAction()
    {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction()
    {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction()
    {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }
}
