/*
 * Keeps cache items in a LinkedHashMap in access order, so every get or put moves an item to the
 * end and the first entry is the least recently used. All additions go through item or put, and
 * put enforces the size limit by calling dropEldest, which also deletes the dropped key's file.
 * Status changes reach statusListener outside the lock. writeTo and readFrom give the binary form
 * that the loader and saver use, and mergeFrom joins two maps without holding both locks.
 */
package com.quatefen.sadsongs;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one audio cache, keyed by the URI they come from, least recently used first. When
 * it holds more items than its size, it drops the least recently used unpinned item (or, with all
 * of them pinned, the least recently used one) and deletes that item's file.
 */
public class AudioCacheMap {

    /**
     * Told of each file that the map itself deletes.
     */
    public interface OnFileDeletedListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    // The map that stands for no map
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String MAGIC = "com.quatefen.sadsongs.AudioCacheMap";

    /**
     * Both listeners are read once into a local before use, so a listener cleared by another
     * thread is never called through null.
     */
    volatile AudioCacheListener.StatusListener statusListener;
    volatile OnFileDeletedListener deleteListener;

    private final int size;
    /**
     * The third argument true selects access order, so even get reorders entries; that is why the
     * read methods are synchronized too.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, OnFileDeletedListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * The folder of the cached files, on the external storage.
     */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.quatefen.sadsongs/cache/audio").getAbsolutePath();
    }

    /**
     * The file name of an item: its key's hash and the key's last path segment.
     */
    public String getItemName(String key) {
        // Keeps the text after the last slash and replaces every character other than letters,
        // digits, dot, underscore and dash. A key ending in /my song!.mp3 gives my_song_.mp3; a
        // key without a slash is used whole, since lastIndexOf gives -1.
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // %08x pads the hash to eight hex digits and prints a negative hash in its unsigned form,
        // so keys with the same last segment get different names unless their hashes collide.
        return String.format("%08x-%s", key.hashCode(), name);
    }

    public String getFilePath(String key) {
        return new File(getCacheDirectory(), getItemName(key)).getAbsolutePath();
    }

    public String getTempPath(String key) {
        return getFilePath(key) + ".part";
    }

    public synchronized void setTempPath(String key, String tempPath) {
        item(key).tempPath = tempPath;
    }

    /**
     * Whether the item's file is held in the cache: finished downloads are pinned.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.status == CacheItem.CacheStatus.DOWNLOADED;
    }

    /**
     * The item of the key, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        setProgressAndStatus(key, getItem(key).progress, status);
    }

    public synchronized void setPinned(String key, boolean pinned) {
        item(key).pinned = pinned;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        boolean changed;
        // The change test and the write share one lock, so when two callers set the same new
        // status, only the first one reports it.
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            changed = item.status != status;
            item.status = status;
        }
        // The listener runs after the lock is released, so it can call back into this map without
        // holding its monitor.
        AudioCacheListener.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Adds the other map's items that this one lacks, or holds without their files.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> merged = new ArrayList<>();
        // The other map's items are collected under its lock, and that lock is released before
        // this one is taken, so the two monitors are never held together, even when two maps merge
        // into each other at once.
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                merged.add(item);
            }
        }
        synchronized (this) {
            for (CacheItem item : merged) {
                CacheItem own = items.get(item.key);
                // An own pinned item is never replaced; an own unpinned one is replaced only by a
                // pinned one.
                if (own == null || (!own.pinned && item.pinned)) {
                    // Copies are put, so the two maps never share a CacheItem.
                    put(copy(item));
                }
            }
        }
    }

    /**
     * Writes every item to the stream.
     */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        // Layout: magic string, item count, then for each item its key, status name, pinned,
        // progress and temp path, in the order readFrom expects.
        out.writeUTF(MAGIC);
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.key);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.pinned);
            out.writeInt(item.progress);
            out.writeUTF(item.tempPath);
        }
    }

    /**
     * Reads the items that writeTo wrote.
     */
    void readFrom(DataInputStream in) throws IOException {
        if (!MAGIC.equals(in.readUTF())) {
            throw new IOException("Not an audio cache file");
        }
        synchronized (this) {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem(in.readUTF());
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.progress = in.readInt();
                item.tempPath = in.readUTF();
                // Each put goes through the size limit, so a stream with more items than size
                // drops entries while it is read and deletes their files.
                put(item);
            }
        }
    }

    /**
     * Callers hold the map's lock. When the key is absent, a new READY item is added at the most
     * recent end.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            put(item);
        }
        return item;
    }

    private void put(CacheItem item) {
        items.put(item.key, item);
        if (items.size() > size) {
            dropEldest();
        }
    }

    /**
     * Walks from least to most recently used, keeping the first entry as a fallback until the
     * first unpinned one is found. With A and B pinned and C unpinned, C goes; with all three
     * pinned, A goes. An item that was just put can therefore be the one dropped.
     */
    private void dropEldest() {
        Iterator<CacheItem> it = items.values().iterator();
        CacheItem dropped = null;
        while (it.hasNext()) {
            CacheItem item = it.next();
            if (dropped == null) {
                dropped = item;
            }
            if (!item.pinned) {
                dropped = item;
                break;
            }
        }
        if (dropped == null) {
            return;
        }
        items.remove(dropped.key);
        File file = new File(getFilePath(dropped.key));
        if (file.exists()) {
            boolean success = file.delete();
            OnFileDeletedListener listener = deleteListener;
            if (listener != null) {
                listener.onFileDeleted(dropped.key, file.getAbsolutePath(), success);
            }
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem(item.key);
        copy.status = item.status;
        copy.pinned = item.pinned;
        copy.progress = item.progress;
        copy.tempPath = item.tempPath;
        return copy;
    }
}
