/*
 * Background IntentService that loads, expands and saves the playlist held in the static
 * currentPlaylist, handling one request at a time on its worker thread. Each job records its
 * progress through setStatus, which also writes the status name to SharedPreferences so the static
 * isLoading, isSaving and isExpanding checks work without a running instance. Results go out as
 * local broadcasts whose actions start with BCAST_PREFIX, carrying the filename, playlist id or
 * status name as extras. A CANCEL intent is acted on at once in onStartCommand on the main thread,
 * so the loader, expander, cancelled flag and status are volatile.
 */
package com.quatefen.sadsongs;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591322281_b9fd68c1f1_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by getCurrentPlaylist/setCurrentPlaylist; a successful load or
     * expand replaces it, and SAVE and EXPAND work on whatever it holds at that moment.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Last status set; its name is what the PLAYLIST_NOT_LOADED and ERROR broadcasts report.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Reassigned for every load and for every save, where it wraps the playlist to write;
     * onDestroy and onStartCommand read it to cancel.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent on the main thread and checked by the LOAD and EXPAND branches on the
     * worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate; every broadcast method depends on it being set.
     */
    private LocalBroadcastManager broadcaster;
    public Audioplayer_1591322281_b9fd68c1f1_PlaylistManager() {
        super("Audioplayer_1591322281_b9fd68c1f1_PlaylistManager");
    }

    /**
     * Builds a LOAD request with max age 0, so the file is read however old its timestamp is; an
     * intent without this extra would get the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591322281_b9fd68c1f1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens the file, compares its timestamp with maxAge, and reads it only if maxAge is 0 or less
     * or the file is fresh enough; on success it sets FRESH and hands the list to AudioService
     * before returning it. Returns null for stale, missing, failed or cancelled loads, with the
     * reason left in status; a cancelled open leaves status at LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist list = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the time spent opening is not counted in the age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // Example: maxAge 86,400,000 (one day) and a timestamp two days old give age
                    // 172,800,000, so STALE and nothing is read; a timestamp ahead of the clock
                    // gives a negative age and is also STALE.
                    if (((maxAge > 0)) &&
                            ((age < 0) || (age > maxAge))) {
                        // Don't try to load a stale file.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        list = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(list);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // fall through
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return list;
    }

    /**
     * Reads the persisted status so other components can query it without the service; UNKNOWN
     * when nothing has been saved yet. Stored values are constant names written by saveStatus,
     * which valueOf maps back.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences p = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((p != null) && (p.contains(PREFS_STATUS))) {
            final String s = p.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            result = Enum.valueOf(PlaylistStatus.class, s);
        }
        return result;
    }

    private static final String ACTION_PREFIX = "com.quatefen.sadsongs.Audioplayer_1591322281_b9fd68c1f1.PlaylistManager.";
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * Each outgoing action is this prefix plus PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
     * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR; receivers must filter on the full string.
     */
    private static final String BCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_PREFIX = "com.quatefen.sadsongs.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; // 0 == no limit on age
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String PREFS_NAME = "com.quatefen.sadsongs.Audioplayer_1591322281_b9fd68c1f1.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts too, so callers waiting for a load also wait while an expansion runs.
     */
    static boolean isLoading(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING; // expand includes save
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // While saving, the loader is writing rather than reading, so it is not marked cancelled;
        // only an open or read in progress is stopped.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                (loader.isOpening() || loader.isReading())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expansion that has started or is running is cancelled, so the isCancelled check after
        // building in the EXPAND branch reports CANCELLED_EXPANDING.
        if ((expander != null) &&
            (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
        // never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent always sends 0,
                // meaning no limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist list = null;
                    list = loadPlaylist(filename, maxAge);
                    // Cancellation wins over any result: a list read before the CANCEL arrived is
                    // dropped and not stored in currentPlaylist.
                    if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (list != null) {
                        if (list != null) {
                            // broadcast playlist
                            Intent bcast = new Intent();
                            bcast.setAction(BCAST_PREFIX + "PLAYLIST_LOADED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on success, so a failed load
                            // keeps the previous one for EXPAND and SAVE.
                            currentPlaylist = list;
                            bcast.putExtra(EXTRA_FILENAME, filename);
                            bcast.putExtra(EXTRA_PLAYLIST_ID, list.id);
                            broadcaster.sendBroadcast(bcast);
                        }
                    } else {
                        // broadcast error
                        Intent bcast = new Intent();
                        bcast.setAction(BCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Reason is STALE, NOT_FOUND or ERROR_LOADING, the last also if the loader
                        // failed without throwing.
                        bcast.putExtra(EXTRA_STATUS, status.name());
                        bcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(bcast);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without touching the
                    // file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist list = null;
                // Read once so the whole expansion works on one list even if setCurrentPlaylist
                // replaces the static field meanwhile.
                final Playlist currentList = currentPlaylist;
                if (currentList != null) {
                    final String playlistId = currentList.id;
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs a non-empty filename and the flag; a null filename passes this
                    // test but is then turned away by savePlaylist with ERROR_SAVING.
                    final boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A CANCEL that arrived before this point skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentList.id);
                        return;
                    } else if (currentList != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The new list keeps the current list's id and name, and the lines
                            // below copy its description, location, creator and attributes; tracks
                            // come from the four resource arrays.
                            expander = new Playlist.PlaylistExpander(currentList.id, currentList.name);
                            if (expander != null) {
                                final String[] filenames = res.getStringArray(filesId);
                                final String[] titles = res.getStringArray(titlesId);
                                final String[] descriptions = res.getStringArray(descriptionsId);
                                final String[] trackTypes = res.getStringArray(trackTypesId);
                                expander.description = currentList.description;
                                expander.location = currentList.location;
                                expander.creator = currentList.creator;
                                expander.attributes = currentList.attributes;
                                list = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation during building is checked first, so a built list is discarded
                    // if the expander was cancelled.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (list != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(list);
                        if (list != null) {
                            // broadcast playlist
                            Intent bcast = new Intent();
                            bcast.setAction(BCAST_PREFIX + "PLAYLIST_EXPANDED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = list;
                            bcast.putExtra(EXTRA_PLAYLIST_ID, list.id);
                            broadcaster.sendBroadcast(bcast);
                        }
                        // Saving after expansion moves status on to SAVING and then SAVED or
                        // ERROR_SAVING, and sends its own broadcast after PLAYLIST_EXPANDED.
                        if (save) {
                            savePlaylist(list, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever currentPlaylist holds; with none loaded or no filename,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread so it takes effect while a job is still running on
            // the worker; the intent still goes to super, so it is queued and later reaches
            // onHandleIntent, which ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Mark the loader as cancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander!= null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation for
                // whatever is still active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each status change is kept in memory for the broadcasts and persisted for readStatus;
     * broadcastError reads the field right after, so it must be set first.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus(PREFS_STATUS, status);
    }
    private void saveStatus(String key, PlaylistStatus s) {
        final SharedPreferences p = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (p != null) {
            final SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(key, s.name());
                // commit writes synchronously, so a readStatus right after sees the new value.
                e.commit();
            }
        }
    }
    /**
     * Writes the list through a new loader wrapping it; a null list, a null or empty filename, or
     * an IOException ends in ERROR_SAVING with an ERROR broadcast.
     */
    private void savePlaylist(Playlist list, String filename) {
        if (list != null &&
            filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(list);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    // Returning here keeps the success path out of the error status below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    // fall through
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist list) {
        currentPlaylist = list;
    }
    private void broadcastSaved(String filename) {
        Intent bcast = new Intent();
        bcast.setAction(BCAST_PREFIX + "PLAYLIST_SAVED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(bcast);
    }
    private void broadcastError(String filename, String playlistId) {
        Intent bcast = new Intent();
        bcast.setAction(BCAST_PREFIX + "ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always included, so callers set the error status before calling;
        // filename and id are added only when non-null.
        bcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(bcast);
    }
}
