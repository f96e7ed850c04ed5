package com.melnero.tone;

import android.content.Context;

import java.util.Locale;

/**
 * The device language that searches are made in, and the localized mode that the remote config
 * can switch on: search hidden, no rows, an info dialog instead of downloads.
 */
class LocaleInfo {
    private static LocaleInfo instance;
    final String language;
    boolean localized = false;
    boolean enabled = false;

    private LocaleInfo(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        language = locale == null ? Locale.getDefault().getLanguage() : locale.getLanguage();
    }

    static synchronized LocaleInfo getInstance(Context context) {
        if (instance == null) {
            instance = new LocaleInfo(context);
        }
        return instance;
    }
}
