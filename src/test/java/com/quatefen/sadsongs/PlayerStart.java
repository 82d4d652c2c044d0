/*
 * Starts the player activity the way a launch would, on storage restored from a folder on this
 * machine, waits for the playlist, and prints a text picture of the screen after each step. The
 * folder's data and external subfolders are copied in before the start and copied back after the
 * app and its services have ended, so one run's saved playlist and song cache are there for the
 * next. Services stands in for Android's service handling throughout, and every wait goes through
 * its runUntil, which also delivers the service starts the app records.
 */
package com.quatefen.sadsongs;

import android.app.Dialog;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher would, on a device whose storage is kept in a folder between
 * starts (-Ddevice, target/device by default), and prints what the player's screen shows.
 * -Dtap=TITLE taps that song, -Dinfo=TITLE long-presses it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {

    @Test
    public void start() throws Exception {
        // A relative folder name is taken from the working directory; with no -Ddevice property
        // the folder is target/device.
        Path device = new File(System.getProperty("device", "target/device")).getAbsoluteFile().toPath();
        Path data = RuntimeEnvironment.getApplication().getDataDir().toPath();
        Path external = Environment.getExternalStorageDirectory().toPath();
        // The copies come before the activity is built, so that its start already finds the files
        // of the last run.
        copy(device.resolve("data"), data);
        copy(device.resolve("external"), external);
        // The device's media decoder: every file plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        // Building Services first also clears static state left by earlier tests in the same JVM,
        // and the cache service has to be bindable before the activity's setup binds it.
        Services services = new Services();
        services.bindable(AudioCacheService.class);
        ActivityController<Audioplayer_1591322494_8bed49e913> controller =
                Robolectric.buildActivity(Audioplayer_1591322494_8bed49e913.class).setup();
        Audioplayer_1591322494_8bed49e913 player = controller.get();
        // Both a non-empty grid and a persisted status that has left loading are needed, so the
        // first print shows the finished list; after 10 seconds the wait gives up and prints
        // whatever is there.
        services.runUntil(() -> player.adapter.getItemCount() > 0 && !Audioplayer_1591322494_8bed49e913_PlaylistManager.isLoading(player), 10000);
        print(player);

        String tap = System.getProperty("tap");
        if (tap != null) {
            System.out.println("> tap " + tap);
            View cell = cell(player, tap);
            cell.performClick();
            // A tap counts as done once the status line shows any text, such as a playing or error
            // message, which for a download may take up to 20 seconds.
            services.runUntil(() -> player.status.getText().length() > 0, 20000);
            print(player);
        }
        String info = System.getProperty("info");
        if (info != null) {
            System.out.println("> long press " + info);
            cell(player, info).performLongClick();
            // Waits until the player no longer records dialog 3, the one the long press shows
            // while the song's info is read.
            services.runUntil(() -> shadowOf(player).getDialogById(3) == null, 10000);
            print(player);
        }

        // The app ends once its services are done: the cache service saves its cache on the way.
        controller.pause().stop().destroy();
        // Destroying the services can make them start others, such as the cache service's save;
        // runUntil hands those starts on, creating the services again through get, and the second
        // destroyAll ends them, so the files copied back are complete.
        services.runUntil(services::idle, 10000);
        services.destroyAll();
        services.runUntil(services::idle, 10000);
        services.destroyAll();
        copy(data, device.resolve("data"));
        copy(external, device.resolve("external"));
    }

    /**
     * Only cells the RecyclerView has laid out are searched, so a song scrolled off the screen is
     * reported as missing.
     */
    private static View cell(Audioplayer_1591322494_8bed49e913 player, String title) {
        RecyclerView songs = player.songs;
        for (int i = 0; i < songs.getChildCount(); i++) {
            TextView cell = (TextView) songs.getChildAt(i);
            if (title.contentEquals(cell.getText())) {
                return cell;
            }
        }
        throw new AssertionError("No song titled " + title + " on the screen");
    }

    private static void print(Audioplayer_1591322494_8bed49e913 player) {
        StringBuilder screen = new StringBuilder("=== " + player.getTitle() + " ===\n");
        screen.append("[").append(player.status.getText()).append("]\n");
        RecyclerView songs = player.songs;
        int columns = ((ColumnGridLayoutManager) songs.getLayoutManager()).getSpanCount();
        for (int i = 0; i < songs.getChildCount(); i++) {
            // Each title is padded to 24 characters so the columns line up; a longer title pushes
            // the rest of its row to the right.
            screen.append(String.format("%-24s", ((TextView) songs.getChildAt(i)).getText()));
            // A row ends after every columns cells or at the last cell: with 3 columns and 5
            // cells, breaks follow cells 2 and 4, giving rows of 3 and 2.
            if (i % columns == columns - 1 || i == songs.getChildCount() - 1) {
                screen.append('\n');
            }
        }
        // Robolectric's removeDialog forgets a dialog without dismissing it: dialog 2 or 3 is
        // on the screen where the player still has it.
        Dialog dialog = shadowOf(player).getDialogById(2);
        if (dialog == null) {
            dialog = shadowOf(player).getDialogById(3);
        }
        if (dialog != null && dialog.isShowing()) {
            screen.append("--- dialog: ").append(shadowOf(dialog).getTitle()).append('\n');
            screen.append(shadowOf((android.app.AlertDialog) dialog).getMessage()).append('\n');
        }
        // The toast count covers the whole run, so a toast from an earlier step is printed again
        // after later steps.
        if (ShadowToast.shownToastCount() > 0) {
            screen.append("--- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        System.out.print(screen);
    }

    private static void copy(Path from, Path to) throws IOException {
        // A missing source, as on a first run with an empty device folder, copies nothing.
        if (!Files.isDirectory(from)) {
            return;
        }
        // Files.walk lists a folder before its contents, so each folder exists before its files
        // are copied into it; existing files are overwritten, and files that only the target has
        // are left in place.
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
