/*
 * Loads, expands and saves a playlist on the IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL actions. Each step writes a PlaylistStatus both to a field and to private
 * SharedPreferences, so other components can poll it through the static status helpers without
 * reaching this instance. Results are reported through local broadcasts, and the playlist that
 * loaded or expanded is kept in the static currentPlaylist. CANCEL is handled in onStartCommand on
 * the main thread, which marks the running loader or builder cancelled while onHandleIntent is
 * still working.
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

public class AudioplayerPlaylistManager extends IntentService {

    /**
     * Static, so it outlives the service instance; set after a successful load or expand and read
     * by SAVE and EXPAND.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * updates these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Last loader or saver task; the main thread may mark it cancelled during a load.
     */
    private volatile Playlist.FileTask playlistLoader;

    private LocalBroadcastManager broadcastManager;

    private volatile Playlist.Builder playlistExpander;

    /**
     * Set only by a CANCEL intent in onStartCommand, then checked by the LOAD and EXPAND handlers.
     */
    private volatile boolean cancelled;

    public AudioplayerPlaylistManager() {
        super("Audioplayer_1591323022_5b4990eb10_PlaylistManager");
    }

    /**
     * Builds a LOAD intent whose max age is 0, and a non-positive max age accepts a saved playlist
     * of any age.
     */
    static Intent createLoadIntent(Context applicationContext, String fileName) {
        Intent intent = new Intent("com.quatefen.sadsongs.Audioplayer_1591323022_5b4990eb10.PlaylistManager.action.LOAD", null, applicationContext, AudioplayerPlaylistManager.class);
        intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist only when the task finished, did not fail and is young enough;
     * otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist logTag = null;
        playlistLoader = new Playlist.FileTask();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Example: with the LOAD default of 86,400,000 ms, a file stamped 90,000,000
                    // ms ago is STALE, and a negative age, from a timestamp ahead of the clock, is
                    // STALE too.
                    long age = currentTime - playlistLoader.timestamp;
                    // A non-positive max age accepts a playlist of any age
                    if (maxAgeMillisecs <= 0 || ((age >= 0) && (age <= maxAgeMillisecs))) {
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation.
                        logTag = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(logTag);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return logTag;
    }

    /**
     * Reads the persisted status, so callers need only a context; with no stored value the result
     * is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus logTag = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591323022_5b4990eb10.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus name.
                logTag = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return logTag;
    }

    public static String getPrefsName() {
        return "com.quatefen.sadsongs.Audioplayer_1591323022_5b4990eb10.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name ends as ERROR_SAVING with an error broadcast;
     * otherwise the status moves SAVING to SAVED with a PLAYLIST_SAVED broadcast, or to
     * ERROR_SAVING when save throws IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            boolean success = true;
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.FileTask(playlist);
            if (playlistLoader == null) {
                success = false;
            } else {
                try {
                    playlistLoader.save(this, fileName);
                } catch (IOException ex) {
                    success = false;
                    ex.printStackTrace();
                }
                if (!success) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                } else {
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                }
            }
        }
    }

    /**
     * Every status change is also persisted so the static helpers see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.quatefen.sadsongs.Audioplayer_1591323022_5b4990eb10.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent = intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the stored status is current before the next step runs.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = this.getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591323022_5b4990eb10.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers learn the failure from the current status name; the file name and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.quatefen.sadsongs.Audioplayer_1591323022_5b4990eb10.PlaylistManager.broadcast.ERROR");
        intent = intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they report the last step this service recorded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a pending or running load is marked
        // cancelled and a pending or running expansion is cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.FileTask.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.quatefen.sadsongs.Audioplayer_1591323022_5b4990eb10.PlaylistManager.action.LOAD"
                    .equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");
                // A LOAD intent without a max age gets one day, 1000*60*60*24 = 86,400,000 ms.
                long maxAgeMillisecs = intent.getLongExtra("com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 1000 * 60 * 60 * 24);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // A cancel from onStartCommand overrides the load result, even if a playlist
                    // was returned.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intent2 = new Intent();
                                intent2.setAction("com.quatefen.sadsongs.Audioplayer_1591323022_5b4990eb10.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intent2 = intent2.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = playlist;
                                intent2.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", fileName);
                                intent2.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(intent2);
                            }
                        } else {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.quatefen.sadsongs.Audioplayer_1591323022_5b4990eb10.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intent2.addCategory("android.intent.category.DEFAULT");
                            // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING, the last also when the task reported failure.
                            intent2.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.STATUS", status.name());
                            intent2.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", fileName);
                            broadcastManager.sendBroadcast(intent2);
                        }
                    }
                }
            } else if ("com.quatefen.sadsongs.Audioplayer_1591323022_5b4990eb10.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // EXPAND works on the current playlist; when there is none, the status ends as
                // ERROR_EXPANDING.
                Playlist original = currentPlaylist;
                if (original != null) {
                    String playlistId = original.id;
                    int filesResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFileName = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");
                    // A missing file name passes this test, because "".equals(null) is false, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(saveFileName) &&
                            intent.getBooleanExtra("com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder starts from the original id and name and carries over
                            // its metadata, properties, attributes and settings fields.
                            playlistExpander = new Playlist.Builder(original.id, original.name);
                            if (playlistExpander != null) {
                                // All four id extras default to 0, so the intent must give each as
                                // a string-array resource, or getStringArray throws.
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.metadata = original.metadata;
                                playlistExpander.properties = original.properties;
                                playlistExpander.attributes = original.attributes;
                                playlistExpander.settings = original.settings;
                                Playlist expanded = playlistExpander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                                playlist = expanded;
                            }
                        }
                    }
                    // A cancelled builder wins over a built result; a null result means the
                    // resources or builder were unavailable.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.quatefen.sadsongs.Audioplayer_1591323022_5b4990eb10.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent2 = intent2.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            intent2.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        // Saving runs only after the EXPANDED broadcast, so the status then moves
                        // on to SAVING and SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveFileName);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.quatefen.sadsongs.Audioplayer_1591323022_5b4990eb10.PlaylistManager.action.SAVE"
                    .equals(action)) {
                // SAVE stores the current playlist, and with none set savePlaylist turns SAVING
                // into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fileName);
            } else if ("com.quatefen.sadsongs.Audioplayer_1591323022_5b4990eb10.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.quatefen.sadsongs.Audioplayer_1591323022_5b4990eb10.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.FileTask.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
