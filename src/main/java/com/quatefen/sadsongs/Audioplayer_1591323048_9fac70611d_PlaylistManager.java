package com.quatefen.sadsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** IntentService that loads, expands and saves a Playlist in the background.
 *  Supports these actions:
 *  <p>
 *  - LOAD: load a Playlist from a filename.
 *  <p>
 *  - EXPAND: expand the loaded Playlist from the FILES, TITLES, DESCRIPTIONS
 *  and TRACK_TYPES string array resources
 *  <p>
 *  - SAVE: save the currently loaded Playlist
 *  <p>
 *  - CANCEL: cancel a loading or expansion in progress
 *  <p>
 *  An action can be cancelled by either destroying the Service, or by sending
 *  an explicit CANCEL Intent.
 *  <p>
 *  All actions broadcast their status to interested components via the Android 
 *  LocalBroadcastManager. In addition, the Service stores its status in 
 *  the Application Shared Preferences store, and can be queried via the static
 *  methods readStatus(), isLoading(), isExpanding(), and isSavingOrExpanding().
 *  <p> 
 *  When an action completes successfully with a loaded or expanded Playlist, that 
 *  Playlist is made available by the static getter getLoadedPlaylist().
 *  <p>
 *  To invoke an action, send an Intent to startService; createLoadIntent()
 *  creates a LOAD Intent with the relevant extras.
 */
public class Audioplayer_1591323048_9fac70611d_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives each service instance and other components can read it. It
	 * is replaced by broadcastLoaded, broadcastExpanded and setLoadedPlaylist, and read by EXPAND
	 * and SAVE.
	 */
	private static Playlist loadedPlaylist = null;

	/** name of the Shared Preferences store holding the status */
	private static final String PREFS_NAME =
			"com.quatefen.sadsongs.Audioplayer_1591323048_9fac70611d.PlaylistManager";

	/** key for getting the status from Application Shared Preferences */
	private static final String STATUS = "STATUS";

	/* LOAD action */
	private static final String ACTION_LOAD = 
			"com.quatefen.sadsongs.Audioplayer_1591323048_9fac70611d.PlaylistManager.action.LOAD";

	/* EXPAND action */
	private static final String ACTION_EXPAND =
			"com.quatefen.sadsongs.Audioplayer_1591323048_9fac70611d.PlaylistManager.action.EXPAND";

	/* SAVE action */
	private static final String ACTION_SAVE =
			"com.quatefen.sadsongs.Audioplayer_1591323048_9fac70611d.PlaylistManager.action.SAVE";

	/* CANCEL action */
	private static final String ACTION_CANCEL =
			"com.quatefen.sadsongs.Audioplayer_1591323048_9fac70611d.PlaylistManager.action.CANCEL";

	/* extra for Intent to LoadPlaylist: the filename */
	private static final String FILENAME = 
			"com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";

	/* extra for Intent to EXPAND: FILES_RESOURCE id */
	private static final String FILES = 
			"com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";

	/* extra for Intent to EXPAND: TITLES_RESOURCE id */
	private static final String TITLES =
			"com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";

	/* extra for Intent to EXPAND: DESCRIPTIONS_RESOURCE id */
	private static final String DESCRIPTIONS = 
			"com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/* extra for Intent to EXPAND: TRACK_TYPES_RESOURCE id */
	private static final String TRACK_TYPES = 
			"com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/* extra for Intent to EXPAND: SAVE_AFTER_EXPANDING */
	private static final String SAVE_AFTER_EXPANDING = 
			"com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 

	/** extra for Intent to LoadPlaylist: MAX_AGE_MILLISECS */
	private static final String MAX_AGE_MILLISECS = 
			"com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/* extra for Intents representing PLAYLIST_NOT_LOADED and ERROR: STATUS */
	private static final String ERROR_STATUS = 
			"com.quatefen.sadsongs.PlaylistManager.extra.STATUS";

	/* extra for Intent representing PLAYLIST_LOADED: PLAYLIST_ID */
	private static final String PLAYLIST_ID = 
			"com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";


	/* broadcast when playlist is loaded: carries Filename and PlaylistId */
	private static final String PLAYLIST_LOADED =
			"com.quatefen.sadsongs.Audioplayer_1591323048_9fac70611d.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/* broadcast when playlist is expanded: carries PlaylistId */
	private static final String PLAYLIST_EXPANDED = 
			"com.quatefen.sadsongs.Audioplayer_1591323048_9fac70611d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/* broadcast when playlist is saved: carries Filename */
	private static final String PLAYLIST_SAVED =
			"com.quatefen.sadsongs.Audioplayer_1591323048_9fac70611d.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/* broadcast when playlist is not loaded: carries Filename and Status */
	private static final String PLAYLIST_NOT_LOADED =
			"com.quatefen.sadsongs.Audioplayer_1591323048_9fac70611d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/*broadcast when error loading, expanding, saving, or cancelling: 
     carries Status and PlaylistId or Filename */
	private static final String ERROR =
			"com.quatefen.sadsongs.Audioplayer_1591323048_9fac70611d.PlaylistManager.broadcast.ERROR";

	/** Creates and returns a LOAD Intent with the given Filename. */
	static Intent createLoadIntent(Context appContext, String filename) {  
		Intent intent = new Intent(ACTION_LOAD, null,
				appContext, Audioplayer_1591323048_9fac70611d_PlaylistManager.class);
		intent.putExtra(FILENAME, filename); 
		// A max age of 0 turns off the staleness check in loadPlaylist, so this Intent accepts a
		// file of any age. An Intent without this extra falls back to one day.
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	//==================================================================
	// PlaylistStatus and related methods.
	//==================================================================

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// With no stored status, as before any action has run, this stays UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = 
				contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS)) {
			// The stored value is an enum name written by storeStatus. Renaming a PlaylistStatus
			// constant makes an earlier stored name throw IllegalArgumentException here.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getKeyPrefix() {
		return ("com.quatefen.sadsongs.Audioplayer_1591323048_9fac70611d.PlaylistManager.");
	}
	//==================================================================

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This flag is set by onStartCommand on the main thread and read by onHandleIntent on the
	 * worker thread. Volatile makes the write visible across those threads.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander; 

	static void setLoadedPlaylist(Playlist value) {
		loadedPlaylist = value;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here as well.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Audioplayer_1591323048_9fac70611d_PlaylistManager() {
		super("Audioplayer_1591323048_9fac70611d_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// if status is currently SAVING, then do not attempt to cancel the save 
		// mid-stream: can result in a partial save corrupting an existing file
		if (status != PlaylistStatus.SAVING && storage != null
				&& (storage.isLoading() || storage.isSaving())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			/* load a playlist from a filename */
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(FILENAME);
				// The one-day default (24 * 60 * 60 * 1000 = 86,400,000 ms) applies only when the
				// extra is absent.
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				Playlist loadedPlaylist = null;

				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is tested before the result, so a playlist that finished
					// loading before the cancel is reported as cancelled, not loaded.
					if (cancelled || (storage != null && storage.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}

					else if (loadedPlaylist != null) {
						broadcastLoaded(filename, loadedPlaylist); 
					}

					else {
						// Reached for a missing, stale, failed or unreadable file. The status
						// loadPlaylist left behind goes out in ERROR_STATUS.
						broadcastNotLoaded(filename);
					}
				}

				else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			/* action for EXPANDING a loaded playlist */

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist loaded = null;
				Playlist expanded = null;
				String loadedId = null;

				int tracksResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;

				// EXPAND works only on the playlist from the last successful LOAD or EXPAND.
				// Without one it fails at once.
				loaded = getLoadedPlaylist();
				if (loaded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				loadedId = loaded.id;

				// All four array ids must be supplied. getStringArray throws
				// Resources.NotFoundException for an id with no resource, including the default 0.
				tracksResId = intent.getIntExtra(FILES, 0);
				titlesResId = intent.getIntExtra(TITLES, 0);
				descriptionsResId = intent.getIntExtra(DESCRIPTIONS, 0);
				trackTypesResId = intent.getIntExtra(TRACK_TYPES, 0);

				filename = intent.getStringExtra(FILENAME);
				// A null filename passes this test too. savePlaylist then reports ERROR_SAVING
				// instead of writing.
				if (!"".equals(filename)) {
					/* only save if a non-empty filename is passed */
					saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loaded.id);
					return;
				}

				else if (loaded != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(loaded.id, 
								loaded.name);
						if (expander != null) {
							String[] tracks = 
									resources.getStringArray(tracksResId);

							String[] titles = 
									resources.getStringArray(titlesResId);

							String[] descriptions = 
									resources.getStringArray(descriptionsResId);

							String[] trackTypes = 
									resources.getStringArray(trackTypesResId);

							// The expanded playlist carries over the loaded one's metadata,
							// attributes, properties and extras.
							expander.metadata = loaded.metadata;
							expander.attributes = loaded.attributes;
							expander.properties = loaded.properties;
							expander.extras = loaded.extras;

							expanded = expander.withTracks(tracks, titles, descriptions, trackTypes).build(); 
						}
					}
				}

				// Cancellation is tested before the result, so a build that completed after a
				// cancel is discarded.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedId);
				}

				else if (expanded != null) {

					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expanded);

					// broadcastExpanded replaces the static loaded playlist, so a later SAVE
					// writes the expanded one.
					broadcastExpanded(expanded);

					if (saveAfterExpanding) {
						// The save runs on this same worker thread after the broadcast, so
						// listeners see PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
						savePlaylist(expanded, filename);
					}

				}

				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedId);
				}
			}

			/* action for SAVING a loaded playlist with a filename */

			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = getLoadedPlaylist();
				String filename = intent.getStringExtra(FILENAME);
				// A null playlist or an empty filename produces an ERROR_SAVING broadcast instead
				// of a write.
				savePlaylist(playlist, filename);
			}

			/** Action for CANCELLING an ongoing Load or Expand. */
			else if (ACTION_CANCEL.equals(action)) {
				/** nothing to do here: onStartCommand has already handled the 
		    	 * cancellation when the Intent arrived, setting cancelled to true. */
			}
		}
	}  


	/** Processing occurs immediately, even if service is already started. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread as soon as the Intent arrives, ahead of the queue,
				// so the action running on the worker thread can see the flag.
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stops the service; Intents still on the queue are not handled
				stopSelf();
			}
		}
		// Passing the Intent on queues it, CANCEL included, and CANCEL's branch in onHandleIntent
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;

		storage = new Playlist.PlaylistLoader();
		if (storage == null) {
			return loadedPlaylist;
		}

		try {
			long loadStartMillisecs = System.currentTimeMillis();

			storage.load(this, filename);

			if (!storage.isCancelled() && !storage.isFailed()) {
				// Age is measured from the start of the load. With a max of 86,400,000 and a file
				// stamped 90,000,000 ms earlier, the result is STALE. A negative age, from a
				// timestamp in the future, is also STALE. A max of 0 or less accepts any age.
				long ageMillisecs = loadStartMillisecs - storage.timestampMillis;
				if (maxAgeMillisecs > 0
						&& (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					// Only a fresh file yields a playlist. STALE returns null, so the caller
					// broadcasts PLAYLIST_NOT_LOADED with that status.
					loadedPlaylist = storage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
			} else if (storage.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// This must stay before the IOException catch, because FileNotFoundException is a
			// subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return loadedPlaylist;
	}

	private void savePlaylist 
	(Playlist saveablePlaylist, String filename) {

		if (saveablePlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

		else {
			setStatus(PlaylistStatus.SAVING);

			// Holding the saver in storage lets onDestroy see it. Because status is SAVING,
			// onDestroy leaves the write running.
			storage = new Playlist.PlaylistLoader(saveablePlaylist);

			if (storage == null) {
				return;
			}

			try {
				storage.save(this, filename);
				if (false) {throw new IOException();}
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	//==================================================================
	//    Status storage and broadcasts
	//==================================================================

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Status lives in two places. The field is read by the broadcasts, and the preferences are
		// read by the static queries.
		storeStatus(STATUS, status);
	}

	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = 
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus right after sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// This is set before sending so that receivers calling getLoadedPlaylist get this
			// playlist.
			loadedPlaylist = playlist;

			intent.putExtra(FILENAME, filename);
			intent.putExtra(PLAYLIST_ID, playlist.id);

			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(ERROR_STATUS, status.name());
		intent.putExtra(FILENAME, filename);
		broadcaster.sendBroadcast(intent);		
	}

	private void broadcastExpanded (Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			loadedPlaylist = playlist;
			intent.putExtra(PLAYLIST_ID, playlist.id);

			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError
	(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends whatever status is current, so callers must call setStatus before calling
		// here.
		intent.putExtra(ERROR_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}
}
