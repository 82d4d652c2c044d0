/*
 * Background worker that loads, expands and saves a playlist one request at a time, and reports
 * each result by local broadcast. Callers start it with action intents, and createLoadIntent
 * builds the load intent. onHandleIntent runs on the IntentService worker thread and picks the
 * load, expand or save path. onStartCommand runs on the main thread and catches cancel requests,
 * flagging the loader or expander that is running. Each step writes a PlaylistStatus to a volatile
 * field and to private SharedPreferences, so static helpers such as isBusy can read progress from
 * any context. The static lastPlaylist carries results between requests: a load stores it, an
 * expand reads it as its source and replaces it, a save writes it out, and AudioService is told
 * after each successful load or expand.
 */
package com.quatefen.sadsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles one intent at a time on a single worker thread, so load, expand and save
 * never overlap within one service instance.
 */
public class Audioplayer_1591322755_ac0c0b11b2_PlaylistManager extends IntentService {
    
    /**
     * Last status set by setStatus. The error and not-loaded broadcasts copy it into EXTRA_STATUS,
     * and onDestroy reads it so that a save's loader is not marked cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander are kept in volatile fields so onStartCommand and onDestroy, on the
     * main thread, can cancel the job the worker thread is running. playlistLoader serves both
     * loading and saving.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel request in onStartCommand. It is checked after a load and before an expand.
     */
    private volatile boolean cancelled;
    
    /**
     * Request actions that onHandleIntent dispatches on.
     */
    private static final String ACTION_LOAD = "com.quatefen.sadsongs.Audioplayer_1591322755_ac0c0b11b2.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.quatefen.sadsongs.Audioplayer_1591322755_ac0c0b11b2.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.quatefen.sadsongs.Audioplayer_1591322755_ac0c0b11b2.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.quatefen.sadsongs.Audioplayer_1591322755_ac0c0b11b2.PlaylistManager.action.CANCEL";
    /**
     * Result actions sent through LocalBroadcastManager with the DEFAULT category.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.quatefen.sadsongs.Audioplayer_1591322755_ac0c0b11b2.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.quatefen.sadsongs.Audioplayer_1591322755_ac0c0b11b2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.quatefen.sadsongs.Audioplayer_1591322755_ac0c0b11b2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.quatefen.sadsongs.Audioplayer_1591322755_ac0c0b11b2.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.quatefen.sadsongs.Audioplayer_1591322755_ac0c0b11b2.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Returned as is by getPackagePrefix.
     */
    private static final String PACKAGE_PREFIX = "com.quatefen.sadsongs.Audioplayer_1591322755_ac0c0b11b2.PlaylistManager.";
    /**
     * Name of the private preferences file where saveStatus stores the status under STATUS_KEY.
     */
    private static final String PREFS_NAME = "com.quatefen.sadsongs.Audioplayer_1591322755_ac0c0b11b2.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    
    /**
     * Shared by all service instances and callers through the static accessors, with no
     * synchronization. A successful load or expand replaces it, and expand and save read it.
     */
    private static Playlist lastPlaylist;
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load built here accepts a
     * playlist of any age. An intent without the extra would get a one-day limit instead.
     */
    static Intent createLoadIntent(final Context context, final String aFilename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591322755_ac0c0b11b2_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, aFilename);
        // The cast stores the extra as a long; getLongExtra would ignore an int extra and fall
        // back to its default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }
    
    /**
     * Returns null when the load is cancelled, fails, is stale or finds no file; only a non-null
     * result sets FRESH. A cancelled or failed load sets ERROR_LOADING here; the caller replaces it
     * with CANCELLED_LOADING for a cancel.
     */
    private Playlist loadPlaylist(final String aFilename, long aMaxAgeMillisecs) {

        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }
        try {
            // The time is taken before the load starts, so age is measured from the start of the
            // request.
            long time = System.currentTimeMillis();
            playlistLoader.load(this, aFilename);
            if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // Example: with a limit of 5,000 ms, a start time of 10,000 and a stored timestamp of
            // 4,000, age is 6,000 and the result is STALE. A timestamp later than the start gives
            // a negative age, which is also STALE.
            long age = time - playlistLoader.timestamp;
            if (aMaxAgeMillisecs > 0 && (age < 0 || age > aMaxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = playlistLoader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified before the caller sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    /**
     * Reads the status written by saveStatus, so any component can see the worker's progress.
     * Missing preferences or a missing key give UNKNOWN. valueOf throws IllegalArgumentException
     * if the stored string matches no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String statusKey = STATUS_KEY;
        String statusStr = PlaylistStatus.UNKNOWN.name();
        if (sharedPreferences != null && sharedPreferences.contains(statusKey)) {
            statusStr = sharedPreferences.getString(statusKey, statusStr);
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }
    
    /**
     * Loading alone does not count as busy.
     */
    static boolean isBusy(final ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);
        boolean busy = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        return busy;
    }
    
    /**
     * EXPANDING counts as loading, along with LOADING.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);
        boolean loading = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        return loading;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);
        boolean expanding = (status == PlaylistStatus.EXPANDING);
        return expanding;
    }
    
    static Playlist getLastPlaylist() {
        
        return lastPlaylist;
    }
    
    static void setLastPlaylist(Playlist playlist) {
        
        lastPlaylist = playlist;
    }
    
    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }
    
    /**
     * A null playlist, or a null or empty filename, ends at once in ERROR_SAVING. Otherwise the
     * playlist is wrapped in a PlaylistLoader held in playlistLoader, where onDestroy can see it.
     * It is then saved, and PLAYLIST_SAVED or an error is broadcast.
     */
    private void savePlaylist(final Playlist aPlaylist, final String aFilename) {

        if (aPlaylist == null || aFilename == null || "".equals(aFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(aFilename, null);
            return;
        }
        Playlist playlist = aPlaylist;
        String filename = aFilename;
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * The field is what broadcasts report, and the stored value is what readStatus sees, so both
     * are updated together.
     */
    private void setStatus(final PlaylistStatus aStatus) {

        status = aStatus;
        saveStatus(STATUS_KEY, aStatus);
    }
    
    /**
     * The broadcast carries the current status name, so setStatus must run first for the receiver
     * to see the reason. Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String aFilename, final String aPlaylistId) {

        String action = ACTION_ERROR;
        String category = "android.intent.category.DEFAULT";
        String filename = aFilename;
        String playlistId = aPlaylistId;
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(category);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * commit writes synchronously on the worker thread, so the new value is stored before the
     * broadcast that follows it.
     */
    private void saveStatus(final String aKey, final PlaylistStatus aStatus) {

        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) {
            return;
        }
        editor.putString(aKey, aStatus.name());
        editor.commit();
    }
    
    private void broadcastPlaylistSaved(final String aFilename) {

        String action = ACTION_PLAYLIST_SAVED;
        String category = "android.intent.category.DEFAULT";
        String filename = aFilename;
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(category);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Every broadcast goes through broadcastManager, so it must be set here before any intent is
     * handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * The name is given to the IntentService worker thread.
     */
    public Audioplayer_1591322755_ac0c0b11b2_PlaylistManager() {

        super("Audioplayer_1591322755_ac0c0b11b2_PlaylistManager");
    }
    
    @Override
    public void onDestroy() {

        // A pending or running loader is cancelled unless a save is in progress. An expander that
        // is pending or running is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent aIntent) {

        if (aIntent == null) {
            return;
        }
        Intent intent = aIntent;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before validation, so readers see the request even when it fails
            // at once.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            
            // The one-day default applies only when the intent lacks the extra; createLoadIntent
            // always sets 0.
            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            String filename2 = filename;
            long maxAgeMilliSecs2 = maxAgeMilliSecs;
            Playlist playlist = loadPlaylist(filename2, maxAgeMilliSecs2);
            // A cancel replaces the ERROR_LOADING that loadPlaylist set with CANCELLED_LOADING,
            // and the error broadcast carries the filename.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename2, null);
                return;
            }
            String filename3 = filename2;
            // A null result covers STALE, NOT_FOUND and ERROR_LOADING, and the status extra tells
            // receivers which one it was.
            if (playlist == null) {
                String action2 = ACTION_PLAYLIST_NOT_LOADED;
                String category = "android.intent.category.DEFAULT";
                String filename4 = filename3;
                Intent intent2 = new Intent();
                intent2.setAction(action2);
                intent2.addCategory(category);
                intent2.putExtra(EXTRA_STATUS, status.name());
                intent2.putExtra(EXTRA_FILENAME, filename4);
                broadcastManager.sendBroadcast(intent2);
                return;
            }
            Playlist playlist2 = playlist;
            if (playlist != null) {
                String action3 = ACTION_PLAYLIST_LOADED;
                String category2 = "android.intent.category.DEFAULT";
                String filename5 = filename3;
                Playlist playlist3 = playlist2;
                Intent intent3 = new Intent();
                intent3.setAction(action3);
                intent3.addCategory(category2);
                // lastPlaylist is set before sending, so a receiver handling PLAYLIST_LOADED can
                // read it through getLastPlaylist.
                setLastPlaylist(playlist3);
                intent3.putExtra(EXTRA_FILENAME, filename5);
                intent3.putExtra(EXTRA_PLAYLIST_ID, playlist3.id);
                broadcastManager.sendBroadcast(intent3);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expand builds a new playlist from lastPlaylist. It keeps the source's id, name and
            // file fields and takes its tracks from four string-array resources named in the
            // intent.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist sourcePlaylist = lastPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Saved so every error broadcast below carries the source playlist's id.
            String expandedPlaylistId = sourcePlaylist.id;
            boolean saveAfterExpanding = false;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expansion needs the boolean flag. A null filename passes this test and
            // then fails in savePlaylist with ERROR_SAVING.
            if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                saveAfterExpanding = true;
            }
            Playlist playlist = null;
            // A cancel that arrived before this point stops the expansion before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else if (sourcePlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                    if (playlistExpander != null) {
                        // Each of the four ids must name a string-array resource; getStringArray
                        // throws Resources.NotFoundException for any id that does not, including
                        // the 0 default.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander expander = playlistExpander;
                        expander.fileName = sourcePlaylist.fileName;
                        expander.reversalPath = sourcePlaylist.reversalPath;
                        expander.asFileName = sourcePlaylist.asFileName;
                        expander.xtraMetaFileName = sourcePlaylist.xtraMetaFileName;
                        playlist = expander.setTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Cancellation is checked before the null result, so a cancel during the build is
            // reported as CANCELLED_EXPANDING, not ERROR_EXPANDING.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, expandedPlaylistId);
            } else if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, expandedPlaylistId);
            } else {
                // Order: notify AudioService, replace lastPlaylist, send PLAYLIST_EXPANDED, then
                // save if asked. A save sets SAVING and then SAVED or ERROR_SAVING, so the stored
                // status no longer reads EXPANDED.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                Playlist desc2 = playlist;
                if (playlist != null) {
                    
                    String playlistId = desc2.id;
                    String action4 = ACTION_PLAYLIST_EXPANDED;
                    String category3 = "android.intent.category.DEFAULT";
                    Playlist desc3 = desc2;
                    
                    Intent intent4 = new Intent();
                    intent4.setAction(action4);
                    intent4.addCategory(category3);
                    setLastPlaylist(desc3);
                    intent4.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                    broadcastManager.sendBroadcast(intent4);
                }
                if (saveAfterExpanding) {
                    savePlaylist(desc2, filename);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is stored before savePlaylist runs its own checks, which may replace it with
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }
    
    @Override
    public int onStartCommand(final Intent aIntent, final int aFlags, final int aStartId) {

        if (aIntent != null && ACTION_CANCEL.equals(aIntent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(aIntent, aFlags, aStartId);
    }
}
