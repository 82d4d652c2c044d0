package com.quatefen.sadsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/** 
 * Uses the Android IntentService class. 
 * 
 */ 
public class Audioplayer_1591324160_c26a70028c_PlaylistManager extends IntentService  { 

  /**
   * Every action and broadcast name is built from this prefix, so changing it renames all of them
   * and every receiver filter must match. The EXTRA_ keys use a different prefix and are not
   * affected.
   */
  static final String ACTION_PREFIX = "com.quatefen.sadsongs.Audioplayer_1591324160_c26a70028c.PlaylistManager.";
  
  /** Action for loading a playlist. */ 
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  
  /** Action for expanding a playlist. */
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  
  /** Action for saving the current playlist. */ 
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  /** Action for cancelling loading or expanding a playlist. */
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  
  /** Stuff that will be broadcast when a playlist has been loaded. */ 
  public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; 
 
  /** Stuff that will be broadcast when a playlist has not been loaded. */ 
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  
  /** Stuff that will be broadcast when a playlist has been saved. */ 
  public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; 
 
  /** Stuff that will be broadcast when a playlist has been expanded. */ 
  public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; 
  
  /** Stuff that will be broadcast when an error occurs. */ 
  public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
      
  /** Key used to store a current filename in an Intent's extras. */ 
  public static final String EXTRA_FILENAME = "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME"; // name of file to save to or load from
   
  /** Key used to store the current playlist ID in an Intent's extras. */ 
  public static final String EXTRA_PLAYLIST_ID = "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";
  
  /** Key used to store the current playlist status in an Intent's extras. */ 
  public static final String EXTRA_STATUS = "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";
  
  /** Key used to store the number of milliseconds that a file can last on disk and still be used. */
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS"; 
  
  /** Key used to store whether a newly-expanded playlist should be saved to disk. */
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 
  
  /** Key used to associate resource ID's of the "files" string array. */
  public static final String EXTRA_FILES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID"; 
  
  /** Key used to associate resource ID's of the "titles" string array. */
  public static final String EXTRA_TITLES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID"; 
  
  /** Key used to associate resource ID's of the "descriptions" string array. */
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; 
  
  /** Key used to associate resource ID's of the "track-types" string array. */
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
 
  /**
   * the currently active playlist
   */
  private static Playlist currentPlaylist = null;
  
  /**
   * Status is kept in private shared preferences so that readStatus and the is… helpers can query
   * it from any component while the service is not running.
   */
  private static final String PREFS_NAME = "com.quatefen.sadsongs.Audioplayer_1591324160_c26a70028c.PlaylistManager"; 

  /** Key under which the status is kept in the shared preferences. */
  private static final String PREF_STATUS = "STATUS";
    
  
  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }
  
  /**
   * Loads and saves playlists.
   */ 
  private volatile Playlist.PlaylistLoader loader = null; 
  
  /**
   * Expands the current playlist.
   */ 
  private volatile Playlist.PlaylistExpander expander = null;
  
  /**
   * indicates whether loading or expanding the playlist has been cancelled.
   */
  private volatile boolean cancelled = false;
  
  /**
   * Set in onCreate, so it is null before then. All broadcasts from this service go through it and
   * stay inside the app.
   */
  private android.support.v4.content.LocalBroadcastManager broadcaster; 

/**
 * Status of the current/most recent playlist
 */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
  /**
   * Every transition is written to preferences as well as the field. The field is what broadcasts
   * report, and the preference is what other components read.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus(PREF_STATUS, status);
  }
  
  /**
   * Creates the service; the name is used for its worker thread.
   */ 
  public Audioplayer_1591324160_c26a70028c_PlaylistManager() { 
    super(Audioplayer_1591324160_c26a70028c_PlaylistManager.class.getSimpleName()); 
  }
  
  /**
   * {@inheritDoc} 
   * <p> 
   * Obtains the local broadcast manager.
   */
  public void onCreate() {
    super.onCreate();
    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  /**
   * Returns the Intent that should be used to trigger the loading of the playlist in the specified file. 
   *
   * @param context the Context to be associated with the Intent 
   * @param filename the file from which the playlist should be loaded
   * @return the Intent that should be used to trigger the loading of the playlist 
   */
  static Intent createLoadIntent(final Context context, final String filename) { 
    // A max age of 0 turns off the staleness check in loadPlaylist. An intent built without this
    // extra defaults to one day instead.
    Intent intent =  new Intent(ACTION_LOAD, null, context, Audioplayer_1591324160_c26a70028c_PlaylistManager.class); 
    
    intent.putExtra(EXTRA_FILENAME, filename); // load from this file
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent; 
  }
    
  /**
   * Loads a playlist from a file and returns it.
   * 
   * @param filename from which the playlist should be loaded
   * @param maxAge the oldest that the file can be (in milliseconds) and still be considered fresh.
   * @return the loaded playlist, or null if none was loaded
   */
  private Playlist loadPlaylist(final String filename, long maxAge) {
    Playlist rc = null;
    // A new loader replaces the field on each call, so a cancel from onStartCommand or onDestroy
    // reaches the read in progress.
    this.loader = new Playlist.PlaylistLoader(); 
    if (loader != null) {
      try {
        // The time is taken before reading, so the time spent reading is not counted in the age.
        long now = System.currentTimeMillis();
        loader.readFrom(Audioplayer_1591324160_c26a70028c_PlaylistManager.this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = now - loader.timestamp;
          // With maxAge 86400000 (one day), a file stamped 90000000 ms before now is STALE and
          // null is returned. A timestamp in the future (negative age) is also STALE. A maxAge of
          // 0 or less accepts any age.
          if (maxAge > 0L  && (age < 0L || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            rc = loader.toPlaylist(this); 
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent stores the playlist as current and
            // broadcasts it.
            AudioService.onPlaylistLoaded(rc);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } 
      catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe) { 
        setStatus(PlaylistStatus.ERROR_LOADING);
        ioe.printStackTrace(); 
      }
    }
    return rc;
  }

  /** 
   * {@inheritDoc} 
   * <p> 
   * All of the work is done here (on a worker thread).
   * 
   * @param intent the Intent asking for some work to be done. 
   */
  @Override 
  protected void onHandleIntent(final Intent intent)  { 
    if (intent != null) { 
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored before the filename is checked, so even a rejected request passes
        // through LOADING.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default of one day applies only when the extra is absent; createLoadIntent always
        // sends 0.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        
        // A null or empty filename skips loading and reports ERROR_LOADING through an error
        // broadcast.
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAge);
          
          // in case we have been cancelled from within loadPlaylist, check.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            if (playlist != null) { 
              final Intent broadcastIntent = new Intent(); 
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED); 
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
              // The static current playlist changes only on a successful, uncancelled load.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename); 
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
          }
          else {
            final Intent broadcastIntent = new Intent(); 
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED); 
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
            // The status name (STALE, NOT_FOUND, ERROR_LOADING…) tells receivers why nothing was
            // loaded.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename); 
            broadcaster.sendBroadcast(broadcastIntent);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expanding works on the static current playlist. If there is none, ERROR_EXPANDING is
        // broadcast with neither filename nor ID.
        Playlist current = Audioplayer_1591324160_c26a70028c_PlaylistManager.currentPlaylist;
        if (current != null) {
          final String playlistID = current.id;
          // All four resource IDs default to 0. Callers must supply real string-array IDs, because
          // Resources.getStringArray throws NotFoundException for an ID it cannot find.
          int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descrResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // only save new playlists to disk if the caller wants and we have a filename to save it to.
          boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
  
          Playlist expandedPlaylist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            return;
          }
          else if (current != null) {
            Resources resources = getResources();
            if (resources != null) {
              this.expander = new Playlist.PlaylistExpander(current.id, current.name);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResID);
                String[] titles = resources.getStringArray(titlesResID);
                String[] descriptions = resources.getStringArray(descrResID);
                String[] trackTypes = resources.getStringArray(trackTypesResID);
                
                // Playback state is copied so that the expanded playlist keeps the track index,
                // shuffle, repeat mode and position.
                expander.currentIndex = current.currentIndex;
                expander.shuffle = current.shuffle;
                expander.repeatMode = current.repeatMode;
                expander.position = current.position;
                
                // Runs synchronously on the worker thread. Only expander.cancel() from
                // onStartCommand or onDestroy can stop it early.
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          
          // in case we have been cancelled from within PlaylistExpander, check.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          }
          else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            AudioService.onPlaylistExpanded(expandedPlaylist);
            
            if (expandedPlaylist != null) { 
              final Intent broadcastIntent = new Intent(); 
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED); 
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
              // Replaced before the broadcast, so receivers calling getCurrentPlaylist see the
              // expanded playlist.
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
            
            // Saving happens after the EXPANDED broadcast, so status then moves on to SAVING and
            // SAVED or ERROR_SAVING.
            if (doSave) {
              // save the expanded playlist to disk.
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistID);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves the static current playlist. A null playlist or a null or empty filename ends in
        // ERROR_SAVING.
        savePlaylist(Audioplayer_1591324160_c26a70028c_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
        // do nothing here; this is handled by onStartCommand
      }
    } 
  } 
  
  /**
   * Broadcasts that the specified playlist has been saved to the specified file.
   * @param filename
   */
  private void broadcastPlaylistSaved(final String filename) {
    final Intent broadcastIntent = new Intent(); 
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED); 
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
    broadcastIntent.putExtra(EXTRA_FILENAME, filename); 
    broadcaster.sendBroadcast(broadcastIntent); 
  }

  /**
   * Saves the specified playlist to the specified file.
   * @param playlist
   * @param filename
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // Needs a non-null playlist and a non-empty filename. Anything else falls through to the error
    // path below.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Reuses the loader field for writing. onDestroy leaves it alone while status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.writeTo(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
          // Returning here is the only way to skip the ERROR_SAVING broadcast below.
          return;
        }
        catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }
    // if we get here without a normal return, something has gone wrong
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Takes note of cancellations before the intent is queued for onHandleIntent(Intent).
   */
  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    // Runs on the main thread as each intent arrives, while onHandleIntent may still be busy. This
    // is how a cancel reaches a load or expansion that is already running instead of waiting in
    // the queue.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stops the service even with intents still queued. onDestroy then cancels anything still
        // started or running.
        stopSelf();
      }
    }
    // CANCEL is still queued to onHandleIntent, where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
  
  private void putStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null ) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so a readStatus right after a transition sees the new
        // value.
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN if no status has been stored. valueOf throws if the stored name no longer
   * matches a PlaylistStatus constant, so renaming constants affects values already on disk.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus rc = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS)) {
      rc = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return rc;
  }

  /**
   * Reports the status field as it is at call time, so callers must call setStatus before this.
   */
  private void broadcastError(String filename, String playlistID) {
	final Intent broadcastIntent = new Intent(); 
	broadcastIntent.setAction(BROADCAST_ERROR); 
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
	broadcastIntent.putExtra(EXTRA_STATUS, status.name()); 
	if (filename != null) {
	  broadcastIntent.putExtra(EXTRA_FILENAME, filename); 
	}
	if (playlistID != null) {
	  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID); 
	}
	broadcaster.sendBroadcast(broadcastIntent); 
  }

  @Override
  public void onDestroy() {  
    // A save in progress is left to finish. Loading is cancelled only if it has started or is
    // running.
    if (this.status != PlaylistStatus.SAVING) {
      // cancel a loader that is still busy, unless it is saving
      if (loader != null && (loader.isStarted() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // An expansion is cancelled whatever the status.
    if (expander != null && (expander.isStarted() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * Static, so the playlist outlives any single service instance and is shared with every caller.
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * These helpers read the persisted status, not the live field, so they also answer when the
   * service is not running.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
}
