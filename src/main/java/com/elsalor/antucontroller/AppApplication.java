/*
 * Stores the application context in a static during onCreate, so code that has no Context, such as
 * AntuSelfLog, can reach it; it is null before onCreate runs.
 */
package com.elsalor.antucontroller;

import android.app.Application;
import android.content.Context;

public class AppApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
