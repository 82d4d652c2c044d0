/*
 * Loads, expands and saves playlists on an IntentService worker thread, and reports each outcome
 * to local receivers through LocalBroadcastManager. Each step records a PlaylistStatus twice: in
 * the volatile status field, and in private SharedPreferences, where the static getStatus helpers
 * read it from outside the service. The static currentPlaylist holds the last loaded or expanded
 * playlist, and EXPAND and SAVE both work from it. So a successful LOAD (or setCurrentPlaylist)
 * must come first, or those actions end in an error status. Cancellation arrives through
 * onStartCommand on the main thread and sets flags that the worker checks after a load or
 * expansion returns.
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
 * IntentService hands queued intents to onHandleIntent one at a time, in arrival order, on a
 * single worker thread, so a LOAD, EXPAND and SAVE never overlap within one instance.
 */
public class Audioplayer_1591322861_9330b95abf_PlaylistManager extends IntentService {

    // Prefix of the Intent actions handled and broadcast by the service.
    private static final String ACTION_PREFIX = "com.quatefen.sadsongs.Audioplayer_1591322861_9330b95abf.PlaylistManager.";

    // Service actions for the Intents fired to the service.
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Intent actions sent by the service to broadcast results back to any registered receivers.
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Intent extras passed to the service and sent back to the broadcast receivers.
    private static final String EXTRA_PREFIX = "com.quatefen.sadsongs.PlaylistManager.extra.";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Carries PlaylistStatus.name(), the same string form that putStatus stores in the
     * preferences.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // Name of the preferences that hold the service status.
    private static final String PREFS_NAME = "com.quatefen.sadsongs.Audioplayer_1591322861_9330b95abf.PlaylistManager";

	/**
	 * Set in onCreate, so every broadcast helper depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, read and cancel the
     * loader while the worker thread may be using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the stored preference for this instance; broadcastError and the NOT_LOADED broadcast
     * report its current name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by a CANCEL intent in onStartCommand; LOAD checks it after loading, and
     * EXPAND checks it before building.
     */
    private volatile boolean cancelled;

	public Audioplayer_1591322861_9330b95abf_PlaylistManager() {
		// The name is passed to IntentService for its worker thread.
		super("Audioplayer_1591322861_9330b95abf_PlaylistManager");
	}

	// The last loaded or expanded playlist, shared across service instances.
	private static Playlist currentPlaylist;

	/**
	 * Creates an Intent to load a playlist from a file.
	 *
	 * @param context  the current context.
	 * @param filename the name of the file to load.
	 * @return the Intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Targets this service class explicitly, so the intent reaches it without intent-filter
		// matching.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1591322861_9330b95abf_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check in loadPlaylist, so this helper's loads
		// ignore file age; the 24-hour default applies only when the extra is absent.
		long ms = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, ms);
		return intent;
	}

    /**
     * Given a filename, this function will load that file as a Playlist object.
     *
     * @param filename
     *            The name of the file to load.
     * @param maxAgeMilliSecs
     *            The maximum age of the file; 0 or less disables the check.
     * @return
     *            The playlist, if loading was successful, otherwise null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        // Stored in the field rather than a local so that a CANCEL or onDestroy arriving mid-load
        // can mark this loader cancelled.
        playlistLoader = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (playlistLoader != null) {

            try {
                // When are we performing our check to see if the playlist is stale?
                long now = System.currentTimeMillis();

                // Point the loader at the file.
            	playlistLoader.open(this, filename);
                // A loader that was cancelled leaves the playlist null and the status as it was;
                // one that failed while opening leaves the playlist null and sets ERROR_LOADING.
                if (!playlistLoader.isCancelled() &&
                    !playlistLoader.hasError()) {

                    // If the age of the file is greater than the specified max age,
                    // we don't load it.
                    //
                    // We only perform the check if maxAge is more than 0 milliseconds.
                    long age = now - playlistLoader.timestamp;
                    // Example: with a max age of 86,400,000 ms and a file stamped 90,000,000 ms
                    // before now, the age exceeds the limit, so the status becomes STALE and null
                    // is returned. A timestamp later than now gives a negative age and is also
                    // treated as stale.
                    if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The status becomes FRESH and AudioService is told before onHandleIntent
                        // decides whether to broadcast, so a late cancel can still overwrite FRESH
                        // with CANCELLED_LOADING.
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // This catch must come before IOException because FileNotFoundException is a
                // subclass of it; a missing file gets its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        // Null covers stale, missing, failed and cancelled loads; the caller tells these apart by
        // the status and the loader's flags.
        return playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code seed the playlist that a later EXPAND or SAVE will work from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Check status of Service so UI can react accordingly.
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is the answer whenever nothing has been stored yet, for example before the
        // service has ever run.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref =
                contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((sharedPref != null) &&
            sharedPref.contains("STATUS")) {
            String id = sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // The stored string always comes from putStatus via name(), so valueOf maps it back to
            // the same constant.
            status = PlaylistStatus.valueOf(id);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING also counts here, because an EXPAND with a filename and the save flag goes on to
     * call savePlaylist.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any intent is handled, because every broadcast in this class goes
		// through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is left alone so the write can finish; any other
        // reading or writing loader is marked CANCELLED directly through its state field.
        if ((status != PlaylistStatus.SAVING) &&
            (playlistLoader != null) &&
            (playlistLoader.isReading() ||
                    playlistLoader.isWriting())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
		// Only a running or pending expander is cancelled; a finished one is left as it is.
		if ((playlistExpander != null) &&
            (playlistExpander.isRunning() ||
                    playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent) {
		// A null intent is ignored, with no status change and no broadcast.
		if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // The status is set before the extras are read, so isLoadingOrExpanding reports
                // true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                // Playlists older than the maximum age (24 hours unless the caller
                // specifies it) are treated as stale.
                String filename =
						intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				// A missing or empty filename fails at once; broadcastError leaves out the
				// filename extra when it is null.
				if ((filename == null) ||
                    ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				} else {

					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is not broadcast and does not replace currentPlaylist. Because &&
                    // binds tighter than ||, the expander test works as one unit.
                    if (cancelled ||
                        (playlistLoader != null &&
                         playlistLoader.isCancelled()) ||
                        (playlistExpander != null) &&
                         playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is updated before sendBroadcast, so a receiver that
                            // calls getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING when loadPlaylist
                        // set one of them, letting receivers tell the reasons apart.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                   }
                }

            } else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Any missing resource-id extra becomes 0, which getStringArray cannot resolve, so
				// callers must supply all four ids.
				int expandedPlaylistFilesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int expandedPlaylistTitlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int expandedPlaylistDescriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int expandedPlaylistTrackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// Example: filename "" forces false whatever the flag says. A null filename passes
				// the flag through, but savePlaylist then rejects null with ERROR_SAVING.
				boolean saveAfterExpanding =
						("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist playlist = null;

                // Snapshots the static playlist so the id used in the error broadcasts stays the
                // same even if currentPlaylist changes meanwhile.
                Playlist originalPlaylist = currentPlaylist;

                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String originalPlaylistId = originalPlaylist.id;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else {

					Resources res = getResources();

					if (res != null) {
						// Assigned to the field so that onStartCommand and onDestroy can cancel
						// it. It keeps the original id and title and copies the description,
						// author, category and artwork before the tracks are added.
						playlistExpander =
								new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
						if (playlistExpander != null) {
							String[] expandedPlaylistFiles =
									res.getStringArray(expandedPlaylistFilesResId);
							String[] expandedPlaylistTitles =
									res.getStringArray(expandedPlaylistTitlesResId);
							String[] expandedPlaylistDescriptions =
									res.getStringArray(expandedPlaylistDescriptionsResId);
							String[] expandedPlaylistTrackTypes =
									res.getStringArray(expandedPlaylistTrackTypesResId);
							playlistExpander.description = originalPlaylist.description;
							playlistExpander.author = originalPlaylist.author;
							playlistExpander.category = originalPlaylist.category;
							playlistExpander.artwork = originalPlaylist.artwork;
							// The four resource arrays are passed in the same order as their id
							// extras.
							playlist = playlistExpander.addTracks(expandedPlaylistFiles, expandedPlaylistTitles,
									expandedPlaylistDescriptions, expandedPlaylistTrackTypes).build();
						}
					}

				}

				// As in LOAD, a cancelled expander wins even when build() returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                } else if (playlist != null) {
                    // The order is status, AudioService, currentPlaylist, broadcast, then the
                    // optional save, so receivers get EXPANDED before any SAVED or ERROR broadcast
                    // for the same request.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // Reached when getResources returned null, or when the expander produced no
                    // playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now; a null playlist or a missing filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so a CANCEL reaches the flags
        // while the worker is still busy with an earlier intent.
        if ((intent != null) &&
            ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null ) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // A CANCEL intent is still queued by the superclass; onHandleIntent then does nothing for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING path
        // below.
        if ((playlist != null) &&
            (filename != null) &&
            !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field lets onDestroy see a loader whose status is SAVING and leave it
            // running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the shared error path that follows.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid input or on an IOException from write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Persist the status so that it outlives the current instance of the Service
    // (allowing us to track whether a playlist is loading or not).
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", newStatus);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so the new status is already stored when
                // getStatus is called from elsewhere.
                editor.commit();
            }
        }
    }

    /**
     * The current status name is always included; the filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers receive only the filename; the saved playlist is still reachable through
        // getCurrentPlaylist.
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }
}
