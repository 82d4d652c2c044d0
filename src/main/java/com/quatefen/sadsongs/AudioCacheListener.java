/*
 * Declares the callback through which an audio cache map reports each item's status change.
 */
package com.quatefen.sadsongs;

/**
 * Listens to an audio cache.
 */
interface AudioCacheListener {

    /**
     * Told of every status change of a cached item.
     */
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.CacheStatus status);
    }
}
