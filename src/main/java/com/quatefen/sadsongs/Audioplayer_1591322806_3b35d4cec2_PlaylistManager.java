/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving a playlist to a file, with each outcome
 * reported as a local broadcast. Successful loads and expansions replace the static
 * currentPlaylist, which later expand and save requests read and other code can get or set. Every
 * phase goes through setStatus, which keeps it in a volatile field and in private
 * SharedPreferences, so readStatus and the is* helpers can query it from other components. A
 * cancel request is acted on in onStartCommand rather than the queue, so it can reach a load or
 * expansion that is already running.
 */
package com.quatefen.sadsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591322806_3b35d4cec2_PlaylistManager extends IntentService {
    /**
     * Also names the private SharedPreferences file holding the status, so saveStatus and
     * readStatus must keep using this same name.
     */
    private static final String TAG = "com.quatefen.sadsongs.Audioplayer_1591322806_3b35d4cec2.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Request actions handled by onHandleIntent. CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.quatefen.sadsongs.Audioplayer_1591322806_3b35d4cec2.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.quatefen.sadsongs.Audioplayer_1591322806_3b35d4cec2.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.quatefen.sadsongs.Audioplayer_1591322806_3b35d4cec2.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.quatefen.sadsongs.Audioplayer_1591322806_3b35d4cec2.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them,
     * and each carries CATEGORY_DEFAULT.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.quatefen.sadsongs.Audioplayer_1591322806_3b35d4cec2.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.quatefen.sadsongs.Audioplayer_1591322806_3b35d4cec2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.quatefen.sadsongs.Audioplayer_1591322806_3b35d4cec2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.quatefen.sadsongs.Audioplayer_1591322806_3b35d4cec2.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.quatefen.sadsongs.Audioplayer_1591322806_3b35d4cec2.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so getActionPrefix does not
     * match them.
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
     * Static, so it outlives a single service instance in the process. It is replaced only after a
     * load or expansion succeeds without cancellation, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * It is never cleared, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader and expander are replaced on the worker thread for each request and cancelled from
     * the main thread, so they are volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audioplayer_1591322806_3b35d4cec2_PlaylistManager() {
        super("Audioplayer_1591322806_3b35d4cec2_PlaylistManager");
    }

    // A maximum age of 0 disables the staleness check when loading.
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591322806_3b35d4cec2_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here because every broadcast in onHandleIntent and the helpers goes through
        // it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled unless the status is SAVING, so a save under way is not
        // flagged when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isDone())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        int filesResId = 0;
        int titlesResId = 0;
        int descriptionsResId = 0;
        int trackTypesResId = 0;
        String path = "";
        long maxAgeMillisecs;
        Playlist playlist = null;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and goes to ERROR_LOADING with an error
                // broadcast carrying that filename, or none when it is null.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked only after loadPlaylist returns. It can come from
                    // the service flag, the loader, or an expander left by an earlier request. Any
                    // of these discards the result and reports CANCELLED_LOADING, even though
                    // AudioService was already given the loaded playlist.
                    if (!(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            return;
                        }
                        // Reached when loadPlaylist returned null without cancellation. The status
                        // then holds STALE, NOT_FOUND or ERROR_LOADING, the last also if the loader
                        // reported failure.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status goes out as its enum name, so a receiver can turn it back
                        // with PlaylistStatus.valueOf.
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored before currentPlaylist is checked, so isExpanding reports
                // true for the whole build.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    boolean saveOnExpansion;
                    String playlistId = sourcePlaylist.playlistId;
                    // All four resource ids must be supplied. The default 0 is not a valid
                    // resource id, so getStringArray would throw Resources.NotFoundException.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    path = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty path turns saving off. When the extra is absent, path is null,
                    // so the save flag is still read. If it is true, savePlaylist(playlist, null)
                    // ends in ERROR_SAVING.
                    if ("".equals(path)) {
                        saveOnExpansion = false;
                    } else {
                        saveOnExpansion = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before the build starts is reported with the source
                    // playlist's id and no filename.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.playlistId);
                        return;
                    } else {
                        if (sourcePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // A new expander for each request, stored in the field so
                                // onStartCommand and onDestroy can cancel it while build runs.
                                this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.playlistId,
                                        sourcePlaylist.name);
                                if (this.playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    Playlist.PlaylistExpander expander = this.playlistExpander;
                                    // Metadata comes from the source playlist, while the tracks
                                    // come only from the four resource arrays.
                                    expander.description = sourcePlaylist.description;
                                    expander.author = sourcePlaylist.author;
                                    expander.category = sourcePlaylist.category;
                                    expander.artwork = sourcePlaylist.artwork;
                                    playlist = expander.build(files, titles, descriptions, trackTypes).finish();
                                }
                            }
                        }
                    }
                    // Expander cancellation wins over a built playlist. The result is dropped and
                    // currentPlaylist keeps the source.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, and this happens before
                        // currentPlaylist is replaced by it.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast and reports on its own. Its
                        // SAVED or ERROR_SAVING status overwrites EXPANDED.
                        if (saveOnExpansion) {
                            savePlaylist(playlist, path);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                // With no currentPlaylist there is nothing to expand, so the error broadcast
                // carries neither a filename nor a playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a missing filename is turned into ERROR_SAVING by
                // savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else {
                ACTION_CANCEL.equals(action);
            }
        }
    }

    /**
     * Runs on the main thread, so a cancel takes effect while a queued job is running. The super
     * call still queues the cancel intent, and onHandleIntent does nothing with it. stopSelf then
     * leads to onDestroy, which cancels the loader and expander again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on loader cancellation or failure, staleness, a missing file or an I/O error.
     * The status is left unchanged only for loader cancellation.
     */
    private Playlist loadPlaylist(String path, long maxAgeMillisecs) {
        // A fresh loader for each load, kept in the field so a cancel can set its state while load
        // runs.
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader == null) {
            return null;
        }
        long currentTime;
        try {
            // The time is read before load, so the age is measured to when the request began and
            // excludes load time.
            currentTime = System.currentTimeMillis();
            this.playlistLoader.load(this, path);
            if (this.playlistLoader.isCancelled() || this.playlistLoader.isFailed()) {
                if (this.playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long millisecsSinceSaved = currentTime - this.playlistLoader.timestamp;
            // With the default max age of 86,400,000 and a file saved 90,000,000 ms before
            // currentTime, the age exceeds the limit and the file is STALE. A timestamp in the
            // future gives a negative age, which is also STALE. A max age of 0 or less accepts any
            // age.
            if (maxAgeMillisecs <= 0 || !(millisecsSinceSaved < 0 || millisecsSinceSaved > maxAgeMillisecs)) {
                Playlist builder = this.playlistLoader.build(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told of the playlist here, before the caller checks for
                // cancellation.
                AudioService.onPlaylistLoaded(builder);
                return builder;
            }
            setStatus(PlaylistStatus.STALE);
            return null;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * A null playlist, or a null or empty filename, skips writing and falls through to
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (!(playlist == null || filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist for writing and replaces the field, so onDestroy sees
            // a SAVING status and leaves it alone.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The broadcast carries the current status field, so callers must call setStatus before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        // A null argument leaves its extra out entirely, so receivers must check whether it is
        // there.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The volatile field serves this instance, and the stored copy serves readStatus callers in
     * other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(TAG, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so by the time the broadcast that follows setStatus
                // is sent, readStatus already returns the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. Otherwise the stored name is turned back
     * with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(TAG, MODE_PRIVATE);
        if (preferences == null || !preferences.contains(STATUS)) {
            return status;
        }
        return PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Matches the start of every action and broadcast string, so receivers can filter on it, but
     * not the extra keys.
     */
    public static String getActionPrefix() {
        return "com.quatefen.sadsongs.Audioplayer_1591322806_3b35d4cec2.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that later expand and save requests use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
