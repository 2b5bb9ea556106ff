package com.miao.aide.application;

import android.app.Application;

/**
 * The app's Application; the Android host creates it from the manifest.
 */
public class App extends Application {

    private static App app;

    public static App getApp() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }
}
