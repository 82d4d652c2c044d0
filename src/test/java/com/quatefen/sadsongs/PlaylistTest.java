/*
 * Tests the playlist manager as an intent service: it is started with intents and judged by the
 * broadcasts it sends back and the status it persists in shared preferences. Requests are built
 * from the manager's action prefix with extras under a fixed prefix, and handle waits through
 * Services for the first of the result broadcasts. The first test goes through the player instead,
 * showing that its first start expands the bundled resources and saves them, while a start with
 * the current playlist cleared loads the saved file.
 */
package com.quatefen.sadsongs;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * A result is broadcast as the action prefix, then "broadcast.", then its name, such as
     * PLAYLIST_LOADED.
     */
    private static final String BROADCAST =
            Audioplayer_1591322494_8bed49e913_PlaylistManager.getActionPrefix() + "broadcast.";
    /**
     * Extras use this literal prefix, not the action prefix, so the names the manager reads and
     * writes must match it as written.
     */
    private static final String EXTRA = "com.quatefen.sadsongs.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Services services = new Services();

    private List<String> startAndReadTheGrid() throws Exception {
        services.bindable(AudioCacheService.class);
        Audioplayer_1591322494_8bed49e913 player =
                Robolectric.buildActivity(Audioplayer_1591322494_8bed49e913.class).setup().get();
        // The persisted status must also have left loading, so the titles read are those of the
        // finished list.
        assertTrue(services.runUntil(() -> player.songs.getChildCount() > 0
                && !Audioplayer_1591322494_8bed49e913_PlaylistManager.isLoading(player), 10000));
        List<String> titles = new ArrayList<>();
        RecyclerView songs = player.songs;
        for (int i = 0; i < songs.getChildCount(); i++) {
            titles.add(((TextView) songs.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    @Test
    public void theFirstStartExpandsTheResourcesAndSavesThemTheNextLoadsTheFile() throws Exception {
        List<String> songs = Arrays.asList("Rain on the Window", "Empty Station", "Last Letter");
        assertEquals(songs, startAndReadTheGrid());
        assertEquals(PlaylistStatus.SAVED,
                Audioplayer_1591322494_8bed49e913_PlaylistManager.readStatus(app));
        // AudioService.playlist holds the same three tracks the grid shows.
        assertEquals(songs.size(), AudioService.playlist.tracks.size());
        assertTrue(app.getFileStreamPath(Audioplayer_1591322494_8bed49e913.PLAYLIST_FILENAME).exists());

        // Clearing the current playlist, as a new process would start, makes the next start read
        // the saved file instead of expanding the resources again.
        Audioplayer_1591322494_8bed49e913_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(songs, startAndReadTheGrid());
        assertEquals(PlaylistStatus.FRESH,
                Audioplayer_1591322494_8bed49e913_PlaylistManager.readStatus(app));
    }

    /**
     * Has the service handle the intent; returns its first broadcast.
     */
    private Intent handle(Intent request) throws Exception {
        // The listener is set up before the start, so a broadcast sent while the intent is handled
        // is not missed.
        Broadcasts results = new Broadcasts(BROADCAST + "PLAYLIST_LOADED",
                BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_SAVED",
                BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "ERROR");
        app.startService(request);
        // runUntil hands this start, and any recorded before it, to the service in order; 5
        // seconds without a broadcast fails the test.
        assertTrue(services.runUntil(() -> !results.received.isEmpty(), 5000));
        return results.received.get(0);
    }

    private Intent request(String action, String filename) {
        // The component is the manager class, so Services resolves the recorded start to it by
        // class name.
        Intent intent = new Intent(
                Audioplayer_1591322494_8bed49e913_PlaylistManager.getActionPrefix() + action,
                null, app, Audioplayer_1591322494_8bed49e913_PlaylistManager.class);
        // A null filename leaves the extra out, for the cases where the manager must fail without
        // one.
        if (filename != null) {
            intent.putExtra(EXTRA + "FILENAME", filename);
        }
        return intent;
    }

    private static void assertBroadcast(String name, String status, Intent broadcast) {
        assertEquals(BROADCAST + name, broadcast.getAction());
        assertEquals(status, broadcast.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadingRoundTripsASavedFileAndRejectsStaleMissingUnnamedAndForeignOnes()
            throws Exception {
        Playlist saved = new Playlist("id-1", "Title");
        saved.creator = "Someone";
        saved.tracks.add(new AudioItem("Song", "http://localhost/song.mp3", null, "audio/mpeg"));
        Audioplayer_1591322494_8bed49e913_PlaylistManager.setCurrentPlaylist(saved);
        // Saving writes the current playlist under the given filename; the playlist is then
        // cleared, so the load below has to rebuild it from the file.
        assertEquals(BROADCAST + "PLAYLIST_SAVED", handle(request("action.SAVE", "saved")).getAction());
        Audioplayer_1591322494_8bed49e913_PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = handle(Audioplayer_1591322494_8bed49e913_PlaylistManager
                .createLoadIntent(app, "saved"));
        assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
        assertEquals("id-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = Audioplayer_1591322494_8bed49e913_PlaylistManager.getCurrentPlaylist();
        assertEquals("Someone", current.creator);
        // A null image saves and loads as null.
        assertNull(current.image);
        assertEquals("http://localhost/song.mp3", current.tracks.get(0).path);
        assertEquals("audio/mpeg", current.tracks.get(0).type);

        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age, so the load reports
        // STALE.
        Thread.sleep(5);
        Intent stale = request("action.LOAD", "saved").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        assertBroadcast("PLAYLIST_NOT_LOADED", "STALE", handle(stale));
        // A missing file is reported as not loaded with NOT_FOUND, while an empty filename gives
        // the ERROR broadcast with ERROR_LOADING.
        assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND", handle(request("action.LOAD", "none")));
        assertBroadcast("ERROR", "ERROR_LOADING", handle(request("action.LOAD", "")));
        // A file that isn't a playlist fails its header without an exception.
        app.openFileOutput("foreign", 0).close();
        assertBroadcast("PLAYLIST_NOT_LOADED", "ERROR_LOADING",
                handle(request("action.LOAD", "foreign")));
    }

    @Test
    public void expandingOrSavingWithoutAPlaylistOrAFilenameFails() throws Exception {
        // With no current playlist, which Services' constructor cleared, both expanding and saving
        // fail with an ERROR broadcast.
        assertBroadcast("ERROR", "ERROR_EXPANDING", handle(request("action.EXPAND", "file")));
        assertBroadcast("ERROR", "ERROR_SAVING", handle(request("action.SAVE", "file")));
        Audioplayer_1591322494_8bed49e913_PlaylistManager.setCurrentPlaylist(new Playlist("id", "t"));
        Intent failed = handle(request("action.SAVE", null));
        assertBroadcast("ERROR", "ERROR_SAVING", failed);
        // The failure broadcast carries no filename, since none was given.
        assertFalse(failed.hasExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void aCancelCancelsTheLoadsAndExpandsThatFollowIt() throws Exception {
        Audioplayer_1591322494_8bed49e913_PlaylistManager.setCurrentPlaylist(new Playlist("id", "t"));
        // The cancel is only recorded here; handle's runUntil delivers it before the load, so it
        // applies to the load and the expand started after it.
        app.startService(request("action.CANCEL", null));
        assertBroadcast("ERROR", "CANCELLED_LOADING", handle(request("action.LOAD", "file")));
        Intent expand = request("action.EXPAND", "file");
        // The expand is given the playlist_files resource array and is still reported as
        // cancelled.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
        assertBroadcast("ERROR", "CANCELLED_EXPANDING", handle(expand));
        // Waiting until the intent services are idle makes the status read below the one left
        // after the last intent.
        assertTrue(services.runUntil(services::idle, 5000));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING,
                Audioplayer_1591322494_8bed49e913_PlaylistManager.readStatus(app));
    }

    @Test
    public void thePersistedStatusTellsWhatTheServiceIsDoing() {
        String[] statuses = {"LOADING", "SAVING", "EXPANDING", "SAVED"};
        // Each row gives isLoading, isSaving and isExpanding for the status at the same position:
        // EXPANDING counts as all three, SAVED as none.
        boolean[][] loadingSavingExpanding = {
                {true, false, false}, {false, true, false}, {true, true, true}, {false, false, false}};
        for (int i = 0; i < statuses.length; i++) {
            // The status goes straight into the manager's preferences file, so only the three
            // readers are tested, not the service.
            app.getSharedPreferences(
                    "com.quatefen.sadsongs.Audioplayer_1591322494_8bed49e913.PlaylistManager", 0)
                    .edit().putString("STATUS", statuses[i]).commit();
            boolean[] expected = loadingSavingExpanding[i];
            // The status is the failure message, naming the row that failed.
            assertEquals(statuses[i], expected[0],
                    Audioplayer_1591322494_8bed49e913_PlaylistManager.isLoading(app));
            assertEquals(statuses[i], expected[1],
                    Audioplayer_1591322494_8bed49e913_PlaylistManager.isSaving(app));
            assertEquals(statuses[i], expected[2],
                    Audioplayer_1591322494_8bed49e913_PlaylistManager.isExpanding(app));
        }
    }
}
