/*
 * Runs playlist load, expand and save requests on the IntentService worker thread one at a time,
 * while cancel requests are caught earlier in onStartCommand so they can flag work that is already
 * queued or running. A LOAD reads a file through a Playlist.PlaylistLoader, treats it as stale
 * when a positive max age is exceeded, and publishes the result into the static currentPlaylist
 * that the static accessors share. An EXPAND feeds resource string arrays together with that
 * current playlist's lists into a Playlist.PlaylistExpander, and can chain a save. Each status
 * change goes through setStatus, which also persists it to SharedPreferences so the static is*
 * queries can read it from any context; outcomes are reported as local broadcasts.
 */
package id.pritafen.lagudayakoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing a music playlist
 *
 * This service loads a saved playlist file, expands the current playlist
 * using resource arrays and saves it back to a file
 * Being an IntentService, it handles one request at a time
 *
 * Results and errors are sent as local broadcasts.
 */
public class Audio440422_PlaylistManager extends IntentService{

    /**
     * Shared by the action and broadcast names; getActionPrefix exposes it so receivers can build
     * matching intent filters. The extra keys below use their own literal strings instead.
     */
    private static final String ACTION_PREFIX = "id.pritafen.lagudayakoffline.Audio440422.PlaylistManager.";

    /**
     * Dispatched in onHandleIntent; CANCEL is also checked in onStartCommand, which sees it before
     * it is queued.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME =
            "id.pritafen.lagudayakoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "id.pritafen.lagudayakoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "id.pritafen.lagudayakoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "id.pritafen.lagudayakoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "id.pritafen.lagudayakoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "id.pritafen.lagudayakoffline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read as a long in milliseconds; when the extra is absent onHandleIntent uses 86,400,000 (24
     * hours), and createLoadIntent always puts 0.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "id.pritafen.lagudayakoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Only honoured when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "id.pritafen.lagudayakoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries a PlaylistStatus name() on ERROR and PLAYLIST_NOT_LOADED broadcasts.
     */
    private static final String EXTRA_STATUS =
            "id.pritafen.lagudayakoffline.PlaylistManager.extra.STATUS";

    /**
     * LOADED carries filename and playlist id, NOT_LOADED carries status and filename, EXPANDED
     * carries the id, SAVED carries the filename, and ERROR carries the status plus whichever of
     * filename or id is known.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";


    /**
     * Name of the SharedPreferences file holding this manager's status
     */
    private static final String PLAYLIST_MANAGER_STATUS_PREFS =
            "id.pritafen.lagudayakoffline.Audio440422.PlaylistManager";
    /**
     * Broadcast Manager for messaging app components of interesting events
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Current playlist data
     */
    private static Playlist currentPlaylist = null;

    /**
     * Worker class used to load a saved playlist from a file or save it to a file
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Worker class used to expand a loaded playlist using supporting resources
     */
    private volatile Playlist.PlaylistExpander expander;


    /**
     * Internal state of this manager
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Cancellation flag for use prior to loader/expander init
     */
    private volatile boolean cancelled;

    /**
     * Default constructor
     */
    public Audio440422_PlaylistManager(){
        // The name passed to IntentService labels its single worker thread.
        super("Audio440422_PlaylistManager");
    }

    /**
     * Create a LOAD intent for this service with the given filename parameter
     * A max age of 0 disables the staleness check
     */
    static Intent createLoadIntent(Context context, String filename){
        // Explicit component intent with no data URI, so only this service receives it.
        Intent intent = new Intent(
                Audio440422_PlaylistManager.ACTION_LOAD, null, context, Audio440422_PlaylistManager.class);
        intent.putExtra(Audio440422_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio440422_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Attempt to load the playlist
     *
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis){
        // A new loader replaces any earlier one; it is kept in a field so onStartCommand and
        // onDestroy can mark it cancelled while load() runs.
        this.loader = new Playlist.PlaylistLoader();
        PlaylistStatus newStatus;
        Playlist playlist = null;

        if(this.loader != null){
            try{
                // Time is taken before load() so the age is measured from the start of the
                // request; with lastModified 30 minutes earlier the age is 1,800,000 ms.
                long currentTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                if(!this.loader.isCancelled() && !this.loader.isFailed()){
                    long fileAgeMillis = currentTime - loader.lastModified;
                    // A negative age means the file's timestamp lies in the future and is also
                    // treated as stale when the check is on. With maxAgeMillis 86,400,000 and an
                    // age of 90,000,000 the status becomes STALE and null is returned, so the
                    // caller broadcasts PLAYLIST_NOT_LOADED with status STALE.
                    if(maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)){
                        setStatus(PlaylistStatus.STALE);
                    }else{
                        // Only a fresh file is converted; AudioService is notified here, while
                        // currentPlaylist itself is assigned by the caller after its cancellation
                        // check.
                        playlist = this.loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }else{
                    // A cancelled or failed loader leaves the status as the caller set it; a
                    // failed load is therefore reported by onHandleIntent as NOT_LOADED with
                    // status LOADING.
                    playlist = null;
                }
                return playlist;
            }catch(FileNotFoundException fnf){
                newStatus = PlaylistStatus.NOT_FOUND;
            }catch(IOException ioe){
                ioe.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Reads the status of this service module from its SharedPreferences file
     */
    static PlaylistStatus readStatus(ContextWrapper context){
        // Returned unchanged when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status is kept in preferences so that components without a reference to this
        // service can still query it.
        SharedPreferences preferences = context.getSharedPreferences(
                Audio440422_PlaylistManager.PLAYLIST_MANAGER_STATUS_PREFS, Context.MODE_PRIVATE);
        if(preferences != null){
            if(preferences.contains("STATUS")){
                String pname = preferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored text is not the name of a
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(pname);
            }
        }
        return status;
    }

    public static String getActionPrefix(){
        return ACTION_PREFIX;
    }

    /**
     * Override the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist){
        // The field is static, so the value outlives this service instance; the next successful
        // LOAD or EXPAND overwrites it.
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to local file
     */
    private void savePlaylist(Playlist playlist, String filename){
        // With a null filename the error broadcast simply omits the filename extra.
        if(playlist == null || filename == null || "".equals(filename)){
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the loader alone, so a write under way is
        // not marked cancelled.
        setStatus(PlaylistStatus.SAVING);

        // The loader built from a playlist replaces any loader left from an earlier load.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if(this.loader == null){
            return;
        }
        try{
            this.loader.save(this, filename);
            // SAVED is stored before the broadcast so a receiver that calls isSaved already sees
            // it.
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
        }catch(IOException e){
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);

        }
    }

    /**
     * Update then set the status record to indicate the current state
     */
    private void setStatus(PlaylistStatus newStatus){
        // The field serves this instance's broadcasts; the preference serves readStatus callers
        // elsewhere.
        this.status = newStatus;
        this.saveStatusPref("STATUS", newStatus);
    }

    /**
     * Send notification that a playlist was saved successfully
     */
    private void broadcastPlaylistSaved(String filename){
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Save a string preference record to this module's status file
     */
    private void saveStatusPref(String key, PlaylistStatus record){
        SharedPreferences preferences = getSharedPreferences(
                Audio440422_PlaylistManager.PLAYLIST_MANAGER_STATUS_PREFS, Context.MODE_PRIVATE);
        if(preferences != null){
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null){
                editor.putString(key, record.name());
                // commit() writes synchronously, so a readStatus issued right after setStatus sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Send error notification of given type
     */
    private void broadcastError(String filename, String expandPlaylistId){
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so every caller sets the status first to report the right cause.
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if(filename != null){
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(expandPlaylistId != null){
            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandPlaylistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Return the active playlist
     */
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Convenience method for determining whether the PlaylistManager is expanding
     *
     * @param context a service or other Context subclass
     * @return true if currently expanding
     */
    static boolean isExpanding(ContextWrapper context){
        // Like the other is* queries, this reads the persisted status, not the field of a running
        // instance.
        PlaylistStatus curStatus = Audio440422_PlaylistManager.readStatus(context);
        return (curStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * These combined checks differ only in which in-flight states they accept; isActive is the
     * only one that includes SAVING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus curStatus = Audio440422_PlaylistManager.readStatus(context);
        return (curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isActive(ContextWrapper context){
        PlaylistStatus curStatus = Audio440422_PlaylistManager.readStatus(context);
        return (curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING ||
                curStatus == PlaylistStatus.SAVING);
    }

    static boolean isSaved(ContextWrapper context){
        return (Audio440422_PlaylistManager.readStatus(context) == PlaylistStatus.SAVED);
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus curStatus = Audio440422_PlaylistManager.readStatus(context);
        return (curStatus == PlaylistStatus.SAVING ||
                curStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // Loading is cancelled on shutdown but saving is not, so a half-written playlist file is
        // not abandoned by marking the loader cancelled.
        if(this.status != PlaylistStatus.SAVING && this.loader != null){
            if(this.loader.isInProgress() || this.loader.isPending()){
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(this.expander != null){
            // Only a started or running expander is cancelled.
            if(this.expander.isStarted() || this.expander.isRunning()){
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent){
        if(intent != null){
            String action = intent.getAction();
            if(ACTION_LOAD.equals(action)){
                // Stored first so isLoadingOrExpanding reports true for the whole load.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default 24 * 3600 * 1000 equals 86,400,000 and fits in an int before
                // widening to long.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 3600 * 1000);
                if(filename == null || "".equals(filename)){
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }else{
                    Playlist tmpPlaylist = this.loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins even if a playlist was returned: the result is dropped and
                    // currentPlaylist keeps its old value. The flag covers a cancel that arrived
                    // before the loader existed.
                    if(this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())){
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }else if(tmpPlaylist != null){
                        if(tmpPlaylist != null){
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = tmpPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, tmpPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }else{
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                        // when the loader failed without an exception.
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }else if(ACTION_EXPAND.equals(action)){
                Playlist tmpPlaylist = null;
                this.setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field, which is why the write further down names
                // the class explicitly.
                Playlist currentPlaylist = getCurrentPlaylist();
                if(currentPlaylist != null){
                    String playlistId = currentPlaylist.id;
                    // Each id defaults to 0 when absent, and all four must name string-array
                    // resources, since getStringArray is called on every one.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so saving then depends only on the boolean
                    // extra, and savePlaylist turns a null filename into ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // The flag is only ever set to true, so once a CANCEL reaches this instance,
                    // every later EXPAND it handles ends here.
                    if(this.cancelled){
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        // reported once: an earlier request's cancelled expander is not reported again below
                        this.expander = null;
                    }else if(currentPlaylist != null){
                        Resources r = this.getResources();
                        if(r != null){
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.name);
                            if(this.expander != null){
                                String[] files = r.getStringArray(filesId);
                                String[] titles = r.getStringArray(titlesId);
                                String[] descriptions = r.getStringArray(descriptionsId);
                                String[] trackTypes = r.getStringArray(trackTypesId);
                                // The expander starts from the current playlist's lists before the
                                // resource arrays are passed to setTracks.
                                this.expander.files = currentPlaylist.files;
                                this.expander.titles = currentPlaylist.titles;
                                this.expander.descriptions = currentPlaylist.descriptions;
                                this.expander.trackTypes = currentPlaylist.trackTypes;
                                // The expander is given this service as its context while it
                                // builds.
                                this.expander.context = this;
                                // setTracks returns the expander, and build() produces the
                                // expanded playlist that replaces the current one on success.
                                tmpPlaylist =
                                        this.expander.setTracks(files, titles, descriptions,
                                                trackTypes)
                                                .build();
                            }
                        }
                    }
                    // A cancel that lands during build(), through onStartCommand or onDestroy, is
                    // reported as CANCELLED_EXPANDING even if a playlist was built.
                    if(this.expander != null && this.expander.isCancelled()){
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }else if(tmpPlaylist != null){
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the expansion before currentPlaylist is replaced
                        // and receivers are told.
                        AudioService.onPlaylistExpanded(tmpPlaylist);
                        if(tmpPlaylist != null){
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio440422_PlaylistManager.currentPlaylist = tmpPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, tmpPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs on the same worker thread, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding){
                            this.savePlaylist(tmpPlaylist, filename);
                        }
                    }else if(!this.cancelled){
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }else{
                    // No current playlist to expand, so the error carries neither filename nor id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }else if(ACTION_SAVE.equals(action)){
                // savePlaylist sets SAVING again; with no current playlist it switches to
                // ERROR_SAVING at once.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }else if(ACTION_CANCEL.equals(action)){
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){

        // Runs on the main thread when the request arrives, before IntentService queues it, so a
        // cancel can reach the load or expansion that the worker thread is running.
        if(intent != null){
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)){
                // Covers the window before a loader or expander has been created for the current
                // request.
                this.cancelled = true;
                if(this.loader != null){
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(this.expander != null){
                    this.expander.cancel();
                }
                // The cancel intent still goes on to super.onStartCommand and is queued, where
                // onHandleIntent ignores it.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
