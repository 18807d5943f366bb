/*
 * Does playlist work on the IntentService worker thread: LOAD reads a stored playlist, EXPAND
 * rebuilds the current shared playlist with tracks from four string-array resources, and SAVE
 * writes the shared playlist to a file. Results go out as local broadcasts that carry the
 * filename, the playlist id or the status name. Each step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, where the static is-helpers read it from other
 * components. A successful load or expand replaces the static sharedPlaylist, which a later EXPAND
 * or SAVE works on, so a LOAD normally has to come first. A CANCEL intent is caught in
 * onStartCommand, before queueing, and it flags the active loader and expander.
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

public class Audio439281_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "id.pritafen.lagudayakoffline.Audio439281.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use a different namespace from the action and broadcast strings, so receivers
     * must match these exact keys.
     */
    private static final String EXTRA_FILENAME = "id.pritafen.lagudayakoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "id.pritafen.lagudayakoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "id.pritafen.lagudayakoffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "id.pritafen.lagudayakoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "id.pritafen.lagudayakoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "id.pritafen.lagudayakoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "id.pritafen.lagudayakoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "id.pritafen.lagudayakoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "id.pritafen.lagudayakoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String STATUS = "STATUS";

    /**
     * Private preferences file; STATUS is the only key this class writes to it.
     */
    private static final String SHARED_PLAYLIST_MANAGER = "id.pritafen.lagudayakoffline.Audio439281.PlaylistManager";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread; store is replaced on every load and save.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This flag is set only in onStartCommand and is never cleared here, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives any one service instance; a later EXPAND or SAVE reads whatever the
	 * last successful load or expand stored here.
	 */
	private static Playlist sharedPlaylist;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio439281_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check; without this extra, onHandleIntent would
		// fall back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the playlist is stale, not found, unreadable, cancelled or failed. In the
	 * last two cases no status is set, so it stays LOADING. Example: with a max age of 86,400,000
	 * ms and a file modified 90,000,000 ms before now, the age exceeds the limit, so the result is
	 * STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// The time is read before loading, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.isFailed()) {
					// A positive max age rejects stored playlists that are too old or dated in the future
					long age = now - store.lastModified;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = store.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the caller replaces sharedPlaylist and sends the
					// loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted value, so it still reflects the last step after the service is
	 * destroyed; it returns UNKNOWN when nothing has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		String status;

		SharedPreferences sp = cw.getSharedPreferences(SHARED_PLAYLIST_MANAGER,
				Context.MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS)) {
			status = sp.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}

		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio439281_PlaylistManager.sharedPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio439281_PlaylistManager.sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as saving because an expand may end with a save.
	 */
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	public Audio439281_PlaylistManager() {
		super("Audio439281_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// While saving, the loader is left alone, so an in-progress save is not flagged as
		// cancelled.
		if (status != PlaylistStatus.SAVING && store != null
				&& (store.isPending() || store.isInProgress())) {
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 1000 × 60 × 60 × 24 = 86,400,000 ms, or one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						(1000 * 60 * 60 * 24));

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load, so a cancelled request reports
					// CANCELLED_LOADING through the error broadcast instead of loaded or
					// not-loaded.
					if (!cancelled && (store == null || !store.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent loaded = new Intent();
								loaded.setAction(BROADCAST_PLAYLIST_LOADED);
								loaded.addCategory(Intent.CATEGORY_DEFAULT);

								Audio439281_PlaylistManager.sharedPlaylist = playlist;

								loaded.putExtra(EXTRA_FILENAME, filename);
								loaded.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);

								broadcastManager.sendBroadcast(loaded);
							}
						} else {
							Intent notLoaded = new Intent();
							notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The status name lets receivers tell STALE from NOT_FOUND or
							// ERROR_LOADING; it stays LOADING if the loader failed without
							// throwing.
							notLoaded.putExtra(EXTRA_STATUS, status.name());
							notLoaded.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(notLoaded);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename is rejected without touching storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				Playlist sharedPlaylist = Audio439281_PlaylistManager.sharedPlaylist;
				if (sharedPlaylist != null) {
					String playlistId = sharedPlaylist.id;
					// Each resource id defaults to 0 when absent; the four arrays are passed to
					// setTracks in this order.
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID,
							0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID,
							0);
					int trackTypesResId = intent
							.getIntExtra(
									EXTRA_TRACK_TYPES_RES_ID,
									0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename blocks the save here. A null filename passes this
					// check, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						// reported once: an earlier request's cancelled expander is not reported again below
						expander = null;
					} else if (sharedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									sharedPlaylist.id,
									sharedPlaylist.name);
							if (expander != null) {

								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// Everything except the tracks is copied from the current
								// playlist, so the expanded playlist keeps its description,
								// attributes, summary and metadata.
								expander.description = sharedPlaylist.description;
								expander.attributes = sharedPlaylist.attributes;
								expander.summary = sharedPlaylist.summary;
								expander.metadata = sharedPlaylist.metadata;
								expander.context = this;
								playlist = expander.setTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// A cancel that arrived during build is checked first, and the built playlist
					// is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent expanded = new Intent();
							expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);

							Audio439281_PlaylistManager.sharedPlaylist = playlist;

							expanded.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);

							broadcastManager.sendBroadcast(expanded);
						}

						// The save runs after the expanded broadcast, so status moves from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever sharedPlaylist currently holds; if nothing has been loaded or
				// expanded, savePlaylist reports ERROR_SAVING.
				savePlaylist(Audio439281_PlaylistManager.sharedPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing store with a saving loader is why onDestroy checks for SAVING before
			// cancelling it.
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Cancellation is handled here because onHandleIntent runs queued intents one at a time
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (store != null) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// super.onStartCommand still queues this cancel intent, but onHandleIntent has no
			// branch for it, so it does nothing there.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The field is updated before persisting, so a broadcastError that follows carries the new
	 * status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(STATUS, status);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(SHARED_PLAYLIST_MANAGER,
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the calling thread, so a getStatus call made
				// right after sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent saved = new Intent();
		saved.setAction(BROADCAST_PLAYLIST_SAVED);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(saved);
	}

	/**
	 * The status comes from the field, so callers set the error status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}
}
