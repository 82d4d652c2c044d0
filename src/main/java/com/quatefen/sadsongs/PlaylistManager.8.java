/*
 * Background IntentService that loads, expands and saves a playlist one request at a time,
 * reporting each outcome as a local broadcast. The intent's action picks the branch in
 * onHandleIntent; load and expand replace the static currentPlaylist, which later expand and save
 * requests read. Each status change goes through setStatus, which keeps it in a volatile field and
 * also commits it to private SharedPreferences, so readStatus and the isX helpers can query it
 * from other components. A cancel intent is acted on in onStartCommand on the main thread,
 * flagging the loader and expander that the worker thread checks once its current step returns.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a
 * separate handler thread.
 */
public class PlaylistManager extends IntentService {

	/**
	 * Action strings select the branch in onHandleIntent; CANCEL is also checked earlier in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.quatefen.sadsongs.Audioplayer_1591324313_78476e09e4.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.quatefen.sadsongs.Audioplayer_1591324313_78476e09e4.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.quatefen.sadsongs.Audioplayer_1591324313_78476e09e4.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.quatefen.sadsongs.Audioplayer_1591324313_78476e09e4.PlaylistManager.action.CANCEL";

	/**
	 * Broadcasts go through the LocalBroadcastManager; ERROR and PLAYLIST_NOT_LOADED carry the
	 * current status name in EXTRA_STATUS.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.quatefen.sadsongs.Audioplayer_1591324313_78476e09e4.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quatefen.sadsongs.Audioplayer_1591324313_78476e09e4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.quatefen.sadsongs.Audioplayer_1591324313_78476e09e4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.quatefen.sadsongs.Audioplayer_1591324313_78476e09e4.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.quatefen.sadsongs.Audioplayer_1591324313_78476e09e4.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFERENCES_NAME = "com.quatefen.sadsongs.Audioplayer_1591324313_78476e09e4.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Used when a load intent has no max-age extra: 86,400,000 ms is 24 hours.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written by the worker thread and read from onDestroy on the main thread, hence volatile,
	 * like loader, expander and cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance: expand and save act on whatever the last
	 * load, expansion or setCurrentPlaylist stored.
	 */
	private static Playlist currentPlaylist;

	public PlaylistManager() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super("Audioplayer_1591324313_78476e09e4_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so any saved timestamp is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast
		// has a manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, loader wraps the playlist being written, so it is left alone; otherwise a
		// pending or running load is cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}

		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancelExpanding();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Committed first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);

				if(filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
					// Checked only after loadPlaylist returns: a cancel that arrives mid-load
					// discards any playlist it built and reports CANCELLED_LOADING through an
					// error broadcast.
					if(cancelled || (loader != null && loader.isCancelled())
									|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							//noinspection AssignmentToStaticFieldFromInstanceMethod
							currentPlaylist = loadedPlaylist;

							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							// Sent after currentPlaylist is replaced, so a receiver calling
							// getCurrentPlaylist sees the loaded playlist.
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Carries whatever loadPlaylist left behind: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// A null or empty filename skips loading and reports ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Read once, so the rest of this branch works on one playlist even if
				// setCurrentPlaylist runs meanwhile.
				Playlist expandPlaylist = currentPlaylist;
				if(expandPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String originalPlaylistId = expandPlaylist.id;
				Playlist newPlaylist = null;
				// All four extras must name string-array resources; the arrays are passed to
				// addItems side by side.
				final int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename is null, which passes the empty-string test, so savePlaylist
				// is still called and reports ERROR_SAVING.
				final boolean callSavePlaylist = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// A cancel received before this point stops the expansion before an expander is
				// created.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandPlaylist.id);
					return;
				}
				else if(expandPlaylist != null) {
					Resources resources = getResources();
					if(resources != null) {
						// Kept in the field so onStartCommand and onDestroy can cancel it while
						// addItems or build runs.
						expander = new Playlist.PlaylistExpander(expandPlaylist.id, expandPlaylist.name);

						if(expander != null) {
							String[] tmpItemFilenames = resources.getStringArray(filenamesResId);
							String[] tmpItemTitles = resources.getStringArray(titlesResId);
							String[] tmpItemDescriptions = resources.getStringArray(descriptionsResId);
							String[] tmpItemTrackTypes = resources.getStringArray(trackTypesResId);

							// The constructor took the original's id and name; the other metadata
							// is copied here before the resource items are added.
							expander.title = expandPlaylist.title;
							expander.author = expandPlaylist.author;
							expander.description = expandPlaylist.description;
							expander.imageName = expandPlaylist.imageName;
							newPlaylist = expander.addItems(tmpItemFilenames, tmpItemTitles, tmpItemDescriptions, tmpItemTrackTypes).build();
						}
					}
				}

				// A cancel during addItems or build reports the original id, and currentPlaylist
				// keeps the unexpanded playlist.
				if((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}

				if(newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Receives the expanded playlist, before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(newPlaylist);

					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						//noinspection AssignmentToStaticFieldFromInstanceMethod
						currentPlaylist = newPlaylist;

						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving follows the expanded broadcast, so status moves on from EXPANDED to
					// SAVING, then SAVED or ERROR_SAVING.
					if (callSavePlaylist) {
						savePlaylist(newPlaylist, saveFilename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves the static currentPlaylist; a null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();

			// Runs on the main thread before the intent is queued, so a cancel reaches the running
			// load or expansion without waiting behind it.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}

				if(expander != null) {
					expander.cancelExpanding();
				}

				// Stops the service whatever is still queued, which leads to onDestroy.
				stopSelf();
			}
		}

		// Every intent, cancels included, is passed on and queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reuses the loader field to wrap the playlist, which is why onDestroy does not cancel it
	 * while SAVING.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if((playlistToSave == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlistToSave);
		if(loader == null) {
			return;
		}

		try {
			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			broadcastPlaylistSaved(filename);
		}
		catch(IOException ioex) {
			ioex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Reads the status field, so it must follow setStatus; filename and id are added only when
	 * non-null, e.g. expanding with no current playlist sends only ERROR_EXPANDING.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit() writes synchronously, so readStatus from another component sees the new value once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(STATUS_KEY, newStatus);
	}

	/**
	 * Returns null on cancel, failure, a stale file, a missing file or an IOException; status
	 * records which, except a plain cancel, which leaves LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist loadedPlaylist = null;
		long loadTimestampMilliseconds;

		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before loading, so the time the load takes does not count toward the age.
				long nowMilliseconds = System.currentTimeMillis();
				loader.load(this, filename);

				if(loader.isCancelled() || loader.hasFailed()) {
					if(loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				loadTimestampMilliseconds = loader.timestamp;
				long playlistAgeMilliseconds = nowMilliseconds - loadTimestampMilliseconds;

				// With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, the age exceeds
				// it and status becomes STALE; a timestamp in the future gives a negative age,
				// also STALE.
				if((maxAgeMilliseconds > 0L) && ((playlistAgeMilliseconds < 0L) ||
												 (playlistAgeMilliseconds > maxAgeMilliseconds))) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					// AudioService is told here, before onHandleIntent checks for cancellation.
					loadedPlaylist = loader.getPlaylist(this);

					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
			}
			catch(FileNotFoundException fnfex) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			}
			catch(IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return loadedPlaylist;
	}

	private void putStatus(String key, PlaylistStatus statusValue) {
		// Same preferences file and key that readStatus reads.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, statusValue.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		String statusValue = PlaylistStatus.UNKNOWN.name();
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if((prefs != null) && prefs.contains(STATUS_KEY)) {
			statusValue = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
		}

		return PlaylistStatus.valueOf(statusValue);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		boolean answer = (readStatus == PlaylistStatus.LOADING) || (readStatus == PlaylistStatus.EXPANDING);
		return answer;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		boolean answer = (readStatus == PlaylistStatus.SAVING) || (readStatus == PlaylistStatus.EXPANDING);
		return answer;
	}

	/**
	 * PREFERENCES_NAME followed by a dot.
	 */
	public static String getPreferencesPrefix() {
		return "com.quatefen.sadsongs.Audioplayer_1591324313_78476e09e4.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the playlist that later expand and save requests act on.
	 */
	static void setCurrentPlaylist(Playlist currPlaylist) {
		currentPlaylist = currPlaylist;
	}
}
