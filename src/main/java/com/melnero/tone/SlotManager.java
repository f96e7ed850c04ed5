/*
 * Reads the slot templates once from a stored string set into a sorted array, which every caller
 * shares until reset clears it; getSlotIds gives the indices 0 to n-1 of that array.
 */
package com.melnero.tone;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

/**
 * The conversion slots that the remote config hands out: URL templates that take the site id and
 * the format. They are kept sorted, so a slot keeps its index (the counters' index) between runs.
 */
class SlotManager {
    private static String[] slots;

    static synchronized String[] getSlots(Context context) {
        if (slots == null) {
            Set<String> stored = PreferenceManager.getDefaultSharedPreferences(context)
                    .getStringSet(StringResources.get(context, R.string.pectaseunquote), Collections.<String>emptySet());
            // An absent preference gives an empty set, hence an empty array and no slot ids.
            slots = stored.toArray(new String[0]);
            Arrays.sort(slots);
        }
        return slots;
    }

    /**
     * Example: three stored slots give the ids {0, 1, 2}.
     */
    static int[] getSlotIds(Context context) {
        int[] ids = new int[getSlots(context).length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = i;
        }
        return ids;
    }

    /**
     * Drops the slots read so far, so the next use reads the list the config just stored.
     */
    static synchronized void reset(Context context) {
        // The context is not used; the next getSlots call reads the preference again.
        slots = null;
    }
}
