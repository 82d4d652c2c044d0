/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Before reporting, every step records a PlaylistStatus
 * both in the volatile field and in a private preferences file, so the static isLoading, isSaving
 * and isExpanding checks can read progress without a service instance. The static currentPlaylist
 * is what a load or expand replaces and what ACTION_SAVE writes out, and an expand works on
 * whatever an earlier load or setCurrentPlaylist left there. Cancel requests are intercepted in
 * onStartCommand on the main thread, so they reach a load or expand that is already running.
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

public class Audioplayer_1591324282_1de54712a6_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.quatefen.sadsongs.Audioplayer_1591324282_1de54712a6.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.quatefen.sadsongs.Audioplayer_1591324282_1de54712a6.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.quatefen.sadsongs.Audioplayer_1591324282_1de54712a6.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.quatefen.sadsongs.Audioplayer_1591324282_1de54712a6.PlaylistManager.action.EXPAND";

    /**
     * These public keys name the extras on the outgoing broadcasts, so receivers read filename,
     * playlist id and status name with them.
     */
    public static final String EXTRA_FILENAME = "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Key of the single status entry in the preferences file shared by readStatus and
     * persistStatus.
     */
    private static final String STATUS = "STATUS";
	/**
	 * All broadcast actions share this prefix and go through LocalBroadcastManager, so only
	 * receivers registered with that manager in this process get them.
	 */
	public static final String BCAST_PREFIX = "com.quatefen.sadsongs.Audioplayer_1591324282_1de54712a6.PlaylistManager.broadcast.";
	public static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BCAST_ERROR = BCAST_PREFIX + "ERROR";

    /**
     * Static so the result of one intent outlives the service instance and is visible to
     * getCurrentPlaylist callers and to later expand and save requests.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Once set by a cancel, nothing in this class clears it, so later load and expand intents
     * handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context)==PlaylistStatus.EXPANDING;
    }

    /**
     * An expand counts as loading as well as saving, so both this and isSaving are true while
     * EXPANDING is stored.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, since that test needs
     * maxAgeMillis > 0.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591324282_1de54712a6_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Falls back to UNKNOWN when the preferences file has no status entry yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591324282_1de54712a6.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs!=null && prefs.contains(STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getPrefix() {
        return "com.quatefen.sadsongs.Audioplayer_1591324282_1de54712a6.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audioplayer_1591324282_1de54712a6_PlaylistManager() {
        super("Audioplayer_1591324282_1de54712a6_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone; only a load that is pending or running is marked
        // cancelled, while an expander is cancelled in every case.
        if (status!=PlaylistStatus.SAVING) {
            if (playlistLoader!=null && (playlistLoader.isPending() || playlistLoader.isRunning()))
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (playlistExpander!=null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent!=null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms, that is 24 × 60 × 60 × 1000, one
                // day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename!=null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel that arrived during loadPlaylist wins over any result, so a read
                    // playlist is then discarded and CANCELLED_LOADING is reported.
                    if (!cancelled && (playlistLoader==null || !playlistLoader.isCancelled()) && (playlistExpander==null || !playlistExpander.isCancelled())) {
                        if (playlist!=null) {
                            if (playlist!=null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast goes out,
                                // so receivers calling getCurrentPlaylist already get the new one;
                                // status stays FRESH from loadPlaylist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING, the last also if the loader reported a failure after
                            // opening.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename never reaches the loader and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of the static playlist; its id is kept for error broadcasts
                // even if expansion yields nothing.
                Playlist playlist1 = currentPlaylist;
                if (playlist1!=null) {
                    String playlistId = playlist1.id;
                    Playlist playlist2 = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty test here; savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING after the expand succeeded.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist1.id);
                        return;
                    } else if (playlist1 != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist1.id, playlist1.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] defaultDescriptions = resources.getStringArray(descriptionsResId);
                                String[] defaultTrackTypes = resources.getStringArray(trackTypesResId);

                                // The expander starts from the current playlist's id and name, and
                                // these metadata fields are copied so the expanded playlist keeps
                                // them.
                                playlistExpander.description = playlist1.description;
                                playlistExpander.artwork = playlist1.artwork;
                                playlistExpander.author = playlist1.author;
                                playlistExpander.genre = playlist1.genre;

                                // The four resource ids index string arrays read from app
                                // resources; each missing extra falls back to id 0.
                                playlist2 = playlistExpander.expand(files, titles, defaultDescriptions, defaultTrackTypes).build();
                            }
                        }
                    }
                    // The expander is checked again because onStartCommand or onDestroy may have
                    // cancelled it while expand ran.
                    if (playlistExpander == null || !playlistExpander.isCancelled()) {
                        if (playlist2 != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives playlist2, the expanded playlist.
                            AudioService.onPlaylistExpanded(playlist2);
                            if (playlist2 != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // As with loading, the static playlist is swapped before receivers
                                // are told.
                                currentPlaylist = playlist2;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist2.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs after the EXPANDED broadcast and moves status on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                                savePlaylist(playlist2, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expanding needs a prior load; with no current playlist the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever load or expand last stored; a null playlist or empty filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents behind the one being handled, so a cancel must act here on
        // the main thread to reach the running loader or expander.
        if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (playlistLoader!=null)
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            if (playlistExpander!=null)
                playlistExpander.cancel();
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Success returns early; a rejected argument or an IOException falls through to the single
     * ERROR_SAVING path below.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist!=null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the field so onDestroy can see the save in progress and leave it
            // running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader==null)
                return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns the playlist only when it was read; every other outcome returns null and leaves the
     * reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader!=null) {
            try {
                // The clock is read before open, so time spent opening does not add to the
                // measured age.
                long now = System.currentTimeMillis();
                this.playlistLoader.open(this, filename);
                // A cancelled open without failure leaves status at LOADING; onHandleIntent then
                // reports CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // nothing to read
                    if (playlistLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with the one-day limit of 86400000 and a timestamp 90000000 ms old,
                    // age exceeds the limit and STALE is set; a timestamp in the future gives a
                    // negative age and is stale too.
                    long age = now - playlistLoader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is told here, before onHandleIntent updates currentPlaylist
                        // and broadcasts.
                        playlist = this.playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException so a missing
                // file gets its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status name so receivers can tell which step failed; filename and id are
     * added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId!=null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The field and the stored copy are updated together, so readers in this instance and static
     * readers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS, status);
    }

    private void persistStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591324282_1de54712a6.PlaylistManager", MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit!=null) {
                edit.putString(statusKey, status.name());
                // commit writes synchronously, so a readStatus right after this call sees the new
                // value.
                edit.commit();
            }
        }
    }

}
