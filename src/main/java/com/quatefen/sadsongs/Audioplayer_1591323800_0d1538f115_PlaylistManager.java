/*
 * Runs playlist work on an IntentService worker thread: load reads a playlist file through
 * Playlist.PlaylistLoader, expand builds a new playlist from four string-array resources through
 * Playlist.PlaylistExpander, and save writes a playlist back to a file. The static currentPlaylist
 * carries a loaded playlist into later expand and save requests, and expand can chain straight
 * into a save. Each step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so static helpers can query progress from any ContextWrapper. Outcomes go out
 * as local broadcasts. A cancel intent is caught in onStartCommand on the main thread, so it can
 * interrupt work that is already running.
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

public class Audioplayer_1591323800_0d1538f115_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast name below starts with this string, and getActionPrefix returns
     * it with a trailing dot so receivers can match all of them; readStatus and putStatusPref use
     * the same text literally as the preferences file name.
     */
    private static final String PACKAGE_NAME = "com.quatefen.sadsongs.Audioplayer_1591323800_0d1538f115.PlaylistManager";
    public static final String ACTION_LOAD_PLAYLIST = (PACKAGE_NAME + ".action.LOAD");
    public static final String ACTION_EXPAND_PLAYLIST = (PACKAGE_NAME + ".action.EXPAND");
    public static final String ACTION_SAVE_PLAYLIST = (PACKAGE_NAME + ".action.SAVE");
    public static final String ACTION_CANCEL = (PACKAGE_NAME + ".action.CANCEL");
    public static final String EXTRA_FILENAME = "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PREFIX = (PACKAGE_NAME + ".broadcast.");
    public static final String BROADCAST_PLAYLIST_LOADED = (BROADCAST_PREFIX + "PLAYLIST_LOADED");
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = (BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
    public static final String BROADCAST_PLAYLIST_EXPANDED = (BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
    public static final String BROADCAST_PLAYLIST_SAVED = (BROADCAST_PREFIX + "PLAYLIST_SAVED");
    public static final String BROADCAST_ERROR = (BROADCAST_PREFIX + "ERROR");
    /**
     * Static, so a playlist stored by one intent, or by an earlier instance of the service, is
     * still there for later expand and save intents and for getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The loader and expander are volatile because the worker thread writes them while
     * onStartCommand and onDestroy read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * In-memory copy of the persisted status, read when building broadcasts; the static helpers
     * read the preferences copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a cancel intent and never cleared within this instance; the load branch checks
     * it after loading and the expand branch checks it before building.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;
    
    public Audioplayer_1591323800_0d1538f115_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1591323800_0d1538f115_PlaylistManager.class.getSimpleName());
    }
    
    /**
     * Builds the start intent for a load with a max age of 0, which turns off the staleness check
     * in loadPlaylist; an intent without that extra gets a 24-hour limit in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String s) {
        final Intent intent = new Intent(Audioplayer_1591323800_0d1538f115_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1591323800_0d1538f115_PlaylistManager.class);
        intent.putExtra(Audioplayer_1591323800_0d1538f115_PlaylistManager.EXTRA_FILENAME, s);
        intent.putExtra(Audioplayer_1591323800_0d1538f115_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null on cancel, failure, stale file, missing file or IO error. The cancel path
     * leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(final String s, final long n) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before the load, so a slow read counts toward the file's age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, s);
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    if (!this.loader.isCancelled()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // A positive maximum age rejects files saved too long ago or in the future
                final long n2 = currentTimeMillis - this.loader.timestamp;
                // Example: with n = 60000, a start time of 1000000 and a saved timestamp of
                // 900000, the age is 100000, which exceeds the limit, so the result is STALE; a
                // timestamp of 1200000 gives -200000 and is STALE as well.
                if (n > 0L && (n2 < 0L || n2 > n)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // Only a load that passed both checks gets here; AudioService is told about it
                // before onHandleIntent stores the playlist in currentPlaylist and broadcasts it.
                playlist = this.loader.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }
    
    /**
     * Reads the persisted status name, so any component with a ContextWrapper sees the service's
     * last setStatus; with nothing stored it returns UNKNOWN. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591323800_0d1538f115.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    public static String getActionPrefix() {
        return (PACKAGE_NAME + ".");
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1591323800_0d1538f115_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename. Otherwise, or when the write throws
     * IOException, it falls through to ERROR_SAVING and an error broadcast carrying the filename,
     * which may be null. It replaces this.loader with a saving loader, which is why onDestroy
     * leaves the loader alone while the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    /**
     * Every status change goes through here, so the field and the preferences stay in step; commit
     * writes synchronously, so the value is stored before the caller's next step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.putStatusPref("STATUS", status);
    }
    
    /**
     * Receivers get the filename that was written.
     */
    private void broadcastPlaylistSaved(final String extra) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1591323800_0d1538f115_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(Audioplayer_1591323800_0d1538f115_PlaylistManager.EXTRA_FILENAME, extra);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void putStatusPref(final String name, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591323800_0d1538f115.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(name, playlistStatus.name());
                edit.commit();
            }
        }
    }
    
    /**
     * Carries the current status name so receivers can tell which step failed; the filename s and
     * the playlist id s2 are added only when they are non-null.
     */
    private void broadcastError(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1591323800_0d1538f115_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(Audioplayer_1591323800_0d1538f115_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (s != null) {
            intent.putExtra(Audioplayer_1591323800_0d1538f115_PlaylistManager.EXTRA_FILENAME, s);
        }
        if (s2 != null) {
            intent.putExtra(Audioplayer_1591323800_0d1538f115_PlaylistManager.EXTRA_PLAYLIST_ID, s2);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audioplayer_1591323800_0d1538f115_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Status queries for other components: isLoading counts EXPANDING as loading too, and
     * isSavingOrExpanding groups SAVING with EXPANDING; all three read preferences, not the
     * instance field.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here because every broadcast path uses it; IntentService calls onCreate
        // before it passes any intent to onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked CANCELLED unless a save is under
        // way, so a save is left to finish; a pending or running expander is cancelled in every
        // case.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order, so a save queued after
        // a load sees the playlist that load stored.
        if (intent != null) {
            final String action = intent.getAction();
            if (Audioplayer_1591323800_0d1538f115_PlaylistManager.ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored first, so isLoading reports true while the file is read.
                this.setStatus(PlaylistStatus.LOADING);
                final String stringExtra = intent.getStringExtra(Audioplayer_1591323800_0d1538f115_PlaylistManager.EXTRA_FILENAME);
                // Without the extra the limit is 86,400,000 ms (24 hours); createLoadIntent passes
                // 0, which disables the age check.
                final long longExtra = intent.getLongExtra(Audioplayer_1591323800_0d1538f115_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING and an error
                // broadcast, and the loader is never created.
                if (stringExtra == null || "".equals(stringExtra)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(stringExtra, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(stringExtra, longExtra);
                // A cancel can come from onStartCommand on the main thread while loadPlaylist
                // runs. It overrides whatever status loadPlaylist set, even FRESH, so that
                // playlist is reported as CANCELLED_LOADING and not stored.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(stringExtra, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent intent2 = new Intent();
                        intent2.setAction(Audioplayer_1591323800_0d1538f115_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // The loaded playlist becomes the shared currentPlaylist that later expand
                        // and save intents use.
                        Audioplayer_1591323800_0d1538f115_PlaylistManager.currentPlaylist = playlist;
                        intent2.putExtra(Audioplayer_1591323800_0d1538f115_PlaylistManager.EXTRA_FILENAME, stringExtra);
                        intent2.putExtra(Audioplayer_1591323800_0d1538f115_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(intent2);
                    }
                    return;
                }
                // A null result without a cancel is reported as PLAYLIST_NOT_LOADED, and the
                // status name tells receivers the cause, such as NOT_FOUND, STALE or
                // ERROR_LOADING.
                final Intent intent3 = new Intent();
                intent3.setAction(Audioplayer_1591323800_0d1538f115_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                intent3.addCategory("android.intent.category.DEFAULT");
                intent3.putExtra(Audioplayer_1591323800_0d1538f115_PlaylistManager.EXTRA_STATUS, this.status.name());
                intent3.putExtra(Audioplayer_1591323800_0d1538f115_PlaylistManager.EXTRA_FILENAME, stringExtra);
                this.broadcastManager.sendBroadcast(intent3);
            }
            else if (Audioplayer_1591323800_0d1538f115_PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expansion needs a playlist already in currentPlaylist; without one it ends as
                // ERROR_EXPANDING, with no filename or id in the broadcast.
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audioplayer_1591323800_0d1538f115_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist.id;
                // The four extras are array resource ids read under the FILES, TITLES,
                // DESCRIPTIONS and TRACK_TYPES keys, and each is 0 when absent.
                final int intExtra = intent.getIntExtra(Audioplayer_1591323800_0d1538f115_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int intExtra2 = intent.getIntExtra(Audioplayer_1591323800_0d1538f115_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int intExtra3 = intent.getIntExtra(Audioplayer_1591323800_0d1538f115_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int intExtra4 = intent.getIntExtra(Audioplayer_1591323800_0d1538f115_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String stringExtra2 = intent.getStringExtra(Audioplayer_1591323800_0d1538f115_PlaylistManager.EXTRA_FILENAME);
                // A save follows only when SAVE_AFTER_EXPANDING is true and the filename is not
                // the empty string; a missing filename passes this test and is then rejected
                // inside savePlaylist as ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(stringExtra2) && intent.getBooleanExtra(Audioplayer_1591323800_0d1538f115_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expand = null;
                // A cancel that arrived before this point stops the expansion before any resources
                // are read.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander keeps the current playlist's id and title and copies its
                        // description, artwork, author and genre; only the tracks come from the
                        // resource arrays, passed to setTracks in files, titles, descriptions,
                        // types order.
                        this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (this.expander != null) {
                            final String[] stringArray = resources.getStringArray(intExtra);
                            final String[] stringArray2 = resources.getStringArray(intExtra2);
                            final String[] stringArray3 = resources.getStringArray(intExtra3);
                            final String[] stringArray4 = resources.getStringArray(intExtra4);
                            this.expander.description = currentPlaylist.description;
                            this.expander.artwork = currentPlaylist.artwork;
                            this.expander.author = currentPlaylist.author;
                            this.expander.genre = currentPlaylist.genre;
                            expand = this.expander.setTracks(stringArray, stringArray2, stringArray3, stringArray4).build();
                        }
                    }
                }
                // Checked before the null test, so a cancel during build is reported as
                // CANCELLED_EXPANDING rather than as a plain error.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expand == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                this.setStatus(PlaylistStatus.EXPANDED);
                // Called before currentPlaylist is replaced, with the expanded playlist.
                AudioService.onPlaylistExpanded(expand);
                if (expand != null) {
                    final Intent intent4 = new Intent();
                    intent4.setAction(Audioplayer_1591323800_0d1538f115_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    intent4.addCategory("android.intent.category.DEFAULT");
                    // From here the expanded playlist replaces the loaded one for later saves and
                    // for getCurrentPlaylist.
                    Audioplayer_1591323800_0d1538f115_PlaylistManager.currentPlaylist = expand;
                    intent4.putExtra(Audioplayer_1591323800_0d1538f115_PlaylistManager.EXTRA_PLAYLIST_ID, expand.id);
                    this.broadcastManager.sendBroadcast(intent4);
                }
                // The chained save works on the expanded playlist directly and sends its own
                // PLAYLIST_SAVED or ERROR broadcast after PLAYLIST_EXPANDED.
                if (saveAfterExpanding) {
                    this.savePlaylist(expand, stringExtra2);
                    return;
                }
            }
            else if (Audioplayer_1591323800_0d1538f115_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever currentPlaylist holds; with nothing stored, savePlaylist reports
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audioplayer_1591323800_0d1538f115_PlaylistManager.currentPlaylist, intent.getStringExtra(Audioplayer_1591323800_0d1538f115_PlaylistManager.EXTRA_FILENAME));
            }
            else if (Audioplayer_1591323800_0d1538f115_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int n, final int n2) {
        // Runs on the main thread as each start request arrives, before the intent is queued, so a
        // cancel reaches a load or expansion already running on the worker thread instead of
        // waiting behind it. The intent still goes to super, so it also reaches onHandleIntent,
        // where it does nothing.
        if (intent != null && Audioplayer_1591323800_0d1538f115_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy and its own cancellation checks.
            this.stopSelf();
        }
        return super.onStartCommand(intent, n, n2);
    }
    
}
