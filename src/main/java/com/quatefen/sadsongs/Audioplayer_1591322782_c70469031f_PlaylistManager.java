/*
 * Loads, expands and saves one playlist on the IntentService worker thread, with the intent action
 * choosing the job in onHandleIntent. Cancel requests are handled earlier, in onStartCommand on
 * the main thread, so they can reach a loader or expander that is still running. Each step records
 * a PlaylistStatus both in a field and in shared preferences, so other components can poll it
 * through readStatus and the isX helpers. Results go out as local broadcasts that carry a
 * filename, a playlist id or the status name. The static currentPlaylist is set when a load or
 * expand broadcast is sent, and expand and save both work on it, so they need an earlier
 * successful load or a call to setCurrentPlaylist.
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

public class Audioplayer_1591322782_c70469031f_PlaylistManager extends IntentService
{
    /**
     * LOAD, EXPAND and SAVE are dispatched in onHandleIntent. CANCEL is acted on only in
     * onStartCommand, and onHandleIntent then ignores it.
     */
    private static final String ACTION_LOAD = "com.quatefen.sadsongs.Audioplayer_1591322782_c70469031f.PlaylistManager.action.LOAD";
    
    private static final String ACTION_EXPAND = "com.quatefen.sadsongs.Audioplayer_1591322782_c70469031f.PlaylistManager.action.EXPAND";
    
    private static final String ACTION_SAVE = "com.quatefen.sadsongs.Audioplayer_1591322782_c70469031f.PlaylistManager.action.SAVE";
    
    private static final String ACTION_CANCEL = "com.quatefen.sadsongs.Audioplayer_1591322782_c70469031f.PlaylistManager.action.CANCEL";
    
    /**
     * Broadcast actions are sent through the local broadcast manager. Like the request actions,
     * they all begin with the string returned by getActionPrefix.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.quatefen.sadsongs.Audioplayer_1591322782_c70469031f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    private static final String BROADCAST_PLAYLIST_SAVED = "com.quatefen.sadsongs.Audioplayer_1591322782_c70469031f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quatefen.sadsongs.Audioplayer_1591322782_c70469031f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.quatefen.sadsongs.Audioplayer_1591322782_c70469031f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    private static final String BROADCAST_ERROR = "com.quatefen.sadsongs.Audioplayer_1591322782_c70469031f.PlaylistManager.broadcast.ERROR";
    
    /**
     * Extra keys use a shorter prefix than the actions, so getActionPrefix does not match them.
     */
    private static final String EXTRA_FILENAME = "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";
    
    private static final String EXTRA_PLAYLIST_ID = "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";
    
    private static final String EXTRA_STATUS = "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";
    
    private static final String EXTRA_FILES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";
    
    private static final String EXTRA_TITLES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * 86,400,000 ms is 24 hours. It applies only when a load intent lacks EXTRA_MAX_AGE_MILLISECS,
     * and createLoadIntent always sets that extra to 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
    private static final String PREFS_FILENAME = "com.quatefen.sadsongs.Audioplayer_1591322782_c70469031f.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL on the main thread. loadPlaylist checks it after loading, and
     * expandPlaylist checks it before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader or expander so that cancel and onDestroy can reach the running
     * job from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it is shared by every instance of the service and outlives each one within the
	 * process.
	 */
	private static Playlist currentPlaylist;
    
    public Audioplayer_1591322782_c70469031f_PlaylistManager() {
        super("Audioplayer_1591322782_c70469031f_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left running, so the file is not cut off
        // mid-write. A running or pending expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so it can stop work that
            // is already running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The cancel intent still goes to super and is queued, but onHandleIntent matches none of
        // its branches.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                loadPlaylist(intent);
            } else if (ACTION_EXPAND.equals(action)) {
                expandPlaylist(intent);
            } else if (ACTION_SAVE.equals(action)) {
                savePlaylistThroughIntent(intent);
            }
        }
    }
    
    /**
     * A max age of 0 turns off the freshness check, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591322782_c70469031f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    private void loadPlaylist(final Intent intent) {
        // LOADING is recorded first so isLoadingOrExpanding reports true for the whole load.
        this.setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        // A null filename gives an error broadcast with no filename extra. An empty one is
        // included as an empty string.
        if (filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        final Playlist result = loadPlaylist(filename, maxAgeMillis);
        // Cancellation is checked after the load returns, because the main thread may have set any
        // of these flags meanwhile. The expander check can still see an expander left by an
        // earlier expand.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
        }
        // A null result here means STALE, NOT_FOUND or ERROR_LOADING, and
        // broadcastPlaylistNotLoaded sends that status so receivers can tell them apart.
        if (result == null) {
            broadcastPlaylistNotLoaded(filename);
        }
        else {
            broadcastPlaylistLoaded(filename, result);
        }
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // For example, with a max age of 86,400,000 and a timestamp three hours before
                    // start, the age is 10,800,000, so the playlist is FRESH. A timestamp later
                    // than start gives a negative age, which is STALE unless the max age is 0 or
                    // less.
                    long age = start - loader.timestamp;
                    // A max age of zero or less accepts a playlist of any age
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before the broadcast. currentPlaylist is
						// only set later, inside broadcastPlaylistLoaded.
						AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e2) {
                e2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void expandPlaylist(final Intent intent) {
		setStatus(PlaylistStatus.EXPANDING);
        // The static is copied into a local so a concurrent setCurrentPlaylist cannot change the
        // playlist partway through.
        final Playlist currentPlaylist = Audioplayer_1591322782_c70469031f_PlaylistManager.currentPlaylist;
        if (currentPlaylist == null) {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        final String playlistId = currentPlaylist.id;
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean save = false;
        // Only an empty filename blocks saving. A null filename passes this test, and savePlaylist
        // later turns it into ERROR_SAVING.
        if (!"".equals(filename)) {
            save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        }
        Playlist newPlaylist = null;
        if (cancelled) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
        }
        else {
            final Resources res = getResources();
            if (res != null) {
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;                
                // The expander is built from the id and name only, so artist, genre, album and
                // artwork are copied onto it before expand.
                expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                                        currentPlaylist.name);
				if (expander != null) {
					files = res.getStringArray(filesResId);
					titles = res.getStringArray(titlesResId);
					descriptions = res.getStringArray(descriptionsResId);
					trackTypes = res.getStringArray(trackTypesResId);
					expander.artist = currentPlaylist.artist;
					expander.genre = currentPlaylist.genre;
					expander.album = currentPlaylist.album;
					expander.artwork = currentPlaylist.artwork;
					newPlaylist = expander.expand(
						files, titles, descriptions, trackTypes).build();
				}
            }
        }
        // The main thread may cancel the expander while expand runs, so that is checked before
        // anything is published.
        if (expander != null) {
            if (expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        }
        if (newPlaylist != null) {
            this.setStatus(PlaylistStatus.EXPANDED);
			// AudioService receives the expanded playlist. currentPlaylist
			// becomes the new one only inside broadcastPlaylistExpanded.
			AudioService.onPlaylistExpanded(newPlaylist);
            broadcastPlaylistExpanded(newPlaylist);
            // The save runs after the expanded broadcast. Receivers therefore see EXPANDED first,
            // then SAVED or ERROR_SAVING.
            if (save) {
                savePlaylist(newPlaylist, filename);
            }
        }
        else {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
    }
    
    /**
     * Saves whatever currentPlaylist holds right now. A null playlist or a missing filename ends
     * in ERROR_SAVING.
     */
    private void savePlaylistThroughIntent(final Intent intent) {
        setStatus(PlaylistStatus.SAVING);
        final Playlist currentPlaylist = Audioplayer_1591322782_c70469031f_PlaylistManager.currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by one wrapping the playlist. Together with the SAVING
            // status, this makes onDestroy leave it alone.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    // Success is set only if save returns without an IOException. Any other path
                    // falls through to ERROR_SAVING below.
                    success = true;
                    this.setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * The status is kept in memory for this instance's broadcasts and in preferences for the
     * static readers in other components.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.putStatus(PREFS_STATUS, status);
    }
    
    private void putStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a reader sees the new
                // status as soon as the next step runs.
                editor.commit();
            }
        }
    }
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
    
    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise the stored enum name is parsed
     * back with valueOf.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        PlaylistStatus status = defaultStatus;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, defaultStatus.name()));
        }
        return status;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory("android.intent.category.DEFAULT");
			// The static is set just before sending, so receivers that call getCurrentPlaylist get
			// the new playlist.
			Audioplayer_1591322782_c70469031f_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }
    
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory("android.intent.category.DEFAULT");
        // The receiver gets the current status name, which tells a stale playlist from a missing
        // or unreadable one.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory("android.intent.category.DEFAULT");
			// The expanded playlist replaces the current one only here. A null playlist sends
			// nothing and keeps the old one.
			Audioplayer_1591322782_c70469031f_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }
    
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The status extra is whatever error status was just set. Filename and playlist id are added
     * only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Receivers can match every request and broadcast action of this service on this prefix. The
     * extra keys do not start with it.
     */
    public static String getActionPrefix() {
        return "com.quatefen.sadsongs.Audioplayer_1591322782_c70469031f.PlaylistManager.";
    }
}
