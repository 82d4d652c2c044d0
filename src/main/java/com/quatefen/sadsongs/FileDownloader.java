/*
 * Downloads one URL per request to a file on a single worker thread, so queued requests run one
 * after another. Each download first writes to TO_PATH + ".part" and renames it over TO_PATH only
 * when every byte arrived, so a reader never sees a half-written file at the final path. Cancel
 * requests are recorded in cancelTimes when they arrive, on the main thread. The worker checks
 * cancelTimes before connecting, after each buffer and after the stream closes. Every outcome is
 * reported as a local broadcast built by broadcastIntent, which copies the request's identifying
 * extras.
 */
package com.quatefen.sadsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time, through TO_PATH + ".part".
 * Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR, each with FROM_URI, TO_PATH
 * and AUDIO_CACHE_FILENAME as they were given. The CANCEL action stops the download of its
 * FROM_URI that started before it, whether it is running or still queued.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.quatefen.sadsongs.extra.";
    /**
     * Both actions use the same EXTRA prefix for FROM_URI and TIMESTAMP, so a cancel names the
     * download it targets in the same way a download request does.
     */
    private static final String CANCEL = "com.quatefen.sadsongs.FileDownloader.action.CANCEL";

    // The time of the last cancel request of each URI
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the UI thread, so a cancel reaches a download that is running.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            // A cancel with no TIMESTAMP stores Long.MAX_VALUE, which is at least any download's
            // timestamp, so it cancels every download of that URI, including ones queued later.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
        }
        // The cancel is still queued like any other intent; onHandleIntent drops it, since the
        // real work was done above.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A download with no TIMESTAMP counts as 0, so any recorded cancel of its URI stops it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // Checked before connecting, so a request cancelled while it waited in the queue never
            // touches the network.
            if (isCancelled(fromUri, timestamp)) {
                broadcast("CANCELLED", intent);
                return;
            }
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                error(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lower-cased, so "Text/HTML; charset=UTF-8" becomes
            // "text/html" and matches a list entry "text/html". The list entries must be lower
            // case to match.
            if (type != null && unacceptable != null && unacceptable.contains(
                    type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                error(intent, "Unacceptable content type " + type + " from " + fromUri);
                return;
            }
            // HttpURLConnection gives -1 when the server sends no length, and that -1 is passed on
            // as TOTAL_BYTES.
            long total = connection.getContentLength();
            broadcast("DOWNLOADING", intent);
            part.getParentFile().mkdirs();
            long done = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                // read returns -1 at end of stream; a read of 0 bytes still writes nothing and
                // sends a PROGRESS broadcast.
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // Breaking here leaves the loop with a partial .part file; the check after the
                    // try-with-resources sees the same cancel and deletes it.
                    if (isCancelled(fromUri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    Intent progress = broadcastIntent("PROGRESS", intent);
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    send(progress);
                }
            }
            File file = new File(toPath);
            // Checked again after the streams close, so a cancel that arrived during the last read
            // still wins over the rename.
            if (isCancelled(fromUri, timestamp)) {
                part.delete();
                broadcast("CANCELLED", intent);
            } else if ((file.exists() && !file.delete()) || !part.renameTo(file)) {
                part.delete();
                error(intent, "Unable to write " + toPath);
            } else {
                Intent downloaded = broadcastIntent("DOWNLOADED", intent);
                downloaded.putExtra(EXTRA + "AUTOPLAY",
                        intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
                downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT",
                        (android.os.Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
                send(downloaded);
            }
        } catch (IOException | RuntimeException e) {
            part.delete();
            // Some exceptions have a null message, so the exception's toString, which at least
            // names its class, is sent instead.
            error(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = fromUri == null ? null : cancelTimes.get(fromUri);
        // A cancel applies only if it is not older than the download request. With a cancel at
        // 100, a request stamped 90 is cancelled and one stamped 110 goes ahead. Equal times count
        // as cancelled.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private Intent broadcastIntent(String name, Intent request) {
        Intent broadcast = new Intent("com.quatefen.sadsongs.FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these three extras are copied, so a listener can tell which download a broadcast
        // belongs to. Any other detail must be added by the caller, as PROGRESS and DOWNLOADED do.
        for (String extra : new String[]{"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            broadcast.putExtra(EXTRA + extra, request.getStringExtra(EXTRA + extra));
        }
        return broadcast;
    }

    private void broadcast(String name, Intent request) {
        send(broadcastIntent(name, request));
    }

    private void error(Intent request, String message) {
        Intent error = broadcastIntent("ERROR", request);
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(error);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
