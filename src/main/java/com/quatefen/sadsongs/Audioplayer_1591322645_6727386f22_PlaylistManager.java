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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1591322645_6727386f22_PlaylistManager extends IntentService { 

	/**
	 * An action broadcast by this class upon successfully expanding an
	 * unexpanded {@link Playlist}.
	 */
	private static final String ACTION_EXPANDED = "com.quatefen.sadsongs.Audioplayer_1591322645_6727386f22.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * An action sent to this class that signifies that the {@link Playlist}
	 * with the given filename should be loaded into memory.
	 */
	private static final String ACTION_LOAD = "com.quatefen.sadsongs.Audioplayer_1591322645_6727386f22.PlaylistManager.action.LOAD";

	/**
	 * An action broadcast by this class upon the successful loading of a
	 * {@link Playlist}.
	 */
	private static final String ACTION_LOADED = "com.quatefen.sadsongs.Audioplayer_1591322645_6727386f22.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * An action broadcast by this class upon the successful saving of a
	 * {@link Playlist} to disk.
	 */
	private static final String ACTION_SAVED = "com.quatefen.sadsongs.Audioplayer_1591322645_6727386f22.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * An action broadcast by this class upon unsuccessful loading of a
	 * {@link Playlist}.
	 */
	private static final String ACTION_NOT_LOADED = "com.quatefen.sadsongs.Audioplayer_1591322645_6727386f22.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * An action broadcast by this class upon errors or cancellation while
	 * loading, expanding or saving a {@link Playlist}.
	 */
	private static final String ACTION_ERROR = "com.quatefen.sadsongs.Audioplayer_1591322645_6727386f22.PlaylistManager.broadcast.ERROR";

	/**
	 * An action sent to this class instructing it to cancel its current work.
	 */
	private static final String ACTION_CANCEL = "com.quatefen.sadsongs.Audioplayer_1591322645_6727386f22.PlaylistManager.action.CANCEL";

	/**
	 * An action sent to this class that arranges expansion of the current
	 * {@link Playlist}.
	 */
	private static final String ACTION_EXPAND = "com.quatefen.sadsongs.Audioplayer_1591322645_6727386f22.PlaylistManager.action.EXPAND";

	/**
	 * An action sent to this class requesting that the current
	 * {@link Playlist} be saved with the given filename.
	 */
	private static final String ACTION_SAVE = "com.quatefen.sadsongs.Audioplayer_1591322645_6727386f22.PlaylistManager.action.SAVE";

	/**
	 * An integer referring to the string array of files for the
	 * {@link Playlist.PlaylistExpander}.
	 */
	private static final String EXTRA_FILES_RESID = "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * An integer referring to the string array of titles for the
	 * {@link Playlist.PlaylistExpander}.
	 */
	private static final String EXTRA_TITLES_RESID = "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * An integer referring to the string array of descriptions for the
	 * {@link Playlist.PlaylistExpander}.
	 */
	private static final String EXTRA_DESCRIPTIONS_RESID = "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * An integer referring to the string array of track types for the
	 * {@link Playlist.PlaylistExpander}.
	 */
	private static final String EXTRA_TRACK_TYPES_RESID = "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * The filename of the playlist that is loaded or saved.
	 */
	private static final String EXTRA_FILENAME = "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";

	/**
	 * An optional boolean value that governs whether the resulting expanded
	 * {@link Playlist} should be saved to disk.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The maximum age in milliseconds of a loaded playlist before it counts as
	 * stale; zero or less disables the check.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Key under which the error and not-loaded broadcasts carry the name of the status that was
	 * current when they were sent.
	 */
	private static final String EXTRA_STATUS = "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";

	/**
	 * Key for the playlist id on the loaded, expanded and error broadcasts.
	 */
	private static final String PLAYLIST_ID = "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Preference key for the last persisted status, which lets other components read it through
	 * readStatus without binding to this service.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * One day in milliseconds.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * The loader used to load or save a {@link Playlist}.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * The PlaylistExpander used to expand a {@link Playlist}.
	 */
	private volatile Playlist.PlaylistExpander builder;

	/**
	 * Mirrors the persisted status. It is volatile because onStartCommand and onDestroy run on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a cancel request and never reset, so every later request handled by this instance is
	 * reported as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a single service instance. Load, expand and save all read it, and the
	 * loaded and expanded broadcasts replace it.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1591322645_6727386f22_PlaylistManager() {
		super("Audioplayer_1591322645_6727386f22_PlaylistManager");
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the action prefix under which this PlaylistManager filters its
	 * intents. Clients wishing to handle broadcast intents issued by this
	 * PlaylistManager should build handlers upon this prefix.
	 * 
	 * @return the action prefix that begins all Intents handled by this
	 *         PlaylistManager
	 */
	public static String getActionPrefix() {
		return "com.quatefen.sadsongs.Audioplayer_1591322645_6727386f22.PlaylistManager.";
	}

	/**
	 * Builds an Intent that directs to a (asynchronous) load of the
	 * {@link Playlist} contained in the given filename.
	 * 
	 * @param packageContext
	 *            the context used to create this Intent
	 * @param filename
	 *            the filename of a Playlist to load
	 * @return an Intent that instructs the PlaylistManager to load a Playlist
	 */
	static Intent createLoadIntent(final Context packageContext, final String filename) {
		// Explicit component intent, so only this service receives the request.
		Intent intent = new Intent(
				ACTION_LOAD, null, packageContext,
				Audioplayer_1591322645_6727386f22_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the staleness check, so an explicit load accepts a stored playlist of any
		// age. Intents without this extra fall back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Keeps the field and the preferences in step: broadcasts read the field, while readStatus
	 * reads the preferences.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		persistStatus(STATUS, status);
	}

	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name is the action prefix without its trailing dot, and persistStatus must use
		// the same name. Mode 0 is private.
		SharedPreferences prefs = wrapper.getSharedPreferences(getActionPrefix().substring(
				0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * Inquire as to whether the PlaylistManager associated with the given
	 * {@link ContextWrapper} is expanding a {@link Playlist}.
	 * 
	 * @param wrapper
	 *            the {@link ContextWrapper} associated with the
	 *            PlaylistManager
	 * @return true if this PlaylistManager is expanding a playlist, false
	 *         otherwise
	 */
	static boolean isExpanding(final ContextWrapper wrapper) {
		return PlaylistStatus.EXPANDING == readStatus(wrapper);
	}

	/**
	 * Inquire as to whether the PlaylistManager associated with the given
	 * {@link ContextWrapper} is currently loading.
	 * 
	 * @param wrapper
	 *            the {@link ContextWrapper} associated with the
	 *            PlaylistManager
	 * @return true if this PlaylistManager is in the process of loading, false
	 *         otherwise
	 */
	static boolean isLoading(final ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// Expansion counts as loading and also as saving, because it may end in a save.
		return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
	}

	/**
	 * Inquire as to whether the PlaylistManager associated with the given
	 * {@link ContextWrapper} is currently saving.
	 * 
	 * @param wrapper
	 *            the {@link ContextWrapper} associated with the
	 *            PlaylistManager
	 * @return true if this PlaylistManager is in the process of saving, false
	 *         otherwise
	 */
	static boolean isSaving(final ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
	}

	private void persistStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0,
				getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor pend = prefs.edit();
			if (pend != null) {
				pend.putString(key, status.name());
				pend.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save already under way is not cut off. A pending or running load is only marked
		// cancelled.
		if ((PlaylistStatus.SAVING != status) && (null != loader)
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((null != builder) && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoading reports true for the whole request,
				// including the validation failure below.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Despite its name, this value is a maximum age and not a timestamp. It defaults
				// to one day when the extra is absent.
				final long expirationTimestamp = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, expirationTimestamp);
				// Cancellation is checked after the load returns because cancelling only marks
				// state. A cancelled run is reported as an error even if a playlist came back.
				if (cancelled
						|| ((null != loader && loader.isCancelled())
                                || ((null != builder) && builder.isCancelled()))) {
					// The process was cancelled.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
					return;
				}
				// Covers stale, not found, failed and I/O errors. The status set inside
				// loadPlaylist is carried by the broadcast.
				broadcastPlaylistNotLoaded(filename);
				return;
			}

			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist smallPlaylist = getCurrentPlaylist();
				if (null == smallPlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is kept so that error broadcasts after expansion can name the playlist.
				String id = smallPlaylist.id;

				// All four array ids must be supplied. A missing one defaults to 0, which
				// Resources cannot resolve, so getStringArray throws.
				int filesId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a filename. A null filename passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				boolean shouldSave = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist playlist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, smallPlaylist.id);
					return;
				} else if (null != smallPlaylist) {
					Resources resources = this.getResources();
					if (null != resources) {
						builder = new Playlist.PlaylistExpander(smallPlaylist.id, smallPlaylist.title);
						if (null != builder) {
							// The four arrays are handed to setTracks as parallel lists.
							String[] filenameArray = resources.getStringArray(filesId);
							String[] titlesArray = resources.getStringArray(titlesId);
							String[] descriptionsArray = resources.getStringArray(descriptionsId);
							String[] trackTypesArray = resources.getStringArray(trackTypesId);

							// Copies the header fields so the expanded playlist keeps the metadata
							// of the small one.
							builder.description = smallPlaylist.description;
							builder.artwork = smallPlaylist.artwork;
							builder.author = smallPlaylist.author;
							builder.version = smallPlaylist.version;
							playlist = builder.setTracks(filenameArray, titlesArray, descriptionsArray,
									trackTypesArray).build();
						}
					}
				}
				// A cancel that arrives during the build marks the expander and wins over a built
				// playlist.
				if (null != builder && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}

				if (null != playlist) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist. The broadcast below then
					// makes the expanded one current.
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(playlist);

					if (shouldSave) {
						// The save runs after listeners already hold the expanded playlist. A
						// failed save sends its own error broadcast.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current, loaded or expanded. A null playlist yields
				// ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, filename);
				return;
			}
			if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so a cancel reaches the loader or expander while the
		// worker thread is still inside onHandleIntent.
		if (null != intent)
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Instruct PlaylistLoader or PlaylistExpander to stop work.
				this.cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != builder) builder.cancel();
				// Stops the service at once rather than per request, so intents still queued are
				// dropped when the service is destroyed.
				this.stopSelf();
			}
		// Hands the intent to IntentService, which queues it for onHandleIntent. Cancel intents
		// are queued too and do nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(final String filename, final long expirationTimestamp) {
		PlaylistStatus exitStatus;
		Playlist playlist = null;
		// A new loader on every call replaces the previous one, so cancel and onDestroy act on the
		// latest.
		this.loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// The clock is read before the load, so the age is measured from the start of the
				// request.
				final long currentTimestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Returns null; a failure sets ERROR_LOADING. onHandleIntent separates
					// cancellation from other outcomes.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				final long loadedTimestamp = loader.timestamp;
				final long age = currentTimestamp - loadedTimestamp;
				// Example: with a maximum age of 86400000 and a file saved 90000000 ms ago, the
				// age exceeds the limit and the playlist is stale. A negative age, meaning a
				// timestamp in the future, is stale as well.
				if (expirationTimestamp > 0L && (age < 0L || age > expirationTimestamp)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
			} catch (FileNotFoundException eno) {
				exitStatus = PlaylistStatus.NOT_FOUND;
				setStatus(exitStatus);
				return playlist;
			} catch (IOException eio) {
				eio.printStackTrace();
				exitStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(exitStatus);
				return playlist;
			}
			setStatus(PlaylistStatus.FRESH);
			// Reached only after a successful, fresh load. AudioService is told before the loaded
			// broadcast goes out.
			AudioService.onPlaylistLoaded(playlist);
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Save the playlist to persistent storage.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (null == loader) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException eio) {
			eio.printStackTrace();
		}

		// Reached only when save threw an exception.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
		if (null != playlist) {
			Intent i = new Intent();
			i.setAction(ACTION_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);

			// The playlist becomes current before the broadcast, so receivers that call
			// getCurrentPlaylist see it.
			setCurrentPlaylist(playlist);
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (null != playlist) {
			Intent i = new Intent();
			i.setAction(ACTION_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);

			setCurrentPlaylist(playlist);
			i.putExtra(PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		Intent i = new Intent();
		i.setAction(ACTION_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		// At this point the status is STALE, NOT_FOUND or ERROR_LOADING.
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(i);
	}

	private void broadcastError(final String filename, final String id) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Receivers tell the cause apart by this status, since every failure shares one action.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
