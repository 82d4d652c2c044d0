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
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * Its status is also written to shared preferences, so the static helpers can read it without a
 * reference to the service.
 */
public class Audioplayer_1591323625_5607782967_PlaylistManager extends IntentService {
  /**
   * Prefix of the actions, broadcasts and preferences of this service.
   */
  private static final String PACKAGE_NAME = "com.quatefen.sadsongs.Audioplayer_1591323625_5607782967";

  /**
   * Prefix of the extra field names.
   */
  private static final String EXTRA_PACKAGE_NAME = "com.quatefen.sadsongs";

  private static final String PREFERENCES_NAME = PACKAGE_NAME + ".PlaylistManager";

  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds.
   */
  private static final long MILLISECS_IN_A_DAY = 86400000L;

  /**
   * The loader, expander, cancelled flag and status are volatile because onStartCommand and
   * onDestroy run on the main thread while onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.PlaylistExpander expander;

  private volatile boolean cancelled;

  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private LocalBroadcastManager broadcaster;

  /**
   * Static, so the last loaded or expanded playlist is shared across service instances and
   * readable through getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  /**
   * Broadcast Intent action when a playlist was loaded into {@link #currentPlaylist}.
   * <br/>
   * String extra field <code>extra.FILENAME</code> - name of the file the playlist was loaded from.
   * String extra field <code>extra.PLAYLIST_ID</code> - loaded playlist id.
   */
  private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME
          + ".PlaylistManager.broadcast.PLAYLIST_LOADED";

  /**
   * Broadcast Intent action when a playlist was saved.
   * String extra field <code>extra.FILENAME</code> - name of the file the playlist was saved to.
   * <br/>
   * If this action isn't received, then check #BROADCAST_ERROR.
   */
  private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME
          + ".PlaylistManager.broadcast.PLAYLIST_SAVED";

  /**
   * Broadcast Intent action when {@link #currentPlaylist} was expanded.
   * <br/>
   * String extra field extra.PLAYLIST_ID - expanded playlist id.
   * <br/>
   * If this action isn't received, then check #BROADCAST_ERROR.
   */
  private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME
          + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  /**
   * Broadcast Intent action when {@link #currentPlaylist} wasn't loaded.
   * <br/>
   * <br/>
   * String extra field extra.STATUS - status of the play list manager.
   * String extra field extra.FILENAME - name of the file that was to be loaded.
   */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME
          + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  /**
   * Broadcast Intent action describing error.
   * <br/>
   * String extra field extra.STATUS - status of the playlist manager.
   * String extra field <code>extra.FILENAME</code> - name of the file used if
   * operation was load or save.
   * String extra field <code>extra.PLAYLIST_ID</code> - Playlist id if the
   * operation was expand and a playlist was specified.
   */
  private static final String BROADCAST_ERROR = PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";

  /**
   * Action to load a playlist.
   * Load playlist from file specified by the String extra field extra.FILENAME.
   */
  private static final String ACTION_LOAD_PLAYLIST = PACKAGE_NAME
          + ".PlaylistManager.action.LOAD";

  /**
   * Action to save {@link #currentPlaylist}. Save to file specified by the String extra field extra.FILENAME.
   */
  private static final String ACTION_SAVE_PLAYLIST = PACKAGE_NAME
          + ".PlaylistManager.action.SAVE";

  /**
   * Action to cancel all actions.
   */
  private static final String ACTION_CANCEL_PLAYLIST = PACKAGE_NAME
          + ".PlaylistManager.action.CANCEL";

  /**
   * Action to expand the {@link #currentPlaylist}.
   */
  private static final String ACTION_EXPAND_PLAYLIST = PACKAGE_NAME
          + ".PlaylistManager.action.EXPAND";

  /**
   * Integer extra field that specifies the resource id for the array of
   * file names. Used by #ACTION_EXPAND_PLAYLIST.
   */
  private static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE_NAME
          + ".PlaylistManager.extra.FILES_RES_ID";

  /**
   * Extra field that specifies the resource id for the array of title names.
   * Used by #ACTION_EXPAND_PLAYLIST.
   */
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_NAME
          + ".PlaylistManager.extra.TITLES_RES_ID";

  /**
   * Extra field that specifies the resource id for the array of
   * descriptions associated with each file.
   * Used by #ACTION_EXPAND_PLAYLIST.
   */
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_NAME
          + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  /**
   * Extra field that specifies the resource id for the array of track types
   * of each track.
   * Used by #ACTION_EXPAND_PLAYLIST.
   */
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_NAME
          + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * Boolean extra field to save the expanded playlist to the file given by #EXTRA_FILENAME.
   * Optional parameter for #ACTION_EXPAND_PLAYLIST.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_NAME
          + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Extra field to specify the name of the file to load from or save to.<br/>
   * Used by:<br/>
   * #ACTION_LOAD_PLAYLIST<br/>
   * #ACTION_SAVE_PLAYLIST<br/>
   * #ACTION_EXPAND_PLAYLIST<br/>
   */
  private static final String EXTRA_FILENAME = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";

  /**
   * Extra field to specify the maximum age of a loaded file to use. 0 accepts any age.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE_NAME +
          ".PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * Extra field with the status of the playlist manager.
   */
  private static final String EXTRA_STATUS = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

  /**
   * Extra field with the id of a playlist.
   */
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";

  public Audioplayer_1591323625_5607782967_PlaylistManager() {
    super("Audioplayer_1591323625_5607782967_PlaylistManager");
  }

  /**
   * Creates an intent that loads the specified file into currentPlaylist, whatever its age.
   *
   * @see #loadPlaylist(String,long)
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1591323625_5607782967_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, filename);
    // A maximum age of 0 turns off the age check. Without this extra, onHandleIntent would apply
    // its one-day default.
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0*MILLISECS_IN_A_DAY);
    return i;
  }

  /**
   * Loads a playlist from the file of a given filename.
   *
   * @param filename string name of file from which to load the playlist
   * @param maxAgeMillisecs long maximum age of the file in milliseconds. Pass 0 for any age of file.
   * @return Playlist loaded, or null
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist p = null;
    long now = 0l;
    long ageMillisecs = 0l;

    this.loader = new Playlist.PlaylistLoader();

    try {
      if (this.loader != null) {
        // The time is taken before loading, so age is measured from when the load started.
        now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if (this.loader.isCancelled() || this.loader.hasFailed()) {
          p = null;
          if (this.loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        } else {
          ageMillisecs = now - this.loader.timestampMillis;
          // A negative age means a timestamp in the future, and it counts as stale. Example: with
          // a one-day limit of 86,400,000 ms, a file written 25 hours ago is 90,000,000 ms old, so
          // it is STALE and null is returned.
          if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            p = this.loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // Only a fresh playlist is handed to AudioService. Stale, cancelled and failed loads
            // return null without notifying it.
            AudioService.onPlaylistLoaded(p);
          }
        }
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return p;
  }

  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences =
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains("STATUS")) {
      String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus constant,
      // so only status.name() values may be stored under this key.
      playlistStatus = PlaylistStatus.valueOf(statusName);
    }

    return playlistStatus;
  }

  public static String getPreferencesName() {
    return PREFERENCES_NAME;
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Saves the playlist to the given file and broadcasts the result.
   *
   * @param playlist object to save
   * @param filename string name of file to write the playlist to
   */
  private void savePlaylist(final Playlist playlist, String filename) {
    boolean saved = false;

    // A null playlist, a null filename or an empty filename skips the save and ends as
    // ERROR_SAVING with an error broadcast.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader != null) {
        try {
          this.loader.save(this, filename);
          saved = true;
          // The status is set before the broadcast, so receivers that call readStatus see SAVED.
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);

      // The filename is included in the error broadcast only when it is non-null.
      broadcastError(filename, null);
    }
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatusPreference("STATUS", status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    this.broadcaster.sendBroadcast(intent);
  }

  private void putStatusPreference(String key, PlaylistStatus status) {
    SharedPreferences preferences =
            this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit() writes synchronously, so once setStatus returns, readStatus on any thread sees
        // the new value.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistUniqueId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistUniqueId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistUniqueId);
    }
    this.broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(final ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    PlaylistStatus status = readStatus(context);

    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper context) {
    PlaylistStatus status = readStatus(context);

    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While a save is running, the loader is not cancelled, so the write can finish when the
    // service is destroyed.
    if (this.status != PlaylistStatus.SAVING) {
      if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
      this.expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Intent i = null;
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // This one-day default applies only when the intent has no max-age extra.
        final int maxAgeDays = 1;
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                maxAgeDays * MILLISECS_IN_A_DAY);
        Playlist p = null;
        boolean error = true;


        if (filename != null && !"".equals(filename)) {
          error = false;
          p = loadPlaylist(filename, maxAgeMillisecs);

          // Cancellation can come from the cancel action, the loader or the expander. Any one of
          // them turns the result into CANCELLED_LOADING.
          if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())
                                && (this.expander == null || !this.expander.isCancelled())) {
            if (p == null) {
              i = new Intent();
              i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // This carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so
              // receivers can tell why nothing was loaded.
              i.putExtra(EXTRA_STATUS, this.status.name());
              i.putExtra(EXTRA_FILENAME, filename);
              this.broadcaster.sendBroadcast(i);
            } else {
              if (p != null) {
                i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = p;
                i.putExtra(EXTRA_FILENAME, filename);
                i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                this.broadcaster.sendBroadcast(i);
              }
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);

            broadcastError(filename, null);
          }
        }

        // This is reached only for a null or empty filename.
        if (error) {
          setStatus(PlaylistStatus.ERROR_LOADING);

          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        final int DEFAULT_ARRAY_RES_ID = 0;
        setStatus(PlaylistStatus.EXPANDING);

        Playlist p = null;
        // This takes a local copy so that a reassignment of currentPlaylist during expansion does
        // not change the playlist being expanded.
        Playlist current = currentPlaylist;

        if (current == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);

          broadcastError(null, null);
        } else {
          String unique_id = current.id;
          // The resource id defaults to 0, which is not a valid resource. getStringArray then
          // throws Resources.NotFoundException, so all four array extras must be supplied.
          int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, DEFAULT_ARRAY_RES_ID);
          int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, DEFAULT_ARRAY_RES_ID);
          int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                                     DEFAULT_ARRAY_RES_ID);
          final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                                           DEFAULT_ARRAY_RES_ID);

          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test. In that case savePlaylist later ends as
          // ERROR_SAVING.
          final boolean saveAfterExpanding =
                !"".equals(filename)
              ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
              : false;

          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, current.id);
            p = null;
            return;
          } else if (current != null) {
            final Resources resources = getResources();

            if (resources != null) {
              this.expander = new Playlist.PlaylistExpander(current.id, current.name);
              if (this.expander != null) {
                String[] fileNames = resources.getStringArray(resIdFiles);
                String[] titleNames =
                        resources.getStringArray(resIdTitles);
                String[] descriptions =
                        resources.getStringArray(resIdDescriptions);
                String[] trackStypes = resources.getStringArray(resIdTrackTypes);
                // The expanded playlist keeps the filter, order, mode and options of the current
                // one.
                this.expander.filter = current.filter;
                this.expander.order = current.order;
                this.expander.mode = current.mode;
                this.expander.options = current.options;
                p = this.expander.addTracks(fileNames, titleNames, descriptions, trackStypes).toPlaylist();
              }
            }
          }

          // An expander cancelled during addTracks reports CANCELLED_EXPANDING even if a playlist
          // was built.
          if (this.expander == null || !this.expander.isCancelled()) {
            if (p == null) {
              setStatus(PlaylistStatus.ERROR_EXPANDING);

              broadcastError(null, unique_id);
            } else {
              setStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(p);
              if (p != null) {
                i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = p;
                i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                this.broadcaster.sendBroadcast(i);
              }

              // The save runs after the EXPANDED broadcast, so receivers see the expansion before
              // any SAVED or ERROR_SAVING broadcast.
              if (saveAfterExpanding) {
                savePlaylist(p, filename);
              }
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, unique_id);
          }
        }
      } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        // Status is set here as well as inside savePlaylist, so the persisted status reads SAVING
        // as soon as the intent is handled.
        setStatus(PlaylistStatus.SAVING);

        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  /**
   * The cancel action is handled here on the main thread. In onHandleIntent it would wait in the
   * queue behind the work it is meant to cancel. The cancelled flag is never reset, so intents
   * still queued in this instance report cancellation.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if(ACTION_CANCEL_PLAYLIST.equals(action)) {
        this.cancelled = true;
        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
