/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread. It
 * reports each outcome through local broadcasts and records a PlaylistStatus in private
 * SharedPreferences, which the static helpers read back. LOAD reads a saved playlist, rejects it
 * if it is older than the requested max age, and makes it the shared current playlist. EXPAND
 * builds a new playlist from the current one plus four string-array resources, and may then save
 * it. CANCEL arrives on the main thread through onStartCommand and reaches the worker through
 * volatile fields and the active loader or expander.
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

public class Audioplayer_1591324259_489346329d_PlaylistManager
    extends IntentService {
  /**
   * Each action and broadcast action string below begins with this prefix; the extra keys use a
   * shorter one.
   */
  private static final String ACTION_PREFIX = "com.quatefen.sadsongs.Audioplayer_1591324259_489346329d.PlaylistManager.";
  private static final String PREFS_NAME = "com.quatefen.sadsongs.Audioplayer_1591324259_489346329d.PlaylistManager";
  private static final String KEY_STATUS = "STATUS";
  private static final String ACTION_SAVE = "com.quatefen.sadsongs.Audioplayer_1591324259_489346329d.PlaylistManager.action.SAVE";
  private static final String ACTION_EXPAND = "com.quatefen.sadsongs.Audioplayer_1591324259_489346329d.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL = "com.quatefen.sadsongs.Audioplayer_1591324259_489346329d.PlaylistManager.action.CANCEL";
  private static final String ACTION_LOAD = "com.quatefen.sadsongs.Audioplayer_1591324259_489346329d.PlaylistManager.action.LOAD";
  private static final String EXTRA_FILENAME = "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID = "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";
  /**
   * LOAD falls back to 86,400,000 ms (24 hours) when this extra is absent, while createLoadIntent
   * always sends 0.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String ACTION_PLAYLIST_LOADED = "com.quatefen.sadsongs.Audioplayer_1591324259_489346329d.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_ERROR = "com.quatefen.sadsongs.Audioplayer_1591324259_489346329d.PlaylistManager.broadcast.ERROR";
  private static final String ACTION_PLAYLIST_NOT_LOADED = "com.quatefen.sadsongs.Audioplayer_1591324259_489346329d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_SAVED = "com.quatefen.sadsongs.Audioplayer_1591324259_489346329d.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ACTION_PLAYLIST_EXPANDED = "com.quatefen.sadsongs.Audioplayer_1591324259_489346329d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  /**
   * Local broadcasts stay inside this app's process; the field is set in onCreate before any
   * intent is handled.
   */
  private LocalBroadcastManager broadcaster;
  /**
   * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
   * setStatus keeps the preferences copy in step.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it is shared by every instance and by the static accessors, and it outlives this
   * service; EXPAND and SAVE read their input from it.
   */
  private static Playlist currentPlaylist;
  /**
   * Set on the main thread by CANCEL and read by the worker; nothing in this class resets it, so
   * it stays set for the life of this instance.
   */
  private volatile boolean cancelled;
  /**
   * The job in progress is kept in these fields so the main thread can cancel it while the worker
   * runs it.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;

  public Audioplayer_1591324259_489346329d_PlaylistManager() {
    super("Audioplayer_1591324259_489346329d_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistLoader != null) {
          // The loader is cancelled by writing its state field directly; the expander has a
          // cancel() method instead.
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    // The CANCEL intent is still queued here, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader is left alone so an unfinished save is not marked cancelled; the
    // expander is cancelled in any status if it is running or pending.
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null
          && (playlistLoader.isRunning() ||
              playlistLoader.isPending())) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (fileName != null && !"".equals(fileName)) {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation is checked before the result, so a cancelled load reports
          // CANCELLED_LOADING even if a playlist came back.
          if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else if (playlist == null) {
            final Intent playlistNotLoadedIntent = new Intent();
            playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            playlistNotLoadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcaster.sendBroadcast(playlistNotLoadedIntent);
          } else if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced only when loading succeeds.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
          }
          // Every non-empty file name returns here, so the error below is reached only for a null
          // or empty name.
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Working from a local copy keeps the whole expansion on one playlist even if
        // currentPlaylist is reassigned meanwhile.
        final Playlist searchPlaylist = currentPlaylist;
        if (searchPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String playlistId = searchPlaylist.id;
        // A missing resource id extra reads as 0.
        final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A null file name passes the empty-string test; savePlaylist then reports ERROR_SAVING.
        final boolean isSaveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        final Playlist expandedPlaylist;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, searchPlaylist.id);
          expandedPlaylist = null;
          return;
        } else if (searchPlaylist != null) {
          final Resources resources = getResources();
          if (resources != null) {
            // Stored in the field before the tracks are added, so a CANCEL during addTracks can
            // reach it.
            playlistExpander = new Playlist.PlaylistExpander(searchPlaylist.id, searchPlaylist.title);
            if (playlistExpander != null) {
              final String[] fullPath = resources.getStringArray(fileResId);
              final String[] title = resources.getStringArray(titleResId);
              final String[] description = resources.getStringArray(descriptionResId);
              final String[] trackType = resources.getStringArray(trackTypeResId);
              playlistExpander.description = searchPlaylist.description;
              playlistExpander.link = searchPlaylist.link;
              playlistExpander.imageUrl = searchPlaylist.imageUrl;
              playlistExpander.author = searchPlaylist.author;
              // The four arrays are passed as parallel lists in this order: paths, titles,
              // descriptions and track types.
              final Playlist.PlaylistExpander result = playlistExpander.addTracks(fullPath, title, description, trackType);
              expandedPlaylist = result.build();
            } else {
              expandedPlaylist = null;
            }
          } else {
            expandedPlaylist = null;
          }
        } else {
          expandedPlaylist = null;
        }
        
        // A cancel during the build discards the built playlist and reports CANCELLED_EXPANDING
        // instead.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told before the broadcast goes out and before currentPlaylist is
          // replaced.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcaster.sendBroadcast(broadcastIntent);
          }
          // The save runs after the EXPANDED broadcast, so receivers see the expansion first and
          // then PLAYLIST_SAVED or an error.
          if (isSaveAfterExpanding) {
            savePlaylist(expandedPlaylist, fileName);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }
  
  /**
   * A null playlist, or a null or empty file name, ends in ERROR_SAVING without touching the
   * loader.
   */
  private void savePlaylist(final Playlist playlist, final String fileName) {
    if (playlist == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // The field is replaced so a CANCEL or onDestroy acts on the loader doing this save.
    playlistLoader = new Playlist.PlaylistLoader(playlist);
    if (playlistLoader == null) {
      return;
    }
    try {
      // Success sets SAVED and broadcasts PLAYLIST_SAVED; an IOException sets ERROR_SAVING and
      // broadcasts an error.
      playlistLoader.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(fileName);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }
  
  /**
   * Returns the playlist only if it loaded without failure or cancel and is fresh enough;
   * otherwise it returns null with the reason in status. A cancelled loader leaves the status at
   * LOADING for the caller to handle.
   */
  private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader == null) {
      return null;
    }
    try {
      // The clock is read before the load, so the age is measured from when the load started.
      final long currentTime = System.currentTimeMillis();
      playlistLoader.load(this, fileName);
      if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
        if (playlistLoader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
      }
      // For example, with a max age of 86,400,000 and a loadDate 90,000,000 ms before currentTime,
      // age is 90,000,000, which exceeds the limit, so the playlist is STALE. A loadDate later
      // than currentTime gives a negative age and is STALE too.
      final long age = currentTime - playlistLoader.loadDate;
      // A non-positive max age accepts a playlist of any age
      if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      Playlist playlist = playlistLoader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService hears of the playlist here, before the caller broadcasts PLAYLIST_LOADED.
      AudioService.onPlaylistLoaded(playlist);
      return playlist;
    } catch (FileNotFoundException fe) {
      setStatus(PlaylistStatus.NOT_FOUND);
      return null;
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
      return null;
    }
  }
  
  /**
   * broadcastError reads status, so callers must call this before broadcasting.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    saveStatus(KEY_STATUS, status);
  }
  
  private void saveStatus(final String key, final PlaylistStatus status) {
    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs == null) return;
    final SharedPreferences.Editor edit = prefs.edit();
    if (edit == null) return;
    edit.putString(key, status.name());
    // commit writes synchronously on the worker thread, so readStatus sees the new value by the
    // time the following broadcast is sent.
    edit.commit();
  }
  
  /**
   * Always carries the current status; the file name and playlist id are added only when they are
   * not null.
   */
  private void broadcastError(String fileName, String playlistId) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_ERROR);
    broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(broadcastIntent);
  }

  private void broadcastPlaylistSaved(String fileName) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
    broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
    broadcaster.sendBroadcast(broadcastIntent);
  }

  /**
   * Returns UNKNOWN when no status has been stored yet, and otherwise maps the stored name back to
   * its enum constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs == null) return status;
    if (prefs.contains(KEY_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * A max age of 0 makes loadPlaylist accept a saved playlist of any age.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591324259_489346329d_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
    return intent;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These helpers read the stored status rather than an instance field, so they work from any
   * component whether or not the service is running.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
}
