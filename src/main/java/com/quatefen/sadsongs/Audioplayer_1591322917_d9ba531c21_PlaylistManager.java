/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Load reads a saved file into the static
 * currentPlaylist cache. Expand builds a new playlist from that cache plus four string-array
 * resources and replaces the cache. Save writes the cache to a file, so the working order is load,
 * then expand, then save. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, where the static queries read it. Cancel requests are handled in
 * onStartCommand and reach running work through shared volatile fields.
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

public class Audioplayer_1591322917_d9ba531c21_PlaylistManager extends IntentService {

    /**
     * Every broadcast action below is this prefix plus "broadcast." and a name, so code outside
     * the class can rebuild those strings from getPackagePrefix.
     */
    private static final String PACKAGE_PREFIX
        = "com.quatefen.sadsongs.Audioplayer_1591322917_d9ba531c21.PlaylistManager.";

    // Local broadcast constants

    private static final String BROADCAST = PACKAGE_PREFIX + "broadcast.";

    /**
     * Load, expand and save are carried out in onHandleIntent; cancel is acted on only in
     * onStartCommand.
     */
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD   = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE   = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL  = PACKAGE_PREFIX + "action.CANCEL";

    /**
     * Extras by broadcast: NOT_LOADED carries STATUS and FILENAME, LOADED carries FILENAME and
     * PLAYLIST_ID, EXPANDED carries PLAYLIST_ID, SAVED carries FILENAME, and ERROR carries STATUS
     * plus a filename or id when one is known.
     */
    private static final String PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_LOADED     = BROADCAST + "PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED   = BROADCAST + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED      = BROADCAST + "PLAYLIST_SAVED";
    private static final String ERROR               = BROADCAST + "ERROR";

    // Intent parameters

    private static final String EXTRA = "com.quatefen.sadsongs.PlaylistManager.extra.";

    /**
     * Extra keys use a shorter prefix than the actions, without the
     * Audioplayer_1591322917_d9ba531c21 part, so senders and receivers must use these constants
     * and not PACKAGE_PREFIX.
     */
    private static final String SAVE_AFTER_EXPANDING
    = EXTRA + "SAVE_AFTER_EXPANDING";

    /**
     * These four resource ids name string arrays that the expand action reads and passes together
     * to addTracks; any missing extra defaults to 0.
     */
    private static final String FILES_RES_ID
    = EXTRA + "FILES_RES_ID";
    private static final String TITLES_RES_ID
    = EXTRA + "TITLES_RES_ID";
    private static final String TRACK_TYPES_RES_ID
    = EXTRA + "TRACK_TYPES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID
    = EXTRA + "DESCRIPTIONS_RES_ID";

    /**
     * A zero or negative value turns off the age check in loadPlaylist, because that check runs
     * only when the value is greater than 0.
     */
    private static final String MAX_AGE_MILLISECS
    = EXTRA + "MAX_AGE_MILLISECS";

    private static final String FILENAME
    = EXTRA + "FILENAME";
    private static final String STATUS
    = EXTRA + "STATUS";
    private static final String PLAYLIST_ID
    = EXTRA + "PLAYLIST_ID";

    // Default max age in ms of saved playlist
    private static final long DAY_IN_MS = 1000 * 60 * 60 * 24;
    /**
     * DAY_IN_MS is 1000*60*60*24 = 86,400,000, computed in int arithmetic and well under the int
     * limit; this default applies only when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MS = DAY_IN_MS;

    // Preferences name and keys
    private static final String PREFS_NAME
        = "com.quatefen.sadsongs.Audioplayer_1591322917_d9ba531c21.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    // PlaylistManager status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These fields are written on the worker thread and also read or changed by onStartCommand and
     * onDestroy on the main thread, so they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request; load and expand check it after their work and then report a
     * cancelled status.
     */
    private volatile boolean cancelled;

    // Current Playlist
    private static Playlist currentPlaylist;

    // Broadcaster
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1591322917_d9ba531c21_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1591322917_d9ba531c21_PlaylistManager");
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Sets max age to 0, so the loaded playlist is accepted however old its saved timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1591322917_d9ba531c21_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static SharedPreferences getPreferences(Context context) {
      return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the status that setStatus last stored, so any component with a Context can poll
     * progress without binding to the service; it returns UNKNOWN when the key has never been
     * written.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = getPreferences(wrapper);

        if (preferences != null) {
            if (preferences.contains(PREFS_STATUS_KEY)) {
                status = PlaylistStatus.valueOf(
                        preferences.getString(PREFS_STATUS_KEY,
                                PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Like the two checks below, this reads the stored status and not the instance field, so it
     * works from outside the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {

        PlaylistStatus status = getStatus(wrapper);

        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {

        PlaylistStatus status = getStatus(wrapper);

        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {

        PlaylistStatus status = getStatus(wrapper);

        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Broadcaster
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs once the service stops, for example after stopSelf in onStartCommand. The loader is
     * left alone while the status is SAVING so that a running save is not marked cancelled, while
     * an unfinished expander is always cancelled.
     */
    @Override
    public void onDestroy () {

        // Stop unfinished loader IO unless a save is in progress

        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning()
                || loader.isPending()) {
                // The state is set directly; loadPlaylist checks isCancelled after open and then
                // returns without a playlist.
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        // Stop unfinished expander IO

        if (expander != null) {
            if (expander.isRunning()
                || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * The field feeds the STATUS extra of broadcasts, and the stored copy feeds the static
     * getStatus queries, so both are updated together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFS_STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus status) {

        SharedPreferences.Editor editor = null;

        SharedPreferences preferences = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);

        if (preferences != null) {
            editor = preferences.edit();
        }

        if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so getStatus sees the new value as soon as this
            // returns.
            editor.commit();
        }
    }

    /**
     * The STATUS extra tells receivers which failure occurred, such as CANCELLED_LOADING or
     * ERROR_SAVING; the filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());

        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns null on every failure. In that case the status is STALE, NOT_FOUND or ERROR_LOADING,
     * or it is left unchanged when the loader was cancelled. On success it sets FRESH and notifies
     * AudioService before returning the playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;
        PlaylistStatus errorStatus;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

                // The time is taken before open, so the time spent opening does not count toward
                // the playlist's age.
                long currentTimeMillis = System.currentTimeMillis();

                loader.open(this, filename);

                // A cancelled load leaves the caller's LOADING status in place; onHandleIntent
                // then replaces it with CANCELLED_LOADING.
                if (loader.isCancelled()) {
                    // Loader was cancelled
                } else if (loader.hasError()) {
                    // I/O error occurred
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {

                    long ageMillis = currentTimeMillis - loader.timestamp;

                    // Example: with a max age of 86,400,000 and a file saved 25 hours ago, the age
                    // is 90,000,000, so the status becomes STALE and null is returned. A timestamp
                    // in the future gives a negative age and is also treated as stale.
                    if (maxAgeMillisecs > 0
                        && (ageMillis < 0 || ageMillis > maxAgeMillisecs)) {

                        // Playlist too old
                        setStatus(PlaylistStatus.STALE);

                        return playlist;
                    }

                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }

                return playlist;

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be reported as NOT_FOUND and not as ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Reached only after a caught exception, because every path through the try returns.
            setStatus(errorStatus);
        }

        return playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // IntentService delivers queued intents here one at a time, so a load, an expand and a
        // save never overlap on this thread.
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                Playlist playlist;

                // LOADING is set before the filename is checked, so isLoadingOrExpanding reports
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                // Load playlist

                String filename = intent.getStringExtra(FILENAME);

                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MS);

                // A null filename is not added to the error broadcast, because broadcastError
                // skips null values.
                if (filename == null || "".equals(filename)) {
                    // filename is null or empty string
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation takes priority over the result: a playlist that finished loading
                // just before a cancel is neither cached nor announced.
                if (cancelled
                || (loader != null && loader.isCancelled())
                || (expander != null && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else if (playlist != null) {

                    if (playlist != null) {

                        Intent loaded = new Intent();
                        loaded.setAction(PLAYLIST_LOADED);
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);

                        // Cache the loaded playlist
                        currentPlaylist = playlist;

                        loaded.putExtra(FILENAME, filename);

                        loaded.putExtra(PLAYLIST_ID, playlist.id);

                        // The cache is set before this broadcast, so a receiver calling
                        // getCurrentPlaylist gets this playlist.
                        broadcaster.sendBroadcast(loaded);
                    }

                } else {

                    // Here the status is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist,
                    // so receivers can tell an old file from a missing or unreadable one.
                    Intent notLoaded = new Intent();
                    notLoaded.setAction(PLAYLIST_NOT_LOADED);
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoaded.putExtra(STATUS, status.name());

                    notLoaded.putExtra(FILENAME, filename);

                    broadcaster.sendBroadcast(notLoaded);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                Playlist unexpanded;
                Playlist expanded;

                String filename;
                boolean save;

                // EXPANDING is set before checking that a cached playlist exists, so the status
                // reflects the request even if it fails at once.
                setStatus(PlaylistStatus.EXPANDING);

                // Expand the loaded playlist
                unexpanded = Audioplayer_1591322917_d9ba531c21_PlaylistManager.currentPlaylist;
                expanded = null;

                if (unexpanded != null) {

                    int fileResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titleResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId =
                        intent.getIntExtra(TRACK_TYPES_RES_ID, 0);

                    // Intent should contain file name if and only if playlist
                    // is being saved

                    filename = intent.getStringExtra(FILENAME);
                    // An empty filename gives save = false whatever the flag says. A null filename
                    // with the flag true gives save = true, and savePlaylist then rejects the null
                    // name and reports ERROR_SAVING.
                    save = !"".equals(filename) && intent.getBooleanExtra(
                        SAVE_AFTER_EXPANDING, false);

                    // A cancel received before any resources are read is reported with the id of
                    // the unexpanded playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;
                    } else if (unexpanded != null) {

                        Resources res = getResources();

                        if (res != null) {

                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // it while tracks are being added.
                            expander =
                                new Playlist.PlaylistExpander(unexpanded.id,
                                                              unexpanded.title);

                            if (expander != null) {

                                String [] trackFiles =
                                    res.getStringArray(fileResId);

                                String [] titles =
                                    res.getStringArray(titleResId);

                                String [] descriptions =
                                    res.getStringArray(descResId);

                                String [] trackTypes =
                                    res.getStringArray(trackTypeResId);

                                // Copy playlist details to the expander
                                expander.ownerId = unexpanded.ownerId;
                                expander.album = unexpanded.album;
                                expander.genre = unexpanded.genre;
                                expander.artist = unexpanded.artist;

                                // The four arrays are passed in one call; if getResources returns
                                // null, expanded stays null and the failure branch below reports
                                // ERROR_EXPANDING.
                                expanded = expander.addTracks(trackFiles,
                                                              titles,
                                                              descriptions,
                                                              trackTypes).build();
                            }
                        }
                    }
                } else {

                    // No playlist to expand

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                // A cancel that arrives during the build takes priority over any result, so the
                // expanded playlist is dropped.
                if (expander != null && expander.isCancelled()) {
                    // Playlist was cancelled

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpanded.id);

                } else if (expanded != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    // Called before the cache is replaced; AudioService receives the expanded
                    // playlist.
                    AudioService.onPlaylistExpanded(expanded);

                    if (expanded != null) {

                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Cache the expanded
                        Audioplayer_1591322917_d9ba531c21_PlaylistManager.currentPlaylist = expanded;

                        expandedIntent.putExtra(PLAYLIST_ID, expanded.id);

                        broadcaster.sendBroadcast(expandedIntent);
                    }

                    // If requested, save the expanded playlist
                    if (save) {
                        // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the EXPANDED
                        // status does not last when a save was requested.
                        savePlaylist(expanded, filename);
                    }
                } else {

                    // Expansion failed

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Reached when getResources returned null or build returned null.
                    broadcastError(null, unexpanded.id);
                }

            } else if (ACTION_SAVE.equals(action)) {

                Playlist playlist;
                String filename;

                // While the status is SAVING, onDestroy leaves the loader running; savePlaylist
                // sets SAVING again before it writes.
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the cache holds at this moment; a null cache leads to
                // ERROR_SAVING in savePlaylist.
                playlist = Audioplayer_1591322917_d9ba531c21_PlaylistManager.currentPlaylist;
                filename = intent.getStringExtra(FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for every delivered intent before it is queued, so a cancel takes
     * effect while the worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {

        if (intent != null
            && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service also triggers onDestroy, which cancels any unfinished loader or
            // expander again.
            stopSelf();
        }

        // The cancel intent is still queued by super, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Otherwise, or when the write throws
     * IOException, it sets ERROR_SAVING and broadcasts an error with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null
            && filename != null
            && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field with one that wraps the playlist; because the
            // status is SAVING, onDestroy does not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {

                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached for invalid input or a failed write; a successful save returns above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
