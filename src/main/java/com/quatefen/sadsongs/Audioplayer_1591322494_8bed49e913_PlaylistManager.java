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

/**
 * The PlaylistManager service loads playlists from local files, expands the current playlist
 * with tracks taken from string array resources, and saves playlists to local files (see
 * {@link #onHandleIntent}).
 *
 * The PlaylistManager supports the following intent actions:
 *
 * <ul>
 *     <li>{@link #LOAD_PLAYLIST}: Loads a playlist from local storage.</li>
 *     <li>{@link #SAVE_PLAYLIST}: Saves the current playlist to local storage.</li>
 *     <li>{@link #EXPAND_PLAYLIST}: Adds tracks to the current playlist and optionally saves
 *         the result.</li>
 *     <li>{@link #CANCEL_PLAYLIST}: Cancels expanding, loading, or saving the playlist, and
 *         stops the PlaylistManager service.</li>
 * </ul>
 *
 * To communicate loading, saving, expansion success, and various errors, the PlaylistManager
 * relies on local broadcasts:
 *
 *     <ul>
 *       <li>{@link #PLAYLIST_LOADED}: A playlist was loaded from local storage.</li>
 *       <li>{@link #PLAYLIST_NOT_LOADED}: No playlist could be loaded from local storage.</li>
 *       <li>{@link #PLAYLIST_SAVED}: A playlist was saved to local storage.</li>
 *       <li>{@link #PLAYLIST_EXPANDED}: The current playlist was expanded.</li>
 *       <li>{@link #ERROR}: An error occurred during expansion, loading, or saving, or the
 *         operation was cancelled.</li>
 *     </ul>
 *
 * The current status is persisted in the shared preferences, so that it can be queried with
 * {@link #isExpanding}, {@link #isLoading} and {@link #isSaving}.
 */
public class Audioplayer_1591322494_8bed49e913_PlaylistManager extends IntentService {

    // Sends the results to local receivers
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile because onStartCommand (UI thread) and onDestroy cancel these while onHandleIntent
     * uses them on the background thread. The loader field is reused for both loading and saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Written on the background thread and read in onDestroy, so it is volatile. setStatus keeps
     * it equal to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only in onStartCommand and never cleared. Once a cancel arrives, every later load or
     * expand handled by this instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    public Audioplayer_1591322494_8bed49e913_PlaylistManager() {
        super(Audioplayer_1591322494_8bed49e913_PlaylistManager.class.getSimpleName());
    }

    /**
     * Prefix for actions and broadcasts only. Extras use EXTRA_PREFIX, which is a different
     * string, so receivers must read extras through those constants.
     */
    private static final String PACKAGE_PREFIX
            = "com.quatefen.sadsongs.Audioplayer_1591322494_8bed49e913.PlaylistManager.";

    // Name of the shared preferences that hold the persisted status
    private static final String PREFERENCES_NAME
            = "com.quatefen.sadsongs.Audioplayer_1591322494_8bed49e913.PlaylistManager";

    // Key of the persisted status in the shared preferences
    private static final String STATUS_KEY = "STATUS";

    // The playlist that was last loaded, expanded or set
    private static Playlist currentPlaylist;

    private static final String LOAD_PLAYLIST = PACKAGE_PREFIX + "action.LOAD";

    private static final String EXTRA_PREFIX = "com.quatefen.sadsongs.PlaylistManager.extra.";
    /**
     * The extra that specifies the file to load the playlist from or to save it to
     */
    private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
    
    /**
     * The extra for LOAD_PLAYLIST intents that specifies the maximum age of the playlist file in
     * milliseconds; a value of zero or less accepts a file of any age.
     */
    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // Indicates that the playlist loaded successfully
    private static final String PLAYLIST_LOADED
            = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Carries FILENAME.
     */
    private static final String PLAYLIST_SAVED
            = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Always carries STATUS. It carries FILENAME and PLAYLIST_ID only when they are non-null.
     */
    private static final String ERROR
            = PACKAGE_PREFIX + "broadcast.ERROR";

    // Indicates that the playlist could not be loaded
    private static final String PLAYLIST_NOT_LOADED
            = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    // Identifier for the action that expands the playlist to add tracks to it
    private static final String EXPAND_PLAYLIST = PACKAGE_PREFIX + "action.EXPAND";

    /**
     * Saves currentPlaylist to the file named by FILENAME.
     */
    private static final String SAVE_PLAYLIST = PACKAGE_PREFIX + "action.SAVE";

    /**
     * Carries PLAYLIST_ID but never FILENAME, even when the playlist is saved afterwards.
     */
    private static final String PLAYLIST_EXPANDED
            = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Handled in onStartCommand. It still reaches onHandleIntent, where it does nothing.
     */
    private static final String CANCEL_PLAYLIST = PACKAGE_PREFIX + "action.CANCEL";

    // The extra that specifies the Playlist's id
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * The extra that carries the name of the status with ERROR and PLAYLIST_NOT_LOADED
     * broadcasts.
     */
    private static final String STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Defaults to false. An empty FILENAME disables saving. A missing FILENAME does not, and
     * savePlaylist then reports ERROR_SAVING.
     */
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * The four resource extras default to 0, and getStringArray throws for an id that does not
     * exist. Expand intents must supply all four.
     */
    private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    
    private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    /**
     * Creates an intent that loads a playlist from the given file, whatever the age of the file.
     * @param playlistFilename the playlist filename to load the playlist from
     * @return the created intent
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent loadIntent = new Intent(LOAD_PLAYLIST, null,
                context,
                Audioplayer_1591322494_8bed49e913_PlaylistManager.class);
        
        loadIntent.putExtra(FILENAME, playlistFilename);
        
        // Zero overrides the one-day default applied in onHandleIntent, so a file of any age is
        // accepted.
        loadIntent.putExtra(MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Loads the specified playlist file, but only if the file is younger than the specified
     * maximum age
     * @param filename the name of the playlist file
     * @param maxAgeMillisecs the maximum age in milliseconds for this playlist file, or zero or
     *                        less to accept a file of any age
     * @return the loaded playlist or null if a playlist load error occurred (including
     * playlist staleness)
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillisecs) {
        // Stays null when the file is stale, missing or unreadable, or when the header read is
        // cancelled or fails. A cancel leaves the status as the caller set it.
        Playlist result = null;
        // Kept in a field so onStartCommand and onDestroy can mark it cancelled while it reads.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before the header is read, so the time spent reading does not count toward
                // the file's age.
                long currentTimeMillisecs = System.currentTimeMillis();
                loader.readHeader(this, filename);

                if (!loader.isCancelled()
                        && !loader.hasFailed()) {
                    // For example, with the default maximum of 86400000 and a file written two
                    // hours ago, the age is 7200000 and the file is loaded.
                    long ageMillisecs
                            = currentTimeMillisecs
                            - loader.timestamp;

                    // Reject files that are too old or dated in the future
                    if ((maxAgeMillisecs > 0)
                            && (ageMillisecs < 0
                                || ageMillisecs > maxAgeMillisecs)) {
                        // result stays null, so the caller sends PLAYLIST_NOT_LOADED with STATUS
                        // set to STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // This does not change currentPlaylist. The caller's broadcastPlaylist
                        // does that.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the one below.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException sce) {
                sce.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return result;
    }

    // Read this status field from persistent storage as needed from other threads.
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        // Returned when nothing has been persisted yet. valueOf throws for a name that is not a
        // PlaylistStatus, but persistStatus only ever stores name().
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = wrapper.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            if (sharedPrefs.contains(STATUS_KEY)) {
                result 
                        = PlaylistStatus.valueOf(
                                sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return result;
    }

    /**
     * Returns true if the PlaylistManager is currently expanding a playlist.
     * @param wrapper the wrapper object that provides access to the currently set status
     * @return true if a playlist is currently being expanded, or false otherwise
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        // This reads the persisted value rather than the field, so it works from components that
        // do not hold this service instance.
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns true if the PlaylistManager is currently loading or expanding a playlist.
     * @param wrapper the wrapper object that provides access to the currently set status
     * @return true if a playlist is currently being loaded or expanded, or false otherwise
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        
        // EXPANDING counts as loading and saving because an expand may end in a save.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the PlaylistManager is currently saving or expanding a playlist.
     * @param wrapper the wrapper object that provides access to the currently set status
     * @return true if a playlist is currently being saved or expanded, or false otherwise
     */
    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the current playlist.
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        // Static and shared by all instances. broadcastPlaylist replaces it on the background
        // thread.
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist the playlist to use from now on
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /*
     * Saves the playlist to a file for later restoration.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input is reported as ERROR_SAVING. The error broadcast then carries no
        // FILENAME when filename is null.
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the loader field so a cancel can reach the writer. onDestroy skips
            // cancelling it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Broadcasts read the status field, so this must run before broadcastError or the STATUS extra
     * is stale.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(STATUS_KEY, status);
    }

    // Performed from the background thread
    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        
        localIntent.setAction(PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        localIntent.putExtra(FILENAME, filename);

        localBroadcastManager.sendBroadcast(localIntent);
    }

    // Stores the status so that other components can read it
    private void persistStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPrefs
                = getSharedPreferences(
                        PREFERENCES_NAME,
                        Context.MODE_PRIVATE);
        
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so readStatus in other components sees the new
                // status before the following broadcast is sent.
                editor.commit();
            }
        }
    }

    // Performed from the background thread
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();

        localIntent.setAction(ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Relies on setStatus having run just before.
        localIntent.putExtra(STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        
        localBroadcastManager.sendBroadcast(localIntent);
    }
    
    // Makes the given playlist the current one and announces it
    private void broadcastPlaylist(String action,
                                   String filename,
                                   Playlist playlist) {
        Intent localIntent = new Intent();

        localIntent.setAction(action);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Also replaces currentPlaylist as a side effect. Both callers pass a non-null playlist.
        currentPlaylist = playlist;
        if (filename != null) {
            localIntent.putExtra(FILENAME, filename);
        }
        
        if (playlist != null) {
            localIntent.putExtra(
                    PLAYLIST_ID,
                    playlist.id);
        }

        localBroadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All broadcasts go through this instance, so it must be set before any intent is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /*
         * If the app just saves the playlist, it should quietly finish the transaction
         * and exit.
         */
        if (status != PlaylistStatus.SAVING) {
            // A save in progress is allowed to finish. Only loads and saves started while the
            // status is not SAVING are marked cancelled.
            if (loader != null) {
                if (loader.isLoading()
                        || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        // The expander is cancelled regardless of the status.
        if (expander != null) {
            if (expander.isPending()
                    || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    public static String getActionPrefix() {
        return PACKAGE_PREFIX;
    }

    /*
     * Performed from the background thread. This is where a playlist is loaded, expanded or
     * saved, depending on the intent action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD_PLAYLIST.equals(action)) {
                // Set before the extras are read, so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(FILENAME);
                // Defaults to one day
                long maxPickableAgeMillisecs
                        = intent.getLongExtra(
                                MAX_AGE_MILLISECS,
                                86400000L);
                
                if (filename != null
                        && !"".equals(filename)) {
                    Playlist resultPlaylist
                            = loadPlaylist(filename, maxPickableAgeMillisecs);

                    // Cancellation takes precedence over a loaded result. The expander check also
                    // covers an expander left over from an earlier expand in this instance.
                    if (cancelled
                            || (loader != null
                                    && loader.isCancelled())
                            || (expander != null
                                    && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (resultPlaylist != null) {
                        if (resultPlaylist != null) {
                            broadcastPlaylist(
                                    PLAYLIST_LOADED,
                                    filename,
                                    resultPlaylist);
                        }
                    } else {
                        // STATUS is NOT_FOUND, STALE or ERROR_LOADING.
                        Intent localIntent = new Intent();

                        localIntent.setAction(PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        localIntent.putExtra(STATUS, status.name());
                        localIntent.putExtra(FILENAME, filename);

                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    // A missing or empty FILENAME is reported as ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_PLAYLIST.equals(action)) {
                // While the status is EXPANDING, isLoading and isSaving also return true.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = currentPlaylist;
                
                if (oldPlaylist != null) {
                    // Captured up front so every error broadcast for this expand carries the old
                    // playlist's id.
                    String oldPlaylistId = oldPlaylist.id;
                    Playlist resultPlaylist = null;

                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    
                    String filename = intent.getStringExtra(FILENAME);
                    boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(
                                    SAVE_AFTER_EXPANDING,
                                    false));

                    /*
                     * The critical check below is whether the thread should be cancelled.
                     */
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        
                        if (resources != null) {
                            /*
                             * Build the expanded playlist from the given playlist and the tracks
                             * listed in the string array resources.
                             */
                            expander
                                    = new Playlist.PlaylistExpander(oldPlaylist.id,
                                            oldPlaylist.title);
                            
                            if (expander != null) {
                                // Read in this order, but addTracks takes them as files, titles,
                                // descriptions, trackTypes.
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);

                                // These fields are not passed to the constructor, so they are
                                // copied from the old playlist here.
                                expander.creator
                                        = oldPlaylist.creator;
                                expander.image
                                        = oldPlaylist.image;
                                expander.annotation
                                        = oldPlaylist.annotation;
                                expander.info
                                        = oldPlaylist.info;

                                resultPlaylist
                                        = expander.addTracks(files, titles, descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }

                    /*
                     * A cancel request takes precedence over the result of the expansion.
                     */
                    if (expander != null
                            && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null /* filename */, oldPlaylistId);
                    } else if (resultPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. The next call then makes
                        // it current.
                        AudioService.onPlaylistExpanded(resultPlaylist);
                        if (resultPlaylist != null) {
                            broadcastPlaylist(
                                    PLAYLIST_EXPANDED,
                                    null,
                                    resultPlaylist);
                        }
                        // Runs after the expanded broadcast, so PLAYLIST_SAVED or ERROR follows
                        // PLAYLIST_EXPANDED. The status then moves on from EXPANDED to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(resultPlaylist, filename);
                        }
                    } else {
                        /*
                         * The expansion produced no playlist.
                         */
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    /*
                     * There is no current playlist to expand.
                     */
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_PLAYLIST.equals(action)) {
                // While the status is SAVING, onDestroy lets the write complete.
                setStatus(PlaylistStatus.SAVING);
                
                String filename
                        = intent.getStringExtra(FILENAME);
                /*
                 * Saves the current playlist.
                 */
                savePlaylist(currentPlaylist, filename);
            } else if (CANCEL_PLAYLIST.equals(action)) {
                /*
                  Nothing to do here: cancel requests are handled in onStartCommand, so that
                  they take effect even while the service is busy with another intent.
                 */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        /*
          Only the cancel request needs priority attention. If we get a cancellation request,
          we immediately set the cancelled flag, cancel the loader or expander, if any, and
          stop the service.

          This code runs from the UI thread.
          */
        if (intent != null
                && CANCEL_PLAYLIST.equals(intent.getAction())) {
            // Set first, so onHandleIntent sees the cancel even if no loader or expander exists
            // yet.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        /*
         * Intents are queued for onHandleIntent, which runs on the background thread.
         */

        return super.onStartCommand(intent, flags, startId);
    }
}
