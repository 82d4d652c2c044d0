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
 * An {@link IntentService} subclass that manages loading, expanding and saving
 * of an audio playlist.
 */
public class PlaylistManager extends IntentService {
    // Common prefix for intent actions and broadcasts
    private static final String PREFIX =
            "com.quatefen.sadsongs.Audioplayer_1591322253_a672748544.PlaylistManager.";

    // Prefix for intent actions
    private static final String ACTION_PREFIX =
            PREFIX + "action.";

    // Prefix for intent extras
    private static final String EXTRA_PREFIX =
            "com.quatefen.sadsongs.PlaylistManager.extra.";

    // Name of file containing saved playlist preference entries
    public static final String PLAYLIST_PREFS =
            "com.quatefen.sadsongs.Audioplayer_1591322253_a672748544.PlaylistManager";

    // Preference key under which the status is stored
    private static final String STATUS_KEY = "STATUS";

    // Broadcast manager for sending callbacks
    private LocalBroadcastManager broadcastManager;

    // Prefix for ACTION values to send callbacks
    private static final String BROADCAST_PREFIX =
            PREFIX + "broadcast.";

    // Action names for loads
    public static final String ACTION_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    // Action names for saves
    public static final String ACTION_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    // Error action name
    public static final String ACTION_ERROR =
            BROADCAST_PREFIX + "ERROR";

    // Action name for expansion callback
    public static final String ACTION_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    // Intent action and extras names contained in this app's PlaylistManager
    // intents
    public static final String ACTION_LOAD =
            ACTION_PREFIX + "LOAD";
    public static final String ACTION_CANCEL =
            ACTION_PREFIX + "CANCEL";
    public static final String ACTION_EXPAND =
            ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE =
            ACTION_PREFIX + "SAVE";
    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";

    // Status describing loading, expansion and saving state of the playlist.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The Playlist object that has been loaded (and possibly expanded).
    private static Playlist loadedPlaylist;

    // The objects which do the work of playlist loading and expanding.
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Creates the service with the name of its worker thread.
     */
    public PlaylistManager() {
        // IntentService handles queued intents one at a time on a single worker thread with this
        // name, so loads, expansions and saves never overlap.
        super("Audioplayer_1591322253_a672748544_PlaylistManager");
    }

    /**
     * Build an intent for loading a playlist without a maximum age.
     */
    static Intent buildLoadIntent(
        Context context,
        String filename
    ) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check. onHandleIntent applies its one-day default only when this
        // extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a playlist within this service.
     *
     * @param maxAgeMillisecs max age of saved data to be used
     *                        for the loaded playlist, in milliseconds;
     *                        0 means never expire
     * @return top level of playlist which can then be further expanded
     */
    private Playlist loadPlaylist(
            String filename,
            long maxAgeMillisecs
    ) {
        // Caller should make sure filename is non-null and non-empty
        Playlist playlist = null;
        // Stored in a field so onStartCommand and onDestroy can cancel the read from another
        // thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the header read, so time spent reading does not add to the computed
                // age.
                long now = System.currentTimeMillis();
                loader.readHeader(this, filename);
                // On cancel the status is left as the caller set it; on failure it becomes
                // ERROR_LOADING. Null is returned in both cases.
                if (loader.isCancelled()) {
                    // Nothing to return
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // A negative age means the saved timestamp is later than now. Both that case
                    // and an age over the limit count as STALE. Example: with a 86400000 ms limit,
                    // data saved 90000000 ms ago is stale and no playlist is read.
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 &&
                            (age < 0 ||
                             age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        // FRESH is stored before AudioService is notified, so code reacting to the
                        // notification reads the new status.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Return status read from sharedPreferences.
     *
     * @param contextWrapper the context from which to get the shared preferences file
     * @return the status stored in shared preferences, or UNKNOWN if none
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistSettings =
                contextWrapper.getSharedPreferences(
                        PLAYLIST_PREFS,
                        Context.MODE_PRIVATE);
        if (playlistSettings != null) {
            // Checking contains first lets an absent key yield UNKNOWN. A stored value must be an
            // exact PlaylistStatus name, or valueOf throws IllegalArgumentException.
            if (playlistSettings.contains(STATUS_KEY)) {
                String name = playlistSettings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    /**
     * Return the common prefix of intent actions and broadcasts.
     */
    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Set the reference to the currently loaded playlist.
     */
    static void setLoadedPlaylist(Playlist toBeLoaded) {
        loadedPlaylist = toBeLoaded;
    }

    /**
     * Save a playlist and broadcast success or failure.
     */
    private void savePlaylist(Playlist toBeSaved, String fileName) {
        if (toBeSaved == null ||
                fileName == null ||
                "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader is kept in the field during the write; onDestroy skips cancelling it
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(toBeSaved);
            if (loader != null) {
                try {
                    loader.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * The volatile field feeds this instance's broadcasts. The preference copy is what the static
     * readStatus helpers see. Callers must set status before broadcastError, which reads the
     * field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Also save this away so other components can read it
        saveStatusPref(STATUS_KEY, status);

    }

    private void broadcastSaved(String fileName) {
        // Broadcast intent indicating saved
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Save a status value to shared preferences for communication across
     * components.
     */
    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences playlistSettings =
                getSharedPreferences(
                        PLAYLIST_PREFS,
                        Context.MODE_PRIVATE);
        if (playlistSettings != null) {
            SharedPreferences.Editor editor = playlistSettings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is on disk before the following
                // broadcast goes out.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        // Broadcast intent indicating error
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This is the status most recently passed to setStatus.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    // Static getters to check state from outside this class
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) ==
                        PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy here and in isBusySaving, because an expansion may end by saving.
     */
    static boolean isBusyLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop loader (unless saving) and expander, if they are busy working.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null &&
                    (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Load, expand, and optionally save playlist.
     *
     * - trigger from startService with ACTION_LOAD to load
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs =
                        intent.getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS,
                                86400000L
                        );
                // A null or empty filename is rejected before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // See if this has been canceled. If so, report
                // CANCELLED_LOADING rather than the status the load ended with.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // Broadcast intent indicating freshly loaded from file
                    broadcastLoaded(playlist, filename);
                } else {
                    // Broadcast intent indicating did not load properly
                    broadcastNotLoaded(filename, status);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistExpanded = null;
                // Local copy so the static reference can't change meanwhile
                Playlist toExpand = loadedPlaylist;
                if (toExpand != null) {
                    String playlistId = toExpand.id;
                    // All four resource ids default to 0 when absent. Every one must name a string
                    // array, since getStringArray is called on each.
                    int filesResId =
                            intent.getIntExtra(
                                    EXTRA_FILES_RES_ID,
                                    0);
                    int titlesResId =
                            intent.getIntExtra(
                                    EXTRA_TITLES_RES_ID,
                                    0);
                    int descriptionsResId =
                            intent.getIntExtra(
                                    EXTRA_DESCRIPTIONS_RES_ID,
                                    0);
                    int trackTypesResId =
                            intent.getIntExtra(
                                    EXTRA_TRACK_TYPES_RES_ID,
                                    0);
                    String fileName =
                            intent.getStringExtra(
                                    EXTRA_FILENAME);
                    // An empty filename disables saving. A null one does not, and savePlaylist
                    // then reports ERROR_SAVING.
                    boolean saveAfter =
                            !"".equals(fileName) &&
                            intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                    // See if a cancel arrived before expanding started
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;
                    } else if (toExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander =
                                    new Playlist.PlaylistExpander(
                                            toExpand.id,
                                            toExpand.title
                                    );
                            if (expander != null) {
                                String[] files =
                                        resources.getStringArray(
                                                filesResId
                                        );
                                String[] titles =
                                        resources.getStringArray(
                                                titlesResId
                                        );
                                String[] descriptions =
                                        resources.getStringArray(
                                                descriptionsResId
                                        );
                                String[] trackTypes =
                                        resources.getStringArray(
                                                trackTypesResId
                                        );
                                // The constructor takes only id and title, so the remaining
                                // metadata is copied over before expanding.
                                expander.description = toExpand.description;
                                expander.album = toExpand.album;
                                expander.artist = toExpand.artist;
                                expander.genre = toExpand.genre;
                                // Expand synchronously (not on separate thread)
                                playlistExpanded = expander
                                        .expand(
                                                files,
                                                titles,
                                                descriptions,
                                                trackTypes
                                        )
                                        .toPlaylist();

                            }
                        }
                    }
                    // See if this has been canceled. If so, report
                    // CANCELLED_EXPANDING rather than the expansion result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlistExpanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlistExpanded);
                        if (playlistExpanded != null) {
                            // Broadcast intent indicating expanded
                            broadcastExpanded(playlistExpanded);
                        }
                        // The save runs after the expanded broadcast, so status moves EXPANDED →
                        // SAVING → SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(playlistExpanded, fileName);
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
                // savePlaylist sets SAVING or ERROR_SAVING again itself. A null loadedPlaylist or
                // missing filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Published before sending, so receivers calling getLoadedPlaylist get this playlist.
            loadedPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastNotLoaded(String filename, PlaylistStatus status) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the loaded one before receivers are told.
            loadedPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    // A cancel request is handled here, before it is queued, so that it can
    // stop a load or expansion that is already running.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing clears this flag, so once set it marks later loads and expansions of
                // this instance as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service runs onDestroy, which cancels any loader or expander still
                // busy.
                stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
