/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * saved playlist file and applies an optional age limit. EXPAND rebuilds the current playlist from
 * four string-array resources and can save the result. SAVE writes the current playlist to a file.
 * Each step's status is kept in a volatile field and also persisted to SharedPreferences, so the
 * static getStatus and isLoading/isExpanding/isSaving queries work from any context. The current
 * playlist lives in a static field: LOAD and EXPAND set it, and EXPAND and SAVE read it. Results
 * go out as local broadcasts, and a CANCEL intent is intercepted on the main thread in
 * onStartCommand.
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

public class Audioplayer_1591322886_07f4cf17f2_PlaylistManager extends IntentService {
    /**
     * Name of the private preferences file that holds the persisted status; getActionPrefix also
     * returns it with a trailing dot.
     */
    private static final String PREFS_KEY = "com.quatefen.sadsongs.Audioplayer_1591322886_07f4cf17f2.PlaylistManager";
    /**
     * Preference key whose value is the name() of a PlaylistStatus constant, written by
     * saveStatusPref and parsed back by getStatus.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Result actions sent through LocalBroadcastManager, so they reach only receivers registered
     * inside this app's process.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.quatefen.sadsongs.Audioplayer_1591322886_07f4cf17f2.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.quatefen.sadsongs.Audioplayer_1591322886_07f4cf17f2.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quatefen.sadsongs.Audioplayer_1591322886_07f4cf17f2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.quatefen.sadsongs.Audioplayer_1591322886_07f4cf17f2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.quatefen.sadsongs.Audioplayer_1591322886_07f4cf17f2.PlaylistManager.broadcast.ERROR";

    /**
     * Request actions: LOAD, EXPAND and SAVE are handled in onHandleIntent, and CANCEL is acted on
     * in onStartCommand.
     */
    private static final String ACTION_LOAD =
            "com.quatefen.sadsongs.Audioplayer_1591322886_07f4cf17f2.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.quatefen.sadsongs.Audioplayer_1591322886_07f4cf17f2.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.quatefen.sadsongs.Audioplayer_1591322886_07f4cf17f2.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.quatefen.sadsongs.Audioplayer_1591322886_07f4cf17f2.PlaylistManager.action.CANCEL";

    /**
     * The four *_RES_ID extras are string-array resource ids read by EXPAND. FILENAME is the input
     * for LOAD, the output for SAVE and the optional save target for EXPAND, and it is echoed back
     * in broadcasts.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME =
            "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";
    /**
     * Age limit in milliseconds for LOAD. A value of 0 disables the check, and when the extra is
     * absent onHandleIntent defaults it to 86400000 (24 hours).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Static, so it is shared by every instance of the service and outlives a single run while the
     * process lives.
     */
    private static Playlist sCurrentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. setStatus must be used so the persisted copy stays in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent. It is checked after a load and before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate. Every broadcast helper dereferences it, so it must exist before any
     * intent is handled.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Builds an intent for this service that loads the current playlist from a saved playlist file,
     * with no age limit.
     */
    static Intent createLoadIntent(Context context, String inputFile) {
        // Explicit intent aimed at this service class, with no data URI.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1591322886_07f4cf17f2_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, inputFile);
        // Passing 0 overrides the 24-hour default. loadPlaylist only checks age when the limit is
        // above 0, so any saved file is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1591322886_07f4cf17f2_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Audioplayer_1591322886_07f4cf17f2_PlaylistManager");
    }

    /**
     * Returns null on cancel, loader failure, stale data, a missing file or an I/O error. A cancel
     * or failure without an exception leaves the status at LOADING, and the caller sorts those
     * cases out, reporting a failure as ERROR_LOADING.
     */
    private Playlist loadPlaylist(String inputFile, long maxAgeMillisecs) {
        Playlist result = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {

            try {
                // The clock is read before the file is read, so the time spent reading does not
                // count toward the playlist's age.
                long timestampNow = System.currentTimeMillis();
                // Read the saved playlist file
                this.playlistLoader.read(this, inputFile);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    // Age check
                    long difference = timestampNow - this.playlistLoader.timestamp;
                    // Example: with a limit of 86400000 and a file saved 90000000 ms ago, the
                    // difference exceeds the limit and the status becomes STALE. A negative
                    // difference means the saved timestamp is later than now.
                    if (maxAgeMillisecs > 0L && (difference < 0L || difference > maxAgeMillisecs)) {
                        // The saved copy is too old, or dated in the future, to be used.
                        this.setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    // Create the actual playlist object
                    result = this.playlistLoader.createPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is handed the playlist here, before onHandleIntent sets the
                    // current playlist and broadcasts LOADED.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when no status was ever stored. valueOf throws
        // IllegalArgumentException if the stored string is not a constant name.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context
                .getSharedPreferences(PREFS_KEY, ContextWrapper.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }
    public static String getActionPrefix() {
        return PREFS_KEY + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        sCurrentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String outputFile) {
        if (playlist == null || outputFile == null || "".equals(outputFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFile, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader from any earlier load on this instance, so a later cancel or
        // onDestroy acts on this writer.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (this.playlistLoader == null) {
            return;
        }
        try {
            if (false) {
                throw new IOException();
            }
            // On success the method returns right after broadcasting, so the trailing error lines
            // run only after an IOException.
            this.playlistLoader.write(this, outputFile);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(outputFile);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only when write threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(outputFile, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // broadcastError reads this field for EXTRA_STATUS, so the status must be set before any
        // error broadcast.
        this.status = newStatus;
        saveStatusPref(PREFS_STATUS, newStatus);
    }

    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_KEY, ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a receiver that calls getStatus on receiving the
                // following broadcast already sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent outIntent = new Intent();
        outIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(outIntent);
    }

    /**
     * Sends the current status name, adding the filename and playlist id only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent outIntent = new Intent();
        outIntent.setAction(BROADCAST_ERROR);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            outIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(outIntent);
    }

    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        if (getStatus(context) == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * EXPANDING counts as loading too, so this is true for LOADING or EXPANDING.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isSaving(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts here because an expansion can end with a save when SAVE_AFTER_EXPANDING
        // is set.
        if (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, since every broadcast helper uses this manager.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A cancel request stops the running load or expansion and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, so a cancel can
        // reach a load or expansion already running on the worker. The CANCEL intent is still
        // passed to super and queued, where onHandleIntent ignores it.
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
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * If the service is still performing a task, try to stop it before it is destroyed.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a pending or running load is marked
        // cancelled.
        if (this.status != PlaylistStatus.SAVING &&
            this.playlistLoader != null &&
            (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the file is read, so isLoading reports true for the
                // whole read.
                setStatus(PlaylistStatus.LOADING);
                final String inputFile = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (inputFile == null || "".equals(inputFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(inputFile, null);
                    return;
                }

                // loadPlaylist leaves the status at STALE, NOT_FOUND, ERROR_LOADING or FRESH, or
                // still at LOADING when the loader was cancelled or failed without an exception.
                Playlist playlist = loadPlaylist(inputFile, maxAgeMillisecs);

                // Cancellation is tested before the null result. A cancelled load also returns
                // null and must be reported as CANCELLED_LOADING, not NOT_LOADED. The expander
                // flag can be left over from an earlier EXPAND on this instance.
                if (this.cancelled || (this.playlistLoader != null
                                       && this.playlistLoader.isCancelled())
                    || (this.playlistExpander != null
                        && this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(inputFile, null);
                }
                else if (playlist == null) {
                    // Status here is STALE, NOT_FOUND or ERROR_LOADING. A loader failure without
                    // an exception is reported as ERROR_LOADING.
                    if (this.status == PlaylistStatus.LOADING) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    Intent outIntent = new Intent();
                    outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The resulting status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart.
                    outIntent.putExtra(EXTRA_STATUS, this.status.name());
                    outIntent.putExtra(EXTRA_FILENAME, inputFile);
                    this.broadcaster.sendBroadcast(outIntent);
                }
                else {
                    if (playlist != null) {
                        Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast is sent, so a receiver
                        // calling getCurrentPlaylist gets the new one.
                        setCurrentPlaylist(playlist);
                        outIntent.putExtra(EXTRA_FILENAME, inputFile);
                        outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcaster.sendBroadcast(outIntent);
                    }
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever LOAD, EXPAND or setCurrentPlaylist last stored. With
                // none, it fails straight away with ERROR_EXPANDING.
                final Playlist initialPlaylist = getCurrentPlaylist();
                if (initialPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = initialPlaylist.id;
                // All four extras must name string-array resources, because getStringArray below
                // is called with each id as given.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // Only a non-empty filename enables the flag. A missing (null) filename passes
                // this test, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                Playlist expandedPlaylist = null;
                // A cancel that arrived before this intent was taken off the queue skips the
                // expansion entirely.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, initialPlaylist.id);

                    return;
                }
                else if (initialPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander gets the original playlist's id and title, so the expanded
                        // playlist keeps the same identity.
                        this.playlistExpander = new Playlist.PlaylistExpander(initialPlaylist.id,
                                initialPlaylist.title);
                        if (this.playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Copy the non-track attributes from the original
                            // playlist.
                            playlistExpander.creator = initialPlaylist.creator;
                            playlistExpander.info = initialPlaylist.info;
                            playlistExpander.annotation = initialPlaylist.annotation;
                            playlistExpander.image = initialPlaylist.image;

                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }
                // A cancel during the build takes priority over any result it produced.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast, for the same reason as
                        // after a load.
                        setCurrentPlaylist(expandedPlaylist);
                        outIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcaster.sendBroadcast(outIntent);
                    }
                    // The save runs after the EXPANDED broadcast. It moves the status to SAVING
                    // and then SAVED or ERROR_SAVING, with its own broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String outputFile = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current. If there is none, savePlaylist sets
                // ERROR_SAVING and broadcasts an error.
                savePlaylist(sCurrentPlaylist, outputFile);
            }

            else if (ACTION_CANCEL.equals(action)) {
                // Is handled in onStartCommand()
            }
        }
    }
}
