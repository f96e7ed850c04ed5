package com.melnero.tone;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * Fills in, for the page of results just added, what the rows show and the search left empty,
 * then tells the fragment through onDataChanged.
 */
class ItemDetailsTask extends AsyncTask<Void, Void, Boolean> {
    private final String key;
    private final FragmentCallbacks callbacks;
    private final ArrayList<StreamItem> items;
    private final WeakReference<Context> contextRef;

    ItemDetailsTask(String key, FragmentCallbacks callbacks, RecyclerView.Adapter adapter, ArrayList<StreamItem> items, WeakReference<Context> contextRef) {
        this.key = key;
        this.callbacks = callbacks;
        this.items = items == null ? new ArrayList<StreamItem>() : new ArrayList<>(items);
        this.contextRef = contextRef;
    }

    /**
     * Scraped rows come without uploader and thumbnail: the uploader is read from the title's
     * "Artist - Title" form and the thumbnail is the site's image of the id.
     */
    @Override
    protected Boolean doInBackground(Void... voids) {
        Context context = contextRef.get();
        if (context == null || !Arrays.asList(Constants.RESULT_LIST_KEYS).contains(key)) {
            return false;
        }
        String thumbnailBase = StringResources.get(context, R.string.pargetingplatelets);
        boolean changed = false;
        for (StreamItem item : items) {
            if (isCancelled()) {
                return false;
            }
            if (StringUtils.isEmpty(item.uploader)) {
                TrackInfo info = new TrackInfo(item.title);
                if (info.isValid()) {
                    item.uploader = info.getArtist();
                    changed = true;
                }
            }
            if (StringUtils.isEmpty(item.shownThumbnailUrl) && StringUtils.isNotEmpty(item.videoId)) {
                item.shownThumbnailUrl = thumbnailBase + item.videoId;
                if (StringUtils.isEmpty(item.thumbnailUrl)) {
                    item.thumbnailUrl = item.shownThumbnailUrl;
                }
                changed = true;
            }
        }
        return changed;
    }

    @Override
    protected void onPostExecute(Boolean changed) {
        if (!isCancelled() && callbacks != null) {
            callbacks.onDataChanged();
        }
    }
}
