/*
 * Loads, expands and saves a playlist, one request at a time on the IntentService worker thread,
 * with the intent action choosing the path. Each step records a PlaylistStatus through setStatus,
 * both in a volatile field and in private SharedPreferences, so the static readStatus and is*
 * helpers can check progress from any context. Outcomes go out as local broadcasts. The result
 * lives in the static loadedPlaylist, which EXPAND and SAVE read, so a LOAD or setLoadedPlaylist
 * must come first. Cancel requests arrive through onStartCommand on the main thread and reach the
 * worker through volatile flags on the service, the loader and the expander.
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

public class Audioplayer_1591322730_549a9a1ace_PlaylistManager extends IntentService
{
    /**
     * Common namespace for the actions and the broadcasts below; PREFS_NAME is also derived from
     * it.
     */
    private static final String ACTION_PREFIX = ("com.quatefen.sadsongs.Audioplayer_1591322730_549a9a1ace.PlaylistManager.");

    static final String ACTION_LOAD = (ACTION_PREFIX + "action.LOAD");
    static final String ACTION_EXPAND = (ACTION_PREFIX + "action.EXPAND");
    static final String ACTION_SAVE = (ACTION_PREFIX + "action.SAVE");
    static final String ACTION_CANCEL = (ACTION_PREFIX + "action.CANCEL");

    /**
     * Every broadcast built from these actions carries CATEGORY_DEFAULT and goes through
     * LocalBroadcastManager, so only receivers in this process get it.
     */
    static final String BROADCAST_PREFIX = (ACTION_PREFIX + "broadcast.");
    static final String BROADCAST_PLAYLIST_LOADED = (BROADCAST_PREFIX + "PLAYLIST_LOADED");
    static final String BROADCAST_PLAYLIST_NOT_LOADED = (BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
    static final String BROADCAST_PLAYLIST_EXPANDED = (BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
    static final String BROADCAST_PLAYLIST_SAVED = (BROADCAST_PREFIX + "PLAYLIST_SAVED");
    static final String BROADCAST_ERROR = (BROADCAST_PREFIX + "ERROR");
    /**
     * Extras use a prefix of their own that does not depend on ACTION_PREFIX, so senders and
     * receivers must go through these constants.
     */
    static final String EXTRA_PREFIX = ("com.quatefen.sadsongs.PlaylistManager.extra.");

    static final String EXTRA_STATUS = (EXTRA_PREFIX + "STATUS");
    static final String EXTRA_FILENAME = (EXTRA_PREFIX + "FILENAME");
    /**
     * When a LOAD intent lacks this extra, the age limit is one day; zero or less accepts a saved
     * playlist of any age.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = (EXTRA_PREFIX + "MAX_AGE_MILLISECS");
    static final String EXTRA_FILES_RES_ID = (EXTRA_PREFIX + "FILES_RES_ID");
    static final String EXTRA_TITLES_RES_ID = (EXTRA_PREFIX + "TITLES_RES_ID");
    static final String EXTRA_DESCRIPTIONS_RES_ID = (EXTRA_PREFIX + "DESCRIPTIONS_RES_ID");
    static final String EXTRA_TRACK_TYPES_RES_ID = (EXTRA_PREFIX + "TRACK_TYPES_RES_ID");
    static final String EXTRA_SAVE_AFTER_EXPANDING = (EXTRA_PREFIX + "SAVE_AFTER_EXPANDING");
    static final String EXTRA_PLAYLIST_ID = (EXTRA_PREFIX + "PLAYLIST_ID");
    // One day.
    static private final long DEFAULT_MAX_STALE_MILLISECS = (24 * 60 * 60 * 1000);

    static public String getActionPrefix() { return ACTION_PREFIX; }
    /**
     * Sets the max age to 0L, so the loaded file is accepted however old it is, instead of being
     * held to the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591322730_549a9a1ace_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private LocalBroadcastManager broadcastManager;
    /**
     * Read by broadcastError on the worker thread and by onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty, and stays reachable through getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set only in onStartCommand and never reset, so once a cancel arrives, every later load or
     * expand handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each load or save and kept in a field so onStartCommand and onDestroy can mark
     * it CANCELLED while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * ACTION_PREFIX without its trailing dot; readStatus and saveStatus must use the same name to
     * see the same value.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0,
                                                                     ACTION_PREFIX.length() - 1);

    public Audioplayer_1591322730_549a9a1ace_PlaylistManager() {
        super("Audioplayer_1591322730_549a9a1ace_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status;
        status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                                                               Context.MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains("STATUS") == true))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                                                            status.name()));
        }

        return(status);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper depends on this manager, so it must exist before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action) == true)
            {
                Playlist playlist;
                String filename;
                long maxAge;

                // LOADING is recorded before the filename is checked, so isLoadingOrExpanding
                // turns true at once, even for a request that then fails.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The missing-extra default is 86,400,000 ms; intents from createLoadIntent carry
                // 0 instead.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                             DEFAULT_MAX_STALE_MILLISECS);
                // A null or empty name fails at once with ERROR_LOADING; broadcastError leaves out
                // the filename extra when it is null.
                if ((filename == null) || ("".equals(filename) == true) == true)
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,
                                   null);
                }
                else
                {
                    playlist = loadPlaylist(filename,
                                            maxAge);
                    // Cancellation is checked only after loadPlaylist returns, so a cancel on any
                    // of the three flags reports CANCELLED_LOADING even if a playlist was read.
                    if ((cancelled == false) && ((storage == null) || (storage.isCancelled() == false)) && ((expander == null) || (expander.isCancelled() == false)))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent broadcast = new Intent();

                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sending, so a receiver that calls
                                // getLoadedPlaylist on this broadcast sees the new playlist.
                                loadedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME,
                                                   filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                                   playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            // Status here is NOT_FOUND, STALE or ERROR_LOADING. Receivers tell
                            // these apart through EXTRA_STATUS.
                            Intent broadcast = new Intent();

                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS,
                                               status.name());
                            broadcast.putExtra(EXTRA_FILENAME,
                                               filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,
                                       null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action) == true)
            {
                // Set before base is checked, so an expand with no loaded playlist moves from
                // EXPANDING to ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist base;
                base = loadedPlaylist;
                if (base != null)
                {
                    String basePlaylistId;
                    Playlist playlist;
                    int filesResId;
                    int titlesResId;
                    int descriptionsResId;
                    int trackTypesResId;
                    String filename;
                    boolean saveAfter;

                    basePlaylistId = base.id;
                    // Each resource id falls back to 0 when its extra is absent; callers are
                    // expected to supply all four arrays.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                                                    0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                                                     0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                                           0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                                         0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // still passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    saveAfter = (("".equals(filename) == false) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                                                           false) == true));
                    // Checked before any resources are read, so an earlier cancel skips the
                    // expansion entirely.
                    if (cancelled == true)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                       base.id);
                        playlist = null;
                        return;
                    }
                    else if (base != null)
                    {
                        Resources res = getResources();

                        if (res != null)
                        {
                            // A new expander for each request, held in the field so a cancel
                            // arriving mid-expansion can reach it.
                            this.expander = new Playlist.PlaylistExpander(base.id,
                                                                          base.name);
                            if (this.expander != null)
                            {
                                String[] filenames;
                                String[] titles;
                                String[] descriptions;
                                String[] trackTypes;

                                filenames = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);
                                // Copies playback state from the base playlist, so the expanded
                                // playlist resumes at the same track and position with the same
                                // shuffle and repeat settings.
                                this.expander.currentIndex = base.currentIndex;
                                this.expander.position = base.position;
                                this.expander.shuffle = base.shuffle;
                                this.expander.repeat = base.repeat;
                                playlist = this.expander.expand(
                                                                 filenames,
                                                                 titles,
                                                                 descriptions,
                                                                 trackTypes
                                        ).build();
                            }
                            else
                            {
                                playlist = null;
                            }
                        }
                        else
                        {
                            playlist = null;
                        }
                    }
                    else
                    {
                        playlist = null;
                    }
                    // A cancel that happened during expand wins over any playlist it returned.
                    if ((this.expander != null) && (this.expander.isCancelled() == true))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                       basePlaylistId);
                        return;
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Given the expanded playlist, and called before loadedPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();

                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                               playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Runs after the EXPANDED broadcast, so receivers get that before the
                        // SAVED or ERROR broadcast from savePlaylist.
                        if (saveAfter == true)
                        {
                            savePlaylist(playlist,
                                         filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,
                                       basePlaylistId);
                    }
                }
                else
                {
                    // No base playlist, so the error broadcast carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,
                                   null);
                }
            }
            else if (ACTION_SAVE.equals(action) == true)
            {
                // SAVING is recorded even when the arguments are invalid; savePlaylist then
                // replaces it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist,
                             intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action) == true)
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets a CANCEL reach work already
     * running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()) == true))
        {
            this.cancelled = true;
            if (storage != null)
            {
                // The loader is stopped by setting its state directly, while the expander goes
                // through cancel().
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }

            // super.onStartCommand still queues the CANCEL intent afterwards; onHandleIntent does
            // nothing with it.
            stopSelf();
        }
        return(super.onStartCommand(intent,
                                    flags,
                                    startId));
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left alone; otherwise a loader that is still loading or saving is
        // marked CANCELLED.
        if (status != PlaylistStatus.SAVING)
        {
            if ((storage != null) && ((storage.isLoading() == true) || (storage.isSaving() == true)) == true)
            {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled only while it is running or pending.
        if ((expander != null) && ((expander.isRunning() == true) || (expander.isPending() == true)) == true)
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    static Playlist getLoadedPlaylist()
    {
        return(loadedPlaylist);
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * This helper and the two after it read the persisted status, not the field, so they work from
     * any context even when the service is not running; the last recorded value, such as FRESH or
     * SAVED, stays after the service stops.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return(readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns a playlist only when the load was not cancelled, did not fail and is within maxAge;
     * otherwise it returns null, with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
     * if the loader was cancelled without failing.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAge)
    {
        Playlist playlist;

        playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null)
        {
            try
            {
                long currentTime;

                // Taken before load, so age is measured from when the request started, not from
                // when reading finished.
                currentTime = System.currentTimeMillis();
                storage.load(this,
                                filename);
                if ((storage.isCancelled() == false) && (storage.hasFailed() == false))
                {
                    long age;

                    // With maxAge 86,400,000, a file saved 2 hours ago gives age 7,200,000 and is
                    // FRESH; one saved 25 hours ago gives 90,000,000 and is STALE; a timestamp in
                    // the future gives a negative age and is STALE unless maxAge is 0 or less.
                    age = (currentTime - storage.timestamp);
                    // A max age of zero or less accepts a saved playlist of any age.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge) == true))
                    {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (storage.hasFailed() == true)
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // FileNotFoundException has to be caught before its superclass IOException, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return(playlist);
    }

    /**
     * Success returns early after the SAVED broadcast; a null playlist, a null or empty filename,
     * or an IOException all fall through to the single ERROR_SAVING exit.
     */
    private void savePlaylist(Playlist playlist,
                              String filename)
    {
        if (((playlist != null) && (filename != null)) && ("".equals(filename) == false) == true)
        {
            setStatus(PlaylistStatus.SAVING);
            // While status is SAVING, onDestroy leaves this loader alone.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null)
            {
                return;
            }
            try
            {
                storage.save(this,
                                filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,
                       null);
    }

    /**
     * Updates the field before persisting it; broadcastError reads the field, so setStatus must
     * run before it.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS",
                   status);
    }

    private void broadcastSaved(String filename)
    {
        Intent broadcast;

        broadcast = new Intent();
        broadcast.setAction(Audioplayer_1591322730_549a9a1ace_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME,
                           filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends the current status name, so the matching setStatus call must come first; a null
     * filename or playlistId leaves that extra out.
     */
    private void broadcastError(String filename,
                                String playlistId)
    {
        Intent broadcast;

        broadcast = new Intent();
        broadcast.setAction(Audioplayer_1591322730_549a9a1ace_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS,
                           status.name());
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME,
                               filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                               playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key,
                            PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                                                       Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(key,
                                 status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }
}
