package com.melnero.tone;

import java.util.ArrayList;

/**
 * What StreamLoader and ItemDetailsTask tell the fragment that shows the result rows.
 */
interface FragmentCallbacks {
    void onSearchStarted(boolean clear);

    void onResultsLoaded(ArrayList<StreamItem> items, String key);

    void onDataChanged();

    void onLoadFailed();
}
