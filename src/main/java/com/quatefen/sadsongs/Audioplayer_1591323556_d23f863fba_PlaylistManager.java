/*
 * Runs playlist work on the IntentService worker thread: LOAD reads an M3U file through
 * Playlist.PlaylistLoader, EXPAND adds tracks from string-array resources to the current playlist
 * through Playlist.PlaylistExpander, and SAVE writes the current playlist to a file. Each step
 * records a PlaylistStatus in a volatile field and in private SharedPreferences, so the static
 * isLoading, isSaving and isExpanding helpers can read progress from any ContextWrapper without a
 * service instance. Outcomes reach listeners as local broadcasts carrying the file name, playlist
 * id or status name. EXPAND and SAVE work on the static current playlist, so they expect a prior
 * successful LOAD or a setCurrentPlaylist call. CANCEL is caught in onStartCommand on the main
 * thread and flags the running loader and expander.
 */
package com.quatefen.sadsongs;

import static com.quatefen.sadsongs.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591323556_d23f863fba_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast string below begins with this prefix, which getActionPrefix
     * exposes so other code can match them; the extra keys use a different prefix.
     */
    private static final String ACTION_PREFIX = "com.quatefen.sadsongs.Audioplayer_1591323556_d23f863fba.PlaylistManager.";
    private static final String PREFS_PLAYLIST_MANAGER = "com.quatefen.sadsongs.Audioplayer_1591323556_d23f863fba.PlaylistManager";
    /**
     * Preferences key under which updateStatus stores PlaylistStatus.name(); readStatus turns it
     * back with valueOf.
     */
    private static final String STATUS_KEY = "STATUS";

    private static final String LOAD = "com.quatefen.sadsongs.Audioplayer_1591323556_d23f863fba.PlaylistManager.action.LOAD";
    private static final String EXPAND = "com.quatefen.sadsongs.Audioplayer_1591323556_d23f863fba.PlaylistManager.action.EXPAND";
    private static final String SAVE = "com.quatefen.sadsongs.Audioplayer_1591323556_d23f863fba.PlaylistManager.action.SAVE";
    private static final String CANCEL = "com.quatefen.sadsongs.Audioplayer_1591323556_d23f863fba.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_SAVED = "com.quatefen.sadsongs.Audioplayer_1591323556_d23f863fba.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.quatefen.sadsongs.Audioplayer_1591323556_d23f863fba.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_LOADED = "com.quatefen.sadsongs.Audioplayer_1591323556_d23f863fba.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.quatefen.sadsongs.Audioplayer_1591323556_d23f863fba.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = "com.quatefen.sadsongs.Audioplayer_1591323556_d23f863fba.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

    private static final String FILENAME = "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS = "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS = "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID = "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 hours (24 × 60 × 60 × 1000 ms), used only when a LOAD intent carries no MAX_AGE_MILLISECS
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives a service instance and is shared with the static getters and setters;
     * LOAD and EXPAND replace it and SAVE reads it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy cancel these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1591323556_d23f863fba_PlaylistManager() {
        super("Audioplayer_1591323556_d23f863fba_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, so a file loaded this way is
     * accepted however old it is.
     */
    static Intent createLoadIntent(final Context context, final String m3uFileName) {
        Intent loadIntent = new Intent(LOAD, null, context, Audioplayer_1591323556_d23f863fba_PlaylistManager.class);
        loadIntent.putExtra(FILENAME, m3uFileName);
        loadIntent.putExtra(MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null on cancellation, failure, staleness, a missing file or an IO error. The status
     * is set to STALE, NOT_FOUND or ERROR_LOADING in the matching cases, the last also for a failed
     * loader; it stays LOADING when the loader only reports cancelled.
     */
    private Playlist loadPlaylist(final String m3uFileName, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured against the time of the request
                // rather than the end of the load.
                long currentTime = System.currentTimeMillis();
                loader.load(this, m3uFileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long timeLoaded = loader.timeLoaded;
                    long ageMilliSecs = currentTime - timeLoaded;
                    // A max age of zero or less skips the check; with the 24 h default, a playlist
                    // whose timeLoaded lies 25 h before currentTime gives an age of 90000000 ms
                    // and is STALE, as is a timeLoaded later than currentTime, which gives a
                    // negative age.
                    if (maxAgeMilliSecs > 0) {
                        if (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs) {
                            updateStatus(STALE);
                            return playlist;
                        }
                    }
                    playlist = loader.getPlaylist(this);
                    updateStatus(FRESH);
                    // AudioService hears about the playlist before onHandleIntent sends the LOADED
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    updateStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException
     * for a stored string that names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_KEY)) {
            returnStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return returnStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE works on without a LOAD.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name ends as ERROR_SAVING with an error broadcast
     * before any file is touched; otherwise the loader field is replaced by one wrapping p, and
     * the SAVING status keeps onDestroy from cancelling it.
     */
    private void savePlaylist(final Playlist p, final String m3uFileName) {
        if (p == null || m3uFileName == null || "".equals(m3uFileName)) {
            updateStatus(ERROR_SAVING);
            sendErrorBroadcast(m3uFileName, null);
            return;
        }

        updateStatus(SAVING);
        loader = new Playlist.PlaylistLoader(p);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, m3uFileName);
            updateStatus(SAVED);
            sendSavedBroadcast(m3uFileName);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(ERROR_SAVING);
            sendErrorBroadcast(m3uFileName, null);
        }
    }

    /**
     * Keeps the field and the stored preference in step; sendErrorBroadcast and the NOT_LOADED
     * broadcast read the field, so the status must be updated before they are sent.
     */
    private void updateStatus(final PlaylistStatus s) {
        status = s;
        saveStatus(STATUS_KEY, s);
    }

    private void sendSavedBroadcast(final String m3uFileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME, m3uFileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so a readStatus call made right after sees the new value.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current status field, so callers set the failure status first; the
     * file name and playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(final String m3uFileName, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS, status.name());
        if (m3uFileName != null) {
            broadcastIntent.putExtra(FILENAME, m3uFileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == EXPANDING;
    }

    /**
     * EXPANDING counts as loading too, so callers waiting for a load also wait for an expansion.
     */
    static boolean isLoading(final ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == LOADING || status == EXPANDING);
    }

    /**
     * EXPANDING also counts here, since an expansion may finish with a save.
     */
    static boolean isSaving(final ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so every broadcast sent below has a
        // broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use for a save is left alone, so tearing the service down does not mark a
        // save as cancelled; a loader still starting or running a load is marked CANCELLED.
        if (status != SAVING && loader != null && (loader.isStarted() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so a bad request still leaves
                // a final status of ERROR_LOADING rather than LOADING.
                updateStatus(LOADING);

                final String m3uFileName = intent.getStringExtra(FILENAME);
                // Intents from createLoadIntent carry 0 here; intents without the extra fall back
                // to 24 hours.
                final long paramMaxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (m3uFileName == null || "".equals(m3uFileName)) {
                    updateStatus(ERROR_LOADING);
                    sendErrorBroadcast(m3uFileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(m3uFileName, paramMaxAgeMilliSecs);

                // Checked even when a playlist was returned, so a cancel arriving during the load
                // wins: the status becomes CANCELLED_LOADING and only an error broadcast is sent.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    updateStatus(CANCELLED_LOADING);
                    sendErrorBroadcast(m3uFileName, null);
                    return;
                }

                // STATUS explains why: STALE, NOT_FOUND or ERROR_LOADING, the last also if the
                // loader stopped without an exception.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                    broadcastIntent.addCategory(CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(STATUS, status.name());
                    broadcastIntent.putExtra(FILENAME, m3uFileName);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_LOADED);
                        broadcastIntent.addCategory(CATEGORY_DEFAULT);
                        // The static playlist is replaced before broadcasting, so receivers that
                        // call getCurrentPlaylist get the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(FILENAME, m3uFileName);
                        broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (EXPAND.equals(action)) {
                // From here on isLoading, isSaving and isExpanding all report true until a later
                // status replaces EXPANDING.
                updateStatus(EXPANDING);
                Playlist p = null;
                String m3uFileName = null;
                String playlistId = null;
                boolean doSave = false;
                // Read once into a local, so a setCurrentPlaylist call during the expansion does
                // not change the playlist being expanded.
                Playlist current = currentPlaylist;

                if (current != null) {
                    playlistId = current.id;
                    // A missing id extra yields 0, and Resources.getStringArray throws
                    // NotFoundException for an id that does not exist.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    m3uFileName = intent.getStringExtra(FILENAME);
                    // An empty name turns saving off; with SAVE_AFTER_EXPANDING true and no
                    // FILENAME extra the name is null, doSave is true, and savePlaylist ends in
                    // ERROR_SAVING.
                    doSave = (!"".equals(m3uFileName) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        updateStatus(CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's id and title, and
                            // the lines below copy its description, image URL, author and category
                            // before the resource tracks are added.
                            expander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (expander != null) {
                                String[] items = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = current.description;
                                expander.imageUrl = current.imageUrl;
                                expander.author = current.author;
                                expander.category = current.category;
                                p = expander.addTracks(items, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                } else {
                    updateStatus(ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                // A cancel that lands while tracks are being added is caught here, and the partly
                // built playlist is dropped.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }

                if (p != null) {
                    updateStatus(EXPANDED);
                    // AudioService hears about the expanded playlist before the EXPANDED broadcast
                    // and before any save.
                    AudioService.onPlaylistExpanded(p);

                    if (p != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_EXPANDED);
                        broadcastIntent.addCategory(CATEGORY_DEFAULT);
                        // The expanded playlist becomes the current one, so a later SAVE writes
                        // it.
                        currentPlaylist = p;
                        broadcastIntent.putExtra(PLAYLIST_ID, p.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs after EXPANDED has been stored and broadcast, so listeners get
                    // the expansion first and then SAVED or an error.
                    if (doSave) {
                        savePlaylist(p, m3uFileName);
                    }
                } else {
                    updateStatus(ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if (SAVE.equals(action)) {
                // savePlaylist stores SAVING again, or ERROR_SAVING if no playlist has been loaded
                // or the file name is null or empty.
                updateStatus(SAVING);
                final String m3uFileName = intent.getStringExtra(FILENAME);
                savePlaylist(currentPlaylist, m3uFileName);
            } else if (CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches
        // a long load or expansion that is still blocking the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the system to stop the service, which brings onDestroy and its
                // cancellation of any loader or expander still running.
                stopSelf();
            }
        }
        // CANCEL intents are still passed on and queued, where onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }
}
