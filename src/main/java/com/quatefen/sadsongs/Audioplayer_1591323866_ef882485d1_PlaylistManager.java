/*
 * Runs playlist loading, expanding and saving as queued intents on a background worker, keeps the
 * current progress in a SharedPreferences entry and reports each outcome by a local broadcast. A
 * LOAD reads a file into the static loadedPlaylist, an EXPAND builds a new playlist from that one
 * plus four resource string arrays, and a SAVE writes loadedPlaylist to a file, so LOAD (or
 * setLoadedPlaylist) must come before EXPAND or SAVE. A CANCEL intent is acted on in
 * onStartCommand while work is still running, reaching the loader and expander through shared
 * volatile fields. Other components read progress through the static readStatus, isLoading,
 * isExpanding and isSaving.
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

public class Audioplayer_1591323866_ef882485d1_PlaylistManager extends IntentService {

    /* Intent actions handled by this service. */
    private static final String ACTION_LOAD = "com.quatefen.sadsongs.Audioplayer_1591323866_ef882485d1.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.quatefen.sadsongs.Audioplayer_1591323866_ef882485d1.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.quatefen.sadsongs.Audioplayer_1591323866_ef882485d1.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.quatefen.sadsongs.Audioplayer_1591323866_ef882485d1.PlaylistManager.action.CANCEL";

    /* These constants define broadcasts sent about manager actions. */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.quatefen.sadsongs.Audioplayer_1591323866_ef882485d1.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.quatefen.sadsongs.Audioplayer_1591323866_ef882485d1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.quatefen.sadsongs.Audioplayer_1591323866_ef882485d1.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.quatefen.sadsongs.Audioplayer_1591323866_ef882485d1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_ERROR = "com.quatefen.sadsongs.Audioplayer_1591323866_ef882485d1.PlaylistManager.broadcast.ERROR";

    /* These constants are intent parameter names. */
    private static final String EXTRA_FILENAME = "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";

    private static final String PLAYLIST_MANAGER_NAME = "com.quatefen.sadsongs.Audioplayer_1591323866_ef882485d1.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";

    /**
     * Default max age of 86,400,000 ms for a LOAD intent that lacks the extra; the product fits in
     * an int, so it does not overflow before widening to long.
     */
    private static final long ONE_DAY_IN_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Static, so it is shared with callers through getLoadedPlaylist and setLoadedPlaylist.
     * broadcastLoaded and broadcastExpanded replace it, and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * These are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread. Nothing here sets cancelled back to false,
     * so once set it holds for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;


    /**
     * Shared start of every ACTION and BROADCAST string above, so a receiver can match all of this
     * service's broadcasts by prefix.
     */
    public static String getActionPrefix() {
        return "com.quatefen.sadsongs.Audioplayer_1591323866_ef882485d1.PlaylistManager.";
    }

    public Audioplayer_1591323866_ef882485d1_PlaylistManager() {
        super("Audioplayer_1591323866_ef882485d1_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here and not in onHandleIntent because queued intents wait until the
        // current one finishes, while this runs at once and can flag the loader or expander in the
        // middle of its work. The cancel intent is still passed to super and later reaches
        // onHandleIntent, where it is ignored.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // Will be called asynchronously by Android
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS); // older files count as stale; 0 or less disables the check
                // An empty or missing filename fails at once; broadcastError leaves out the
                // filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // loadPlaylist returns null and leaves the status LOADING when the loader is
                    // cancelled, so without this check a cancelled load would be reported as not
                    // loaded. The expander test also catches a cancel made during an earlier
                    // EXPAND on this instance.
                    if (cancelled
                            || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // The status stays FRESH from loadPlaylist; broadcastLoaded also stores
                        // the playlist in loadedPlaylist.
                        broadcastLoaded(filename, playlist);
                    } else {
                        // The broadcast carries the status loadPlaylist left behind, such as
                        // NOT_FOUND, STALE or ERROR_LOADING.
                        broadcastNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copying the static field into a local keeps one source playlist for the whole
                // expansion even if setLoadedPlaylist is called meanwhile.
                Playlist playlistSrc = loadedPlaylist;
                Playlist playlistDst = null;
                if (playlistSrc != null) {
                    // A missing extra becomes 0, and Resources.getStringArray has no array with id
                    // 0, so callers must supply all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is set and the filename is not "". A null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean doneLoading = !"".equals(filenameToSave) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // expand resources into playlist
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistSrc.id);
                        return;
                    } else {
                        if (playlistSrc != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // get track list resources and expand into playlist
                                expander = new Playlist.PlaylistExpander(playlistSrc.id, playlistSrc.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The new playlist keeps the source's description, sort order,
                                    // image and repeat mode; only its tracks come from the four
                                    // arrays.
                                    expander.description = playlistSrc.description;
                                    expander.sortOrder = playlistSrc.sortOrder;
                                    expander.imageName = playlistSrc.imageName;
                                    expander.repeatMode = playlistSrc.repeatMode;
                                    playlistDst = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel wins over any result, so a playlist built before the cancel was
                    // seen is dropped.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistSrc.id);
                    } else if (playlistDst != null) {
                        // After EXPANDED is set, AudioService is told, broadcastExpanded makes the
                        // new playlist the loaded one, and an optional save then moves the status
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlistDst);
                        broadcastExpanded(playlistDst);
                        if (doneLoading) {
                            savePlaylist(playlistDst, filenameToSave);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistSrc.id);
                    }
                } else {
                    // With nothing loaded there is no id to report, so the error broadcast has
                    // neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds now; a null playlist or filename ends in
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filenameToSave);
            }
        }
    }

    /**
     * Returns a playlist only if the read completed and the file's timestamp is within maxAge.
     * Otherwise it returns null with status NOT_FOUND, STALE or ERROR_LOADING. If the loader
     * reports cancel, the status stays LOADING; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        long age;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // The start time is taken before reading, so time spent on the read does not add to
            // the file's age.
            long clockStart = System.currentTimeMillis();
            try {
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    age = clockStart - loader.timestamp;
                    // For example, clockStart 10,000,000 and timestamp 9,000,000 give age
                    // 1,000,000, which is within the one-day default, so the status is FRESH. A
                    // timestamp later than clockStart gives a negative age and counts as STALE
                    // unless maxAge is 0 or less.
                    if ((maxAge <= 0) || (age >= 0 && age <= maxAge)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistManagerStatus = PlaylistStatus.UNKNOWN;
        // Static so that components other than this service can query progress. The stored value
        // must be a PlaylistStatus name, which writeStatus ensures, and a missing key gives
        // UNKNOWN.
        SharedPreferences manager = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
        if (manager != null) {
            if (manager.contains(PLAYLIST_MANAGER_STATUS_KEY)) {
                String status = manager.getString(PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                playlistManagerStatus = PlaylistStatus.valueOf(status);
            }
        }
        return playlistManagerStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expansion all three
     * queries return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The field feeds the status extra of later broadcasts and the check in onDestroy; the
     * persisted copy is what readStatus sees.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PLAYLIST_MANAGER_STATUS_KEY, status);
    }

    @Override
    public void onDestroy() {
        // While SAVING the loader is the writer created in savePlaylist, so it is left alone to
        // let the file write finish. Otherwise a loader still reading or writing is flagged
        // cancelled, and an expander that has started or is running is cancelled.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null &&
                (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void writeStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences manager = getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
        if (manager != null) {
            SharedPreferences.Editor editor = manager.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * loadedPlaylist is replaced before sending, so a receiver that calls getLoadedPlaylist on
     * this broadcast gets the new playlist. A null playlist sends nothing.
     */
    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for every failure and cancel; receivers tell them apart by the status extra, which
     * always holds the current status name.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String filenameToSave) {
        if (playlist != null && filenameToSave != null && !"".equals(filenameToSave)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by a writer for this playlist, so the SAVING check in
            // onDestroy and a cancel from onStartCommand act on this write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filenameToSave);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filenameToSave);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filenameToSave, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameToSave, null);
        }
    }

    /**
     * A max age of 0 switches off the staleness check, so any readable file loads, whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD,
                        null,
                        context,
                        Audioplayer_1591323866_ef882485d1_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

}
