/*
 * A mutable record that the cache map owns. New items start READY and unpinned, at progress 0,
 * with an empty temp path. empty() always returns one shared instance with the empty key.
 */
package com.quatefen.sadsongs;

/**
 * One entry of an audio cache: the item's key (the URI it comes from), its status, whether it is
 * pinned, its download progress and its temporary download path.
 */
public final class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    private static final CacheItem EMPTY = new CacheItem("");

    final String key;
    CacheStatus status = CacheStatus.READY;
    boolean pinned;
    int progress;
    String tempPath = "";

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * The item that stands for no item.
     */
    static CacheItem empty() {
        return EMPTY;
    }
}
