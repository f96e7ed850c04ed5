package com.melnero.tone;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * The Application.
 */
public class Achromatismsmolding extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    static Context getAppContext() {
        return appContext;
    }

    static void prepareActivity(Activity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    static String getDefaultDirectory(Context context) {
        throw new UnsupportedOperationException("TODO");
    }

    static String getOutputDirectory(Context context) {
        throw new UnsupportedOperationException("TODO");
    }

    static boolean isArtworkEnabled(Context context) {
        throw new UnsupportedOperationException("TODO");
    }
}
