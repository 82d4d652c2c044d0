/*
 * Static helpers that read the screen's size class and pixel width from a Context's resources; the
 * private constructor keeps the class from being instantiated.
 */
package com.quatefen.sadsongs;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts read from Android's configuration and display metrics.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Whether the screen's size class is large or extra large.
     */
    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The masked size values rise from small to normal to large to xlarge, so this comparison
        // covers both large and extra-large screens. The mask first removes the other layout bits
        // packed into screenLayout.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen width in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
