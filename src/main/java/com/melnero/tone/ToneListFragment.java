/*
 * Shows search results as a scrolling list of stream items and lets the user download, cancel,
 * open and preview each one. A query goes to StreamLoader.fetch, and results come back through the
 * FragmentCallbacks methods into ItemAdapter; ItemDetailsTask then runs over each added page, and
 * scrolling to the end asks for the next page. Download state changes arrive through the on*
 * methods, which find the row by listId or videoId, while row buttons send the item and a numeric
 * action code to Caboodlestechnical. Previews share one static MediaPlayer and one static progress
 * Runnable, with playingPosition marking the single playing row, so a playing row is stopped
 * before another starts. Counters of searches and queued actions decide when
 * MainActivity.loadInterstitial is called.
 */
package com.melnero.tone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import org.apache.commons.lang3.StringUtils;
import java.util.Map;

/**
 * Implements FragmentCallbacks and passes itself to each StreamLoader it builds, so search
 * progress, results and failures are reported back to these methods.
 */
public class ToneListFragment extends Fragment implements FragmentCallbacks {

    /**
     * Static, so one player is shared by every instance of this fragment. It is null while nothing
     * is loaded, createPlayer replaces it, and only releasePlayer sets it back to null.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Holds the PrepareStreamTask started by startPlayback for items without a streamUrl;
     * stopPlayback cancels it.
     */
    private static AsyncTask<Void, Void, Boolean> loadTask;
    /**
     * Created in onPrepared once playback starts, then reposts itself each second while the player
     * plays. The seek bar removes it while being dragged and posts it again on release.
     */
    private static Runnable progressRunnable;
    /**
     * The task loading details for the page most recently added; loadQuery cancels it before a new
     * search.
     */
    private ItemDetailsTask detailsTask;
    LinearLayoutManager layoutManager;
    public Context context;
    SearchManager mgr;
    private RecyclerView recyclerView;
    private ItemAdapter adapter;
    /**
     * firstVisible, visibleCount and totalCount are refreshed on every scroll event and are read
     * only by the load-more test.
     */
    private int firstVisible;
    private int visibleCount;
    private int totalCount;
    private StreamLoader itemLoader;
    private MenuItem searchItem;
    private SearchView searchView;
    private String tag;
    private final int permissionRequestCode;
    private final Handler handler;
    /**
     * Index 0 tints most row buttons and index 1 tints the cancel buttons. The grey values are
     * placeholders until onAttach resolves the theme colors.
     */
    int[] buttonColors;
    int defaultBackground;
    int accentBackground;
    /**
     * Adapter index of the row being previewed, or -1 when no row is playing. togglePlayback
     * compares it with the tapped row to choose between stop and start.
     */
    int playingPosition;
    /**
     * Seconds left on the delayed-download dialog. Both download paths share it and reset it to 10
     * before each countdown starts.
     */
    private int countdown;
    /**
     * searchCount and actionCount are counted up by loadQuery and the queued callbacks and reset
     * in showInterstitialIfDue.
     */
    private int searchCount;
    private int actionCount;
    /**
     * Gates paging: it is cleared when a next-page fetch starts and set again only when results
     * arrive.
     */
    private boolean loadMoreEnabled;
    /**
     * The last query. The menu and onSearchStarted use it as the activity title, and the app name
     * is shown instead while it is empty.
     */
    String query;
    int counter;

    /**
     * Sets defaults that do not need a Context; the colors are replaced in onAttach once the theme
     * can be read.
     */
    public ToneListFragment() {
        this.tag = ToneListFragment.class.getSimpleName();
        this.permissionRequestCode = 3;
        this.handler = new Handler();
        this.buttonColors = new int[]{Color.LTGRAY, Color.LTGRAY, Color.LTGRAY};
        this.defaultBackground = Color.WHITE;
        this.accentBackground = Color.WHITE;
        this.playingPosition = -1;
        this.countdown = 15;
        this.searchCount = 0;
        this.actionCount = 0;
        this.loadMoreEnabled = true;
        this.query = Constants.EMPTY;
        this.counter = 0;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is stored rather than the passed Context, because many methods below
        // cast this.context to MainActivity.
        this.context = this.getActivity();
        // The two theme attributes pair with the two fallback color resources, giving a two-entry
        // array: index 0 for the dark primary color and index 1 for the light one.
        this.buttonColors = AppUtils.resolveColors(this.context, new int[]{R.attr.colorPrimaryDark, R.attr.customAttrColorPrimaryLight}, new int[]{R.color.customColorPrimaryDark, R.color.customColorPrimaryLight});
        this.defaultBackground = this.getResources().getColor(android.R.color.white);
        // Background for the playing or preparing row, resolved from the same light attribute and
        // falling back to white.
        this.accentBackground = AppUtils.resolveColors(this.context, new int[]{R.attr.customAttrColorPrimaryLight}, new int[]{android.R.color.white})[0];
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        try {
            super.onCreate(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.setHasOptionsMenu(true);
        // Kept for setSearchableInfo in onCreateOptionsMenu, which fetches it again if it is still
        // null.
        this.mgr = (SearchManager) this.context.getSystemService(Context.SEARCH_SERVICE);
        // Only one loader is made per fragment instance. Its last argument is the localized flag,
        // which also hides search and download buttons elsewhere.
        if (this.itemLoader == null) {
            this.itemLoader = new StreamLoader(this, this.context, LocaleInfo.getInstance(this.context).localized);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.avalanchingeurybath, viewGroup, false);
        this.recyclerView = view.findViewById(R.id.metathoraxeszincite);
        this.recyclerView.setHasFixedSize(false);
        // With no item animator, the frequent notifyItemChanged calls for progress and playback
        // rebind rows in place instead of cross-fading them.
        this.recyclerView.setItemAnimator(null);
        // The adapter survives view recreation, so rows loaded earlier are shown again on the new
        // RecyclerView.
        if (this.adapter == null) {
            this.adapter = new ItemAdapter();
        }

        this.recyclerView.setAdapter(this.adapter);
        this.layoutManager = new LinearLayoutManager(this.context);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerview, int dx, int dy) {
                // Example: 6 children visible, the first visible at 14 and 20 items in total gives
                // 6 + 14 >= 20 with 20 > 10, so the next page is fetched. A first page of 10 or
                // fewer items never triggers paging.
                ToneListFragment.this.visibleCount = ToneListFragment.this.layoutManager.getChildCount();
                ToneListFragment.this.totalCount = ToneListFragment.this.layoutManager.getItemCount();
                ToneListFragment.this.firstVisible = ToneListFragment.this.layoutManager.findFirstVisibleItemPosition();
                // Load the next page once the end of the list is reached
                if (ToneListFragment.this.loadMoreEnabled && ToneListFragment.this.visibleCount + ToneListFragment.this.firstVisible >= ToneListFragment.this.totalCount && ToneListFragment.this.totalCount > 10) {
                    // The flag is cleared before fetching so the scroll events that keep arriving
                    // do not start a second request; onResultsLoaded sets it again.
                    ToneListFragment.this.loadMoreEnabled = false;
                    // A null query with false asks the loader to continue rather than start over;
                    // loadQuery passes the query with true.
                    ToneListFragment.this.itemLoader.fetch(null, false);
                }
            }
        });
        if (this.itemLoader == null) {
            this.itemLoader = new StreamLoader(this, this.context, LocaleInfo.getInstance(this.context).localized);
        }

        // Runs on each view creation, so an ACTION_SEND intent still on the activity starts its
        // search again.
        this.handleSendIntent(this.context);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.appetitestunicles, menu);
        if (this.context instanceof MainActivity) {
            try {
                // An empty or null query shows the app name as the title; otherwise the query
                // itself is the title.
                if (StringUtils.isEmpty(this.query)) {
                    ((MainActivity) this.context).setTitle(StringResources.get(this.context, R.string.app_name));
                } else {
                    ((MainActivity) this.context).setTitle(this.query);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (this.mgr == null) {
            this.mgr = (SearchManager) this.context.getSystemService(Context.SEARCH_SERVICE);
        }

        this.searchItem = menu.findItem(R.id.persiflagessolubilises);
        Intent intent = null;

        try {
            // Any failure here, including a ClassCastException when the action view is not this
            // SearchView class, leaves searchView null so that the fallback below is used.
            this.searchView = (SearchView) this.searchItem.getActionView();
            this.searchView.setIconifiedByDefault(true);
            this.searchView.setFocusable(true);
            // The searchable configuration comes from the activity's component, so submitted
            // queries go to MainActivity, not to this fragment.
            this.searchView.setSearchableInfo(this.mgr.getSearchableInfo(((MainActivity) this.context).getComponentName()));
            this.searchView.setQueryRefinementEnabled(true);
            this.searchView.setQueryHint(StringResources.get(this.context, R.string.brechansohia));
        } catch (Exception e) {
            this.searchView = null;
            e.printStackTrace();
        }

        // Without a usable SearchView, tapping the menu item opens the activity's search dialog
        // instead.
        if (this.searchView == null) {
            try {
                this.searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return ((MainActivity) ToneListFragment.this.context).onSearchRequested();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Activity activity = this.getActivity();
        if (activity != null) {
            intent = activity.getIntent();
        }

        // Opens search at once when the list is empty and the activity was not started with
        // ACTION_SEND, because a shared text already becomes the query through handleSendIntent. A
        // null action counts as not ACTION_SEND.
        if (this.adapter != null && this.adapter.getItemCount() == 0 && intent != null && (intent.getAction() == null || intent.getAction() != null && !intent.getAction().equals(Intent.ACTION_SEND))) {
            try {
                if (this.searchView != null) {
                    this.searchView.setIconified(false);
                    this.searchView.requestFocusFromTouch();
                } else {
                    ((MainActivity) this.context).onSearchRequested();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // In localized mode search is hidden and an empty query is loaded straight away. This runs
        // each time the menu is created, and each run counts toward searchCount.
        if (LocaleInfo.getInstance(this.context).localized) {
            if (this.searchView != null) {
                this.searchView.setVisibility(View.GONE);
            }

            if (this.searchItem != null) {
                this.searchItem.setVisible(false);
            }

            this.loadQuery(Constants.EMPTY, this.context);
        }
    }

    /**
     * Stores the context and query, cancels the running details task with interruption so it stops
     * work on the old page, and asks the loader for the first page of the new query.
     */
    public void loadQuery(String query, Context context) {
        this.context = context;
        this.query = query;
        if (this.itemLoader == null) {
            this.itemLoader = new StreamLoader(this, context, LocaleInfo.getInstance(context).localized);
        }

        if (this.itemLoader != null) {
            if (this.detailsTask != null) {
                this.detailsTask.cancel(true);
                this.detailsTask = null;
            }

            this.itemLoader.fetch(query, true);
        }

        // Each query counts toward the search interstitial in showInterstitialIfDue.
        ++this.searchCount;
        this.showInterstitialIfDue();
    }

    /**
     * Does nothing without an activity or intent. The shared EXTRA_TEXT becomes the query and may
     * be null, which the title code treats as empty.
     */
    public void handleSendIntent(Context context) {
        if (this.getActivity() == null) {
            return;
        }
        Intent intent = this.getActivity().getIntent();
        if (intent == null) {
            return;
        }

        // Only ACTION_SEND intents start a search here; other actions are left to the menu code.
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            this.loadQuery(intent.getStringExtra(Intent.EXTRA_TEXT), context);
        }
    }

    @Override
    public void onSearchStarted(boolean clear) {
        // Shows the activity's progress indicator; onResultsLoaded and onLoadFailed hide it again.
        this.showProgressBar(this.searchView, this.context);
        if (this.context instanceof MainActivity) {
            try {
                ((MainActivity) this.context).setTitle(this.query);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // clear is true for a new query. The list, the playing row and the keyboard are then reset
        // before the new results are added.
        if (clear) {
            // The playing row leaves with the old list, so its playback ends too.
            if (this.stopPlayback()) {
                ((MainActivity) this.context).stopPlayback(true);
            }
            // Reset here because stopPlayback leaves playingPosition unchanged, and the old index
            // would point into the new list.
            this.playingPosition = -1;
            if (this.adapter != null) {
                this.adapter.clearItems();
            }

            AppUtils.hideKeyboard(this.context);
            if (this.searchView != null) {
                // When the field still holds text, SearchView's first setIconified(true) only
                // clears it, and the second collapses the view.
                this.searchView.setIconified(true);
                this.searchView.setIconified(true);
                this.searchView.clearFocus();
            }
        }
    }

    @Override
    public void onResultsLoaded(ArrayList<StreamItem> items, String key) {
        // Rows are appended, not replaced; a new query has already cleared the adapter in
        // onSearchStarted.
        this.hideProgressBar(this.searchView);
        if (this.adapter != null) {
            this.adapter.addItems(items);
        }

        // The details task covers only the page just added, under key. It replaces the reference
        // to any earlier task without cancelling it.
        this.detailsTask = new ItemDetailsTask(key, this, this.adapter, items, new WeakReference<>(this.context));
        // execute, not executeOnExecutor, so the task runs on AsyncTask's serial executor, behind
        // any other serially executed tasks.
        this.detailsTask.execute(new Void[0]);
        this.loadMoreEnabled = true;
    }

    @Override
    public void onDataChanged() {
        try {
            AppUtils.refreshAdapter(this.adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadFailed() {
        // loadMoreEnabled is left as it is, so after a failed page fetch the scroll listener stays
        // off until onResultsLoaded runs again.
        this.hideProgressBar(this.searchView);
    }

    /**
     * The indicator lives in the activity's layout, not the fragment's. If the context is not a
     * MainActivity or the view is missing, the exception is printed and ignored.
     */
    private void showProgressBar(SearchView searchView, Context context) {
        try {
            ((MainActivity) this.context).findViewById(R.id.civviesblunter).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideProgressBar(SearchView searchView) {
        try {
            ((MainActivity) this.context).findViewById(R.id.civviesblunter).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes to setVideoDone: videoProgress becomes 100 and videoDone is set.
     */
    public void onVideoDone(StreamItem item) {
        if (this.adapter != null) {
            this.adapter.setVideoDone(item);
        }
    }

    /**
     * Routes to setAudioDone: audioProgress becomes 100 and audioDone is set.
     */
    public void onAudioDone(StreamItem item) {
        if (this.adapter != null) {
            this.adapter.setAudioDone(item);
        }
    }

    /**
     * Routes to setVideoDownloading: videoDownloading is set and videoPath is copied.
     */
    public void onVideoDownloading(StreamItem item) {
        if (this.adapter != null) {
            this.adapter.setVideoDownloading(item);
        }
    }

    /**
     * Routes to setAudioDownloading: audioDownloading is set and the stream fields are copied.
     */
    public void onAudioDownloading(StreamItem item) {
        if (this.adapter != null) {
            this.adapter.setAudioDownloading(item);
        }
    }

    /**
     * Routes to setVideoCancelled: videoProgress returns to 0, every video flag is cleared and
     * videoPath is copied.
     */
    public void onVideoCancelled(StreamItem item) {
        if (this.adapter != null) {
            this.adapter.setVideoCancelled(item);
        }
    }

    /**
     * Routes to setAudioCancelled: audioProgress returns to 0, every audio flag is cleared, and
     * audioPath and currentStep are copied.
     */
    public void onAudioCancelled(StreamItem item) {
        if (this.adapter != null) {
            this.adapter.setAudioCancelled(item);
        }
    }

    /**
     * Routes to setVideoFailed, which keeps videoProgress and sets hasPartial when it was above 0.
     */
    public void onVideoFailed(StreamItem item) {
        if (this.adapter != null) {
            this.adapter.setVideoFailed(item);
        }
    }

    /**
     * Routes to setAudioFailed, which also copies currentStep and keeps audioProgress.
     */
    public void onAudioFailed(StreamItem item) {
        if (this.adapter != null) {
            this.adapter.setAudioFailed(item);
        }
    }

    /**
     * value is stored as videoProgress and shown in the text on videoCancelButton.
     */
    public void onVideoProgress(int listId, int value) {
        if (this.adapter != null) {
            this.adapter.setVideoProgress(listId, value);
        }
    }

    /**
     * value is stored as audioProgress and shown in the text on audioCancelButton.
     */
    public void onAudioProgress(int listId, int value) {
        if (this.adapter != null) {
            this.adapter.setAudioProgress(listId, value);
        }
    }

    /**
     * Marks the item videoQueued and counts one action toward the interstitial.
     */
    public void onVideoQueued(StreamItem item) {
        if (this.adapter != null) {
            this.adapter.setVideoQueued(item);
        }

        // Counted even when no row matches the item, because the increment does not depend on the
        // adapter.
        ++this.actionCount;
        this.showInterstitialIfDue();
    }

    /**
     * Marks the item audioQueued and counts one action toward the interstitial.
     */
    public void onAudioQueued(StreamItem item) {
        if (this.adapter != null) {
            this.adapter.setAudioQueued(item);
        }

        ++this.actionCount;
        this.showInterstitialIfDue();
    }

    // Shows an interstitial after enough item actions or searches
    private void showInterstitialIfDue() {
        if (this.context == null) {
            return;
        }
        // Actions are checked first. With actionCount 5 and searchCount 3, only actionCount is
        // reset, so the next call shows another interstitial for the searches. Example: a third
        // search with 2 actions shows one and resets searchCount to 0.
        if (this.actionCount > 0 && this.actionCount >= 5) {
            ((MainActivity) this.context).loadInterstitial();
            this.actionCount = 0;
        } else if (this.searchCount >= 3) {
            ((MainActivity) this.context).loadInterstitial();
            this.searchCount = 0;
        }
    }

    /**
     * Matches by videoId, not listId, and clears only the first matching row's audio state and
     * path.
     */
    public void onAudioDeleted(String videoId) {
        if (this.adapter != null) {
            this.adapter.clearAudioByVideoId(videoId);
        }
    }

    public void onVideoDeleted(String videoId) {
        if (this.adapter != null) {
            this.adapter.clearVideoByVideoId(videoId);
        }
    }

    /**
     * Copies only currentStep and found; bindItemView reads currentStep when deciding whether to
     * restore the row controls.
     */
    public void onStreamStep(StreamItem item) {
        if (this.adapter != null) {
            this.adapter.setStreamStep(item);
        }
    }

    /**
     * videoPath is used as the file path. If the viewer intent cannot be built or started, for
     * example because getUriForFile rejects a path outside the provider's configured roots, a
     * toast is shown and the file plays internally instead.
     */
    private void openVideoFile(int position, Context context) {
        // The probe item carries only videoPath, so playNow receives no other fields of the row.
        if (Constants.useInternalPlayer) {
            StreamItem probe = new StreamItem(Constants.EMPTY);
            probe.videoPath = this.adapter.getItem(position).videoPath;
            ((MainActivity) context).playNow(probe);
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                File file = new File(this.adapter.getItem(position).videoPath);
                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving viewer read the content URI;
                // NEW_TASK is set because the context may not be an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The authority is the package name followed by two string resources. It must
                // match a FileProvider declared with that authority, or getUriForFile throws
                // IllegalArgumentException and the catch below runs.
                intent.setDataAndType(FileProvider.getUriForFile(context, "com.melnero.tone" + StringResources.get(this.context, R.string.expansionismsdesexing) + StringResources.get(this.context, R.string.shutinglengthened), file), StringResources.get(this.context, R.string.ariaslobsterings));
                context.startActivity(intent);
            } catch (Exception e) {
                // Any failure, including no activity for the MIME type, shows a toast and falls
                // back to the internal player with the same path.
                Toast.makeText(context, StringResources.get(this.context, R.string.dedicateesgerah), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                StreamItem probe = new StreamItem(Constants.EMPTY);
                probe.videoPath = this.adapter.getItem(position).videoPath;
                ((MainActivity) context).playNow(probe);
            }
        }
    }

    /**
     * Same flow as openVideoFile, but uses audioPath as the path and a different MIME type
     * resource.
     */
    private void openAudioFile(int position, Context context) {
        if (Constants.useInternalPlayer) {
            StreamItem probe = new StreamItem(Constants.EMPTY);
            probe.audioPath = this.adapter.getItem(position).audioPath;
            ((MainActivity) context).playNow(probe);
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Same as openVideoFile, but audioPath is used and the MIME type comes from a
                // different string resource.
                File file = new File(this.adapter.getItem(position).audioPath);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(FileProvider.getUriForFile(context, "com.melnero.tone" + StringResources.get(this.context, R.string.expansionismsdesexing) + StringResources.get(this.context, R.string.shutinglengthened), file), StringResources.get(this.context, R.string.misroutedunseats));
                context.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(context, StringResources.get(this.context, R.string.extemporaneousteasing), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                StreamItem probe = new StreamItem(Constants.EMPTY);
                probe.audioPath = this.adapter.getItem(position).audioPath;
                ((MainActivity) context).playNow(probe);
            }
        }
    }

    /**
     * Sends the item and action code 9 to Caboodlestechnical.
     */
    private void cancelAudioDownload(int position, Context context) {
        Intent intent = new Intent(context, Caboodlestechnical.class);
        // The item is read at click time through getLayoutPosition, and the extra key is a string
        // resource that the service reads back.
        intent.putExtra(StringResources.get(this.context, R.string.scurfsenriching), this.adapter.getItem(position));
        intent.putExtra(StringResources.get(this.context, R.string.hemispheresmotoneuronal), 9);
        context.startService(intent);
    }

    /**
     * Sends the item and action code 10 to Caboodlestechnical.
     */
    private void cancelVideoDownload(int position, Context context) {
        Intent intent = new Intent(context, Caboodlestechnical.class);
        intent.putExtra(StringResources.get(this.context, R.string.scurfsenriching), this.adapter.getItem(position));
        intent.putExtra(StringResources.get(this.context, R.string.hemispheresmotoneuronal), 10);
        context.startService(intent);
    }

    private void startVideoDownload(final int position, final Context context) {
        // Items whose label contains the decrypted resource text get a dialog with one OK button
        // and are not downloaded.
        if (this.adapter.getItem(position).label.contains(AesCipher.getInstance().decrypt(context.getString(R.string.delusterredrawn)))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(AesCipher.getInstance().decrypt(context.getString(R.string.ergonovinespouchier)));
            builder.setMessage(AesCipher.getInstance().decrypt(context.getString(R.string.subtotaledspectre)));
            builder.setPositiveButton(context.getString(android.R.string.ok), null);
            builder.show();
            return;
        }
        // This branch only asks for the permission with request code 3;
        // the service is not started on this path.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions((MainActivity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        } else if (((MainActivity) context).delayDownloads) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Started from onDismiss, which runs only when the countdown's dismiss()
                    // closes the dialog; this path uses startService even on API 26 and above.
                    Intent intent = new Intent(context, Caboodlestechnical.class);
                    intent.putExtra(StringResources.get(ToneListFragment.this.context, R.string.scurfsenriching), ToneListFragment.this.adapter.getItem(position));
                    intent.putExtra(StringResources.get(ToneListFragment.this.context, R.string.hemispheresmotoneuronal), 2);
                    context.startService(intent);
                }
            });
            // Back cannot cancel the dialog and the disabled OK button cannot be pressed, so the
            // dialog closes only when the countdown reaches zero.
            builder.setCancelable(false);
            builder.setTitle(AesCipher.getInstance().decrypt(context.getString(R.string.ergonovinespouchier)));
            builder.setMessage(AesCipher.getInstance().decrypt(context.getString(R.string.outthrewdialyses)));
            builder.setPositiveButton(context.getString(android.R.string.ok), null);
            final AlertDialog dialog = builder.create();
            // Counts down on the positive button and dismisses the dialog at zero
            Runnable countdownRunnable = new Runnable() {
                @Override
                @SuppressLint("SetTextI18n")
                public void run() {
                    if (ToneListFragment.this.countdown <= 0) {
                        dialog.dismiss();
                    } else {
                        // The button text is OK followed by the remaining seconds between two
                        // string resources, refreshed each second.
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(context.getString(android.R.string.ok) + StringResources.get(ToneListFragment.this.context, R.string.airboundidea) + String.valueOf(ToneListFragment.this.countdown) + StringResources.get(ToneListFragment.this.context, R.string.philanthropicalpreciouses));
                        ToneListFragment.this.countdown = ToneListFragment.this.countdown - 1;
                        ToneListFragment.this.handler.postDelayed(this, 1000L);
                    }
                }
            };
            dialog.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            // Traced: countdown is 10, the first run one second later shows 10 and stores 9, the
            // runs show 10 down to 1, and the eleventh run sees 0 and dismisses, about 11 seconds
            // after the dialog opened.
            this.countdown = 10;
            this.handler.postDelayed(countdownRunnable, 1000L);
        } else {
            Intent intent = new Intent(context, Caboodlestechnical.class);
            intent.putExtra(StringResources.get(this.context, R.string.scurfsenriching), this.adapter.getItem(position));
            // Action code 2 starts a video download; startAudioDownload sends 1 for audio.
            intent.putExtra(StringResources.get(this.context, R.string.hemispheresmotoneuronal), 2);
            // On API 26 and above, startForegroundService requires Caboodlestechnical to call
            // startForeground shortly after it starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }

    /**
     * Same flow as startVideoDownload, but sends action code 1.
     */
    private void startAudioDownload(final int position, final Context context) {
        if (this.adapter.getItem(position).label.contains(AesCipher.getInstance().decrypt(context.getString(R.string.delusterredrawn)))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(AesCipher.getInstance().decrypt(context.getString(R.string.ergonovinespouchier)));
            builder.setMessage(AesCipher.getInstance().decrypt(context.getString(R.string.subtotaledspectre)));
            builder.setPositiveButton(context.getString(android.R.string.ok), null);
            builder.show();
            return;
        }
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions((MainActivity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        } else if (((MainActivity) context).delayDownloads) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    Intent intent = new Intent(context, Caboodlestechnical.class);
                    intent.putExtra(StringResources.get(ToneListFragment.this.context, R.string.scurfsenriching), ToneListFragment.this.adapter.getItem(position));
                    intent.putExtra(StringResources.get(ToneListFragment.this.context, R.string.hemispheresmotoneuronal), 1);
                    context.startService(intent);
                }
            });
            builder.setCancelable(false);
            builder.setTitle(AesCipher.getInstance().decrypt(context.getString(R.string.ergonovinespouchier)));
            builder.setMessage(AesCipher.getInstance().decrypt(context.getString(R.string.outthrewdialyses)));
            builder.setPositiveButton(context.getString(android.R.string.ok), null);
            final AlertDialog dialog = builder.create();
            Runnable countdownRunnable = new Runnable() {
                @Override
                @SuppressLint("SetTextI18n")
                public void run() {
                    if (ToneListFragment.this.countdown <= 0) {
                        dialog.dismiss();
                    } else {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(context.getString(android.R.string.ok) + StringResources.get(ToneListFragment.this.context, R.string.airboundidea) + String.valueOf(ToneListFragment.this.countdown) + StringResources.get(ToneListFragment.this.context, R.string.philanthropicalpreciouses));
                        ToneListFragment.this.countdown = ToneListFragment.this.countdown - 1;
                        ToneListFragment.this.handler.postDelayed(this, 1000L);
                    }
                }
            };
            dialog.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            this.countdown = 10;
            this.handler.postDelayed(countdownRunnable, 1000L);
        } else if (this.adapter.getItem(position) != null) {
            Intent intent = new Intent(context, Caboodlestechnical.class);
            intent.putExtra(StringResources.get(this.context, R.string.scurfsenriching), this.adapter.getItem(position));
            intent.putExtra(StringResources.get(this.context, R.string.hemispheresmotoneuronal), 1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }

    /**
     * Returns true only when a row was marked as playing. playingPosition is not reset here;
     * togglePlayback and onSearchStarted do that.
     */
    public boolean stopPlayback() {
        // A playingPosition of -1 means nothing is playing, so the method does nothing and returns
        // false.
        if (this.playingPosition >= 0) {
            releasePlayer();
            if (loadTask != null) {
                // cancel(true) interrupts a PrepareStreamTask still preparing a stream, so it does
                // not start playback after the stop.
                loadTask.cancel(true);
            }

            if (this.adapter != null) {
                StreamItem item = this.adapter.getItem(this.playingPosition);
                if (item != null) {
                    // stepAttempts and stepFailures hold the playback and buffering percentages
                    // drawn on the seek bar, so they return to 0 along with the flags.
                    item.isPreparing = false;
                    item.isPlaying = false;
                    item.stepAttempts = 0;
                    item.stepFailures = 0;
                    AppUtils.notifyItemChanged(this.adapter, this.playingPosition);
                }
            }

            return true;
        }
        return false;
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            // Pausing first and then reset before release stops any sound at once. The reference
            // becomes null so that the progress runnable and the seek bar stop touching the
            // player.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is static, so destroying any instance stops the preview that all instances
        // share.
        releasePlayer();
    }

    /**
     * One result row: its audio and video download, cancel and open buttons and the preview
     * button with its seek bar.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        final Context context;
        final ConstraintLayout rootLayout;
        final ImageView thumbnail;
        final AppCompatButton audioDownloadButton;
        final AppCompatButton audioCancelButton;
        final AppCompatButton audioOpenButton;
        final AppCompatButton videoDownloadButton;
        final AppCompatButton videoCancelButton;
        final AppCompatButton videoOpenButton;
        final AppCompatButton previewButton;
        final ProgressBar progressSpinner;
        final TextView uploaderText;
        final TextView labelText;
        final ProgressBar progressBar;
        final TextView sizeText;
        final TextView durationText;
        final SeekBar seekBar;
        final LinearLayout controlsLayout;

        /**
         * The root layout gets the adapter as its click and long-click listener. In localized mode
         * its click listener is replaced below.
         */
        ItemViewHolder(View view, Context context, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
            super(view);
            this.context = context;
            this.rootLayout = (ConstraintLayout) view;
            this.rootLayout.setOnClickListener(onClickListener);
            this.rootLayout.setOnLongClickListener(onLongClickListener);
            this.thumbnail = view.findViewById(R.id.photoproductsparachor);
            this.audioDownloadButton = view.findViewById(R.id.likelyjewelry);
            // Only audioDownloadButton keeps the adapter's long-click listener, and its tag, set
            // in bindItemView, holds the row position.
            this.audioDownloadButton.setClickable(true);
            this.audioDownloadButton.setLongClickable(true);
            // audioDownloadButton long clicks go to the adapter, which identifies the button by its
            // id and reads the position from its tag.
            this.audioDownloadButton.setOnLongClickListener(onLongClickListener);
            this.audioCancelButton = view.findViewById(R.id.reposefulhamstringing);
            this.audioOpenButton = view.findViewById(R.id.belowdecksunusualnesses);
            this.videoDownloadButton = view.findViewById(R.id.stabilitystouts);
            this.videoCancelButton = view.findViewById(R.id.overlapsdeglaciation);
            this.videoOpenButton = view.findViewById(R.id.circularizingthriven);
            this.previewButton = view.findViewById(R.id.ursainterspersing);
            this.progressSpinner = view.findViewById(R.id.etiolatepenitently);
            this.previewButton.setClickable(true);
            this.previewButton.setLongClickable(true);
            this.previewButton.setOnLongClickListener(onLongClickListener);
            // setAllCaps needs API 14, so on older devices the button text keeps the theme's
            // casing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                this.audioDownloadButton.setAllCaps(false);
                this.audioCancelButton.setAllCaps(false);
                this.audioOpenButton.setAllCaps(false);
                this.videoDownloadButton.setAllCaps(false);
                this.videoCancelButton.setAllCaps(false);
                this.videoOpenButton.setAllCaps(false);
                this.previewButton.setAllCaps(false);
            }

            this.audioDownloadButton.setTypeface(Constants.typeface);
            this.audioCancelButton.setTypeface(Constants.typeface);
            this.audioOpenButton.setTypeface(Constants.typeface);
            this.videoDownloadButton.setTypeface(Constants.typeface);
            this.videoCancelButton.setTypeface(Constants.typeface);
            this.videoOpenButton.setTypeface(Constants.typeface);
            this.previewButton.setTypeface(Constants.typeface);
            // Below Lollipop, tints are applied through ViewCompat; from Lollipop on, buttons keep
            // their styled background.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ViewCompat.setBackgroundTintList(this.previewButton, ColorStateList.valueOf(ToneListFragment.this.buttonColors[0]));
                ViewCompat.setBackgroundTintList(this.audioDownloadButton, ColorStateList.valueOf(ToneListFragment.this.buttonColors[0]));
                ViewCompat.setBackgroundTintList(this.audioCancelButton, ColorStateList.valueOf(ToneListFragment.this.buttonColors[1]));
                ViewCompat.setBackgroundTintList(this.audioOpenButton, ColorStateList.valueOf(ToneListFragment.this.buttonColors[0]));
                ViewCompat.setBackgroundTintList(this.videoDownloadButton, ColorStateList.valueOf(ToneListFragment.this.buttonColors[0]));
                ViewCompat.setBackgroundTintList(this.videoCancelButton, ColorStateList.valueOf(ToneListFragment.this.buttonColors[1]));
                ViewCompat.setBackgroundTintList(this.videoOpenButton, ColorStateList.valueOf(ToneListFragment.this.buttonColors[0]));
            }

            // Open buttons show the download label, two separators and the preview word, while
            // cancel buttons show the text that also marks queued items.
            this.audioOpenButton.setText(StringResources.get(ToneListFragment.this.context, R.string.rugsextender) + Constants.SEPARATOR + Constants.SEPARATOR + StringResources.get(ToneListFragment.this.context, R.string.prophecychromatophores));
            this.videoOpenButton.setText(StringResources.get(ToneListFragment.this.context, R.string.abiosisschlock) + Constants.SEPARATOR + Constants.SEPARATOR + StringResources.get(ToneListFragment.this.context, R.string.prophecychromatophores));
            this.audioCancelButton.setText(StringResources.get(ToneListFragment.this.context, R.string.skivvyshoehorning));
            this.videoCancelButton.setText(StringResources.get(ToneListFragment.this.context, R.string.skivvyshoehorning));
            this.audioDownloadButton.setText(StringResources.get(ToneListFragment.this.context, R.string.rugsextender));
            this.videoDownloadButton.setText(StringResources.get(ToneListFragment.this.context, R.string.abiosisschlock));
            // Localized rows hide both download buttons and the preview, and a tap anywhere on the
            // row opens the info dialog instead.
            if (LocaleInfo.getInstance(this.context).localized) {
                this.audioDownloadButton.setVisibility(View.GONE);
                this.videoDownloadButton.setVisibility(View.GONE);
                this.previewButton.setVisibility(View.GONE);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ItemViewHolder.this.showItemInfo(ItemViewHolder.this.getLayoutPosition());
                    }
                });
            }

            // Each handler resolves the position at click time with getLayoutPosition, so recycled
            // holders act on the row they currently show.
            this.audioOpenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ToneListFragment.this.openAudioFile(ItemViewHolder.this.getLayoutPosition(), ToneListFragment.this.context);
                }
            });
            this.audioCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ToneListFragment.this.cancelAudioDownload(ItemViewHolder.this.getLayoutPosition(), ToneListFragment.this.context);
                }
            });
            this.audioDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ToneListFragment.this.startAudioDownload(ItemViewHolder.this.getLayoutPosition(), ToneListFragment.this.context);
                }
            });
            this.videoOpenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ToneListFragment.this.openVideoFile(ItemViewHolder.this.getLayoutPosition(), ToneListFragment.this.context);
                }
            });
            this.videoCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ToneListFragment.this.cancelVideoDownload(ItemViewHolder.this.getLayoutPosition(), ToneListFragment.this.context);
                }
            });
            this.videoDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToneListFragment.this.startVideoDownload(ItemViewHolder.this.getLayoutPosition(), ToneListFragment.this.context);
                }
            });
            this.previewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // true marks an online preview: togglePlayback counts it toward the play
                        // count and plays it through this fragment's own player.
                        ItemViewHolder.this.togglePlayback(ItemViewHolder.this.getLayoutPosition(), ItemViewHolder.this.context, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // This replaces the long-click listener set on previewButton a few lines above. The
            // adapter's onLongClick therefore only ever receives long clicks from
            // audioDownloadButton and the root layout.
            this.previewButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        // Writing 11 moves the stored play count past 10, so the snackbar that
                        // togglePlayback shows at a count of 10 does not appear after this. The
                        // row is then played offline.
                        PreferenceManager.getDefaultSharedPreferences(ToneListFragment.this.context).edit().putInt(StringResources.get(ToneListFragment.this.context, R.string.discountscaeomas), 11).apply();
                        ItemViewHolder.this.togglePlayback(ItemViewHolder.this.getLayoutPosition(), ItemViewHolder.this.context, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return true;
                }
            });
            this.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ItemViewHolder.this.showItemInfo(ItemViewHolder.this.getLayoutPosition());
                }
            });
            this.uploaderText = view.findViewById(R.id.solitarilyantepenults);
            this.labelText = view.findViewById(R.id.lashkarcantrips);
            this.progressBar = view.findViewById(R.id.leakinessterrains);
            // Uses the shared progressColor, so every row draws its progress bar the same way.
            this.progressBar.setProgressDrawable(AppUtils.createProgressDrawable(this.context, Constants.progressColor));
            this.sizeText = view.findViewById(R.id.tacamahacbegotten);
            this.durationText = view.findViewById(R.id.eideticmistral);
            this.seekBar = view.findViewById(R.id.ephemeralityvaletudinaries);
            this.controlsLayout = view.findViewById(R.id.transcriptionistlibeccio);
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && ToneListFragment.mediaPlayer != null) {
                        // Integer math: a 180000 ms track gives 180000 / 100 = 1800, and progress
                        // 50 seeks to 90000 ms. Division happens first, so a 12345 ms track at 50
                        // seeks to 123 * 50 = 6150.
                        ToneListFragment.mediaPlayer.seekTo(ToneListFragment.mediaPlayer.getDuration() / 100 * progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                    // Stops the once-per-second update so it does not move the thumb while the
                    // user drags it.
                    ToneListFragment.this.handler.removeCallbacks(ToneListFragment.progressRunnable);
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                    ToneListFragment.this.handler.post(ToneListFragment.progressRunnable);
                }
            });
        }

        private void createPlayer(final StreamItem item, Context context) {
            // Replaces the shared reference without releasing the old player, so togglePlayback
            // stops the previous row first.
            ToneListFragment.mediaPlayer = new MediaPlayer();
            ToneListFragment.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            ToneListFragment.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    // Playback begins as soon as preparation completes; there is no separate play
                    // step.
                    player.start();
                    ToneListFragment.progressRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (ToneListFragment.mediaPlayer != null && ToneListFragment.mediaPlayer.isPlaying()) {
                                double position = ToneListFragment.mediaPlayer.getCurrentPosition();
                                double duration = ToneListFragment.mediaPlayer.getDuration();
                                // Example: position 45000 ms of 180000 ms gives 0.25 * 100 = 25,
                                // stored in stepAttempts and drawn as the seek bar's progress.
                                item.stepAttempts = (int) (position / duration * 100.0);
                                AppUtils.notifyItemChanged(ToneListFragment.this.adapter, ToneListFragment.this.playingPosition);
                                // Reposts only while playing, so the loop ends on pause,
                                // completion or release and needs no separate removal there.
                                ToneListFragment.this.handler.postDelayed(ToneListFragment.progressRunnable, 1000L);
                            }
                        }
                    };
                    ToneListFragment.this.handler.post(ToneListFragment.progressRunnable);
                }
            });
            ToneListFragment.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // The row is reset and the player released on completion, so the next tap
                    // creates a fresh player.
                    if (player.isPlaying()) {
                        player.stop();
                    }

                    item.isPlaying = false;
                    item.isPreparing = false;
                    item.stepAttempts = 0;
                    AppUtils.notifyItemChanged(ToneListFragment.this.adapter, ToneListFragment.this.playingPosition);
                    ToneListFragment.this.releasePlayer();
                    // No row plays now, so the next tap on this row starts it again.
                    ToneListFragment.this.playingPosition = -1;
                }
            });
            ToneListFragment.mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer player, int percent) {
                    // stepFailures holds the buffered percentage, shown as the seek bar's
                    // secondary progress.
                    item.stepFailures = percent;
                    // Any valid buffering percentage sets isPlaying, which switches the row to the
                    // seek-bar layout.
                    item.isPlaying = percent >= 0;
                    item.isPreparing = false;
                    // At 100 percent nothing more will buffer, so the listener is removed and
                    // stops rewriting the row flags.
                    if (percent == 100) {
                        player.setOnBufferingUpdateListener(null);
                    }
                }
            });
        }

        private void startPlayback(StreamItem item, Context context, int position, boolean isOnline) throws IOException {
            // A known streamUrl is played directly. Otherwise PrepareStreamTask works out the
            // stream first, using the same player.
            if (StringUtils.isNotEmpty(item.streamUrl)) {
                // When the first stream type is 5, the URL is played with three request headers
                // from string resources, and the third header's value is the stream URL itself.
                if (item.streamTypes.size() > 0 && item.streamTypes.get(0).intValue() == 5) {
                    Uri uri = Uri.parse(item.streamUrl);
                    Map<String, String> headers = new HashMap<>();
                    headers.put(StringResources.get(context, R.string.abreactphysiognomic), StringResources.get(context, R.string.maledictedfireproofs));
                    headers.put(StringResources.get(context, R.string.shamefulnesspogies), StringResources.get(context, R.string.subsumptionstelphering));
                    headers.put(StringResources.get(context, R.string.tondohydroxylases), item.streamUrl);
                    ToneListFragment.mediaPlayer.setDataSource(context, uri, headers);
                } else {
                    ToneListFragment.mediaPlayer.setDataSource(item.streamUrl);
                }

                // prepareAsync returns at once; onPrepared in createPlayer starts playback later.
                ToneListFragment.mediaPlayer.prepareAsync();
                AppUtils.notifyItemChanged(ToneListFragment.this.adapter, position);
            } else {
                FetchListener listener = new FetchListener() {
                    @Override
                    public void onResult(Object prepared) {
                        // A false result means no stream could be prepared, so the row stops
                        // counting as playing; true leaves playingPosition unchanged.
                        if (prepared.equals(false)) {
                            ToneListFragment.this.playingPosition = -1;
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                };
                // Runs on the thread pool, so it does not wait behind the details tasks queued on
                // AsyncTask's serial executor.
                ToneListFragment.loadTask = new PrepareStreamTask(item, ToneListFragment.mediaPlayer, ToneListFragment.this.adapter, ToneListFragment.this.playingPosition, new WeakReference<Context>(context), listener);
                ToneListFragment.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }

        private void togglePlayback(int position, Context context, boolean isOnline) {
            // Tapping the playing row stops it and leaves nothing playing;
            // MainActivity.stopPlayback is called too.
            if (ToneListFragment.this.playingPosition == position) {
                ToneListFragment.this.stopPlayback();
                ((MainActivity) ToneListFragment.this.context).stopPlayback(true);
                ToneListFragment.this.playingPosition = -1;
                return;
            }
            // Another row was playing, so it is stopped before this one starts and the shared
            // player is free.
            if (ToneListFragment.this.playingPosition > -1) {
                ToneListFragment.this.stopPlayback();
                ((MainActivity) ToneListFragment.this.context).stopPlayback(true);
            }

            // Only online plays update the count. Example: a stored value of 10 is written as 11,
            // and the snackbar is shown for 10000 ms, so it appears on the eleventh online play.
            int playCount = PreferenceManager.getDefaultSharedPreferences(ToneListFragment.this.context).getInt(StringResources.get(ToneListFragment.this.context, R.string.discountscaeomas), 0);
            if (isOnline) {
                PreferenceManager.getDefaultSharedPreferences(ToneListFragment.this.context).edit().putInt(StringResources.get(ToneListFragment.this.context, R.string.discountscaeomas), playCount + 1).apply();
                if (playCount == 10) {
                    AppUtils.showSnackbar(ToneListFragment.this.getView(), String.format(StringResources.get(ToneListFragment.this.context, R.string.peytrelnakeder), StringResources.get(ToneListFragment.this.context, R.string.conceptualityjaywalker)), 10000, StringResources.get(ToneListFragment.this.context, R.string.haggedcorrigibilities), null);
                }
            }

            ToneListFragment.this.playingPosition = position;
            StreamItem item = ToneListFragment.this.adapter.getItem(position);
            // isPreparing shows the spinner and the accent background until playback reports
            // progress.
            item.isPreparing = true;
            AppUtils.notifyItemChanged(ToneListFragment.this.adapter, position);
            // Online plays use this fragment's own player. Offline plays are handed to
            // MainActivity.startPlayback along with the adapter and the new playingPosition.
            if (isOnline) {
                this.createPlayer(item, context);
                try {
                    this.startPlayback(item, context, position, isOnline);
                } catch (IOException e) {
                    e.printStackTrace();
                    item.isPreparing = false;
                    item.isPlaying = false;
                    AppUtils.notifyItemChanged(ToneListFragment.this.adapter, position);
                }
            } else {
                FetchListener listener = new FetchListener() {
                    @Override
                    public void onResult(Object prepared) {
                        if (prepared.equals(false)) {
                            ToneListFragment.this.playingPosition = -1;
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                };
                ((MainActivity) ToneListFragment.this.context).startPlayback(item, listener, ToneListFragment.this.adapter, ToneListFragment.this.playingPosition);
            }
        }

        /**
         * Shows the item's label in the activity's info dialog; both the thumbnail and localized
         * rows open it.
         */
        private void showItemInfo(int position) {
            ((MainActivity) this.context).showInfoDialog(ToneListFragment.this.adapter.getItem(position).label);
        }

        @Override
        public void onClick(View view) {
        }

        @Override
        public boolean onLongClick(View view) {
            return false;
        }
    }

    /**
     * Holds the rows in arrival order. Lookups by listId or videoId are linear scans.
     */
    class ItemAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {
        /**
         * Rows are kept in the order they arrive. A position is an index into this list, and
         * clearItems empties it.
         */
        private final ArrayList<StreamItem> items = new ArrayList<>();

        @Override
        @SuppressLint("SetTextI18n")
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            this.bindItemView((ItemViewHolder) holder, position);
        }

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            return this.createItemViewHolder(viewGroup, viewType);
        }

        ItemAdapter() {
            // Without stable ids, notifyItemChanged and notifyDataSetChanged rebind rows by
            // position only.
            this.setHasStableIds(false);
        }

        @NonNull
        public ItemViewHolder createItemViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.lamsisochrones, viewGroup, false);
            // The adapter is both click and long-click listener for the root layout, and its
            // onClick does nothing.
            return new ItemViewHolder(view, ToneListFragment.this.context, this, this);
        }

        @SuppressLint("SetTextI18n")
        public void bindItemView(@NonNull ItemViewHolder viewHolder, int position) {
            // A position at or past the end of the list leaves the holder unchanged.
            StreamItem item = this.getItem(position);
            if (item == null) {
                return;
            }
            // The position is stored as a tag at bind time, and onLongClick reads it back from
            // audioDownloadButton.
            viewHolder.rootLayout.setTag(Integer.valueOf(position));
            viewHolder.audioDownloadButton.setTag(Integer.valueOf(position));
            viewHolder.previewButton.setTag(Integer.valueOf(position));
            viewHolder.labelText.setText(item.label);
            // The float progress is cut to an int, so 42.7 shows as 42. Exactly 0 hides the bar
            // with INVISIBLE, which keeps its space in the layout.
            viewHolder.progressBar.setProgress((int) item.progress);
            if (item.progress == 0.0F) {
                viewHolder.progressBar.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.progressBar.setVisibility(View.VISIBLE);
            }

            viewHolder.sizeText.setText(item.sizeLabel);
            viewHolder.durationText.setText(item.duration);
            if (ToneListFragment.this.context == null) {
                ToneListFragment.this.context = ToneListFragment.this.getActivity();
            }

            if (item.shownThumbnailUrl != null && !item.shownThumbnailUrl.isEmpty()) {
                // Picasso shows the system warning icon while loading; an empty or null URL shows
                // the same icon directly.
                com.squareup.picasso.Picasso.get().load(item.shownThumbnailUrl).placeholder(android.R.drawable.stat_sys_warning).into(viewHolder.thumbnail);
            } else {
                viewHolder.thumbnail.setImageResource(android.R.drawable.stat_sys_warning);
            }

            viewHolder.previewButton.setVisibility(View.VISIBLE);
            // A playing row swaps the controls for the seek bar, using the accent background and
            // the playback and buffering percentages.
            if (item.isPlaying) {
                if (viewHolder.seekBar.getVisibility() != View.VISIBLE) {
                    viewHolder.controlsLayout.setVisibility(View.GONE);
                    viewHolder.seekBar.setVisibility(View.VISIBLE);
                }

                viewHolder.rootLayout.setBackgroundColor(ToneListFragment.this.accentBackground);
                viewHolder.seekBar.setProgress(item.stepAttempts);
                viewHolder.seekBar.setSecondaryProgress(item.stepFailures);
                viewHolder.previewButton.setText(StringResources.get(ToneListFragment.this.context, R.string.guilderinterventionists));
                viewHolder.progressSpinner.setVisibility(View.GONE);
                viewHolder.uploaderText.setText(AesCipher.getInstance().decrypt(ToneListFragment.this.context.getString(R.string.egocentricitiesblimey)));
            } else {
                // The controls come back only when they are hidden and either the item has no step
                // data (currentStep -1, no stream types, no failed steps) or the seek bar feature
                // is off.
                if (viewHolder.controlsLayout.getVisibility() != View.VISIBLE && (item.currentStep == -1 && item.streamTypes.size() == 0 && item.failedSteps.size() == 0 || !Constants.seekBarEnabled)) {
                    viewHolder.seekBar.setVisibility(View.GONE);
                    viewHolder.controlsLayout.setVisibility(View.VISIBLE);
                    viewHolder.uploaderText.setText(item.uploader);
                }
                // A preparing row shows the spinner and the accent color, and the preview button
                // shows the same text as the cancel buttons.
                if (item.isPreparing) {
                    viewHolder.rootLayout.setBackgroundColor(ToneListFragment.this.accentBackground);
                    viewHolder.previewButton.setText(StringResources.get(ToneListFragment.this.context, R.string.skivvyshoehorning));
                    viewHolder.progressSpinner.setVisibility(View.VISIBLE);
                    viewHolder.progressSpinner.bringToFront();
                    viewHolder.uploaderText.setText(AesCipher.getInstance().decrypt(ToneListFragment.this.context.getString(R.string.egocentricitiesblimey)));
                } else {
                    viewHolder.rootLayout.setBackgroundColor(ToneListFragment.this.defaultBackground);
                    viewHolder.progressSpinner.setVisibility(View.GONE);
                    viewHolder.uploaderText.setText(item.uploader);
                    viewHolder.previewButton.setText(StringResources.get(ToneListFragment.this.context, R.string.prophecychromatophores));
                }
            }

            if (LocaleInfo.getInstance(ToneListFragment.this.context).localized) {
                // Localized mode shows the label in lower case with the decrypted resource text
                // removed, and manages only the audio buttons.
                viewHolder.labelText.setText(item.label.toLowerCase().replace(AesCipher.getInstance().decrypt(ToneListFragment.this.context.getString(R.string.thereminsaggradation)), Constants.EMPTY));
                // The checks go done, then queued, then downloading, then the download button;
                // this matches the flag rule kept by the setters.
                if (item.audioDone) {
                    this.showAudioOpenButton(viewHolder);
                } else if (item.audioQueued) {
                    this.showAudioCancelButton(viewHolder);
                    viewHolder.audioCancelButton.setText(StringResources.get(ToneListFragment.this.context, R.string.skivvyshoehorning));
                } else if (item.audioDownloading) {
                    if (viewHolder.audioCancelButton.getVisibility() != View.VISIBLE) {
                        this.showAudioCancelButton(viewHolder);
                    }

                    // Localized progress text joins the prefix, audioProgress and suffix with no
                    // separator, unlike the branch below.
                    viewHolder.audioCancelButton.setText(StringResources.get(ToneListFragment.this.context, R.string.maxillipedintersterility) + item.audioProgress + StringResources.get(ToneListFragment.this.context, R.string.palliativesdecoupaged));
                } else {
                    this.showAudioDownloadButton(viewHolder);
                }
            } else {
                if (item.audioDone) {
                    this.showAudioOpenButton(viewHolder);
                } else if (item.audioQueued) {
                    this.showAudioCancelButton(viewHolder);
                    viewHolder.audioCancelButton.setText(StringResources.get(ToneListFragment.this.context, R.string.skivvyshoehorning));
                } else if (item.audioDownloading) {
                    if (viewHolder.audioCancelButton.getVisibility() != View.VISIBLE) {
                        this.showAudioCancelButton(viewHolder);
                    }

                    // Example: audioProgress 37 gives the prefix, a separator, 37 and the suffix
                    // resource.
                    viewHolder.audioCancelButton.setText(StringResources.get(ToneListFragment.this.context, R.string.maxillipedintersterility) + Constants.SEPARATOR + item.audioProgress + StringResources.get(ToneListFragment.this.context, R.string.palliativesdecoupaged));
                } else {
                    this.showAudioDownloadButton(viewHolder);
                }

                // The video buttons are updated only when secondaryFormatEnabled is set; otherwise
                // their visibility is left as it was.
                if (Constants.secondaryFormatEnabled) {
                    if (item.videoDone) {
                        this.showVideoOpenButton(viewHolder);
                    } else if (item.videoQueued) {
                        this.showVideoCancelButton(viewHolder);
                        viewHolder.videoCancelButton.setText(StringResources.get(ToneListFragment.this.context, R.string.skivvyshoehorning));
                    } else if (item.videoDownloading) {
                        if (viewHolder.videoCancelButton.getVisibility() != View.VISIBLE) {
                            this.showVideoCancelButton(viewHolder);
                        }

                        viewHolder.videoCancelButton.setText(StringResources.get(ToneListFragment.this.context, R.string.maxillipedintersterility) + Constants.SEPARATOR + item.videoProgress + StringResources.get(ToneListFragment.this.context, R.string.palliativesdecoupaged));
                    } else {
                        this.showVideoDownloadButton(viewHolder);
                    }
                }
            }
        }

        /**
         * Each show helper makes exactly one of its group's three buttons visible and hides the
         * other two with GONE.
         */
        private void showAudioDownloadButton(ItemViewHolder viewHolder) {
            viewHolder.audioDownloadButton.setVisibility(View.VISIBLE);
            viewHolder.audioCancelButton.setVisibility(View.GONE);
            viewHolder.audioOpenButton.setVisibility(View.GONE);
        }

        private void showAudioCancelButton(ItemViewHolder viewHolder) {
            viewHolder.audioDownloadButton.setVisibility(View.GONE);
            viewHolder.audioCancelButton.setVisibility(View.VISIBLE);
            viewHolder.audioOpenButton.setVisibility(View.GONE);
        }

        private void showAudioOpenButton(ItemViewHolder viewHolder) {
            viewHolder.audioDownloadButton.setVisibility(View.GONE);
            viewHolder.audioCancelButton.setVisibility(View.GONE);
            viewHolder.audioOpenButton.setVisibility(View.VISIBLE);
        }

        private void showVideoDownloadButton(ItemViewHolder viewHolder) {
            viewHolder.videoDownloadButton.setVisibility(View.VISIBLE);
            viewHolder.videoCancelButton.setVisibility(View.GONE);
            viewHolder.videoOpenButton.setVisibility(View.GONE);
        }

        private void showVideoCancelButton(ItemViewHolder viewHolder) {
            viewHolder.videoDownloadButton.setVisibility(View.GONE);
            viewHolder.videoCancelButton.setVisibility(View.VISIBLE);
            viewHolder.videoOpenButton.setVisibility(View.GONE);
        }

        private void showVideoOpenButton(ItemViewHolder viewHolder) {
            viewHolder.videoDownloadButton.setVisibility(View.GONE);
            viewHolder.videoCancelButton.setVisibility(View.GONE);
            viewHolder.videoOpenButton.setVisibility(View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        /**
         * Positions at or past the end return null; callers such as bindItemView and stopPlayback
         * check for it.
         */
        StreamItem getItem(int position) {
            if (this.items.size() > position) {
                return this.items.get(position);
            }
            return null;
        }

        /**
         * Matches on videoId, so every item's videoId must be non-null.
         */
        StreamItem findItemByVideoId(String key) {
            for (StreamItem item : this.items) {
                if (item.videoId.equals(key)) {
                    return item;
                }
            }
            return null;
        }

        /**
         * Used when a new search starts; notifyDataSetChanged then redraws the empty list.
         */
        void clearItems() {
            this.items.clear();
            this.notifyDataSetChanged();
        }

        /**
         * Both branches append, because inserting at index 0 of an empty list is the same as
         * adding at its end.
         */
        void addItems(ArrayList<StreamItem> list) {
            if (this.items.size() == 0) {
                this.items.addAll(0, list);
            } else {
                this.items.addAll(this.items.size(), list);
            }
            this.notifyDataSetChanged();
        }

        /**
         * Every state setter below finds the first item with the same listId, changes only that row
         * and notifies only that index. Nothing happens when no item matches.
         */
        void setAudioQueued(StreamItem item) {
            int index = 0;
            for (Object o : this.items) {
                if (o instanceof StreamItem) {
                    StreamItem current = (StreamItem) o;
                    if (current.listId == item.listId) {
                        // audioQueued, audioDone and audioDownloading form one group, and every setter leaves
                        // at most one of them true. bindItemView tests them in the order audioDone,
                        // audioQueued, audioDownloading.
                        current.audioQueued = true;
                        current.audioDone = false;
                        current.audioDownloading = false;
                        this.notifyItemChanged(index);
                        return;
                    }
                }
                index++;
            }
        }

        void setVideoQueued(StreamItem item) {
            int index = 0;
            for (Object o : this.items) {
                if (o instanceof StreamItem) {
                    StreamItem current = (StreamItem) o;
                    if (current.listId == item.listId) {
                        // videoQueued, videoDone and videoDownloading form the second group, with
                        // videoProgress as its percentage. bindItemView tests them in the order
                        // videoDone, videoQueued, videoDownloading.
                        current.videoQueued = true;
                        current.videoDone = false;
                        current.videoDownloading = false;
                        this.notifyItemChanged(index);
                        return;
                    }
                }
                index++;
            }
        }

        /**
         * Besides the flags, it copies the stream fields. startPlayback reads streamUrl and
         * streamTypes, and bindItemView reads currentStep, streamTypes and failedSteps.
         */
        void setAudioDownloading(StreamItem item) {
            int index = 0;
            for (Object o : this.items) {
                if (o instanceof StreamItem) {
                    StreamItem current = (StreamItem) o;
                    if (current.listId == item.listId) {
                        current.audioDownloading = true;
                        current.audioQueued = false;
                        current.audioDone = false;
                        current.audioPath = item.audioPath;
                        current.streamUrl = item.streamUrl;
                        current.lastSuccessTime = item.lastSuccessTime;
                        current.currentStep = item.currentStep;
                        current.streamTypes = item.streamTypes;
                        current.failedSteps = item.failedSteps;
                        current.found = item.found;
                        current.successStep = item.successStep;
                        current.preferredStep = item.preferredStep;
                        this.notifyItemChanged(index);
                        return;
                    }
                }
                index++;
            }
        }

        /**
         * Only the flags and videoPath are copied; the stream fields are left as they were.
         */
        void setVideoDownloading(StreamItem item) {
            int index = 0;
            for (Object o : this.items) {
                if (o instanceof StreamItem) {
                    StreamItem current = (StreamItem) o;
                    if (current.listId == item.listId) {
                        current.videoDownloading = true;
                        current.videoQueued = false;
                        current.videoDone = false;
                        current.videoPath = item.videoPath;
                        this.notifyItemChanged(index);
                        return;
                    }
                }
                index++;
            }
        }

        /**
         * Takes a bare listId rather than an item. The value is stored without a range check and
         * is shown in the cancel button text.
         */
        void setAudioProgress(int listId, int value) {
            int index = 0;
            for (Object o : this.items) {
                if (o instanceof StreamItem) {
                    StreamItem current = (StreamItem) o;
                    if (current.listId == listId) {
                        current.audioProgress = value;
                        this.notifyItemChanged(index);
                        return;
                    }
                }
                index++;
            }
        }

        void setVideoProgress(int listId, int value) {
            int index = 0;
            for (Object o : this.items) {
                if (o instanceof StreamItem) {
                    StreamItem current = (StreamItem) o;
                    if (current.listId == listId) {
                        current.videoProgress = value;
                        this.notifyItemChanged(index);
                        return;
                    }
                }
                index++;
            }
        }

        void setAudioFailed(StreamItem item) {
            int index = 0;
            for (StreamItem current : this.items) {
                if (current.listId == item.listId) {
                    // hasPartial is set only when some progress had been recorded. No setter in
                    // this adapter clears it.
                    if (current.audioProgress > 0) {
                        current.hasPartial = true;
                    }
                    current.audioDownloading = false;
                    current.audioDone = false;
                    current.audioQueued = false;
                    current.audioPath = item.audioPath;
                    current.currentStep = item.currentStep;
                    this.notifyItemChanged(index);
                    return;
                }
                index++;
            }
        }

        void setVideoFailed(StreamItem item) {
            int index = 0;
            for (StreamItem current : this.items) {
                if (current.listId == item.listId) {
                    if (current.videoProgress > 0) {
                        current.hasPartial = true;
                    }
                    current.videoDownloading = false;
                    current.videoDone = false;
                    current.videoQueued = false;
                    current.videoPath = item.videoPath;
                    this.notifyItemChanged(index);
                    return;
                }
                index++;
            }
        }

        /**
         * Unlike the failure setter, cancelling resets audioProgress to 0, and hasPartial is left
         * untouched.
         */
        void setAudioCancelled(StreamItem item) {
            int index = 0;
            for (Object o : this.items) {
                if (o instanceof StreamItem) {
                    StreamItem current = (StreamItem) o;
                    if (current.listId == item.listId) {
                        current.audioProgress = 0;
                        current.audioDownloading = false;
                        current.audioDone = false;
                        current.audioQueued = false;
                        current.audioPath = item.audioPath;
                        current.currentStep = item.currentStep;
                        this.notifyItemChanged(index);
                        return;
                    }
                }
                index++;
            }
        }

        /**
         * Resets videoProgress to 0 and copies videoPath, without touching currentStep or
         * hasPartial.
         */
        void setVideoCancelled(StreamItem item) {
            int index = 0;
            for (Object o : this.items) {
                if (o instanceof StreamItem) {
                    StreamItem current = (StreamItem) o;
                    if (current.listId == item.listId) {
                        current.videoProgress = 0;
                        current.videoDownloading = false;
                        current.videoDone = false;
                        current.videoQueued = false;
                        current.videoPath = item.videoPath;
                        this.notifyItemChanged(index);
                        return;
                    }
                }
                index++;
            }
        }

        void setAudioDone(StreamItem item) {
            int index = 0;
            for (Object o : this.items) {
                if (o instanceof StreamItem) {
                    StreamItem current = (StreamItem) o;
                    if (current.listId == item.listId) {
                        // 100 is the percentage shown by the progress text for this group once the
                        // item reaches the audioDone state.
                        current.audioProgress = 100;
                        current.audioDownloading = false;
                        current.audioDone = true;
                        current.audioQueued = false;
                        current.audioPath = item.audioPath;
                        this.notifyItemChanged(index);
                        return;
                    }
                }
                index++;
            }
        }

        /**
         * videoProgress becomes 100 with videoDone set, so bindItemView shows videoOpenButton for
         * the row.
         */
        void setVideoDone(StreamItem item) {
            int index = 0;
            for (Object o : this.items) {
                if (o instanceof StreamItem) {
                    StreamItem current = (StreamItem) o;
                    if (current.listId == item.listId) {
                        current.videoProgress = 100;
                        current.videoDownloading = false;
                        current.videoDone = true;
                        current.videoQueued = false;
                        current.videoPath = item.videoPath;
                        this.notifyItemChanged(index);
                        return;
                    }
                }
                index++;
            }
        }

        void clearAudioByVideoId(String key) {
            int index = 0;
            for (Object o : this.items) {
                if (o instanceof StreamItem) {
                    StreamItem current = (StreamItem) o;
                    // Matches by videoId instead of listId, clears the first group, and drops the
                    // path.
                    if (current.videoId.equals(key)) {
                        current.audioProgress = 0;
                        current.audioDownloading = false;
                        current.audioDone = false;
                        current.audioQueued = false;
                        current.audioPath = null;
                        this.notifyItemChanged(index);
                        return;
                    }
                }
                index++;
            }
        }

        /**
         * Matches by videoId, so only the first row with that videoId is cleared.
         */
        void clearVideoByVideoId(String key) {
            int index = 0;
            for (Object o : this.items) {
                if (o instanceof StreamItem) {
                    StreamItem current = (StreamItem) o;
                    // Matches by videoId, clears the second group, and drops the path.
                    if (current.videoId.equals(key)) {
                        current.videoProgress = 0;
                        current.videoDownloading = false;
                        current.videoDone = false;
                        current.videoQueued = false;
                        current.videoPath = null;
                        this.notifyItemChanged(index);
                        return;
                    }
                }
                index++;
            }
        }

        /**
         * found and currentStep are the only fields copied; the flags and paths stay as they were.
         */
        void setStreamStep(StreamItem item) {
            int index = 0;
            for (Object o : this.items) {
                if (o instanceof StreamItem) {
                    StreamItem current = (StreamItem) o;
                    if (current.listId == item.listId) {
                        current.currentStep = item.currentStep;
                        current.found = item.found;
                        this.notifyItemChanged(index);
                        return;
                    }
                }
                index++;
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Only the root layout and audioDownloadButton still use this listener, and only
            // audioDownloadButton's id with an Integer tag is handled.
            int id = view.getId();
            if (id == R.id.likelyjewelry && view.getTag() != null && view.getTag() instanceof Integer) {
                int position = (Integer) view.getTag();
                final StreamItem item = ToneListFragment.this.adapter.getItem(position);
                // The quality list is offered only for rows with no audio download queued, running
                // or finished.
                if (!item.audioDone && !item.audioDownloading && !item.audioQueued) {
                    // One label per quality option except the last. Example: 6 options give 5
                    // labels numbered 1 to 5.
                    String[] labels = new String[AppUtils.getQualityOptions(view.getContext()).length - 1];
                    for (int index = 0; index < labels.length; index++) {
                        int suffixId;
                        // Entries 0 and 4 use one suffix resource and the others use another, each
                        // wrapped in the same pair of strings as the countdown text.
                        if (index != 4 && index != 0) {
                            suffixId = R.string.metricallyreprivatized;
                        } else {
                            suffixId = R.string.upstoodcarvacrols;
                        }
                        labels[index] = StringResources.get(view.getContext(), R.string.tamarillowerewolf) + Constants.SEPARATOR + String.valueOf(index + 1) + Constants.SEPARATOR + StringResources.get(view.getContext(), R.string.airboundidea) + StringResources.get(view.getContext(), suffixId) + StringResources.get(view.getContext(), R.string.philanthropicalpreciouses);
                    }

                    AlertDialog dialog = new AlertDialog.Builder(view.getContext()).setTitle(item.label).setItems(labels, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            Intent intent = new Intent(ToneListFragment.this.context, Caboodlestechnical.class);
                            intent.putExtra(StringResources.get(ToneListFragment.this.context, R.string.scurfsenriching), item);
                            // The chosen index plus one is sent, so the third entry sends 3,
                            // together with action code 1 for an audio download.
                            intent.putExtra(StringResources.get(ToneListFragment.this.context, R.string.exothermicitytherefore), which + 1);
                            intent.putExtra(StringResources.get(ToneListFragment.this.context, R.string.hemispheresmotoneuronal), 1);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                ToneListFragment.this.context.startForegroundService(intent);
                            } else {
                                ToneListFragment.this.context.startService(intent);
                            }
                        }
                    }).setCancelable(true).create();

                    try {
                        dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The long press is consumed whether or not a dialog opened, so no click
                    // follows on audioDownloadButton.
                    return true;
                }
                return true;
            }
            // Other views, such as the root layout, get false, so their long press is not consumed
            // here.
            return false;
        }

        @Override
        public void onClick(View view) {
        }
    }
}
