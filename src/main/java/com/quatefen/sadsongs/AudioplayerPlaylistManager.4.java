/*
 * Handles playlist requests one at a time on the IntentService worker thread: LOAD reads a
 * playlist file and checks its age, EXPAND builds a playlist from four string-array resources, and
 * SAVE writes the shared playlist to a file. The working playlist is held in a static field, so
 * EXPAND and SAVE need an earlier LOAD or setSharedPlaylist to have filled it. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, which other components read
 * through readStatus and the is... helpers. Results go out as local broadcasts, and CANCEL skips
 * the queue in onStartCommand to flag the running work.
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

/**
 * IntentService that loads, expands and saves playlists on its worker thread
 * and reports the results through local broadcasts.
 */
public class AudioplayerPlaylistManager
        extends IntentService{

    /**
     * Set in onCreate, and every result broadcast is sent through it, so broadcasts stay inside
     * this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it from
     * the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the current load or save; the main thread may set its state to CANCELLED while the
     * worker uses it.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    /**
     * Expander of the current EXPAND request; onStartCommand and onDestroy may call cancel() on it
     * from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it is shared with the callers of the static accessors and is not tied to one
     * service instance.
     */
    static private Playlist sharedPlaylist;
    /**
     * Set by CANCEL; LOAD checks it after reading and EXPAND checks it before reading resources.
     */
    private volatile boolean cancelled;

    public AudioplayerPlaylistManager () {
        // Names the IntentService worker thread.
        super("Audioplayer_1591324013_d0ac184175_PlaylistManager");
    }
  // --- ACTIONS ---
  private static final String PREFIX = getPrefix ();

  /**
   * Preferences file holding the STATUS key, written by saveStatus and read by readStatus.
   */
  private static final String PREFERENCES_NAME = "com.quatefen.sadsongs.Audioplayer_1591324013_d0ac184175.PlaylistManager";

  /**
   * Actions are built from PREFIX, which works because PREFIX is declared, and therefore
   * initialised, above them.
   */
  private static final String ACTION_LOAD = PREFIX + "action.LOAD";

  private static final String ACTION_SAVE = PREFIX + "action.SAVE";

  private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

  // Handled in onStartCommand()
  private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

  // --- PARAMETERS ---
  private static final String EXTRA_PREFIX = "com.quatefen.sadsongs.PlaylistManager.";
  /**
   * Extras use a shorter prefix than actions and broadcasts, so the two kinds of keys are
   * distinct.
   */
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  //maxAgeMillisecs is a long. Only used by LOAD
  // use it to specify the maximum age of a file before it is considered to be too old.
  // specify 0 to ignore file age
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  //RES_ID is a int. Only used by EXPAND
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  /**
   * A boolean that EXPAND reads only when the filename extra is not an empty string.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  /**
   * Broadcast actions are this string plus a suffix such as broadcast.PLAYLIST_LOADED, so
   * receivers can build the same names by calling it.
   */
  public static String getPrefix() {
    return "com.quatefen.sadsongs.Audioplayer_1591324013_d0ac184175.PlaylistManager.";
  }

  /**
   * Creates an intent that makes this service load the given playlist file
   * without checking its age.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
      Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // A value of 0 turns off the age check in loadPlaylist; without this extra, LOAD would use a
      // one-day limit.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
  }

  /**
   * Replaces the playlist that EXPAND and SAVE work on.
   */
  static void setSharedPlaylist( Playlist playlist) {
      AudioplayerPlaylistManager.sharedPlaylist = playlist;
  }

  static Playlist getSharedPlaylist() {
      return  AudioplayerPlaylistManager.sharedPlaylist;
  }

  /**
   * Reads the status stored by setStatus, so callers see the last state even when the service is
   * not running. It returns UNKNOWN when nothing is stored, and valueOf throws
   * IllegalArgumentException for a stored name that matches no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
    SharedPreferences sP = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if (sP != null) {
      if (sP.contains("STATUS")) {
        retVal = PlaylistStatus.valueOf(sP.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }

    return retVal;
  }

  static boolean isExpanding(ContextWrapper context) {
    return PlaylistStatus.EXPANDING == readStatus(context);
  }

  /**
   * EXPANDING counts for both this helper and isSavingOrExpanding.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
  }

  @Override
  public void onCreate() {
      super.onCreate();
      broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
      // Load and save share fileTask, so the status check keeps a running save from being marked
      // CANCELLED; only a load that is running or pending gets cancelled.
      if ( status != PlaylistStatus.SAVING && fileTask != null && ( fileTask.isRunning() || fileTask.isPending() ) ) {
          fileTask.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
      if ( expander != null && (expander.isRunning() || expander.isPending() ) ) {
          expander.cancel();
      }
      super.onDestroy();
  }

  @Override
  public int onStartCommand( Intent intent, int flags, int startId ) {
      // CANCEL is handled here, before it would be queued behind the running
      // intent in onHandleIntent()
      if ( intent != null && ACTION_CANCEL.equals ( intent.getAction () ) ) {
          // Work already inside onHandleIntent sees this flag, the CANCELLED loader state or the
          // cancelled expander at its next check.
          cancelled = true;
          if ( fileTask != null ) {
              fileTask.state = Playlist.PlaylistLoader.State.CANCELLED;
          }
          if ( expander != null ) {
              expander.cancel();
          }
          stopSelf();
      }
      // The CANCEL intent is still passed on and queued like any other, and onHandleIntent does
      // nothing for it.
      return ( super.onStartCommand( intent, flags, startId ) );
  }

  @Override
  protected void onHandleIntent ( Intent intent ) {
      if ( intent != null ) {
          final String action = intent.getAction();
          if ( ACTION_LOAD.equals ( action ) ) {
              setStatus ( PlaylistStatus.LOADING );
              final String filename = intent.getStringExtra ( EXTRA_FILENAME );
              // Without the extra, a file older than 24 hours (86,400,000 ms) is stale;
              // createLoadIntent always passes 0 to skip this check.
              long maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) 24 * 60 * 60 * 1000);
              Playlist playlist = null;
              // A null name gives an error broadcast with no filename extra, and an empty name
              // gives one whose filename extra is the empty string.
              if ( filename == null || "".equals(filename) ) {
                  setStatus ( PlaylistStatus.ERROR_LOADING);
                  broadcastError(filename, null);
              } else {
                  playlist = loadPlaylist(filename, maxAgeMsecs);
                  // Checked after the read returns, so a cancel turns the result into
                  // CANCELLED_LOADING even when a playlist was read.
                  if (cancelled || (fileTask != null && fileTask.isCancelled() ) || (expander != null && expander.isCancelled() )  ) {
                      setStatus(PlaylistStatus.CANCELLED_LOADING);
                      broadcastError(filename, null);
                      return;
                  } else if ( playlist == null ) {
                      Intent broadcastIntent = new Intent();
                      broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                      broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
                      broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                      broadcastManager.sendBroadcast(broadcastIntent);
                  } else {
                      Intent broadcastIntent = new Intent();
                      broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                      // The playlist is shared before the broadcast is sent, so a receiver can
                      // already fetch it with getSharedPlaylist.
                      AudioplayerPlaylistManager.setSharedPlaylist ( playlist );
                      broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                      broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id);
                      broadcastManager.sendBroadcast(broadcastIntent);
                  }
              }
          } else if ( ACTION_EXPAND.equals ( action ) ) {
              setStatus ( PlaylistStatus.EXPANDING);
              final Playlist source = AudioplayerPlaylistManager.getSharedPlaylist();
              if ( source == null ) {
                  setStatus( PlaylistStatus.ERROR_EXPANDING );
                  broadcastError( null, null );
                  return;
              }
              Playlist playlist = null;
              // Kept before expanding so the error broadcasts below can report the source id.
              final String playlistId = source.id;
              // A missing id extra reads as 0, which getStringArray cannot resolve, so all four
              // extras must be set.
              final int filesResId = intent.getIntExtra ( EXTRA_FILES_RES_ID, 0 );
              final int titlesResId = intent.getIntExtra ( EXTRA_TITLES_RES_ID, 0 );
              final int descriptionsResId = intent.getIntExtra ( EXTRA_DESCRIPTIONS_RES_ID, 0 );
              final int trackTypesResId = intent.getIntExtra ( EXTRA_TRACK_TYPES_RES_ID, 0 );
              final String filename = intent.getStringExtra ( EXTRA_FILENAME );
              boolean saveAfterExpanding = false;
              // A null filename also passes this check; saveAfterExpanding can then be true and
              // savePlaylist ends in ERROR_SAVING.
              if ( !"".equals(filename) ) {
                  saveAfterExpanding =  intent.getBooleanExtra ( EXTRA_SAVE_AFTER_EXPANDING, false );
              }

              // A CANCEL that arrives before this point stops EXPAND before any resource is read.
              if ( cancelled ) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, source.id);
                  return;
              } else if ( source != null ) {
                  final Resources resources = getResources();
                  if ( resources != null ) {
                      expander = new Playlist.PlaylistExpander(source.id, source.name);
                      if (expander != null) {
                          final String[] filenames = resources.getStringArray(filesResId);
                          final String[] titles = resources.getStringArray(titlesResId);
                          final String[] descriptions = resources.getStringArray(descriptionsResId);
                          final String[] trackTypeUrls = resources.getStringArray(trackTypesResId);

                          expander.author = source.author;
                          expander.description = source.description;
                          expander.artwork = source.artwork;
                          expander.genre = source.genre;
                          // The expansion runs here on the worker thread; a CANCEL from the main
                          // thread reaches it through the expander field.
                          playlist = expander.expand(filenames, titles, descriptions, trackTypeUrls).toPlaylist( );
                      }
                  }
              }
              // Cancellation is checked first, so a cancelled expansion is reported as cancelled
              // even when a playlist came back.
              if ( expander != null && expander.isCancelled() ) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
              } else if ( playlist != null ) {
                  // EXPANDED is stored before AudioService and the receivers are told, so a status
                  // read from their handlers already shows it.
                  setStatus( PlaylistStatus.EXPANDED );
                  // This receives the expanded playlist. The shared playlist is replaced by it
                  // just below.
                  AudioService.onPlaylistExpanded ( playlist );
                  if ( playlist != null ) {
                      Intent broadcastIntent = new Intent();
                      broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                      // As in LOAD, the shared playlist is swapped before the broadcast.
                      AudioplayerPlaylistManager.setSharedPlaylist ( playlist );
                      broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                      broadcastManager.sendBroadcast(broadcastIntent);
                  }
                  // Saving runs after the EXPANDED broadcast; savePlaylist moves the status on to
                  // SAVED or ERROR_SAVING.
                  if ( saveAfterExpanding ) {
                      savePlaylist ( playlist, filename );
                  }
              } else {
                  setStatus( PlaylistStatus.ERROR_EXPANDING );
                  broadcastError( null, playlistId );
              }
          } else if ( ACTION_SAVE.equals ( action ) ) {
              setStatus ( PlaylistStatus.SAVING);
              // Saves whatever playlist is currently shared; a null playlist or a missing name
              // ends in ERROR_SAVING.
              savePlaylist ( AudioplayerPlaylistManager.getSharedPlaylist(), intent.getStringExtra ( EXTRA_FILENAME ) );
          } else if ( ACTION_CANCEL.equals ( action ) ) {
              // Nothing to do here, cancelling is handled in onStartCommand()
          }
      }
  }

  /**
   * Returns a playlist only when the read succeeds and the file is fresh. A failed read sets
   * ERROR_LOADING, an IOException ERROR_LOADING, a missing file NOT_FOUND and an old one STALE,
   * all returning null. A cancelled read returns null and leaves the status at LOADING.
   */
  private Playlist loadPlaylist(final String filenameIn, final long maxAgeMsecs) {
      Playlist retVal = null;
      fileTask = new Playlist.PlaylistLoader();
      if ( fileTask != null ) {
          try {
              // Taken before the read, so the time spent reading does not count toward the file's
              // age.
              final long timeAtStartOfRead = System.currentTimeMillis();
              fileTask.read( this, filenameIn );
              if ( fileTask.isCancelled() || fileTask.isFailed() ) {
                  // Cancelled or failed, nothing to return
                  if ( fileTask.isFailed() ) {
                      setStatus(PlaylistStatus.ERROR_LOADING);
                  }
              } else {
                  // For example, a start of 1,000,000 and a timestamp of 400,000 give 600,000 ms,
                  // which is stale under a 500,000 limit. A negative age, meaning a timestamp in
                  // the future, is also stale whenever a limit is set.
                  final long difference = timeAtStartOfRead - fileTask.timestamp;
                  if (maxAgeMsecs > 0 && ( difference < 0 || difference > maxAgeMsecs ) ) {
                      setStatus(PlaylistStatus.STALE);
                  } else {
                      retVal = fileTask.toPlaylist( this );
                      setStatus(PlaylistStatus.FRESH);
                      // AudioService gets the playlist here, before onHandleIntent checks for a
                      // cancel.
                      AudioService.onPlaylistLoaded(retVal);
                  }
              }
          } catch (FileNotFoundException fnf) {
              // The subclass is caught ahead of IOException, so a missing file reports NOT_FOUND
              // rather than ERROR_LOADING.
              setStatus( PlaylistStatus.NOT_FOUND );
          } catch (IOException ioException) {
              ioException.printStackTrace();
              setStatus( PlaylistStatus.ERROR_LOADING );
          }
      }

      return retVal;
  }
  /**
   * Writes through a loader built from the playlist. A null playlist, a null or empty name, or an
   * IOException ends in ERROR_SAVING and an error broadcast carrying the name.
   */
  private void savePlaylist(final Playlist playlistIn, final String filenameIn) {
      boolean success = false;
      if ( playlistIn != null && filenameIn != null && ! "".equals(filenameIn) ) {
          setStatus ( PlaylistStatus.SAVING );
          fileTask = new Playlist.PlaylistLoader (playlistIn);
          if (fileTask != null) {
              try {
                  fileTask.write ( this, filenameIn );
                  // Set only after write returns, so a write that throws falls through to the
                  // error path below.
                  success = true;
                  setStatus ( PlaylistStatus.SAVED );
                  broadcastPlaylistSaved ( filenameIn );
              } catch (IOException ioException) {
                  ioException.printStackTrace();
              }
          }
      }
      if ( ! success ) {
          setStatus( PlaylistStatus.ERROR_SAVING );
          broadcastError(filenameIn, null);
      }
  }

  /**
   * commit() writes at once, so a readStatus call made after this returns sees the new value.
   */
  private void saveStatus(final String key, final PlaylistStatus status) {
      SharedPreferences sP = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
      if (sP != null) {
          SharedPreferences.Editor editor = sP.edit();
          if (editor != null) {
              editor.putString(key, status.name());
              editor.commit();
          }
      }
  }

  /**
   * Every status change in this class goes through here, which keeps the field and the stored
   * value the same.
   */
  private void setStatus(final PlaylistStatus statusIn) {
      status = statusIn;
      saveStatus("STATUS", statusIn);
  }
    /**
     * Carries the playlist id in the LOADED, EXPANDED and error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Sent only after write has returned without throwing.
     */
    private void broadcastPlaylistSaved(final String filename) {
      Intent resultIntent = new Intent();
      resultIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
      resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
      resultIntent.putExtra( EXTRA_FILENAME, filename );
      broadcastManager.sendBroadcast ( resultIntent );
    }

  /**
   * Broadcasts an error with the current status and, when given, the file name and playlist id.
   */
  private void broadcastError(final String filename, final String playlistId) {
      Intent resultIntent = new Intent();
      resultIntent.setAction( getPrefix() + "broadcast.ERROR");
      resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status set just before this call, such as NOT_FOUND or CANCELLED_EXPANDING, tells
      // receivers why the request failed.
      resultIntent.putExtra ( EXTRA_STATUS, status.name() );
      if ( filename != null ) {
          resultIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if ( playlistId != null ) {
          resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId );
      }
      broadcastManager.sendBroadcast ( resultIntent );
  }

}
