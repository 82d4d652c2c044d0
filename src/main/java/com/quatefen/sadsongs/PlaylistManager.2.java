/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through a local broadcast, and progress is recorded as a PlaylistStatus
 * in both a volatile field and shared preferences, so other components can query it through
 * getStatus. The static loadedPlaylist is the shared state: a successful load or expand replaces
 * it, while expand and save read it, so they act on whatever was last loaded. Cancel requests are
 * handled on the main thread in onStartCommand, which flags the running loader or expander without
 * waiting behind the current job.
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

public class PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, so volatile
	 * keeps the write visible; nothing resets it, so once set it stays set for this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Shared by every action and broadcast name below, so senders and receivers must match these
	 * full strings exactly.
	 */
	private static final String ACTION_PREFIX = "com.quatefen.sadsongs" + "." + "Audioplayer_1591322308_5c3cae1e8c" + "." + "PlaylistManager" + ".";

	private static final String LOAD_ACTION = ACTION_PREFIX + "action" + ".LOAD";
	private static final String EXPAND_ACTION = ACTION_PREFIX + "action" + ".EXPAND";
	private static final String SAVE_ACTION = ACTION_PREFIX + "action" + ".SAVE";
	private static final String CANCEL_ACTION = ACTION_PREFIX + "action" + ".CANCEL";
	
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast" + ".PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast" + ".PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast" + ".PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast" + ".PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST_ACTION = ACTION_PREFIX + "broadcast" + ".ERROR";
	
	/**
	 * The extra keys use a shorter prefix than the actions, so they cannot be built from
	 * ACTION_PREFIX.
	 */
	private static final String FILENAME_EXTRA = "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_EXTRA = "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID_EXTRA = "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_ID_EXTRA = "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";
	private static final String STATUS_EXTRA = "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		
	/**
	 * Static, so it outlives a destroyed service instance while the process lives, and callers can
	 * read or replace it through getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;

	public PlaylistManager() {
		// This name is given to the worker thread that IntentService creates.
		super("Audioplayer_1591322308_5c3cae1e8c_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Goes through getStatus, which reads shared preferences rather than the field, so it works
	 * without a running service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read whatever
	 * its timestamp; an intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_EXTRA, 0L);
		return intent;
	}

	/**
	 * Returns the read playlist or null. On null the status is STALE, NOT_FOUND or ERROR_LOADING,
	 * or is left at LOADING when the loader was cancelled. The loader is stored in the field so
	 * that a cancel request can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		boolean notFound = false;
		boolean error = false;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return playlist;
		}
		
		try {
			// The time is taken before opening, so age is measured from the start of the request.
			long now = System.currentTimeMillis();
			playlistLoader.open(this, filename);
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				long age = now - playlistLoader.timestamp;
				// Example: with maxAge 86400000 and a timestamp 90000000 ms old, the age exceeds
				// maxAge, so the status is STALE and nothing is read; a timestamp in the future
				// gives a negative age and is also treated as stale.
				if (maxAge > 0L && (age < 0L || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistLoader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist here, before onHandleIntent sends
					// the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (playlistLoader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			notFound = true;
		} catch (IOException e) {
			e.printStackTrace();
			error = true;
		}

		// Exception outcomes are turned into statuses after the try, overwriting nothing else
		// because both flags start false.
		if (notFound) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} else if (error) {
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips writing and goes straight to
	 * ERROR_SAVING with an error broadcast. A write that succeeds sets SAVED and sends the saved
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes to both the field and the preferences; commit writes synchronously,
	 * so getStatus elsewhere sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Carries the current status name so receivers can tell which failure happened, so setStatus
	 * must be called before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns UNKNOWN when the key was never stored; otherwise the stored name is mapped back to
	 * its constant, and valueOf throws IllegalArgumentException for a name that is not one.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		PlaylistStatus status = defaultStatus;
		String statusString = defaultStatus.name();
		// The preference file name must stay identical to the one in saveStatus, or status reads
		// and writes would use different files.
		SharedPreferences prefs = context.getSharedPreferences("com.quatefen.sadsongs" + "." + "Audioplayer_1591322308_5c3cae1e8c" + "." + "PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			statusString = prefs.getString("STATUS", statusString);
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.quatefen.sadsongs" + "." + "Audioplayer_1591322308_5c3cae1e8c" + "." + "PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, since every broadcast in this class goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone; otherwise a pending or running
		// loader is marked CANCELLED, and a pending or running expander is cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before super queues the intent, so a cancel takes effect at once
		// instead of after the current job; the cancel intent is still queued and reaches
		// onHandleIntent, where it does nothing.
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// A missing max-age extra defaults to one day (86400000 ms), unlike
				// createLoadIntent, which sends 0.
				long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, 86400000L);

				boolean error = filename == null || "".equals(filename);
				Playlist playlist = null;
				if (error) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);

					// Cancellation may come from the service flag, the loader or the expander. It
					// is checked after loadPlaylist returns, so a cancel wins even when a playlist
					// was read, and loadedPlaylist is then left unchanged.
					boolean cancel = cancelled;
					if (playlistLoader != null && playlistLoader.isCancelled()) {
						cancel = true;
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						cancel = true;
					}
					if (cancel) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(STATUS_EXTRA, status.name());
						broadcastIntent.putExtra(FILENAME_EXTRA, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// loadedPlaylist is replaced before the broadcast, so receivers that
							// call getLoadedPlaylist get the new playlist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(FILENAME_EXTRA, filename);
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (EXPAND_ACTION.equals(action)) {
				// The expand path builds a new playlist from four string-array resources, keeping
				// the loaded playlist's id and name and copying its source, format, locale and
				// options.
				setStatus(PlaylistStatus.EXPANDING);
			
				Playlist playlist = loadedPlaylist;
				boolean error = false;
				if (playlist == null) {
				    setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				    error = true;
				} else {
					String playlistId = playlist.id;

					int filesResourceId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResourceId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResourceId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResourceId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);

					String filename = intent.getStringExtra(FILENAME_EXTRA);
					// Saving needs the extra set to true and a filename that is not empty; a null
					// filename passes this check, but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					
					Playlist expandedPlaylist = null;
					// A cancel received before building ends the request here, so no save follows.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						    if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								
								playlistExpander.source = playlist.source;
								playlistExpander.format = playlist.format;
								playlistExpander.locale = playlist.locale;
								playlistExpander.options = playlist.options;
								
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						    }
						}
					}
					// The expander's cancel state is checked first, so a built result is discarded
					// if the expander was cancelled.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						error = true;
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one before the broadcast,
							// so later expand or save requests use it.
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
					    setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					    error = true;
					}
					// Only a successful expand is saved, and it saves the expanded playlist that
					// was just stored as loadedPlaylist.
					if (!error && saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
			} else if (SAVE_ACTION.equals(action)) {
				// SAVING is set here and again inside savePlaylist; with no playlist or filename,
				// savePlaylist replaces it with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(playlist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
}
