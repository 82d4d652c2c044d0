/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * onHandleIntent picks the work by intent action and reports each outcome as a local broadcast.
 * Every phase change goes through setStatus, which keeps the status in a volatile field and in
 * shared preferences, so the static helpers can read it without the service instance. The playlist
 * from the last successful load or expand is held in a static field, and EXPAND and SAVE read it,
 * so they depend on an earlier load or on setLoadedPlaylist. A CANCEL intent is caught in
 * onStartCommand on the main thread and flags the running loader or expander.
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

public class Audioplayer_1591324532_e68036396c_PlaylistManager
extends IntentService {
    /**
     * Shared with callers through getLoadedPlaylist and setLoadedPlaylist. While it is null,
     * EXPAND ends in ERROR_EXPANDING and SAVE ends in ERROR_SAVING.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * These are volatile because onStartCommand and onDestroy touch them on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Created in onCreate, so every broadcast here goes only to receivers registered inside this
     * app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audioplayer_1591324532_e68036396c_PlaylistManager() {
        super("Audioplayer_1591324532_e68036396c_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for this service. A max age of 0 turns off the staleness check in
     * loadPlaylist, which only tests when maxAgeMillis > 0. An intent without this extra gets
     * 86400000 ms, one day, from onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.quatefen.sadsongs.Audioplayer_1591324532_e68036396c.PlaylistManager.action.LOAD", null, context, Audioplayer_1591324532_e68036396c_PlaylistManager.class);
        intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // Returns null when the file is missing, unreadable, cancelled or older than maxAgeMillis.
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) return playlist;
        try {
            // The time is taken before the read, so time spent reading does not count toward the
            // file's age.
            long now = System.currentTimeMillis();
            this.loader.read(this, fileName);
            // On cancel this returns null without changing status, so the caller can report the
            // cancellation. On failure the status becomes ERROR_LOADING.
            if (this.loader.isCancelled()) return playlist;
            if (this.loader.hasFailed()) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // For example, with maxAgeMillis 86400000 and a file stamped 90000000 ms before now,
            // age is 90000000, which is over the limit, so the result is STALE. A stamp later than
            // now gives a negative age and is also STALE.
            long age = now - this.loader.timestamp;
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            Playlist loaded = this.loader.toPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // On success, the status is FRESH and AudioService is told before onHandleIntent
            // publishes the playlist and broadcasts.
            AudioService.playlistLoaded(loaded);
            return loaded;
        }
        catch (FileNotFoundException fileNotFoundException) {
            // A missing file is reported as NOT_FOUND, apart from other read errors, which become
            // ERROR_LOADING.
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
    }

    /**
     * Reads the same preferences file and key that setStatus writes. Returns UNKNOWN when nothing
     * is stored. Enum valueOf throws IllegalArgumentException for a string that is not a constant
     * name, but setStatus only stores name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591324532_e68036396c.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences == null) return playlistStatus;
        if (!sharedPreferences.contains("STATUS")) return playlistStatus;
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        return "com.quatefen.sadsongs.Audioplayer_1591324532_e68036396c.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty file name fails before any write, with ERROR_SAVING
        // and an error broadcast.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        } else {
            // SAVING is set before the loader is stored in the shared field, so onDestroy sees
            // SAVING and does not mark this writing loader cancelled.
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.write(this, fileName);
                }
                catch (IOException iOException) {
                    iOException.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(fileName, null);
                    return;
                }
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(fileName);
                return;
            }
            return;
        }
    }

    /**
     * Callers must call this before broadcastError or the not-loaded broadcast, because those copy
     * this.status into their STATUS extra.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        this.writeStatus("STATUS", playlistStatus);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.quatefen.sadsongs.Audioplayer_1591324532_e68036396c.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591324532_e68036396c.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
                return;
            }
        }
    }

    /**
     * The file name and playlist id are added only when non-null, so receivers must treat both
     * extras as optional.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.quatefen.sadsongs.Audioplayer_1591324532_e68036396c.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers go through the persisted status, so any ContextWrapper can ask what phase the
     * service is in.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audioplayer_1591324532_e68036396c_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audioplayer_1591324532_e68036396c_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audioplayer_1591324532_e68036396c_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is left alone. Only a running or pending load is marked
        // cancelled, and a running or pending expander is cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        // LOAD sets LOADING first, then fails at once with ERROR_LOADING when the file name is
        // null or empty.
        if ("com.quatefen.sadsongs.Audioplayer_1591324532_e68036396c.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");
            long maxAgeMillis = intent.getLongExtra("com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (fileName == null || "".equals(fileName)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
            // Cancellation is checked after loadPlaylist returns, and it replaces whatever status
            // that left (for example STALE or NOT_FOUND) with CANCELLED_LOADING. The signal can be
            // the flag set in onStartCommand or the loader's or expander's own state.
            if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.quatefen.sadsongs.Audioplayer_1591324532_e68036396c.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // The static playlist is set before the broadcast, so a receiver that calls
                // getLoadedPlaylist gets the new one.
                loadedPlaylist = playlist;
                loadedIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcaster.sendBroadcast(loadedIntent);
                return;
            }
            // The not-loaded broadcast carries the status loadPlaylist left, such as NOT_FOUND,
            // STALE or ERROR_LOADING.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.quatefen.sadsongs.Audioplayer_1591324532_e68036396c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", fileName);
            this.broadcaster.sendBroadcast(notLoadedIntent);
            return;
        }
        if ("com.quatefen.sadsongs.Audioplayer_1591324532_e68036396c.PlaylistManager.action.EXPAND".equals(action)) {
            Playlist expanded = null;
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = loadedPlaylist;
            if (playlist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // Each resource id falls back to 0 when its extra is absent.
            int filesResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");
            // True only when SAVE_AFTER_EXPANDING is true and the file name is not the empty
            // string. A null file name still passes here, and savePlaylist then reports
            // ERROR_SAVING.
            boolean saveAfterExpanding = !("".equals(fileName) || !intent.getBooleanExtra("com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander playlistExpander = this.expander;
                        // Playback state is copied onto the expander, so the expanded playlist
                        // keeps the loaded one's index, shuffle, repeat and position.
                        playlistExpander.currentIndex = playlist.currentIndex;
                        playlistExpander.shuffle = playlist.shuffle;
                        playlistExpander.repeat = playlist.repeat;
                        playlistExpander.position = playlist.position;
                        expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during expansion is checked before the result is used, so a cancelled
            // expansion is neither published nor saved.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                // Order on success: set EXPANDED, notify AudioService, replace the static
                // playlist, then broadcast. An optional save then moves the status on to SAVING
                // and then SAVED or ERROR_SAVING.
                this.setStatus(PlaylistStatus.EXPANDED);
                AudioService.playlistExpanded(expanded);
                Intent expandedIntent = new Intent();
                expandedIntent.setAction("com.quatefen.sadsongs.Audioplayer_1591324532_e68036396c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory("android.intent.category.DEFAULT");
                loadedPlaylist = expanded;
                expandedIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                this.broadcaster.sendBroadcast(expandedIntent);
                if (saveAfterExpanding) {
                    this.savePlaylist(expanded, fileName);
                    return;
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            return;
        }
        if ("com.quatefen.sadsongs.Audioplayer_1591324532_e68036396c.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE writes whatever playlist is currently held statically. If none is held,
            // savePlaylist reports ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            Playlist playlist = loadedPlaylist;
            String fileName = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");
            this.savePlaylist(playlist, fileName);
            return;
        }
        "com.quatefen.sadsongs.Audioplayer_1591324532_e68036396c.PlaylistManager.action.CANCEL".equals(action);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, so a CANCEL can stop work
        // already running in onHandleIntent instead of waiting in the queue. stopSelf leads to
        // onDestroy. The intent is still passed to super and queued, where onHandleIntent matches
        // no work for it.
        if (intent != null && "com.quatefen.sadsongs.Audioplayer_1591324532_e68036396c.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
