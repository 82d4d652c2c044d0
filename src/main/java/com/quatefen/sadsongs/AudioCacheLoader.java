/*
 * Runs each intent on an IntentService worker thread. The named private file is parsed by read
 * into a fresh map of the default size. That map is registered with AudioCacheService unless the
 * service was destroyed meanwhile. The outcome becomes the suffix of a local broadcast action, and
 * FILENAME and MERGE_AND_DELETE are echoed back so a receiver can match the reply to its request.
 * AudioCacheUpdater also uses the static read for caches that are not registered.
 */
package com.quatefen.sadsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Loads a named cache file from the app's private files and registers the loaded map under its
 * name. Broadcasts LOADED, FILE_NOT_FOUND, CANCELLED (stopped while reading) or ERROR, each with
 * FILENAME and MERGE_AND_DELETE as they were given.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile; it is
     * checked only after the whole file has been read.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    /**
     * Reads the named cache file into a new map.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // The map has no delete listener, so any files it drops while reading are deleted without
        // anyone being told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new FileInputStream(context.getFileStreamPath(filename))))) {
            map.readFrom(in);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.quatefen.sadsongs.extra.FILENAME");
        String result;
        try {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                AudioCacheMap map = read(this, filename);
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                }
            }
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.quatefen.sadsongs.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.quatefen.sadsongs.extra.FILENAME", filename);
        broadcast.putExtra("com.quatefen.sadsongs.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.quatefen.sadsongs.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
