/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts whose action names start with
 * getActionPrefix(). Every step records a PlaylistStatus both in the volatile field, used for
 * broadcast extras, and in private shared preferences, which the static readStatus, isExpanding,
 * isLoading and isBusy read from any component. The static loadedPlaylist links requests: a
 * successful LOAD stores it, EXPAND reads and replaces it, and SAVE writes it, so EXPAND and SAVE
 * depend on an earlier LOAD or setLoadedPlaylist. CANCEL intents skip the queue in onStartCommand
 * and flag the loader, the expander and cancelRequested from the main thread.
 */
package com.quatefen.sadsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.quatefen.sadsongs.Playlist.PlaylistExpander;
import com.quatefen.sadsongs.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists on a
 * separate handler thread.
 */
public class Audioplayer_Service_PlaylistManager extends IntentService {

    // Status of the current operation, also stored in the shared preferences:
    private volatile PlaylistStatus status;

    // Kept as a field so that loading can be cancelled from onStartCommand and onDestroy:
    private volatile PlaylistLoader loader;

    // Kept as a field so that expansion can be cancelled:
    private volatile PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent in onStartCommand and never reset in this class, so once set it
     * affects every LOAD and EXPAND this instance handles afterwards.
     */
    private volatile boolean cancelRequested;

    /**
     * Obtained in onCreate; every broadcast method relies on it, and the service lifecycle runs
     * onCreate before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    // Playlist most recently loaded or expanded, shared by all requests:
    private static Playlist loadedPlaylist;

    /**
     * Reads the status that saveStatus wrote to the same preferences file, so it works from any
     * component without binding to the service. Returns UNKNOWN when the key is absent; a stored
     * name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus statusObj = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591322532_315356437e.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            statusObj = PlaylistStatus.valueOf(statusName);
        }
        return statusObj;
    }

    /**
     * True only when the persisted status is EXPANDING; the value stays in the preferences after
     * the service stops, since onDestroy does not reset it.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        boolean expanding = false;
        PlaylistStatus statusObj = readStatus(context);
        if (statusObj == PlaylistStatus.EXPANDING)
        {
            expanding = true;
        }
        return expanding;
    }

    // Constructor (a zero-argument constructor is needed to create this object):
    public Audioplayer_Service_PlaylistManager() {
        // The string names the worker thread that IntentService creates; status starts as UNKNOWN
        // until the first setStatus.
        super("Audioplayer_1591322532_315356437e_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent for startService; putting the age extra explicitly overrides the
     * one-day default that onHandleIntent applies when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_Service_PlaylistManager.class);
        intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 accepts a playlist of any age:
        intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix, so receivers must build the
     * same string, for example the prefix plus "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix()
    {
        return "com.quatefen.sadsongs.Audioplayer_1591322532_315356437e" + ".PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Saving needs a non-null playlist and a non-empty filename; any other input, or an
     * IOException from write, falls through to ERROR_SAVING and an error broadcast carrying the
     * filename. Success sets SAVED and returns early, skipping the error path. The new loader
     * replaces the loader field, which is what onStartCommand and onDestroy inspect.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns the playlist only when loading succeeded and its age is accepted. Otherwise it
     * returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING, the last also for a
     * failed loader. A cancelled loader leaves the status as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist result = null;
        loader = new PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before load, so the age counts from the start of the request,
                // not from when reading finished.
                long startingTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isFailed() && !loader.isCancelled())
                {
                    // Age of loaded object expressed in milliseconds:
                    long age = startingTime - loader.timestamp;
                    // A maxAge of 0 or less skips the age test. With maxAge 86400000, a timestamp
                    // 90000000 ms old, or a timestamp later than startingTime, which gives a
                    // negative age, counts as stale and nothing is read.
                    if (maxAge > 0 && (age < 0 || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // The playlist is read only after the age check passes, and AudioService
                        // is told before onHandleIntent sends PLAYLIST_LOADED.
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes the field first, for broadcastError and onDestroy on this instance, then persists it
     * for readStatus; every status change in this class goes through here.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so the stored status is current before the broadcast that
     * follows each setStatus; blocking is acceptable because every caller runs inside
     * onHandleIntent on the worker thread.
     */
    private void saveStatus(String key, PlaylistStatus value)
    {
        // Access the standard mode, MODE_PRIVATE (0) so only your application can access the shared prefs file:
        SharedPreferences prefs = getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591322532_315356437e.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name with whichever of filename and playlist id are non-null, so
     * receivers tell failures apart by the STATUS extra rather than by the action; callers pass
     * null for the value they lack.
     */
    private void broadcastError(String filename, String id)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null)
        {
            broadcastIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent or an unrecognised action does nothing and leaves the previous status in
        // place.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action))
            {
                // LOADING is persisted before any file access, so isLoading reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");
                // Default maximum age: one day.
                final long maxAge = intent.getLongExtra("com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename skips loading and reports ERROR_LOADING with an
                // error broadcast.
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A CANCEL, a failed loader, or a cancelled expander left by an earlier EXPAND
                    // all lead here, so a failed load reports CANCELLED_LOADING in place of the
                    // ERROR_LOADING that loadPlaylist set.
                    if (cancelRequested || (loader != null && loader.isFailed()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else
                    {
                        // The status here is whatever loadPlaylist left, such as STALE or
                        // NOT_FOUND, and it travels in the STATUS extra so receivers can tell why
                        // nothing was loaded.
                        if (playlist == null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);

                            broadcastManager.sendBroadcast(broadcastIntent);

                        }
                        else //noinspection ConstantConditions
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static is set before sending, so a receiver can fetch the
                                // playlist with getLoadedPlaylist; the broadcast itself carries
                                // only the filename and id.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action))
            {
                // EXPAND works on the static loadedPlaylist, so it needs an earlier successful
                // LOAD, EXPAND or setLoadedPlaylist; with none it ends in ERROR_EXPANDING with no
                // id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist inputPlaylist = loadedPlaylist;
                String playlistId = null;
                Playlist outputPlaylist = null;
                if (inputPlaylist != null)
                {
                    playlistId = inputPlaylist.id;
                    // Bad things might happen if one or both res ids are not specified.
                    int filesResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");
                    boolean save = false;
                    // A null filename also passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING after a successful
                    // expansion.
                    if (!"".equals(filename))
                    {
                        save = intent.getBooleanExtra("com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // Checked before any resource arrays are read, so a cancel that arrived
                    // earlier costs no expansion work.
                    if (cancelRequested)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else
                    {
                        if (inputPlaylist != null)
                        {
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                // The expander is stored in the field before the arrays are read,
                                // so onStartCommand and onDestroy can cancel it while expand runs.
                                expander = new PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                                if (expander != null)
                                {
                                    // getStringArray throws Resources.NotFoundException for an id
                                    // with no string array, which includes the default 0 when an
                                    // extra is missing.
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Start from the tracks of the input playlist, then add the resource tracks:
                                    expander.files = inputPlaylist.files;
                                    expander.titles = inputPlaylist.titles;
                                    expander.descriptions = inputPlaylist.descriptions;
                                    expander.trackTypes = inputPlaylist.trackTypes;
                                    outputPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation is tested before success, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if it returned a playlist. Because expander is a
                    // field, one cancelled during an earlier request also counts when this request
                    // built none.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (outputPlaylist != null)
                    {
                        // The order is status, AudioService callback, then broadcast, and
                        // loadedPlaylist is replaced with the output, so a later SAVE writes the
                        // expanded list.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(outputPlaylist);
                        if (outputPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = outputPlaylist;
                            broadcastIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", outputPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast and moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING, each followed by its own
                        // broadcast.
                        if (save)
                        {
                            savePlaylist(outputPlaylist, filename);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action))
            {
                // savePlaylist sets SAVING again, and reports ERROR_SAVING when no playlist is
                // loaded or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;

                final String filename = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches a load or expansion
     * already running on the worker thread instead of waiting behind it. The intent still goes to
     * super and later reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
        {
            cancelRequested = true;
            if (loader != null)
            {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // stopSelf asks the service to stop, after which onDestroy applies its own
            // cancellation to the loader and expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // Cancel any loading or expansion still in progress:
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isActive() || loader.isSaving()))
            {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null)
        {
            if (expander.isRunning() || expander.isCompleted())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Counts EXPANDING as loading too, reading the persisted status through readStatus.
     */
    static boolean isLoading(ContextWrapper wrapper)
    {
        boolean result = false;
        PlaylistStatus status = readStatus(wrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
        {
            result = true;
        }
        return result;
    }

    /**
     * Counts SAVING and EXPANDING but not LOADING.
     */
    static boolean isBusy(ContextWrapper wrapper)
    {
        boolean result = false;
        PlaylistStatus status = readStatus(wrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
        {
            result = true;
        }
        return result;
    }

    /**
     * The static accessors share the playlist across service instances; setLoadedPlaylist lets a
     * caller supply the input for EXPAND or SAVE without a LOAD.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

}
