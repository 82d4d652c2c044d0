/*
 * Handles only SET_DOWNLOADED; any other action broadcasts ERROR. It takes the registered map for
 * AUDIO_CACHE_FILENAME, or else reads that cache's file, or else starts an empty map. It then
 * marks KEY pinned and DOWNLOADED and writes the whole map back with the inherited write. A
 * registered map is changed in place, so its status listener hears of the change; a map read or
 * made here is never registered.
 */
package com.quatefen.sadsongs;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes a download finished for a cache that is not the current one into that cache's file (and
 * into its map, where one is registered). Started as a foreground service, as the saver is.
 * Broadcasts SAVED, CANCELLED (stopped before writing) or ERROR, with the extras it was given.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = "ERROR";
        if ("com.quatefen.sadsongs.AudioCacheUpdater.action.SET_DOWNLOADED"
                .equals(intent.getAction())) {
            String cacheName = intent.getStringExtra("com.quatefen.sadsongs.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.quatefen.sadsongs.extra.KEY");
            try {
                AudioCacheMap map = AudioCacheService.getCache(cacheName);
                if (map == null) {
                    map = getFileStreamPath(cacheName).exists()
                            ? AudioCacheLoader.read(this, cacheName)
                            : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                // Checked after any file read and before the map is touched, so a cancelled run
                // changes neither the map nor the file.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    // Pinning makes isCached true, and dropEldest picks the item only once every
                    // entry is pinned.
                    map.setPinned(key, true);
                    map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                    write(this, cacheName, map);
                    result = "SAVED";
                }
            } catch (IOException | RuntimeException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.quatefen.sadsongs.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras are copied, so receivers get the cache name and key back.
        if (intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
