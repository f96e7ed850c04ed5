/*
 * Plays a row's audio as a preview. In the background it finds a working stream URL through
 * StreamItem.runSteps, closes the connection that lookup leaves open, and prepares the shared
 * player. On the main thread it starts playback, clears the row's step state, refreshes the row
 * and reports to the listener.
 */
package com.melnero.tone;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

/**
 * Gets a row's stream URL the way a download does (StreamItem.runSteps), then prepares
 * and starts the player, and reports through its FetchListener.
 */
class PrepareStreamTask extends AsyncTask<Void, Void, Boolean> {
    private final StreamItem item;
    private final MediaPlayer player;
    private final RecyclerView.Adapter adapter;
    private final int position;
    private final WeakReference<Context> contextRef;
    private final FetchListener listener;

    PrepareStreamTask(StreamItem item, MediaPlayer player, RecyclerView.Adapter adapter, int position, WeakReference<Context> contextRef, FetchListener listener) {
        this.item = item;
        this.player = player;
        this.adapter = adapter;
        this.position = position;
        this.contextRef = contextRef;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Context context = contextRef.get();
        // The context is held weakly, so a context that has been collected ends the task without
        // playing.
        if (context == null || player == null) {
            return false;
        }
        try {
            boolean found = item.runSteps(LocalBroadcastManager.getInstance(context), context);
            // runSteps leaves the checked connection open; the player opens its own.
            if (item.httpConnection != null) {
                // getAndSet(null) takes the connection out of the shared holder, so it is
                // disconnected only once.
                HttpURLConnection connection = item.httpConnection.getAndSet(null);
                if (connection != null) {
                    connection.disconnect();
                }
            }
            if (!found || isCancelled()) {
                return false;
            }
            player.setDataSource(item.streamUrl);
            // prepare blocks until the stream is ready, which is why it runs here rather than on
            // the main thread.
            player.prepare();
            return true;
        } catch (Exception e) {
            // IOException, IllegalStateException (a released player) and the like.
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean prepared) {
        boolean started = prepared;
        if (started) {
            try {
                // start can still throw if the player was reset or released after preparing; the
                // row then shows as not playing.
                player.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                started = false;
            }
        }
        item.isPreparing = false;
        item.isPlaying = started;
        // A preview keeps the stream it found, not the step data that the row reads as a
        // conversion in progress (the step broadcasts have reached the row by now).
        item.currentStep = -1;
        item.streamTypes.clear();
        item.failedSteps.clear();
        if (adapter != null) {
            AppUtils.notifyItemChanged(adapter, position);
        }
        if (listener != null) {
            // onResult gets whether playback actually started, and onComplete always follows it.
            listener.onResult(started);
            listener.onComplete();
        }
    }
}
