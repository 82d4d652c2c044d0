/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a stored playlist from a file,
 * EXPAND builds a new playlist from the current one plus track arrays held in string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so the static isLoading, isBusy and
 * isExpanding checks can read it from any context. Results go out as local broadcasts. The last
 * loaded or expanded playlist is kept in a static field shared by all instances. CANCEL is acted
 * on in onStartCommand on the calling thread, because the worker handles queued intents one after
 * another.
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

public class Audioplayer_1591322345_107b8a837a_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance; it is set after a successful load or
	 * expand and read by SAVE and EXPAND.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1591322345_107b8a837a_PlaylistManager() {
		super("Audioplayer_1591322345_107b8a837a_PlaylistManager");
	}

	// Define Intent actions 
	private static final String ACTION_PREFIX = "com.quatefen.sadsongs.Audioplayer_1591322345_107b8a837a.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * CANCEL is acted on in onStartCommand; onHandleIntent does nothing further with it.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcast local constants
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Sent only through LocalBroadcastManager, so receivers must register with it inside this
	 * app's process. LOADED carries filename and playlist id, NOT_LOADED carries status and
	 * filename, EXPANDED carries the id, SAVED carries the filename, and ERROR carries the status
	 * plus whichever of filename and id is known.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Intent extras
	public static final String EXTRA_PREFIX = "com.quatefen.sadsongs.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Holds a PlaylistStatus as produced by name(), so a receiver can turn it back with valueOf.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// Shared preferences holding the manager status
	private static final String PREFS_NAME = "com.quatefen.sadsongs.Audioplayer_1591322345_107b8a837a.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";


	/**
	 * Sets max age 0, which loadPlaylist treats as accepting any age; the 86400000 ms default in
	 * onHandleIntent applies only to intents that lack this extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591322345_107b8a837a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Loads the playlist stored in the given file.
	 * @param filename file to read
	 * @param maxAgeMillisec maximum accepted age of the stored playlist, 0 or less for any age
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		this.playlistStore = new Playlist.PlaylistLoader();
		Playlist loadedPlaylist = null;		
		if(playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				// readTime is taken before open, so the time spent opening does not count toward
				// the playlist's age.
				long readTime = now;
				playlistStore.open(this, filename);
				// A cancelled open sets no status here. A failed open sets ERROR_LOADING, which the
				// NOT_LOADED broadcast then carries.
				if(!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					// Example: with maxAgeMillisec 86400000 and a stored timestamp 172800000 ms
					// before readTime, loadedAge is 172800000, so the status is STALE and nothing
					// is read; a timestamp later than readTime gives a negative age, which is
					// STALE too.
					long loadedAge = readTime - this.playlistStore.timestamp;
					if( !(maxAgeMillisec <= 0) &&
							(loadedAge < 0 || loadedAge > maxAgeMillisec)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// AudioService hears of the playlist here, before onHandleIntent makes it
						// current and broadcasts it.
						loadedPlaylist = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				} else if (playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}		
		return loadedPlaylist;

	}

	/**
	 * Reads the persisted status rather than an instance field, so it works without a running
	 * service; it returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus currentStatus;
		currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sh = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(sh != null && sh.contains(PREF_STATUS)) { 
			currentStatus = PlaylistStatus.valueOf(
					sh.getString(PREF_STATUS,
							PlaylistStatus.UNKNOWN.name())
					);
		}
		return currentStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist loadedPlaylist) {
		Audioplayer_1591322345_107b8a837a_PlaylistManager.currentPlaylist = loadedPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise
	 * SAVING is set before writing, and SAVED plus the saved broadcast follow only a successful
	 * write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);	
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			this.playlistStore = new Playlist.PlaylistLoader(playlist);
			if( playlistStore == null ) {
				return;
			}
			try {
				playlistStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);		
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Sets the field first, then persists with commit, which writes synchronously, so a getStatus
	 * call from another component sees the new value. broadcastError reads the field, so the
	 * status must be set before any error broadcast.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}

	/**
	 * @param filename file the playlist was saved to
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus newStatus) {

		SharedPreferences sh = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(sh != null) { 
			SharedPreferences.Editor editor = sh.edit();
			if(editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}


	/**
	 * Carries status.name(), so callers set the status first; the filename and id extras are added
	 * only when non-null.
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

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(ContextWrapper context) {

		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * LOADING does not count as busy; only SAVING and EXPANDING do.
	 */
	static boolean isBusy(ContextWrapper context) {

		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);	
	}

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set by CANCEL, it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);	
	}

	@Override
	public void onDestroy() {
		// A loader in the middle of a save is left alone; otherwise a pending or running loader is
		// marked cancelled, and a pending or running expander is cancelled.
		if( (status != PlaylistStatus.SAVING) &&
				(playlistStore != null) &&
				(playlistStore.isPending() || playlistStore.isRunning() ) ) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if( expander != null && (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}		
		Playlist loadedPlaylist  = null;
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted before the filename is checked, so isLoading reports true while
			// the work is underway.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				// After the read, the cancel flag, a cancelled loader or a cancelled expander
				// takes priority over the result and is reported as CANCELLED_LOADING through the
				// error broadcast.
				loadedPlaylist = loadPlaylist(filename, maxAgeMillisec);
				//check cancelled
				if(cancelled || 
						(playlistStore != null && playlistStore.isCancelled()) ||
						(expander != null && expander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if(loadedPlaylist == null) {
					// Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, the last also
					// when open failed.
					Intent intentResult = new Intent();
					intentResult.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intentResult.addCategory(Intent.CATEGORY_DEFAULT);
					intentResult.putExtra(EXTRA_STATUS, status.name());
					intentResult.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intentResult);
				} else {
					if( loadedPlaylist != null ) {
						Intent intentResult = new Intent();
						intentResult.setAction(BROADCAST_PLAYLIST_LOADED);
						intentResult.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist becomes current before the broadcast is sent, so a receiver
						// that calls getCurrentPlaylist sees it.
						setCurrentPlaylist(loadedPlaylist);
						intentResult.putExtra(EXTRA_FILENAME, filename);
						intentResult.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id );
						broadcastManager.sendBroadcast(intentResult);
					}
				}

			}
		} else if (ACTION_EXPAND.equals(action)) {
			// EXPANDING makes both isLoading and isBusy true until a final status replaces it.
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist currentPlaylist= getCurrentPlaylist();
			String playlistId = null;
			if( currentPlaylist != null ) {
				playlistId = currentPlaylist.id;
				// All four resource ids default to 0 when absent; Resources.getStringArray throws
				// Resources.NotFoundException for an id that names no array, so callers must
				// supply every one.
				final int files_resid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titles_resid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptions_resid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypes_resid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// An empty filename turns saving off; a null filename still reads the flag, and a
				// save with it then ends in ERROR_SAVING.
				if(!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				Playlist newPlaylist  = null;
				// A CANCEL that arrived before this point stops the expand before anything is
				// built.
				if(cancelled) {
					//cancelled before expanding started
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
					broadcastError(null, currentPlaylist.id);
					return;
				} else {
					if(currentPlaylist != null) {
						Resources resources = getResources();
						if(resources != null) {
							// The expander copies the id, name, description, author, artwork and
							// genre of the current playlist and builds the new playlist from the
							// four arrays.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if(expander != null) {
								String[] urls = resources.getStringArray(files_resid);
								String[] file_name = resources.getStringArray(titles_resid);
								String[] titles = resources.getStringArray(descriptions_resid);
								String[] trackTypes = resources.getStringArray(trackTypes_resid);
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.artwork = currentPlaylist.artwork;
								expander.genre = currentPlaylist.genre;
								newPlaylist = expander.addTracks(urls, file_name, titles, trackTypes).build();
							}
						}
					}
				}
				//check if cancelled
				if( expander != null && expander.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
				} else if(newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first, then the new playlist replaces the current one
					// and the expanded broadcast goes out; the optional save runs only after that.
					AudioService.onPlaylistExpanded(newPlaylist);
					if( newPlaylist != null ) {
						Intent intentResult = new Intent();
						intentResult.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intentResult.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(newPlaylist);
						intentResult.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id );
						broadcastManager.sendBroadcast(intentResult);
					}
					if(saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// With no current playlist, for example before any successful load, the expand
				// fails and the error carries no id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again; with no current playlist, it reports ERROR_SAVING
			// instead.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(),
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {	

		}
	}    

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
	 * CANCEL reaches work already in progress. It sets the flag, marks the loader cancelled,
	 * cancels the expander and stops the service; the intent is still passed to
	 * super.onStartCommand.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if( ACTION_CANCEL.equals(action) ) {
				cancelled = true;
				if(this.playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(this.expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
