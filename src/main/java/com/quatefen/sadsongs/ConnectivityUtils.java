/*
 * Answers network questions from a static context; init must run first, and until then
 * isNetworkAvailable answers false.
 */
package com.quatefen.sadsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from Android's ConnectivityManager. The app's Application hands it its context.
 */
final class ConnectivityUtils {

    private static Context context;

    private ConnectivityUtils() {
    }

    static void init(Context appContext) {
        // Keeps the application context, so the static field never holds an activity that was
        // passed in.
        context = appContext.getApplicationContext();
    }

    @SuppressWarnings("deprecation")
    static boolean isNetworkAvailable() {
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that exists but is not connected counts as unavailable.
        return network != null && network.isConnected();
    }
}
