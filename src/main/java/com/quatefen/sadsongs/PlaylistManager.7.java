/*
 * Background IntentService that loads, expands and saves playlists on its worker thread, one
 * intent at a time, and reports each outcome through local broadcasts. Loading reads a named file
 * through a PlaylistLoader and can reject it as stale by age. Expanding builds a new playlist from
 * the static current playlist plus four string-array resources, then may save it. Each status
 * passed to setStatus is kept in a volatile field and also written to private shared preferences,
 * so other components can read progress through the static getStatus, isLoading, isExpanding and
 * isSaving. A cancel intent is handled in onStartCommand, which flags the loader and expander that
 * the worker checks.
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
	private static final String WORKER_NAME = "Audioplayer_1591324205_8f5f9530bc_PlaylistManager";

	/**
	 * Used when a load intent has no max-age extra; createLoadIntent always passes 0, which turns
	 * the staleness check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;  // 1 day

	private static final String EXTRA_PREFIX = "com.quatefen.sadsongs.PlaylistManager.";

	/**
	 * The filename of the playlist which is passed to the service as additional Intent data when starting the service.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * The four resource-id extras name string arrays used only by ACTION_EXPAND; EXTRA_STATUS
	 * carries a PlaylistStatus name in error and not-loaded broadcasts.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Primary actions that a Service can perform.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes it on the worker; broadcastError copies its name, so set it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT and, where known,
	 * the filename or playlist id.
	 */
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Static, so it outlives one service instance: a load or expansion stores its result here, and
	 * a later expand or save reads it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Replaced on each load or save and published here so onStartCommand or onDestroy can mark it
	 * CANCELLED from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a cancel intent and never reset, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * 

	 * @param filename The filename of the playlist to load. If null or empty, loading fails with an error broadcast.

	 * @return Intent The intent that will be used to start the service.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// The explicit component routes the intent to this service, and the action selects the
		// load branch of onHandleIntent.
		final Intent iLoad = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		iLoad.putExtra(EXTRA_FILENAME, filename);
		iLoad.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // always load the playlist
		return iLoad;
	}

	public PlaylistManager() {
		super(WORKER_NAME);
	}

	/**
	 * Returns the read playlist, or null when the file is stale, missing, unreadable or the load
	 * is cancelled; the outcome is also left in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist p = null;

		loader = new Playlist.PlaylistLoader(); // clear old loader
		final Playlist.PlaylistLoader l = loader;
		if (l != null) {
			try {
				// Taken before open, so the age is measured from the start of this load.
				final long timeNow = System.currentTimeMillis();

				l.open(this, filename);

				if (!(l.isCancelled() || l.hasFailed())) {
					final long age = timeNow - l.timestamp;
					// Example: with the one-day limit of 86400000 and a timestamp 90000000 ms old,
					// the age is over the limit and the file is marked STALE without being read. A
					// negative age (a future timestamp) is also stale, and a limit of 0 or less
					// skips the check.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = l.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(p);
					}
				} else if (l.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the same preference file and STATUS key that persistStatus writes, so any context
		// of the app can query progress.
		final SharedPreferences prefs = context.getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591324205_8f5f9530bc.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Shared by every action and broadcast name; senders and receivers must build the same strings
	 * to match.
	 */
	public static String getActionPrefix() {
		return "com.quatefen.sadsongs.Audioplayer_1591324205_8f5f9530bc.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) { 
		currentPlaylist = playlist; }

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or empty name fails before any loader is built, and ERROR_SAVING goes
		// out in the error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so a cancel intent can reach the writing loader.
			loader = new Playlist.PlaylistLoader(playlist);
			Playlist.PlaylistLoader l = loader;
			if (l != null) {
				try {
					l.write(this, filename);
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

	private void setStatus(PlaylistStatus status) {
		// The field is set before the preferences write, so a broadcastError that follows reports
		// the new value.
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent plSaved = new Intent();
		plSaved.setAction(BROADCAST_PLAYLIST_SAVED);
		plSaved.addCategory(Intent.CATEGORY_DEFAULT);
		plSaved.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(plSaved);
	}

	private void persistStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591324205_8f5f9530bc.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so getStatus in another component sees the new
				// value once setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Sent by name; a receiver can map it back with PlaylistStatus.valueOf.
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(error);
	}

	static Playlist getCurrentPlaylist() { 
		return currentPlaylist; }

	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context); }

	/**
	 * 
	 * @param context Context whose preferences hold the playlist status
	 * @return boolean True if the playlist is loading OR the playlist is expanding.
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean loading = false;

		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			loading = true;
		}
		return loading;
	}

	/**
	 * 
	 * @return boolean True if the playlist is saving or expanding, false otherwise.
	 */
	static boolean isSaving(ContextWrapper context) {
		boolean saving = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			saving = true;
		}
		return saving;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before any intent is handled, since every broadcast method uses it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running when the service is destroyed; otherwise a reading or
		// writing loader is marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			final Playlist.PlaylistLoader la = loader;
			if (la != null && (la.isReading() || la.isWriting())) {
				la.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  // stop loading
			}
		}

		final Playlist.PlaylistExpander e = expander;
		if (e != null) {
			if (e.isRunning() || e.isPending()) {
				e.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist p = null;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an explicit value of 0 or less reads the file regardless of its age.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					// broadcast error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					p = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation wins over any result: even when a playlist was read, it is
					// reported as CANCELLED_LOADING and currentPlaylist is not updated.
					if (true == this.cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						if (p != null) {
							Intent pl_loaded = new Intent();
							pl_loaded.setAction(BROADCAST_PLAYLIST_LOADED);
							pl_loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the source for later expand and save
							// intents.
							currentPlaylist = p;
							pl_loaded.putExtra(EXTRA_FILENAME, filename);
							pl_loaded.putExtra(EXTRA_PLAYLIST_ID, p.id);
							this.broadcastManager.sendBroadcast(pl_loaded);
						}
					} else {
						// Reached for outcomes such as STALE, NOT_FOUND or ERROR_LOADING;
						// EXTRA_STATUS tells the receiver which one.
						Intent pl_loaded = new Intent();
						pl_loaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						pl_loaded.addCategory(Intent.CATEGORY_DEFAULT);
						pl_loaded.putExtra(EXTRA_STATUS, status.name());
						pl_loaded.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(pl_loaded);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a current playlist from an earlier load; with none, it fails at
				// once with ERROR_EXPANDING and no id.
				final Playlist _p = currentPlaylist;
				if (_p != null) {
					final String playlistId = _p.id;
					int file_res_id = 0;
					int title_res_id = 0;
					int descr_res_id = 0;
					int type_res_id = 0;
					Resources resources = null;
					boolean calledExternally = false;
					String filename = "";

					// Each id defaults to 0 when its extra is absent; getStringArray throws
					// Resources.NotFoundException for an id that names no array.
					file_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					title_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descr_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					type_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// The save flag is read only when the filename is not the empty string;
					// savePlaylist later rejects a null or empty name with ERROR_SAVING.
					if (!"".equals(filename)) {
						calledExternally = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// A cancel received earlier in this instance stops expansion before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, _p.id);
						return;
					} else if (_p != null) {
						resources = getResources();
						if (resources != null) {
							// Published in the field before expanding, so a cancel from
							// onStartCommand or onDestroy can reach it mid-run.
							expander = new Playlist.PlaylistExpander(_p.id, _p.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(file_res_id);
								final String[] titles = resources.getStringArray(title_res_id);
								final String[] descriptions = resources.getStringArray(descr_res_id);
								final String[] track_types = resources.getStringArray(type_res_id);
								Playlist.PlaylistExpander e = expander;
								// Metadata is copied from the current playlist; only the track
								// lists come from the resource arrays.
								e.description = _p.description;
								e.version = _p.version;
								e.author = _p.author;
								e.created = _p.created;
								p = e.expand(files, titles, descriptions, track_types).build();
							}
						}
					}

					// The expander's own flag is checked here because the service's cancelled
					// field was already tested before expanding.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(p);

						if (p != null) {
							Intent pl_expanded = new Intent();
							pl_expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							pl_expanded.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the current playlist means a later save intent writes the
							// expanded version.
							currentPlaylist = p;
							pl_expanded.putExtra(EXTRA_PLAYLIST_ID, p.id);
							this.broadcastManager.sendBroadcast(pl_expanded);
						}

						// save the playlist
						if (calledExternally) {
							// Saving moves the status on from EXPANDED to SAVING, then to SAVED or
							// ERROR_SAVING, and sends its own broadcast.
							savePlaylist(p, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whichever playlist is current, from the last load or expansion; with none,
				// the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * 
	 * @param intent A cancel action is handled here at once, other actions go on to onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread rather than the worker, so it can reach an intent that
				// onHandleIntent is still processing through the flags set here.
				this.cancelled = true;
				if (loader != null) {
					final Playlist.PlaylistLoader l = loader;
					l.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
