/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in the
 * volatile status field and in private SharedPreferences, so the static getStatus and is… helpers
 * can be asked from any ContextWrapper without reaching this instance. The loaded or expanded
 * Playlist is kept in a static field that getPlaylist and setPlaylist share with other classes. A
 * CANCEL intent is acted on in onStartCommand on the main thread: it sets the cancelled flag and
 * cancels the current loader and expander. The worker checks those flags after each long step.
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

public class Audioplayer_1591324075_40ae98b180_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance. LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Holds the last status written by setStatus. broadcastError and the not-loaded broadcast read
     * it, so setStatus has to run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns loader and expander while onStartCommand and
     * onDestroy read them on the main thread to cancel the work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared here, so once it is true any
     * later LOAD or EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate, which the service runs before any onHandleIntent call, so every
     * broadcast below can use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The string given to super names the IntentService worker thread.
     */
    public Audioplayer_1591324075_40ae98b180_PlaylistManager() {
        super("Audioplayer_1591324075_40ae98b180_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for this service. The max age of 0 fails the maxAge > 0 test in
     * loadPlaylist, so playlists loaded this way are never rejected as STALE.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.quatefen.sadsongs.Audioplayer_1591324075_40ae98b180.PlaylistManager.action.LOAD", null, context, com.quatefen.sadsongs.Audioplayer_1591324075_40ae98b180_PlaylistManager.class);
        intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist read from file, or null after recording why: a failed loader gives
     * ERROR_LOADING, a cancelled loader leaves LOADING, too old gives STALE, FileNotFoundException
     * gives NOT_FOUND and other IOExceptions give ERROR_LOADING. loader.load runs first so its
     * timestamp can be checked before readPlaylist builds the Playlist. On success the status
     * becomes FRESH and AudioService is told before onHandleIntent stores and broadcasts the
     * result.
     */
    private Playlist loadPlaylist(String file, long maxAge) {
        // Stored in the field before loading so a CANCEL arriving on the main thread can mark this
        // loader cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null)
            try {
                // Taken before load, so the age is measured from when loading began, not from when
                // it finished.
                long now = System.currentTimeMillis();
                loader.load(this, file);
                // A plain failure sets ERROR_LOADING here. onHandleIntent then tells a cancel apart
                // from a plain failure.
                if ((loader.isCancelled()) || (loader.isFailed())) {
                    // For a cancel the status stays LOADING here and is overwritten with
                    // CANCELLED_LOADING by the caller.
                    if (!loader.isCancelled())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // A positive maximum age rejects playlists saved too long ago or in the future
                long age = now - loader.timestamp;
                // Example: with maxAge 86400000 and a timestamp saved 25 hours ago, age is
                // 90000000 ms, above the limit, so STALE. A timestamp 1 second in the future gives
                // age -1000, also STALE. With maxAge 0, any age passes.
                if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.playlistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        return playlist;
    }

    /**
     * Reads the status saved by setStatus and returns UNKNOWN when nothing has been saved yet.
     * setStatus stores the enum name, which valueOf turns back into the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591324075_40ae98b180.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS")))
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", result.name()));
        return result;
    }

    /**
     * Common start of this service's action and broadcast names, for callers that build or match
     * them. The extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.quatefen.sadsongs.Audioplayer_1591324075_40ae98b180.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist with no status change or broadcast. EXPAND and SAVE then work
     * on this value.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to file through a PlaylistLoader that wraps it. Success sets SAVED and sends
     * PLAYLIST_SAVED with the file name. A null playlist, a null or empty file name, or an
     * IOException falls through to ERROR_SAVING and an error broadcast. While the status is
     * SAVING, onDestroy leaves the loader alone, so a save is not marked cancelled there.
     */
    private void savePlaylist(Playlist playlist, String file) {
        if ((playlist != null) && (file != null) && (!"".equals(file))) {
            setStatus(PlaylistStatus.SAVING);
            // Assigning the field replaces any loader left from a load, so CANCEL and onDestroy
            // act on this save's loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, file);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.quatefen.sadsongs.Audioplayer_1591324075_40ae98b180.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory("android.intent.category.DEFAULT");
                savedIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", file);
                broadcastManager.sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(file, null);
    }

    /**
     * Sets the field and persists the name with commit, which writes synchronously, so a getStatus
     * call made right after returns the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591324075_40ae98b180.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name, plus the file name and playlist id when they are
     * non-null. The status is read from the field, so callers set the specific error status first.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.quatefen.sadsongs.Audioplayer_1591324075_40ae98b180.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the shared playlist, which stays null until a load succeeds or setPlaylist is
     * called.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, so they reflect the last status written even when
     * no request is running. After a finished load, for example, the status is FRESH or another
     * outcome, and this returns false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = getStatus(wrapper);
        return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = getStatus(wrapper);
        return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks a running or pending loader cancelled unless a save is in progress, and cancels a
     * running or pending expander, before the service is torn down.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning()) || (loader.isPending())))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Dispatches LOAD, EXPAND and SAVE on the worker thread, one intent at a time. Each sets its
     * working status first, so the is… helpers report it during the work, and each ends by
     * broadcasting its outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.quatefen.sadsongs.Audioplayer_1591324075_40ae98b180.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");
                // When the intent has no max age extra, the default of 86400000 ms (24 hours)
                // applies.
                long maxAge = intent.getLongExtra("com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Intent loadedIntent;
                // An empty or missing file name fails at once with ERROR_LOADING. If the name is
                // null, the error broadcast has no FILENAME extra.
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loaded = loadPlaylist(fileName, maxAge);
                // Checked after loading, so a CANCEL that arrives mid-load turns any outcome, even
                // a successful read, into CANCELLED_LOADING. The playlist just read is then
                // neither stored nor broadcast.
                if ((cancelled) || (
                        (loader != null) && (loader.isCancelled())) || ((expander != null) && (expander
                        .isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // The playlist becomes the shared current one before PLAYLIST_LOADED goes out with
                // its file name and id, so receivers calling getPlaylist see it.
                if (loaded != null) {
                    loadedIntent = new Intent();
                    loadedIntent.setAction("com.quatefen.sadsongs.Audioplayer_1591324075_40ae98b180.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    setPlaylist(loaded);
                    loadedIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", fileName);
                    String loadedId = loaded.id;
                    loadedIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", loadedId);
                    broadcastManager.sendBroadcast(loadedIntent);
                    return;
                }
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.quatefen.sadsongs.Audioplayer_1591324075_40ae98b180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                // The status here is STALE, NOT_FOUND or ERROR_LOADING, also when the loader
                // failed without throwing.
                notLoadedIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            // Builds a new playlist from the current one plus four string-array resources whose
            // ids come from the intent, then may save it.
            if ("com.quatefen.sadsongs.Audioplayer_1591324075_40ae98b180.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Without a current playlist there is nothing to expand, so the else branch
                // reports ERROR_EXPANDING with neither file name nor id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding;
                    // An empty file name turns saving off. A null one still honours the flag, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if ("".equals(fileName))
                        saveAfterExpanding = false;
                    else
                        saveAfterExpanding = intent.getBooleanExtra("com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded;
                    // A CANCEL already received stops the expansion before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        expanded = null;
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander starts from the current playlist's id and name. It
                                // is stored in the field so a CANCEL can reach it while expand
                                // runs.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Source, genre, artist and artwork of the current playlist
                                    // are copied onto the expander before expand and build produce
                                    // the new playlist.
                                    Playlist.PlaylistExpander currentExpander = expander;
                                    currentExpander.source = playlist.source;
                                    currentExpander.genre = playlist.genre;
                                    currentExpander.artist = playlist.artist;
                                    currentExpander.artwork = playlist.artwork;

                                    expanded = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                                } else {
                                    expanded = null;
                                }
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    }
                    // A cancel during expand discards the result and leaves the current playlist
                    // unchanged.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the expanded playlist. currentPlaylist is
                        // replaced just below.
                        AudioService.playlistExpanded(expanded);
                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.quatefen.sadsongs.Audioplayer_1591324075_40ae98b180.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expanded;
                            String expandedId = expanded.id;
                            expandedIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", expandedId);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding)
                            savePlaylist(expanded, fileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                return;
            }
            // Writes whatever playlist is current. When there is none, savePlaylist reports
            // ERROR_SAVING.
            if ("com.quatefen.sadsongs.Audioplayer_1591324075_40ae98b180.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME"));
                return;
            }
            "com.quatefen.sadsongs.Audioplayer_1591324075_40ae98b180.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is handled here so it takes effect while a queued intent is still being worked on
        if ((intent != null) && ("com.quatefen.sadsongs.Audioplayer_1591324075_40ae98b180.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            // The flag stays set, so an intent already queued behind the current one is also
            // reported as cancelled if this instance handles it.
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still handed to super and queued. In onHandleIntent it matches no
        // handled action and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
