/*
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread.
 * CANCEL is caught earlier, in onStartCommand on the main thread, where it flags the loader or
 * expander in progress. Each step writes a PlaylistStatus both to a field and to shared
 * preferences, so the static helpers can report progress to other components. Results go out as
 * local broadcasts, and AudioService is told about loaded and expanded playlists. The static
 * currentPlaylist links the actions: successful LOAD and EXPAND replace it, and EXPAND and SAVE
 * work on it, so they need a prior load or a call to setCurrentPlaylist.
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

/**
 * An IntentService subclass for long-running operations such as loading,
 * expanding and saving playlists. Results are reported through local
 * broadcasts and the current status is kept in shared preferences.
 */
public class AudioplayerPlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance. It is set by setCurrentPlaylist and by the
	 * loaded and expanded broadcasts.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread read or cancel these while
	 * onHandleIntent is running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last status written to preferences; error and not-loaded broadcasts send its
	 * name as the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms. It applies only to LOAD intents that lack the
	 * max-age extra.
	 */
	static final int DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	/**
	 * Name the worker thread
	 */
	public AudioplayerPlaylistManager() {
		// Name given to the IntentService worker thread.
		super("Audioplayer_1591323260_69f7b95e28_PlaylistManager");
	}
		
	/**
	 * Convenience method for invoking the load action of this service
	 * @param context the context calling the service
	 * @param filename name of the file containing the playlist to be
	 * loaded
	 * @return an Intent that can be started as a service to load the playlist
	 * when any time-based cache in use is ignored
	 */
	static Intent createLoadIntent(Context context, String filename) {
	    Intent result = new Intent("com.quatefen.sadsongs.Audioplayer_1591323260_69f7b95e28.PlaylistManager.action.LOAD", null, context, AudioplayerPlaylistManager.class);
	    result.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);
	    // 0 turns off the staleness check in loadPlaylist, so the file is read whatever its
	    // timestamp.
	    result.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	    return result;
	}

	/**
	 * Loads a playlist from a file
	 * @param filename name of the file containing the playlist to be loaded
	 * @param maxAgeMillisecs maximum age to cache this at; 0 means unlimited
	 * @return the loaded playlist; null if not loaded, see
	 * <code>readStatus()</code> for better detail
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMillisecs) {
		// Reads only the header first, to get the save timestamp, and reads the full playlist only
		// if it is fresh enough. Example: with maxAge 86,400,000 and a file saved two days ago,
		// age is 172,800,000, which exceeds the limit, so the status is STALE and null is
		// returned.
		Playlist playlist = null;
		// Kept in a field so that CANCEL or onDestroy can mark it cancelled during the read.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the header read, so age is measured from the start of
				// the load.
				long now = System.currentTimeMillis();
				loader.readHeader(this, filename);
				// If the header read was cancelled, the status stays LOADING and null is
				// returned; if it failed, the status becomes ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long loadedAt = loader.timestamp;
					long age = now - loadedAt;
	        		// age could be negative if the device's clock has been reset
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist here; currentPlaylist is replaced
						// later, in broadcastPlaylistLoaded.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status, which the not-loaded broadcast
				// then carries.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
		
	/**
	 * Returns the value putStatus last stored, or UNKNOWN if nothing has been stored yet.
	 * Enum.valueOf throws on a string that is not a constant name, but putStatus only ever writes
	 * status.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences feedCachePreferences = contextWrapper.getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591323260_69f7b95e28.PlaylistManager", Context.MODE_PRIVATE);
		if (feedCachePreferences != null && feedCachePreferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(feedCachePreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * @return prefix used for the action constants in this service
	 */
	public static String getPrefix() {
		// Action and broadcast names start with this string; the extra keys use a different
		// prefix.
		return "com.quatefen.sadsongs.Audioplayer_1591323260_69f7b95e28.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		AudioplayerPlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Save a playlist to the specified file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips SAVING and goes straight to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field for writing; onDestroy leaves it alone while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here keeps the error status and broadcast below for failed or rejected
				// saves only.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Keeps the status in memory and stores it in the shared preferences
	 * so that other components can read it
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it for the reason it reports.
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
        intent.setAction("com.quatefen.sadsongs.Audioplayer_1591323260_69f7b95e28.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);  
        broadcaster.sendBroadcast(intent);  		
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591323260_69f7b95e28.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value once setStatus
				// returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Always carries the current status; the filename and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction("com.quatefen.sadsongs.Audioplayer_1591323260_69f7b95e28.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.STATUS", status.name());  
        if (filename != null) {
            intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);  
	}
	
	static Playlist getCurrentPlaylist() {
		return AudioplayerPlaylistManager.currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as saving, because an expand may be followed by a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Created before any intent is handled, since every broadcast method uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancels an unfinished read but not a write in progress, then stops any expander that is
		// pending or running.
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent does nothing.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.quatefen.sadsongs.Audioplayer_1591323260_69f7b95e28.PlaylistManager.action.LOAD".equals(action)) {
				// Written before any checks, so isLoading reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");
				long maxAgeMillisecs = intent.getLongExtra("com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// loadPlaylist can return null with status STALE, NOT_FOUND, ERROR_LOADING or a
				// cancelled read; the checks below sort these cases.
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);				
				// Cancellation is checked after the load, so a CANCEL that arrives during the read
				// is reported as CANCELLED_LOADING even if the read returned data.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					// Did not load: say why
					broadcastPlaylistNotLoaded(filename);
				}
			} else if ("com.quatefen.sadsongs.Audioplayer_1591323260_69f7b95e28.PlaylistManager.action.EXPAND".equals(action)) {
				// Rebuilds currentPlaylist from four string-array resources whose ids come in
				// extras with a default of 0. Each of the four must name a string array, because
				// getStringArray throws Resources.NotFoundException for any other id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist result = null;
				if (playlist != null) {
					playlistId = playlist.id;
					int filesResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID",
							0);
					int titlesResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descriptionsResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int trackTypesResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String filename = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, since "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra("com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Catches a CANCEL that arrived before the expansion started.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources resources = null;
						if (playlist != null) {
							resources = getResources();
						}
						if (resources != null) {
							// Assigned to the field so that CANCEL or onDestroy can reach it
							// during addTracks.
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(
										filesResId);
								String[] titles = resources.getStringArray(
										titlesResId);
								String[] descriptions = resources.getStringArray(
										descriptionsResId);
								String[] trackTypes = resources.getStringArray(
										trackTypesResId);
								// The expanded playlist keeps the source playlist's header fields:
								// creator, image, description and link.
								expander.creator =
									playlist.creator;
								expander.imageUrl =
									playlist.imageUrl;
								expander.description =
									playlist.description;
								expander.link =
									playlist.link;
								result =
									expander
									.addTracks(files, titles,
											descriptions, trackTypes).build();
							}
						}
					}
					// Catches a cancel that happened during addTracks or build.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService, the broadcast and currentPlaylist all receive the
						// expanded result.
						AudioService.onPlaylistExpanded(result);
						broadcastPlaylistExpanded(result);
						// Runs after the expanded broadcast, so currentPlaylist already holds the
						// result when it is saved.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist, so the error broadcast has a null id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.quatefen.sadsongs.Audioplayer_1591323260_69f7b95e28.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = AudioplayerPlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
			// Handled here, not in onHandleIntent, because the worker runs queued intents one at a
			// time and would only reach CANCEL after the current job finished.
			if ("com.quatefen.sadsongs.Audioplayer_1591323260_69f7b95e28.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf makes onDestroy run once the worker is done, which cancels again
				// anything still pending.
				stopSelf();
			}
    	}
    	// The superclass still queues every intent, CANCEL included; onHandleIntent matches no
    	// branch for CANCEL and ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }
	
    private void broadcastPlaylistExpanded(Playlist result) {
        if (result != null) {
            Intent intent = new Intent();
            intent.setAction("com.quatefen.sadsongs.Audioplayer_1591323260_69f7b95e28.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before sending, so receivers that call getCurrentPlaylist get the expanded
            // playlist.
            currentPlaylist = result;
            intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", result.id);
            broadcaster.sendBroadcast(intent);
        }
    }
    
	/**
	 * Reports a load that produced no playlist and was not cancelled, using the current status as
	 * the reason, such as STALE or NOT_FOUND.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
        intent.setAction("com.quatefen.sadsongs.Audioplayer_1591323260_69f7b95e28.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.STATUS", status.name());  // This is the reason the playlist was not loaded
        intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);  
        broadcaster.sendBroadcast(intent);  
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.quatefen.sadsongs.Audioplayer_1591323260_69f7b95e28.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before sending, so receivers that call getCurrentPlaylist get the playlist
            // just loaded.
            currentPlaylist = playlist;
            intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(intent);
        }
	}
		
}
