/*
 * Runs playlist loading, expansion and saving one request at a time on a background worker, and
 * reports each outcome with a local broadcast. The loaded or expanded playlist is kept in a static
 * field, so EXPAND and SAVE act on whatever an earlier LOAD or EXPAND left there. Each status
 * change is also written to SharedPreferences, which lets other components query progress through
 * the static helpers without binding to the service. CANCEL is handled in onStartCommand on the
 * main thread, so it can raise flags that the running request checks.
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

public class Audioplayer_1591324617_11a2581cae_PlaylistManager extends IntentService {

    /**
     * Shared by every instance in the process and kept after the service is destroyed. LOAD and
     * EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, which is why it
     * is volatile. Only onStartCommand ever sets it.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds the builder used by the latest EXPAND, so that onStartCommand and onDestroy can cancel
     * it while tracks are being added.
     */
    private volatile Playlist.Builder playlistBuilder;
    /**
     * Holds the file object used by the latest load or save, so that cancellation can mark its
     * state from another thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * Latest status, set only through setStatus. broadcastError and the NOT_LOADED broadcast send
     * its name in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static final String PREFIX = "com.quatefen.sadsongs.Audioplayer_1591324617_11a2581cae.PlaylistManager.";

    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL" ;
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND" ;
    public static final String ACTION_SAVE   = PREFIX + "action.SAVE" ;
    public static final String ACTION_LOAD   = PREFIX + "action.LOAD" ;

    public static final String BROADCAST_PREFIX = PREFIX + "broadcast." ;

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED" ;
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED" ;
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED" ;
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED" ;
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_STATUS = "com.quatefen.sadsongs.PlaylistManager.extra.STATUS" ;
    public static final String EXTRA_FILENAME = "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME" ;
    public static final String EXTRA_PLAYLIST_ID = "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID" ;
    public static final String EXTRA_FILES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID" ;
    public static final String EXTRA_TITLES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID" ;
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID" ;
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID" ;
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING" ;
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS" ;

    /*package*/ static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591324617_11a2581cae_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The name passed to super is used for the worker thread.
     */
    public Audioplayer_1591324617_11a2581cae_PlaylistManager() {
        super("Audioplayer_1591324617_11a2581cae_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here so it exists before onHandleIntent sends any broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile!=null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Stopping leads to onDestroy, which cancels the builder again if it is still
                // active.
                stopSelf();
            }
        }
        // CANCEL intents still go to the queue, and onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The file state is left alone while saving, so onDestroy marks only a load, or a write
        // made outside a SAVING status, as cancelled.
        if (status!=PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        if (playlistBuilder != null && (playlistBuilder.isStarted() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action;
        String filename;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                int MILLISECS_IN_A_DAY = 24 * 60 * 60 * 1000 ;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing. createLoadIntent
                // always supplies 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,MILLISECS_IN_A_DAY);
                // A missing or empty name fails at once. broadcastError leaves out a null filename
                // extra.
                if (filename == null || "".equals(filename)) {
                    /* Filename is either not given or is blank */
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                } else {
                    // It will call setStatus()
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns, whatever its result. Any of
                    // the three flags turns the outcome into CANCELLED_LOADING, even if a playlist
                    // was read.
                    if (cancelled
                        || (playlistFile != null && playlistFile.isCancelled())
                        || (playlistBuilder !=null && playlistBuilder.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    } else {
                        // A null result carries the status that loadPlaylist set, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell why.
                        if (playlist == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS,status.name());
                            broadcast.putExtra(EXTRA_FILENAME,filename);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast, so
                                // receivers that call getCurrentPlaylist already see the new one.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME,filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a local snapshot, so the rest of this branch works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                Playlist parentPlaylist = currentPlaylist;
                if (parentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                } else {

                    String playlistId = parentPlaylist.id ;
                    int filesResId=0,titlesResId=0,
                            descriptionsResId=0,trackTypesResId=0;
                    // All four ids must name string-array resources. getStringArray throws
                    // Resources.NotFoundException otherwise, including for the default 0, and
                    // nothing here catches it.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    boolean saveAfterExpanding = false;
                    // A null filename passes this check. savePlaylist then rejects it with
                    // ERROR_SAVING after the expansion has been broadcast.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentPlaylist.id);
                        return;
                    } else if (parentPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Stored in the field before addTracks so that a CANCEL arriving
                            // during the build can reach it. The parent's metadata is copied over,
                            // and only the tracks come from resources.
                            playlistBuilder = new Playlist.Builder(parentPlaylist.id, parentPlaylist.title);
                            if (playlistBuilder != null) {
                                String files[] = r.getStringArray(filesResId);
                                String titles[] = r.getStringArray(titlesResId);
                                String descriptions[] = r.getStringArray(descriptionsResId);
                                String trackTypes[] = r.getStringArray(trackTypesResId);
                                playlistBuilder.description = parentPlaylist.description;
                                playlistBuilder.author = parentPlaylist.author;
                                playlistBuilder.artwork = parentPlaylist.artwork;
                                playlistBuilder.copyright = parentPlaylist.copyright;
                                expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The builder's own cancelled flag decides here. The service-level cancelled
                    // flag was checked only before the build started.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist before the shared field is
                            // replaced and before the broadcast is sent.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // The status then moves from EXPANDED to SAVING, and on to SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {
                                // It will call setStatus()
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // It will call setStatus()
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough. Otherwise it returns null,
     * and the status says why. Example: with a maxAgeMillis of 86,400,000 and a file saved two
     * days ago, diff is 172,800,000, so the status is STALE and nothing is read.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
        Playlist newPlaylist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before load, so the time spent reading the file does not count toward the
                // file's age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled load that did not fail leaves the status at LOADING. The caller then
                // detects the cancellation itself.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long diff = now - playlistFile.savedAt;
                    // A negative diff means savedAt lies after now, and such a file is also
                    // treated as stale. With maxAgeMillis of 0 or less, the file is always read.
                    if (maxAgeMillis>0L && (diff<0L || diff>maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Rejects a null playlist and a null or empty filename before touching the file system. The
     * new PlaylistFile replaces the field, so cancellation reaches this save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist==null || filename ==null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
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
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS",status);
    }

    /**
     * The status name is always sent. The filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS,status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME,filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME,filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        // This preferences name must match the one in readStatus, or status queries would always
        // return UNKNOWN.
        SharedPreferences sp = getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591324617_11a2581cae.PlaylistManager",Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until the service has written a status at least once.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591324617_11a2581cae.PlaylistManager",Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sp.getString("STATUS", status.name()));
            }
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as well, because an expansion can end in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getPrefix() {
        return PREFIX;
    }
}
