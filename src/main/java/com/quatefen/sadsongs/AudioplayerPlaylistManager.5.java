package com.quatefen.sadsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages the playlist. Handles loading, expanding and saving the playlist and
 * keeps the status of these operations in the shared preferences.
 */
public class AudioplayerPlaylistManager extends IntentService {
	/** Prefix of the names used by this class. */
	private static final String PREFS_NAME_PREFIX = "com.quatefen.sadsongs.Audioplayer_1591324395_7ff3a23b86.PlaylistManager.";

	/** Name of the shared preferences used by this class. */
	private static final String PREFS_NAME = "com.quatefen.sadsongs.Audioplayer_1591324395_7ff3a23b86.PlaylistManager";

	/** preference key for the status value. */
	public static final String PREFS_STATUS = "STATUS";
	/** Prefix of the action names. */
	public static final String ACTION_BASE = "com.quatefen.sadsongs.Audioplayer_1591324395_7ff3a23b86.PlaylistManager.";

	/** Action to load a new playlist. */
	public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	/** Action to save the current playlist to storage. */
	public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	/** Action to expand the current playlist. */
	public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	/** Action to cancel the current operation. */
	public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	/** Extra string containing the filename. */
	public static final String EXTRA_FILENAME = "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";

	/** Extra string containing the playlist Id. */
	public static final String EXTRA_PLAYLIST_ID = "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";

	/** Extra int containing the resource ID of the array of file names. */
	public static final String EXTRA_FILES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";

	/** Extra int containing the resource ID of the array of titles. */
	public static final String EXTRA_TITLES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";

	/** Extra int containing the resource ID of the array of descriptions. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Extra int containing the resource ID of the array of track types. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Extra boolean to save playlist after expanding. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Extra to indicate maximum age, in milliseconds. */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Extra to indicate Status. */
	public static final String EXTRA_STATUS = "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";

	/** Action base string. */
	public static final String BROADCAST_BASE = PREFS_NAME_PREFIX + "broadcast.";
	/**
	 * Action string signalling that a playlist was loaded. The filename and the
	 * playlist ID of the loaded playlist are provided in the extras.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	/**
	 * Action string signalling that a playlist was not loaded. The status and
	 * the filename are provided in the extras.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE
			+ "PLAYLIST_NOT_LOADED";
	/** Action string signalling that a playlist was saved. */
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	/** Action string signalling that a playlist was expanded. */
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE
			+ "PLAYLIST_EXPANDED";
	/** Action string signalling an error. */
	static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	/** Default maximum age of a saved playlist. */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	/** Loader used for loading and saving. */
	private volatile Playlist.PlaylistLoader loader;
	/** Expander, if expansion is in progress. */
	private volatile Playlist.PlaylistExpander expander;
	/** The playlist. */
	private static Playlist loadedPlaylist;
	/** Enumerated status of playlist. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Whether loading or expanding was cancelled. */
	private volatile boolean cancelled;
	/** Broadcast Manager. */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates a new PlaylistManager.
	 */
	public AudioplayerPlaylistManager() {
		// The name labels the single worker thread; IntentService handles queued intents on it one
		// at a time, in arrival order.
		super("Audioplayer_1591324395_7ff3a23b86_PlaylistManager");
	}

	/**
	 * Create an intent to load a new playlist.
	 * 
	 * @param context
	 *            application context
	 * @param filename
	 *            non-null, non-empty filename for new playlist
	 * @return intent to load new playlist
	 */
	static Intent newLoadIntent(Context context, String filename) {
		// Built with this class as the component, so the intent only starts this service.
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the age check off. Without this extra, onHandleIntent falls back to
		// DEFAULT_MAX_AGE_MILLISECS, one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load the specified playlist
	 * 
	 * @param filename
	 *            filename
	 * @param maxAgeMillisecs
	 *            maximum age of the saved playlist; no limit if not positive
	 * @return loaded playlist, or null if not loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		// Stays null when the file is empty, too old, missing or unreadable, or when loading is
		// cancelled; only the status tells these cases apart.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Read before open() so the time spent opening the file does not add to the
				// playlist's age.
				final long now = System.currentTimeMillis();
				loader.open(this, filename);

				// A cancelled load sets no status here, so the status left by the caller (LOADING)
				// remains. An empty load sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isEmpty()) {
					// Age check example: with maxAgeMillisecs 86,400,000 (one day), a playlist
					// saved 25 hours ago gives pastTime 90,000,000, so it is STALE and not read. A
					// timestamp in the future gives a negative pastTime and is also STALE.
					final long pastTime = now - loader.timestamp;
					if (maxAgeMillisecs > 0 && !(pastTime >= 0 && pastTime <= maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Runs after the status is saved, so anything reading the status while
						// handling the report sees FRESH.
						AudioService.reportPlaylistLoaded(playlist);
					}
				} else if (loader.isEmpty()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException fne) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Read the saved status from preferences.
	 * 
	 * @param context
	 *            context for accessing preferences
	 * @return the saved status
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// The status lives in shared preferences so other components can read it with only a
		// context.
		PlaylistStatus value = PlaylistStatus.UNKNOWN;

		final SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		// Without a stored value the result is UNKNOWN. valueOf throws IllegalArgumentException if
		// the stored string is not a PlaylistStatus name.
		if (sharedPrefs != null && sharedPrefs.contains(PREFS_STATUS)) {
			value = PlaylistStatus.valueOf(sharedPrefs.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return value;
	}

	/**
	 * @return preferences name prefix.
	 */
	public static String getPrefix() {
		return PREFS_NAME_PREFIX;
	}

	/**
	 * @param playlist
	 *            new selected playlist
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		AudioplayerPlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * Save specified playlist into specified file.
	 * 
	 * @param specificPlaylist
	 *            playlist to be saved
	 * @param targetFilename
	 *            filename to save the playlist in
	 */
	private void savePlaylist(final Playlist specificPlaylist, final String targetFilename) {
		// A null playlist, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING.
		if (specificPlaylist != null && targetFilename != null && !"".equals(targetFilename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(specificPlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.writePlaylist(this, targetFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(targetFilename);
				return;
			} catch (final IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// Also reached when the write throws IOException; a successful save returns before this.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(targetFilename, null);
	}

	/**
	 * Set the new status of this playlist and save it to prefs.
	 * 
	 * @param newStatus
	 *            playlist's new status
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads it. Callers therefore set the status
		// before broadcasting an error.
		status = newStatus;
		saveStatus(PREFS_STATUS, newStatus);
	}

	/**
	 * Broadcast a signal that the playlist has been saved.
	 * 
	 * @param savedFilename
	 *            saved filename
	 */
	private void broadcastPlaylistSaved(final String savedFilename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, savedFilename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Save the specified status to prefs.
	 * 
	 * @param key
	 *            key to update
	 * @param value
	 *            value to save
	 */
	private void saveStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so readStatus already sees the new value when a
				// following broadcast is received.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast error.
	 * 
	 * @param filename
	 *            filename associated with error, if any
	 * @param playlistId
	 *            playlist id associated with error, if any.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the cause only from this status name, e.g. CANCELLED_LOADING or
		// ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return current playlist or null if none
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Return whether playlist is currently being expanded.
	 * 
	 * @param context
	 *            context for accessing preferences
	 * @return true if is expanding
	 */
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus((ContextWrapper) context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return whether playlist is currently being loaded.
	 * 
	 * @param context
	 *            context for accessing preferences
	 * @return true if is loading
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, because an expand may end
		// with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return whether playlist is currently being saved.
	 * 
	 * @param context
	 *            context for accessing preferences
	 * @return true if is saving
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus((ContextWrapper) context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager. onCreate runs before any intent is handled,
		// so it is set by then.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing is left alone while saving; an expander that is expanding or
		// building is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isExpanding() || expander.isBuilding())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	// The IntentService calls this method from the default worker thread with
	// the intent that started the service. When this method returns, IntentService
	// stops the service, as appropriate.
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before validation so isLoading reports true while this intent is handled.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// load the playlist from the file
				final Playlist specificPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				// The cancel flags are set from onStartCommand on the main thread, which is why
				// these fields are volatile.
				if (cancelled || loader != null && loader.isCancelled() || expander != null
						&& expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (specificPlaylist != null) {
					if (specificPlaylist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so receivers
						// calling getLoadedPlaylist get the new one.
						AudioplayerPlaylistManager.loadedPlaylist = specificPlaylist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, specificPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is STALE, NOT_FOUND or ERROR_LOADING, the last also when the file
					// was empty.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else {
				if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					// Expansion starts from the static loaded playlist, not from the intent. If
					// none is loaded, the result is ERROR_EXPANDING with no playlist id.
					final Playlist startingPlaylist = loadedPlaylist;
					String filename = null;
					if (startingPlaylist != null) {
						String startingPlaylistId = startingPlaylist.id;
						// All four resource IDs must be supplied: 0 is not a valid resource ID,
						// and getStringArray throws Resources.NotFoundException for it.
						int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descriptionsResId = intent
								.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
								0);
						filename = intent.getStringExtra(EXTRA_FILENAME);
						// An empty filename turns saving off. A null filename with the flag set
						// still calls savePlaylist, which reports ERROR_SAVING.
						boolean saveAfterExpanding = !"".equals(filename)
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

						Playlist expandedPlaylist = null;
						// A cancel that arrives before expansion starts skips the expander
						// altogether.
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, startingPlaylist.id);
							return;
						} else if (startingPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(startingPlaylist.id,
										startingPlaylist.name);
								if (expander != null) {
									final String[] filenames = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources
											.getStringArray(descriptionsResId);
									final String[] trackTypes = resources
											.getStringArray(trackTypesResId);
									// The expanded playlist keeps the origin, mode, kind and
									// options of the one it was expanded from.
									expander.origin = startingPlaylist.origin;
									expander.mode = startingPlaylist.mode;
									expander.kind = startingPlaylist.kind;
									expander.options = startingPlaylist.options;
									expandedPlaylist = expander.expand(filenames, titles, descriptions,
											trackTypes).build();
								}
							}
						}
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, startingPlaylistId);
						} else {
							if (expandedPlaylist != null) {
								setStatus(PlaylistStatus.EXPANDED);
								// The service gets the expanded playlist; receivers of the
								// broadcast get the expanded playlist's id.
								AudioService.reportPlaylistExpanded(expandedPlaylist);

								if (expandedPlaylist != null) {
									final Intent expandedIntent = new Intent();
									expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
									expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
									loadedPlaylist = expandedPlaylist;
									expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
											expandedPlaylist.id);
									broadcastManager.sendBroadcast(expandedIntent);
								}

								// Saving follows the EXPANDED broadcast, so the status then moves
								// on to SAVING and then SAVED or ERROR_SAVING.
								if (saveAfterExpanding) {
									savePlaylist(expandedPlaylist, filename);
								}
							} else {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, startingPlaylistId);
							}
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else {
					if (ACTION_SAVE.equals(action)) {
						setStatus(PlaylistStatus.SAVING);
						// Saves whatever playlist is currently held in the static field, loaded or
						// expanded.
						final Playlist playlistToSave = loadedPlaylist;
						final String filename = intent.getStringExtra(EXTRA_FILENAME);
						savePlaylist(playlistToSave, filename);
					} else {
						if (ACTION_CANCEL.equals(action)) {
							// cancelling is handled in onStartCommand
						}
					}
				}
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// runs on the main thread, while the operations run on the IntentService worker thread
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread while an earlier intent may still be running on the
				// worker thread. The flags make that work stop early.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any expander that is
				// still running.
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
