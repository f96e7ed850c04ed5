package com.melnero.tone;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Theme, colour, storage path, preference file and list helpers.
 */
class AppUtils {
    static int[] resolveColors(Context context, int[] attrs, int[] fallbackColors) {
        throw new UnsupportedOperationException("TODO");
    }

    static void applyTheme(Activity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    static void applyMenuStyle(Activity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    static void saveTheme(Context context, int index) {
        throw new UnsupportedOperationException("TODO");
    }

    static String getThemeName(Context context, int index) {
        throw new UnsupportedOperationException("TODO");
    }

    static void restartActivity(Activity activity, Bundle extras) {
        throw new UnsupportedOperationException("TODO");
    }

    static String getConsentSummary(Context context, boolean personalized) {
        throw new UnsupportedOperationException("TODO");
    }

    static String getStoragePath(Context context) {
        throw new UnsupportedOperationException("TODO");
    }

    static boolean isValidStoragePath(Context context, String path) {
        throw new UnsupportedOperationException("TODO");
    }

    static void saveStoragePath(Context context, String path) {
        throw new UnsupportedOperationException("TODO");
    }

    static String getPreferencesFilePath(Context context) {
        throw new UnsupportedOperationException("TODO");
    }

    static void exportPreferences(Context context) {
        throw new UnsupportedOperationException("TODO");
    }

    static void importPreferences(Context context) {
        throw new UnsupportedOperationException("TODO");
    }

    static String getCachePath(Context context) {
        throw new UnsupportedOperationException("TODO");
    }

    static void setThickEnabled(Context context, boolean enabled) {
        throw new UnsupportedOperationException("TODO");
    }

    static void setNiceEnabled(Context context, boolean enabled) {
        throw new UnsupportedOperationException("TODO");
    }

    static void setAnimationsEnabled(Context context, boolean enabled) {
        throw new UnsupportedOperationException("TODO");
    }

    static void showSnackbar(View view, String text, int duration, String action, View.OnClickListener listener) {
        throw new UnsupportedOperationException("TODO");
    }

    static Drawable createProgressDrawable(Context context, int color) {
        throw new UnsupportedOperationException("TODO");
    }

    static void refreshAdapter(RecyclerView.Adapter adapter) {
        throw new UnsupportedOperationException("TODO");
    }

    static void notifyItemChanged(RecyclerView.Adapter adapter, int position) {
        throw new UnsupportedOperationException("TODO");
    }

    static String[] getQualityOptions(Context context) {
        throw new UnsupportedOperationException("TODO");
    }

    static void prepareNewSearch(Context context) {
        throw new UnsupportedOperationException("TODO");
    }
}
