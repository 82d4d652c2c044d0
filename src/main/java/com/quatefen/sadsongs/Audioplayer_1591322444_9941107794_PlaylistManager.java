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
 * An {@link IntentService} subclass for loading, expanding and saving
 * playlists in a background thread.
 * @see IntentService
 */
public class Audioplayer_1591322444_9941107794_PlaylistManager extends IntentService {
	/** The action used to load a playlist. */
	public static final String ACTION_LOAD = "com.quatefen.sadsongs.Audioplayer_1591322444_9941107794.PlaylistManager.action.LOAD";

	/** The action used to save a playlist. */
	public static final String ACTION_SAVE = "com.quatefen.sadsongs.Audioplayer_1591322444_9941107794.PlaylistManager.action.SAVE";

	/** The action used to expand a playlist. */
	public static final String ACTION_EXPAND = "com.quatefen.sadsongs.Audioplayer_1591322444_9941107794.PlaylistManager.action.EXPAND";

	/** The action used to cancel loading or expanding a playlist. */
	public static final String ACTION_CANCEL = "com.quatefen.sadsongs.Audioplayer_1591322444_9941107794.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys use a shorter prefix than the actions. Senders and readers must use these same
	 * constants, or the extras read back as their defaults.
	 */
	private static final String EXTRA_FILENAME = "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * These are local broadcast actions. Every broadcast built below also adds CATEGORY_DEFAULT.
	 */
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.quatefen.sadsongs.Audioplayer_1591322444_9941107794.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_MANAGER_ERROR_BROADCAST_ACTION = "com.quatefen.sadsongs.Audioplayer_1591322444_9941107794.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.quatefen.sadsongs.Audioplayer_1591322444_9941107794.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.quatefen.sadsongs.Audioplayer_1591322444_9941107794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.quatefen.sadsongs.Audioplayer_1591322444_9941107794.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** The shared preferences key of the status. */
	private static final String STATUS = "STATUS";

	/** The current playlist. */
	private static Playlist currentPlaylist;

	// The status of the playlist. This should always be the same as
	// the STATUS value in the shared preferences.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The PlaylistLoader
	private volatile Playlist.PlaylistLoader loader;

	// The PlaylistExpander
	private volatile Playlist.PlaylistExpander expander;

	// Whether loading or expanding has been cancelled
	private volatile boolean cancelled;

	// The LocalBroadcastManager
	private LocalBroadcastManager broadcastManager;

	/**
	 * Constructs a new PlaylistManager.
	 */
	public Audioplayer_1591322444_9941107794_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1591322444_9941107794_PlaylistManager");
	}

	/**
	 * Creates an intent to load a playlist with the given filename.
	 * @param	context		The context.
	 * @param	filename	The playlist filename.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(Audioplayer_1591322444_9941107794_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1591322444_9941107794_PlaylistManager.class);
		intent.putExtra(Audioplayer_1591322444_9941107794_PlaylistManager.EXTRA_FILENAME, filename);
		// Open, do not expire
		intent.putExtra(Audioplayer_1591322444_9941107794_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		// A zero max age makes loadPlaylist skip the staleness check, so the file is read whatever
		// its last download time. An intent without this extra gets one day (86400000 ms) instead.
		return intent;
	}

	/**
	 * Loads a playlist.
	 * @param	filename		The playlist filename.
	 * @param	maxAgeMillis	The maximum number of milliseconds for the last downloaded timestamp.
	 * @return	The Playlist.
	 * @see		Playlist.PlaylistLoader#isCancelled()
	 * @see		Playlist.PlaylistLoader#hasFailed()
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Stays null when the file is stale, missing, unreadable, cancelled or failed. The status
		// set below records which.
		Playlist playlist = null;

		// Kept in a field so onStartCommand and onDestroy can cancel a load in progress.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading the header, so time spent reading does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();
				loader.readHeader(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// Example: with maxAgeMillis 86400000 and a last download 90000000 ms ago, the
					// playlist is stale. A negative difference means the stored time is later than
					// now, and that also counts as stale.
					final long millisSinceLastDownloaded = now - loader.lastDownloadedMillis;
					if ((maxAgeMillis > 0)
						&& ((millisSinceLastDownloaded < 0) || (millisSinceLastDownloaded > maxAgeMillis))) {
						// The playlist stays null, so the caller broadcasts not-loaded with status
						// STALE.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Gets the current loading/saving status. This is stored in shared
	 * preferences.
	 * @param	context		The context.
	 * @return	The PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been saved.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// This must be the same preferences file name that saveStatus writes.
		final SharedPreferences preferences = context.getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591322444_9941107794.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS)) {
				// valueOf throws IllegalArgumentException if the stored string is not a constant
				// name. Renaming a PlaylistStatus constant therefore breaks reading previously
				// saved values.
				status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * This is the prefix shared by the actions and broadcast actions, trailing dot included. For
	 * example, ACTION_LOAD is this prefix plus "action.LOAD".
	 */
	public static String getPackagePrefix() {
		return "com.quatefen.sadsongs.Audioplayer_1591322444_9941107794.PlaylistManager.";
	}

	/**
	 * Sets the current playlist.
	 * @param	playlist	The Playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so the value is shared with callers outside the service and outlives each
		// service instance.
		currentPlaylist = playlist;
	}

	/**
	 * All status changes go through here, so the field and the stored value stay equal for
	 * readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	/**
	 * Save status to shared preferences
	 * @param	key		The key.
	 * @param	status	The PlaylistStatus.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591322444_9941107794.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the status is stored before the next step
				// runs.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error.
	 * @param	filename	The filename.
	 * @param	playlistId	The playlist ID.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_ERROR_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field as it is now, so setStatus must be called before broadcastError.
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
	 * Broadcasts that a playlist has been saved.
	 * @param	filename	The filename being saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Save the playlist.
	 * @param	playlist	The playlist.
	 * @param	filename	The filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, fails without writing anything.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field; onDestroy checks for SAVING so that it does not cancel this
			// write.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.writePlaylist(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Gets the current playlist.
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Gets whether a playlist is being expanded.
	 * @param	context		The context.
	 * @return	Whether a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Gets whether a playlist is being loaded or expanded.
	 * @param	context		The context.
	 * @return	Whether a playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Gets whether a playlist is being saved or expanded.
	 * @param	context		The context.
	 * @return	Whether a playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Do not cancel the loader while saving
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are handled one at a time on the worker thread. ACTION_CANCEL needs no work here
		// because onStartCommand already acted on it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (86400000 ms) when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load the playlist
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked before the result. A playlist that was read before
					// the cancel is still reported as CANCELLED_LOADING, even though AudioService
					// has already been told of it.
					if (cancelled
						|| ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Notify that playlist is loaded
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// Notify that playlist is not loaded
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Set before checking currentPlaylist, so isExpanding is true for the whole
				// attempt.
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the playlist
				final String playlistId;
				Playlist newPlaylist = null;

				// Use the current playlist
				if (currentPlaylist != null) {
					final Resources resources;

					final int filesResourceId;
					final int titlesResourceId;
					final int descriptionsResourceId;
					final int trackTypesResourceId;

					final boolean saveAfterExpanding;
					final String filename;

					playlistId = currentPlaylist.id;

					// A missing extra gives ID 0, which is not a valid resource ID; getStringArray
					// then throws Resources.NotFoundException.
					filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);

					// An empty filename turns saving off. A null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = ("".equals(filename)
											? false
											: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if ((currentPlaylist == null)
						|| ((resources = getResources()) == null)) {
						newPlaylist = null;
					} else {
						// Get the files, titles, descriptions and track types
						// from resources
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResourceId);
							final String[] titles = resources.getStringArray(titlesResourceId);
							final String[] descriptions = resources.getStringArray(descriptionsResourceId);
							final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

							// Set properties of the existing playlist to copy
							expander.author = currentPlaylist.author;
							expander.category = currentPlaylist.category;
							expander.description = currentPlaylist.description;
							expander.imageUrl = currentPlaylist.imageUrl;

							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}

					// A cancel that arrives during expansion wins over a built playlist.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist; currentPlaylist is replaced only below.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							// Notify that playlist was expanded
							final Intent broadcastintent = new Intent();
							broadcastintent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
							broadcastintent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers that call
							// getCurrentPlaylist see the expanded playlist.
							currentPlaylist = newPlaylist;
							broadcastintent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastintent);
						}

						// Save the playlist if asked to do so
						if (saveAfterExpanding) {
							// Status moves on from EXPANDED to SAVING, then to SAVED or
							// ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// With no current playlist, savePlaylist changes this status to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// Save the current playlist
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Broadcasts that a playlist was loaded.
	 * @param	filename	The filename being loaded.
	 * @param	playlist	The playlist.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before the broadcast, so receivers see the new playlist as current.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcasts that a playlist was not loaded.
	 * @param	filename	The filename being loaded.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why the playlist was not loaded, for example STALE or
		// NOT_FOUND.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expansion that is still running.
		boolean cancel = false;
		if (intent != null) {
			final String action = intent.getAction();
			cancel = Audioplayer_1591322444_9941107794_PlaylistManager.ACTION_CANCEL.equals(action);
		}

		// Update cancelled state and cancel loader or expander
		if (cancel) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		// The cancel intent is still queued here; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
