/*
 * IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome by local broadcast. onHandleIntent dispatches on the action: LOAD reads a file through a
 * PlaylistLoader with an age check, EXPAND builds a larger playlist from the static loadedPlaylist
 * plus string-array resources, and SAVE writes loadedPlaylist to a file. Each status change goes
 * through setStatus, which keeps it both in a volatile field and in shared preferences, so static
 * helpers such as isLoading can read it through any ContextWrapper. A CANCEL intent acts in
 * onStartCommand by flagging the loader and expander as cancelled.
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

public class PlaylistManager extends IntentService {

    /**
     * Shared prefix of the action and broadcast strings below, returned by getActionPrefix.
     */
    private static final String ACTION_PREFIX =
            "com.quatefen.sadsongs.Audioplayer_1591322834_fb6ebb3929.PlaylistManager.";
    private static final String ACTION_LOAD =
            "com.quatefen.sadsongs.Audioplayer_1591322834_fb6ebb3929.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.quatefen.sadsongs.Audioplayer_1591322834_fb6ebb3929.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.quatefen.sadsongs.Audioplayer_1591322834_fb6ebb3929.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.quatefen.sadsongs.Audioplayer_1591322834_fb6ebb3929.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so these reach only receivers registered in this app's
     * process.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.quatefen.sadsongs.Audioplayer_1591322834_fb6ebb3929.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.quatefen.sadsongs.Audioplayer_1591322834_fb6ebb3929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.quatefen.sadsongs.Audioplayer_1591322834_fb6ebb3929.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.quatefen.sadsongs.Audioplayer_1591322834_fb6ebb3929.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.quatefen.sadsongs.Audioplayer_1591322834_fb6ebb3929.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions; FILENAME, STATUS and PLAYLIST_ID serve
     * both incoming intents and outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME =
            "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file holding the persisted status under STATUS_KEY, read back by getStatus.
     */
    private static final String SHARED_PREFS_NAME =
            "com.quatefen.sadsongs.Audioplayer_1591322834_fb6ebb3929.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because these are written on the worker thread in onHandleIntent and read or
     * changed on the main thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and not reset anywhere in this class; checked after a load and
     * before an expansion.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a service instance; set by broadcastLoaded, broadcastExpanded or
     * setLoadedPlaylist, and used as the seed for EXPAND and the source for SAVE.
     */
    private static Playlist loadedPlaylist;

    /**
     * Creates an intent that makes this service perform action LOAD for the
     * given file, accepting a playlist file of any age.
     *
     * @see IntentService
     */
    @SuppressWarnings("UnusedDeclaration")
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
               PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero makes loadPlaylist skip the age check entirely.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens the file, checks its age and only then loads it; returns the loaded playlist only when
     * the status becomes FRESH, otherwise null with the status STALE, NOT_FOUND or ERROR_LOADING,
     * or still LOADING after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAbsoluteAgeInMilliseconds) {
        long lastModified;
        Playlist playlist = null;
        PlaylistStatus newStatus;
        // Stored in the field so onStartCommand and onDestroy can flag this loader as cancelled
        // while it works.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before open, so the age is measured from the start of this
                // call.
                long currentTimeMillis = System.currentTimeMillis();
                loader.open(this, filename);
                // After a cancel, no status is set here and the caller reports CANCELLED_LOADING.
                // After a failure, the status becomes ERROR_LOADING and broadcastNotLoaded sends
                // that.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                lastModified = loader.lastModified;
                // Example: with a one-day maximum of 86,400,000 ms and a file modified 90,000,000
                // ms ago, the age exceeds the maximum and the status is STALE; a file dated in the
                // future gives a negative age and is STALE too.
                long ageInMilliseconds = currentTimeMillis - lastModified;
                // A non-positive maximum age accepts a playlist file of any age.
                if (maxAbsoluteAgeInMilliseconds > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxAbsoluteAgeInMilliseconds)) {
                    // A stale file is not loaded, so null is returned and onHandleIntent sends
                    // PLAYLIST_NOT_LOADED carrying STALE.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.load(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before the LOADED broadcast, which
                    // onHandleIntent sends later.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe) {
                newStatus = PlaylistStatus.NOT_FOUND;
                setStatus(newStatus);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
            }
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylistIn) {
        loadedPlaylist = loadedPlaylistIn;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus of any instance, even after
     * the service has stopped; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = cw.getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            String statusName = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no constant.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here; SAVING does not.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Audioplayer_1591322834_fb6ebb3929_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper sends through this manager, so it must exist before any intent is
        // handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the save loader, so it is left alone; otherwise a
        // pending or running loader is marked CANCELLED by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // A pending or running expander is cancelled whatever the status.
        if (
                (expander != null) &&
                        (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
        // never overlap; a null intent does nothing.
        if (intent != null) {
            String action = intent.getAction();
            String extraFilename;
            Playlist playlist;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading is true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                extraFilename = intent.getStringExtra(EXTRA_FILENAME);
                // 1000*60*60*24 is 86,400,000 ms, one day, used only when the intent carries no
                // max-age extra.
                long maxAbsoluteAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        1000*60*60*24);
                // A missing or empty filename fails before any loader is created; broadcastError
                // then carries ERROR_LOADING, and no filename extra when it is null.
                if (extraFilename == null || "".equals(extraFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(extraFilename, null);
                    return;
                }
                playlist = loadPlaylist(extraFilename, maxAbsoluteAgeInMilliseconds);

                // Cancellation is checked first, so a playlist loaded before the cancel is dropped
                // and never broadcast as loaded.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(extraFilename,  null);
                } else if (playlist != null) {
                    // broadcastLoaded also stores the playlist in loadedPlaylist, which EXPAND and
                    // SAVE read.
                    broadcastLoaded(playlist, extraFilename);
                } else {
                    broadcastNotLoaded(extraFilename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion starts from the static loadedPlaylist, so a LOAD or EXPAND must have
                // succeeded earlier; otherwise ERROR_EXPANDING is broadcast with neither filename
                // nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistSeed = loadedPlaylist;
                int filesResourceId;
                int titlesResourceId;
                int descriptionsResourceId;
                int trackTypesResourceId;
                int extraSave;
                Resources resources;

                if (playlistSeed != null) {
                    filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    extraFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // extraSave is 1 only when SAVE_AFTER_EXPANDING is true and the filename is
                    // not empty; a null filename still gives 1, and savePlaylist then reports
                    // ERROR_SAVING.
                    extraSave = "".equals(extraFilename) ||
                            !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ? 0 : 1;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // A cancel that arrived before this point ends the expansion before anything is
                // built and reports the seed's id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,  playlistSeed.id);
                    playlist = null;
                    return;
                } else {
                    playlist = playlistSeed;
                    if (playlist != null &&
                            (resources = getResources()) != null) {
                        // A new expander for each EXPAND, kept in the field so onStartCommand and
                        // onDestroy can reach it while items are added and built.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            // Each array comes from a resource id passed as an extra, and the four
                            // arrays go to addItems together.
                            String[] audioItemFiles = resources.getStringArray(filesResourceId);
                            String[] audioItemTitles = resources.getStringArray(titlesResourceId);
                            String[] audioItemDescriptions =
                                    resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes =
                                    resources.getStringArray(trackTypesResourceId);
                            // Metadata is copied from the seed; id and name were passed to the
                            // constructor.
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            playlist = expander
                                    .addItems(audioItemFiles, audioItemTitles, audioItemDescriptions,
                                            trackTypes)
                                    .build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }
                // A cancel during building is seen only after build returns, and the built
                // playlist is then dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistSeed.id);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist. It becomes loadedPlaylist
                    // in broadcastExpanded, before any save.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        broadcastExpanded(playlist);
                    }
                    // Saving follows in the same intent, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (extraSave != 0) {
                        savePlaylist(playlist, extraFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,  playlistSeed.id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever loadedPlaylist holds at that moment; with none,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                extraFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, extraFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before super hands it to the worker queue,
     * so a CANCEL takes effect while an earlier intent is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                // Unlike onDestroy, this flags the loader even during a save; loadPlaylist and
                // onHandleIntent read the flag back through isCancelled.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * loadedPlaylist is set before sending, so a receiver reacting to the broadcast finds the
     * playlist through getLoadedPlaylist.
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status held at broadcast time, such as STALE, NOT_FOUND or ERROR_LOADING,
        // the last also after a failed open.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastExpanded(Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the current status name, so each caller sets the failing status first; the filename
     * and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, unlike apply, so the stored status is on disk before the next
     * step and getStatus elsewhere sees it.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field, used by the broadcast helpers, and the stored copy, used by getStatus, in
     * step; every status change in this class goes through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    /**
     * Writes the playlist through a PlaylistLoader built from it; success gives SAVED and a
     * PLAYLIST_SAVED broadcast, while an IOException gives ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist savedPlaylist, String filename) {
        // Nothing is written when the playlist or filename is missing; the error broadcast carries
        // ERROR_SAVING.
        if (savedPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means onDestroy finds this save loader, which it skips
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(savedPlaylist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ioe1) {
                ioe1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
}
