/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a saved playlist
 * file, EXPAND builds a fuller playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. The loaded or expanded playlist is kept in the static
 * currentPlaylist, so EXPAND and SAVE rely on an earlier successful LOAD or on setCurrentPlaylist.
 * Each step records a PlaylistStatus both in memory and in shared preferences, where other
 * components read it through readStatus and the is* helpers. Results go out as local broadcasts,
 * and a CANCEL intent is handled in onStartCommand on the main thread so it can reach work already
 * running.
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

public class Audioplayer_1591323201_b533fecf54_PlaylistManager extends IntentService {

    /**
     * Action strings that onHandleIntent dispatches on; CANCEL is also checked earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD =
            "com.quatefen.sadsongs.Audioplayer_1591323201_b533fecf54.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.quatefen.sadsongs.Audioplayer_1591323201_b533fecf54.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.quatefen.sadsongs.Audioplayer_1591323201_b533fecf54.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.quatefen.sadsongs.Audioplayer_1591323201_b533fecf54.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions, each sent with CATEGORY_DEFAULT through LocalBroadcastManager, so
     * they stay inside the app process.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.quatefen.sadsongs.Audioplayer_1591323201_b533fecf54.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.quatefen.sadsongs.Audioplayer_1591323201_b533fecf54.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.quatefen.sadsongs.Audioplayer_1591323201_b533fecf54.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.quatefen.sadsongs.Audioplayer_1591323201_b533fecf54.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.quatefen.sadsongs.Audioplayer_1591323201_b533fecf54.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";
    /**
     * Maximum playlist age for LOAD; a value of 0 or less turns the age check off, and a missing
     * extra falls back to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared-preferences file that holds the last status under PREF_STATUS, read back by
     * readStatus.
     */
    private static final String PREFS_NAME =
            "com.quatefen.sadsongs.Audioplayer_1591323201_b533fecf54.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // One day.
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Set in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus keeps it in step with the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it, SAVE and
     * EXPAND read it, and getCurrentPlaylist and setCurrentPlaylist share it.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the reader from loadPlaylist or the writer from savePlaylist, whichever ran last;
     * volatile so cancellation on the main thread sees the worker's object.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent and never cleared, so LOAD and EXPAND jobs this instance runs
     * afterwards report cancellation; SAVE does not check it.
     */
    private volatile boolean cancelled;

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audioplayer_1591323201_b533fecf54_PlaylistManager() {
        super(Audioplayer_1591323201_b533fecf54_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, which disables the staleness check, so a saved
     * playlist is accepted whatever its savedAt.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent i =
                new Intent(ACTION_LOAD, null, context, Audioplayer_1591323201_b533fecf54_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a write in progress is not cancelled; in any
        // other status a loader still reading or writing is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isReading() || loader.isWriting()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // An expander that is running or pending is cancelled whatever the status.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a CANCEL reaches a job
            // the worker thread is still running instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service; onDestroy then repeats the loader and expander
                // checks.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any check, so readStatus reports loading from here
                // until a final status is set.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
                // A null or empty name fails before any loader is created.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // Returns null on failure and leaves the reason in status; a cancelled read leaves
                // LOADING.
                final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                // Cancellation is checked after loading, so a playlist that did load is dropped
                // and reported as CANCELLED_LOADING if a CANCEL came in meanwhile; the expander
                // check covers one left from an earlier EXPAND in this instance.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful, uncancelled load replaces currentPlaylist;
                        // loadPlaylist has already set FRESH.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status tells why loading failed: STALE, NOT_FOUND or ERROR_LOADING, the
                    // last also when the file was read but was empty.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever currentPlaylist holds, so it needs a prior LOAD or
                // setCurrentPlaylist.
                final Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final Resources res = this.getResources();
                final String playlistId = playlist.id;
                // All four array ids must be supplied; a missing extra becomes 0, and
                // getStringArray throws Resources.NotFoundException for an id that does not exist.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the extra asks for it and is skipped for an empty name;
                // a null name still passes here, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A CANCEL received before this point stops expansion before any resource is read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            final String[] audioFiles = res.getStringArray(filesResId);
                            final String[] audioTitles = res.getStringArray(titlesResId);
                            final String[] audioDescriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // These four fields are copied from the loaded playlist onto the
                            // expander before expand runs.
                            expander.description = playlist.description;
                            expander.creator = playlist.creator;
                            expander.category = playlist.category;
                            expander.coverImage = playlist.coverImage;
                            // Expansion runs synchronously on the worker thread; a CANCEL during
                            // it is seen through expander.isCancelled below.
                            expandedPlaylist =
                                    expander.expand(audioFiles, audioTitles, audioDescriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation wins over a result, so a playlist expanded while cancelling is
                // discarded; playlistId was captured earlier for the error broadcast.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before currentPlaylist is replaced and the broadcast is
                    // sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on this same worker thread, moving status from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    // A null result here also covers a null Resources object.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes currentPlaylist as it is now, which may be the loaded or the
                // expanded playlist; savePlaylist sets SAVING again.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing here.
            }
        }
    }

    /**
     * Creates a fresh reader, publishes it in loader so CANCEL can reach it, and turns the read
     * into a Playlist, or into null with the reason left in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist.PlaylistLoader l = loader = new Playlist.PlaylistLoader();
        if (l != null) {
            try {
                // Taken before reading, so the time spent reading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                l.readFrom(this, fileName);
                Playlist playlist = null;
                // A cancelled read returns null and leaves status at LOADING; an empty one sets
                // ERROR_LOADING.
                if (!l.isCancelled() && !l.isEmpty()) {
                    // Example with the one-day limit: a file saved two days ago gives age
                    // 172800000, above 86400000, so STALE; one saved an hour ago gives 3600000 and
                    // is accepted.
                    long age = now - l.savedAt;
                    // A positive maximum age rejects playlists that are too old or dated in the future.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = l.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent stores it in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (l.isEmpty()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught ahead of its parent IOException and reported as
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, a null name or an empty name fails without touching the loader.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The writer replaces any reader in loader, and the SAVING status makes onDestroy
            // leave it running.
            loader = new Playlist.PlaylistLoader(playlist);
            final Playlist.PlaylistLoader l = loader;
            if (l == null) {
                return;
            } else {
                try {
                    l.writeTo(this, fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                    return;
                }
            }
            // Reached only when writeTo returned without throwing.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        }
    }

    /**
     * Updates memory and preferences together; every status change in this class goes through
     * here.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        putStatus(PREF_STATUS, s);
    }

    private void putStatus(String pref, PlaylistStatus value) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(pref, value.name());
                // commit writes synchronously, so a readStatus call made right afterwards sees the
                // new value.
                e.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; the stored text must be the name of a
     * PlaylistStatus constant for valueOf to succeed.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the current status name so receivers can tell the kind of failure, such as
     * ERROR_LOADING, CANCELLED_EXPANDING or ERROR_SAVING; the file name and id are added only when
     * non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Static access to the shared playlist for callers outside the service.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the common prefix of every ACTION_ and BROADCAST_ string above; the EXTRA_ keys do
     * not start with it.
     */
    public static String getActionPrefix() {
        return "com.quatefen.sadsongs.Audioplayer_1591323201_b533fecf54.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1591323201_b533fecf54_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * These helpers read the stored status, so they work without a running service instance.
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too.
     */
    static boolean isLoading(ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * LOADING is not included here.
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
