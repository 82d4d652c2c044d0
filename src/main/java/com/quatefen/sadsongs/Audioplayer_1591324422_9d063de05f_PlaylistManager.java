/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one intent at a time,
 * keeping the result in the static currentPlaylist and reporting each outcome as a local
 * broadcast. Every step's status goes both into the volatile field and into SharedPreferences, so
 * the static isLoading, isSaving and readStatus can query it from other components without a
 * service instance. Cancel intents are acted on in onStartCommand on the main thread, which flags
 * the active loader or expander, and are then ignored when they reach onHandleIntent. An EXPAND
 * only works on a playlist already made current by a LOAD.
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

public class Audioplayer_1591324422_9d063de05f_PlaylistManager extends IntentService {
    /**
     * Broadcast actions are built from this prefix, while extras use EXTRA_PREFIX; getActionPrefix
     * exposes it so receivers can match actions.
     */
    private static final String ACTION_PREFIX = "com.quatefen.sadsongs.Audioplayer_1591324422_9d063de05f.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.quatefen.sadsongs.PlaylistManager.extra.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String ARG_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String ARG_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String ARG_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String ARG_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ARG_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String ARG_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String ARG_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String ARG_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String ARG_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Name of the SharedPreferences file holding the persisted status under KEY_STATUS.
     */
    private static final String KEY_STICKY_DATA = "com.quatefen.sadsongs.Audioplayer_1591324422_9d063de05f.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static so it outlives this service instance; LOAD and EXPAND replace it only on success, and
     * SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistLoader loader;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist, so any saved timestamp is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591324422_9d063de05f_PlaylistManager.class);
        intent.putExtra(ARG_FILENAME, filename);
        intent.putExtra(ARG_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1591324422_9d063de05f_PlaylistManager() {
        super("Audioplayer_1591324422_9d063de05f_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here because onHandleIntent runs intents one after another; a cancel queued
            // behind a running load would only be seen after that load ended.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = com.quatefen.sadsongs.Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still queued through super, which is why onHandleIntent must skip
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so destruction doesn't cut off a write; otherwise
        // an in-progress read or write is flagged cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null)
                if (loader.isReading() || loader.isWriting()) {
                    loader.state = com.quatefen.sadsongs.Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                return; // Cancelled via onStartCommand()
            } else {
                if (ACTION_LOAD.equals(action)) {
                    // Persisted first so isLoading reports true for the whole read.
                    setStatus(PlaylistStatus.LOADING);
                    String filename = intent.getStringExtra(ARG_FILENAME);
                    // The one-day default applies only when the extra is absent; createLoadIntent
                    // always sends 0.
                    long maxAgeMillis = intent.getLongExtra(ARG_MAX_AGE_MILLISECS, 86400000L); // one day
                    Playlist playlist = null;

                    if (filename != null && !"".equals(filename)) {
                        playlist = loadPlaylist(filename, maxAgeMillis);
                        // Cancellation wins over the result: currentPlaylist isn't replaced, even
                        // though loadPlaylist may already have called
                        // AudioService.onPlaylistLoaded.
                        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        } else {
                            if (playlist != null) {
                                if (playlist != null) {
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    currentPlaylist = playlist;
                                    broadcastIntent.putExtra(ARG_FILENAME, filename);
                                    // Only the id travels in the broadcast; receivers fetch the
                                    // object through getCurrentPlaylist.
                                    broadcastIntent.putExtra(ARG_PLAYLIST_ID, playlist.id);
                                    broadcaster.sendBroadcast(broadcastIntent);
                                }
                            } else {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Carries whatever loadPlaylist left: STALE, NOT_FOUND or
                                // ERROR_LOADING.
                                broadcastIntent.putExtra(ARG_STATUS, status.name());
                                broadcastIntent.putExtra(ARG_FILENAME, filename);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                    }
                } else if (ACTION_EXPAND.equals(action)) {
                    // EXPANDING counts as both loading and saving in the static queries.
                    setStatus(PlaylistStatus.EXPANDING);

                    // Local snapshot that shadows the static field for the rest of this branch.
                    Playlist currentPlaylist = Audioplayer_1591324422_9d063de05f_PlaylistManager.currentPlaylist;
                    Playlist expandedPlaylist = null;
                    String playlistId;
                    if (currentPlaylist != null) {
                        playlistId = currentPlaylist.id;
                        boolean saveAfterExpanding;

                        // Missing ids default to 0; getStringArray throws
                        // Resources.NotFoundException for an id that doesn't exist, and nothing
                        // here catches it.
                        int filesResId = intent.getIntExtra(ARG_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(ARG_TITLES_RES_ID, 0);
                        int descriptionsResId = intent.getIntExtra(ARG_DESCRIPTIONS_RES_ID, 0);
                        int trackTypesResId = intent.getIntExtra(ARG_TRACK_TYPES_RES_ID, 0);
                        String filename = intent.getStringExtra(ARG_FILENAME);
                        // A null filename passes the empty check ("".equals(null) is false), so
                        // with the flag set, savePlaylist is called and reports ERROR_SAVING.
                        saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(ARG_SAVE_AFTER_EXPANDING, false);

                        // This only sees a cancel that arrived before expansion began; one
                        // arriving during expand is caught through expander.isCancelled below.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, currentPlaylist.id);
                            return;
                        } else {

                            if (currentPlaylist != null) {
                                Resources res = getResources();

                                if (res != null) {
                                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                                    if (expander != null) {
                                        String[] filenames = res.getStringArray(filesResId);
                                        String[] titles = res.getStringArray(titlesResId);
                                        String[] descriptions = res.getStringArray(descriptionsResId);
                                        String[] trackTypes = res.getStringArray(trackTypesResId);

                                        // Metadata not passed to the constructor is copied across
                                        // so the expanded playlist keeps it.
                                        expander.description = currentPlaylist.description;
                                        expander.author = currentPlaylist.author;
                                        expander.category = currentPlaylist.category;
                                        expander.version = currentPlaylist.version;

                                        expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                                    }
                                }
                            }
                        }

                        if (expander != null) {
                            if (expander.isCancelled()) {
                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                broadcastError(null, playlistId);
                                return;
                            }
                        }

                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before currentPlaylist is replaced and the
                            // broadcast goes out.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audioplayer_1591324422_9d063de05f_PlaylistManager.currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(ARG_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }

                            // Saving runs in the same intent, so status moves EXPANDED, SAVING,
                            // then SAVED or ERROR_SAVING, and a second broadcast follows.
                            if (saveAfterExpanding)
                                savePlaylist(expandedPlaylist, filename);
                            return;
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                    } else {
                        // No current playlist means nothing to expand, so the error carries
                        // neither filename nor id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                } else if (ACTION_SAVE.equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    // Saves the static currentPlaylist; a null playlist or a null or empty
                    // filename ends in ERROR_SAVING.
                    savePlaylist(currentPlaylist, intent.getStringExtra(ARG_FILENAME));
                }
            }
        }
    }

    /**
     * Reads the persisted status, so it works from any component holding a ContextWrapper.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = readStatus(wrapper);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = readStatus(wrapper);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * UNKNOWN is returned when the key was never written.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(KEY_STICKY_DATA, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS)) {
            String statusName = sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // Stored values come only from writeStatus via name(), so valueOf maps them back to
            // the same constant.
            playlistStatus = PlaylistStatus.valueOf(statusName);
        }

        return playlistStatus;
    }

    /**
     * Returns the playlist only when it is fresh enough; otherwise returns null and leaves STALE,
     * NOT_FOUND or ERROR_LOADING in status. Example: maxAgeMillis 86400000 and a timestamp two
     * days old gives an age of 172800000, which is over the limit, so the result is STALE and
     * null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Captured before open, so time spent opening doesn't count toward the age.
                long now = System.currentTimeMillis();

                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age, from a timestamp later than now, is treated as stale unless
                    // the age check is disabled.
                    if (maxAgeMillis <= 0L || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    playlist = null;
                    if (loader.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                playlist = null;
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // All three checks run before any loader is created.
        boolean errorOccurred = (playlist == null || filename == null || "".equals(filename));

        if (!errorOccurred) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field, so cancel and onDestroy act on this writer, though
            // onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    // SAVED is stored before the broadcast, so receivers that call readStatus see
                    // it.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    errorOccurred = true;
                }
            }
        }

        if (errorOccurred) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reports the current status field, so each caller sets the failure status before calling
     * here.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(ARG_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(ARG_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(ARG_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(ARG_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Keeps the field and the persisted copy in step; commit writes synchronously on the calling
     * thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(KEY_STICKY_DATA, this.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
