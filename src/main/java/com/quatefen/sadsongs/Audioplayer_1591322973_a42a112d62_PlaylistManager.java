/*
 * Runs playlist load, expand and save requests one at a time on a background thread and reports
 * each outcome as a local broadcast. A load reads a playlist file through Playlist.PlaylistLoader,
 * and an expand adds tracks from string-array resources through Playlist.PlaylistExpander. Both
 * keep their result in the static currentPlaylist, which a later expand or save then uses, so a
 * load is expected before either. Every status change is written to private SharedPreferences, so
 * other components can read the status through the static helpers without binding to the service.
 * A cancel request is handled on the calling thread by setting flags that the worker checks.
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

public class Audioplayer_1591322973_a42a112d62_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.quatefen.sadsongs.Audioplayer_1591322973_a42a112d62.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.quatefen.sadsongs.Audioplayer_1591322973_a42a112d62.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.quatefen.sadsongs.Audioplayer_1591322973_a42a112d62.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.quatefen.sadsongs.Audioplayer_1591322973_a42a112d62.PlaylistManager.action.CANCEL";

	public static final String ACTION_PLAYLIST_LOADED = "com.quatefen.sadsongs.Audioplayer_1591322973_a42a112d62.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.quatefen.sadsongs.Audioplayer_1591322973_a42a112d62.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.quatefen.sadsongs.Audioplayer_1591322973_a42a112d62.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.quatefen.sadsongs.Audioplayer_1591322973_a42a112d62.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.quatefen.sadsongs.Audioplayer_1591322973_a42a112d62.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix than the action names, and getActionPrefix matches only the
	 * action names.
	 */
	private static final String EXTRA_PREFIX = "com.quatefen.sadsongs.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String SHARED_PREFS_FILENAME = "com.quatefen.sadsongs.Audioplayer_1591322973_a42a112d62.PlaylistManager";

	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000); a load uses it only when the intent carries
	 * no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so the playlist outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * These fields are volatile because the main thread reads or sets them in onStartCommand and
	 * onDestroy while the worker thread writes them in onHandleIntent.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	public Audioplayer_1591322973_a42a112d62_PlaylistManager() {
		super("Audioplayer_1591322973_a42a112d62_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591322973_a42a112d62_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "com.quatefen.sadsongs.Audioplayer_1591322973_a42a112d62.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel the playlist loader or expander if active.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A negative value also turns off the age check, because loadPlaylist treats any
				// max age of 0 or less as no limit.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// Status is set before each broadcastError call because the error intent carries
				// the current status name.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Now broadcast the playlist if it was loaded, otherwise send an error notification.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent intentLoaded = new Intent();
							intentLoaded.setAction(ACTION_PLAYLIST_LOADED);
							intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intentLoaded.putExtra(EXTRA_FILENAME, filename);
							intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(intentLoaded);
						}
					} else {
						final Intent intentNotLoaded = new Intent();
						intentNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
						intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist left, for example STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing loaded.
						intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
						intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(intentNotLoaded);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Get the current playlist and expansion parameters.
				final Playlist currentPlaylistToExpand = currentPlaylist;
				if (currentPlaylistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String currentPlaylistId = currentPlaylistToExpand.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the save. A null filename still lets the save
					// run, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;

					// Expand the playlist.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistToExpand.id);
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylistToExpand.id, currentPlaylistToExpand.name);
							if (playlistExpander != null) {
								final String[] mediaFiles = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander expander = playlistExpander;
								// These fields are copied from the current playlist so that the
								// expanded playlist keeps its hash, source, tags and art. Only the
								// tracks come from the four parallel resource arrays.
								expander.hash = currentPlaylistToExpand.hash;
								expander.source = currentPlaylistToExpand.source;
								expander.tags = currentPlaylistToExpand.tags;
								expander.art = currentPlaylistToExpand.art;
								playlist = expander.addTracks(mediaFiles, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Now broadcast the expanded playlist if it was expanded, otherwise send an error notification.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent intentExpanded = new Intent();
							intentExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intentExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(intentExpanded);
						}

						// The save runs after the expanded broadcast, so receivers get both
						// PLAYLIST_EXPANDED and then PLAYLIST_SAVED or an error for the same
						// playlist.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this intent is handled, which may be
				// an expanded playlist from an earlier EXPAND.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing - it's handled by onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService queues intents and handles them one after another, so a cancel is
			// acted on here, on the main thread, before it is queued. It does not wait behind the
			// load or expand it is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				// The flag stays set for the life of this service instance, so any later load or
				// expand handled by it is reported as cancelled.
				cancelled = true;

				// Signal the loader to cancel, if present.
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// Cancel the playlist expander, if present.
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, final long maxAgeMillisecs) {
		// Try to load the playlist from the given file.
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Determine the playlist age.
				final long currentTimeMillisecs = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// When the loader was cancelled, the status stays LOADING and null is returned,
				// and the caller then sees isCancelled.
				if (playlistLoader.isCancelled()) {
					// Do nothing - loader was cancelled.
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					final long ageMillisecs = currentTimeMillisecs - playlistLoader.timestamp;

					// Load the playlist only if it's not too old (if we have a max age specified).
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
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

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to the ERROR_SAVING path
		// below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Try to save the playlist to the given file.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Only success returns early. Every other path, including a write failure, ends at
				// the error status and broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always included, while the filename and playlist id are added only
		// when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void storeStatus(final String key, final PlaylistStatus status) {
		// Uses the same preferences file that getStoredStatus reads, so the stored value is
		// visible to other components in the app.
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a later getStoredStatus
				// call sees the new value.
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStoredStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		// Without a stored value, the result is UNKNOWN.
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These checks read the persisted status, not the instance field, so they work from any
	 * ContextWrapper, even when no service instance is running.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
