/*
 * An IntentService that does playlist work on its worker thread: it loads a playlist from a named
 * file, expands the current playlist from four string-array resources, and saves a playlist to a
 * file. Load, expand and save requests record a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so other components can query it through the static isLoading,
 * isExpanding and isSaving helpers without binding. Results go out as local broadcasts that carry
 * the filename, the playlist id or the status name. A loaded or expanded list is kept in a static
 * field, which later EXPAND and SAVE requests read. A CANCEL intent is caught in onStartCommand on
 * the main thread, so it can mark a running loader or expander cancelled while onHandleIntent is
 * still busy with it.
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

public class Audioplayer_1591323672_2215e92434_PlaylistManager extends IntentService
{
  /**
   * The preferences file and key under which the latest status is stored as its enum name, so
   * readStatus can rebuild it with valueOf.
   */
  private static final String PREFS_NAME = "com.quatefen.sadsongs.Audioplayer_1591323672_2215e92434.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  private static final String ACTION_LOAD = "com.quatefen.sadsongs.Audioplayer_1591323672_2215e92434.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.quatefen.sadsongs.Audioplayer_1591323672_2215e92434.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.quatefen.sadsongs.Audioplayer_1591323672_2215e92434.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.quatefen.sadsongs.Audioplayer_1591323672_2215e92434.PlaylistManager.action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED = "com.quatefen.sadsongs.Audioplayer_1591323672_2215e92434.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quatefen.sadsongs.Audioplayer_1591323672_2215e92434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.quatefen.sadsongs.Audioplayer_1591323672_2215e92434.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.quatefen.sadsongs.Audioplayer_1591323672_2215e92434.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.quatefen.sadsongs.Audioplayer_1591323672_2215e92434.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_FILENAME = "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Set in onCreate and used by every broadcast method, so broadcasts rely on onCreate having run
   * first.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread by onHandleIntent;
   * volatile makes the write visible across the two threads.
   */
  private volatile boolean cancelled;
  /**
   * Both broadcastError and the NOT_LOADED broadcast copy this field into their status extra, so
   * setStatus has to be called before they are sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * The loader and the expander of the current job are kept in fields so that onStartCommand and
   * onDestroy can reach them and cancel them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so the list outlives any single service instance; EXPAND uses it as its source and
   * SAVE saves it.
   */
  private static Playlist currentPlaylist;

  public Audioplayer_1591323672_2215e92434_PlaylistManager() {
    super("Audioplayer_1591323672_2215e92434_PlaylistManager");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread even while onHandleIntent is working, which is how
    // cancellation takes effect in the middle of a job. The intent is still passed to super, so it
    // is also queued and later reaches the empty CANCEL branch.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * A max age of 0 disables the staleness check, so the file is accepted however old it is.
   * Without this extra, onHandleIntent would fall back to one day (86400000 ms).
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591323672_2215e92434_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns a playlist only when the loader finished without being cancelled or failing and the
   * file is fresh enough; otherwise it returns null and the status says why. Example: with a max
   * age of 86400000 and a timestamp 90000000 ms before now, the age is 90000000, which is more
   * than the max, so the status becomes STALE and null is returned. A timestamp in the future
   * gives a negative age and is also treated as STALE.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    // The loader is stored before load runs so that a CANCEL arriving meanwhile can set its state.
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try {
        // The time is taken before loading, so the time spent reading the file is not counted in
        // the playlist's age.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        // A cancelled load sets no status here and the status stays LOADING; onHandleIntent then
        // changes it to CANCELLED_LOADING.
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed())) {
          long playlistAge = now - this.loader.timestamp;
          // a max age of 0 or less disables the staleness check
          if ((maxAgeMillis > 0L) && ((playlistAge < 0L) || (playlistAge > maxAgeMillis))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = this.loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (this.loader.isFailed()) {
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
   * Reads the stored value, so the result does not depend on the service running. It returns
   * UNKNOWN when the key is absent, and valueOf throws IllegalArgumentException if the stored
   * string is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
      String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusString);
    }
    return status;
  }

  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audioplayer_1591323672_2215e92434_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
   * broadcast, and so does an IOException. Success returns early, so the code at the end runs only
   * on failure.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      // This replaces any loader left from an earlier load, and onDestroy will not cancel it while
      // the status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // The literal equals PREF_STATUS, which is why readStatus finds the value.
    putStatus("STATUS", status);
  }

  private void broadcastSaved(String filename) {
    Intent i = new Intent();
    i.setAction(BROADCAST_PLAYLIST_SAVED);
    i.addCategory("android.intent.category.DEFAULT");
    i.putExtra(EXTRA_FILENAME, filename);
    this.broadcastManager.sendBroadcast(i);
  }

  private void putStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so the status can be read through readStatus as soon as
        // setStatus returns.
        editor.commit();
      }
    }
  }

  /**
   * The status extra comes from this.status, so callers set the error status first; the filename
   * and the id are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent i = new Intent();
    i.setAction(BROADCAST_ERROR);
    i.addCategory("android.intent.category.DEFAULT");
    i.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      i.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    this.broadcastManager.sendBroadcast(i);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    // Expansion also counts as loading and, below, as saving. The stored value stays until the
    // next setStatus, even after the service has stopped.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Matches the prefix of the preferences name, the actions and the broadcasts, but not the
   * extras, which use a shorter prefix.
   */
  public static String getPrefix() {
    return "com.quatefen.sadsongs.Audioplayer_1591323672_2215e92434.PlaylistManager.";
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // The loader is skipped while the status is SAVING, so only load work is marked cancelled when
    // the service is destroyed.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default is one day when the extra is missing; createLoadIntent always sets it to 0.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Cancellation from any of the three sources wins over a loaded playlist: currentPlaylist
        // is left as it was, although loadPlaylist may already have passed the list to
        // AudioService.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null) {
          if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory("android.intent.category.DEFAULT");
            // Stored before the broadcast is sent, so receivers that call getCurrentPlaylist see
            // the new list.
            currentPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(i);
          }
        }
        else {
          Intent i = new Intent();
          i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          i.addCategory("android.intent.category.DEFAULT");
          // At this point the status is STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
          i.putExtra(EXTRA_STATUS, this.status.name());
          i.putExtra(EXTRA_FILENAME, filename);
          this.broadcastManager.sendBroadcast(i);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion needs an earlier successful load or a call to setCurrentPlaylist; otherwise it
        // ends with ERROR_EXPANDING.
        Playlist sourceList = currentPlaylist;
        if (sourceList == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = sourceList.id;
        // All four array ids have to be supplied by the caller, because each one is passed
        // unchecked to getStringArray.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this test; savePlaylist then rejects it, giving ERROR_SAVING
        // after EXPANDED.
        boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

        Playlist destList = null;

        if (this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourceList.id);
          return;
        }
        else if (sourceList != null) {
          Resources res = getResources();
          if (res != null) {
            // Stored in the field before expand runs, so a CANCEL can stop the expansion.
            this.expander = new Playlist.PlaylistExpander(sourceList.id, sourceList.name);
            if (this.expander != null) {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              // The current index, repeat, shuffle and position are carried over, so the expanded
              // list keeps the source's playback settings.
              this.expander.currentIndex = sourceList.currentIndex;
              this.expander.repeat = sourceList.repeat;
              this.expander.shuffle = sourceList.shuffle;
              this.expander.position = sourceList.position;
              destList = this.expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Checked after expand and before anything is published, so a cancelled expansion never
        // replaces currentPlaylist.
        if ((this.expander != null) && (this.expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (destList != null) {
          // Order: status, then AudioService, then the static field and the broadcast, then the
          // optional save, whose SAVED or ERROR_SAVING status replaces EXPANDED.
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded list.
          AudioService.onPlaylistExpanded(destList);
          if (destList != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = destList;
            i.putExtra(EXTRA_PLAYLIST_ID, destList.id);
            this.broadcastManager.sendBroadcast(i);
          }
          if (saveAfterExpanding) {
            savePlaylist(destList, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again; if currentPlaylist is null, the request ends in
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }
}
