/*
 * An IntentService handles LOAD, EXPAND and SAVE intents one at a time on its worker thread, while
 * CANCEL is acted on at once in onStartCommand by setting a flag and cancelling the current loader
 * or expander. Each step records its PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through readStatus and the is* helpers. The
 * static currentPlaylist is replaced after a successful load or expansion, is the input of every
 * expansion and is what SAVE writes. Results go out as local broadcasts whose actions start with
 * the prefix getActionPrefix returns.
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

/*
 * Background service that loads, expands and saves playlists
 * and reports the results through local broadcasts.
 */

public class PlaylistManager extends IntentService {

    /**
     * Replaced by each load and save on the worker thread and read from the main thread in
     * onStartCommand and onDestroy, so it is volatile.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    /**
     * Expander of the latest EXPAND action; it stays set after that expansion ends, and the LOAD
     * branch also checks it for cancellation.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last status passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast report
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset here, so it lasts as long as this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance; other classes read and replace it through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Obtained in onCreate, so no broadcast can be sent before then.
     */
    private LocalBroadcastManager broadcastManager;

    public PlaylistManager() {
        // The name given to super names the IntentService's worker thread.
        super("Audioplayer_1591324102_cb491312a8_PlaylistManager");
    }

    // Returns a reference to the current Playlist object

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Create an intent for loading a playlist asynchronously

    static Intent newLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist is
        // read whatever its age.
        Intent intent = new Intent("com.quatefen.sadsongs.Audioplayer_1591324102_cb491312a8.PlaylistManager.action.LOAD", null, context, PlaylistManager.class);
        intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Replaces the shared playlist without any status change or broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sends an ERROR broadcast with the current status name; filename and playlist id are added
     * only when not null, so receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.quatefen.sadsongs.Audioplayer_1591324102_cb491312a8.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.quatefen.sadsongs.Audioplayer_1591324102_cb491312a8.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so the stored value is in place before the worker goes on and
     * readStatus elsewhere sees it.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences pref;
        SharedPreferences.Editor editor;
        pref = getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591324102_cb491312a8.PlaylistManager", MODE_PRIVATE);
        if (pref != null) {
            editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, which keeps the field and the stored value equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * With no STATUS key UNKNOWN is returned; a stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences pref;
        pref = context.getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591324102_cb491312a8.PlaylistManager", MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS"))
            return PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        else
            return PlaylistStatus.UNKNOWN;
    }

    /**
     * EXPANDING counts as loading here and, in isSaving, also as saving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Resources resources;
            Playlist playlist;
            String action = intent.getAction();
            if ("com.quatefen.sadsongs.Audioplayer_1591324102_cb491312a8.PlaylistManager.action.LOAD".equals(action)) {
                final String filename;
                final long maxAgeMillis;
                // LOADING is stored before the filename is checked, so pollers see it even when
                // the name turns out empty.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");
                // Without the extra, a playlist older than one day (86400000 ms) is stale;
                // newLoadIntent always passes 0, which disables the check.
                maxAgeMillis = intent.getLongExtra("com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is tested before the result, so a playlist read just before a
                    // cancel is dropped and CANCELLED_LOADING is reported, even though
                    // loadPlaylist already set FRESH and passed it to AudioService.
                    if (cancelled || ((playlistIo != null) && playlistIo.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.quatefen.sadsongs.Audioplayer_1591324102_cb491312a8.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on success; a failed or cancelled load
                            // leaves the previous one in place.
                            currentPlaylist = playlist;
                            localIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);
                            localIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.quatefen.sadsongs.Audioplayer_1591324102_cb491312a8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason loadPlaylist() left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING, the last also if the loader was already finished.
                        localIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.STATUS", status.name());
                        localIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            } else if ("com.quatefen.sadsongs.Audioplayer_1591324102_cb491312a8.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                String filename;
                boolean savePlaylist;
                // Expansion works from a snapshot of currentPlaylist; when it is null the branch
                // below sets ERROR_EXPANDING and broadcasts with neither filename nor id.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                final String oldPlaylistId = oldPlaylist.id;
                // When an extra is absent the id is 0, for which getStringArray throws
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");
                // Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a filename other than
                // ""; a null filename still passes this test and ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist = !"".equals(filename) && intent.getBooleanExtra("com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // A cancel that arrived before expansion starts returns at once, before any
                // expander is made.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.owner);
                        if (expander != null) {
                            String[] fileNames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The expander takes path, name, author and version from the old
                            // playlist, expand() adds the four arrays in that order, and create()
                            // builds the new Playlist.
                            Playlist.PlaylistExpander currentExpander = expander;
                            currentExpander.path = oldPlaylist.path;
                            currentExpander.name = oldPlaylist.name;
                            currentExpander.author = oldPlaylist.author;
                            currentExpander.version = oldPlaylist.version;
                            playlist = currentExpander
                                    .expand(fileNames, titles, descriptions, trackTypes)
                                    .create();
                        }
                    }
                }
                // A cancel during expand() wins over any playlist it produced, and currentPlaylist
                // is left unchanged.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist before currentPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.quatefen.sadsongs.Audioplayer_1591324102_cb491312a8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        localIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                    // The save runs within the same worker call, so status goes from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (savePlaylist) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else {
                // The current playlist cannot be expanded,
                    // since it no longer exists.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.quatefen.sadsongs.Audioplayer_1591324102_cb491312a8.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself; with no currentPlaylist or no filename it
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME"));
            } else if ("com.quatefen.sadsongs.Audioplayer_1591324102_cb491312a8.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread, because onHandleIntent would only receive it
        // after the running intent had finished.
        if ((intent != null)) {
            final String action = intent.getAction();
            if ("com.quatefen.sadsongs.Audioplayer_1591324102_cb491312a8.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistIo != null)
                    playlistIo.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // The CANCEL intent is still passed to super below and so is also queued for
                // onHandleIntent, where its branch does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public void onDestroy() {
        // Unless a playlist is being saved, a pending I/O operation is
        // cancelled when the service is stopped. A running expansion
        // is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistIo != null) && (playlistIo.isActive() || playlistIo.isPending()))
                playlistIo.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPaused()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Returns null when the loader is cancelled or finished, when the data is stale, or on any
     * IOException, leaving the reason in status; only a successful read sets FRESH and notifies
     * AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo != null) {
            try {
                // The age is measured against the time taken before open() ran.
                final long now = System.currentTimeMillis();
                playlistIo.open(this, filename);
                // A loader that is cancelled or already finished yields no playlist. A cancel
                // leaves the status as it was; a finished loader sets ERROR_LOADING.
                if (playlistIo.isCancelled() || playlistIo.isFinished()) {
                    playlist = null;
                    if (playlistIo.isFinished()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with maxAgeMillis 86400000 and loadedAt 90000000 ms before now, the
                    // difference exceeds the limit and STALE is set; a negative difference, with
                    // loadedAt after now, also counts as stale.
                    long millisecSinceLastLoaded = now - playlistIo.loadedAt;
                    if ((maxAgeMillis > 0L) && ((millisecSinceLastLoaded < 0L) || (millisecSinceLastLoaded > maxAgeMillis))) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistIo.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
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

    /**
     * Null or empty input fails before playlistIo is touched; otherwise a new loader wrapping the
     * playlist replaces playlistIo, and onDestroy does not cancel it while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistIo = new Playlist.PlaylistLoader(playlist);
            if (playlistIo != null) {
                try {
                    playlistIo.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Used for the action and broadcast names only. Extra keys use the shorter
     * "com.quatefen.sadsongs.PlaylistManager.extra." prefix.
     */
    static public String getActionPrefix() {
        return "com.quatefen.sadsongs.Audioplayer_1591324102_cb491312a8.PlaylistManager.";
    }

}
