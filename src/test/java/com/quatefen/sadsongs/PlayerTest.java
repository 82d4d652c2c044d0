/*
 * Drives the player activity under Robolectric against a SongServer on the loopback interface,
 * with Services creating the services, binding the cache service and delivering recorded starts.
 * Each test begins with a fresh player whose grid has loaded and whose cache service is bound,
 * then narrows the grid to one song with cell so that a tap or long press hits a known cell. The
 * assertions read the player's own fields, such as its media player, status line, last error,
 * cache service and adapter, together with the dialogs and toasts Robolectric records.
 */
package com.quatefen.sadsongs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Built with each test instance, so static state from earlier tests is cleared before every
     * test.
     */
    private final Services services = new Services();
    private SongServer server;
    private Audioplayer_1591322494_8bed49e913 player;

    @Before
    public void startThePlayer() throws Exception {
        server = new SongServer();
        // Every data source gets a duration of 1000 ms, so the shadow media player can prepare and
        // play a cached file without decoding anything.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        services.bindable(AudioCacheService.class);
        player = Robolectric.buildActivity(Audioplayer_1591322494_8bed49e913.class).setup().get();
        // Both conditions are needed: the tests call player.cacheService, which is only set once
        // the bind has connected.
        assertTrue(services.runUntil(() -> player.adapter.getItemCount() > 0
                && player.cacheService != null, 10000));
    }

    @After
    public void stopTheServer() {
        server.close();
    }

    /**
     * Shows the song alone in the grid and returns its cell.
     */
    private TextView cell(AudioItem song) throws Exception {
        player.adapter.setTracks(Collections.singletonList(song));
        // A zero timeout with an always-true condition idles the main looper and hands on starts
        // until a pass starts nothing, which is enough for the grid to lay out its one cell.
        services.runUntil(() -> true, 0);
        return (TextView) player.songs.getChildAt(0);
    }

    private void assertPlaying(AudioItem song) {
        MediaPlayer mediaPlayer = player.player;
        // The data source must be the cache service's file for the song's URL rather than the URL
        // itself, which shows that playback comes from the downloaded copy.
        assertEquals(DataSource.toDataSource(player.cacheService.getFilePath(song.path)),
                shadowOf(mediaPlayer).getDataSource());
        assertTrue(mediaPlayer.isPlaying());
        assertEquals("Playing " + song.title, player.status.getText().toString());
    }

    @Test
    public void tappingASongDownloadsItThenPlaysItAndItPlaysFromTheCacheNextTime() throws Exception {
        AudioItem song = new AudioItem("Song", server.url("/song.mp3"), null, null);
        cell(song).performClick();
        assertTrue(services.runUntil(() -> player.player != null, 10000));
        assertPlaying(song);
        // The server counts every request, so a count of 1 here and again after the second tap
        // shows the replay fetched nothing.
        assertEquals(1, server.requests.get());

        // Stopping first makes the second tap start playback again, so isPlaying in assertPlaying
        // comes from that tap.
        player.player.stop();
        cell(song).performClick();
        assertPlaying(song);
        assertEquals(1, server.requests.get());
    }

    @Test
    public void aSongThatCantBeHadKeepsTheErrorOfNoNetworkOrAFailedDownloadOnly() throws Exception {
        ConnectivityManager connectivity =
                (ConnectivityManager) player.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the error is set during the click itself, with no wait.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        cell(new AudioItem("Song", server.url("/song.mp3"), null, null)).performClick();
        assertEquals(player.getString(R.string.no_network), player.lastError);
        assertEquals(player.lastError, player.status.getText().toString());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        cell(new AudioItem("Broken", server.url("/broken.mp3"), null, null)).performClick();
        // The broken path answers with status 500, and the error kept begins with it.
        assertTrue(services.runUntil(() -> player.lastError.startsWith("HTTP 500"), 10000));
        String failed = player.lastError;

        AudioItem slow = new AudioItem("Slow", server.url("/slow.mp3"), null, null);
        cell(slow).performClick();
        assertTrue(services.runUntil(() -> player.cacheService.getCacheItem(slow.path).status
                == CacheItem.CacheStatus.DOWNLOADING, 10000));
        // The slow song takes about four seconds to send, which leaves time to see it downloading
        // and cancel it; the cancel must leave the earlier HTTP 500 error in lastError.
        player.cacheService.cancelDownload(slow.path);
        assertTrue(services.runUntil(() -> player.cacheService.getCacheItem(slow.path).status
                == CacheItem.CacheStatus.CANCELLED, 10000));
        assertEquals(failed, player.lastError);
    }

    /**
     * Puts a file of the given bytes in the cache as the song's.
     */
    private void cache(AudioItem song, byte[] bytes) throws IOException {
        File file = new File(player.cacheService.getFilePath(song.path));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        // Pinned with a file, the song's info is read from that file;
        // aFailedReadToastsInsteadOfTheInfo pins a song without writing one and the read fails.
        player.cacheService.setItemPinned(song.path, true);
    }

    private String infoDialog(AudioItem song) throws Exception {
        cell(song).performLongClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The long press first shows a progress dialog; the info dialog replaces it once the read
        // ends, which is what the wait below detects.
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(services.runUntil(() -> ShadowDialog.getLatestDialog() != progress, 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Dialog 3, shown while the info is read, must have been removed from the player by the
        // time the info is on screen.
        assertNull(shadowOf(player).getDialogById(3));
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void aLongPressShowsTheSongsTagOrWhatIsKnownWithoutIt() throws Exception {
        AudioItem tagged = new AudioItem("Tagged", "http://localhost/tagged.mp3", null, null);
        // An ID3v1 tag is a file's last 128 bytes: "TAG", then title, artist and album of 30 bytes
        // each padded with NULs, then a 4-byte year; 1000 bytes precede it here, so it starts at
        // offset 1000, and the comment bytes stay zero and show empty.
        byte[] tag = new byte[1128];
        byte[] fields = ("TAGTagged" + new String(new char[24]) + "An Artist" + new String(new char[21])
                + "An Album" + new String(new char[22]) + "1999").getBytes("ISO-8859-1");
        System.arraycopy(fields, 0, tag, 1000, fields.length);
        cache(tagged, tag);
        assertEquals("Title: Tagged\nArtist: An Artist\nAlbum: An Album\nYear: 1999\nComment: \n"
                + "Path: http://localhost/tagged.mp3", infoDialog(tagged));

        AudioItem untagged = new AudioItem("Untagged", "http://localhost/untagged.mp3", null, null);
        // A 1000-byte file of zeros has no tag in its last 128 bytes, so only the title and path
        // are known.
        cache(untagged, new byte[1000]);
        assertEquals("Title: Untagged\nArtist: \nAlbum: \nYear: \nComment: \n"
                + "Path: http://localhost/untagged.mp3", infoDialog(untagged));

        AudioItem uncached = new AudioItem("Uncached", "http://localhost/uncached.mp3", null, null);
        // This song is neither cached nor pinned, so its info comes without a file being read.
        assertEquals("Title: Uncached\nArtist: \nAlbum: \nYear: \nComment: \n"
                + "Path: http://localhost/uncached.mp3", infoDialog(uncached));
    }

    @Test
    public void aFailedReadToastsInsteadOfTheInfo() throws Exception {
        AudioItem gone = new AudioItem("Gone", "http://localhost/gone.mp3", null, null);
        // Pinned, but with no file written, so the read of its info fails.
        player.cacheService.setItemPinned(gone.path, true);
        cell(gone).performLongClick();
        assertTrue(shadowOf(player).getDialogById(3).isShowing());
        assertTrue(services.runUntil(() -> ShadowToast.shownToastCount() > 0, 10000));
        assertEquals(player.getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(player).getDialogById(3));
    }

    @Test
    public void turningTheScreenWhileTheInfoIsReadMakesThePlayerAnew() throws Exception {
        // The state that Android keeps of a player that showed dialog 3 when the screen turned;
        // Robolectric's own dialogs leave it out.
        Bundle dialogs = new Bundle();
        // These are the keys under which Android saves an activity's managed dialogs; restoring
        // them has the new player recreate dialog 3 during setup.
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", new Bundle());
        Bundle state = new Bundle();
        state.putBundle("android:savedDialogs", dialogs);
        Audioplayer_1591322494_8bed49e913 turned =
                Robolectric.buildActivity(Audioplayer_1591322494_8bed49e913.class).setup(state).get();
        // The test passes when the recreated player gets through setup and still loads its grid.
        assertTrue(services.runUntil(() -> turned.adapter.getItemCount() > 0, 10000));
    }
}
