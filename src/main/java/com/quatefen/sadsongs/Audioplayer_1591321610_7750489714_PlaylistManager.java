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
 * IntentService for loading, expanding and saving audio playlists
 */
public class Audioplayer_1591321610_7750489714_PlaylistManager extends IntentService {
    /**
     * Serves as the shared-preferences file name and as the root of the action and broadcast
     * names. Extras use their own prefix, so getActionPrefix does not cover them.
     */
    private static final String PREFS_NAME =
        "com.quatefen.sadsongs.Audioplayer_1591321610_7750489714.PlaylistManager";
    private static final String PREFIX = PREFS_NAME + ".";
    private static final String ACTION_PREFIX = PREFIX + "action.";
    private static final String LOAD = ACTION_PREFIX + "LOAD";
    private static final String SAVE = ACTION_PREFIX + "SAVE";
    private static final String EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String EXTRA_PREFIX = "com.quatefen.sadsongs.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    private static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Key inside the preferences file. Status is persisted so that getStatus works from other
     * components after the service stops.
     */
    private static final String STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /* Broadcast manager -- used to send messages about the
     * status of playlist loading, expanding and saving.
     */
    private LocalBroadcastManager broadcastManager;

    private volatile boolean cancelled;

    public Audioplayer_1591321610_7750489714_PlaylistManager() {
        super("Audioplayer_1591321610_7750489714_PlaylistManager");
    }

    /**
     * Determines whether the service is saving an in-memory playlist to disk.
     *
     * @param caller calling activity or service
     * @return true if the service is saving, otherwise false
     */
    static boolean isSaving(ContextWrapper caller) {
        // EXPANDING counts as saving because an expand may be followed by a save.
        PlaylistStatus status = getStatus(caller);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Determines whether the service is currently expanding an in-memory
     * playlist.
     *
     * @param caller calling activity or service
     * @return true if the service is expanding, otherwise false
     */
    static boolean isExpanding(ContextWrapper caller) {
        PlaylistStatus status = getStatus(caller);
        return ((status == PlaylistStatus.EXPANDING));
    }

    /**
     * Determines whether the service is currently loading a playlist.
     *
     * @param caller calling activity or service
     * @return true if the service is loading, otherwise false
     */
    static boolean isLoading(ContextWrapper caller) {
        PlaylistStatus status = getStatus(caller);
        // EXPANDING also counts as loading, so a caller waiting on either sees it as busy.
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns the prefix applied to the action and broadcast names used in intents.
     *
     * @return name prefix
     */
    static public String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Returns the status of the most recent playlist operation.
     *
     * @param caller calling activity or service
     * @return the playlist operation status
     */
    static PlaylistStatus getStatus(ContextWrapper caller) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = caller.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS))) {
            // valueOf throws if the stored text is not a constant name. putStatus only ever writes
            // name(), so renaming a constant breaks previously stored values.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS,
                        PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any off-main thread processing when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // A loader that is writing is left alone so the save can finish; the expander is cancelled
        // in every state.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isQueued() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if ((expander != null) && (expander.isQueued() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Constructs an intent to load the named playlist with {@link #LOAD}
     *
     * @param caller calling activity or service
     * @param filename file name of the playlist to load
     */
    static Intent createLoadIntent(final Context caller, final String filename) {
        Intent intent = new Intent(LOAD, null, caller, Audioplayer_1591321610_7750489714_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the staleness check in loadPlaylist, which applies only when the maximum
        // age is above 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Handles requests to load, expand and save audio playlists. A load
     * request should include the file name of the playlist and the maximum
     * allowed age of the file.
     *
     * @param intent {@link Intent} with the action to perform and its extras
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 1000*60*60*24 = 86,400,000 ms (one day) applies only when the
                // extra is absent.
                final long maxAge =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                Playlist playlist = null;
                // A null or empty name fails at once without touching the loader.
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // This check runs after the read returns. A cancel that arrives mid-read discards
                // any playlist that was read and leaves currentPlaylist unchanged.
                if (cancelled ||
                    ((loader != null) && loader.isCancelled()) ||
                    ((expander !=null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent loaded = new Intent();
                        loaded.setAction(PLAYLIST_LOADED);
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast so that receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        loaded.putExtra(EXTRA_FILENAME, filename);
                        loaded.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loaded);
                    }
                } else {
                    Intent loaded = new Intent();
                    loaded.setAction(PLAYLIST_NOT_LOADED);
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is STALE, NOT_FOUND or ERROR_LOADING, the last also when the read
                    // failed without an exception.
                    loaded.putExtra(EXTRA_STATUS, status.name());
                    loaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(loaded);
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local snapshot keeps the playlist being expanded fixed even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist original = currentPlaylist;
                if (original != null) {
                    final String playlistId = original.id;
                    // The resource IDs default to 0, which is not a valid resource, so
                    // getStringArray fails unless all four extras are supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean save = (!"".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                                    original.id,
                                    original.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions =
                                    res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The original's metadata is carried into the expanded playlist,
                                // and the ID and name come through the constructor.
                                expander.description = original.description;
                                expander.category = original.category;
                                expander.artwork = original.artwork;
                                expander.tags = original.tags;
                                Playlist expanded = expander.addTracks(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                                playlist = expanded;
                            }
                        }
                    }
                    // A cancel during addTracks or build is only noticed here. The built playlist
                    // is dropped and currentPlaylist keeps the original.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced and before
                        // the broadcast.
                        AudioService.onPlaylistExpanded(playlist);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        Intent expanded = new Intent();
                        expanded.setAction(PLAYLIST_EXPANDED);
                        expanded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expanded.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expanded);
                    }
                    if (save) {
                        // The save runs on the same worker thread, so the status moves from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist or no filename, this ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Cancels any pending or current loading, expansion or saving operations.
     *
     * @param intent {@link Intent} with optional action to cancel any
     * outstanding operations--ignored if {@link #CANCEL} is not its action
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread before queuing, so a cancel takes effect at once instead of
            // waiting behind queued work.
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping ends the service's worker looper, so intents still queued are not
                // handled. The one running continues until it checks the cancel flags.
                stopSelf();
            }
        }
        // Queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the most recently loaded playlist.
     *
     * @return the most recently loaded playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads the playlist described by a filename.
     *
     * @param filename file name from which to load a playlist
     * @param maxAgeMillisecs the maximum age of the file before it is not deemed current
     * @return the loaded playlist or null if the playlist could not be loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from before the read. For example, with a max of 86,400,000 ms,
                // a file written 25 hours earlier has an age of 90,000,000 and is STALE.
                long timeBefore = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    if (maxAgeMillisecs > 0L) {
                        long age = timeBefore - loader.timestamp;
                        // A timestamp in the future gives a negative age and is also treated as
                        // stale.
                        if ((age < 0) || (age > maxAgeMillisecs)) {
                            setStatus(PlaylistStatus.STALE);
                            return result;
                        }
                    }
                    result = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears only about fresh, successful loads.
                    AudioService.onPlaylistLoaded(result);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Must be caught before IOException, which it extends.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist the current playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the current playlist to disk from memory.
     *
     * @param playlist the playlist to save
     * @param filename file name under which to save the playlist
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the field so that CANCEL can reach the writer. onDestroy skips it while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the service status and stores it in the shared preferences.
     *
     * @param status status to set
     */
    private void setStatus(final PlaylistStatus status) {
        // The field feeds the broadcasts, and the preference copy feeds the static status queries.
        this.status = status;
        putStatus(STATUS, status);
    }

    /**
     * Broadcasts a message indicating the playlist has been saved.
     *
     * @param filename file name of the saved playlist
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent result = new Intent();
        result.setAction(PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Stores a status in the shared preferences under the given key.
     *
     * @param key preference key under which to store the status
     * @param status the new status
     */
    private void putStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit is synchronous, so the status is on disk before the following broadcast
                // is sent.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error status as a result of playlist loading, expanding or
     * saving.
     *
     * @param filename name of the file associated with the error
     * @param playlistId unique ID of the playlist, which may be null for loading
     * operations
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the cause apart by this status, since every failure shares one action.
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }
}
