/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * volatile field and in private SharedPreferences, so the static getStatus helpers can answer from
 * any context without a reference to the service. A successful load or expand becomes the static
 * currentPlaylist, which later expand and save requests read, so one of those must come first. A
 * CANCEL intent is caught in onStartCommand on the main thread, where it flags the running loader
 * or expander and stops the service, and the worker checks those flags afterwards to report a
 * cancelled status instead of a result.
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

public class PlaylistManager extends IntentService
{
  /**
   * Shared by every instance and by static callers; it is replaced only through setPlaylist, which
   * the worker calls after a successful load or expand.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * These four fields are written on the worker thread and read or changed on the main thread by
   * onStartCommand and onDestroy, which volatile makes visible across the two threads.
   */
  private volatile PlaylistStatus status;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a CANCEL intent and never cleared, so later LOAD and EXPAND intents handled by this
   * instance report cancelled; SAVE does not check it.
   */
  private volatile boolean cancelled;

  public PlaylistManager()
  {
    // The name given to super names the worker thread; status starts as UNKNOWN in memory only,
    // while the stored status keeps its last value until the first setStatus.
    super("Audioplayer_1591324592_0b47d9252a_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Returns the playlist only when the loader neither failed nor was cancelled and the age check
   * passes, otherwise null with the reason left in status. paramLong is the maximum age in
   * milliseconds, and 0 or less turns the check off.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l1 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        // A cancelled loader yields null and leaves the status as the caller set it; a failed one
        // yields null and sets ERROR_LOADING.
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Example: a timestamp 90,000,000 ms before now against the default maximum of
          // 86,400,000 ms gives STALE, and getPlaylist is never called.
          long l2 = l1 - this.loader.timestamp;
          // A positive maximum age rejects playlists that are too old or dated in the future
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          // AudioService hears of the playlist here, before onHandleIntent makes it current and
          // broadcasts PLAYLIST_LOADED.
          localPlaylist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        else if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // FileNotFoundException extends IOException, so it has to be caught first to map to
        // NOT_FOUND rather than ERROR_LOADING.
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  /**
   * Keeps the in-memory status and the stored copy in step; broadcastError and the NOT_LOADED
   * broadcast read the field, so it must be set before they are sent.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    storeStatus("STATUS", paramPlaylistStatus);
  }

  /**
   * Replaces the shared playlist with no status change and no broadcast.
   */
  static void setPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  /**
   * Saving needs a playlist and a non-empty file name; a null or empty one, or an IOException from
   * save, falls through to ERROR_SAVING and an error broadcast. Success returns early, so those
   * lines never run.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * Sends the current status plus whichever of file name and playlist id are non-null; callers set
   * the failure status first, because the STATUS extra reads this.status at send time.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.quatefen.sadsongs.Audioplayer_1591324592_0b47d9252a.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * commit writes synchronously and its boolean result is ignored; every call reaches here from
   * onHandleIntent, so the wait falls on the worker thread.
   */
  private void storeStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591324592_0b47d9252a.PlaylistManager", Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  /**
   * Builds a LOAD request whose maximum age is 0, which turns the age check off; an intent without
   * this extra gets the one-day default of 86,400,000 ms instead.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.quatefen.sadsongs.Audioplayer_1591324592_0b47d9252a.PlaylistManager.action.LOAD", null, paramContext, PlaylistManager.class);
    localIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  private void broadcastSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.quatefen.sadsongs.Audioplayer_1591324592_0b47d9252a.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * Shared prefix of the action and broadcast names; the extra keys use a different prefix and do
   * not start with it.
   */
  public static String getActionPrefix()
  {
    return "com.quatefen.sadsongs.Audioplayer_1591324592_0b47d9252a.PlaylistManager.";
  }

  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Reads the stored status rather than an instance field, so it answers even when no service is
   * running and reflects the last status any instance wrote; with no stored key it returns
   * UNKNOWN.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.quatefen.sadsongs.Audioplayer_1591324592_0b47d9252a.PlaylistManager", Context.MODE_PRIVATE);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Each test reads the stored status once and compares that single value, so the two comparisons
   * never see different readings.
   */
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Set before any intent reaches onHandleIntent; every broadcast path relies on it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // The loader is left alone while status is SAVING, so a save under way is not marked
    // cancelled; otherwise a running or pending loader is flagged CANCELLED, as a CANCEL intent
    // does.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null)
      return;
    String str1 = paramIntent.getAction();
    if ("com.quatefen.sadsongs.Audioplayer_1591324592_0b47d9252a.PlaylistManager.action.LOAD".equals(str1))
    {
      // LOADING is stored before the file name is checked, so even an empty request passes through
      // LOADING before ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      String str2 = paramIntent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");
      long l1 = paramIntent.getLongExtra("com.quatefen.sadsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((str2 != null) && (!"".equals(str2)))
      {
        Playlist localPlaylist7 = loadPlaylist(str2, l1);
        // Cancellation wins over any result: the service flag, a cancelled loader, or a cancelled
        // expander left from an earlier EXPAND in this instance all give CANCELLED_LOADING, even
        // when loadPlaylist returned a playlist.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str2, null);
          return;
        }
        // The playlist becomes current before PLAYLIST_LOADED is sent, so receivers that call
        // getPlaylist see it.
        if (localPlaylist7 != null)
        {
          Intent localIntent9 = new Intent();
          localIntent9.setAction("com.quatefen.sadsongs.Audioplayer_1591324592_0b47d9252a.PlaylistManager.broadcast.PLAYLIST_LOADED");
          localIntent9.addCategory("android.intent.category.DEFAULT");
          setPlaylist(localPlaylist7);
          localIntent9.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", str2);
          localIntent9.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", localPlaylist7.id);
          this.broadcastManager.sendBroadcast(localIntent9);
          return;
        }
        // Reaching here means STALE, NOT_FOUND or ERROR_LOADING, which the STATUS extra carries.
        Intent localIntent8 = new Intent();
        localIntent8.setAction("com.quatefen.sadsongs.Audioplayer_1591324592_0b47d9252a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent8.addCategory("android.intent.category.DEFAULT");
        localIntent8.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.STATUS", this.status.name());
        localIntent8.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME", str2);
        this.broadcastManager.sendBroadcast(localIntent8);
        return;
      }
      // A null or empty file name ends here; with a null name the error broadcast has no FILENAME
      // extra.
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(str2, null);
      return;
    }
    if ("com.quatefen.sadsongs.Audioplayer_1591324592_0b47d9252a.PlaylistManager.action.EXPAND".equals(str1))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // EXPAND works on the shared current playlist, so a LOAD or an earlier EXPAND must have set
      // it.
      Playlist localPlaylist1 = currentPlaylist;
      if (localPlaylist1 == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String str3 = localPlaylist1.id;
      // All four string-array ids must be supplied; a missing one defaults to 0, for which
      // getStringArray finds no resource.
      int i1 = paramIntent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILES_RES_ID", 0);
      int i2 = paramIntent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
      int i3 = paramIntent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int i4 = paramIntent.getIntExtra("com.quatefen.sadsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String str4 = paramIntent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");
      boolean bool = false;
      // A null file name passes this test, so with the flag set savePlaylist is still called and
      // rejects it with ERROR_SAVING after the EXPANDED broadcast.
      if ((!"".equals(str4)) && (paramIntent.getBooleanExtra("com.quatefen.sadsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        bool = true;
      Playlist localPlaylist5 = null;
      // Checked before the arrays are read, so a CANCEL that came first skips the expansion
      // entirely.
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localPlaylist1.id);
        return;
      }
      else if (localPlaylist1 != null)
      {
        Resources localResources = getResources();
        if (localResources != null)
        {
          // The expander goes into the field at once, so a CANCEL or onDestroy on the main thread
          // can reach it during expand.
          this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.title);
          if (this.expander != null)
          {
            String[] arrayOfString3 = localResources.getStringArray(i1);
            String[] arrayOfString1 = localResources.getStringArray(i2);
            String[] arrayOfString2 = localResources.getStringArray(i3);
            String[] arrayOfString4 = localResources.getStringArray(i4);
            Playlist.PlaylistExpander localPlaylistExpander = this.expander;
            localPlaylistExpander.creator = localPlaylist1.creator;
            localPlaylistExpander.image = localPlaylist1.image;
            localPlaylistExpander.annotation = localPlaylist1.annotation;
            localPlaylistExpander.info = localPlaylist1.info;
            localPlaylist5 = localPlaylistExpander.expand(arrayOfString3, arrayOfString1, arrayOfString2, arrayOfString4).build();
          }
        }
      }
      // A cancel during expand is reported as CANCELLED_EXPANDING even if build still returned a
      // playlist.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, str3);
        return;
      }
      // Order: status EXPANDED, AudioService notified, playlist made current, PLAYLIST_EXPANDED
      // sent, then the optional save, which moves status on to SAVING and then SAVED or
      // ERROR_SAVING with its own broadcast.
      if (localPlaylist5 != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // Receives the expanded playlist, which becomes current only at setPlaylist below.
        AudioService.onPlaylistExpanded(localPlaylist5);
        Intent localIntent5 = new Intent();
        localIntent5.setAction("com.quatefen.sadsongs.Audioplayer_1591324592_0b47d9252a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        localIntent5.addCategory("android.intent.category.DEFAULT");
        setPlaylist(localPlaylist5);
        localIntent5.putExtra("com.quatefen.sadsongs.PlaylistManager.extra.PLAYLIST_ID", localPlaylist5.id);
        this.broadcastManager.sendBroadcast(localIntent5);
        if (bool)
        {
          savePlaylist(localPlaylist5, str4);
          return;
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, str3);
      }
      return;
    }
    // SAVE writes whatever playlist is current, and with none savePlaylist stores ERROR_SAVING;
    // this branch does not check the cancelled flag.
    if ("com.quatefen.sadsongs.Audioplayer_1591324592_0b47d9252a.PlaylistManager.action.SAVE".equals(str1))
    {
      setStatus(PlaylistStatus.SAVING);
      Playlist localPlaylist3 = currentPlaylist;
      String str5 = paramIntent.getStringExtra("com.quatefen.sadsongs.PlaylistManager.extra.FILENAME");
      savePlaylist(localPlaylist3, str5);
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Cancel requests are handled here, since queued intents only reach onHandleIntent one after another
    if ((paramIntent != null) && ("com.quatefen.sadsongs.Audioplayer_1591324592_0b47d9252a.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      // Runs on the main thread while the worker may be inside load or expand; the worker checks
      // these flags after loadPlaylist or expand returns.
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still queued to the worker, where it matches no action and does
    // nothing.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
