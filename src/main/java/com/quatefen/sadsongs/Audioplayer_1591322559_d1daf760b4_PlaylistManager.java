/*
 * Handles load, expand, save and cancel requests for one shared playlist, as an IntentService that
 * runs queued intents one at a time on its worker thread. Every status change goes through
 * setStatus, which keeps the field and a private SharedPreferences entry in step, so static
 * helpers such as readStatus and isExpanding can query progress from any context without the
 * service instance. A successful load or expand is kept in the static loadedPlaylist, which expand
 * and save then read, so a load or setLoadedPlaylist call must come first. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. A cancel request is caught in
 * onStartCommand on the main thread, and the worker checks the cancel state after each long step.
 */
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

public class Audioplayer_1591322559_d1daf760b4_PlaylistManager extends IntentService {

	/**
	 * Name of the private SharedPreferences file that holds the status; getPrefix derives a dotted
	 * prefix from it.
	 */
	private static final String PREF_NAME = "com.quatefen.sadsongs.Audioplayer_1591322559_d1daf760b4.PlaylistManager";
	/**
	 * Key under which setStatus stores the enum name of the current status, which readStatus
	 * parses back with valueOf.
	 */
	private static final String PREF_KEY_STATUS = "STATUS";

	// Intent actions
	private static final String ACTION_LOAD = "com.quatefen.sadsongs.Audioplayer_1591322559_d1daf760b4.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.quatefen.sadsongs.Audioplayer_1591322559_d1daf760b4.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.quatefen.sadsongs.Audioplayer_1591322559_d1daf760b4.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.quatefen.sadsongs.Audioplayer_1591322559_d1daf760b4.PlaylistManager.action.CANCEL";

	// Intent extras
	private static final String EXTRA_FILENAME = "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcasts that can be sent after performing an intent action
	private static final String BROADCAST_PLAYLIST_LOADED = "com.quatefen.sadsongs.Audioplayer_1591322559_d1daf760b4.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quatefen.sadsongs.Audioplayer_1591322559_d1daf760b4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.quatefen.sadsongs.Audioplayer_1591322559_d1daf760b4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.quatefen.sadsongs.Audioplayer_1591322559_d1daf760b4.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.quatefen.sadsongs.Audioplayer_1591322559_d1daf760b4.PlaylistManager.broadcast.ERROR";
	
	// Default for maximum age of playlist file. Playlist files older than this will be considered stale.
	private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000; // One day, in milliseconds
	
	/**
	 * Static, so the playlist outlives each handled intent and each service instance; expand and
	 * save read it, and a successful load, a successful expand or setLoadedPlaylist replaces it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned in onCreate; every broadcast helper dereferences it, so none may run before
	 * onCreate.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// Loader and expander that will keep track of their own status.
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Replaced on each load, save or expand, so onStartCommand and onDestroy cancel whichever one
	 * is current.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by onStartCommand on a cancel request; the load and expand branches check it after
	 * their work.
	 */
	private volatile boolean cancelled;
	
	public Audioplayer_1591322559_d1daf760b4_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1591322559_d1daf760b4_PlaylistManager");
	}

	/**
	 * Creates an intent for the PlaylistManager to load a playlist, regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit intent that targets this service with the load action.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591322559_d1daf760b4_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check, because maxAge <= 0 accepts any
		// saved time.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Prepares a fresh loader for the file and loads it only if the saved time is within maxAge.
	 * It sets status to FRESH, STALE, NOT_FOUND or ERROR_LOADING, notifies AudioService on success
	 * and returns the playlist, or null in every other case.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before prepare, so the age is measured from when this request started.
				long now = System.currentTimeMillis();
				loader.prepare(this, filename);
				// Loading goes ahead only if prepare left the loader neither done nor failed;
				// otherwise the result is ERROR_LOADING.
				if (!loader.isDone() && !loader.hasFailed()) {
					long age = now - loader.savedAt;
					// Example with the default max age of 86,400,000 ms: a file saved two hours
					// ago has age 7,200,000 and loads as FRESH. A file saved 25 hours ago is
					// STALE. A saved time in the future gives a negative age, which is also STALE
					// unless maxAge is 0 or less.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.load(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	 * Reads the persisted status, so any context can query it; this gives UNKNOWN when the key was
	 * never written, and valueOf throws IllegalArgumentException if the stored text is not an enum
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return PREF_NAME + '.';
	}

	/**
	 * Lets other code install the playlist that later expand and save requests will use.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audioplayer_1591322559_d1daf760b4_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Saves only when there is a playlist and a non-empty filename. Success sets SAVED and sends
	 * the saved broadcast; a null or empty input, or an IOException, falls through to ERROR_SAVING
	 * and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (!(playlist == null || filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error handling at the end of the method.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The only place status changes, so the field and the stored preference cannot drift apart.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add result of operation
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so a status reader sees the new value as soon as
				// this returns.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The error broadcast always carries the current status name, and adds the filename and
	 * playlist id only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add result of operation
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Fetched once per service instance and shared by all broadcasts.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread and marks any running or pending loader or expander as cancelled, so
	 * the work still on the worker thread ends as cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel loader; we can't cancel save
		if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		// Cancel expander
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, one intent at a time, and branches on the action; the cancel
	 * action reaches here too but does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports true from the start of the request.
				setStatus(PlaylistStatus.LOADING);
				// Extract extras
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than one day are treated as stale;
				// createLoadIntent passes 0 instead, so the age is ignored.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				// If we don't have a filename, then we've lost.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Perform loading
				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
				// See if we've been cancelled.
				if (cancelled
						|| (loader != null && loader.isDone())
						|| (expander != null && expander.isCancelled())) {
					// Any of the three conditions ends the request as CANCELLED_LOADING,
					// overwriting the status loadPlaylist set, and a playlist already loaded is
					// then neither stored nor broadcast.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Broadcast operation result
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						// The static playlist is assigned before the broadcast is sent, so
						// receivers calling getLoadedPlaylist already see it.
						final Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Save playlist
						Audioplayer_1591322559_d1daf760b4_PlaylistManager.loadedPlaylist = loadedPlaylist;
						// Add result of operation
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
				} else {
					// The not-loaded broadcast carries the status loadPlaylist left, such as
					// STALE, NOT_FOUND or ERROR_LOADING.
					Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Add result of operation
					resultIntent.putExtra(EXTRA_STATUS, status.name());
					// We can only know the filename since the loading failed
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(resultIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// If we don't have a playlist loaded, then we can't expand it
				final Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					// Kept so the error broadcasts after expanding can still name the playlist
					// that was loaded.
					String previousPlaylistId = playlist.id;
					// Extract extras
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving after expanding, whatever the extra says.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Expand playlist
					Playlist expandedPlaylist = null;
					// If we've been cancelled, don't do the expanding
					if (cancelled) {
						// A cancel that arrived before expanding skips the work and reports the
						// current playlist id.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								// The four string arrays from resources are passed, together with
								// the playlist's id arrays copied below, to expand, and build
								// produces the new playlist.
								String[] fileNames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.fileIds = playlist.fileIds;
								expander.descriptionIds = playlist.descriptionIds;
								expander.titleIds = playlist.titleIds;
								expander.trackTypeIds = playlist.trackTypeIds;
								expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Check if we've been cancelled
					if (expander != null && expander.isCancelled()) {
						// An expander cancelled during expand discards its result, so the stored
						// playlist stays the old one.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, previousPlaylistId);
						return;
					}

					if (expandedPlaylist != null) {
						// Status and AudioService are updated first; the expanded playlist then
						// replaces the static one before the broadcast goes out.
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						// Broadcast operation result
						if (expandedPlaylist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Save playlist
							Audioplayer_1591322559_d1daf760b4_PlaylistManager.loadedPlaylist = expandedPlaylist;
							// Add result of operation
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
						// Save playlist after expanding, if requested
						if (saveAfterExpanding) {
							// Saving runs after the expanded broadcast and moves status on to
							// SAVING and then SAVED or ERROR_SAVING, so EXPANDED is only seen
							// briefly.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Reached when no expanded playlist was built, for example when
						// getResources returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, previousPlaylistId);
					}
				} else {
					// If no playlist loaded, we can't expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no playlist loaded, the error carries neither a filename nor an id.
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static playlist currently holds; a null playlist or a missing
				// filename ends as ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for every start, before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind the intent now running. The cancel intent is
		// still passed to super, and onHandleIntent later ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
