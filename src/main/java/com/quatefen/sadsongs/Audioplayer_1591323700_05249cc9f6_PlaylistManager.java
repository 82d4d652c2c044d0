/*
 * Background worker that loads, expands and saves a playlist on one queued thread, keeping the
 * latest playlist in a static field that each action reads or replaces. LOAD reads a file through
 * a PlaylistLoader. EXPAND builds a larger playlist from string-array resources with a
 * PlaylistExpander. SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * in a field and in shared preferences, so other components can poll progress through the static
 * helpers, and results go out as local broadcasts.
 */
package com.quatefen.sadsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591323700_05249cc9f6_PlaylistManager extends IntentService {
   /**
    * Action and broadcast names are built from this prefix; getActionPrefix returns the same text
    * as a literal, so the two must change together.
    */
   private static final String ACTION_PREFIX = "com.quatefen.sadsongs.Audioplayer_1591323700_05249cc9f6.PlaylistManager.";
   /**
    * Name of the shared preferences file that holds the persisted status under the key "STATUS";
    * getStatus and saveStatus both open it.
    */
   static final String APP_PREFS_NAME = "com.quatefen.sadsongs.Audioplayer_1591323700_05249cc9f6.PlaylistManager";
   public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
   public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
   public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
   public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
   /**
    * The extra keys use a different prefix from the actions; several methods below repeat these
    * keys as literals, and those must stay equal to these constants for senders and readers to
    * match.
    */
   public static final String EXTRA_DESCRIPTIONS_RESOURCE_ARRAY_ID = "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_FILENAME = "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_FILE_RESOURCE_ARRAY_ID = "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_PLAYLIST_ID = "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   public static final String EXTRA_STATUS = "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";
   public static final String EXTRA_TITLE_RESOURCE_ARRAY_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_TRACK_TYPES_ARRAY_ID = "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   /**
    * Default maximum age for LOAD when the intent carries no age extra: 24 × 60 × 60000 =
    * 86,400,000 ms.
    */
   private static final long TWENTY_FOUR_HOURS_MILLISECS;
   /**
    * Static, so it outlives each service instance; EXPAND and SAVE read it, and LOAD, EXPAND and
    * setCurrentPlaylist replace it.
    */
   private static Playlist currentPlaylist;
   /**
    * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile; once
    * true it stays true for this instance.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcaster;
   /**
    * Loader and expander are replaced for each request and are also reached from onStartCommand
    * and onDestroy on the main thread to cancel running work.
    */
   private volatile Playlist.PlaylistExpander expander;
   private volatile Playlist.PlaylistLoader loader;
   /**
    * Mirror of the persisted status; broadcastError and the not-loaded broadcast send its name, so
    * it must be set before either is sent.
    */
   private volatile PlaylistStatus status;

   static {
      TWENTY_FOUR_HOURS_MILLISECS = 24L * 60L * 60000L;
   }

   /**
    * The string names the worker thread; status stays UNKNOWN until the first request sets it.
    */
   public Audioplayer_1591323700_05249cc9f6_PlaylistManager() {
      super("Audioplayer_1591323700_05249cc9f6_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Builds a LOAD request with a maximum age of 0, which loadPlaylist treats as no age limit, so
    * a stored playlist of any age is accepted.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(ACTION_LOAD, (Uri)null, context, Audioplayer_1591323700_05249cc9f6_PlaylistManager.class);
      intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns null when the loader is cancelled or fails, the file is stale or missing, or an
    * IOException occurs. Only a cancelled load leaves the status at LOADING; the other cases
    * set it here.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      // Each load gets a new loader in the shared field, so CANCEL and onDestroy can mark this
      // instance cancelled while load() runs.
      Playlist.PlaylistLoader newLoader = new Playlist.PlaylistLoader();
      this.loader = newLoader;
      Object result = null;
      if (this.loader == null) {
         return null;
      } else {
         PlaylistStatus failure;
         try {
            // The time is taken before loading, so age is measured from the start of the load, not
            // its end.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (this.loader.isCancelled()) {
               return null;
            }

            if (this.loader.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               return null;
            }

            long age = now - this.loader.timestamp;
            // A stored playlist older than the allowed age is not used
            if (maxAgeMillis > 0L) {
               // Example: with the default limit of 86,400,000 ms, a timestamp 90,000,000 ms
               // before now gives age 90,000,000 and STALE; a timestamp later than now gives a
               // negative age and is also STALE.
               if (age < 0L || age > maxAgeMillis) {
                  this.setStatus(PlaylistStatus.STALE);
                  return null;
               }
            }

            // Only this path sets FRESH, and AudioService is told of the new playlist before it is
            // returned to onHandleIntent.
            Playlist playlist = this.loader.createPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.playlistLoaded(playlist);
            return playlist;
         } catch (FileNotFoundException notFound) {
            failure = PlaylistStatus.NOT_FOUND;
         } catch (IOException ioException) {
            ioException.printStackTrace();
            failure = PlaylistStatus.ERROR_LOADING;
         }

         this.setStatus(failure);
         return (Playlist)result;
      }
   }

   /**
    * Reads the status that other components see; with nothing stored yet, or no preferences, the
    * result is UNKNOWN. The stored text goes to valueOf, so it must be a PlaylistStatus name,
    * which is what saveStatus writes.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE);
      if (preferences != null) {
         if (preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
         }
      }

      return result;
   }

   public static String getActionPrefix() {
      return "com.quatefen.sadsongs.Audioplayer_1591323700_05249cc9f6.PlaylistManager.";
   }

   /**
    * Lets callers supply the playlist that EXPAND and SAVE will use without going through LOAD.
    */
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING and an
    * error broadcast; success ends in SAVED and a saved broadcast.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist != null && filename != null) {
         if (!"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist being written and sits in the shared field, where
            // onDestroy leaves it alone while the status is SAVING.
            Playlist.PlaylistLoader newLoader = new Playlist.PlaylistLoader(playlist);
            this.loader = newLoader;
            if (this.loader == null) {
               return;
            }

            try {
               this.loader.save(this, filename);
               this.setStatus(PlaylistStatus.SAVED);
               this.broadcastPlaylistSaved(filename);
               return;
            } catch (IOException ioException) {
               ioException.printStackTrace();
            }
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * Each status change goes to both the field and shared preferences, and commit writes the
    * preference synchronously before returning.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.saveStatus("STATUS", newStatus);
   }

   /**
    * Sent through the local broadcast manager, so only receivers in this app's process get it.
    */
   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);
      this.broadcaster.sendBroadcast(intent);
   }

   private void saveStatus(String key, PlaylistStatus newStatus) {
      SharedPreferences preferences = this.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString(key, newStatus.name());
            editor.commit();
         }
      }
   }

   /**
    * The status extra is always present; filename and playlist id are added only when non-null, so
    * receivers must check for them.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.STATUS", this.status.name());
      if (filename != null) {
         intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", filename);
      }

      if (playlistId != null) {
         intent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcaster.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * These checks read the persisted status, so any component can use them without a reference to
    * the service; EXPANDING counts as both loading and saving in the two helpers below.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      boolean result;
      if (getStatus(wrapper) == PlaylistStatus.EXPANDING) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * True only for LOADING or EXPANDING; for example it is false once the status is STALE or
    * FRESH.
    */
   static boolean isLoading(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      boolean result;
      if (current != PlaylistStatus.LOADING && current != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   /**
    * True for SAVING or EXPANDING; during ACTION_SAVE it turns true as soon as onHandleIntent sets
    * SAVING.
    */
   static boolean isSaving(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      boolean result;
      if (current != PlaylistStatus.SAVING && current != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Every broadcast helper uses this broadcaster, so they depend on onCreate having run, which
      // the service lifecycle does before any intent arrives.
      this.broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // While saving, the loader is not marked cancelled, so a write in progress can finish;
      // otherwise a loading or saving loader and a pending or running expander are cancelled
      // before the service goes away.
      if (this.status != PlaylistStatus.SAVING) {
         if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }

      if (this.expander != null) {
         if (this.expander.isPending() || this.expander.isRunning()) {
            this.expander.cancel();
         }
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // IntentService calls this on its worker thread, one intent at a time in arrival order; a
      // null intent is ignored.
      if (intent == null) {
         return;
      }

      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
         this.setStatus(PlaylistStatus.LOADING);
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         // A missing age extra falls back to 24 hours; createLoadIntent always sends 0, which
         // turns the age check off.
         long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TWENTY_FOUR_HOURS_MILLISECS);
         // An absent or empty filename fails at once with ERROR_LOADING, and no loader is created.
         if (filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
            return;
         }

         Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
         // Cancellation is checked after the load returns and takes precedence over any result, so
         // a playlist loaded before the flag was seen is discarded and reported as
         // CANCELLED_LOADING.
         if (this.cancelled
               || (this.loader != null && this.loader.isCancelled())
               || (this.expander != null && this.expander.isCancelled())) {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(filename, null);
            return;
         }

         if (playlist != null) {
            Intent loaded = new Intent();
            loaded.setAction(BROADCAST_PLAYLIST_LOADED);
            loaded.addCategory("android.intent.category.DEFAULT");
            // Only a successful load replaces the shared playlist; a failed one leaves the
            // previous playlist in place.
            currentPlaylist = playlist;
            loaded.putExtra(EXTRA_FILENAME, filename);
            loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcaster.sendBroadcast(loaded);
         } else {
            Intent notLoaded = new Intent();
            notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoaded.addCategory("android.intent.category.DEFAULT");
            // The status tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
            // LOADING when the loader was cancelled.
            notLoaded.putExtra(EXTRA_STATUS, this.status.name());
            notLoaded.putExtra(EXTRA_FILENAME, filename);
            this.broadcaster.sendBroadcast(notLoaded);
         }
         return;
      }

      if (ACTION_EXPAND.equals(action)) {
         this.setStatus(PlaylistStatus.EXPANDING);
         // EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist; with none it fails
         // as ERROR_EXPANDING.
         Playlist source = currentPlaylist;
         if (source == null) {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
         }

         String playlistId = source.id;
         boolean saveAfterExpanding = false;
         int filesResId = intent.getIntExtra(EXTRA_FILE_RESOURCE_ARRAY_ID, 0);
         int titlesResId = intent.getIntExtra(EXTRA_TITLE_RESOURCE_ARRAY_ID, 0);
         int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ARRAY_ID, 0);
         int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_ARRAY_ID, 0);
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         // "".equals(null) is false, so a null filename with the flag set still enables saving,
         // and savePlaylist then ends in ERROR_SAVING after the expanded broadcast has gone out.
         if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
            saveAfterExpanding = true;
         }

         Playlist expanded = null;
         if (this.cancelled) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, source.id);
            return;
         } else {
            Resources resources = this.getResources();
            if (resources != null) {
               // The expander starts from the source id and name, takes its description, artwork,
               // category and sort order, and adds the tracks from the four resource arrays.
               this.expander = new Playlist.PlaylistExpander(source.id, source.name);
               if (this.expander != null) {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  Playlist.PlaylistExpander currentExpander = this.expander;
                  currentExpander.description = source.description;
                  currentExpander.artwork = source.artwork;
                  currentExpander.category = source.category;
                  currentExpander.sortOrder = source.sortOrder;
                  expanded = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
               }
            }
         }

         // A CANCEL that arrives while tracks are being added is seen here, after build(), and the
         // expanded playlist is discarded.
         if (this.expander != null && this.expander.isCancelled()) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlistId);
            return;
         }

         if (expanded != null) {
            this.setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist.
            AudioService.playlistExpanded(expanded);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            // The expanded playlist replaces the shared one before the broadcast is sent, so
            // receivers that call getCurrentPlaylist get the expanded version.
            currentPlaylist = expanded;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            this.broadcaster.sendBroadcast(expandedIntent);
            // Saving comes after the expanded broadcast, so a save failure follows a success that
            // was already reported.
            if (saveAfterExpanding) {
               this.savePlaylist(expanded, filename);
            }
         } else {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistId);
         }
         return;
      }

      if (ACTION_SAVE.equals(action)) {
         // SAVING is set before savePlaylist checks its inputs, so an invalid request shows SAVING
         // briefly before ERROR_SAVING.
         this.setStatus(PlaylistStatus.SAVING);
         this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // This runs on the main thread before the intent is queued, so CANCEL takes effect while an
      // earlier request is still running instead of waiting behind it.
      if (intent != null) {
         String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            this.cancelled = true;
            if (this.loader != null) {
               this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.expander != null) {
               this.expander.cancel();
            }

            // The CANCEL intent is still passed to super and queued, but onHandleIntent has no
            // branch for it.
            this.stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
