/*
 * Background service that loads, expands and saves a playlist one request at a time and reports
 * each outcome as a local broadcast. Requests arrive as intents with the LOAD, EXPAND, SAVE or
 * CANCEL action. onHandleIntent runs them on the IntentService worker thread, while onStartCommand
 * handles CANCEL on the main thread by setting a flag and cancelling the running loader or
 * expander. Every step records a PlaylistStatus both in a field and in a private preferences file,
 * so the static readStatus, isLoading, isSaving and isExpanding helpers can query progress from
 * any context. The playlist last loaded or expanded is kept in a static field that EXPAND and SAVE
 * work on, and that other code reads or replaces through getCurrentPlaylist and
 * setCurrentPlaylist.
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

public class Audioplayer_1591323914_fe5df08982_PlaylistManager extends IntentService 
{
    /**
     * Preferences file written here only under PREFS_STATUS_KEY; readStatus and persistStatus must
     * use the same name, or status queries fall back to UNKNOWN.
     */
    private static final String PREFS_FILE_NAME = "com.quatefen.sadsongs.Audioplayer_1591323914_fe5df08982.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";        
    private static final String INTENT_ACTION_PREFIX = "com.quatefen.sadsongs.Audioplayer_1591323914_fe5df08982.PlaylistManager.";
    /**
     * Every request action and broadcast action starts with INTENT_ACTION_PREFIX, while the extras
     * below use a separate fixed prefix.
     */
    public static final String ACTION_LOAD          = INTENT_ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE          = INTENT_ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND        = INTENT_ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL        = INTENT_ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_FILENAME       = "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";
    /**
     * A long extra: when it is absent onHandleIntent uses one day, and 0 turns off the staleness
     * check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLIS = "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID    = "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS         = "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID   = "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID  = "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Outcome broadcasts, all sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this process get them.
     */
    public static final String ACTION_PLAYLIST_LOADED   = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";                                                                              
    public static final String ACTION_PLAYLIST_NOT_LOADED   = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED    = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR          = INTENT_ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request; nothing in this class clears it, so it stays true for the rest of
     * this service instance and later LOAD or EXPAND requests report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value given to setStatus; sendError and the NOT_LOADED broadcast report its
     * name, so a status must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance and can be handed in through
     * setCurrentPlaylist before an EXPAND or SAVE request.
     */
    private static Playlist currentPlaylist; 
    
    public Audioplayer_1591323914_fe5df08982_PlaylistManager()
    {
        super("Audioplayer_1591323914_fe5df08982_PlaylistManager");
    }
    
    /**
     * Builds a LOAD request with a max age of 0, which skips the staleness check in loadPlaylist,
     * so a stored playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591323914_fe5df08982_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, not found, unreadable, cancelled or failed. A
     * loader that is cancelled sets no status here, so the status stays LOADING; one that failed
     * without throwing sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            PlaylistStatus statusAfterError;
            try {
                // The time is taken before load, so the age compares the stored timestamp with the
                // moment loading began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With maxAgeMillis 86400000 and a timestamp 90000000 ms before now, ageMillis
                    // is 90000000, above the limit, so STALE is set and null returned; a timestamp
                    // in the future gives a negative age and is also treated as stale.
                    long ageMillis = now - loader.timestamp;
                    // A stored playlist older than maxAgeMillis is not used
                    if (maxAgeMillis > 0L && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent checks
                    // for cancellation and before currentPlaylist is replaced.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch(FileNotFoundException e) {
                statusAfterError = PlaylistStatus.NOT_FOUND;
            } catch(IOException e) {
                e.printStackTrace();
                statusAfterError = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(statusAfterError);
        }
        return playlist;
    }

    /**
     * Reads the status stored by setStatus and gives UNKNOWN when none has been stored;
     * Enum.valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) 
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE_NAME, ContextWrapper.MODE_PRIVATE);    
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix()
    {
        return INTENT_ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * Writes the playlist through a PlaylistLoader that wraps it. Success sets SAVED and
     * broadcasts PLAYLIST_SAVED, while a null playlist, a null or empty filename, or an
     * IOException sets ERROR_SAVING and sends an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);      
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
                // Returning here means the error steps below run only when save throws.
                return;
            } catch(IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);      
            sendError(filename, null);
        }
    }

    /**
     * Every status change goes through here, which keeps the volatile field and the stored copy in
     * step.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        persistStatus(PREFS_STATUS_KEY, status);
    }

    private void sendPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus status) 
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();          
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before a broadcast
                // about it is sent.
                editor.commit();
            }
        }
    }
            
    /**
     * Broadcasts ACTION_ERROR with the current status name. The filename and playlist id extras
     * are added only when non-null, so LOAD errors carry a filename and EXPAND errors carry a
     * playlist id.
     */
    private void sendError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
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

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) 
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as both loading and saving, so a caller waiting on either one also waits
     * during an expansion.
     */
    static boolean isLoading(ContextWrapper contextWrapper) 
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || 
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) 
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || 
                status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();            
        // IntentService calls onCreate before any onHandleIntent, so this manager is set before
        // any broadcast method needs it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        /* Don't cancel a save that is in progress when destroying the service */
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            // The loader is cancelled by setting its state directly; a loader that is neither
            // loading nor saving is left untouched.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // A running or pending expander is cancelled as well.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any check, so isLoading returns true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS,
                        86400000L);
                // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes priority over a result. Even if loadPlaylist returned a
                    // playlist, a set flag or a cancelled loader or expander reports
                    // CANCELLED_LOADING, and currentPlaylist is not replaced.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only after a successful load that was
                            // not cancelled, and the broadcast carries the new playlist's id.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // if the loader was cancelled without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored first, so isLoading, isSaving and isExpanding all return
                // true until a final status is set.
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static currentPlaylist; when none is set, the request
                // ends with ERROR_EXPANDING and an error that carries no id.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    // The source id is kept so error broadcasts name the playlist that was being
                    // expanded, not the result.
                    final String sourcePlaylistId = playlist.id;
                    // A missing resource id extra defaults to 0, which names no resource, so
                    // getStringArray throws Resources.NotFoundException; all four ids must be
                    // supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // saveAfter needs the flag and a filename that is not empty. With the flag set
                    // and a null filename this is still true, and savePlaylist then sets
                    // ERROR_SAVING.
                    final boolean saveAfter = (!("".equals(targetFilename)) && 
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Only the flag is checked before expanding; a cancel that arrives during
                    // expand is seen through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the source playlist's id and name and
                            // copies its title, author, description and genre before it builds
                            // tracks from the four arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.title = playlist.title;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.genre = playlist.genre;
                                expandedPlaylist = expander.expand(files, 
                                        titles, descriptions, trackTypes)
                                        .getResult();
                            }
                        }
                    }
                    // A cancelled expander reports CANCELLED_EXPANDING even if it produced a
                    // result, and currentPlaylist keeps the source playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, sourcePlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving comes last, so its SAVED or ERROR_SAVING status replaces
                        // EXPANDED, and its broadcast follows PLAYLIST_EXPANDED.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, targetFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, sourcePlaylistId);                    
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds; if that is null the request ends
                // with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);            
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent runs queued intents
            // one at a time and would not see it until the current request finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancel checks on the loader and
                // expander.
                stopSelf();
            }
        }        
        // The CANCEL intent is still passed to super, so it is queued and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


}
