/*
 * Runs playlist work on a background worker: LOAD reads a playlist file and accepts it only if it
 * is young enough, EXPAND builds a larger playlist from four string-array resources, SAVE writes
 * the current playlist to a file, and CANCEL stops the work. Intents are handled one at a time on
 * the worker thread, but CANCEL is caught in onStartCommand on the main thread, so the flag and
 * the worker references it touches are volatile. The resulting playlist is kept in a static field
 * that every instance shares, and each outcome is reported through local broadcasts. Every status
 * change is also written to shared preferences, so other components can poll it with readStatus
 * and its helpers without binding to the service.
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

public class Audioplayer_1591323530_aef1a76f48_PlaylistManager extends IntentService
{
    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by a CANCEL intent and never cleared on this instance, so once it is set any later
     * LOAD or EXPAND on the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * savePlaylist also replaces this field with a saving loader, which is why onDestroy checks
     * the status before cancelling it.
     */
    private volatile Playlist.FileLoader loader; // loads playlist from file.

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Kept in memory for the STATUS extra of the ERROR and PLAYLIST_NOT_LOADED broadcasts;
     * setStatus mirrors every change into shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared by all service instances and by callers of getCurrentPlaylist and
     * setCurrentPlaylist, and it outlives the service while the process lives. Only a successful
     * load or expansion replaces it.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1591323530_aef1a76f48_PlaylistManager()
    {
        super("Audioplayer_1591323530_aef1a76f48_PlaylistManager");
    }

    @Override
    public void onCreate ()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance (this);
    }
    @Override
    public void onDestroy ()
    {
        // A loader that is still running or pending is marked cancelled unless a save is under
        // way, so destroying the service does not cut off a save.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.FileLoader.State.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    static Intent buildLoadIntent (Context context, String filename)
    {
        Intent intent = new Intent (context, Audioplayer_1591323530_aef1a76f48_PlaylistManager.class);
        intent.setAction ("com.quatefen.sadsongs.Audioplayer_1591323530_aef1a76f48.PlaylistManager.action.LOAD");
        intent.putExtra ("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns the age check in loadPlaylist off (maxAgeMillis <= 0), so any file
        // that loads without failing is accepted.
        intent.putExtra ("com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent == null)
            return;

        final String action = intent.getAction();

        // CANCEL has already been acted on in onStartCommand; here it only has to be kept out of
        // the other branches.
        if ("com.quatefen.sadsongs.Audioplayer_1591323530_aef1a76f48.PlaylistManager.action.CANCEL".equals (action))
            return;

        if ("com.quatefen.sadsongs.Audioplayer_1591323530_aef1a76f48.PlaylistManager.action.LOAD".equals (action))
        {
            setStatus (PlaylistStatus.LOADING);
            final String filename     = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");
            // The one-day default (24 × 60 × 60 × 1000 = 86400000 ms) applies only when the extra
            // is missing; buildLoadIntent always sends 0.
            final long   maxAgeMillis = intent.getLongExtra  ("com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals (filename))
            {
                setStatus (PlaylistStatus.ERROR_LOADING);
                broadcastError (filename, null);
            }
            else
            {
                Playlist playlist = loadPlaylist (filename, maxAgeMillis);
                // Checked after loading because a cancel can arrive from the main thread at any
                // moment; a cancelled load is reported as an error and does not replace
                // currentPlaylist, even if a playlist came back.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus (PlaylistStatus.CANCELLED_LOADING);
                    broadcastError (filename, null);
                    return;
                }
                if (playlist != null) // success
                {
                    Intent i = new Intent();
                    i.setAction ("com.quatefen.sadsongs.Audioplayer_1591323530_aef1a76f48.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    i.addCategory (Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast goes out, so receivers
                    // that call getCurrentPlaylist see the new one.
                    currentPlaylist = playlist;
                    i.putExtra ("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME",    filename);
                    i.putExtra ("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast (i);
                }
                else // won't replace the saved playlist.
                {
                    // STATUS is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, the
                    // last also if the loader failed without throwing.
                    Intent i = new Intent();
                    i.setAction ("com.quatefen.sadsongs.Audioplayer_1591323530_aef1a76f48.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory (Intent.CATEGORY_DEFAULT);
                    i.putExtra ("com.quatefen.sadsongs.PlaylistManager.extra.STATUS",   status.name());
                    i.putExtra ("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast (i);
                }
                return;
            }
        }

        if ("com.quatefen.sadsongs.Audioplayer_1591323530_aef1a76f48.PlaylistManager.action.EXPAND".equals (action))
        {
            setStatus (PlaylistStatus.EXPANDING);

            // The static field is copied into a local, so the rest of the expansion works on one
            // playlist even if setCurrentPlaylist runs meanwhile.
            final Playlist playlist = currentPlaylist;
            if (playlist == null)
            {
                // playlist could not be expanded because it's not loaded.
                setStatus (PlaylistStatus.ERROR_EXPANDING);
                broadcastError (null, null);
            }
            else
            {
                final String id              = playlist.id;
                // Each id names a string-array resource, and all four arrays are passed to
                // addTracks together.
                final int filesId            = intent.getIntExtra ("com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesId           = intent.getIntExtra ("com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsId     = intent.getIntExtra ("com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesId       = intent.getIntExtra ("com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename        = intent.getStringExtra ("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");
                // A missing filename passes the empty-string test, because !"".equals(null) is
                // true; savePlaylist then reports ERROR_SAVING.
                final boolean savePlaylist   = !"".equals (filename) && intent.getBooleanExtra("com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist expandedPlaylist = null;
                if (cancelled)
                {
                    setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError (null, playlist.id);
                    return;
                }
                else
                {
                    if (playlist != null)
                    {
                        Resources r = getResources();
                        if (r != null)
                        {
                            // Stored in the field so that a CANCEL or onDestroy can reach it while
                            // addTracks runs; it takes its id, source and the four descriptive
                            // fields from the current playlist.
                            expander = new Playlist.PlaylistExpander (playlist.id, playlist.source);
                            if (expander != null) {

                                expander.name = playlist.name;

                                expander.artist = playlist.artist;

                                expander.album = playlist.album;

                                expander.playlistFilename = playlist.playlistFilename;

                                String[] fileNames = r.getStringArray (filesId);
                                String[] titles = r.getStringArray (titlesId);
                                String[] descriptions = r.getStringArray (descriptionsId);
                                String[] trackTypes = r.getStringArray (trackTypesId);

                                expandedPlaylist = expander.addTracks (fileNames, titles, descriptions, trackTypes)

                                        .build();

                            }
                        }
                    }
                }
                // Cancellation is checked before the result, so an expansion cancelled midway is
                // reported as CANCELLED_EXPANDING even when build returned a playlist.
                if (expander != null && expander.isCancelled())
                {
                    setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError (null, id);
                }
                else
                {
                    if (expandedPlaylist != null) // successful playlist expansion.
                    {
                        setStatus (PlaylistStatus.EXPANDED);

                        // AudioService is told before the broadcast is sent and before
                        // currentPlaylist changes.
                        AudioService.onPlaylistExpanded (expandedPlaylist);

                        if (expandedPlaylist != null) // successful playlist expansion.
                        {
                            Intent i = new Intent();
                            i.setAction ("com.quatefen.sadsongs.Audioplayer_1591323530_aef1a76f48.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory (Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            i.putExtra ("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast (i);
                        }

                        // Saving happens after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (savePlaylist)
                            savePlaylist (expandedPlaylist, filename);
                    }
                    else
                    {
                        setStatus (PlaylistStatus.ERROR_EXPANDING);
                        broadcastError (null, id);
                    }
                }
            }
            return;
        }

        if ("com.quatefen.sadsongs.Audioplayer_1591323530_aef1a76f48.PlaylistManager.action.SAVE".equals (action))
        {
            setStatus (PlaylistStatus.SAVING);

            // A null current playlist or a null or empty filename is handled in savePlaylist as
            // ERROR_SAVING with an ERROR broadcast.
            final Playlist playlist  = currentPlaylist;
            final String   filename  = intent.getStringExtra ("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");
            savePlaylist (playlist, filename);

            return;
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // Runs on the main thread, so the cancel reaches the job the worker is running now instead
        // of waiting in the queue behind it. The intent is still passed to super, and
        // onHandleIntent returns at once for it.
        if (intent != null && "com.quatefen.sadsongs.Audioplayer_1591323530_aef1a76f48.PlaylistManager.action.CANCEL".equals (intent.getAction()))
        {
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.FileLoader.State.CANCELLED;

            if (expander != null)
                expander.cancel();

            stopSelf();
        }
        return super.onStartCommand (intent, flags, startId);
    }

    /*
     * Load Playlist from specified file if file is younger than the specified number of milliseconds.
     */
    private Playlist loadPlaylist (final String filename, final long maxAgeMillis)
    {
        Playlist playlist = null;
        // Assigned to the field before load starts, so a CANCEL that arrives during the read can
        // mark this loader cancelled.
        if ((loader = new Playlist.FileLoader()) != null)
        {
            try
            {
                // The time is taken before the read, so the age is measured from when the request
                // began. With maxAgeMillis 86400000, a file stamped 2 hours earlier has age
                // 7200000 and is accepted, one stamped 25 hours earlier is STALE, and a timestamp
                // later than now gives a negative age, which is STALE unless the check is off.
                long now = System.currentTimeMillis();
                loader.load (this, filename);
                // A load that was cancelled without failing sets no status here and returns null;
                // the caller detects the cancel itself.
                if (!loader.isCancelled() && !loader.isFailed()) // playlist file loaded successfully.
                {
                    long timestamp = loader.timestamp;

                    long age = now - timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
                    {
                        playlist = loader.getPlaylist (this);
                        setStatus (PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded (playlist);
                    }
                    else // file has expired.
                    {
                        setStatus (PlaylistStatus.STALE);
                    }
                }
                else if (loader.isFailed())
                {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // Caught before IOException, which it extends, so a missing file gets its own
                // NOT_FOUND status.
                setStatus (PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus (PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getPrefix()
    {
        // The action names here start with this prefix. The extra keys use
        // com.quatefen.sadsongs.PlaylistManager.extra. instead.
        return "com.quatefen.sadsongs." + "Audioplayer_1591323530_aef1a76f48" + ".PlaylistManager.";
    }

    /**
     * On success it broadcasts PLAYLIST_SAVED; for a null playlist or a null or empty filename it
     * reports ERROR_SAVING without writing anything.
     */
    private void savePlaylist (Playlist playlist, final String filename)
    {

        if (playlist == null || filename == null || "".equals (filename))
        {
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
        }
        else
        {
            setStatus (PlaylistStatus.SAVING);

            // Replaces the loader field, so while the status is SAVING, onDestroy leaves this
            // loader alone.
            loader = new Playlist.FileLoader (playlist);
            if (loader == null)
                return;
            try
            {
                loader.save (this, filename);
                setStatus (PlaylistStatus.SAVED);
                broadcastPlaylistSaved (filename);
            }
            catch (FileNotFoundException fnfe)
            {
                fnfe.printStackTrace();
                setStatus (PlaylistStatus.ERROR_SAVING);
                broadcastError (filename, null);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus (PlaylistStatus.ERROR_SAVING);
                broadcastError (filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved (String filename)
    {
        Intent i = new Intent();
        i.setAction ("com.quatefen.sadsongs.Audioplayer_1591323530_aef1a76f48.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory (Intent.CATEGORY_DEFAULT);
        i.putExtra ("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast (i);
    }

    /**
     * STATUS always comes from the current status field, so callers set the status first; the
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError (final String filename, final String playlistId)
    {
        Intent i = new Intent();
        i.setAction ("com.quatefen.sadsongs.Audioplayer_1591323530_aef1a76f48.PlaylistManager.broadcast.ERROR");
        i.addCategory (Intent.CATEGORY_DEFAULT);
        i.putExtra ("com.quatefen.sadsongs.PlaylistManager.extra.STATUS",   status.name());
        if (filename != null)
            i.putExtra ("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            i.putExtra ("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast (i);
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus (final PlaylistStatus status)
    {
        this.status = status;
        persistStatus ("STATUS", status);
    }

    private void persistStatus (final String key, PlaylistStatus status)
    {
        // Mode 0 is Context.MODE_PRIVATE; readStatus must open the same preferences name to find
        // the value.
        final SharedPreferences prefs = getSharedPreferences ("com.quatefen.sadsongs.Audioplayer_1591323530_aef1a76f48.PlaylistManager", 0);
        if (prefs != null)
        {
            final SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null)
            {
                prefsEdit.putString (key, status.name());
                prefsEdit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise valueOf turns the enum name
     * written by persistStatus back into the constant.
     */
    static PlaylistStatus readStatus (ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences ("com.quatefen.sadsongs.Audioplayer_1591323530_aef1a76f48.PlaylistManager", 0);
        if (prefs != null && prefs.contains ("STATUS"))
        {
            String statusStr = prefs.getString ("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf (statusStr);
        }
        return status;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component even when the service is not running; the last status written stays there until
     * the next setStatus.
     */
    static boolean isExpanding (final ContextWrapper context) {
        return readStatus (context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding (final ContextWrapper context) {
        PlaylistStatus status = readStatus (context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (final ContextWrapper context) {
        PlaylistStatus status = readStatus (context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    /**
     * Lets other code replace the shared playlist; a later EXPAND or SAVE works on whatever was
     * set here.
     */
    static void setCurrentPlaylist (final Playlist playlist) {
        currentPlaylist = playlist;
    }
}
