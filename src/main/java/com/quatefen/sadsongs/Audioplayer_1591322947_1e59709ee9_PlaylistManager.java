/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome with a local broadcast. Every status change is written to a volatile
 * field and also committed to private SharedPreferences, so the static status queries can read it
 * without a service instance. The playlist sits in a static field: a load or setLoadedPlaylist
 * fills it, and later expand and save requests act on it, so one of those must come first. A
 * cancel intent is caught in onStartCommand on the main thread and sets flags that the worker
 * checks after each step.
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

public class Audioplayer_1591322947_1e59709ee9_PlaylistManager extends IntentService {

    public static final String ACTION_PREFIX =
        "com.quatefen.sadsongs.Audioplayer_1591322947_1e59709ee9.PlaylistManager.";

    public static final String ACTION_LOAD =
        ACTION_PREFIX + "action.LOAD";

    public static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";

    public static final String ACTION_SAVE =
        ACTION_PREFIX + "action.SAVE";

    public static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_ACTION_ERROR =
        BROADCAST_ACTION_PREFIX + "ERROR";

    public static final String EXTRA_FILENAME =
        "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID =
        "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS =
        "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";

    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID =
        "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
        "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the preferences file that holds the status under PREF_STATUS; readStatus and
     * putStatus must both use it.
     */
    private static final String SHARED_PREFS_NAME =
        "com.quatefen.sadsongs.Audioplayer_1591322947_1e59709ee9.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    private android.support.v4.content.LocalBroadcastManager
        mBroadcaster;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy cancel these objects from the main thread
     * while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader mPlaylistLoader;

    private volatile Playlist.PlaylistExpander mPlaylistExpander;

    /**
     * Set only by a cancel and never cleared in this class, so each load or expand still queued on
     * this instance ends as cancelled.
     */
    private volatile boolean mStoppingAll;

    /**
     * Static, so it outlives the service instance, which stops once its queue is empty, and
     * getLoadedPlaylist can still return it.
     */
    private static Playlist mPlaylist;

    public Audioplayer_1591322947_1e59709ee9_PlaylistManager() {
        super("Audioplayer_1591322947_1e59709ee9_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, because that test needs maxage
     * > 0. An intent built without this extra uses the one-day default instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(
            Audioplayer_1591322947_1e59709ee9_PlaylistManager.ACTION_LOAD,
            null, context,Audioplayer_1591322947_1e59709ee9_PlaylistManager.class);

        intent.putExtra(Audioplayer_1591322947_1e59709ee9_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1591322947_1e59709ee9_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader error, stale data or a failed read. On cancel the status stays
     * as the caller set it; the other cases store their own status.
     */
    private Playlist loadPlaylist(final String filename, final long maxage) {
        // Default outcome, used for both the loader's error flag and a plain IOException.
        PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
        Playlist playlist = null;

        mPlaylistLoader = new Playlist.PlaylistLoader();
        if(mPlaylistLoader == null) {
            return null;
        }

        try {
            long start = System.currentTimeMillis();
            mPlaylistLoader.load(this, filename);
            // A cancelled load leaves the status alone; onHandleIntent then sets
            // CANCELLED_LOADING.
            if(mPlaylistLoader.isCancelled() || mPlaylistLoader.hasError()) {
                if(!mPlaylistLoader.isCancelled()) {
                    setStatus(status);
                }
                return null;
            }
            // Example: start 1,000,000 and timestamp 900,000 give age 100,000. That is fresh under
            // the one-day default and stale under a max age of 50,000. A negative age means the
            // stored timestamp lies in the future and is also treated as stale.
            long age = start - mPlaylistLoader.timestamp;
            if(maxage > 0 && (age < 0 || age > maxage)) {
                status = PlaylistStatus.STALE;
                setStatus(status);
                return null;
            }
            playlist = mPlaylistLoader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent stores mPlaylist and sends the loaded
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
        } catch(FileNotFoundException e) {
            // This catch must come before the IOException catch, because FileNotFoundException is
            // a subclass and would otherwise be caught there.
            status = PlaylistStatus.NOT_FOUND;
            setStatus(status);
        } catch(IOException e) {
            e.printStackTrace();
            setStatus(status);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored. The stored string is parsed with valueOf, so it must
     * be an enum constant name, as putStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME,
            Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the playlist that later expand and save requests act on, without running a load.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        mPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
     * Otherwise the status goes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING on an
     * IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces any earlier loader. The SAVING status set just before keeps onDestroy from
        // cancelling this one.
        mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
        if(mPlaylistLoader == null) {
            return;
        }

        try {
            mPlaylistLoader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
        } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Writes to the field and to preferences. commit is synchronous, so a readStatus call made
     * after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        putStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        mBroadcaster.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
            Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries whatever mStatus holds at this moment, so callers must call setStatus
     * before calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, mStatus.name());

        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return mPlaylist;
    }

    /**
     * These read the stored status, not mStatus, so any component with a context can ask. The
     * stored value stays at its last write until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is cancelled on destroy, but not while the status is SAVING, so a save in
        // progress is left to finish.
        if(mStatus != PlaylistStatus.SAVING && mPlaylistLoader != null &&
            (mPlaylistLoader.isPending() || mPlaylistLoader.isRunning())) {
            mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(mPlaylistExpander != null && (mPlaylistExpander.isPending() || mPlaylistExpander.isRunning())) {
            mPlaylistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }

        final String action = intent.getAction();
        if(ACTION_LOAD.equals(action)) {
            // Set before the filename is checked, so isLoadingOrExpanding reports true from here
            // on, even for a request that fails at once.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(
                EXTRA_FILENAME);

            // Defaults to one day
            final long maxAge = intent.getLongExtra(
                EXTRA_MAX_AGE_MILLISECS,
                86400000L);

            // An empty or missing filename ends the request with ERROR_LOADING before any loader
            // is made.
            if(filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAge);

            // Checked after loadPlaylist returns, so a cancel overrides any status the load
            // stored, even STALE or NOT_FOUND.
            if(mStoppingAll || (mPlaylistLoader != null && mPlaylistLoader.isCancelled()) ||
                (mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // A null result covers NOT_FOUND, STALE and ERROR_LOADING. The broadcast's
            // EXTRA_STATUS tells receivers which one.
            if(playlist == null) {
                final Intent playlistNotLoadedIntent = new Intent();

                playlistNotLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistNotLoadedIntent.putExtra(EXTRA_STATUS, mStatus.name());
                playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                mBroadcaster.sendBroadcast(playlistNotLoadedIntent);
                return;
            }

            if(playlist != null) {
                final Intent playlistLoadedIntent = new Intent();

                playlistLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Stored before the broadcast, so receivers that call getLoadedPlaylist get this
                // playlist.
                mPlaylist = playlist;

                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,  playlist.id);

                mBroadcaster.sendBroadcast(playlistLoadedIntent);
            }
        } else if(ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist stored by an earlier load or setLoadedPlaylist; with
            // none stored the request fails.
            final Playlist playlist = mPlaylist;
            if(playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = playlist.id;

            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(
                EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(
                EXTRA_TRACK_TYPES_RES_ID, 0);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // An empty filename turns the save off. A null filename passes this test, so with the
            // flag set, savePlaylist receives null and records ERROR_SAVING.
            final boolean savePlaylist =
                    !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            final Playlist newPlaylist;
            // A cancel received before expansion starts skips the work completely.
            if(mStoppingAll) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                newPlaylist = null;
                return;
            } else {
                newPlaylist = expandPlaylist(getResources(), playlist,
                    filesResId, titlesResId, descriptionsResId, trackTypesResId);
            }

            // A cancel during expansion wins over any result the expander returned.
            if(mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if(newPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            setStatus(PlaylistStatus.EXPANDED);

            // AudioService is told before mPlaylist is replaced and the expanded broadcast is
            // sent.
            AudioService.onPlaylistExpanded(newPlaylist);

            if(newPlaylist != null) {
                final Intent playlistExpandedIntent = new Intent();

                playlistExpandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                mPlaylist = newPlaylist;

                playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                mBroadcaster.sendBroadcast(playlistExpandedIntent);
            }

            // The save comes after the expanded broadcast, so the status moves on from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
            if(savePlaylist) {
                savePlaylist(newPlaylist, filename);
            }
        } else if(ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves the stored playlist. If nothing has been loaded, savePlaylist receives null
            // and reports ERROR_SAVING.
            savePlaylist(mPlaylist, filename);
        } else if(ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                mStoppingAll = true;
                if(mPlaylistLoader != null) {
                    mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(mPlaylistExpander != null) {
                    mPlaylistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the playlist or the resources are null. Otherwise it builds an expander
     * from the playlist's id and title, copies its description, cover art, author and genre, and
     * expands with the four string arrays read by resource id. Storing the expander in the field
     * lets a cancel reach it.
     */
    private Playlist expandPlaylist(final Resources res,
        final Playlist playlist, final int filesResId, final int titlesResId,
        final int descriptionsResId, final int trackTypesResId) {

        if(playlist == null) {
            return null;
        }
        if(res == null) {
            return null;
        }

        mPlaylistExpander = new Playlist.PlaylistExpander(
            playlist.id, playlist.title);
        if(mPlaylistExpander == null) {
            return null;
        }

        final String[] filenames = res.getStringArray(filesResId);
        final String[] titles = res.getStringArray(titlesResId);
        final String[] descriptions = res.getStringArray(descriptionsResId);
        final String[] trackTypes = res.getStringArray(trackTypesResId);

        mPlaylistExpander.description = playlist.description;
        mPlaylistExpander.coverArt = playlist.coverArt;
        mPlaylistExpander.author = playlist.author;
        mPlaylistExpander.genre = playlist.genre;

        return mPlaylistExpander.expand(
            filenames, titles, descriptions, trackTypes).build();
    }
}
