/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. Each step
 * records a PlaylistStatus in the volatile status field and in private SharedPreferences, so the
 * static readStatus, isLoading, isExpanding and isSaving can check progress from any
 * ContextWrapper. A successful load or expand replaces the static currentPlaylist, which a later
 * EXPAND uses as its base and a SAVE writes out, so both need an earlier load or
 * setCurrentPlaylist. CANCEL is handled in onStartCommand, before the intent reaches the queue, by
 * flagging the service and any active loader or expander and then stopping the service.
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

/**
 * An {@link IntentService} subclass for handling
 * asynchronous task requests in a service on a separate
 * handler thread.
 */
public class Audioplayer_1591323174_c27abedce4_PlaylistManager extends IntentService {

    /**
     * Used in every action name and in the broadcast names, and, without its trailing dot, as the
     * SharedPreferences file name used by readStatus and persistStatus.
     */
    private static final String ACTION_PREFIX =
            "com.quatefen.sadsongs.Audioplayer_1591323174_c27abedce4.PlaylistManager.";

    // Extras use a shorter prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX =
            "com.quatefen.sadsongs.PlaylistManager.";

    /**
     * onHandleIntent compares these actions for exact equality, so an intent with an unrecognised
     * action does nothing.
     */
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action" + ".LOAD";

    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action" + ".CANCEL";

    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action" + ".SAVE";

    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action" + ".EXPAND";

    /**
     * The four resource-id extras are read only by EXPAND, each with a default of 0 when absent,
     * which names no resource.
     */
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra" + ".FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra" + ".TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra" + ".DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra" + ".TRACK_TYPES_RES_ID";

    /**
     * Honoured only when EXTRA_FILENAME is not the empty string; see the trace in the EXPAND
     * branch.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra" + ".SAVE_AFTER_EXPANDING";

    /**
     * Age limit for LOAD: a value of 0 or less turns the age check off, and an absent extra means
     * MILLISECS_IN_24_HOURS.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra" + ".MAX_AGE_MILLISECS";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra" + ".FILENAME";

    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra" + ".PLAYLIST_ID";

    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra" + ".STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, computed in int, where it fits, and then widened to long.
     */
    private static final long MILLISECS_IN_24_HOURS = (long) (1000 * 60 * 60 * 24);

    /**
     * Key under which persistStatus stores the enum name and readStatus reads it back.
     */
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * Assigned in onCreate, and every broadcast goes through it, so only receivers in the same
     * process see them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent replaces and reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * In-memory copy of the last status; setStatus also persists it, and broadcastError and the
     * not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set to true only by a CANCEL in onStartCommand and not cleared elsewhere in this class; once
     * it is set, LOAD ends in CANCELLED_LOADING and EXPAND in CANCELLED_EXPANDING for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives any one service instance: LOAD and EXPAND publish into it, EXPAND and
     * SAVE read from it, and other classes reach it through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Each broadcast action is BROADCAST_PREFIX, a dot and an op name.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast";

    private static final String PLAYLIST_LOADED_OP = "PLAYLIST_LOADED";

    private static final String PLAYLIST_NOT_LOADED_OP = "PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_SAVED_OP = "PLAYLIST_SAVED";

    private static final String PLAYLIST_EXPANDED_OP = "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "." + PLAYLIST_LOADED_OP;

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "." + PLAYLIST_NOT_LOADED_OP;

    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "." + PLAYLIST_SAVED_OP;

    /**
     * Spelled out from ACTION_PREFIX, but equal to BROADCAST_PREFIX + ".ERROR"; it is sent for
     * every failure and cancellation, and EXTRA_STATUS tells these apart.
     */
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast" + ".ERROR";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "." + PLAYLIST_EXPANDED_OP;

    public Audioplayer_1591323174_c27abedce4_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1591323174_c27abedce4_PlaylistManager");
    }

    /**
     * @param context the context of the calling intent
     * @param filename the name of the file from which to load the playlist
     * @return an intent to cause an attempt to load the playlist
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        // An explicit intent: the action picks the branch in onHandleIntent, and the class targets
        // this service.
        Intent intent = new Intent(
                ACTION_LOAD, null, context,
                Audioplayer_1591323174_c27abedce4_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        // An explicit 0 rather than a missing extra, so onHandleIntent does not fall back to 24
        // hours and loadPlaylist skips the age check; intents built here load a playlist of any
        // age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads the indicated playlist.
     *
     * @param filename the name of the file from which to load the playlist
     * @param maxAgeMillis the maximum acceptable age of the playlist in milliseconds
     * @return the loaded playlist
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {

        // Stored in the field before any reading, so that a CANCEL arriving in the meantime can
        // mark this loader cancelled.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader == null) {
            return null;
        }

        Playlist result = null;

        try {
            // Taken before the header read, so the time the read takes does not count toward the
            // playlist's age.
            long currentTimeMilliSecs = System.currentTimeMillis();

            playlistLoader.readHeader(this, filename);

            // Cancelled header reads return null without changing status, so it stays LOADING as
            // the caller set it. Failed ones set ERROR_LOADING.
            if (playlistLoader.isCancelled()) {
                return null;
            }

            if (playlistLoader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            long tsMillis = playlistLoader.timestamp;

            // Age is the current time minus the header timestamp. With the 24-hour default of
            // 86,400,000 ms, a header written 90,000,000 ms ago is STALE, and one stamped 1,000 ms
            // ahead of the clock gives -1,000 and is also STALE.
            long elapsedTimeMillis = currentTimeMilliSecs - tsMillis;

            // With maxAgeMillis of 0 or less, any age is accepted, even a future timestamp.
            if (maxAgeMillis > 0) {
                if ((elapsedTimeMillis < 0) || (elapsedTimeMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }

            // Reached only when the header is fresh enough; the status becomes FRESH once load
            // returns without throwing.
            result = playlistLoader.load(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService receives the playlist before onHandleIntent stores it in
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(result);

        } catch (FileNotFoundException fnfe) {
            // This catch comes before the one for IOException, its superclass, so a missing file
            // reports NOT_FOUND rather than ERROR_LOADING; in both cases result stays null.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * @param context the context from which status is read.
     * @return the latest persisted status of this service.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {

        // UNKNOWN is returned when no status has been persisted yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Same file name as in persistStatus: ACTION_PREFIX minus its trailing dot.
        SharedPreferences pref =
                context.getSharedPreferences(
                        ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                        Context.MODE_PRIVATE);

        if (pref != null) {
            if (pref.contains(STATUS_PREF_KEY)) {
                // Enum.valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus name.
                result =
                        PlaylistStatus.valueOf(
                                pref.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * @return a string with which to prefix action names which identify intents for
     * this {@link IntentService} subclass.
     */
    public static String getActionPrefix() {
        // Lets callers build strings that match the private action names, which all begin with
        // this prefix.
        return ACTION_PREFIX;
    }

    /**
     * @param playlist the newly-expanded playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Lets code outside the service seed the base for a later EXPAND or SAVE without a LOAD.
        Audioplayer_1591323174_c27abedce4_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist to the indicated file.
     * @param playlist the playlist to be saved.
     * @param filename the name of the file to save the playlist to.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        // A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
        // broadcast that carries the filename, which may be null.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            // Set here as well as in the SAVE branch, because EXPAND calls this method directly;
            // onDestroy reads this status and does not cancel the loader while it is SAVING.
            setStatus(PlaylistStatus.SAVING);

            // A loader wrapping the playlist does the writing, and it is stored in the field so
            // that a CANCEL can reach it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps the success path from falling through to ERROR_SAVING.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Reached on invalid arguments or on an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * @param newStatus the latest status for this service.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        // Persisted on every change, so readStatus in other components sees the latest step.
        persistStatus(STATUS_PREF_KEY, status);
    }

    /**
     * @param fileName the name of the saved playlist.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * @param key the preference key which uniquely identifies the setting to be persisted.
     * @param newStatus the latest status for this service.
     */
    private void persistStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences pref =
                getSharedPreferences(
                        ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                        Context.MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously on the worker thread, so the stored status is up to
                // date before the next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * @param filename the name of the file that could not be loaded (if pertinent).
     * @param playlistId the playlist ID of the playlist that could not be loaded (if pertinent).
     */
    private void broadcastError(
            final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling, because receivers get its current name.
        intent.putExtra(EXTRA_STATUS, status.name());

        // Filename and playlist id are optional: each extra is added only when its value is
        // non-null.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param context the context from which status is read.
     *
     * @return true if we are expanding a playlist now, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it reflects the service's last step even when called from
        // another component.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context the context from which status is read.
     *
     * @return true if we are loading or expanding a playlist now, false otherwise.
     */
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading here, and as saving in isSaving.
        PlaylistStatus localStatus = readStatus(context);
        return ((localStatus == PlaylistStatus.LOADING) ||
                (localStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * @param context the context from which status is read.
     *
     * @return true if we are saving or expanding a playlist now, false otherwise.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus localStatus = readStatus(context);
        return ((localStatus == PlaylistStatus.SAVING) ||
                (localStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must happen before any broadcast; the service lifecycle runs onCreate before
        // onStartCommand and onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone; otherwise a started or running loader is marked CANCELLED,
        // which loadPlaylist and onHandleIntent check.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isStarted() ||
                        playlistLoader.isRunning()) {
                    playlistLoader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // The expander is cancelled whatever the status is.
        if (playlistExpander != null) {
            if (playlistExpander.isStarted() ||
                    playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;

                // Set before validation, so readers see LOADING while the request is being
                // handled.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A LOAD intent built without createLoadIntent and without this extra gets the
                // 24-hour limit.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        MILLISECS_IN_24_HOURS);

                // A missing or empty filename fails before any file access.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Blocks the worker thread; later intents in the queue wait until it returns.
                playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked before the result, so a cancellation takes precedence over a loaded
                // playlist; the expander clause is true if an earlier EXPAND in this instance was
                // cancelled.
                if ((cancelled) ||
                    ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                    ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, the last also
                    // when the header read failed.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist;

                // Expansion builds on the playlist from the last successful LOAD or EXPAND, or
                // from setCurrentPlaylist; without one, ERROR_EXPANDING is broadcast with neither
                // filename nor id.
                Playlist basePlaylist = currentPlaylist;

                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = basePlaylist.id;

                int fileResIdIndex =
                        intent.getIntExtra(EXTRA_FILES_RES_ID,
                                0);

                int titleResIdIndex =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID,
                                0);

                int descriptionResIdIndex =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                0);

                int trackTypesResIdIndex =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Trace: a filename of "" gives false whatever the flag is; a null filename with
                // the flag true gives true, and savePlaylist then rejects the null name with
                // ERROR_SAVING.
                boolean saveAfterExpanding = !("".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    playlist = null;
                    return;
                } else if ((basePlaylist == null)) {
                    playlist = null;
                } else {
                    Resources resources = this.getResources();

                    if (resources == null) {
                        playlist = null;
                    } else {
                        // Only the id and name go to the constructor; author, image URL,
                        // description and version are copied from the base playlist below.
                        playlistExpander =
                                new Playlist.PlaylistExpander(
                                        basePlaylist.id,
                                        basePlaylist.name);

                        if (playlistExpander != null) {

                            // Each resource array is read whole on the worker thread and handed to
                            // addTracks unchanged.
                            final String[] files =
                                    resources.getStringArray(fileResIdIndex);

                            final String[] titles =
                                    resources.getStringArray(titleResIdIndex);

                            final String[] descriptions =
                                    resources.getStringArray(descriptionResIdIndex);

                            final String[] trackTypes =
                                    resources.getStringArray(trackTypesResIdIndex);

                            playlistExpander.author =
                                    basePlaylist.author;

                            playlistExpander.imageUrl =
                                    basePlaylist.imageUrl;

                            playlistExpander.description =
                                    basePlaylist.description;

                            playlistExpander.version =
                                    basePlaylist.version;

                            // build() produces the expanded playlist, which replaces the base one
                            // only after the cancellation check below.
                            playlist =
                                    playlistExpander.addTracks(
                                            files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    }
                }

                // A CANCEL that arrives during addTracks or build discards the result, even if a
                // playlist was built.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist, which is also published
                    // through currentPlaylist and the broadcast below.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast and before any save, so a SAVE queued
                        // later writes this expanded playlist.
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(expandedIntent);
                    }

                    // Runs within the same intent, so the status moves from EXPANDED to SAVING and
                    // then to SAVED or ERROR_SAVING, each with its own broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again in savePlaylist; a missing currentPlaylist or
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /*
                 * Ignore - we handle this in onStartCommand(...).
                 */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, ahead of the queue, so a CANCEL
        // can reach the work that onHandleIntent is doing right now.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    // The loader is marked by writing its state directly; the expander is stopped
                    // through its cancel method.
                    playlistLoader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf asks the service to stop; when it does, onDestroy runs its own
                // cancellation of the loader and the expander.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
