/*
 * load answers at once from the cache when the item is pinned and its file exists. Otherwise it
 * registers a one-shot local receiver for the cache's DOWNLOADED, ERROR and STATUS_CHANGE
 * broadcasts and then asks AudioCacheService to download the path. The receiver reports the first
 * outcome for this path and unregisters itself. LocalBroadcastManager delivers on the main thread,
 * so those callbacks run there.
 */
package com.quatefen.sadsongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Gets a track's file through the song cache: at once where it is cached, else after its
 * download.
 */
final class AudioLoader {

    /**
     * Told of the track's file, or of why there is none: -1 where no download could start, -2
     * where the download was cancelled, -3 where it failed.
     */
    interface LoadCallback {
        void onError(String error, int warningCode);

        void onResult(TrackResult result);
    }

    private static final String BROADCAST = "com.quatefen.sadsongs.AudioCache.broadcast.";
    private static final String EXTRA = "com.quatefen.sadsongs.extra.";

    private final Context context;
    private final AudioCacheService cache;

    AudioLoader(Context context, AudioCacheService cache) {
        this.context = context;
        this.cache = cache;
    }

    void load(AudioItem item, final LoadCallback callback) {
        final String uri = item.path;
        String cachedPath = cache.getFilePath(uri);
        // The file is checked as well as the pinned flag, so a pinned entry whose file is gone is
        // downloaded again.
        if (cache.isCached(uri) && new File(cachedPath).exists()) {
            callback.onResult(new TrackResult(cachedPath));
            return;
        }
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Each branch unregisters before calling back, so the callback gets at most one
                // answer per load. The ERROR branch matches on this uri's item status in the
                // cache, not on an extra of the broadcast.
                if ((BROADCAST + "DOWNLOADED").equals(action)
                        && uri.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
                    broadcasts.unregisterReceiver(this);
                    callback.onResult(new TrackResult(intent.getStringExtra(EXTRA + "TO_PATH")));
                } else if ((BROADCAST + "ERROR").equals(action)
                        && cache.getCacheItem(uri).status == CacheItem.CacheStatus.ERROR) {
                    // The cache's error broadcast carries the downloader's message as FILE.
                    broadcasts.unregisterReceiver(this);
                    callback.onError(intent.getStringExtra(EXTRA + "FILE"), -3);
                } else if ((BROADCAST + "STATUS_CHANGE").equals(action)
                        && uri.equals(intent.getStringExtra(EXTRA + "FILE"))
                        && CacheItem.CacheStatus.CANCELLED.name().equals(
                                intent.getStringExtra(EXTRA + "STATUS"))) {
                    // Only a change of this uri to CANCELLED ends the wait; other status changes
                    // keep the receiver registered.
                    broadcasts.unregisterReceiver(this);
                    callback.onError(context.getString(R.string.download_cancelled), -2);
                }
            }
        };
        IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ERROR");
        filter.addAction(BROADCAST + "STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before downloadItem is called, so an outcome broadcast soon after the call is
        // not missed.
        broadcasts.registerReceiver(receiver, filter);
        // false means no download started. The receiver is removed and -1 is reported at once, on
        // the calling thread.
        if (!cache.downloadItem(uri, false, false, null)) {
            broadcasts.unregisterReceiver(receiver);
            callback.onError(context.getString(R.string.no_network), -1);
        }
    }
}
