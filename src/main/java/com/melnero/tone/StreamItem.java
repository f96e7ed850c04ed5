/*
 * Holds one search result together with the download and playback state that rows, the downloads
 * list and background tasks read and write. runSteps tries the conversion slots in order, fills
 * streamUrl and the step fields, and broadcasts a copy of the item after each step. saveStats then
 * turns those fields into per-slot counters, and resolveRedirectUrl handles the video side.
 * Neither copies nor serialized items carry a live connection, because httpConnection is
 * transient.
 */
package com.melnero.tone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;

import java.io.InterruptedIOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * One result of a search, and the state of its audio download (first group) and video download
 * (second group). The downloads list keeps the audio under +listId and the video under -listId.
 */
public class StreamItem implements Serializable {
    private static final long serialVersionUID = 118L;

    public String videoId;
    public String title;
    public String label;
    public String uploader = Constants.EMPTY;
    public String duration;
    public String sizeLabel = Constants.EMPTY;
    public String shownThumbnailUrl;
    public String thumbnailUrl;
    public String artworkUrl;
    public String uploaderUrl;
    public String cookie;
    public String statusText;
    public String totalSize;
    public String status;
    public String comment;
    public String baseUrl;
    public String streamUrl;
    public String videoUrl;
    public String audioPath;
    public String videoPath;
    public int listId;
    public int resultIndex;
    public int sourceType;
    public float progress;
    public float rating;
    public int audioProgress;
    public int videoProgress;
    public int bitrate;
    public boolean audioQueued, audioDownloading, audioDone;
    public boolean videoQueued, videoDownloading, videoDone;
    public boolean hasPartial, isPreparing, isPlaying;
    public int format = 1;
    public int cachedFormat = -1;
    public int preferredStep = -1;
    public int currentStep = -1;
    public int successStep = -1;
    public boolean found;
    public int stepAttempts;
    public int stepFailures;
    public long lastSuccessTime;
    public ArrayList<Integer> streamTypes = new ArrayList<>();
    public ArrayList<Integer> failedSteps = new ArrayList<>();
    public long downloadedBytes;
    public long fileSize;
    /**
     * Shared with the HTTP helpers, so the connection they open can be taken and closed by whoever
     * finishes with it; it is created on first use because copies and deserialized items start
     * without it.
     */
    public transient AtomicReference<HttpURLConnection> httpConnection;

    public StreamItem(String title) {
        this.title = title;
        this.label = title;
    }

    public StreamItem(StreamItem other) {
        // Copies every non-static, non-transient field by reflection, so new fields are copied
        // without changing this constructor. Each ArrayList gets its own copy, so later clears of
        // the source's lists do not reach the copy, while strings and other objects are shared.
        for (java.lang.reflect.Field field : StreamItem.class.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (java.lang.reflect.Modifier.isStatic(modifiers) || java.lang.reflect.Modifier.isTransient(modifiers)) {
                continue;
            }
            try {
                Object value = field.get(other);
                field.set(this, value instanceof ArrayList ? new ArrayList<>((ArrayList<?>) value) : value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * A search result: the id on the site, the uploader, the title, the thumbnail, the artwork
     * link, the progress, the duration and whether its audio and video are already downloaded.
     * The hash and the format code are not kept.
     */
    public StreamItem(int sourceType, String videoId, String uploader, String title, String hash,
                      String thumbnailUrl, String artworkUrl, float progress, String format,
                      String duration, boolean audioDone, boolean videoDone) {
        this(title);
        this.sourceType = sourceType;
        this.videoId = videoId;
        this.listId = listIdOf(videoId);
        this.uploader = uploader;
        this.shownThumbnailUrl = thumbnailUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.artworkUrl = artworkUrl;
        this.progress = progress;
        this.duration = duration;
        this.audioDone = audioDone;
        this.videoDone = videoDone;
    }

    /**
     * The id both lists know an item by: positive and the same for every copy of one site id.
     */
    static int listIdOf(String videoId) {
        // Masking clears the sign bit: a hash of -1 becomes 2147483647, and a null id or a hash of
        // 0 or Integer.MIN_VALUE gives 0, which is then mapped to 1.
        int listId = (videoId == null ? 0 : videoId.hashCode()) & 0x7fffffff;
        return listId == 0 ? 1 : listId;
    }

    /**
     * Asks the conversion slots in turn for an audio stream of this item in its format. The first
     * slot whose URL answers with a file gives streamUrl, and its live connection is left in
     * httpConnection. Each step is broadcast (code 13) so the row shows it.
     */
    boolean runSteps(LocalBroadcastManager broadcastManager, Context context) throws InterruptedIOException {
        if (httpConnection == null) {
            httpConnection = new AtomicReference<>(null);
        }
        // Only this run's lists and outcome are reset; stepAttempts and stepFailures keep counting
        // across runs.
        streamTypes.clear();
        failedSteps.clear();
        found = false;
        successStep = -1;
        String[] slots = SlotManager.getSlots(context);
        for (int step = 0; step < slots.length; step++) {
            currentStep = step;
            stepAttempts++;
            String url = null;
            int type = 0;
            try {
                // Each slot is a format template filled with the site id and the format number. A
                // failed fetch, bad JSON or a missing url key leaves url null, and the step counts
                // as failed.
                JSONObject answer = new JSONObject(HttpUtils.fetchText(String.format(slots[step], videoId, format)));
                url = answer.getString("url");
                type = answer.optInt("type", 0);
            } catch (InterruptedIOException e) {
                // An interrupted read is passed on, so a cancelled caller stops the loop instead
                // of trying later slots.
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (url != null && HttpUtils.probeContentLength(url, false, false, httpConnection, 50)) {
                streamUrl = url;
                streamTypes.add(type);
                successStep = step;
                found = true;
                cachedFormat = format;
                lastSuccessTime = System.currentTimeMillis();
            } else {
                failedSteps.add(step);
                stepFailures++;
            }
            // Failed steps are broadcast as well, so the row sees each slot being tried.
            broadcastStep(broadcastManager, context);
            // Example: with three slots, if slot 0 fails and slot 1 succeeds, failedSteps is [0],
            // successStep is 1, two broadcasts have gone out and slot 2 is never asked.
            if (found) {
                return true;
            }
        }
        // Also reached when there are no slots at all; then nothing is broadcast and currentStep
        // keeps its old value.
        return false;
    }

    private void broadcastStep(LocalBroadcastManager broadcastManager, Context context) {
        Intent intent = new Intent(StringResources.get(context, R.string.bonefishingspissoirs));
        // A copy is sent, so the broadcast keeps this step's state while the loop goes on changing
        // this item.
        intent.putExtra(StringResources.get(context, R.string.scurfsenriching), new StreamItem(this));
        intent.putExtra(StringResources.get(context, R.string.hemispheresmotoneuronal), 13);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Adds this item's step results to the per-slot counters that the config request reports.
     */
    void saveStats(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Counters are keyed by a prefix plus the slot index. Example: successStep 1 with
        // failedSteps [0] adds one to success counter 1 and one to failure counter 0.
        if (successStep >= 0) {
            String key = StringResources.get(context, R.string.shadermenseful) + successStep;
            editor.putInt(key, prefs.getInt(key, 0) + 1);
        }
        for (int step : failedSteps) {
            String key = StringResources.get(context, R.string.exothermicitytherefore) + step;
            editor.putInt(key, prefs.getInt(key, 0) + 1);
        }
        editor.apply();
    }

    /**
     * Follows the site's video redirect for this item, the larger file on wifi, and leaves the
     * checked connection to the file in httpConnection.
     */
    boolean resolveRedirectUrl(Context context, boolean wifi, boolean mobile) throws InterruptedIOException {
        if (httpConnection == null) {
            httpConnection = new AtomicReference<>(null);
        }
        String template = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(StringResources.get(context, R.string.altsheinous), null);
        // Without a stored template nothing is fetched and videoUrl keeps its old value.
        if (template == null) {
            return false;
        }
        // The second template argument is 1 on wifi or when mobile is false, and 0 only for mobile
        // without wifi.
        videoUrl = HttpUtils.resolveRedirects(String.format(template, videoId, wifi || !mobile ? 1 : 0));
        return HttpUtils.probeContentLength(videoUrl, true, false, httpConnection, 0);
    }
}
