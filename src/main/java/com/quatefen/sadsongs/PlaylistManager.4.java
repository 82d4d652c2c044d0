/*
 * IntentService that loads a playlist from a file, expands the current playlist from string-array
 * resources, or saves it, one queued intent at a time on its worker thread. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so static helpers such as readStatus
 * and isLoadingOrExpanding can check progress from any context. The outcome is then sent as a
 * local broadcast. The static currentPlaylist connects the actions: a successful load or expansion
 * stores its result there, and EXPAND and SAVE read from it. CANCEL is handled in onStartCommand
 * on the main thread, which flags the service and marks the live loader or expander cancelled.
 */
package com.quatefen.sadsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.quatefen.sadsongs.Playlist.PlaylistExpander;
import com.quatefen.sadsongs.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * Intent extra keys; senders and receivers of these intents and broadcasts must use these
     * exact constants to match.
     */
    static final String EXTRA_PREFIX = "com.quatefen.sadsongs.PlaylistManager.extra";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

    /**
     * Common base for the action, broadcast and preference-file names.
     */
    private static final String ACTION_PREFIX = "com.quatefen.sadsongs.Audioplayer_1591322997_8f6fe5d264.PlaylistManager.";
    public static String getActionPrefix(){ return ACTION_PREFIX; }

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These broadcasts go through LocalBroadcastManager, so only receivers registered in this app
     * for these exact action strings get them.
     */
    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Removes the final character, the trailing dot, of ACTION_PREFIX to form the preferences file
     * name.
     */
    static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    /**
     * Static, so it outlives any single service instance and is shared with callers of the static
     * getter and setter.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set it stays true for this service instance, so every later LOAD or EXPAND handled by
     * the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public PlaylistManager() {
        // The string becomes the name of the IntentService worker thread.
        super("Audioplayer_1591322997_8f6fe5d264_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. It always sets a zero max age, so playlists
     * loaded this way are never rejected as stale.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent loadByFilenameIntent = new Intent(ACTION_LOAD, null,
                ctx, PlaylistManager.class);
        loadByFilenameIntent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
        loadByFilenameIntent.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        // A zero max age disables the staleness check.
        return loadByFilenameIntent;
    }

    /**
     * Returns the loaded playlist, or null when loading was cancelled, failed, found no file or
     * found a stale file. Before returning null it records the reason in status, except on
     * cancellation, which leaves status at LOADING. onHandleIntent then reports that case as
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so slow I/O does not add to the measured age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) { // Cancelled or failed: nothing to return.
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return result;
                }
                // Example: with a max age of 1000 and a file timestamp 5000 ms before now, age is
                // 5000 and the result is STALE. A timestamp later than now gives a negative age
                // and is also treated as stale.
                long age = now - loader.timestamp;
                if (maxAgeMillisecs > 0L && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                result = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, before onHandleIntent broadcasts the loaded
                // playlist.
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status from shared preferences rather than from a service instance, so it works
     * from any Activity or Service. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        String statusStr;
        SharedPreferences settings = ctx.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                statusStr = settings.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name());
                // A stored string that matches no PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                result = PlaylistStatus.valueOf(statusStr);
            }
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers all read the persisted status, so they reflect the last setStatus call made by
     * any instance of this service.
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Any path that does not reach the early return falls through to ERROR_SAVING and an error
     * broadcast. That covers a null playlist, a null or empty filename and an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds the broadcasts, and the preference feeds the static readers. It must be
     * called before broadcastError, which sends the field's current value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left alone while saving, so a save in progress is not marked cancelled. A
     * pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state=PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // The long default applies only when the extra is missing. createLoadIntent always
                // sets 0, which turns the check off.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked first, so a playlist that finished loading is still
                    // reported as cancelled if CANCEL arrived meanwhile.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        broadcastLoaded(p, filename);
                    } else {
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING. The status extra tells
                        // receivers which of these it was.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // A missing or empty filename is reported as a load error without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // This local copy shadows the static field, so the whole expansion works on one
                // snapshot even if the static value changes meanwhile.
                final Playlist currentPlaylist = getCurrentPlaylist();
                final String errorPlaylist = (currentPlaylist == null) ?
                        null : currentPlaylist.id;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The four resource IDs must be supplied. The default 0 names no resource, so
                // getStringArray would throw Resources.NotFoundException.
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, because "".equals(null) is false. savePlaylist
                // then rejects it and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.category = currentPlaylist.category;
                            expander.album = currentPlaylist.album;
                            expander.artist = currentPlaylist.artist;
                            expander.genre = currentPlaylist.genre;
                            playlist = expander.expand(filenames, titles, descriptions, trackTypes).toPlaylist();
                        }
                    }
                }
                // Cancellation during expand() takes precedence over any playlist it returned.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, errorPlaylist);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    // This replaces the static current playlist with the expanded one.
                    // AudioService above was given the expanded playlist.
                    broadcastExpanded(playlist);
                    // Saving happens after EXPANDED is broadcast. A failed save then overwrites
                    // the status with ERROR_SAVING but does not undo the expansion.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, errorPlaylist);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. A null current playlist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // This is handled in onStartCommand() instead.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true; // Set here, since onHandleIntent() only runs after the current work is done.
                if (loader != null) {
                    loader.state=PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which also cancels a pending or running expander.
                stopSelf();
            }
        }
        // The super call still queues the intent, so CANCEL also reaches onHandleIntent later,
        // where nothing is done with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit() writes synchronously, so once setStatus returns, readStatus on any thread sees the
     * new value.
     */
    private void saveStatus(String field, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(field, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The static current playlist is set before sending, so receivers that call getCurrentPlaylist
     * get this playlist.
     */
    private void broadcastLoaded(Playlist p, String filename) {
        if (p != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = p;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcaster.sendBroadcast(loadedIntent);
        }
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(expandedIntent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    /**
     * The status extra comes from the in-memory field. The filename and playlist ID extras are
     * added only when they are non-null, so receivers must handle their absence.
     */
    private void broadcastError(String filename, String id) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(errorIntent);
    }
}
