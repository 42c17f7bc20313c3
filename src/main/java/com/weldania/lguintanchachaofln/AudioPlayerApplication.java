package com.weldania.lguintanchachaofln;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: holds the application context for the helpers that are called without
 * one (NetworkUtils, AudioCacheMap).
 */
public class AudioPlayerApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    static Context getContext() {
        return context;
    }
}
