/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action in onHandleIntent. Each step records its progress through
 * setStatus, which keeps the status in a volatile field and also writes it to private
 * SharedPreferences, so the static readStatus and is… helpers can query it from any context.
 * Results reach callers as local broadcasts carrying the filename, playlist id or status name. The
 * last loaded or expanded playlist sits in a static field that expand and save read, so a load or
 * setCurrentPlaylist must come first. Cancel requests are handled in onStartCommand on the main
 * thread, which flags the loader and expander while a request may still be running.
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
 * This class handles the task of loading, expanding and saving playlists using separate threads and notifying the callers about their status.
 *
 */

public class Audioplayer_1591324233_698cd39ce3_PlaylistManager extends IntentService {
	/**
	 * Namespaces the action and broadcast names, and also names the SharedPreferences file that
	 * holds the persisted status.
	 */
	private static final String prefix = "com.quatefen.sadsongs.Audioplayer_1591324233_698cd39ce3.PlaylistManager";
	private static final String extraPrefix = "com.quatefen.sadsongs.PlaylistManager";

	private static final String ACTION_LOAD = prefix + ".action.LOAD";
	private static final String ACTION_EXPAND = prefix + ".action.EXPAND";
	private static final String ACTION_SAVE = prefix + ".action.SAVE";
	private static final String ACTION_CANCEL = prefix + ".action.CANCEL";
	
	/**
	 * Intent extra keys; requests and broadcasts share the filename, playlist id and status keys.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = extraPrefix + ".extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = extraPrefix + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = extraPrefix + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = extraPrefix + ".extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = extraPrefix + ".extra.STATUS";
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = prefix + ".broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_ERROR = prefix + ".broadcast.ERROR";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = prefix + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = prefix + ".broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = prefix + ".broadcast.PLAYLIST_SAVED";
	
	private static final String STATUS_CODE_KEY = "STATUS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000; this is the maximum age used when a load intent carries no
	 * max-age extra.
	 */
	private static final long MILLISEC_IN_DAY = 86400000L;
	
	/**
	 * Static so that it outlives a single service instance; it is shared across requests and read
	 * by callers through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
	 * cancel work in flight.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a cancel request; the load and expand branches check it, but save does not.
	 */
	private volatile boolean cancelled;
	
	public Audioplayer_1591324233_698cd39ce3_PlaylistManager() {
		super(Audioplayer_1591324233_698cd39ce3_PlaylistManager.class.getSimpleName());
	}
	
    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, because that check only
     * applies when the age is greater than 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591324233_698cd39ce3_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing, failed or cancelled, with the status left
	 * saying which; a cancelled loader leaves the status at LOADING for onHandleIntent to detect.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: start 1,000,000 and lastModified 900,000 give a diff of 100,000,
					// which is fresh under a one-day limit; a lastModified later than start gives
					// a negative diff and counts as stale.
					long diff = start - loader.lastModified;
					if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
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
     * Reads the persisted value instead of the service field, so it works from any ContextWrapper
     * even when the service is not running; it returns UNKNOWN if nothing was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = contextWrapper.getSharedPreferences(prefix, MODE_PRIVATE);
    	if (preferences != null && preferences.contains(STATUS_CODE_KEY)) {
    		status = PlaylistStatus.valueOf(preferences.getString(STATUS_CODE_KEY, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
	}
	
	/**
	 * Adds a trailing dot so that callers can build names in the same namespace as the actions.
	 */
	public static String getPrefix() {
		return prefix + ".";
	}
	
	/**
	 * Replaces the playlist that later expand and save requests use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1591324233_698cd39ce3_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from the write all end in
	 * ERROR_SAVING plus an error broadcast; success sets SAVED and sends the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		// if everything else fails
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * broadcastError reads the status field, so setStatus must be called before it for the
	 * broadcast to carry the right status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_CODE_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously on the worker thread, so a readStatus call that runs after this
	 * returns sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences preferences = getSharedPreferences(prefix, MODE_PRIVATE);
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
    			editor.putString(key,  status.name());
    	    	editor.commit();
    		}
    	}
	}

	/**
	 * The status name tells receivers which failure happened; the filename and id are added only
	 * when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this broadcaster, so it must exist before onHandleIntent
		// runs, which onCreate guarantees.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
    public void onDestroy() {
		// Leaves the loader untouched while a save is in progress; otherwise a busy or waiting
		// loader is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isBusy() || loader.isWaiting())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isIdle())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String filename, playlistId;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is missing; intents built by createLoadIntent
				// pass 0, which means no age limit.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISEC_IN_DAY);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns and wins over a loaded
					// playlist; it covers the service flag, the loader state and the expander.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								// Notify the client that the playlist was successfully loaded.
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast, so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							// Reached for a stale, missing or failed load; the status name tells
							// which one.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				Playlist playlist = null;
				int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename with the flag set still
					// reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								// All four resource ids must name string arrays, and the arrays
								// are passed together to expand.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// copy the original playlist's metadata
								expander.folder = sourcePlaylist.folder;
								expander.description = sourcePlaylist.description;
								expander.title = sourcePlaylist.title;
								expander.trackType = sourcePlaylist.trackType;
								
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancellation during expansion is checked before the result is used, so a
					// partly built playlist is not published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// Done expanding.
						setStatus(PlaylistStatus.EXPANDED);
						
						// Inform the AudioService.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							// Notify the client that the playlist was successfully expanded.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes the current one before the broadcast,
							// so later save requests write it.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
							
						// The status then moves from EXPANDED to SAVING to SAVED or ERROR_SAVING,
						// and the saved broadcast follows the expanded one.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when there is no current playlist, so the error broadcast has no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whichever playlist is current, whether it was loaded, expanded or set
				// through setCurrentPlaylist.
				savePlaylist(currentPlaylist, filename);
			} else
			if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread as soon as the intent arrives, so it can cancel a request
			// the worker is still running; queued intents wait for the worker.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
    
}
