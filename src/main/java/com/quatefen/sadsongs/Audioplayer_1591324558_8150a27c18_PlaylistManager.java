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

/**
 * Service to load and store playlists from local storage.
 */
public class Audioplayer_1591324558_8150a27c18_PlaylistManager extends IntentService{
    
    /**
     * Actions and broadcasts share this prefix, and getActionPrefix returns it so receivers can
     * filter on it. Extras use the separate EXTRA_PREFIX.
     */
    private static final String PACKAGE_PREFIX="com.quatefen.sadsongs.Audioplayer_1591324558_8150a27c18.PlaylistManager.";

    /** Prefix of the extras attached to intents sent to and by this service. */
    private static final String EXTRA_PREFIX="com.quatefen.sadsongs.PlaylistManager.extra.";
    
    /** Action for intent to load playlist from local storage. */
	static final String ACTION_LOAD_PLAYLIST = PACKAGE_PREFIX + "action.LOAD";

	/** Action for intent to expand a playlist. */
	static final String ACTION_EXPAND_PLAYLIST = PACKAGE_PREFIX + "action.EXPAND";

	/** Action for intent to save playlist to local storage. */
	static final String ACTION_SAVE_PLAYLIST = PACKAGE_PREFIX + "action.SAVE";

	/** Action to cancel current playlist manager task. */
	static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

	/** Action for broadcast receiver to get notified once playlist has been loaded. */
	static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";

	/** Action for broadcast receiver to get notified once playlist that was being loaded was not loaded, for any reason. */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/** Action for broadcast receiver to get notified once playlist has been expanded. */
	static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/** Action for broadcast receiver to get notified once playlist has been saved. */
	static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

	/** Action for broadcast receiver to get notified once playlist managing process has failed, for any reason. */
	static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

	/** Key for filename attached to intent launching this service. */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	/** Key for max age millisec value attached to intent launching this service. */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/** Key for files res id attached to intent launching this service. */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	/** Key for titles res id attached to intent launching this service. */
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	/** Key for descriptions res id attached to intent launching this service. */
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	/** Key for track types res id attached to intent launching this service. */
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/** Key for save after expanding flag attached to intent launching this service. */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/** Key for status attached to intent broadcast by this service. */
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/** Key for playlist id attached to intent broadcast by this service. */
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/** Current playlist. **/
	private static Playlist currentPlaylist;

	/** Current status. **/
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Current playlist loader instance used to load and save playlists to local storage. **/
	private volatile Playlist.PlaylistLoader playlistFile;
	
	/** Current playlist expander instance. **/
	private volatile Playlist.PlaylistExpander expander;

	/** Local broadcast manager instance. **/
	private LocalBroadcastManager broadcastManager;

	/** Flag indicating that current task was cancelled. **/
	private volatile boolean cancelled;

	/**
	 * Creates an IntentService.
	 */
	public Audioplayer_1591324558_8150a27c18_PlaylistManager() {

		// IntentService handles queued intents one at a time on a single worker thread named after
		// this class.
		super(Audioplayer_1591324558_8150a27c18_PlaylistManager.class.getSimpleName());

	}

    /**
     * Creates intent to load a playlist from given filename in local storage.
     * @param context Activity context
     * @param filename Filename to save playlist to, or load playlist from.
     * @return Intent
     */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1591324558_8150a27c18_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check in loadPlaylist. Without this extra,
		// onHandleIntent falls back to 24 hours (24 * 3600000 = 86,400,000 ms).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Loads playlist from given file.  Returns null if existing file cannot be read.
	 * Sets status if file not found.  Also returns null if existing file is too old.
	 * @param filename
	 * @param maxAgeMillisec Maximum allowed age in milliseconds for playlist file, or
	 * 0 if no limit.
	 * @return Playlist, or null if unable to load file for any reason, or if file is too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {

		// Kept in a field so that onStartCommand and onDestroy, running on the main thread, can
		// cancel this load.
		playlistFile = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (playlistFile != null) {

			try {
				
				// The time is taken before open(), so a slow read does not add to the measured
				// age.
				long now = System.currentTimeMillis();

				playlistFile.open(this, filename);
				
				// A cancelled open sets no status here and returns null, and a failed open sets
				// ERROR_LOADING. The caller then reports CANCELLED_LOADING, or not-loaded.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {

					long playlistAgeMillisec = now - playlistFile.savedAtMillis;

					// A negative age (saved in the future) counts as stale unless there is no
					// limit. Example: savedAtMillis 1,000 ms before now with a limit of 86,400,000
					// loads, and a file 90,000,000 ms old is STALE.
					if (maxAgeMillisec <= 0 || playlistAgeMillisec >= 0 && playlistAgeMillisec <= maxAgeMillisec) {

						playlist = playlistFile.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.playlistLoaded(playlist);
					} else {

						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.hasFailed()) {

					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {

				// FileNotFoundException is a subclass of IOException, so this catch has to come
				// before the general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {

				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

    /**
     * Read playlist status from shared preferences for given context.
     * @param context Context
     * @return Playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This file name must match the one in putStatusPref, or the status written there is never
        // seen here.
        SharedPreferences prefs = context.getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591324558_8150a27c18.PlaylistManager", Context.MODE_PRIVATE);

        if(prefs != null && prefs.contains("STATUS")) {
            // Stored values must stay valid PlaylistStatus names; valueOf throws
            // IllegalArgumentException for any other string.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Action prefix to be used for broadcast receiver filters.
     * @return Action prefix
     */
    public static String getActionPrefix() {

	    return PACKAGE_PREFIX;
    }

    /**
     * Sets current playlist.
     * @param playlist Playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {

        // Static, so every instance of this service and every caller in the process shares one
        // current playlist.
        currentPlaylist = playlist;
    }

    /**
	 * Saves given playlist to local storage.
	 * @param playlist Playlist
	 * @param filename Filename to save file to in local storage.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// A null or empty filename, or no playlist, ends as ERROR_SAVING plus an error broadcast,
		// and nothing is written.
		if (playlist != null && filename != null && !"".equals(filename)) {

			// Set before writing so that onDestroy sees SAVING and leaves the loader running.
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistLoader(playlist);

			if (playlistFile != null) {

				try {

					playlistFile.writePlaylist(this, filename);
					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
				} catch (IOException e) {

					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);

					broadcastError(filename, null);
				}
			}
		} else {

			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	/**
	 * Writes status indicated by given parameter to shared preferences.
	 * @param status Status to write to shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {

		// The field is updated first because the broadcast methods read status for EXTRA_STATUS.
		this.status = status;

		putStatusPref("STATUS", status);
	}

	/**
	 * Broadcasts playlist loaded event with reference to given playlist that has just been loaded.
	 * @param filename Filename from which playlist was loaded.
	 * @param playlist Playlist object.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {

		if(playlist != null) {

			Intent intent = new Intent();

			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// The current playlist is replaced only when a non-null playlist is broadcast.
			currentPlaylist = playlist;

			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcasts playlist saved event for given filename.
	 * @param filename Filename to which playlist has just been saved.
	 */
	private void broadcastPlaylistSaved(String filename) {

		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts playlist not loaded event, for given filename and current status.
	 * @param filename
	 */
	private void broadcastPlaylistNotLoaded(String filename) {

		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries the status at broadcast time, such as STALE, NOT_FOUND or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts error event, for given filename and playlist id, either of which may be null, and current status.
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null) {

			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if(playlistId != null) {

			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Writes given status to shared preferences with given key.
	 * @param key Shared preference key to which status will be written.
	 * @param status Status to write to shared preferences.
	 */
	private void putStatusPref(String key, PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591324558_8150a27c18.PlaylistManager", MODE_PRIVATE);

		if (prefs != null) {

			SharedPreferences.Editor e = prefs.edit();

			if (e != null) {

				e.putString(key, status.name());
				// commit writes synchronously, which blocks only the calling thread; here that is
				// the service worker thread.
				e.commit();
			}
		}
	}

	/**
	 * Get current playlist.
	 * @return Current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * True if current status is <code>EXPANDING</code>
	 * @param context Activity context.
	 * @return True if current status is <code>EXPANDING</code>
	 */
	static boolean isExpanding(ContextWrapper context) {

		// Reads the persisted status, so the answer survives this service being destroyed.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True if current status is <code>LOADING</code> or
	 * <code>EXPANDING</code>.
	 * @param context Activity context.
	 * @return True if current status is <code>LOADING</code> or <code>EXPANDING</code>
	 */
	static boolean isLoading(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * True if current status is <code>SAVING</code> or <code>EXPANDING</code>.
	 * @param context Activity context.
	 * @return True if current status is <code>SAVING</code> or <code>EXPANDING</code>
	 */
	static boolean isSaving(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving because an expand request can end in savePlaylist.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// Every broadcast method relies on this; onCreate always runs before onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled when the service is destroyed. Pending or running
		// loads and expansions are.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {

			playlistFile.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning())) {
		    
		    expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if(intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				//Load playlist and send broadcast to indicate it has been loaded or was stale, error or not found.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This default applies only when the extra is absent; createLoadIntent always
				// supplies 0.
				final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600000);

				if (filename != null && !"".equals(filename)) {

					Playlist playlist = loadPlaylist(filename, maxAgeMillisec);

					// Cancellation is checked after loading and takes precedence, even if a
					// playlist was read.
					if(cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {

						broadcastPlaylistLoaded(filename, playlist);
					} else {

						broadcastPlaylistNotLoaded(filename);
					}
				} else {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expanding needs a current playlist, set by setCurrentPlaylist or by a previous
				// load.
				if (currentPlaylist == null) {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {

					
					// Captured now because broadcastPlaylistExpanded replaces currentPlaylist.
					String originalPlaylistId = currentPlaylist.id;

					//Expand playlist in given context and send broadcast to indicate it has been expanded, or error.
					Playlist playlist = null;

					// All four resource ids must be supplied. With the default 0, getStringArray
					// throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean saveAfterExpanding = false;
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this check, and a later save then ends as
					// ERROR_SAVING.
					if(!"".equals(filename)) {

						Boolean bool = (Boolean)intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						saveAfterExpanding = bool != null && bool.booleanValue();
					}

					if(cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if(currentPlaylist != null) {

						Resources r = getResources();

						if (r != null) {

							expander = new Playlist.PlaylistExpander(currentPlaylist.id,currentPlaylist.title);

							if (expander != null) {

								String[] fileNames = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);

								// Copies the metadata so that the expanded playlist keeps it.
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.artwork = currentPlaylist.artwork;
								expander.genre = currentPlaylist.genre;
								
								playlist=expander.addTracks(fileNames,titles,
								        descriptions,trackTypes).toPlaylist();

							}
						}
					}

					if(expander != null && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (playlist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						AudioService.playlistExpanded(playlist);

						broadcastPlaylistExpanded(playlist);

						// Saving happens only after EXPANDED is set and broadcast; savePlaylist
						// then moves the status on to SAVING and then SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {

							savePlaylist(playlist, filename);
						}
					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)){
				setStatus(PlaylistStatus.SAVING);
				//Save playlist to given filename and send broadcast to indicate it has been saved, or error.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {

				//Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Broadcasts playlist expanded event with reference to playlist.
	 * @param playlist Currently expanded playlist
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {

		if(playlist != null) {

			Intent intent = new Intent();

			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			currentPlaylist = playlist;

			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		//Cancel any in progress playlist managing task that matches action in given intent.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {

			// This runs on the main thread while onHandleIntent may be busy on the worker thread.
			// That is why the flags it sets are volatile.
			cancelled = true;

			if(playlistFile != null) {

				playlistFile.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if(expander != null) {
			    
			    expander.cancel();
			}

			stopSelf();
		}

		// Super queues the intent, so ACTION_CANCEL also reaches onHandleIntent, which does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
