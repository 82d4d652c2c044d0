/*
 * Runs playlist load, expand and save requests one at a time on a background worker, each chosen
 * by the intent action. Progress is kept in a volatile status field and also written to private
 * shared preferences under STATUS, so static helpers such as isLoading and isBusy can read it from
 * any context. Outcomes go out as local broadcasts, and every error broadcast carries the current
 * status name, so status must be set before one is sent. A loaded or expanded playlist becomes the
 * static currentPlaylist, which later expand and save requests read. Cancel requests act in
 * onStartCommand before the queued work sees them.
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

public class Audioplayer_1591323383_41ee104020_PlaylistManager extends IntentService
{
    /**
     * Created in onCreate; every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Shared by all instances and threads: written on a successful load or expand and by
     * setCurrentPlaylist, and read as the source for expand and save.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set by a CANCEL intent on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander of the running job are kept here so onStartCommand and onDestroy, on
     * the main thread, can cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    public Audioplayer_1591323383_41ee104020_PlaylistManager() {
        super("Audioplayer_1591323383_41ee104020_PlaylistManager");
    }
    
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.quatefen.sadsongs.Audioplayer_1591323383_41ee104020.PlaylistManager.action.LOAD", null, context, Audioplayer_1591323383_41ee104020_PlaylistManager.class);
        intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns off the age check in loadPlaylist, so a load started from this
        // intent accepts a playlist of any age.
        intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null when the playlist is stale, missing or unreadable, or when the loader ends
     * cancelled or failed. A cancel sets no status here, so it stays LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        // Each call replaces the previous loader, and the new one is the loader that cancel
        // requests reach.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The clock is read before prepare, so the time spent reading the file is not
                // counted in the playlist's age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.prepare(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    final long timestamp = this.loader.timestamp;
                    // Example: with now at 10000 and a saved timestamp of 4000, age is 6000, so a
                    // limit of 5000 gives STALE; a timestamp of 12000 gives -2000, which is also
                    // STALE.
                    final long age = currentTimeMillis - timestamp;
                    // A positive limit rejects playlists that are too old or dated in the future
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.build(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told first; the caller then sets currentPlaylist and
                    // broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (this.loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                // A missing file is reported as NOT_FOUND rather than as a load error.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591323383_41ee104020.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // The default given here is not used, because contains was checked first; valueOf
            // throws IllegalArgumentException if the stored name matches no constant.
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", status.name()));
        }
        return status;
    }
    
    public static String getActionPrefix() {
        // This prefix starts every action and broadcast name this service uses.
        return "com.quatefen.sadsongs.Audioplayer_1591323383_41ee104020.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1591323383_41ee104020_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist, or a null or empty file name, fails at once with ERROR_SAVING; the
        // error broadcast has no FILENAME extra when the name is null.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // The wrapped playlist becomes the loader that onDestroy checks, and that method leaves it
        // uncancelled while status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, fileName);
            // SAVED and PLAYLIST_SAVED follow only when save returns without an IOException.
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(fileName);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
    }
    
    private void setStatus(final PlaylistStatus status) {
        // Updates the in-memory status and writes it to shared preferences with a blocking commit,
        // so static readers see the change as soon as this returns.
        this.status = status;
        this.saveStatus("STATUS", status);
    }
    
    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.quatefen.sadsongs.Audioplayer_1591323383_41ee104020.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591323383_41ee104020.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }
    
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.quatefen.sadsongs.Audioplayer_1591323383_41ee104020.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // STATUS reflects whatever status was set just before this call; fileName and playlistId
        // are each added only when non-null.
        intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audioplayer_1591323383_41ee104020_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts both as loading and as busy, so it satisfies isLoading and isBusy alike.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus value = readStatus(contextWrapper);
        return value == PlaylistStatus.LOADING || value == PlaylistStatus.EXPANDING;
    }
    
    static boolean isBusy(final ContextWrapper contextWrapper) {
        final PlaylistStatus value = readStatus(contextWrapper);
        return value == PlaylistStatus.SAVING || value == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While a save is running, the loader is not cancelled on destroy; an expander that is
        // pending or running is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (!"com.quatefen.sadsongs.Audioplayer_1591323383_41ee104020.PlaylistManager.action.LOAD".equals(action)) {
            if (!"com.quatefen.sadsongs.Audioplayer_1591323383_41ee104020.PlaylistManager.action.EXPAND".equals(action)) {
                if (!"com.quatefen.sadsongs.Audioplayer_1591323383_41ee104020.PlaylistManager.action.SAVE".equals(action)) {
                    // CANCEL needs no work here, because onStartCommand already set the flags
                    // before queuing it.
                    if ("com.quatefen.sadsongs.Audioplayer_1591323383_41ee104020.PlaylistManager.action.CANCEL".equals(action)) {}
                }
                else {
                    // SAVING is set before savePlaylist, which then replaces it with SAVED or
                    // ERROR_SAVING.
                    this.setStatus(PlaylistStatus.SAVING);
                    final String fileName = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");
                    final Playlist currentPlaylist = Audioplayer_1591323383_41ee104020_PlaylistManager.currentPlaylist;
                    this.savePlaylist(currentPlaylist, fileName);
                }
                return;
            }
            // Expansion reads the static currentPlaylist; without one it fails with
            // ERROR_EXPANDING and an error broadcast that carries only STATUS.
            this.setStatus(PlaylistStatus.EXPANDING);
            final Playlist sourcePlaylist = Audioplayer_1591323383_41ee104020_PlaylistManager.currentPlaylist;
            if (sourcePlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            final String id = sourcePlaylist.id;
            final int filesResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String fileName = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");
            // An empty file name turns off saving after expansion, but a null one does not, and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra("com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expanded = null;
            // A cancel that arrived before this point reports CANCELLED_EXPANDING without building
            // an expander.
            if (!this.cancelled) {
                if (sourcePlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.source);
                        if (this.expander != null) {
                            final String[] fileNames = resources.getStringArray(filesResId);
                            final String[] trackTitles = resources.getStringArray(titlesResId);
                            final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypeNames = resources.getStringArray(trackTypesResId);
                            final Playlist.PlaylistExpander playlistExpander = this.expander;
                            // The expander starts from the source playlist's tracks, descriptions,
                            // titles and types, and expand then takes the four resource string
                            // arrays.
                            playlistExpander.tracks = sourcePlaylist.tracks;
                            playlistExpander.descriptions = sourcePlaylist.descriptions;
                            playlistExpander.titles = sourcePlaylist.titles;
                            playlistExpander.trackTypes = sourcePlaylist.trackTypes;
                            expanded = playlistExpander.expand(fileNames, trackTitles, trackDescriptions, trackTypeNames).build();
                        }
                    }
                }
            }
            else {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, sourcePlaylist.id);
                return;
            }
            // The expander can be cancelled from the main thread during expand, so its state is
            // checked after the call and before any result is used.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, id);
                return;
            }
            if (expanded != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.quatefen.sadsongs.Audioplayer_1591323383_41ee104020.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    // The expanded playlist replaces currentPlaylist before PLAYLIST_EXPANDED is
                    // sent, so receivers that call getCurrentPlaylist already see it.
                    Audioplayer_1591323383_41ee104020_PlaylistManager.currentPlaylist = expanded;
                    expandedIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                }
                // Saving runs in the same worker pass, so the final status is SAVED or
                // ERROR_SAVING rather than EXPANDED.
                if (saveAfterExpanding) {
                    this.savePlaylist(expanded, fileName);
                }
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, id);
            }
        }
        else {
            this.setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");
            // Without the extra, the age limit defaults to 86400000 ms, which is one day;
            // createLoadIntent always sends 0.
            final long maxAgeMillis = intent.getLongExtra("com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (fileName != null && !"".equals(fileName)) {
                final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                // Cancellation takes priority over any result: even a playlist that loaded is
                // dropped, and CANCELLED_LOADING is broadcast.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.quatefen.sadsongs.Audioplayer_1591323383_41ee104020.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is set before the broadcast goes out.
                        Audioplayer_1591323383_41ee104020_PlaylistManager.currentPlaylist = playlist;
                        loadedIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else {
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.quatefen.sadsongs.Audioplayer_1591323383_41ee104020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // STATUS is STALE, NOT_FOUND or ERROR_LOADING, the last also when the
                    // loader failed without throwing.
                    notLoadedIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            else {
                // A null or empty file name fails before any loader is created.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // Intents other than cancel go straight to the queue. A cancel sets the flag and cancels
        // the current loader and expander at once on the main thread, then is queued as well.
        if (!"com.quatefen.sadsongs.Audioplayer_1591323383_41ee104020.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            return super.onStartCommand(intent, flags, startId);
        }
        this.cancelled = true;
        if (this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null) {
            this.expander.cancel();
        }
        // stopSelf asks for the service to stop, and onDestroy then cancels any expander that is
        // still pending or running.
        this.stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }
}
