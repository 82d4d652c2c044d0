/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the
 * action: load reads a file through a PlaylistLoader, expand rebuilds the shared playlist with
 * tracks from four resource string arrays through a PlaylistExpander, and save writes the shared
 * playlist back out. The static sharedPlaylist carries the result of a load or expand to later
 * jobs, so an expand or save needs a successful load or expand before it. Every step records a
 * PlaylistStatus in a field and in SharedPreferences, where the static isLoading, isSaving and
 * isExpanding helpers read it. A cancel acts at once in onStartCommand, and its queued copy does
 * nothing.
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

public class Audioplayer_1591323984_eda35db0e0_PlaylistManager
extends IntentService {
    /**
     * Volatile so the main thread, in onStartCommand and onDestroy, sees the loader the worker
     * thread last set; each load or save replaces it with a new loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Must stay equal to the literal name in readStatus, or the static status helpers read nothing
     * and report UNKNOWN.
     */
    private final String prefsName = "com.quatefen.sadsongs.Audioplayer_1591323984_eda35db0e0.PlaylistManager";
    /**
     * Set by a cancel intent on the main thread; the load and expand branches check it on the
     * worker thread.
     */
    private volatile boolean cancelled;
    /**
     * In-memory mirror of the stored status; broadcastError and the not-loaded broadcast send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private static final String action_load = "com.quatefen.sadsongs.Audioplayer_1591323984_eda35db0e0.PlaylistManager.action.LOAD";
    private static final String action_save = "com.quatefen.sadsongs.Audioplayer_1591323984_eda35db0e0.PlaylistManager.action.SAVE";
    private static final String action_expand = "com.quatefen.sadsongs.Audioplayer_1591323984_eda35db0e0.PlaylistManager.action.EXPAND";
    private static final String action_cancel = "com.quatefen.sadsongs.Audioplayer_1591323984_eda35db0e0.PlaylistManager.action.CANCEL";
    private static final String broadcast_playlist_saved = "com.quatefen.sadsongs.Audioplayer_1591323984_eda35db0e0.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String broadcast_error = "com.quatefen.sadsongs.Audioplayer_1591323984_eda35db0e0.PlaylistManager.broadcast.ERROR";
    /**
     * Holds the last playlist loaded or expanded; expand and save jobs read it rather than taking
     * a playlist from the intent. Being static, it outlives this service instance.
     */
    private static Playlist sharedPlaylist = null;
    private static final String extra_filename = "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";
    private static final String extra_files_res_id = "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String extra_titles_res_id = "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String extra_descriptions_res_id = "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String extra_track_types_res_id = "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String extra_status = "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";
    /**
     * Milliseconds; a missing extra means 86,400,000 (24 hours) in onHandleIntent, and zero or
     * less turns the staleness check off.
     */
    private static final String extra_max_age_millisecs = "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when the filename extra is not empty; with no filename at all the flag still
     * applies, and savePlaylist then sets ERROR_SAVING.
     */
    private static final String extra_save_after_expanding = "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String extra_playlist_id = "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * IntentService needs a no-argument constructor; the name passed up names its worker thread.
     */
    public Audioplayer_1591323984_eda35db0e0_PlaylistManager() {
        super("Audioplayer_1591323984_eda35db0e0_PlaylistManager");
    }

    /**
     * Reads fileName into a Playlist, returning null on failure after setting ERROR_LOADING, STALE
     * or NOT_FOUND. A cancelled read returns null with no status change, leaving the caller to
     * spot it through loader.isCancelled(). The time is taken before reading, so a slow read does
     * not add to the file's age.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can cancel it mid-read.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) return null;
        try {
            long now = System.currentTimeMillis();
            this.loader.read(this, fileName);
            if (this.loader.isCancelled()) return null;
            if (this.loader.hasFailed()) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // A non-positive max age disables the staleness check
            long age = now - this.loader.timestamp;
            // Example: with maxAgeMillis 86,400,000, a timestamp 90,000,000 ms old gives STALE; a
            // timestamp later than now gives a negative age and is also STALE.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = this.loader.toPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist before the caller broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException fileNotFoundException) {
            // A missing file is reported as NOT_FOUND, apart from other read errors.
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Writes playlist to fileName and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty
     * name, or a write failure instead sets ERROR_SAVING and broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            // The status is set first because broadcastError puts the current status into its
            // intent.
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // A loader built around the playlist does the writing; storing it in the field lets a
        // cancel reach it.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) return;
        try {
            this.loader.write(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(fileName);
            return;
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
    }

    /**
     * This matches the prefix of the action and broadcast names. The extra keys use the shorter
     * "com.quatefen.sadsongs.PlaylistManager." prefix instead.
     */
    public static String getActionPrefix() {
        return "com.quatefen.sadsongs.Audioplayer_1591323984_eda35db0e0.PlaylistManager.";
    }

    /**
     * Keeps the field and the stored copy in step; every status change in this class goes through
     * here.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        this.putStatus("STATUS", newStatus);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putString(key, value.name());
        // commit() writes synchronously, so the stored status is in place before the job moves on;
        // this runs on the worker thread or during onHandleIntent's steps, not on the UI.
        editor.commit();
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet, such as before the first job has run.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591323984_eda35db0e0.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences == null) return result;
        if (!sharedPreferences.contains("STATUS")) return result;
        result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving are
     * both true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus current = Audioplayer_1591323984_eda35db0e0_PlaylistManager.readStatus(contextWrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus current = Audioplayer_1591323984_eda35db0e0_PlaylistManager.readStatus(contextWrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus current = Audioplayer_1591323984_eda35db0e0_PlaylistManager.readStatus(contextWrapper);
        return current == PlaylistStatus.EXPANDING;
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * it.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(broadcast_playlist_saved);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(extra_filename, fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status name plus whichever of fileName and playlistId is non-null;
     * callers set the status before calling.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(broadcast_error);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(extra_status, this.status.name());
        if (fileName != null) {
            intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Builds an explicit load intent with max age 0, so loads started through it never come back
     * STALE.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(action_load, null, context, Audioplayer_1591323984_eda35db0e0_PlaylistManager.class);
        intent.putExtra(extra_filename, fileName);
        intent.putExtra(extra_max_age_millisecs, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before any onHandleIntent call sends a broadcast.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished read or write, except while SAVING, so a save in progress is not
        // marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander that has started or is running is cancelled too.
        if (this.expander != null && (this.expander.isStarted() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (action_load.equals(action)) {
            // LOADING is stored before the filename is checked, so isLoading is true from the
            // start of the job.
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(extra_filename);
            // A missing extra means 86,400,000 ms (24 hours); createLoadIntent always passes 0.
            long maxAgeMillis = intent.getLongExtra(extra_max_age_millisecs, 86400000);
            if (fileName == null || "".equals(fileName)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
            // Cancellation is checked after the load and wins over its result, so a cancel during
            // reading reports CANCELLED_LOADING even if a playlist came back.
            if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            // A null playlist reports whatever status `loadPlaylist` left: STALE, NOT_FOUND or
            // ERROR_LOADING.
            if (playlist == null) {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.quatefen.sadsongs.Audioplayer_1591323984_eda35db0e0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                notLoadedIntent.putExtra(extra_status, this.status.name());
                notLoadedIntent.putExtra(extra_filename, fileName);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            if (playlist == null) return;
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.quatefen.sadsongs.Audioplayer_1591323984_eda35db0e0.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // Published before the broadcast so receivers can fetch it through getSharedPlaylist;
            // the broadcast itself carries only the filename and id.
            sharedPlaylist = playlist;
            loadedIntent.putExtra(extra_filename, fileName);
            loadedIntent.putExtra(extra_playlist_id, playlist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
            return;
        }
        if (action_expand.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = Audioplayer_1591323984_eda35db0e0_PlaylistManager.getSharedPlaylist();
            // Expanding needs an earlier load or expand to have filled sharedPlaylist.
            if (playlist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            // Kept so the cancel and error broadcasts below can name the playlist.
            String playlistId = playlist.id;
            // Four string-array resource ids passed in parallel; an absent extra gives 0.
            int filesResId = intent.getIntExtra(extra_files_res_id, 0);
            int titlesResId = intent.getIntExtra(extra_titles_res_id, 0);
            int descriptionsResId = intent.getIntExtra(extra_descriptions_res_id, 0);
            int trackTypesResId = intent.getIntExtra(extra_track_types_res_id, 0);
            String fileName = intent.getStringExtra(extra_filename);
            // Example: a filename of "list" with the flag set saves; an empty filename never
            // saves; a missing filename with the flag set reaches savePlaylist, which sets
            // ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(extra_save_after_expanding, false);
            Playlist expanded = null;
            // A cancel that arrived before the expand began stops it here, naming the shared
            // playlist's id.
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    // The expander starts from the shared playlist's id and name, and its
                    // description, author, cover art and sort order are copied over before tracks
                    // are added.
                    this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.expander.description = playlist.description;
                        this.expander.author = playlist.author;
                        this.expander.coverArt = playlist.coverArt;
                        this.expander.sortOrder = playlist.sortOrder;
                        expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during the build is checked before the result is used, so a cancelled
            // expansion is not published even if build returned a playlist.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            // The service receives the expanded playlist, which is also published just below.
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null) {
                Intent expandedIntent = new Intent();
                expandedIntent.setAction("com.quatefen.sadsongs.Audioplayer_1591323984_eda35db0e0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory("android.intent.category.DEFAULT");
                // Replaces the shared playlist, so a following save or expand works on the
                // expanded one.
                sharedPlaylist = expanded;
                expandedIntent.putExtra(extra_playlist_id, expanded.id);
                this.broadcastManager.sendBroadcast(expandedIntent);
            }
            // The save runs in the same job after the broadcast and moves the status from EXPANDED
            // to SAVING, then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
                this.savePlaylist(expanded, fileName);
                return;
            }
            return;
        }
        if (action_save.equals(action)) {
            // Saves whatever sharedPlaylist holds; savePlaylist sets ERROR_SAVING if it is still
            // null.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Audioplayer_1591323984_eda35db0e0_PlaylistManager.getSharedPlaylist(), intent.getStringExtra(extra_filename));
            return;
        }
        // Cancel intents were already acted on in onStartCommand, so their queued copies end here
        // with nothing done.
        if (!action_cancel.equals(action)) return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker thread may be mid-job, so a cancel takes effect
        // at once instead of waiting behind queued intents.
        if (intent != null && action_cancel.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any loader or expander still
            // active.
            this.stopSelf();
        }
        // The intent is still passed on, so IntentService also queues cancel intents for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
