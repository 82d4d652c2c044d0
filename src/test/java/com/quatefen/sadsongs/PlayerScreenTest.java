/*
 * Checks that the launcher intent opens the player activity with its song grid laid out by
 * ColumnGridLayoutManager. It also checks how that manager sets its column count. The helper
 * places a two-column grid in a frame twice the screen's width. On a large screen the count grows
 * to keep the screen's column width, and on a normal screen it stays as given.
 */
package com.quatefen.sadsongs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    @Test
    public void theLauncherOpensThePlayerWithItsGrid() {
        new Services().bindable(AudioCacheService.class);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quatefen.sadsongs");
        // The launch intent's component must be the player activity.
        assertEquals(Audioplayer_1591322494_8bed49e913.class.getName(),
                launch.getComponent().getClassName());

        Audioplayer_1591322494_8bed49e913 player =
                Robolectric.buildActivity(Audioplayer_1591322494_8bed49e913.class, launch)
                        .setup().get();

        // After setup the grid is shown and uses the column layout manager.
        assertTrue(player.songs.isShown());
        assertTrue(player.songs.getLayoutManager() instanceof ColumnGridLayoutManager);
    }

    /**
     * Lays a grid of two columns out at twice the screen's width.
     */
    private static int columnsOfAGridTwiceAsWideAsTheScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 2);
        grid.setLayoutManager(layout);
        FrameLayout frame = new FrameLayout(activity);
        // The grid is given twice the screen's width, so a layout that keeps the column width of a
        // two-column grid at screen width would need twice the columns.
        frame.addView(grid, new FrameLayout.LayoutParams(
                2 * ScreenUtils.getScreenWidth(activity), 100));
        activity.setContentView(frame);
        // Idling the looper runs the layout pass in which the span count is set.
        shadowOf(Looper.getMainLooper()).idle();
        return layout.getSpanCount();
    }

    @Test
    @Config(qualifiers = "large")
    public void onALargeScreenTheColumnsKeepTheScreensColumnWidth() {
        // Two columns at screen width give each column half the screen; at twice that width the
        // same column width fits four.
        assertEquals(4, columnsOfAGridTwiceAsWideAsTheScreen());
    }

    @Test
    public void onANormalScreenTheColumnCountStays() {
        assertEquals(2, columnsOfAGridTwiceAsWideAsTheScreen());
    }
}
