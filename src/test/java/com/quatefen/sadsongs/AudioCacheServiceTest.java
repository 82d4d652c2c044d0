/*
 * Tests the audio cache service against a local song server, driving it with start intents and
 * direct calls. Because the work runs asynchronously, each test polls with services.runUntil,
 * waiting up to ten seconds for a status, a file or a broadcast. Broadcasts are recorded by one
 * receiver, and tests clear it before waiting, so an earlier event can't satisfy a later wait. The
 * tests cover foreground notifications, cancels, deletes, saving and loading named caches,
 * switching and merging caches, and error reporting.
 */
package com.quatefen.sadsongs;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = "com.quatefen.sadsongs.AudioCache.broadcast.";
    private static final String ACTION = "com.quatefen.sadsongs.AudioCache.action.";
    private static final String EXTRA = "com.quatefen.sadsongs.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Services services = new Services();
    /**
     * The receiver is registered when the test instance is created, so it records every broadcast
     * from the first command on.
     */
    private final Broadcasts events = new Broadcasts(BROADCAST + "DOWNLOADED",
            BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "ERROR",
            BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "CANCELLED",
            BROADCAST + "STATUS_CHANGE");
    private SongServer server;
    private AudioCacheService service;
    private String song;

    @Before
    public void startTheServerAndTheService() throws Exception {
        server = new SongServer();
        song = server.url("/song.mp3");
        service = services.get(AudioCacheService.class);
    }

    @After
    public void stopTheServer() {
        server.close();
    }

    private void startCommand(String action, String extra, String value) {
        app.startService(new Intent(ACTION + action, null, app, AudioCacheService.class)
                .putExtra(EXTRA + extra, value));
    }

    /**
     * This only checks that at least one broadcast of the action has arrived, so callers clear
     * events.received when an older one could already be there.
     */
    private void awaitEvent(String name) throws Exception {
        assertTrue(name, services.runUntil(() -> events.last(BROADCAST + name) != null, 10000));
    }

    private void download(String url) throws Exception {
        startCommand("DOWNLOAD", "FROM_URI", url);
        // The test waits both for the cache to mark the URL downloaded and for the broadcast,
        // since the two need not happen at the same moment.
        assertTrue(services.runUntil(() -> service.isDownloaded(url), 10000));
        awaitEvent("DOWNLOADED");
    }

    @Test
    public void aDownloadFillsTheCacheInTheForegroundThenTheSongIsFoundThere() throws Exception {
        service.setCurrentCache("a.cache");
        String slow = server.url("/slow.mp3");
        startCommand("DOWNLOAD", "FROM_URI", slow);
        NotificationManager notifications =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The progress notification must show some bytes and a maximum equal to the song's size,
        // proving the server's Content-Length reached the notification while the slow download was
        // still running.
        assertTrue(services.runUntil(() -> {
            Notification progress = shadowOf(notifications)
                    .getNotification(R.id.audio_download_notification);
            return progress != null && progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0
                    && progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == SongServer.SONG_SIZE;
        }, 10000));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());
        assertTrue(services.runUntil(() -> service.isDownloaded(slow), 10000));
        awaitEvent("DOWNLOADED");

        File file = new File(service.getFilePath(slow));
        assertEquals(SongServer.SONG_SIZE, file.length());
        assertTrue(service.isCached(slow));
        assertEquals(file.getPath(), events.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // Foreground ends once the last download finishes.
        assertTrue(shadowOf(service).isForegroundStopped());

        assertTrue(service.download(slow));
        awaitEvent("ALREADY_IN_CACHE");
        // A second request for a cached song answers ALREADY_IN_CACHE without a new request, so
        // the server still counts one.
        assertEquals(1, server.requests.get());
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(slow).status);
    }

    @Test
    public void aRequestThatStartsNoDownloadLeavesTheNextDownloadToEndTheForeground() throws Exception {
        service.setCurrentCache("a.cache");
        ConnectivityManager connectivity =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network the service refuses the download, which is the request that
        // starts nothing here.
        assertFalse(service.download(song));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        download(song);
        awaitEvent("SAVED");
        assertTrue(app.getFileStreamPath("a.cache").exists());
        // The download that follows must still end the foreground state, so the refused request
        // must not have left it in an unbalanced state.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() throws Exception {
        String slow = server.url("/slow.mp3");
        assertTrue(service.download(slow));
        assertTrue(services.runUntil(() ->
                service.getCacheItem(slow).status == CacheItem.CacheStatus.DOWNLOADING, 10000));
        service.cancelDownload(slow);
        assertTrue(services.runUntil(() ->
                service.getCacheItem(slow).status == CacheItem.CacheStatus.CANCELLED, 10000));
        assertFalse(new File(service.getFilePath(slow)).exists());
        assertFalse(service.isCached(slow));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDeleteRemovesTheSongsFile() throws Exception {
        download(song);
        startCommand("DELETE", "FROM_URI", song);
        awaitEvent("DELETED");
        assertFalse(new File(service.getFilePath(song)).exists());
        assertFalse(service.isCached(song));
    }

    @Test
    public void aSavedCacheLoadsIntoTheNextService() throws Exception {
        service.setCurrentCache("a.cache");
        download(song);
        // An empty FILENAME still writes a.cache, so saving with no name targets the current
        // cache.
        startCommand("SAVE_CACHE", "FILENAME", "");
        awaitEvent("SAVED");
        assertTrue(app.getFileStreamPath("a.cache").exists());

        // A new process: no cache is registered and the service is new.
        AudioCacheService.registerCache("a.cache", null);
        services.destroyAll();
        service = services.get(AudioCacheService.class);
        assertFalse(service.isCached(song));
        service.setCurrentCache("a.cache");
        // Cleared so the wait below sees this service's LOADED, not an old broadcast.
        events.received.clear();
        startCommand("LOAD_CACHE", "FILENAME", "");
        awaitEvent("LOADED");
        assertTrue(service.isCached(song));
    }

    @Test
    public void switchingKeepsEachNamedCacheApartAndCarriesAnUnnamedOneOver() throws Exception {
        service.setCurrentCache("a.cache");
        download(song);
        service.setCurrentCache("b.cache");
        assertFalse(service.isCached(song));
        service.setCurrentCache("a.cache");
        assertTrue(service.isCached(song));

        // A new service starts with an unnamed cache.
        services.destroyAll();
        service = services.get(AudioCacheService.class);
        String other = server.url("/other.mp3");
        events.received.clear();
        download(other);
        service.setCurrentCache("a.cache");
        assertTrue(service.isCached(song));
        assertTrue(service.isCached(other));
    }

    @Test
    public void mergeAndDeleteTakesInTheNamedCacheAndDeletesItsFile() throws Exception {
        service.setCurrentCache("old.cache");
        download(song);
        service.setCurrentCache("a.cache");
        // Switching away writes old.cache to disk. The test waits for that file before
        // unregistering the cache, so the merge has to read from the file.
        assertTrue(services.runUntil(() -> app.getFileStreamPath("old.cache").exists(), 10000));
        AudioCacheService.registerCache("old.cache", null);
        assertFalse(service.isCached(song));

        service.mergeAndDelete("old.cache");
        awaitEvent("LOADED");
        assertTrue(service.isCached(song));
        assertTrue(services.runUntil(() -> !app.getFileStreamPath("old.cache").exists(), 10000));
        // After the merge the file is deleted and the name unregistered.
        assertNull(AudioCacheService.getCache("old.cache"));
    }

    @Test
    public void aDownloadThatEndsAfterASwitchIsWrittenIntoItsOwnCache() throws Exception {
        String slow = server.url("/slow.mp3");
        service.setCurrentCache("a.cache");
        assertTrue(service.download(slow));
        // The switch happens while the slow download runs. The result must go into a.cache, in
        // memory and on disk, and not into b.cache, which is now current.
        service.setCurrentCache("b.cache");
        awaitEvent("DOWNLOADED");

        assertFalse(service.isCached(slow));
        assertTrue(AudioCacheLoader.read(app, "a.cache").isCached(slow));
        assertTrue(AudioCacheService.getCache("a.cache").isCached(slow));
    }

    @Test
    public void failuresAreReported() throws Exception {
        ConnectivityManager connectivity =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.download(song));
        // No request reached the server, so the network check happens before any connection.
        assertEquals(0, server.requests.get());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // Each path must end in ERROR with a FILE extra, and leave no file at the target path.
        for (String path : new String[]{"/page.html", "/broken.mp3"}) {
            String url = server.url(path);
            events.received.clear();
            assertTrue(service.download(url));
            awaitEvent("ERROR");
            assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(url).status);
            assertTrue(events.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE").length() > 0);
            assertFalse(new File(service.getFilePath(url)).exists());
        }

        events.received.clear();
        service.setCurrentCache("c.cache");
        awaitEvent("ERROR");
        // An error raised by switching to c.cache, with no download involved, carries an empty
        // FILE.
        assertEquals("", events.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE"));
    }
}
