/*
 * Runs playlist work on the IntentService worker thread and reports each outcome as a local
 * broadcast. onHandleIntent dispatches on the intent action. LOAD reads a file through a
 * Playlist.PlaylistLoader and checks its age. EXPAND builds a new playlist from the static current
 * playlist plus four string-array resources, and can then save it. SAVE writes the current
 * playlist to a file. Every phase change goes through setStatus, which keeps the status in a field
 * and also persists it to SharedPreferences so the static readStatus helpers can query it without
 * the service instance; cancel intents are intercepted in onStartCommand on the main thread.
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

public class Audioplayer_1591322469_82664d2445_PlaylistManager extends IntentService {
    /**
     * Prefix for the action and broadcast names only; the EXTRA_ keys below use a different,
     * shorter prefix.
     */
    private static final String PREFIX_STRING = "com.quatefen.sadsongs.Audioplayer_1591322469_82664d2445.PlaylistManager.";
    /**
     * Name of the private SharedPreferences file that holds the persisted status under KEY_STATUS.
     */
    public static final String PREFERENCES_ID = "com.quatefen.sadsongs.Audioplayer_1591322469_82664d2445.PlaylistManager";

    public static final String KEY_STATUS = "STATUS";
    public static final String ACTION_EXPAND = PREFIX_STRING + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX_STRING + "action.SAVE";
    public static final String ACTION_LOAD = PREFIX_STRING + "action.LOAD";
    public static final String ACTION_CANCEL = PREFIX_STRING + "action.CANCEL";

    public static final String BROADCAST_ERROR = PREFIX_STRING + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX_STRING + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX_STRING + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX_STRING + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX_STRING + "broadcast.PLAYLIST_EXPANDED";

    public static final String EXTRA_FILENAME = "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private android.support.v4.content.LocalBroadcastManager localBroadcaster;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; it
     * mirrors the value persisted by saveStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by every service instance and by callers of getCurrentPlaylist and
     * setCurrentPlaylist; EXPAND and SAVE read it, and a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the loader of the latest load or save; onStartCommand and onDestroy mark it cancelled
     * from the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent; checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;


    public Audioplayer_1591322469_82664d2445_PlaylistManager() {
        super("Audioplayer_1591322469_82664d2445_PlaylistManager");
    }


    // a max age of 0 loads the file regardless of how old it is
    static Intent getLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service; the 0L literal keeps the extra a long so
        // getLongExtra reads it rather than falling back to its default.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591322469_82664d2445_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static boolean isExpanding(ContextWrapper ac) {

        return readStatus(ac) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper ac) {
        PlaylistStatus status = readStatus(ac);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper ac) {
        PlaylistStatus status = readStatus(ac);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Reads the persisted status rather than the instance field, so it works while no service
     * instance exists; it returns UNKNOWN when the preferences are missing or the key was never
     * written.
     */
    static PlaylistStatus readStatus(ContextWrapper ac) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ac.getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before onHandleIntent, because every result path sends through this in-app
        // broadcaster.
        localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {

        // A loader that is saving is left alone so a save in progress is not abandoned when the
        // service is destroyed; a load is marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && ( playlistFile.isStarted() || playlistFile.isRunning() )) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && ( expander.isStarted() || expander.isRunning() )) {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Used only when the intent lacks the extra; intents from getLoadIntent always
                // carry 0.
                long defaultMaxAge = 24*60*60*1000; // 24 hours = 86,400,000 milliseconds
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAge);

                // A null or empty filename skips loading and reports ERROR_LOADING; a null
                // filename is then left out of the error broadcast.
                if (filename != null && !"".equals(filename) ) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a cancelled run reports
                    // CANCELLED_LOADING even if a playlist came back; a cancelled expander still
                    // held from an earlier EXPAND in this instance also counts.
                    if ( cancelled || ( playlistFile != null && playlistFile.isCancelled() )
                            || ( expander != null && expander.isCancelled() ) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        Intent statusIntent = new Intent();
                        statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason set by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING, the last also if the loader failed without throwing.
                        statusIntent.putExtra(EXTRA_STATUS, status.name());
                        statusIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcaster.sendBroadcast(statusIntent);
                    }
                    else {
                        if (playlist != null) {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            statusIntent.putExtra(EXTRA_FILENAME, filename);
                            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcaster.sendBroadcast(statusIntent);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the static playlist so a concurrent setCurrentPlaylist
                // cannot change the input partway through.
                Playlist playlistToExpand = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (playlistToExpand != null) {
                    // Four string-array resource ids from the caller, read into arrays and passed
                    // to expand in this order: files, titles, descriptions, track types.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean defaultSave = false;
                    // True only when the extra is true and the filename is not empty; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, defaultSave);

                    // A cancel that arrived earlier stops the run before any expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null) {
                        Resources res = getResources();

                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id, playlistToExpand.title);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copies the source playlist's metadata so the expanded playlist
                                // keeps its location, source, description and type.
                                expander.location = playlistToExpand.location;
                                expander.source = playlistToExpand.source;
                                expander.description = playlistToExpand.description;
                                expander.type = playlistToExpand.type;
                                expandedPlaylist = expander.expand(
                                        files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }

                    // A cancel during expansion outranks any result, and the result is then
                    // discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    }
                    else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent statusIntent = new Intent();
                                statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast, as in the LOAD branch.
                                currentPlaylist = expandedPlaylist;
                                statusIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                localBroadcaster.sendBroadcast(statusIntent);
                            }

                            // Saving moves the status on to SAVING and then to SAVED or
                            // ERROR_SAVING, so EXPANDED does not stay persisted.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistToExpand.id);
                        }
                    }
                }
                else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current when this intent is handled; if it is null,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                savePlaylist(playlistToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread before the intent is queued, so a cancel reaches work already
        // running on the worker thread instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Leads to onDestroy, which cancels the loader and expander again if they are still
            // active.
            stopSelf();
        }

        // The cancel intent is still queued here, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise it wraps
     * the playlist in a new loader stored in playlistFile, and the SAVING status keeps onDestroy
     * from cancelling that loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;

        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);

            if (playlistFile == null) {
                return;
            }
            else {
                try {
                    // Any IOException from the write is turned into ERROR_SAVING plus an error
                    // broadcast that names the file.
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException e) {
                    error = true;
                    e.printStackTrace();
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    private void broadcastSaved(String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(statusIntent);
    }


    /**
     * Puts the current status in the broadcast so receivers can tell which phase failed, such as
     * CANCELLED_EXPANDING or ERROR_SAVING; the filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            statusIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(statusIntent);
    }


    // this tracks the status of this IntentService
    private void setStatus(PlaylistStatus status) {
        // Updates the field first and then persists the value; the commit is synchronous, so
        // readStatus sees the new value as soon as this returns.
        this.status = status;

        saveStatus(KEY_STATUS, status);
    }


    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE);
        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }


    /**
     * Takes the current time before loading and computes age as now minus the file's timestamp.
     * For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms old, the age exceeds
     * maxAge, so the status becomes STALE and null is returned. A timestamp in the future gives a
     * negative age, which also counts as stale. A maxAge of 0 or less skips the check.
     */
    private Playlist loadPlaylist(final String filename, long maxAge) {
        Playlist playlist = null;
        PlaylistStatus errorStatus = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long age = now - playlistFile.timestamp;

                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistFile.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // Caught before IOException because it is a subclass; a missing file reports
                // NOT_FOUND instead of ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ie) {
                ie.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            finally {
                // Overrides the status only when an exception was caught. A cancelled load
                // without an exception keeps LOADING.
                if (errorStatus != null) setStatus(errorStatus);
            }
        }

        return playlist;
    }


    /**
     * Gives the action and broadcast prefix only; the extra keys do not start with it.
     */
    public static String getPackagePrefix() { return PREFIX_STRING; }
}
