package com.melnero.tone;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.support.v7.preference.PreferenceManager;

import java.io.File;

/**
 * The Application: keeps the app context, loads the settings flags at start and gives the
 * download directories.
 */
public class Achromatismsmolding extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // The theme, consent and check box flags that the settings screen writes.
        AppUtils.loadFlags(this);
    }

    static Context getAppContext() {
        return appContext;
    }

    /** Applies the chosen theme; called before super.onCreate of each activity. */
    static void prepareActivity(Activity activity) {
        AppUtils.applyTheme(activity);
    }

    static String getDefaultDirectory(Context context) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                StringResources.get(context, R.string.app_name)).getPath();
    }

    /** The directory chosen in the settings (the key DownloadTask reads), else the default. */
    static String getOutputDirectory(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(StringResources.get(context, R.string.enthronesunsew), getDefaultDirectory(context));
    }

    static boolean isArtworkEnabled(Context context) {
        return Constants.artworkEnabled;
    }
}
