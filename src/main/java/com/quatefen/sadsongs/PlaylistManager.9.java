/*
 * Background service that loads, expands and saves a playlist file, handling one queued intent at
 * a time on the IntentService worker thread and reporting each outcome through local broadcasts
 * that carry the filename, playlist id or status name. Each step records a PlaylistStatus both in
 * a volatile field and in private shared preferences, so other components can check progress
 * through the static readStatus, isLoading, isSaving and isExpanding without binding to the
 * service. The last loaded or expanded playlist is held in a static field that ACTION_EXPAND and
 * ACTION_SAVE work from, so one of them finds nothing until a load or expand has succeeded.
 * Cancellation arrives through onStartCommand on the main thread and flags the running loader or
 * expander.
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

public class PlaylistManager extends IntentService {
  private static final String ACTION_PREFIX = "com.quatefen.sadsongs.Audioplayer_1591324363_ae1399f00e.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.quatefen.sadsongs.PlaylistManager.";
  /**
   * Request actions; ACTION_CANCEL is acted on when it is delivered rather than in queue order.
   */
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  /**
   * Result actions, sent through LocalBroadcastManager, so only receivers in this app's process
   * get them.
   */
  public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
  /**
   * Extra keys shared by request intents and result broadcasts; EXTRA_STATUS carries a
   * PlaylistStatus name.
   */
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String PREFS_NAME = "com.quatefen.sadsongs.Audioplayer_1591324363_ae1399f00e.PlaylistManager";
  private static final String PREFS_STATUS = "STATUS";

  /**
   * Written on the worker thread and read in onDestroy on the main thread, so it is volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set on the main thread by a cancel request and polled by the worker in onHandleIntent.
   */
  private volatile boolean cancelled;
  /**
   * The loader and expander are kept here so onStartCommand and onDestroy, on the main thread, can
   * flag the one the worker is using.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;

  /**
   * Static so it outlives each service instance; a later intent served by a new instance still
   * finds it.
   */
  private static Playlist currentPlaylist;

  public PlaylistManager() {
    super("Audioplayer_1591324363_ae1399f00e_PlaylistManager");
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent loadIntent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
    // loaded; without this extra, onHandleIntent would apply a one-day default.
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
  }

  /**
   * Tries to load the playlist from a local file.  If the playlist is too old or there is a problem loading the
   * file, the playlist will not be returned and the status will be set according to the error condition.
   * 
   * @param filename The name of the local file containing the playlist entries.
   * @param maxAgeMillisecs The maximum allowed age of the file.  If it's older, don't load it.
   * @return A Playlist containing the entries defined in the file, or null if there were errors
   * loading the file. 
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before reading, so a slow read does not add to the measured age.
        long now = System.currentTimeMillis();
        loader.read(this, filename);
        if (! (loader.isCancelled() || loader.hasError())) {
          long ageMillisecs = now - loader.timestamp;
          // Example: with a limit of 86,400,000 ms, a file stamped two days ago has an age of
          // 172,800,000 and is STALE; a timestamp ahead of the clock gives a negative age and is
          // also rejected.
          if (maxAgeMillisecs > 0L) {
            if (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs) {
              setStatus(PlaylistStatus.STALE);
              return playlist;
            }
          }
          playlist = loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
          AudioService.notifyPlaylistLoaded(playlist);
        } else if (loader.hasError()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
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
   * Gets the last status code assigned to the playlist manager.
   * 
   * @param contextWrapper A context in which shared preferences can be retrieved.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // With no stored value, as before any request has run, the result is UNKNOWN.
    if (prefs != null && prefs.contains(PREFS_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static Playlist getCurrentPlaylist() {
    return PlaylistManager.currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * @param contextWrapper A context through which the status of the playlist manager can be retrieved.
   * @return True if the playlist is being expanded; False otherwise.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * @param contextWrapper A context through which the status of the playlist manager can be retrieved.
   * @return True if the playlist is being loaded or expanded; False otherwise.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    // EXPANDING counts as both loading and saving, since an expand can end with a save.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * @param contextWrapper A context through which the status of the playlist manager can be retrieved.
   * @return True if the playlist is being saved or expanded; False otherwise.
   */
  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // IntentService runs intents one after another, so a cancel queued behind the running job
      // would come too late; it is handled here on the main thread as soon as it is delivered.
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The cancel intent is still passed on, so it is queued and later reaches onHandleIntent,
    // which ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    
    // Cancel any existing work.
    if (status != PlaylistStatus.SAVING) {
      // While the status is SAVING the loader is not flagged, so a save that is still writing is
      // left to run.
      if (loader != null) {
        if (loader.isReading() || loader.isWriting()) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The one-day default of 86,400,000 ms applies only when the extra is absent;
        // createLoadIntent always sets 0.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);
        // A null or empty filename is reported as ERROR_LOADING without any read being attempted.
        if (filename != null && ! "".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Any cancel flag wins over the load result, so a playlist read before the cancel is
          // dropped and never made current.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlist != null) {
              if (playlist != null) {
                Intent loadIntent = new Intent();
                loadIntent.setAction(PLAYLIST_LOADED);
                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                loadIntent.putExtra(EXTRA_FILENAME, filename);
                loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loadIntent);
              }
            } else {
              // A null playlist without a cancel means STALE, NOT_FOUND or ERROR_LOADING, and that
              // status name is sent in EXTRA_STATUS.
              Intent loadIntent = new Intent();
              loadIntent.setAction(PLAYLIST_NOT_LOADED);
              loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
              loadIntent.putExtra(EXTRA_STATUS, status.name());
              loadIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(loadIntent);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // This local name hides the static field, which is why the static field is assigned
        // through the class name further down.
        Playlist currentPlaylist = getCurrentPlaylist();
        if (currentPlaylist != null) {
          String currentPlaylistId = currentPlaylist.id;
          // Each extra gives the resource id of a string array, and addTracks reads the four
          // arrays together; a missing extra gives id 0.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A save follows only when it was requested and the filename is not empty; a null
          // filename still passes this test and is then reported by savePlaylist as ERROR_SAVING.
          final boolean saveExpanded = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expandedPlaylist = null;
          // A cancel that arrived before this point stops the expand before any resources are
          // read.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
          } else if (currentPlaylist != null) {
            Resources res = getResources();
            if (res != null) {
              expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
              if (expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] types = res.getStringArray(typesResId);
                expander.author = currentPlaylist.author;
                expander.description = currentPlaylist.description;
                expander.imageUrl = currentPlaylist.imageUrl;
                expander.category = currentPlaylist.category;
                expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
              }
            }
          }

          // A cancel during addTracks or build is caught here even when a playlist came back, and
          // that playlist is discarded.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.notifyPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the current one, so a later ACTION_SAVE writes the
              // expanded version.
              PlaylistManager.currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(expandedIntent);
            }
            
            // The save runs on the same worker thread after the PLAYLIST_EXPANDED broadcast, and
            // the status moves from EXPANDED to SAVING.
            if (saveExpanded) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, currentPlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves the static current playlist; if none has been set yet, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Handled in onStartCommand().
      }
    }
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, or a null or empty filename, skips the write and falls through to the error
    // report below.
    if (playlist != null && filename != null && ! "".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the loader makes the saving loader the one that onStartCommand flags when a
      // cancel arrives.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        // The early return keeps a successful save from reaching the error report.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Reached after bad arguments or an IOException from save.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus newStatus) {
    // The field serves this instance's broadcasts, and the stored copy serves readStatus callers
    // in other components and later instances.
    status = newStatus;
    saveStatus(PREFS_STATUS, newStatus);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so the stored status is already current when the broadcast
        // that follows goes out.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Callers set the failing status before calling this, because its name is read from the field
    // here.
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    // Extras are added only when known, so load and save errors carry a filename and most expand
    // errors carry a playlist id.
    if (filename != null) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }

}
