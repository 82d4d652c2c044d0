/*
 * Loads, expands and saves playlists on the IntentService worker thread, reports each outcome as a
 * local broadcast, and records progress as a PlaylistStatus that setStatus keeps in memory and in
 * private SharedPreferences. onHandleIntent dispatches by action. LOAD opens a file through
 * Playlist.PlaylistLoader and, if the file is fresh, stores the result in the static
 * currentPlaylist. EXPAND builds a fuller playlist from four string-array resources through
 * Playlist.PlaylistExpander and can chain into a save. SAVE writes currentPlaylist. CANCEL is
 * acted on in onStartCommand on the main thread, which flags the loader, the expander and the
 * cancelled field so the running job sees it. Static helpers read the persisted status so other
 * components can query progress from any ContextWrapper.
 */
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

public class Audioplayer_1591323649_858bd3eb0d_PlaylistManager extends IntentService
{
  /**
   * Every action and broadcast string below begins with this prefix, so a receiver can match all
   * of them through getActionPrefix; the EXTRA keys use a shorter namespace and do not share it.
   */
  private static final String ACTION_PREFIX =
      "com.quatefen.sadsongs.Audioplayer_1591323649_858bd3eb0d.PlaylistManager.";
  private static final String ACTION_LOAD =
      "com.quatefen.sadsongs.Audioplayer_1591323649_858bd3eb0d.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND =
      "com.quatefen.sadsongs.Audioplayer_1591323649_858bd3eb0d.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE =
      "com.quatefen.sadsongs.Audioplayer_1591323649_858bd3eb0d.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL =
      "com.quatefen.sadsongs.Audioplayer_1591323649_858bd3eb0d.PlaylistManager.action.CANCEL";
  private static final String ACTION_PLAYLIST_LOADED =
      "com.quatefen.sadsongs.Audioplayer_1591323649_858bd3eb0d.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED =
      "com.quatefen.sadsongs.Audioplayer_1591323649_858bd3eb0d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_SAVED =
      "com.quatefen.sadsongs.Audioplayer_1591323649_858bd3eb0d.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ACTION_PLAYLIST_EXPANDED =
      "com.quatefen.sadsongs.Audioplayer_1591323649_858bd3eb0d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_ERROR =
      "com.quatefen.sadsongs.Audioplayer_1591323649_858bd3eb0d.PlaylistManager.broadcast.ERROR";
  private static final String EXTRA_FILENAME =
      "com.quatefen.sadsongs.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID =
      "com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID =
      "com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      "com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS =
      "com.quatefen.sadsongs.PlaylistManager.extra.STATUS";
  /**
   * Name of the private preferences file that holds only KEY_STATUS, written by persistStatus and
   * read by readStatus.
   */
  private static final String PREFS_NAME =
      "com.quatefen.sadsongs.Audioplayer_1591323649_858bd3eb0d.PlaylistManager";
  private static final String KEY_STATUS = "STATUS";
  /**
   * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast send its
   * name as EXTRA_STATUS, so it must be set before those broadcasts go out.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives any one service instance and is shared with setCurrentPlaylist and
   * getCurrentPlaylist; EXPAND and SAVE only work once LOAD or setCurrentPlaylist has filled it.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and change these objects
   * while onHandleIntent is using them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Only ever set to true, in onStartCommand; each new service instance starts with false.
   */
  private volatile boolean cancelled;
  /**
   * Assigned in onCreate; every broadcast method relies on onCreate having run first.
   */
  private android.support.v4.content.LocalBroadcastManager broadcasts;
  public Audioplayer_1591323649_858bd3eb0d_PlaylistManager()
  {
    // The string passed to super names the worker thread that runs onHandleIntent.
    super("Audioplayer_1591323649_858bd3eb0d_PlaylistManager");
  }
  /**
   * A max age of 0 makes loadPlaylist skip the freshness check, so a file of any age loads; an
   * intent without this extra would fall back to one day in onHandleIntent.
   */
  static Intent buildLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context,
                               Audioplayer_1591323649_858bd3eb0d_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  /**
   * Writes through a PlaylistLoader that wraps the playlist. Success sets SAVED and sends
   * PLAYLIST_SAVED. A null playlist, a null or empty filename, or an IOException sets ERROR_SAVING
   * and sends an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    PlaylistStatus failStatus = PlaylistStatus.ERROR_SAVING;
    if ((playlist != null) &&
        (filename != null) &&
        (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);

      // Kept in the field so that onStartCommand can reach it; onDestroy leaves it alone while the
      // status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (null != loader)
      {
        try
        {
          loader.write(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
          return;
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    // Reached both for rejected input and for a failed write.
    setStatus(failStatus);
    broadcastError(filename, null);
  }

  /**
   * Returns a playlist only if the open is neither cancelled nor failed and the file is fresh
   * enough. A cancelled open returns null and leaves the status at LOADING; a failed one sets
   * ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist playlist = null;
    PlaylistStatus failStatus;
    loader = new Playlist.PlaylistLoader();
    if (null != loader)
    {
      try
      {
        // The time is taken before open. Example: maxAge of one day (86,400,000 ms) and a
        // timestamp two days old gives an age of 172,800,000 ms, which exceeds maxAge, so the
        // playlist is STALE and is never read. A timestamp in the future gives a negative age and
        // is also treated as stale.
        long currentTime = System.currentTimeMillis();
        loader.open(this, filename);
        if (!loader.isCancelled() && !loader.isFailed())
        {
          long playlistAge = currentTime - loader.timestamp;
          //a max age of 0 or less means the playlist never goes stale
          if ((maxAge > 0) &&
              ((playlistAge < 0) || (playlistAge > maxAge))) //stale
          {
            setStatus(PlaylistStatus.STALE);
            // Returns null, so onHandleIntent sends PLAYLIST_NOT_LOADED with status STALE.
            return playlist;
          }
          playlist = loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears of the playlist before onHandleIntent sends the PLAYLIST_LOADED
          // broadcast.
          AudioService.onPlaylistLoaded(playlist);
        } //! cancelled
        else if (loader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        failStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failStatus = PlaylistStatus.ERROR_LOADING;
      } //IOException
      setStatus(failStatus);
    }
    return playlist;
  }
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcasts = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  @Override
  public void onDestroy()
  {
    // An in-progress write is not marked cancelled when the service is destroyed, but an expander
    // that is loading or saving is always cancelled.
    if (status != PlaylistStatus.SAVING)
    {
      if ((loader != null) &&
          (loader.isLoading() || loader.isSaving()))
      {
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
    }
    if ((expander != null) &&
        (expander.isLoading() || expander.isSaving()))
    {
      expander.cancel();
    }
    super.onDestroy();
  }
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread as soon as the intent arrives. Cancellation therefore
    // takes effect at once instead of waiting behind the job that onHandleIntent is running. The
    // CANCEL intent is still passed to super, so it is queued and later reaches onHandleIntent,
    // where it does nothing.
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        if (loader != null)
        {
          loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null)
        {
          expander.cancel();
        }
        this.stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (null != intent)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // Persisted first, so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The one-day default applies only when the extra is missing; buildLoadIntent always
        // supplies 0.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                DateUtils.DAY_IN_MILLIS);
        Playlist playlist = null;
        if ((null != filename) &&
            (!"".equals(filename)))
        {
          playlist = loadPlaylist(filename, maxAge);
          // Cancellation is checked whatever loadPlaylist returned. An expander left in the field
          // by an earlier EXPAND in this instance also counts if it was cancelled.
          if (cancelled ||
              ((loader != null) && loader.isCancelled()) ||
              ((expander != null) && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (null != playlist)
          {
            final Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver that calls getCurrentPlaylist sees the new
            // playlist.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcasts.sendBroadcast(broadcast);
          }
          else
          {
            final Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status name tells the receiver why nothing loaded, for example STALE, NOT_FOUND
            // or ERROR_LOADING.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcasts.sendBroadcast(broadcast);
          }
        }
        else
        {
          // A null or empty filename never reaches loadPlaylist.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist expanded = null;
        // Read once into a local, so a concurrent setCurrentPlaylist cannot swap the playlist
        // during expansion.
        final Playlist playlist = currentPlaylist;
        //If there isn't a current playlist at this point, something else went wrong => fail
        if (null == playlist)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String playlistID = playlist.id;
        // Callers must supply all four resource ids, because getStringArray with id 0 throws
        // Resources.NotFoundException.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename turns saving off. A null filename still allows it, and savePlaylist
        // then rejects it with ERROR_SAVING.
        final boolean saveAfterExpanding =
            (!"".equals(filename) &&
             intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        // Checked before any resources are read, so a cancel that arrived earlier skips the
        // expansion entirely.
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          expanded = null;
          return;
        }
        else if (null != playlist)
        {
          final Resources res = getResources();
          if (null == res) expanded = null;
          else
          {
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (null == expander)
            {
              expanded = null;
            }
            else
            {
              final String[] paths = res.getStringArray(filesResId);
              final String[] titles = res.getStringArray(titlesResId);
              final String[] descriptions = res.getStringArray(descriptionsResId);
              final String[] types = res.getStringArray(typesResId);
              // Metadata is copied from the source playlist so the expanded playlist keeps it.
              expander.description = playlist.description;
              expander.genre = playlist.genre;
              expander.author = playlist.author;
              expander.cover = playlist.cover;
              expanded = expander.expand(paths, titles, descriptions, types).build();
            }
          }
        }
        if (null != expander)
        {
          // A cancellation during expand overrides any result that was built.
          if (expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
            return;
          }
        }
        if (null != expanded)
        {
          // The order matters: AudioService is told first, then currentPlaylist is replaced and
          // EXPANDED is sent. Any save follows, so it writes the expanded playlist, and its SAVED
          // broadcast arrives after EXPANDED.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expanded);
          final Intent broadcast = new Intent();
          broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expanded;
          broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
          broadcasts.sendBroadcast(broadcast);
          if (saveAfterExpanding)
          {
            savePlaylist(expanded, filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistID);
        }
      } //ACTION_EXPAND
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // If no playlist is current, savePlaylist fails with ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      } //ACTION_SAVE
      else if (ACTION_CANCEL.equals(action))
      {
        //cancelling is handled in onStartCommand
      } //ACTION_CANCEL
    } //intent != null
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  /**
   * Always carries the current status name; filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistID)
  {
    final Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (null != filename)
    {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (null != playlistID)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    }
    broadcasts.sendBroadcast(intent);
  }
  private void broadcastSaved(String filename)
  {
    final Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcasts.sendBroadcast(intent);
  }
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  /**
   * commit writes synchronously, so a readStatus issued after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    persistStatus(KEY_STATUS, status);
  }
  /**
   * Returns UNKNOWN when the key was never written; valueOf throws IllegalArgumentException if the
   * stored string is not an enum constant name.
   */
  static PlaylistStatus readStatus(final ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (null != prefs)
    {
      if (prefs.contains(KEY_STATUS))
      {
        String savedStatus = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(savedStatus);
      }
    }
    return status;
  }
  private void persistStatus(String key, PlaylistStatus value)
  {
    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor prefsEditor;
    if (null != prefs)
    {
      prefsEditor = prefs.edit();
      if (null != prefsEditor)
      {
        prefsEditor.putString(key, value.name());
        prefsEditor.commit();
      }
    }
  }
  /**
   * These helpers read the persisted value, not the instance field, so they need no running
   * service instance.
   */
  static boolean isExpanding(final ContextWrapper context)
  {
    return (PlaylistStatus.EXPANDING == readStatus(context));
  }
  static boolean isLoadingOrExpanding(final ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);
    return ((PlaylistStatus.LOADING == status) ||
            (PlaylistStatus.EXPANDING == status));
  }
  static boolean isSavingOrExpanding(final ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);
    return ((PlaylistStatus.SAVING == status) ||
            (PlaylistStatus.EXPANDING == status));
  }
};
