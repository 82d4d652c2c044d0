/*
 * Application.onCreate runs before any activity, service or receiver is created, so
 * ConnectivityUtils has the application context before its first use.
 */
package com.quatefen.sadsongs;

import android.app.Application;

/**
 * Hands the application context to the helpers that are called without one.
 */
public class SadSongsApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityUtils.init(this);
    }
}
