package com.quatefen.sadsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages an audio item cache.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
  /**
   * Shared by all service instances in the process and keyed by cache name. It is null until the
   * first registerCache call, and getCache returns null until then.
   */
  private static Map<String, AudioCacheMap> caches;

  static int getDefaultCacheSize() {
    return 1024;
  }

  public AudioCacheService() {
    super();

    currentCacheName = "";
    pendingCacheName = "";
  }

  /**
   * Every call adds one to foregroundCount. The receivers subtract one per finished, cancelled or
   * failed download and only call stopForeground once it reaches zero. Reusing one notification id
   * means repeated calls replace a single notification instead of stacking new ones.
   */
  private void showForeground(Notification notification) {
    ++foregroundCount;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Registers a cache for quick access, given its name.
   * @param name Name of the cache.
   * @param cache Cache to register.
   */
  public static void registerCache(String name, AudioCacheMap cache) {
    // Null or empty names are never registered, so the unnamed current cache, with name "", stays
    // out of the registry.
    if (name == null || name.length() <= 0) {
      // Bad key.
      return;
    }

    if (caches == null) {
      caches = new ConcurrentHashMap<>();
    }
    if (caches == null) {
      // Failed to create the collection.
      return;
    }

    // A null cache removes the name.
    if (cache != null) {
      caches.put(name, cache);
    } else {
      caches.remove(name);
    }
  }

  /**
   * Returns an instance of the named cache, if a registered instance exists.
   * @param name Name of the registered cache.
   * @return Returns the cache instance, or null if not found.
   */
  public static AudioCacheMap getCache(String name) {
    if (name == null || name.length() <= 0 ||
        null == caches) {
      // Bad key, or caches not yet initialized.
      return null;
    }

    return caches.get(name);
  }

  /**
   * Stores notfound_<name> in the AudioCacheService preferences. apply writes asynchronously, so
   * the flag can be read at once in-process but may not be on disk yet.
   */
  private static void markNotFound(Context context, String name) {
    if (name == null || name.length() <= 0) {
      // Bad key.
      return;
    }

    SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    if (settings == null) {
      // Failed to get preferences.
      return;
    }

    SharedPreferences.Editor editor = settings.edit();
    if (editor == null) {
      // Failed to create a preferences editor.
      return;
    }

    // Mark it in shared preferences, so we still have the data even if the
    // service just happens to be destroyed and recreated.
    editor.putBoolean("notfound_" + name, true);
    editor.apply();
  }

  /**
   * Starts a saver intent service, given the name of the cache to save, if
   * it's different than the one currently being saved, if any.
   * @param filename Name of the cache to save.
   * @param cache Instance of the cache to be saved.
   */
  private void startSaver(String filename, AudioCacheMap cache) {
    if (filename == null || filename.length() <= 0 || cache == null) {
      // Bad data.
      return;
    }

    // Only one save is tracked at a time. A second request for the same name while it's in flight
    // is dropped. A request for another name starts a new saver and replaces savingFilename, so
    // the receiver then reacts only to that newer save.
    if (filename.equals(savingFilename)) {
      // The saver is already running for this file.
      return;
    }

    Intent saveIntent = new Intent(this, AudioCacheSaver.class);
    // Registered before the saver starts so the saver can look the map up by this name.
    registerCache(filename, cache);
    saveIntent.putExtra(
        "com.quatefen.sadsongs.extra.FILENAME", filename);
    savingFilename = filename;
    // Started as a foreground service, so on API 26 and later the saver has to call
    // startForeground soon after it starts.
    ContextCompat.startForegroundService(this, saveIntent);
  }

  /**
   * Switches the current cache to a new instance.
   * @param name Name of the new cache.
   * @param orEmpty If true, merges the old cache into the new one, if the new
   *                one is already registered.
   */
  private void switchCache(String name, boolean orEmpty) {
    AudioCacheMap nextCache = getCache(name);
    if (nextCache == null) {
      // Create a new instance.
      currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
      currentCache.statusListener = cacheStatusCallback;
      registerCache(name, currentCache);

      // Try loading it.
      startLoader(name);
    } else {
      // A map registered elsewhere may lack this service's listeners, so they are always
      // reattached before use.
      nextCache.deleteListener = deleteListener;
      nextCache.statusListener = cacheStatusCallback;
      // Entries are merged only on request and never from a map into itself.
      if (orEmpty && currentCache != null && nextCache != currentCache) {
        nextCache.mergeFrom(currentCache);
      }
      currentCache = nextCache;
    }
    // The name changes immediately, even while the loader for it is still running.
    currentCacheName = name;
  }

  private void saveCurrentCache() {
    if (!isSaveNeeded()) {
      // No changes need to be saved.
      return;
    }

    System.currentTimeMillis();
    startSaver(currentCacheName, currentCache);
  }

  /**
   * Starts the cache loader intent service, given the name of the cache to
   * load, if it's different than the one currently being loaded, if any.
   * @param filename Name of the cache to load.
   */
  final void startLoader(String filename) {
    if (filename == null || filename.length() <= 0) {
      // No filename specified.
      return;
    }

    // loadingFilename holds the one load in flight. The loader receiver resets it when the load
    // finishes, is cancelled or fails.
    if (filename.equals(loadingFilename)) {
      // The loader is already running for this file.
      return;
    }

    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
    loadIntent.putExtra(
        "com.quatefen.sadsongs.extra.FILENAME", filename);
    loadingFilename = filename;
    startService(loadIntent);
    // Starting a load for the pending name satisfies it, so the pending name is cleared.
    if (filename.equals(pendingCacheName)) {
      pendingCacheName = "";
    }
  }

  /**
   * All service broadcasts go through LocalBroadcastManager, so only receivers in this process see
   * them.
   */
  private void broadcastAlreadyInCache(String fromUri, String toPath) {
    Intent saved = new Intent();
    saved.setAction("com.quatefen.sadsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
    saved.addCategory(Intent.CATEGORY_DEFAULT);
    saved.putExtra("com.quatefen.sadsongs.extra.FROM_URI", fromUri);
    saved.putExtra("com.quatefen.sadsongs.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(saved);
  }

  final void broadcastLoaded(String filename) {
    Intent loaded = new Intent();
    loaded.setAction("com.quatefen.sadsongs.AudioCache.broadcast.LOADED");
    loaded.addCategory(Intent.CATEGORY_DEFAULT);
    loaded.putExtra("com.quatefen.sadsongs.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(loaded);
  }

  final void broadcastCancelled(String filename) {
    Intent cancelled = new Intent();
    cancelled.setAction("com.quatefen.sadsongs.AudioCache.broadcast.CANCELLED");
    cancelled.addCategory(Intent.CATEGORY_DEFAULT);
    cancelled.putExtra("com.quatefen.sadsongs.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(cancelled);
  }

  final void broadcastDeleted(String fromUri, String toPath) {
    Intent deleted = new Intent();
    deleted.setAction("com.quatefen.sadsongs.AudioCache.broadcast.DELETED");
    deleted.addCategory(Intent.CATEGORY_DEFAULT);
    deleted.putExtra("com.quatefen.sadsongs.extra.FROM_URI", fromUri);
    deleted.putExtra("com.quatefen.sadsongs.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(deleted);
  }

  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent downloaded = new Intent();
    downloaded.setAction("com.quatefen.sadsongs.AudioCache.broadcast.DOWNLOADED");
    downloaded.addCategory(Intent.CATEGORY_DEFAULT);
    downloaded.putExtra("com.quatefen.sadsongs.extra.FROM_URI", fromUri);
    downloaded.putExtra("com.quatefen.sadsongs.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(downloaded);
  }

  final void broadcastErrorMessage(String file, String error) {
    Intent errored = new Intent();
    errored.setAction("com.quatefen.sadsongs.AudioCache.broadcast.ERROR");
    errored.addCategory(Intent.CATEGORY_DEFAULT);
    errored.putExtra("com.quatefen.sadsongs.extra.ERROR_MESSAGE", error);
    errored.putExtra("com.quatefen.sadsongs.extra.FILE", file);
    localBroadcastManager.sendBroadcast(errored);
  }

  /**
   * Announces an error to the handler target.
   */
  final void broadcastError() {
    Intent errored = new Intent();
    errored.setAction("com.quatefen.sadsongs.AudioCache.broadcast.ERROR");
    errored.addCategory(Intent.CATEGORY_DEFAULT);
    errored.putExtra("com.quatefen.sadsongs.extra.FILE", "");
    localBroadcastManager.sendBroadcast(errored);
  }

  /**
   * Set in onCreate. The broadcast helpers must not run before that.
   */
  android.support.v4.content.LocalBroadcastManager localBroadcastManager;

  private String currentCacheName;
  private String pendingCacheName;
  /**
   * Attached to every map this service creates or adopts. It turns the map's own file deletions
   * into DELETED or ERROR broadcasts.
   */
  private AudioCacheMap.OnFileDeletedListener deleteListener =
      new AudioCacheMap.OnFileDeletedListener() {
          @Override
          public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
              broadcastDeleted(key, path);
            } else {
              broadcastErrorMessage(key,
                  getString(R.string.unable_to_delete_file, path));
            }
          }
        };
  /**
   * Created before onCreate, which attaches cacheStatusCallback. It is null after onDestroy, so
   * the public accessors check for null.
   */
  private AudioCacheMap currentCache = new AudioCacheMap(
      getDefaultCacheSize(), deleteListener);
  private long lastSaveTime;
  private long lastRequestTime;
  /**
   * Number of foreground requests that haven't ended yet; the receivers clamp it at zero.
   */
  private int foregroundCount;
  /**
   * A set of URIs identifying the files currently being downloaded in the
   * foreground.
   */
  private Set<String> pendingDownloads;
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  private String savingFilename;
  private String loadingFilename;
  private AudioCacheListener.StatusListener statusListener;
  /**
   * Every status change of an attached map marks the cache as changed for isSaveNeeded and is
   * broadcast locally. It is then passed on to statusListener if one is set.
   */
  private AudioCacheListener.StatusListener cacheStatusCallback =
      new AudioCacheListener.StatusListener() {
          @Override
          public final void onStatusChanged(String file, CacheItem.CacheStatus status) {
            lastRequestTime = System.currentTimeMillis();

            Intent statusChanged = new Intent();
            statusChanged.setAction("com.quatefen.sadsongs.AudioCache.broadcast.STATUS_CHANGE");
            statusChanged.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent as the enum constant's name.
            statusChanged.putExtra("com.quatefen.sadsongs.extra.STATUS", status.name());
            statusChanged.putExtra("com.quatefen.sadsongs.extra.FILE", file);
            localBroadcastManager.sendBroadcast(statusChanged);

            if (statusListener != null) {
              statusListener.onStatusChanged(file, status);
            }
          }
        };
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;

  /**
   * Compares millisecond timestamps. A status change at 5000 ms after a confirmed save at 4000 ms
   * needs saving; a SAVED broadcast at 6000 ms clears that. lastSaveTime is only set when the
   * saver reports SAVED for the file in flight.
   */
  private boolean isSaveNeeded() {
    return lastRequestTime > lastSaveTime;
  }

  final boolean isPendingDownload(String fromUri) {
    return pendingDownloads != null &&
        fromUri != null && pendingDownloads.contains(fromUri);
  }

  /**
   * The set is created lazily and set back to null when emptied, so null means no pending
   * downloads. Adding a URI twice has no effect.
   */
  private void addPendingDownload(String fromUri) {
    if (pendingDownloads == null) {
      pendingDownloads = new android.support.v4.util.ArraySet<>();
    }

    pendingDownloads.add(fromUri);
  }

  /**
   * Built once and reused, so setContentText and setProgress values carry over to later builds.
   * The channel id matches the channel created in onCreate.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(
          getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }

    return notificationBuilder;
  }

  /**
   * Saves the current cache under the given name.
   */
  private void saveCache(String name) {
    startSaver(name, currentCache);
  }

  /**
   * Downloads an item from the server into the cache.
   * @param fromUri Address where the item originates from.
   * @param overwrite Whether to download again, even if it's already cached.
   * @param autoplay Whether to start playback when the download is complete.
   * @param autoplayIntent Pending intent to send once the download completes,
   *                       if autoplay is set.
   * @return Whether the download was started. Also returns true if the item is
   * already in the cache or already being downloaded.
   */
  public final boolean downloadItem(String fromUri, boolean overwrite,
                                    boolean autoplay,
                                    PendingIntent autoplayIntent) {
    // A URI that is already pending returns before showForeground, so repeated requests for one
    // download add only one to foregroundCount.
    if (isPendingDownload(fromUri)) {
      return true;
    }

    if (currentCache != null && fromUri != null && fromUri.length() > 0) {
      if (!overwrite &&
          currentCache.isCached(fromUri)) {
        String toPath = currentCache.getFilePath(fromUri);
        // isCached alone isn't enough. If the file is gone from disk, the item falls through and
        // is downloaded again.
        if ((new File(toPath)).exists()) {
          // The file is already in the cache.
          currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
          broadcastAlreadyInCache(fromUri, toPath);
          return true;
        }
      }
      // With no network, this returns false and leaves the item's status unchanged.
      if (ConnectivityUtils.isNetworkAvailable()) {
        // QUEUED is set before the downloader starts, since cancelDownload only sends a cancel
        // request for QUEUED or DOWNLOADING items.
        currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
        // Ensure that the cache directory exists.
        (new File(currentCache.getCacheDirectory())).mkdirs();
        String tmpPath = currentCache.getTempPath(fromUri);
        currentCache.setTempPath(fromUri, tmpPath);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.quatefen.sadsongs.extra.FROM_URI",
            fromUri);
        // The downloader gets the final file path; the temp path is only recorded in the map.
        downloadIntent.putExtra("com.quatefen.sadsongs.extra.TO_PATH",
            currentCache.getFilePath(fromUri));
        downloadIntent.putExtra("com.quatefen.sadsongs.extra.ACCEPT_HEADER",
            "audio/*");
        downloadIntent.putExtra("com.quatefen.sadsongs.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache that is current now, so the result can be routed back
        // to this cache even after a switch.
        downloadIntent.putExtra("com.quatefen.sadsongs.extra.AUDIO_CACHE_FILENAME",
            currentCacheName);
        downloadIntent.putExtra("com.quatefen.sadsongs.extra.TIMESTAMP",
            System.currentTimeMillis());
        if (autoplayIntent != null) {
          downloadIntent.putExtra("com.quatefen.sadsongs.extra.AUTOPLAY_INTENT",
              autoplayIntent);
        }
        downloadIntent.putExtra("com.quatefen.sadsongs.extra.OVERWRITE", false);
        // Filter out unacceptable MIME types.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        // Passed so the downloader can reject responses labelled text/html.
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.quatefen.sadsongs.extra.UNACCEPTABLE_MIME_TYPES",
            unacceptableMimeTypes);
        // Only a started download enters the foreground, so a request that starts none leaves
        // foregroundCount as it was.
        showForeground(getNotificationBuilder()
            .setContentText("")
            .build());
        startService(downloadIntent);
        addPendingDownload(fromUri);

        return true;
      } else {
        return false;
      }
    }

    return false;
  }

  /**
   * Starts loading the named cache, so that it gets merged with the current
   * one, and its file deleted afterwards.
   * @param fromFilename Name of the cache to merge in from.
   */
  public final void mergeAndDelete(String fromFilename) {
    // fromFilename must not be null.
    if (fromFilename.length() <= 0) {
      return;
    }

    boolean notFound = false;
    if (fromFilename.length() > 0) {
      SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (settings != null) {
        notFound = settings.getBoolean("notfound_" + fromFilename, false);
      }
    }
    if (notFound || fromFilename.equals(currentCacheName)) {
      // No cache file exists here, or it's the current cache.
      return;
    }

    // Load the cache file, flagged to be merged and deleted once loaded.
    Intent mergeIntent = new Intent(this, AudioCacheLoader.class);
    mergeIntent.putExtra(
        "com.quatefen.sadsongs.extra.FILENAME", fromFilename);
    // This load doesn't set loadingFilename. It isn't deduplicated against startLoader, and its
    // FILE_NOT_FOUND and ERROR results don't broadcast an error.
    mergeIntent.putExtra("com.quatefen.sadsongs.extra.MERGE_AND_DELETE", true);
    startService(mergeIntent);
  }

  /**
   * filename must not be null. If there's no current map, the switch happens directly. An unnamed
   * current map has its entries carried into the new one. A named one is saved under its old name
   * and is not merged into the new one.
   */
  public final void setCurrentCache(String filename) {
    if (filename.length() <= 0) {
      // Invalid cache filename requested.
      return;
    }

    if (currentCache != null) {
      if (filename.equals(currentCacheName)) {
        // No switch needs to be made.
        return;
      }

      if (currentCacheName == null || currentCacheName.length() <= 0) {
        // The current cache has no name yet, so carry its entries over into
        // the new one.
        switchCache(filename, true);
        return;
      }

      // Make sure the name/live map assignment is recorded, so the saver can
      // find it.
      registerCache(currentCacheName, currentCache);

      // Save the current cache under the old name.
      saveCache(currentCacheName);
    }
    switchCache(filename, false);
  }

  public final void setItemPinned(String key, boolean pinned) {
    if (currentCache != null) {
      currentCache.setPinned(key, pinned);
    }
  }

  public final void setItemStatus(String key, CacheItem.CacheStatus status) {
    if (currentCache != null) {
      currentCache.setStatus(key, status);
    }
  }

  public final void setItemProgressAndStatus(String key, int progress,
                                             CacheItem.CacheStatus status) {
    if (currentCache != null) {
      currentCache.setProgressAndStatus(key, progress, status);
    }
  }

  public final void setItemProgress(String key, int progress) {
    if (currentCache != null) {
      currentCache.setProgress(key, progress);
    }
  }

  public final boolean download(String fromUri) {
    return downloadItem(fromUri, false, false, null);
  }

  /**
   * Cancels an item from being downloaded into the cache.
   * @param fromUri Address where the item originates from.
   */
  public final void cancelDownload(String fromUri) {
    if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
      return;
    }

    // If the download is still running, notify the service handling the
    // download, and allow it to cancel the download, instead of cancelling the
    // download here and now.
    CacheItem.CacheStatus status = currentCache.getStatus(fromUri);
    if (status == CacheItem.CacheStatus.QUEUED ||
        status == CacheItem.CacheStatus.DOWNLOADING) {
      Intent downloadIntent = new Intent(
          "com.quatefen.sadsongs.FileDownloader.action.CANCEL",
          null, getApplicationContext(), FileDownloader.class);
      downloadIntent.putExtra("com.quatefen.sadsongs.extra.FROM_URI", fromUri);
      downloadIntent.putExtra("com.quatefen.sadsongs.extra.TIMESTAMP",
          System.currentTimeMillis());
      downloadIntent.putExtra("com.quatefen.sadsongs.extra.AUDIO_CACHE_FILENAME",
          currentCacheName);
      startService(downloadIntent);
    }
  }

  /**
   * Asynchronously deletes an item from the cache.
   * @param key Key where the item is cached.
   */
  public final boolean deleteCache(String key) {
    // Returns true once these checks pass, even if the path is empty or the later delete fails.
    // The outcome arrives as a DELETED or ERROR broadcast.
    if (currentCache != null && key != null &&
        key.length() > 0 &&
        ConnectivityUtils.isNetworkAvailable() &&
        currentCache.isCached(key)) {
      // Valid information passed in.

      // Delete the cached file.
      final String path = currentCache.getFilePath(key);
      if (path != null && path.length() > 0) {
        File deleteFile = new File(path);
        if (deleteFile.exists()) {
          (new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public final void onDeleteResult(boolean success) {
                  if (success) {
                    currentCache.setPinned(key, false);
                    currentCache.setStatus(key, CacheItem.CacheStatus.READY);
                    broadcastDeleted(key, path);
                  } else {
                    broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path));
                  }
                }
              })).execute(new String[]{path});
        } else {
          // The file is already gone, so the item is reset directly with no broadcast.
          currentCache.setPinned(key, false);
          currentCache.setStatus(key, CacheItem.CacheStatus.READY);
        }
      }
      return true;
    } else {
      return false;
    }
  }

  public final CacheItem getCacheItem(String key) {
    if (currentCache != null) {
      return currentCache.getItem(key);
    }

    // Never returns null; CacheItem.empty() is returned when there's no map.
    return CacheItem.empty();
  }

  /**
   * Retrieves the path of the cached file for an item.
   * @param key Key where the item is cached.
   * @return Path of the cached file corresponding to the item, or an empty
   * string if there's no current cache.
   */
  public final String getFilePath(String key) {
    if (currentCache != null) {
      return currentCache.getFilePath(key);
    }

    return "";
  }

  /**
   * Retrieves the name of the cached file for an item.
   * @param key Key where the item is cached.
   * @return Name of the cached file corresponding to the item, or an empty
   * string if there's no current cache.
   */
  public final String getItemName(String key) {
    if (currentCache != null) {
      return currentCache.getItemName(key);
    }

    return "";
  }

  /**
   * Checks whether the given key is cached.
   * @param key Key where the item is cached.
   * @return Whether the given key is cached.
   */
  public final boolean isCached(String key) {
    if (currentCache != null) {
      return currentCache.isCached(key);
    }

    return false;
  }

  /**
   * Checks whether the given key has been downloaded into the cache.
   * @param key Key where the item is cached.
   * @return Whether the given key has been downloaded.
   */
  public final boolean isDownloaded(String key) {
    if (currentCache != null) {
      return currentCache.isDownloaded(key);
    }

    return false;
  }

  public final String getCachePath() {
    if (currentCache != null) {
      return currentCache.getCacheDirectory();
    }

    return "";
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new LocalBinder wrapping this service.
    return new LocalBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    notificationManager =
        (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

    // Create the notification channel.
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel notificationChannel =
          new NotificationChannel(
              "audio_cache",
              getString(R.string.audio_manager_notification_channel),
              NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setLockscreenVisibility(
          Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
    }

    // EMPTY is replaced with a new map, and the status callback is attached in either case.
    if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
      currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    }
    currentCache.statusListener = cacheStatusCallback;

    // The null checks keep a receiver from being registered twice.
    if (downloaderReceiver == null) {
      // Register to listen for file download events.
      IntentFilter downloaderFilter =
          new IntentFilter("com.quatefen.sadsongs.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.addAction("com.quatefen.sadsongs.FileDownloader.broadcast.DOWNLOADING");
      downloaderFilter.addAction("com.quatefen.sadsongs.FileDownloader.broadcast.PROGRESS");
      downloaderFilter.addAction("com.quatefen.sadsongs.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.addAction("com.quatefen.sadsongs.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
      }
    }

    // Register to listen for saver events.
    if (saverReceiver == null) {
      IntentFilter saverFilter =
          new IntentFilter("com.quatefen.sadsongs.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("com.quatefen.sadsongs.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("com.quatefen.sadsongs.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
        // No earlier save result will reach this receiver, so the in-flight marker starts empty.
        savingFilename = "";
      }
    }

    // Register to listen for cache load events.
    if (loaderReceiver == null) {
      IntentFilter loaderFilter =
          new IntentFilter("com.quatefen.sadsongs.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("com.quatefen.sadsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderFilter.addAction("com.quatefen.sadsongs.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("com.quatefen.sadsongs.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
        loadingFilename = "";
      }
    }

    // Register to listen for cache updater events.
    if (updaterReceiver == null) {
      IntentFilter loaderFilter = new IntentFilter(
          "com.quatefen.sadsongs.AudioCacheUpdater.broadcast.SAVED");
      loaderFilter.addAction("com.quatefen.sadsongs.AudioCacheUpdater.broadcast.CANCELLED");
      loaderFilter.addAction("com.quatefen.sadsongs.AudioCacheUpdater.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, loaderFilter);
      }
    }
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind when clients bind again.
    return true;
  }

  /**
   * Receivers are unregistered before saveCurrentCache, and savingFilename is reset to empty on
   * the way, so startSaver never skips the final save as a duplicate. This instance no longer
   * receives the SAVED broadcast for that save.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }

    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // Must run before currentCache is nulled, since startSaver drops a null cache.
    saveCurrentCache();

    if (currentCache != null) {
      // The map may stay reachable through the static registry, so its listeners are detached to
      // stop it calling back into this destroyed service.
      currentCache.statusListener = null;
      currentCache.deleteListener = null;
    }
    currentCache = null;

    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // intent and its action must be non-null. START_NOT_STICKY means the system doesn't restart
    // the service with a null intent after killing it.
    String action = intent.getAction();
    if (action.equals("com.quatefen.sadsongs.AudioCache.action.START")) {
    } else if (action.equals("com.quatefen.sadsongs.AudioCache.action.SAVE_CACHE")) {
      String loadFilename =
          intent.getStringExtra("com.quatefen.sadsongs.extra.FILENAME");
      // An empty filename falls back to the current name. If that is empty too, startSaver drops
      // the request.
      if ((loadFilename == null || loadFilename.length() == 0) &&
          currentCacheName != null &&
          currentCacheName.length() > 0) {
        // When saving, base it on the current cache name, if one is set.
        loadFilename = currentCacheName;
      }
      // ONLY_IF_CHANGED skips the save unless isSaveNeeded.
      boolean onlyIfChanged = intent.getBooleanExtra("com.quatefen.sadsongs.extra.ONLY_IF_CHANGED",
          false);
      if (!onlyIfChanged || isSaveNeeded()) {
        saveCache(loadFilename);
      }
    } else if (action.equals("com.quatefen.sadsongs.AudioCache.action.LOAD_CACHE")) {
      String savedFilename =
          intent.getStringExtra("com.quatefen.sadsongs.extra.FILENAME");
      if ((savedFilename == null || savedFilename.length() == 0) &&
          currentCacheName != null &&
          currentCacheName.length() > 0) {
        // When loading, base it on the current cache name, if one is set.
        savedFilename = currentCacheName;
      }
      startLoader(savedFilename);
    } else if (action.equals("com.quatefen.sadsongs.AudioCache.action.SET_ITEM")) {
    } else if (action.equals("com.quatefen.sadsongs.AudioCache.action.DOWNLOAD")) {
      String key =
          intent.getStringExtra("com.quatefen.sadsongs.extra.FROM_URI");
      boolean overwrite = false;
      overwrite = intent.getBooleanExtra("com.quatefen.sadsongs.extra.OVERWRITE", overwrite);
      boolean autoplay = intent.getBooleanExtra("com.quatefen.sadsongs.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent =
          intent.getParcelableExtra("com.quatefen.sadsongs.extra.AUTOPLAY_INTENT");
      downloadItem(key, overwrite, autoplay, autoplayIntent);
    } else if (action.equals("com.quatefen.sadsongs.AudioCache.action.DELETE")) {
      deleteCache(intent.getStringExtra("com.quatefen.sadsongs.extra.FROM_URI"));
    }

    return Service.START_NOT_STICKY;
  }

  @Override
  public void onLowMemory () {
    super.onLowMemory();
  }

  /**
   * The cache loader background receiver.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    public AudioCacheLoaderReceiver()
    {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.quatefen.sadsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.quatefen.sadsongs.extra.FILENAME");

        if (filename != null && filename.length() > 0) {
          boolean mergeFromFile =
              intent.getBooleanExtra(
                  "com.quatefen.sadsongs.extra.MERGE_AND_DELETE", false);
          if (mergeFromFile) {
            // Merge the current cache entries into the loaded cache.
            boolean merged = false;
            do {
              // The do-while(false) lets each failed check break out with merged still false, so
              // nothing is broadcast.
              if (filename == null || filename.length() <= 0 ||
                  filename.equals(currentCacheName)) {
                // Not valid, or the current cache file was loaded.
                break;
              }

              AudioCacheMap otherCache = AudioCacheService.getCache(filename);
              if (otherCache == null) {
                break;
              }

              otherCache.deleteListener = deleteListener;
              otherCache.statusListener = cacheStatusCallback;
              // The current entries are merged into the loaded map, which then becomes the current
              // map under the current name. The loaded name is removed from the registry below, so
              // afterwards the map is reachable only as the current cache.
              if (otherCache != currentCache && currentCache != null) {
                otherCache.mergeFrom(currentCache);
              }
              currentCache = otherCache;
              AudioCacheService.registerCache(currentCacheName, currentCache);

              // Delete the cache file that was loaded from, if it exists.
              File mergeFile = getFileStreamPath(filename);
              String mergePath = mergeFile.getAbsolutePath();
              if (mergeFile.exists()) {
                (new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                      @Override
                      public final void onDeleteResult(boolean success) {
                      }
                    })).execute(new String[]{mergePath});
              }
              // Also mark it in shared preferences, so we still have the data even
              // if the service just happens to be destroyed and recreated.
              AudioCacheService.markNotFound(AudioCacheService.this, filename);
              if (filename != null && filename.length() > 0 && caches != null) {
                // The other cache isn't needed anymore.
                caches.remove(filename);
              }

              lastRequestTime = System.currentTimeMillis();
              merged = true;
            } while (false);

            if (merged) {
              broadcastLoaded(filename);
            }
          } else if (filename.equals(currentCacheName)) {
            // Switch to the loaded cache, merging in the current entries.
            switchCache(filename, true);

            // Remove the pending status.
            if (filename.equals(pendingCacheName)) {
              pendingCacheName = "";
            }

            // Flag that the cache has changed.
            lastRequestTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            loadingFilename = "";
          }
        }
      } else if ("com.quatefen.sadsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.quatefen.sadsongs.extra.FILENAME");
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      } else if ("com.quatefen.sadsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.quatefen.sadsongs.extra.FILENAME");
        boolean mergeFromFile =
            intent.getBooleanExtra(
                "com.quatefen.sadsongs.extra.MERGE_AND_DELETE", false);
        if (mergeFromFile) {
          // Mark it in shared preferences, so we can skip trying to load it again.
          AudioCacheService.markNotFound(AudioCacheService.this, filename);
        } else if (filename != null && filename.equals(loadingFilename)) {
          // Nothing was loaded, so broadcast an error.
          broadcastError();
          loadingFilename = "";
        }
      } else if ("com.quatefen.sadsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.quatefen.sadsongs.extra.FILENAME");
        boolean mergeFromFile =
            intent.getBooleanExtra(
                "com.quatefen.sadsongs.extra.MERGE_AND_DELETE", false);
        if (!mergeFromFile && (filename != null && filename.equals(loadingFilename))) {
          broadcastError();
          loadingFilename = "";
        }
      }
    }
  }

  /**
   * The cache saver background receiver.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    public AudioCacheSaverReceiver()
    {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.quatefen.sadsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        // The cache was just saved.
        String filename = intent.getStringExtra("com.quatefen.sadsongs.extra.FILENAME");

        // Results for any file other than the save in flight are ignored.
        if (filename != null && filename.equals(savingFilename)) {
          // Mark the last save time.
          lastSaveTime = System.currentTimeMillis();
          // Forward the saved broadcast to components wanting to know when the
          // cache is done saving.
          Intent saved = new Intent();
          saved.setAction("com.quatefen.sadsongs.AudioCache.broadcast.SAVED");
          saved.addCategory(Intent.CATEGORY_DEFAULT);
          saved.putExtra("com.quatefen.sadsongs.extra.FILENAME", filename);
          localBroadcastManager.sendBroadcast(saved);
          // Cleared before the pending cache is loaded. The same follow-up runs after a cancelled
          // or failed save.
          savingFilename = "";

          // Load the next cache immediately, if one's pending.
          if (pendingCacheName != null && pendingCacheName.length() > 0) {
            startLoader(pendingCacheName);
            pendingCacheName = "";
          }
        }
      } else if ("com.quatefen.sadsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.quatefen.sadsongs.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";

          // Load the next cache immediately, if one's pending.
          if (pendingCacheName != null && pendingCacheName.length() > 0) {
            startLoader(pendingCacheName);
            pendingCacheName = "";
          }
        }
      } else if ("com.quatefen.sadsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.quatefen.sadsongs.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";

          // Load the next cache immediately, if one's pending.
          if (pendingCacheName != null && pendingCacheName.length() > 0) {
            startLoader(pendingCacheName);
            pendingCacheName = "";
          }
        }
      }
    }
  }

  /**
   * The file downloader background receiver.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    public FileDownloaderReceiver()
    {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Check whether the downloader data applies to the current cache.
      String cacheName = intent.getStringExtra(
          "com.quatefen.sadsongs.extra.AUDIO_CACHE_FILENAME");
      // Each download is tagged with the cache name that was current when it started. If that name
      // differs now, the result belongs to another cache file and is also passed to the updater
      // service below. A URI the current map already reports as downloaded is still updated here.
      boolean applicableToCurrentCache =
          cacheName != null && cacheName.equals(currentCacheName);

      if ("com.quatefen.sadsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.quatefen.sadsongs.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0 && (
            applicableToCurrentCache ||
            currentCache.isDownloaded(fromUri))) {
          String path = intent.getStringExtra("com.quatefen.sadsongs.extra.TO_PATH");
          currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
          addPendingDownload(fromUri);

          // Update the item.
          Intent updateIntent = new Intent();
          updateIntent.setAction(
              "com.quatefen.sadsongs.AudioCache.broadcast.DOWNLOADING");
          updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
          updateIntent.putExtra("com.quatefen.sadsongs.extra.FROM_URI", fromUri);
          updateIntent.putExtra("com.quatefen.sadsongs.extra.TO_PATH", path);
          localBroadcastManager.sendBroadcast(updateIntent);
        }
      }
      if ("com.quatefen.sadsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.quatefen.sadsongs.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (
            applicableToCurrentCache ||
            currentCache.isDownloaded(fromUri))) {
          String path = intent.getStringExtra("com.quatefen.sadsongs.extra.TO_PATH");

          // Finished downloads are pinned in the current map.
          currentCache.setPinned(fromUri, true);
          currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
          boolean autoplay = intent.getBooleanExtra("com.quatefen.sadsongs.extra.AUTOPLAY", false);
          if (autoplay) {
            // Fire off the autoplay command.
            PendingIntent autoplayCommand = intent.getParcelableExtra("com.quatefen.sadsongs.extra.AUTOPLAY_INTENT");
            if (autoplayCommand != null) {
              // A CanceledException from the pending intent is ignored, and the download result is
              // still broadcast.
              try {
                autoplayCommand.send();
              }
              catch (PendingIntent.CanceledException ex) {
              }
            }
          }

          // Only downloads for the current cache, or pending ones, count
          // towards the foreground download counter.
          boolean pendingDownload = (!applicableToCurrentCache && isPendingDownload(fromUri));
          boolean isFinalForegroundDownload = applicableToCurrentCache || pendingDownload;

          // Remove the downloads from the pending download list, if necessary.
          if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          broadcastDownloaded(fromUri, path);

          // Leave the foreground once no more downloads are running.
          if (isFinalForegroundDownload) {
            // When the last foreground request ends, the cache is saved and the notification is
            // removed.
            --foregroundCount;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
        // Downloads started for another cache are handed to the updater service so the entry is
        // written into that cache's file. The received extras are copied first, then the cache
        // name, key and path are set explicitly.
        if (!applicableToCurrentCache) {
          String path = intent.getStringExtra("com.quatefen.sadsongs.extra.TO_PATH");

          // Update the entry in the cache file it was downloaded for, through
          // the updater service.
          if (cacheName != null && !cacheName.isEmpty() &&
              fromUri != null && !fromUri.isEmpty() &&
              path != null && !path.isEmpty()) {
            Intent updateService = new Intent(
                "com.quatefen.sadsongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, AudioCacheService.this.getApplicationContext(),
                AudioCacheUpdater.class);
            if (intent != null) {
              // Copy the extras from the received intent.
              updateService.putExtras(intent.getExtras());
            }
            updateService.putExtra("com.quatefen.sadsongs.extra.AUDIO_CACHE_FILENAME", cacheName);
            updateService.putExtra("com.quatefen.sadsongs.extra.KEY", fromUri);
            updateService.putExtra("com.quatefen.sadsongs.extra.PATH", path);
            ContextCompat.startForegroundService(AudioCacheService.this, updateService);
          }
        }
      } else if ("com.quatefen.sadsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.quatefen.sadsongs.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (
            applicableToCurrentCache ||
            currentCache.isDownloaded(fromUri))) {
          // Byte counts are cast to int for the progress bar. Above Integer.MAX_VALUE they wrap,
          // so 3,000,000,000 bytes becomes -1,294,967,296.
          long progress = intent.getLongExtra("com.quatefen.sadsongs.extra.PROGRESS_BYTES", 0L);
          long total = intent.getLongExtra("com.quatefen.sadsongs.extra.TOTAL_BYTES", 0L);
          String path = intent.getStringExtra("com.quatefen.sadsongs.extra.TO_PATH");
          // Show only the file name of the path.
          if (path != null) {
            // Keeps the text after the last '/' or, if there is none, the last '\\'.
            // "/data/cache/song.mp3" shows as "song.mp3", and a path without separators is shown
            // whole.
            int slashIdx = path.lastIndexOf('/');
            if (slashIdx < 0) {
              slashIdx = path.lastIndexOf('\\');
            }
            if (slashIdx >= 0) {
              path = path.substring(slashIdx + 1);
            }
          } else {
            path = "";
          }
          // Uses the same notification id as startForeground, so the foreground notification shows
          // the progress in place.
          Notification progressNotification = getNotificationBuilder()
              .setContentText(path)
              .setProgress((int)total, (int)progress, false)
              .build();
          // Update the current notification with progress information.
          notificationManager.notify(
              R.id.audio_download_notification, progressNotification);
        }
      } else if ("com.quatefen.sadsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.quatefen.sadsongs.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (
            applicableToCurrentCache ||
            currentCache.isDownloaded(fromUri))) {
          // Cancelled and failed downloads only release the foreground for the current cache or
          // for URIs that are still pending.
          currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

          if (applicableToCurrentCache || isPendingDownload(fromUri)) {
            // Remove the downloads from the pending download list, if necessary.
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            --foregroundCount;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
      } else if ("com.quatefen.sadsongs.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.quatefen.sadsongs.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (
            applicableToCurrentCache ||
            currentCache.isDownloaded(fromUri))) {
          currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

          // The downloader's error message is forwarded in the FILE extra. Without one, a generic
          // error with an empty FILE is sent.
          String file = intent.getStringExtra("com.quatefen.sadsongs.extra.ERROR_MESSAGE");
          if (file != null && file.length() > 0) {
            // Forward the error.
            Intent errored = new Intent();
            errored.setAction(
                "com.quatefen.sadsongs.AudioCache.broadcast.ERROR");
            errored.addCategory(Intent.CATEGORY_DEFAULT);
            errored.putExtra("com.quatefen.sadsongs.extra.FILE", file);
            localBroadcastManager.sendBroadcast(errored);
          } else {
            broadcastError();
          }

          if (applicableToCurrentCache || isPendingDownload(fromUri)) {
            // Remove the downloads from the pending download list, if necessary.
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            --foregroundCount;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * The cache updater background receiver.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    public AudioCacheUpdaterReceiver()
    {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.quatefen.sadsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String fromUri = intent.getStringExtra("com.quatefen.sadsongs.extra.KEY");
        if (fromUri == null || fromUri.length() <= 0) {
          return;
        }

        String path =
            intent.getStringExtra("com.quatefen.sadsongs.extra.PATH");

        boolean autoplay = intent.getBooleanExtra("com.quatefen.sadsongs.extra.AUTOPLAY", false);
        if (autoplay) {
          // Fire off the autoplay command.
          PendingIntent autoplayCommand =
              (PendingIntent)
              intent.getParcelableExtra("com.quatefen.sadsongs.extra.AUTOPLAY_INTENT");
          if (autoplayCommand != null) {
            try {
              autoplayCommand.send();
            }
            catch (PendingIntent.CanceledException ex) {
            }
          }
        }

        // The updater's result releases the foreground only if the URI is still pending. Otherwise
        // DOWNLOADED is broadcast without touching foregroundCount.
        boolean pendingDownload = isPendingDownload(fromUri);
        if (pendingDownload) {
          // Remove from the pending downloads.
          if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          broadcastDownloaded(fromUri, path);

          --foregroundCount;
          if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveCurrentCache();
            stopForeground(true);
          }
        } else {
          broadcastDownloaded(fromUri, path);
        }
      } else if ("com.quatefen.sadsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.quatefen.sadsongs.extra.KEY");
        if (fromUri == null || fromUri.length() <= 0) {
          return;
        }

        if (isPendingDownload(fromUri)) {
          // Remove from the pending downloads.
          if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          // Decrement the foreground download counter.
          --foregroundCount;
          if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveCurrentCache();
            stopForeground(true);
          }
        }

      } else if ("com.quatefen.sadsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.quatefen.sadsongs.extra.KEY");
        if (fromUri == null || fromUri.length() <= 0) {
          return;
        }

        if (isPendingDownload(fromUri)) {
          // Remove from the pending downloads.
          if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }

          --foregroundCount;
          if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveCurrentCache();
            stopForeground(true);
          }
        }
      }
    }
  }
}
