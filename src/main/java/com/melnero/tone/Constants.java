package com.melnero.tone;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * App-wide values and the flags that the settings screen and the remote config change at run time.
 */
class Constants {
    static final String EMPTY = "";
    static final String SEPARATOR = " ";
    static final String LABEL_SEPARATOR = ": ";
    static final String LINE_SEPARATOR = "\n";
    /** Suffix of an audio task's key in the download service. */
    static final String taskKeySuffix = "_a";
    /** Keys of the result lists that StreamLoader hands on; ItemDetailsTask reads the key. */
    static final String[] RESULT_LIST_KEYS = {"search"};
    static Typeface typeface = Typeface.DEFAULT_BOLD;
    static int progressColor = Color.parseColor("#43A047");

    static int theme = 0;
    static boolean personalizedAds = false;
    static boolean adsBlocked = false;
    static boolean useInternalPlayer = false;
    static boolean seekBarEnabled = true;
    static boolean secondaryFormatEnabled = true;
    static boolean suggestionsEnabled = true;
    static boolean artworkEnabled = true;
    static boolean summaryEnabled = false;
    static boolean extraEnabled = true;
    static boolean bubbleEnabled = false;
}
