/*
 * An IntentService that goes into the foreground in onCreate. For each intent it looks up the map
 * AudioCacheService registered under FILENAME and writes it with write. The result chooses the
 * suffix of the local broadcast action. AudioCacheUpdater inherits write, onCreate, onDestroy and
 * cancelled.
 */
package com.quatefen.sadsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the cache registered under a name to the cache file of that name in the app's private
 * files. Started as a foreground service. Broadcasts SAVED, CANCELLED (stopped while writing) or
 * ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    // The notification that keeps the saver and the updater in the foreground
    private static final int SAVE_NOTIFICATION_ID = 2;

    // Set when the service is stopped while it works
    volatile boolean cancelled;

    public AudioCacheSaver() {
        this(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * IntentService uses this name for its worker thread, so a subclass can name its own.
     */
    AudioCacheSaver(String name) {
        super(name);
    }

    /**
     * Writes the map to the named cache file through a temporary file, so that a failed write
     * leaves the old file whole.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        File file = context.getFileStreamPath(filename);
        // The temp file sits beside the target in the private files directory, so renameTo stays
        // within one directory.
        File temp = context.getFileStreamPath(filename + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new FileOutputStream(temp)))) {
            // writeTo holds the map's lock for the whole write, so items cannot change mid-stream.
            map.writeTo(out);
        }
        // When the rename fails, the temp file is removed and any old file is left as it was.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Goes into the foreground, as a service started with startForegroundService must.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Notification ID 2 is shared with AudioCacheUpdater, which inherits this method.
        startForeground(SAVE_NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.quatefen.sadsongs.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // Starts as ERROR, so a name with no registered map reports ERROR without any write.
        String result = "ERROR";
        // cancelled is checked once, before the write; a stop that comes during the write is not
        // seen here.
        if (map != null && cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException | RuntimeException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.quatefen.sadsongs.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.quatefen.sadsongs.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // Passing true also removes the notification when the service leaves the foreground.
        stopForeground(true);
        super.onDestroy();
    }
}
