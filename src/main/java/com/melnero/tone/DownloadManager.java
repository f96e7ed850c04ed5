package com.melnero.tone;

import android.content.Context;

import java.util.ArrayList;

/**
 * SQLite store of finished downloads (audio and video of a site id) and of partial downloads
 * that can be resumed.
 */
class DownloadManager {
    static synchronized DownloadManager getInstance(Context context) {
        throw new UnsupportedOperationException("TODO");
    }

    /** [audio finished, video finished] for a site id. */
    boolean[] getFlags(String host) {
        throw new UnsupportedOperationException("TODO");
    }

    /** [audio path, video path] for a site id; null where there is none. */
    String[] getPair(String host) {
        throw new UnsupportedOperationException("TODO");
    }

    void addAudio(String host, String path, String title) {
        throw new UnsupportedOperationException("TODO");
    }

    void addVideo(String host, String path, String title) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Removes the finished audio record of a site id; true when one was removed. */
    boolean deleteCompleted(String host) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Removes the finished video record of a site id; true when one was removed. */
    boolean deletePending(String host) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Finished downloads as list entries: audio under +nonce (authHeader), video under -nonce (authToken), newest first. */
    ArrayList<CaptivePortalProbe> getCompleted() {
        throw new UnsupportedOperationException("TODO");
    }

    /** Partial downloads as unfinished, verified list entries. */
    ArrayList<CaptivePortalProbe> getPending() {
        throw new UnsupportedOperationException("TODO");
    }

    /** type 1 audio, 0 video. */
    void savePartial(String host, String path, String title, int type, long totalBytes, long downloadedBytes, String url, String artwork) {
        throw new UnsupportedOperationException("TODO");
    }

    CaptivePortalProbe findPartial(String host, int type) {
        throw new UnsupportedOperationException("TODO");
    }

    void removePartial(CaptivePortalProbe partial) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Starts the download of a list entry again through the service. */
    void retryDownload(CaptivePortalProbe item) {
        throw new UnsupportedOperationException("TODO");
    }
}
