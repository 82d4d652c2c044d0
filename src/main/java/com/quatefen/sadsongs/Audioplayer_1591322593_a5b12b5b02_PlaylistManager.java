/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every state change goes through setStatus,
 * which keeps the volatile status field and also commits the enum name to private shared
 * preferences, so the static isExpanding-style queries can read progress from other components. A
 * loaded or expanded playlist becomes the static currentPlaylist, which later EXPAND and SAVE
 * intents read, so a LOAD or setCurrentPlaylist must supply it first. CANCEL intents are caught in
 * onStartCommand on the main thread, which flags and cancels the current loader or expander while
 * a queued request is still running.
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

public class Audioplayer_1591322593_a5b12b5b02_PlaylistManager extends IntentService {
    /**
     * Assigned in onCreate, and every broadcast helper sends through it, so none of them may run
     * before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Preferences key under which setStatus stores the status name and from which loadStatus reads
     * it back.
     */
    private static final String KEY_STATUS = "STATUS";
    private static final String PREFS_NAME = "com.quatefen.sadsongs.Audioplayer_1591322593_a5b12b5b02.PlaylistManager";
    private static final String PREFS_PREFIX = "com.quatefen.sadsongs.Audioplayer_1591322593_a5b12b5b02.PlaylistManager.";
    /**
     * Used only when a LOAD intent has no max-age extra; 86,400,000 ms is 24 hours.
     * createLoadIntent always puts 0, so its intents never fall back to this value.
     */
    private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;

    private static final String ACTION_LOAD = "com.quatefen.sadsongs.Audioplayer_1591322593_a5b12b5b02.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.quatefen.sadsongs.Audioplayer_1591322593_a5b12b5b02.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.quatefen.sadsongs.Audioplayer_1591322593_a5b12b5b02.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.quatefen.sadsongs.Audioplayer_1591322593_a5b12b5b02.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.quatefen.sadsongs.Audioplayer_1591322593_a5b12b5b02.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quatefen.sadsongs.Audioplayer_1591322593_a5b12b5b02.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.quatefen.sadsongs.Audioplayer_1591322593_a5b12b5b02.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.quatefen.sadsongs.Audioplayer_1591322593_a5b12b5b02.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.quatefen.sadsongs.Audioplayer_1591322593_a5b12b5b02.PlaylistManager.broadcast.ERROR";

    /**
     * These keys are used both on incoming request intents and on outgoing broadcasts; for
     * example, EXTRA_FILENAME names the file in a LOAD request and again in the PLAYLIST_LOADED
     * reply.
     */
    private static final String EXTRA_FILENAME = "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";

    /**
     * Static so the playlist outlives each service instance, since an IntentService stops once its
     * queue is empty and a later EXPAND or SAVE runs in a new instance.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker after a load and before an
     * expansion.
     */
    private volatile boolean cancelled;
    /**
     * The name given to super is the name IntentService gives its worker thread.
     */
    public Audioplayer_1591322593_a5b12b5b02_PlaylistManager() {
        super("Audioplayer_1591322593_a5b12b5b02_PlaylistManager");
    }
    /**
     * Builds an explicit intent addressed to this service class for the given file.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent =
                new Intent(ACTION_LOAD, null, context, Audioplayer_1591322593_a5b12b5b02_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // A max age of 0 turns off the staleness check when loading.
        final long maxAgeMillis = 0L;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        return intent;
    }
    /**
     * Opens the file with a new PlaylistLoader, compares its savedAtMillis with the request time,
     * and reads the playlist only when it is fresh enough, also telling AudioService. Otherwise it
     * returns null with status STALE, NOT_FOUND or ERROR_LOADING. A cancel without failure returns
     * null and leaves status at LOADING for the caller to handle.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist resultant = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the time spent opening does not count toward
                // staleness.
                final long requestMillis = System.currentTimeMillis();
                loader.open(this, filename);
                if ((!loader.isCancelled()) && (!loader.isFailed())) {
                    // Example: request at 1,000,000 and saved at 940,000 gives 60,000 ms. That is
                    // fresh under the 86,400,000 default and stale under a max age of 30,000. A
                    // negative value, with the save time ahead of the clock, is stale unless the
                    // max age is 0 or less.
                    final long stalenessMillis = requestMillis - loader.savedAtMillis;
                    if (maxAgeMillis <= 0L || ((stalenessMillis >= 0) && (stalenessMillis <= maxAgeMillis))) {
                        resultant = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(resultant);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException iOException) {
                iOException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return resultant;
    }
    /**
     * Reads the last committed status. It returns UNKNOWN when nothing has been stored yet, and
     * Enum.valueOf throws if the stored name matches no constant.
     */
    static PlaylistStatus loadStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus resultant = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                // The fallback here never applies, because contains was checked just above.
                final String statusValueAsString = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                resultant = PlaylistStatus.valueOf(statusValueAsString);
            }
        }
        return resultant;
    }

    public static String getPrefsPrefix() {
        return PREFS_PREFIX;
    }
    /**
     * Lets other components supply the playlist that later EXPAND and SAVE intents work on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1591322593_a5b12b5b02_PlaylistManager.currentPlaylist = playlist;
    }

    // Runs in the thread used by this IntentService
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Validate inputs
        if (playlist == null || filename == null || "".equals(filename)) {
            // Status is set before broadcasting because broadcastError copies the current status
            // into the intent.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The loader field is replaced by one wrapping this playlist. Because status is SAVING,
        // onDestroy leaves this loader alone.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (final IOException iOException) {
            iOException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * The field is updated first and then persisted, so broadcasts and the static queries agree on
     * the value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        persistStatus(KEY_STATUS, status);
    }
    private void broadcastPlaylistSaved(final String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }
    private void persistStatus(final String id, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(id, status.name());
                // commit writes synchronously, so the status is stored before the next broadcast
                // or step, and static queries from other components see it at once.
                editor.commit();
            }
        }
    }
    /**
     * EXTRA_STATUS comes from the status field, so callers set the failure status first. Filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * These queries read the persisted status rather than the field, so any component with a
     * ContextWrapper can call them, even when no service instance exists. They reflect the last
     * committed value.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override public void onDestroy() {
        // A save in progress is not cancelled when the service is destroyed; a running or pending
        // load is.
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
    /**
     * IntentService delivers queued intents here one at a time on its worker thread, in the order
     * they arrived.
     */
    @Override protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load a playlist
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent carry 0, which turns off the age check; intents
                // without the extra get the 24-hour default.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Returns null for a stale, missing, failed or cancelled file. In those cases
                // status is already STALE, NOT_FOUND, ERROR_LOADING or still LOADING.
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before success, so a playlist read just before a late
                // cancel is reported as cancelled rather than loaded.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // The not-loaded broadcast carries the status, so receivers can tell STALE
                    // from NOT_FOUND or ERROR_LOADING.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand a loaded playlist
                setStatus(PlaylistStatus.EXPANDING);
                // Takes one snapshot of the static field, so a later change to currentPlaylist
                // does not affect this run.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Expand the playlist from the given string-array resources
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterLoading = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // An empty filename turns off the save. A null filename does not: savePlaylist
                    // then rejects it with ERROR_SAVING after the expansion succeeds.
                    if ("".equals(saveFilename)) {
                        saveAfterLoading = false;
                    }

                    // Set when a CANCEL intent has arrived
                    final Playlist expanded;
                    // A cancel that arrived before this point skips reading resources and building
                    // entirely.
                    if (cancelled) {
                        expanded = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so that onStartCommand or onDestroy can cancel
                            // it while build runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] expandSrcArray = resources.getStringArray(filesResId);
                                final String[] expandTitlesArray = resources.getStringArray(titlesResId);
                                final String[] expandDescArray = resources.getStringArray(descriptionsResId);
                                final String[] expandTypesArray = resources.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the original's description, artwork,
                                // category and options; only the tracks come from the resource
                                // arrays.
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.category = playlist.category;
                                expander.options = playlist.options;
                                expanded = expander.setTracks(expandSrcArray, expandTitlesArray, expandDescArray, expandTypesArray).build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                    // A cancel during build wins over any result it produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expanded != null) {
                        // EXPANDED is set before AudioService and receivers are told. An optional
                        // save afterwards moves status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        broadcastPlaylistExpanded(expanded);
                        if (saveAfterLoading) {
                            savePlaylist(expanded, saveFilename);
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
                // savePlaylist may overwrite this with ERROR_SAVING if no current playlist or
                // filename is available.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, saveFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    /**
     * Runs on the main thread when the intent arrives, before it is queued, so a CANCEL can reach
     * the load or expansion the worker is running now. Other actions pass straight through.
     */
    @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // super still queues the CANCEL intent, and onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(EXTRA_STATUS, status.name());
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }
    
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is updated before sending, so a receiver that calls
            // getCurrentPlaylist gets the new playlist.
            currentPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
        }
    }
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the expanded playlist replaces currentPlaylist before receivers
            // hear about it.
            currentPlaylist = playlist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(expandedIntent);
        }
    }
}
