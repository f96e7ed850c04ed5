package com.melnero.tone;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Fills in, for the page of results just added, what the rows show and the search left empty,
 * then tells the fragment through onDataChanged.
 */
class ItemDetailsTask extends AsyncTask<Void, Void, Boolean> {
    ItemDetailsTask(String key, FragmentCallbacks callbacks, RecyclerView.Adapter adapter, ArrayList<CaptivePortalProbe> items, WeakReference<Context> contextRef) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        throw new UnsupportedOperationException("TODO");
    }
}
