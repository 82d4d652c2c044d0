/*
 * Loads, expands and saves playlists on an IntentService worker thread, which handles one queued
 * intent at a time. The most recent playlist is kept in a static field shared with callers through
 * getCurrentPlaylist and setCurrentPlaylist, and EXPAND and SAVE work on that shared copy. Every
 * step records its status in a volatile field and also in private SharedPreferences under
 * "STATUS", so the static helpers can read progress from any ContextWrapper. Outcomes go out as
 * local broadcasts: loaded, not loaded, expanded, saved, or an error that carries the status name.
 * CANCEL is acted on in onStartCommand, before it is queued, so it can reach a loader or expander
 * that is already running.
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

public class Audioplayer_1591323311_1a0b9e5f63_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance; a successful LOAD or EXPAND replaces it,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * setStatus keeps it equal to the persisted "STATUS" value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so onStartCommand and onDestroy, on the main thread, can flag the loader or
     * expander that the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only set to true, by a CANCEL intent; the LOAD and EXPAND branches check it to report a
     * cancellation.
     */
    private volatile boolean cancelled;

    public Audioplayer_1591323311_1a0b9e5f63_PlaylistManager() {
        super("Audioplayer_1591323311_1a0b9e5f63_PlaylistManager");
    }

    /**
     * Puts a max age of 0, which makes loadPlaylist skip the staleness check; an intent without
     * this extra falls back to 86400000 ms (24 × 60 × 60 × 1000, one day) in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.quatefen.sadsongs.Audioplayer_1591323311_1a0b9e5f63.PlaylistManager.action.LOAD", null, context, Audioplayer_1591323311_1a0b9e5f63_PlaylistManager.class);
        intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. Only the
     * stale, missing, unreadable and failed cases set a status here; otherwise the caller's LOADING stays.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        PlaylistStatus asyncStatus;
        Playlist playlist = null;
        // Stored in the field before loading, so a CANCEL that arrives during load can set this
        // loader's state to CANCELLED.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is loader.timestamp measured against the time taken before the load starts.
                // Example: with maxAge 86400000 and a timestamp 90000000 ms earlier, age 90000000
                // exceeds the limit and the result is STALE; a timestamp in the future gives a
                // negative age, which is also STALE.
                long currentTime = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled loader sets no status here; onHandleIntent sees isCancelled()
                // afterwards and reports CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = currentTime - loader.timestamp;

                    if (maxAgeMillisecs > 0) {
                        if (age < 0 || age > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }

                    playlist = loader.buildPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the new playlist here, before onHandleIntent stores
                    // it in currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                asyncStatus = PlaylistStatus.NOT_FOUND;
                setStatus(asyncStatus);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                asyncStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(asyncStatus);
                return playlist;
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted value, so it works from any component even when the service is not
     * running; it returns UNKNOWN when the key is absent, and Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591323311_1a0b9e5f63.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return "com.quatefen.sadsongs.Audioplayer_1591323311_1a0b9e5f63.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both helpers return true
     * during an expand.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // broadcastManager is only set here, so the send methods depend on onCreate having run,
        // which the service lifecycle guarantees before onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * without touching the loader. Otherwise the status goes SAVING, then SAVED with
     * PLAYLIST_SAVED, or ERROR_SAVING if the save throws IOException.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        if (currentPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later CANCEL targets this save loader; onDestroy
            // skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(currentPlaylist);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the in-memory field and the preferences together, so instance code and the static
     * getStatus agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences statsSharedPreferences = getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591323311_1a0b9e5f63.PlaylistManager", MODE_PRIVATE);
        if (statsSharedPreferences != null) {
            SharedPreferences.Editor editor = statsSharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so the new status is visible to getStatus as soon
                // as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status, so callers set the failure status before calling this.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.quatefen.sadsongs.Audioplayer_1591323311_1a0b9e5f63.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.quatefen.sadsongs.Audioplayer_1591323311_1a0b9e5f63.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish when the service is destroyed; only load or save
        // states seen outside SAVING are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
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
     * Runs on the single worker thread. The order within each branch matters: set the status
     * first, then do the work, then broadcast, so receivers reading the STATUS extra or the
     * preferences see the outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.quatefen.sadsongs.Audioplayer_1591323311_1a0b9e5f63.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");
                // Default max age when the extra is missing: 86400000 ms, which is one day.
                final long maxAgeMillisecs = intent.getLongExtra("com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                boolean error = false;
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    error = true;
                    sendError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked through the service flag, the loader's state, and an
                    // expander left over from an earlier EXPAND; any one of them turns the load
                    // into CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        error = true;
                        sendError(filename, null);
                    }
                }
                if (!error) {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent intent2 = new Intent();
                            intent2.setAction("com.quatefen.sadsongs.Audioplayer_1591323311_1a0b9e5f63.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intent2.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);
                            intent2.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                    } else {

                        // Reached with a null playlist and no cancellation, so the status names
                        // the reason: STALE, NOT_FOUND or ERROR_LOADING; the STATUS extra lets
                        // receivers tell these apart.
                        final Intent intent2 = new Intent();
                        intent2.setAction("com.quatefen.sadsongs.Audioplayer_1591323311_1a0b9e5f63.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);

                        intent2.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(intent2);
                    }
                }
            } else if ("com.quatefen.sadsongs.Audioplayer_1591323311_1a0b9e5f63.PlaylistManager.action.EXPAND".equals(action)) {
                // Sets the field directly and then again through setStatus, which also persists
                // it.
                setStatus(status = PlaylistStatus.EXPANDING);

                // Local copy of the static playlist, so the metadata and id used below stay fixed
                // even after this.currentPlaylist is replaced further down.
                final Playlist currentPlaylist = this.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                boolean error = false;

                // A prior CANCEL stops the expand before any resources are read, reporting
                // CANCELLED_EXPANDING with the current playlist id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    expandedPlaylist = null;
                    error = true;
                    sendError(null, currentPlaylist.id);
                    return;
                }

                // All four ids must name string-array resources; a missing extra gives 0, and
                // Resources.getStringArray throws NotFoundException for an id that does not exist.
                final int filesResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off. A null filename does not, because
                // "".equals(null) is false, so with the flag set savePlaylist later reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra("com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

                if (!error) {
                    if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so CANCEL or onDestroy can stop it; it starts from
                            // the current playlist's id and title and copies its description,
                            // artwork, author and category.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = currentPlaylist.description;
                                expander.artwork = currentPlaylist.artwork;
                                expander.author = currentPlaylist.author;
                                expander.category = currentPlaylist.category;

                                // The four arrays are passed together as the per-track files,
                                // titles, descriptions and types.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // A CANCEL that arrived during addTracks or build takes priority over any result
                // that was produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, currentPlaylist.id);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, and it is
                        // notified before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent intent2 = new Intent();
                            intent2.setAction("com.quatefen.sadsongs.Audioplayer_1591323311_1a0b9e5f63.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only after AudioService has been
                            // notified; receivers of PLAYLIST_EXPANDED then read the new playlist.
                            this.currentPlaylist = expandedPlaylist;
                            intent2.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        // Saving moves the status on from EXPANDED to SAVING, then SAVED or
                        // ERROR_SAVING, and sends its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, currentPlaylist.id);
                    }
                }
            } else if ("com.quatefen.sadsongs.Audioplayer_1591323311_1a0b9e5f63.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");

                // Saves the static playlist as it stands; if nothing has been loaded or set yet,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.quatefen.sadsongs.Audioplayer_1591323311_1a0b9e5f63.PlaylistManager.action.CANCEL".equals(action)) {
                // This will get picked up in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when the intent is delivered, unlike onHandleIntent, which would
     * reach a CANCEL only after the current intent finishes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.quatefen.sadsongs.Audioplayer_1591323311_1a0b9e5f63.PlaylistManager.action.CANCEL".equals(action)) {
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
        // The superclass still queues every intent, CANCEL included; onHandleIntent ignores CANCEL
        // when it reaches it.
        return super.onStartCommand(intent, flags, startId);
    }
}
