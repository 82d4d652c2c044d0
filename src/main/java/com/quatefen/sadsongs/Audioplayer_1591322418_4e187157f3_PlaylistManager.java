/*
 * Runs playlist work on an IntentService worker thread: loading a playlist from a file, expanding
 * the held playlist from string-array resources, and saving it to a file, each requested by an
 * action intent. Every step records a PlaylistStatus in the volatile field and in private
 * SharedPreferences, so other components can poll it through readStatus and the isLoading,
 * isSaving and isExpanding helpers. Results go out as local broadcasts. The loaded or expanded
 * playlist is kept in a static field that ACTION_EXPAND and ACTION_SAVE read, so a load, an expand
 * or setLoadedPlaylist must have set it first. ACTION_CANCEL is intercepted in onStartCommand,
 * which flags the running loader or expander.
 */
package com.quatefen.sadsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591322418_4e187157f3_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.quatefen.sadsongs.Audioplayer_1591322418_4e187157f3.PlaylistManager.";
	
	private static final String PREFS_NAME = "com.quatefen.sadsongs.Audioplayer_1591322418_4e187157f3.PlaylistManager";
	
	public static final String ACTION_LOAD   = ACTION_PREFIX+"action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	public static final String ACTION_SAVE   = ACTION_PREFIX+"action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	
	public static final String PLAYLIST_LOADED_BROADCAST     = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST   = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST      = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST               = ACTION_PREFIX+"broadcast.ERROR";
	
	public static final String EXTRA_FILENAME               = "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID            = "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS      = "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID           = "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID          = "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID     = "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_STATUS = "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";
	
	public static final String STATUS_KEY = "STATUS";
	
	/**
	 * Default maximum age for ACTION_LOAD when the intent carries no age extra; 1000*60*60*24 =
	 * 86,400,000 ms, which fits in int before it is widened to long.
	 */
	private static final long ONE_DAY_MILLISECS = 1000*60*60*24;
	
	/**
	 * Static, so it outlives each service instance, which stops once its queue drains; set when a
	 * load or expand succeeds and read by ACTION_EXPAND and ACTION_SAVE.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader   playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private volatile PlaylistStatus status;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Builds a load request with a maximum age of 0, which turns off the staleness check in
	 * loadPlaylist, so any playlist that reads successfully is accepted.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591322418_4e187157f3_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads the file through a new PlaylistLoader kept in the field so cancellation can reach it.
	 * Returns the built playlist only when the read succeeded and passed the age check; otherwise
	 * it returns null with the status set to STALE, ERROR_LOADING or NOT_FOUND. A cancelled loader
	 * returns null with no status set, so the caller can report the cancellation.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long loadStartTime = System.currentTimeMillis();
				playlistLoader.load(this, playlistFile);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// Age is measured from the start of this load. Example: a start of 100,000 and
					// a timestamp of 40,000 give an age of 60,000, so a maximum of 50,000 marks
					// the playlist STALE, while a maximum of 0 or 60,000 accepts it.
					long playlistAge = loadStartTime - playlistLoader.timestamp;
					// a positive maximum age rejects playlists that are too old or dated in the future
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Only an accepted playlist is built and handed to AudioService; the
						// caller then broadcasts it, which also stores it in loadedPlaylist.
						playlist = playlistLoader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Writes the playlist through a PlaylistLoader that wraps it. Success returns early after
	 * setting SAVED and sending a saved broadcast. A null playlist, a null or empty filename, or
	 * an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFile) {
		if (playlist != null && playlistFile != null && !"".equals(playlistFile)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, playlistFile);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFile);
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFile, null);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Reads the status the service persisted, so callers outside the service can see progress;
	 * returns UNKNOWN when nothing was ever stored. The stored text must be a PlaylistStatus name,
	 * because valueOf throws otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper com) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = com.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper act) {
		return readStatus(act) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expand can end
	 * in a save.
	 */
	static boolean isLoading(ContextWrapper act) {
		PlaylistStatus status = readStatus(act);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper act) {
		PlaylistStatus status = readStatus(act);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audioplayer_1591322418_4e187157f3_PlaylistManager() {
		super("Audioplayer_1591322418_4e187157f3_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the file write can finish. A pending or running
		// load is marked cancelled instead, and an active expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		//else Playlist saving should finish
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The status is set to LOADING before any checks so pollers see the request at
				// once. An absent age extra defaults to one day, while createLoadIntent passes 0.
				setStatus(PlaylistStatus.LOADING);
				final String filename    = intent.getStringExtra(EXTRA_FILENAME);
				final long   maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMsecs);
					// Cancellation takes precedence over any result, so a playlist that was read
					// before the cancel arrived is dropped rather than broadcast.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					}
					else {
						// The not-loaded broadcast carries the status loadPlaylist left, such as
						// STALE or NOT_FOUND.
						broadcastPlaylistNotLoaded(filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Takes a snapshot of the static playlist so the whole expand works on one object
				// even if the field changes meanwhile.
				final Playlist originalPlaylist = loadedPlaylist;
				if (originalPlaylist != null) {
					final String  playlistId = originalPlaylist.id;
					final int     filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					final int     titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					final int trackTypesResId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					final String   fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the save. A null filename still follows the
					// extra, and savePlaylist then reports ERROR_SAVING.
					final boolean     save  = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else if (originalPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the original id and name, then the original
							// description, creator, category and artwork below, and builds a new
							// playlist from the four parallel resource arrays.
							playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id,originalPlaylist.name); 
							if (playlistExpander != null){
								String[] files       = resources.getStringArray(filesResId);
								String[] titles      = resources.getStringArray(titleResId);
								String[] descriptions= resources.getStringArray(descriptionResId);
								String[] trackTypes  = resources.getStringArray(trackTypesResId);
								playlistExpander.description = originalPlaylist.description;
								playlistExpander.creator = originalPlaylist.creator;
								playlistExpander.category = originalPlaylist.category;
								playlistExpander.artwork = originalPlaylist.artwork;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// An expander cancelled during expand reports CANCELLED_EXPANDING together
					// with the captured playlist id.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						// The expanded playlist is sent to AudioService and broadcast, which
						// replaces loadedPlaylist, and is then saved to the given file if
						// requested.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						if (save) {
							savePlaylist(playlist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here rather than in onHandleIntent because intents there run one
			// at a time on the worker thread, so a queued cancel would only arrive after the work
			// ended. This code runs on the main thread while the work is still in progress. The
			// intent still goes to super and later reaches onHandleIntent, which ignores it.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Each status change goes into the field, which outgoing broadcasts read, and into
	 * SharedPreferences with a synchronous commit, so a readStatus right after a broadcast sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		saveStatus(STATUS_KEY, s);
	}
	
	private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is stored before sending so receivers can fetch it with
			// getLoadedPlaylist; the intent itself carries only the filename and the id.
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME,fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Carries the current status so receivers can tell which stage failed. The filename and
	 * playlist id are added only when known: load errors send the filename and expand errors send
	 * the id.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
