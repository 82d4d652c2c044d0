/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: LOAD reads a
 * playlist file, EXPAND adds tracks from string-array resources to the loaded playlist, and SAVE
 * writes a playlist back to a file. Results pass between jobs through the static sharedPlaylist,
 * so EXPAND and a plain SAVE depend on an earlier successful LOAD, EXPAND or setSharedPlaylist
 * call. Each step records a PlaylistStatus both in a field and in private SharedPreferences, and
 * reports its outcome through LocalBroadcastManager. CANCEL is caught in onStartCommand on the
 * main thread; it sets volatile flags that the worker checks after loading or expanding.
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

public class Audioplayer_1591323103_f9a7b920d1_PlaylistManager extends IntentService {
   /**
    * Static, so it outlives a single service instance; it is replaced after a successful load or
    * expand and is read by EXPAND and SAVE.
    */
   private static Playlist sharedPlaylist;
   /**
    * Last status set by this instance; broadcastError and the NOT_LOADED message send its name, so
    * setStatus must run before those broadcasts.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Volatile because onStartCommand and onDestroy touch it on the main thread while
    * onHandleIntent uses it on the worker thread; savePlaylist also reuses this field for its
    * saving loader.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Only set to true, in onStartCommand; once set, later LOAD and EXPAND requests on this
    * instance end as cancelled.
    */
   private volatile boolean cancelled;
   /**
    * Null until onCreate runs; every broadcast goes through it.
    */
   private LocalBroadcastManager broadcaster;

   public Audioplayer_1591323103_f9a7b920d1_PlaylistManager() {
      super("Audioplayer_1591323103_f9a7b920d1_PlaylistManager");
   }

   /**
    * Sets the maximum age to 0, which turns off the staleness check in loadPlaylist; an intent
    * without the extra gets 86400000 ms (24 hours) instead.
    */
   static Intent createLoadIntent(Context context, String playlistFileName) {
      Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1591323103_f9a7b920d1_PlaylistManager.class);
      i.putExtra(EXTRA_FILENAME, playlistFileName);
      i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return i;
   }

   /**
    * Returns a playlist only if the loader finished without cancel or failure and the data is
    * fresh enough; otherwise returns null and leaves the reason in status (STALE, ERROR_LOADING,
    * NOT_FOUND, or still LOADING after a cancel).
    */
   private Playlist loadPlaylist(String playlistFileName, long maxAgeInMS) {
      Playlist playlist = null;
      
      loader = new Playlist.PlaylistLoader();
      
      if (loader != null) {
         try {
            // Taken before the load, so the age is measured from when the request began rather
            // than from when reading ended.
            long nowInMS = System.currentTimeMillis();
            loader.load(this, playlistFileName);
            
            if (!loader.isCancelled() && !loader.hasFailed()) {
               // Example: with maxAgeInMS 86400000 and a timestamp 25 hours old, age is 90000000,
               // which exceeds the limit, so the result is STALE; a timestamp in the future gives
               // a negative age and is also STALE.
               long ageInMS = nowInMS - loader.timestampMillis;
               if (maxAgeInMS > 0 && (ageInMS < 0 || ageInMS > maxAgeInMS)) {
                  setStatus(PlaylistStatus.STALE);
               } else {
                  // Construct the playlist object from the loaded data
                  playlist = loader.buildPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  
                  // AudioService is told about the new playlist before onHandleIntent stores it in
                  // sharedPlaylist and broadcasts.
                  AudioService.onPlaylistLoaded(playlist);
               }
            } else if (loader.hasFailed()) {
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
    * Reads the persisted status rather than the field, so callers can check progress without
    * holding the service instance; if the key is absent it returns UNKNOWN, and a stored name that
    * is not an enum constant makes valueOf throw.
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS")) {
         String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
         status = PlaylistStatus.valueOf(name);
      }
      return status;
   }

   /**
    * Keeps the in-memory field and the preferences copy in step.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      putStatus("STATUS", status);
   }
   
   private void putStatus(String statusKey, PlaylistStatus status) {
      SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(statusKey, status.name());
            // commit writes synchronously, so a readStatus call right after this sees the new
            // value.
            editor.commit();
         }
      }
   }
   
   static Playlist getSharedPlaylist() {
      return sharedPlaylist;
   }
   
   static void setSharedPlaylist(Playlist playlist) {
      sharedPlaylist = playlist;
   }
   
   static boolean isExpanding(ContextWrapper contextWrapper) {
      return readStatus(contextWrapper)==PlaylistStatus.EXPANDING;
   }
   
   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }
   
   static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }
   
   /**
    * Matches the start of the ACTION_ and BROADCAST_ constants but not the EXTRA_ keys, which use
    * a shorter prefix.
    */
   public static String getPrefix() {
      return "com.quatefen.sadsongs.Audioplayer_1591323103_f9a7b920d1.PlaylistManager.";
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Needs the service context, so it is created here rather than in the constructor.
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // The loader is not cancelled while status is SAVING, since during a save the loader field
      // holds the saving loader.
      if (status != PlaylistStatus.SAVING && loader != null) {
         if (loader.isPending() || loader.isRunning()) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            // Set first so that isLoadingOrExpanding reports LOADING for the whole request,
            // including the filename check.
            setStatus(PlaylistStatus.LOADING);
            final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeInMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // A null or empty name fails at once; broadcastError then leaves out the filename
            // extra because it is null.
            if (playlistFileName == null || "".equals(playlistFileName)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(playlistFileName, null);
            } else {
               final Playlist playlist = loadPlaylist(playlistFileName, maxAgeInMS);
               // Catches a cancel that arrived while the file was loading; an expander cancelled
               // by an earlier EXPAND on this instance also marks this load as cancelled.
               if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(playlistFileName, null);
               } else {
                  // Broadcast the result
                  if (playlist != null) {
                     if (playlist != null) {
                        Intent message = new Intent();
                        message.setAction(BROADCAST_PLAYLIST_LOADED);
                        message.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so that receivers can fetch it with
                        // getSharedPlaylist.
                        sharedPlaylist = playlist;
                        
                        message.putExtra(EXTRA_FILENAME, playlistFileName);
                        message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(message);
                     }
                  } else {
                     // Sent when loadPlaylist returned null without a cancel; the status extra
                     // tells receivers why, for example STALE or NOT_FOUND.
                     Intent message = new Intent();
                     message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     message.addCategory(Intent.CATEGORY_DEFAULT);
                     message.putExtra(EXTRA_STATUS, status.name());
                     message.putExtra(EXTRA_FILENAME, playlistFileName);
                     broadcaster.sendBroadcast(message);
                  }
               }
            }
         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            
            // Works on the playlist left by the last load or expand; with none, expansion fails
            // before any resources are read.
            final Playlist playlist = sharedPlaylist;
            if (playlist == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            } else {
               final String playlistId = playlist.id;
               // A missing extra yields 0, which is not a valid resource id, so the matching
               // getStringArray call would throw.
               final int idsResId = intent.getIntExtra(Audioplayer_1591323103_f9a7b920d1_PlaylistManager.EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(Audioplayer_1591323103_f9a7b920d1_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId = intent.getIntExtra(Audioplayer_1591323103_f9a7b920d1_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId = intent.getIntExtra(Audioplayer_1591323103_f9a7b920d1_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
               final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
               // A null filename passes this empty-string test; savePlaylist later rejects it and
               // reports ERROR_SAVING.
               final boolean saveAfterExpanding = !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               Playlist expandedPlaylist = null;
               // A cancel that is already pending skips the expansion and returns at once.
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
               } else {
                  if (playlist != null) {
                     final Resources resources = getResources();
                     if (resources != null) {
                        // The expander takes the id and title of the loaded playlist, and the
                        // lines below copy over its other metadata, so the expanded playlist keeps
                        // the same identity.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                           final String idsArray[] = resources.getStringArray(idsResId);
                           final String titlesArray[] = resources.getStringArray(titlesResId);
                           final String descriptionsArray[] = resources.getStringArray(descriptionsResId);
                           final String trackTypesArray[] = resources.getStringArray(trackTypesResId);

                           // Copy metadata
                           expander.description = playlist.description;
                           expander.artwork = playlist.artwork;
                           expander.genre = playlist.genre;
                           expander.source = playlist.source;

                           
                           expandedPlaylist = expander.addTracks(idsArray, titlesArray, descriptionsArray, trackTypesArray).build();
                           
                        }
                     }
                  }
                  
               }
               // Catches a cancel that arrived while tracks were being added.
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               } else {
                  // Broadcast the expanded result
                  if (expandedPlaylist != null) {
                     setStatus(PlaylistStatus.EXPANDED);
                     
                     // AudioService gets the expanded playlist before sharedPlaylist is replaced
                     // and the broadcast goes out.
                     AudioService.onPlaylistExpanded(expandedPlaylist);

                     // Broadcast that the expanded playlist is available
                     if (expandedPlaylist != null) {
                        Intent message = new Intent();
                        message.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        message.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = expandedPlaylist;
                        
                        message.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(message);
                     }
                     
                     // Runs after the EXPANDED broadcast, so the status then moves to SAVING and
                     // ends as SAVED or ERROR_SAVING.
                     if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, playlistFileName);
                     }
                  } else {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, playlistId);
                  }
               }
            }
         } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever sharedPlaylist holds; if it is null, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            
            final Playlist playlist = sharedPlaylist;
            
            final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, playlistFileName);
         } else if (ACTION_CANCEL.equals(action)) {
            // NOP - Handled by onStartCommand
         }
      }
   }

   /**
    * Requires a playlist and a non-empty file name; on success it sets SAVED and broadcasts
    * PLAYLIST_SAVED, and on an IOException it sets ERROR_SAVING and broadcasts an error.
    */
   private void savePlaylist(final Playlist playlist, final String playlistFileName) {
      if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(playlistFileName, null);
      } else {
         setStatus(PlaylistStatus.SAVING);
         // Replaces the shared loader field with one that wraps the playlist, which is why
         // onDestroy skips it while status is SAVING.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader != null) {
            try {
               loader.save(this, playlistFileName);
               setStatus(PlaylistStatus.SAVED);
               broadcastSaved(playlistFileName);
            } catch (IOException e) {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(playlistFileName, null);
            }
         }
      }
   }
   
   /**
    * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
    * still busy; the flags are volatile so the worker sees them. The cancel intent is still passed
    * on and queued, where onHandleIntent ignores it.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Cancel is handled here at once, before the intent is queued for onHandleIntent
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
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Always carries the current status name; the filename and id extras are added only when they
    * are not null.
    */
   private void broadcastError(String playlistFileName, String playlistId) {
      Intent message = new Intent();
      message.setAction(BROADCAST_ERROR);
      message.addCategory(Intent.CATEGORY_DEFAULT);
      message.putExtra(EXTRA_STATUS, status.name());
      if (playlistFileName != null) {
         message.putExtra(EXTRA_FILENAME, playlistFileName);
      }
      if (playlistId != null) {
         message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcaster.sendBroadcast(message);
   }

   private void broadcastSaved(String playlistFileName) {
      Intent message = new Intent();
      message.setAction(BROADCAST_PLAYLIST_SAVED);
      message.addCategory(Intent.CATEGORY_DEFAULT);
      message.putExtra(EXTRA_FILENAME, playlistFileName);
      broadcaster.sendBroadcast(message);
   }
   
   /**
    * Name of the private preferences file that holds the persisted status under the key STATUS.
    */
   private static final String PREFERENCES_NAME = "com.quatefen.sadsongs.Audioplayer_1591323103_f9a7b920d1.PlaylistManager";

   public static final String ACTION_LOAD = "com.quatefen.sadsongs.Audioplayer_1591323103_f9a7b920d1.PlaylistManager.action.LOAD";
   public static final String BROADCAST_PLAYLIST_LOADED = "com.quatefen.sadsongs.Audioplayer_1591323103_f9a7b920d1.PlaylistManager.broadcast.PLAYLIST_LOADED";
   
   public static final String ACTION_EXPAND = "com.quatefen.sadsongs.Audioplayer_1591323103_f9a7b920d1.PlaylistManager.action.EXPAND";
   public static final String BROADCAST_PLAYLIST_EXPANDED = "com.quatefen.sadsongs.Audioplayer_1591323103_f9a7b920d1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   /**
    * The four resource-id extras name string arrays that EXPAND reads with getStringArray.
    */
   public static final String EXTRA_FILES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quatefen.sadsongs.Audioplayer_1591323103_f9a7b920d1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   public static final String EXTRA_STATUS = "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";
   
   public static final String EXTRA_FILENAME = "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";
   public static final String ACTION_SAVE = "com.quatefen.sadsongs.Audioplayer_1591323103_f9a7b920d1.PlaylistManager.action.SAVE";
   public static final String BROADCAST_PLAYLIST_SAVED = "com.quatefen.sadsongs.Audioplayer_1591323103_f9a7b920d1.PlaylistManager.broadcast.PLAYLIST_SAVED";
   
   public static final String ACTION_CANCEL = "com.quatefen.sadsongs.Audioplayer_1591323103_f9a7b920d1.PlaylistManager.action.CANCEL";
   public static final String EXTRA_PLAYLIST_ID = "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";
   
   public static final String BROADCAST_ERROR = "com.quatefen.sadsongs.Audioplayer_1591323103_f9a7b920d1.PlaylistManager.broadcast.ERROR";

   public static final String EXTRA_MAX_AGE_MILLISECS = "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

}
