/*
 * Keeps a scrolling list of download entries in step with download events, and lets the user
 * resume, cancel, open, share or delete them. The fragment resolves its button colors when
 * attached, builds one DownloadAdapter lazily through reloadItems, and forwards progress, waiting,
 * failure, cancel and finish events to it. Every forwarder except the two addStarted ones does
 * nothing, or returns 0, while no adapter exists. The adapter keeps one ArrayList of StreamItem,
 * inserts new and in-progress entries at the front, and finds entries by listId, using the negated
 * id for second-file entries. Row clicks start the Caboodlestechnical service, open or share
 * stored files, or delete them after a confirmation dialog, with file and record removal run on a
 * background thread.
 */
package com.melnero.tone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import org.apache.commons.lang3.StringUtils;
import java.util.ArrayList;

/**
 * Lists finished and in-progress downloads. Each file has a positive id (listId) for its first
 * file, whose path is in audioPath, and the negated id for its second file, whose path is in
 * videoPath. audioProgress holds the progress as a percentage; 100 or more means finished.
 */
public class DownloadListFragment extends Fragment {

    /**
     * Set in onAttach from getActivity(). Several paths cast it to MainActivity without a check,
     * so those paths need a MainActivity host.
     */
    public Context activity;
    /**
     * Created once by reloadItems and then reused. onCreateView only attaches it to each new
     * RecyclerView, so its items outlive any one view.
     */
    private DownloadAdapter adapter;
    /**
     * Gray is kept only until onAttach resolves the themed values. normalColor tints the resume
     * button and deleteColor tints the action button.
     */
    int normalColor = Color.GRAY;
    int deleteColor = Color.GRAY;

    /**
     * Used as the text color for both the action button and the resume button.
     */
    int deleteTextColor = Color.BLACK;

    /**
     * Each resolveColors call passes one attribute and one color resource and keeps element 0 of
     * the result. The colors must be set before any ItemViewHolder is built, because the holder's
     * constructor reads them.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        activity = getActivity();

        deleteColor = AppUtils.resolveColors(activity,
                new int[]{ R.attr.customAttrBtnDeleteColor },
                new int[]{ R.color.customColorBtnDelete
        })[0];

        deleteTextColor = AppUtils.resolveColors(activity,
                new int[]{ R.attr.customAttrBtnDeleteTextColor },
                new int[]{ R.color.customColorTextPrimaryWhite
        })[0];

        normalColor = AppUtils.resolveColors(activity,
                new int[]{ R.attr.colorPrimaryDark },
                new int[]{ R.color.customColorBtnNormal
        })[0];
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the adapter and loads items before any view exists, so events forwarded before
     * onCreateView already have an adapter to update.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        try {
            super.onCreate(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        reloadItems(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The row list lives inside this inflated layout. It is not attached to container here,
        // because the fragment manager adds the returned view.
        View v = inflater.inflate(R.layout.bedaubhulled, container, false);

        // Normally onCreate has already built the adapter, so this only runs when the adapter is
        // still null at view creation.
        if (adapter == null)
            reloadItems(false);

        RecyclerView recyclerView = v.findViewById(R.id.reboilingheterotrophies);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // stop flings as soon as they start settling
                if (newState == RecyclerView.SCROLL_STATE_SETTLING)
                    recyclerView.stopScroll();
            }
        });

        // With no item animator, inserts, removals and the frequent progress changes appear at
        // once, without animation.
        recyclerView.setItemAnimator(null);
        // Tells RecyclerView that item changes never change its own size, so it can skip a full
        // relayout on each update.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // The same adapter object goes to every new view, so the list content survives the view
        // being rebuilt.
        recyclerView.setAdapter(adapter);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The pending flag is checked each time the fragment comes back to the foreground.
        refreshIfPending();
    }

    /**
     * When the flag under the decrypted key is true, it reloads MainActivity's playlist, merges
     * the stored items into the list, then removes the flag so the work runs once for each time it
     * is set. getBoolean defaults to false, so a missing key does nothing. The key is decrypted
     * again for the removal, and both decryptions must give the same key for the flag to be
     * cleared.
     */
    void refreshIfPending() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        if (preferences.getBoolean(AesCipher.getInstance().decrypt(activity.getString(R.string.redintegratingcions)), false)) {
            ((MainActivity) activity).loadPlaylist();

            reloadItems(true);
            preferences.edit().remove(AesCipher.getInstance().decrypt(activity.getString(R.string.redintegratingcions))).apply();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu style is applied, and the title is reset, every time the options menu is
        // created. Exceptions from setTitle are printed and ignored.
        AppUtils.applyMenuStyle(getActivity());

        if (activity instanceof MainActivity) {
            try {
                ((MainActivity)activity).setTitle(StringResources.get(activity, R.string.app_name));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetched from the shared DownloadManager instance. setItems makes this returned list its
     * backing list and adds entries to it.
     */
    private ArrayList<StreamItem> getDownloadedItems() {
        return DownloadManager.getInstance(getActivity()).getCompleted();
    }

    /**
     * Only used when setItems is not merging, or when the current first entry is already finished.
     */
    private ArrayList<StreamItem> getPartialItems() {
        return DownloadManager.getInstance(getActivity()).getPending();
    }

    /**
     * Forwards to the adapter, which matches the video entry with listId == -item.listId.
     * Returns 0 while there is no adapter.
     */
    public int markVideoFinished(StreamItem item, Context context) {
        if (adapter == null)
            return 0;

        // The adapter returns how many entries before the match have audioProgress or
        // videoProgress exactly 100. If nothing matches, it returns that count for the whole list.
        return adapter.markVideoFinished(item, context);
    }

    /**
     * Forwards to the adapter, which matches the audio entry with listId == item.listId.
     */
    public int markAudioFinished(StreamItem item, Context context) {
        if (adapter == null)
            return 0;

        // Same count as markVideoFinished, but matched on the positive id.
        return adapter.markAudioFinished(item, context);
    }

    public void showVideoWaiting(StreamItem item, Context context) {
        if (adapter == null)
            return;

        // Without an adapter the waiting state is dropped. No entry is created here.
        adapter.showVideoWaiting(item, context);
    }

    public void showAudioWaiting(StreamItem item, Context context) {
        if (adapter == null)
            return;

        adapter.showAudioWaiting(item, context);
    }

    public void removeCancelledVideo(StreamItem item) {
        if (adapter == null)
            return;

        // The adapter matches -item.listId, so item carries the positive id.
        adapter.removeCancelledVideo(item);
    }

    public void removeCancelledAudio(StreamItem item) {
        if (adapter == null)
            return;

        adapter.removeCancelledAudio(item);
    }

    public void markVideoFailed(StreamItem item) {
        if (adapter == null)
            return;

        // An entry still at 0% is removed. One with progress is kept as a partial.
        adapter.markVideoFailed(item);
    }

    public void markAudioFailed(StreamItem item) {
        if (adapter == null)
            return;

        adapter.markAudioFailed(item);
    }

    public void showVideoProgress(String label, String title, int listId, int percent, String size, Context context) {
        if (adapter == null)
            return;

        // listId is the positive id. The adapter looks up or creates the entry under -listId.
        adapter.showVideoProgress(label, title, listId, percent, size, context);
    }

    public void showAudioProgress(String label, String title, int listId, int percent, String size, Context context) {
        if (adapter == null)
            return;

        // The adapter updates the entry whose listId equals listId, or inserts a new one at the
        // top.
        adapter.showAudioProgress(label, title, listId, percent, size, context);
    }

    /**
     * Unlike the other forwarders, this builds the adapter when it is missing, so the new entry
     * is never dropped.
     */
    public void addStartedVideo(StreamItem item, Context context) {
        if (adapter == null) {
            reloadItems(false);
        }

        // After reloadItems the adapter is non-null, so the call below always reaches it.
        adapter.addStartedVideo(item, context);
    }

    /**
     * Like addStartedVideo, this builds the adapter first if needed so the started entry is not
     * lost.
     */
    public void addStartedAudio(StreamItem item, Context context) {
        if (adapter == null) {
            reloadItems(false);
        }

        adapter.addStartedAudio(item, context);
    }

    /**
     * Without an adapter the bitrate is dropped rather than building one.
     */
    public void showAudioBitrate(StreamItem item) {
        if (adapter != null)
            adapter.showAudioBitrate(item);
    }

    /**
     * Items are fetched only when the adapter is empty, or when merge is set.
     * Otherwise this call only ensures the adapter exists.
     */
    public void reloadItems(boolean merge) {
        if (adapter == null)
            adapter = new DownloadAdapter();

        // For example, the first call finds 0 items and loads them. A later call from onCreateView
        // with 5 items and merge false fetches nothing.
        if (adapter.getItemCount() == 0 || merge)
            adapter.setItems(getDownloadedItems(), getPartialItems(), merge);
    }

    /**
     * Removes the MediaStore row whose DATA column matches filePath. The selection is the column
     * name plus two string resources, with the path bound as the only argument. The collection URI
     * comes from MediaStore.Audio.Media.getContentUriForPath. Any exception is printed and
     * ignored, so this never stops the caller. It runs on the deletion thread after the file
     * itself is deleted.
     */
    private void deleteMediaFile(Context context, String filePath) {
        try {
            Uri scanUri = MediaStore.Audio.Media.getContentUriForPath(filePath);
            context.getContentResolver().delete(
                    scanUri,
                    MediaStore.MediaColumns.DATA + StringResources.get(context, R.string.mensurabledisorientates)
                            + StringResources.get(context, R.string.expenseferrimagnetisms),
                    new String[] { filePath }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts an adapter position into an index among finished items. Unfinished items sit at the
     * front, so it counts them up to the first finished one and subtracts. For example, with
     * [unfinished, unfinished, finished, finished] and position 3, c is 2 and the result is 1.
     */
    private int finishedIndexOf(int position) {
        // c counts the leading unfinished entries, stopping at the first finished one.
        int c = 0;

        for (int i = 0; i < position; i++) {
            // getItem returns null past the end of the list, so position must not exceed the item
            // count.
            if (adapter.getItem(i).audioProgress < 100)
                c++;
            else
                break;
        }

        // If every entry before position is unfinished, c equals position and the result is 0.
        return position - c;
    }

    /**
     * Holds the entries shown in the list and applies each download event to the entry with the
     * matching listId. It tells RecyclerView about just the one row changed, inserted or removed.
     * Lookups are linear scans and act on the first match only. Second-file entries are stored
     * under the negated id, so the video methods compare against -item.listId.
     */
    public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.ItemViewHolder> {
        /**
         * Replaced as a whole only by setItems. Every other method edits this list in place, by
         * position.
         */
        private ArrayList<StreamItem> items = new ArrayList<>();

        DownloadAdapter() {

        }

        /**
         * Returns the first entry with exactly this id, or null. The two entries of one download
         * differ in sign, so this finds only the one whose sign matches.
         */
        StreamItem findById(int id) {
            for (StreamItem entry : items) {
                if (entry.listId == id) {
                    return entry;
                }
            }

            return null;
        }

        /**
         * Rebuilds the list from completed items and partial items, then redraws everything. The
         * list passed in as completed becomes the backing list and is changed in place.
         */
        void setItems(ArrayList<StreamItem> completed, ArrayList<StreamItem> partial, boolean merge) {
            ArrayList<StreamItem> partialToAdd = null, unfinished;

            // Merging keeps the current unfinished entries only when the list is non-empty and its
            // first entry is unfinished. A list such as [finished, unfinished] takes the else
            // branch even when merge is true.
            if (merge && this.items != null && this.items.size() > 0 && this.items.get(0).audioProgress < 100) {
                // backup unfinished items
                unfinished = new ArrayList<>();
                // Scans the whole list, not just the front, so each unfinished entry anywhere is
                // kept, in its current order.
                for (int k = 0; k < this.items.size(); k++) {
                    if (this.items.get(k).audioProgress < 100) {
                        unfinished.add(this.items.get(k));
                    }
                }
            } else {
                // Without a backup, the partial list is placed in front of the completed items.
                unfinished = null;
                partialToAdd = partial;
            }

            // From here on, additions to the list also change the list object that was passed in
            // as completed.
            this.items = completed;
            if (unfinished != null) {
                ((MainActivity)activity).setPlaylist(this.items);

                // Inserting at index k keeps the saved entries in their original order at the
                // front. For example, saved [X, Y] on [F1, F2] gives [X, Y, F1, F2].
                for (int k = 0; k < unfinished.size(); k++) {
                    this.items.add(k, unfinished.get(k));
                }
            }

            // In the merge branch partialToAdd stays null, so partial items are not re-added there.
            if (partialToAdd != null) {
                for (StreamItem item : partialToAdd) {
                    // Each item goes to index 0, so the partial items end up in reverse order. For
                    // example, [A, B, C] becomes [C, B, A] at the front.
                    this.items.add(0, item);
                }
            }

            // A full redraw is used because every position may have shifted.
            notifyDataSetChanged();
        }

        /**
         * Removes the first entry that has this id, a non-null audioPath and a positive id, then
         * announces its position. The loop breaks right after remove, so the iterator never
         * advances over the changed list.
         */
        void removeAudioEntryById(int id) {
            int i = 0;
            for (StreamItem entry : items) {
                if (entry.listId == id && entry.audioPath != null && entry.listId > 0) {
                    items.remove(entry);
                    notifyItemRemoved(i);
                    break;
                }

                i++;
            }
        }

        /**
         * Matches when the id is equal and the entry either has a video path or a negative id. It
         * breaks after the first removal, like removeAudioEntryById.
         */
        void removeVideoEntryById(int id) {
            int i = 0;
            for (StreamItem entry : items) {
                if (entry.listId == id && (entry.videoPath != null || entry.listId < 0)) {
                    items.remove(entry);
                    notifyItemRemoved(i);
                    break;
                }

                i++;
            }
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Every row uses the same layout, so viewType is not used.
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull final ItemViewHolder itemViewHolder, final int pos) {
            // All binding is done in bindItem, which RecyclerView calls only for valid positions.
            bindItem(itemViewHolder, pos);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @SuppressLint("SetTextI18n")
        public void bindItem(@NonNull ItemViewHolder itemViewHolder, final int pos) {
            // pos comes from RecyclerView, so get does not need the range guard that getItem uses.
            final StreamItem item = items.get(pos);

            itemViewHolder.titleView.setText(item.label);
            // audioProgress drives the bar for both kinds of entry, because the video handlers
            // also write their percentage into audioProgress.
            itemViewHolder.progressBar.setProgress(item.audioProgress);
            itemViewHolder.statusView.setText(item.statusText);

            // A positive bitrate replaces the status text set just above.
            if (item.bitrate > 0) {
                itemViewHolder.statusView.setText(AesCipher.getInstance().decrypt(getString(R.string.quadrenniumsgreyer)) +
                        StringResources.get(activity, R.string.bestuddedscudded) + Constants.SEPARATOR + item.bitrate);
            }

            // 100 or more counts as finished, matching the checks in the click handlers and in
            // finishedIndexOf.
            if (item.audioProgress >= 100) {
                // finished

                itemViewHolder.progressBar.setVisibility(View.GONE);
                itemViewHolder.resumeButton.setVisibility(View.GONE);
                itemViewHolder.actionButton.setText(StringResources.get(activity, R.string.meltsmattress) + Constants.SEPARATOR +
                        StringResources.get(activity, R.string.misrulejerky));
            } else {
                // The bar is shown again because a recycled holder may have hidden it for a
                // finished row.
                itemViewHolder.progressBar.setVisibility(View.VISIBLE);

                // For an unfinished item with a kept partial, the resume button is shown. The
                // action button's label also changes.
                if (item.hasPartial) {
                    itemViewHolder.actionButton.setText(StringResources.get(activity, R.string.convenorexhalant) + Constants.SEPARATOR +
                            StringResources.get(activity, R.string.misrulejerky));
                    itemViewHolder.resumeButton.setVisibility(View.VISIBLE);
                    itemViewHolder.resumeButton.setText(StringResources.get(activity, R.string.prophecychromatophores) + Constants.SEPARATOR +
                            StringResources.get(activity, R.string.putteeshierarch));
                } else {
                    itemViewHolder.actionButton.setText(StringResources.get(activity, R.string.convenorexhalant) + Constants.SEPARATOR +
                            StringResources.get(activity, android.R.string.cancel));
                    itemViewHolder.resumeButton.setVisibility(View.GONE);
                }
            }

            // The sign of listId picks the type label. An id of 0 counts as the first file.
            if (item.listId >= 0) {
                // first file
                itemViewHolder.typeView.setText(StringResources.get(activity, R.string.rugsextender));
            } else {
                // second file
                itemViewHolder.typeView.setText(StringResources.get(activity, R.string
                        .abiosisschlock));
            }
        }

        @NonNull
        public ItemViewHolder createItemViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each row is inflated with the parent for layout parameters but not attached, as
            // RecyclerView requires.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.nuclidicticktock, parent, false);

            return new ItemViewHolder(v);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        /**
         * Returns null for any position out of range, including RecyclerView.NO_POSITION (-1),
         * after printing the exception.
         */
        StreamItem getItem(int pos) {
            StreamItem item;

            try {
                item = items.get(pos);
            } catch (Exception e) {
                e.printStackTrace();
                item = null;
            }

            return item;
        }

        /**
         * Only items without a kept partial get a new entry: a copy that restarts at 0% with the
         * video path cleared, placed at the top with the other in-progress entries.
         */
        void addStartedAudio(StreamItem item, Context context) {
            StreamItem copy;

            if (!item.hasPartial) {
                // The copy keeps the source listId, so later audio events find it by item.listId.
                // Clearing videoPath stops the video delete check from matching it.
                copy = new StreamItem(item);
                copy.videoPath = null;
                copy.statusText = StringResources.get(context, R.string.workbenchescoats);
                copy.audioProgress = 0;

                // Inserted at index 0 and announced as a single insert, so existing rows shift
                // down by one.
                items.add(0, copy);
                notifyItemInserted(0);
            }
        }

        /**
         * Mirrors addStartedAudio for the second file, and also only runs when the item has no
         * kept partial.
         */
        void addStartedVideo(StreamItem item, Context context) {
            StreamItem copy;

            if (!item.hasPartial) {
                copy = new StreamItem(item);
                // The copy takes the negated id, so it is treated as the video entry for the
                // same download.
                copy.listId *= -1;
                // The resume handler decides by audioPath alone. Clearing it here makes resume
                // send mode 2 with the id negated back to positive.
                copy.audioPath = null;
                copy.statusText = StringResources.get(context, R.string.workbenchescoats);
                copy.audioProgress = 0;

                items.add(0, copy);
                notifyItemInserted(0);
            }
        }

        /**
         * Updates the entry with id listId if one exists. Otherwise it adds a new entry at the top.
         * Only the first match is updated.
         */
        void showAudioProgress(String label, String title, int listId, int percent, String size, Context context) {
            int i = 0;
            for (StreamItem entry : items) {
                if (entry.listId == listId) {
                    // percent is stored as given. A value of 100 or more makes bindItem draw the
                    // entry as finished.
                    entry.audioProgress = percent;
                    entry.statusText = StringResources.get(context, R.string.yardmanbeagles) + Constants.SEPARATOR + size;
                    notifyItemChanged(i);
                    return;
                }

                i++;
            }

            // The title goes to the constructor, while label becomes the displayed label.
            StreamItem item = new StreamItem(title);

            item.label = label;
            item.listId = listId;
            item.audioProgress = percent;
            item.statusText = StringResources.get(context, R.string.yardmanbeagles) + Constants.SEPARATOR +
                    size;

            // A new entry goes to the top with the other in-progress entries.
            items.add(0, item);
            notifyItemInserted(0);
        }

        /**
         * Same as showAudioProgress, but the entry lives under -listId. For example, listId 7
         * updates or creates the entry with id -7.
         */
        void showVideoProgress(String label, String title, int listId, int percent, String size, Context context) {
            int i = 0;
            for (StreamItem entry : items) {
                // The video entry is stored under -listId, so callers always pass the positive
                // id.
                if (entry.listId == -listId) {
                    entry.audioProgress = percent;
                    entry.statusText = StringResources.get(context, R.string.yardmanbeagles) + Constants.SEPARATOR +
                            size;
                    notifyItemChanged(i);
                    return;
                }

                i++;
            }

            StreamItem item = new StreamItem(title);

            item.label = label;
            // Stored negated, so this entry renders with the second-file label and matches the
            // other video handlers.
            item.listId = -listId;
            item.audioProgress = percent;
            item.statusText = StringResources.get(context, R.string.yardmanbeagles) + Constants.SEPARATOR +
                    size;

            items.add(0, item);
            notifyItemInserted(0);
        }

        /**
         * Removes the first entry with item's id. Nothing happens when none matches.
         */
        void removeCancelledAudio(StreamItem item) {
            int i = 0;
            for (StreamItem entry : items) {
                if (entry.listId == item.listId) {
                    items.remove(entry);
                    notifyItemRemoved(i);
                    break;
                }

                i++;
            }
        }

        /**
         * Matches -item.listId, so item must carry the positive id.
         */
        void removeCancelledVideo(StreamItem item) {
            int i = 0;
            for (StreamItem entry : items) {
                if (entry.listId == -item.listId) {
                    items.remove(entry);
                    notifyItemRemoved(i);
                    break;
                }

                i++;
            }
        }

        /**
         * An entry with progress is kept and gets hasPartial set, so bindItem shows the resume
         * button. Its status and audio path are taken from item.
         */
        void markAudioFailed(StreamItem item) {
            int i = 0;
            for (StreamItem entry : items) {
                if (entry.listId == item.listId) {
                    // An entry still at 0% is dropped instead of being marked as a kept partial.
                    if (entry.audioProgress == 0) {
                        items.remove(entry);
                        notifyItemRemoved(i);
                    } else {
                        entry.hasPartial = true;
                        // The failure status text comes from the caller's item, not from a string
                        // resource.
                        entry.statusText = item.statusText;
                        entry.audioPath = item.audioPath;

                        notifyItemChanged(i);
                    }
                    return;
                }

                i++;
            }
        }

        /**
         * Unlike markAudioFailed, the entry's status text is left as it was. Only the flag and the
         * video path change.
         */
        void markVideoFailed(StreamItem item) {
            int i = 0;
            for (StreamItem entry : items) {
                if (entry.listId == -item.listId) {
                    if (entry.audioProgress == 0) {
                        items.remove(entry);
                        notifyItemRemoved(i);
                    } else {
                        entry.hasPartial = true;
                        entry.videoPath = item.videoPath;

                        notifyItemChanged(i);
                    }
                    return;
                }

                i++;
            }
        }

        /**
         * If totalSize is null or empty, the status is just the base string. Otherwise totalSize and
         * a suffix are appended, each after a separator.
         */
        void showAudioWaiting(StreamItem item, Context context) {
            int i = 0;
            for (StreamItem entry : items) {
                if (entry.listId == item.listId) {
                    entry.statusText = StringResources.get(context, R.string.yardmanbeagles) +
                            (item.totalSize != null && !item.totalSize.isEmpty() ?
                                    Constants.SEPARATOR +
                                    item.totalSize + Constants.SEPARATOR +
                                    StringResources.get(context, R.string.arenaceouspreserves) :
                                    Constants.EMPTY);
                    // Clearing hasPartial makes bindItem show the cancel label and hide the resume
                    // button again.
                    entry.hasPartial = false;

                    notifyItemChanged(i);
                    return;
                }

                i++;
            }
        }

        /**
         * Same status text and flag reset as showAudioWaiting, for the entry stored under
         * -item.listId.
         */
        void showVideoWaiting(StreamItem item, Context context) {
            int i = 0;
            for (StreamItem entry : items) {
                if (entry.listId == -item.listId) {
                    entry.statusText = StringResources.get(context, R.string.yardmanbeagles) +
                            (item.totalSize != null && !item.totalSize.isEmpty() ?
                                    Constants.SEPARATOR +
                                    item.totalSize + Constants.SEPARATOR +
                                    StringResources.get(context, R.string.arenaceouspreserves) :
                                    Constants.EMPTY);
                    entry.hasPartial = false;

                    notifyItemChanged(i);
                    return;
                }

                i++;
            }
        }

        /**
         * Returns the number of entries before the match whose audioProgress or videoProgress is
         * exactly 100. For example, [F at 100, U at 40, match] returns 1. With no match, every
         * entry is counted.
         */
        int markAudioFinished(StreamItem item, Context context) {
            int i = 0, c = 0;
            for (StreamItem entry : items) {
                if (entry.listId == item.listId) {
                    entry.audioDone = true;
                    // Setting 100 here is what moves the row into the finished layout on the next
                    // bind.
                    entry.audioProgress = 100;
                    entry.audioPath = item.audioPath;
                    entry.statusText =StringResources.get(context, R.string.automatistsavulsion);

                    notifyItemChanged(i);
                    return c;
                }

                if (entry.audioProgress == 100 || entry.videoProgress == 100)
                    c++;

                i++;
            }

            return c;
        }

        /**
         * Matches -item.listId. Like the other video methods, it sets progress through
         * audioProgress, which bindItem reads.
         */
        int markVideoFinished(StreamItem item, Context context) {
            int i = 0, c = 0;
            for (StreamItem entry : items) {
                if (entry.listId == -item.listId) {
                    entry.videoDone = true;
                    entry.audioProgress = 100;
                    entry.videoPath = item.videoPath;
                    // The finished status replaces any progress text. The videoDone flag is set
                    // above alongside it.
                    entry.statusText =StringResources.get(context, R.string.automatistsavulsion);

                    notifyItemChanged(i);
                    return c;
                }

                if (entry.audioProgress == 100 || entry.videoProgress == 100)
                    c++;

                i++;
            }

            return c;
        }

        /**
         * Bitrates of zero or below are ignored, so the status text is never reset from here.
         */
        void showAudioBitrate(StreamItem item) {
            if (item.bitrate <= 0)
                return;

            int i = 0;
            for (StreamItem entry : items) {
                if (entry.listId == item.listId) {
                    // Only the bitrate changes. bindItem then shows it in place of the status
                    // text.
                    entry.bitrate = item.bitrate;
                    notifyItemChanged(i);
                    return;
                }

                i++;

            }
        }

        /**
         * Holds one row's views and handles taps on the row, the action button and the resume
         * button, plus long presses on the row. Its constructor reads the colors resolved in
         * onAttach.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            public final TextView titleView;
            final TextView statusView, typeView;
            final ProgressBar progressBar;
            final Button actionButton;
            final AppCompatButton resumeButton;

            ItemViewHolder(View v) {
                super(v);
                titleView = v.findViewById(R.id.lashkarcantrips);
                statusView = v.findViewById(R.id.cateressessilhouettist);
                progressBar = v.findViewById(R.id.citatorysurvivalist);
                // Each holder gets its own progress drawable, built from the shared progress
                // color.
                progressBar.setProgressDrawable(AppUtils.createProgressDrawable(activity, Constants.progressColor));
                actionButton = v.findViewById(R.id.comatesdhurna);
                resumeButton = v.findViewById(R.id.flawstweets);
                typeView = v.findViewById(R.id.photoproductsparachor);

                typeView.setTypeface(Constants.typeface);
                // The value is in scaled pixels, the unit TextView.setTextSize(float) uses.
                typeView.setTextSize(30f);
                actionButton.setTypeface(Constants.typeface);
                resumeButton.setTypeface(Constants.typeface);

                // The action button, which cancels or deletes, gets deleteColor and the resume button
                // gets normalColor.
                ViewCompat.setBackgroundTintList(actionButton, ColorStateList.valueOf(deleteColor));
                actionButton.setTextColor(deleteTextColor);

                ViewCompat.setBackgroundTintList(resumeButton, ColorStateList.valueOf(normalColor));
                resumeButton.setTextColor(deleteTextColor);

                // The holder is the listener for both buttons and the row. onClick tells them
                // apart by comparing the view it receives.
                actionButton.setOnClickListener(this);
                actionButton.setClickable(true);
                resumeButton.setOnClickListener(this);
                resumeButton.setClickable(true);
                v.setOnClickListener(this);
                v.setOnLongClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // item is null if the holder no longer has a position, as with a click during
                // removal; such a click does nothing.
                final StreamItem item = adapter.getItem(getLayoutPosition());
                // Assigned only in the delete and open branches. It is final so the dialog
                // callback can read it.
                final boolean isAudio;
                if (item == null) {
                    return;
                }

                if (view == resumeButton) {
                    Intent startIntent = new Intent(view.getContext(), Caboodlestechnical.class);
                    // The copy is what gets negated and sent, so the row's own entry keeps its id.
                    StreamItem copy = new StreamItem(item);

                    // When this check on audioPath passes, the service receives the first-file id
                    // with mode 1. Otherwise it receives the negated id with mode 2.
                    if (StringUtils.isNotEmpty(item.audioPath)) {
                        startIntent.putExtra(StringResources.get(activity, R.string.hemispheresmotoneuronal), 1);
                    } else {
                        copy.listId *= -1;
                        startIntent.putExtra(StringResources.get(activity, R.string.hemispheresmotoneuronal), 2);
                    }

                    startIntent.putExtra(StringResources.get(activity, R.string.scurfsenriching), copy);
                    // The service is started with the view's context, while the cancel branch uses
                    // the activity.
                    view.getContext().startService(startIntent);

                    // The row is marked as having no kept partial right away, so it redraws with the
                    // cancel label and hides this button.
                    item.hasPartial = false;
                    // The position is read again here and passed with the adapter to
                    // AppUtils.notifyItemChanged.
                    AppUtils.notifyItemChanged(adapter, getLayoutPosition());
                } else if (view == actionButton) {
                    // cancel a running download, otherwise offer to delete the stored file

                    if (item.audioProgress < 100 && !item.hasPartial) {
                        StreamItem copy = new StreamItem(item);
                        Intent startIntent = new Intent(activity, Caboodlestechnical.class);
                        // Mode 9 is sent for a first-file id and 10 for a negated one. The copy
                        // always goes out with a positive id. For example, listId -4 sends mode 10
                        // and id 4.
                        startIntent.putExtra(StringResources.get(activity, R.string
                                .hemispheresmotoneuronal), copy.listId >= 0 ? 9 : 10);

                        if (copy.listId < 0) {
                            copy.listId *= -1;
                        }

                        startIntent.putExtra(StringResources.get(activity, R.string.scurfsenriching), copy);
                        activity.startService(startIntent);
                    } else {
                        // look up the entry by id
                        final StreamItem entry = adapter.findById(item.listId);

                        // An entry with no id match, or with neither path set, gets the same toast
                        // and no dialog.
                        if (entry == null) {
                            Toast.makeText(activity, AesCipher.getInstance().decrypt(activity.getString(R.string.puckishlymultimedias)), Toast.LENGTH_SHORT).show();
                        } else if (entry.audioPath == null && entry.videoPath == null) {
                            Toast.makeText(activity, AesCipher.getInstance().decrypt(activity.getString(R.string.puckishlymultimedias)), Toast.LENGTH_SHORT).show();
                        } else {
                            // Deleting the first file needs an audio path and a positive id.
                            // Otherwise the video path is shown and deleted.
                            isAudio = entry.audioPath != null && entry.listId > 0;

                            // No dialog is built while the activity is finishing.
                            if (activity instanceof MainActivity && ((MainActivity) activity).isFinishing())
                                return;

                            new AlertDialog.Builder(activity)
                                    .setTitle(AesCipher.getInstance().decrypt(activity.getString(R.string.teguaespalier)))
                                    .setMessage(AesCipher.getInstance().decrypt(activity.getString(R.string.solvabilitypaleomagnetisms)) + Constants.LABEL_SEPARATOR + (isAudio ? entry.audioPath : entry.videoPath))
                                    .setNegativeButton(AesCipher.getInstance().decrypt(activity.getString(R.string.outrangimmunocytochemically)), null)
                                    .setPositiveButton(AesCipher.getInstance().decrypt(activity.getString(R.string.dittyministrations)), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int k) {
                                            final File f;
                                            // The track index is taken here, on the UI thread and
                                            // before the entry leaves the list.
                                            final int track = finishedIndexOf(getLayoutPosition());

                                            if (isAudio) {
                                                f = new File(entry.audioPath);
                                                try {
                                                    ((MainActivity) activity).getCurrentTrackFragment().onAudioDeleted(entry.videoId);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                // The row is removed on the UI thread before any
                                                // file work starts, and the listener for the current
                                                // track is told first.
                                                if (adapter != null)
                                                    adapter.removeAudioEntryById(entry.listId);
                                            } else {
                                                f = new File(entry.videoPath);
                                                try {
                                                    ((MainActivity) activity).getCurrentTrackFragment().onVideoDeleted(entry.videoId);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                if (adapter != null)
                                                    adapter.removeVideoEntryById(entry.listId);
                                            }

                                            // Runs after the single-row removal above.
                                            AppUtils.refreshAdapter(adapter);

                                            // Runs on a new thread, off the UI thread. A failed
                                            // file delete is only logged with its path, and the
                                            // record and MediaStore removal still run.
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    if (!f.delete()) {
                                                        Log.e(String.valueOf(118), f.getAbsolutePath());
                                                    }

                                                    if (isAudio) {
                                                        DownloadManager.getInstance(activity).deleteAudio(entry.videoId);
                                                    } else {
                                                        DownloadManager.getInstance(activity).deleteVideo(entry.videoId);
                                                    }

                                                    deleteMediaFile(activity, f.getAbsolutePath());

                                                    // The playlist holds finished files only.
                                                    if (item.audioProgress >= 100)
                                                        ((MainActivity)activity).removeTrack(track);

                                                    // An item with a kept partial is handed back for
                                                    // another download attempt after deletion.
                                                    if (item.hasPartial)
                                                        DownloadManager.getInstance(activity).retryDownload(item);
                                                }
                                            }.start();

                                        }
                                    }).create().show();
                        }
                    }
                } else {
                    // Row taps on unfinished entries do nothing.
                    if (item == null || item.audioProgress < 100) {
                        return;
                    }

                    if (activity == null)
                        return;

                    File f;
                    // The first-file path is used only with a positive id. Otherwise videoPath is
                    // used.
                    if (item.audioPath != null && item.listId > 0) {
                        f = new File(item.audioPath);
                        isAudio = true;
                    } else {
                        f = new File(item.videoPath);
                        isAudio = false;
                    }

                    // A file that still exists is played. A missing file has its record and row
                    // removed instead.
                    if (f.exists()) {
                        // The playback index counts finished items only, which is why
                        // finishedIndexOf converts the position.
                        if (Constants.useInternalPlayer) {
                            ((MainActivity) activity).playIndex(finishedIndexOf(getLayoutPosition()));
                        } else {
                            // The read-grant flag lets the receiving app open the FileProvider
                            // URI.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            if (isAudio) {
                                try {
                                    // The authority is the package name joined with two string
                                    // resources. If it does not match a declared provider,
                                    // getUriForFile throws, and the catch turns that into a toast.
                                    Uri uri = FileProvider.getUriForFile(
                                            activity,
                                            "com.melnero.tone" + StringResources.get(activity, R.string.expansionismsdesexing) +
                                                    StringResources.get(activity, R.string.shutinglengthened),
                                            f);

                                    intent.setDataAndType(uri, StringResources.get(activity, R.string.misroutedunseats));
                                    activity.startActivity(intent);
                                } catch (Exception e) {
                                    Toast.makeText(activity, StringResources.get(activity, R.string.extemporaneousteasing), Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    Uri uri = FileProvider.getUriForFile(
                                            activity,
                                            "com.melnero.tone" + StringResources.get(activity, R.string.expansionismsdesexing) +
                                                    StringResources.get(activity, R.string.shutinglengthened),
                                            f);

                                    // The MIME type comes from a different string resource than
                                    // the audio branch. On failure this branch shows a toast
                                    // without printing the exception.
                                    intent.setDataAndType(uri, StringResources.get(activity, R.string.ariaslobsterings));
                                    activity.startActivity(intent);
                                } catch (Exception e) {
                                    Toast.makeText(activity, StringResources.get(activity, R.string.dedicateesgerah), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    } else {
                        if (isAudio) {
                            // The track, listener state and row are removed only when
                            // DownloadManager reports the record was deleted. The track index is
                            // computed before the row is removed, so the position is still valid.
                            if (DownloadManager.getInstance(activity).deleteAudio(item.videoId)) {
                                ((MainActivity) activity).getCurrentTrackFragment().onAudioDeleted(item.videoId);
                                ((MainActivity) activity).removeTrack(finishedIndexOf(getLayoutPosition()));
                                adapter.removeAudioEntryById(item.listId);
                            }
                        } else {
                            // Same as the audio branch, using the video record and
                            // removeVideoEntryById.
                            if (DownloadManager.getInstance(activity).deleteVideo(item.videoId)) {
                                ((MainActivity) activity).getCurrentTrackFragment().onVideoDeleted(item.videoId);
                                ((MainActivity) activity).removeTrack(finishedIndexOf(getLayoutPosition()));
                                adapter.removeVideoEntryById(item.listId);
                            }
                        }
                    }
                }
            }

            @Override
            public boolean onLongClick(View view) {
                final StreamItem item = adapter.getItem(getLayoutPosition());

                if (item == null) {
                    return false;
                }

                if (item.audioProgress < 100) {
                    return false;
                }

                if (activity instanceof MainActivity && ((MainActivity) activity).isFinishing())
                    return false;

                // The dialog lists a single action, whose index is 0.
                String[] actions = { AesCipher.getInstance().decrypt(activity.getString(R.string.mucorsparadisiacally)) };

                new AlertDialog.Builder(activity)
                        .setTitle(item.label)
                        .setItems(actions, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int k) {
                                switch (k) {
                                    case 0:
                                        // Shares through a chooser with a FileProvider URI.
                                        // audioPath alone picks the file and type, whatever the
                                        // sign of listId.
                                        Intent intent = new Intent(Intent.ACTION_SEND);

                                        if (item.audioPath != null) {
                                            Uri uri = FileProvider.getUriForFile(
                                                    activity,
                                                    "com.melnero.tone" + StringResources.get(activity, R.string.expansionismsdesexing) +
                                                            AesCipher.getInstance().decrypt(getString(R.string.shutinglengthened)),
                                                    new File(item.audioPath));
                                            intent.setType(StringResources.get(activity, R.string.misroutedunseats));
                                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                                        } else {
                                            Uri uri = FileProvider.getUriForFile(
                                                    activity,
                                                    "com.melnero.tone" + StringResources.get(activity, R.string.expansionismsdesexing) +
                                                            AesCipher.getInstance().decrypt(getString(R.string.shutinglengthened)),
                                                    new File(item.videoPath));
                                            intent.setType(StringResources.get(activity, R.string.ariaslobsterings));
                                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                                        }

                                        // Without this flag the chosen app could not read the
                                        // shared URI.
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        activity.startActivity(Intent.createChooser(intent,
                                                AesCipher.getInstance().decrypt(activity.getString(R.string.connecterfreakishness))));
                                        break;
                                    case 1:
                                        try {
                                            if (item.audioPath != null) {
                                                item.audioPath.isEmpty();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        break;
                                    case 2:
                                        new MediaScanNotifier(activity, new File(AppUtils.getCachePath(getContext())));
                                        break;
                                    case 3:
                                        AppUtils.refreshAdapter(adapter);
                                        break;
                                }
                            }
                        }).create().show();

                return true;
            }
        }
    }
}
