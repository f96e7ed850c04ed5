package com.melnero.tone;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;

import java.lang.ref.WeakReference;

/**
 * Gets a row's stream URL the way a download does (CaptivePortalProbe.runSteps), then prepares
 * and starts the player, and reports through its FetchListener.
 */
class PrepareStreamTask extends AsyncTask<Void, Void, Boolean> {
    PrepareStreamTask(CaptivePortalProbe item, MediaPlayer player, RecyclerView.Adapter adapter, int position, WeakReference<Context> contextRef, FetchListener listener) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        throw new UnsupportedOperationException("TODO");
    }
}
