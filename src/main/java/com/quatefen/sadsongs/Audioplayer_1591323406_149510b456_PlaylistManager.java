/*
 * Runs playlist load, expand and save requests one at a time as an IntentService, reports each
 * outcome through local broadcasts, and records a PlaylistStatus in SharedPreferences. Callers
 * send start intents, and createLoadIntent builds the one for loading. onHandleIntent dispatches
 * on the action on the worker thread, using Playlist.PlaylistLoader for loading and saving and
 * Playlist.PlaylistExpander for expanding. Every status change goes through setStatus, so the
 * static isLoading, isExpanding and isBusy checks can read the last status from preferences
 * without a service instance. The loaded or expanded playlist is kept in a static field shared
 * with other callers, and CANCEL intents are caught in onStartCommand before they are queued.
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

public class Audioplayer_1591323406_149510b456_PlaylistManager extends IntentService {
    /**
     * Each action and broadcast string is getPackagePrefix() followed by a suffix, so code outside
     * the class can rebuild it from that prefix.
     */
    private static final String ACTION_SAVE =
            "com.quatefen.sadsongs.Audioplayer_1591323406_149510b456.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.quatefen.sadsongs.Audioplayer_1591323406_149510b456.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD =
            "com.quatefen.sadsongs.Audioplayer_1591323406_149510b456.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.quatefen.sadsongs.Audioplayer_1591323406_149510b456.PlaylistManager.action.EXPAND";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them, and each one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.quatefen.sadsongs.Audioplayer_1591323406_149510b456.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.quatefen.sadsongs.Audioplayer_1591323406_149510b456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.quatefen.sadsongs.Audioplayer_1591323406_149510b456.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.quatefen.sadsongs.Audioplayer_1591323406_149510b456.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR =
            "com.quatefen.sadsongs.Audioplayer_1591323406_149510b456.PlaylistManager.broadcast.ERROR";

    /**
     * The status name is stored under this preferences file and key, written by setStatus and read
     * by readStatus.
     */
    private static final String STATUS_PREF_NAME =
            "com.quatefen.sadsongs.Audioplayer_1591323406_149510b456.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";
    /**
     * Written on the worker thread in onHandleIntent and read on the main thread in onDestroy,
     * hence volatile; static readers see the copy in preferences, not this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load, save or expand, and used by onStartCommand and onDestroy to ask the
     * work in progress to stop.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so they cannot be rebuilt
     * from getPackagePrefix().
     */
    private static final String EXTRA_PREFIX =
            "com.quatefen.sadsongs.PlaylistManager.";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Static so the playlist outlives a single intent or service instance; it is set after a
     * successful load or expand and is read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    private static final String MY_SIMPLE_NAME = "Audioplayer_1591323406_149510b456_PlaylistManager";

    /**
     * Set only by a CANCEL intent in onStartCommand, and checked by the LOAD and EXPAND branches
     * of onHandleIntent.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public Audioplayer_1591323406_149510b456_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super(MY_SIMPLE_NAME);
    }

    /**
     * Creates an intent that tells the PlaylistManager to load a playlist
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent playlistPrepareIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591323406_149510b456_PlaylistManager.class);
        playlistPrepareIntent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
        // through this intent is never reported as STALE; an intent without this extra gets the
        // one-day default in onHandleIntent instead.
        playlistPrepareIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return playlistPrepareIntent;
    }

    /**
     * Returns the playlist only when loading finished without cancel or error and the playlist is
     * fresh enough; otherwise it returns null and records the reason in status. A cancelled load
     * leaves the status at LOADING, as set by onHandleIntent.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist pl = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before load, so the age is measured from the start of this request.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.hasError()) { //didn't cancel or error
                    // Example: with maxAge 86400000 and a stored timestamp 90000000 ms before now,
                    // age is 90000000 and exceeds the limit, so the status becomes STALE and null
                    // is returned; a timestamp in the future gives a negative age and is also
                    // STALE.
                    long age = now - this.loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        pl = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(pl);
                    }

                }
                else if (this.loader.hasError()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                pl = null;
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                pl = null;
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Returns the PlaylistStatus from the SharedPreferences object
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN; //default if no prefs saved

        SharedPreferences sp = context.getSharedPreferences(STATUS_PREF_NAME,
                Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_PREF_KEY)) {
            // The stored text comes from setStatus via name(), so valueOf maps it back to the same
            // constant.
            ps = PlaylistStatus.valueOf(sp.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return ps;
    }
    /**
     * Matches the leading part of every action and broadcast string in this class, but not the
     * extra keys.
     */
    public static String getPackagePrefix() {
        return "com.quatefen.sadsongs.Audioplayer_1591323406_149510b456.PlaylistManager.";
    }

    /**
     * Lets other code install the playlist that EXPAND and SAVE will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * error stays true unless save returns normally, so a null playlist, a null or empty name, or
     * an IOException all end in ERROR_SAVING and an error broadcast with the file name and no
     * playlist ID.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean error = true;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader; onDestroy does not request a cancel on it while status
            // is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, fileName);
                    error = false;
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(fileName);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (error) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
    }

    /**
     * Also stores it in the SharedPreferences object
     */
    private void setStatus(PlaylistStatus status) {
        // The field serves this instance, while the preference serves readStatus and the static
        // checks that may run in other components.
        this.status = status;
        this.saveStatusPref(STATUS_PREF_KEY, status);
    }

    /**
     * Depends on broadcaster having been set in onCreate.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences sp = this.getSharedPreferences(STATUS_PREF_NAME,
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously before returning; every setStatus call comes from
                // onHandleIntent, so the write happens on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell the kinds of failure apart by EXTRA_STATUS, so setStatus must run before
     * this; the file name and playlist ID are added only when non-null.
     */
    private void broadcastError(String fileName, String pId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (pId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pId);
        }
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so the answer reflects the last status written, even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING ? true : false;
    }

    /**
     * EXPANDING counts as loading as well.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus ps = readStatus(context);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    /**
     * Busy means SAVING or EXPANDING, and LOADING is not included.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus ps = readStatus(context);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any broadcast helper; IntentService calls onCreate before it handles any
        // intent.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, and a running load only gets a cancel request; a
        // running expander is cancelled whatever the status.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isStarted() || this.loader.isRunning())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCEL_REQUESTED; //request cancel
            }
        }
        if (this.expander != null && (this.expander.isStarted() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours; it applies only when the intent lacks the extra, which
                // createLoadIntent always sets to 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist pl = null;

                // A null or empty name fails at once with ERROR_LOADING, before any loader is
                // made.
                if (fileName != null && ! "".equals(fileName)) {
                    pl = this.loadPlaylist(fileName, maxAge);
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                // Any of the three cancel signals wins over the load result, including one from an
                // expander left over from an earlier EXPAND.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled())) { //cancelled
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                }
                else if (pl == null) {
                    // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing was loaded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                }
                else { //pl != null
                    if (pl != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver that calls getCurrentPlaylist
                        // sees the new playlist.
                        currentPlaylist = pl;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Builds a new playlist from currentPlaylist plus tracks from four string-array
                // resources named in the intent, then saves it if asked.
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = currentPlaylist;
                Playlist pl2 = null;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int tracktypesResId;
                String fileName = null;
                boolean saveSe = false;
                String pId = null;
                if (pl != null) {
                    pId = pl.id;
                    // Each ID has to be sent, because a missing one reads as 0, which names no
                    // resource.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the extra is set and the name is not empty; a null name
                    // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    saveSe = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ? true : false;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, pl.id);
                    }
                    else if (pl != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            if (this.expander != null) {
                                // The four arrays go to addTracks in this order: files, titles,
                                // descriptions, track types.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] tracktypes = resources.getStringArray(tracktypesResId);
                                // Copied so the expanded playlist keeps the current one's
                                // description, artwork, author and category, along with the ID and
                                // name given to the expander.
                                this.expander.description = pl.description;
                                this.expander.artwork = pl.artwork;
                                this.expander.author = pl.author;
                                this.expander.category = pl.category;
                                pl2 = this.expander.addTracks(files, titles, descriptions, tracktypes).toPlaylist();
                            }
                        }
                    }
                    if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // the cancel was already reported above
                    }
                    else if (this.expander != null && this.expander.isCancelled()) { //cancelled
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, pId);
                    }
                    else {
                        if (pl2 != null) {
                            // EXPANDED is recorded and AudioService is notified before the
                            // broadcast, and currentPlaylist is replaced so a later SAVE writes
                            // the expanded playlist.
                            this.setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(pl2);
                            if (pl2 != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = pl2;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl2.id);
                                this.broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // Saving overwrites EXPANDED with SAVED or ERROR_SAVING and sends its
                            // own broadcast.
                            if (saveSe) {
                                this.savePlaylist(pl2, fileName);
                            }
                        }
                        else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, pId);
                        }
                    }

                }
                else { //pl == null
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // has neither a file name nor a playlist ID.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and deals with a null playlist or name itself.
                this.setStatus(PlaylistStatus.SAVING);
                Playlist pl = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(pl, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                //was handled above in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCEL_REQUESTED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf leads to onDestroy, which sends the same cancel requests again when the
                // work is still running.
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass, but it does nothing in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
