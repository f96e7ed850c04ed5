/*
 * Robolectric tests of the downloads list in MainActivity. setUp seeds DownloadManager with a
 * finished audio and video file for one site item and makes every MediaPlayer report a 1000 ms
 * length and be captured when created. row forces a layout so view holders exist, and plays clicks
 * a row with the internal player on and compares the player's data source with a file. The tests
 * reload the list through a stored flag, open, share and delete entries, handle a partial beside
 * finished ones, and drop an entry whose file is gone.
 */
package com.melnero.tone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import site.StandInSite;

/**
 * The downloads list: finished downloads after a start, the refresh flag, open, play, share, delete, a file gone.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsListTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private StandInSite site;
    private File audio, video;
    private String host;
    private MediaPlayer player;
    private MainActivity activity;
    private DownloadManager manager;

    @Before
    public void setUp() throws Exception {
        site = TestSite.start(temp.newFolder());
        TestSite.startProviders();
        audio = temp.newFile("a.mp3");
        video = temp.newFile("a.mp4");
        // The id the site gives this title, so a later search for Morning finds the item the
        // seeded files belong to.
        host = TestSite.idOf("Artist One - Morning Tone");
        manager = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
        manager.addAudio(host, audio.getPath(), "Morning");
        manager.addVideo(host, video.getPath(), "Morning");
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Keeps the most recently created MediaPlayer so plays can inspect its data source.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player = p);
    }

    @After
    public void tearDown() {
        site.stop();
        // Static flags and player shadows persist across tests and are reset here.
        Constants.useInternalPlayer = false;
        SlotManager.reset(activity);
        ShadowMediaPlayer.resetStaticState();
    }

    private DownloadListFragment.DownloadAdapter.ItemViewHolder row(int position) {
        // Runs pending main-looper work so the adapter holds current entries before layout.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.reboilingheterotrophies);
        // A RecyclerView only creates holders after measure and layout; the very tall layout gives
        // every row a holder.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 100000);
        return (DownloadListFragment.DownloadAdapter.ItemViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private DownloadListFragment.DownloadAdapter adapter() {
        return (DownloadListFragment.DownloadAdapter) ((RecyclerView) activity.findViewById(R.id.reboilingheterotrophies)).getAdapter();
    }

    private StreamItem result() throws Exception {
        RecyclerView results = activity.findViewById(R.id.metathoraxeszincite);
        // Delivered to the running activity, so the results row is tied to the seeded downloads.
        activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Morning"));
        TestSite.waitFor(() -> results.getAdapter().getItemCount() > 0);
        return ((ToneListFragment.ItemAdapter) results.getAdapter()).getItem(0);
    }

    private boolean plays(int position, File file) {
        Constants.useInternalPlayer = true;
        row(position).itemView.performClick();
        // Compared as DataSource values, the form the shadow player stores.
        return DataSource.toDataSource(file.getPath()).equals(shadowOf(player).getDataSource());
    }

    @Test
    public void listsReloadsOpensSharesDeletesAndPlays() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The audio and video entries of one item share a list id with opposite signs, the row at
        // 0 holding the negated one.
        int listId = StreamItem.listIdOf(host);
        assertEquals(-listId, adapter().getItem(0).listId);
        assertEquals(listId, adapter().getItem(1).listId);
        manager.addAudio("other", temp.newFile().getPath(), "Other");
        // The flag makes the list reload on resume and is removed once read.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("downloads_changed", true).apply();
        controller.pause().resume();
        assertEquals(3, adapter().getItemCount());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("downloads_changed"));

        // Opening this entry gives an ACTION_VIEW with a content Uri and the video type.
        row(1).itemView.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("video/*", view.getType());
        // Item 0 of the long-press menu shares: the started activity carries the SEND intent in
        // EXTRA_INTENT, whose stream is a content Uri.
        row(2).itemView.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        // The search result carries the video path from the downloads until the entry is deleted.
        StreamItem result = result();
        assertEquals(video.getPath(), result.videoPath);
        // The action button asks for confirmation; the positive button deletes the entry and
        // clears the result's path.
        row(1).actionButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, adapter().getItemCount());
        assertNull(result.videoPath);
        // The file and the stored path are awaited rather than checked at once.
        TestSite.waitFor(() -> !video.exists() && manager.getFinishedPaths(host)[1] == null);
        // The audio entry, now at row 1, still plays its own file.
        TestSite.waitFor(() -> plays(1, audio));
    }

    /** Deleting a kept partial leaves each finished entry playing its own file. */
    @Test
    public void deletingPartialKeepsFinishedTracks() throws Exception {
        File part = temp.newFile("part.mp3");
        // A partial record beside the two finished entries; it sits at row 0.
        manager.savePartial("partial", part.getPath(), "Partial", 1, 100, 50, "http://localhost:8765/", null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A button of a row with no position (one being removed) does nothing.
        adapter().onCreateViewHolder((RecyclerView) activity.findViewById(R.id.reboilingheterotrophies), 0).actionButton.performClick();
        assertNull(ShadowDialog.getLatestDialog());
        // The partial's holder bound to a finished entry hides the partial's second button.
        DownloadListFragment.DownloadAdapter.ItemViewHolder holder = row(0);
        assertEquals(View.VISIBLE, holder.resumeButton.getVisibility());
        adapter().onBindViewHolder(holder, 1);
        assertEquals(View.GONE, holder.resumeButton.getVisibility());
        // Rebinding to position 0 restores the holder before its action button is used.
        adapter().onBindViewHolder(holder, 0);
        row(0).actionButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The partial is handed back to the service after its track step.
        TestSite.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        // The partial's file is deleted, and the finished entries now at rows 0 and 1 still play
        // video and audio.
        assertFalse(part.exists());
        assertTrue(plays(0, video));
        assertTrue(plays(1, audio));
    }

    @Test
    public void entryWhoseFileIsGoneIsDropped() throws Exception {
        // With the partial at row 0, row 1 holds the video entry, as the checks after the click
        // show.
        manager.savePartial("partial", temp.newFile().getPath(), "Partial", 1, 100, 50, "http://localhost:8765/", null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The video file is removed after the list has been built.
        assertTrue(video.delete());
        StreamItem result = result();
        // Clicking the entry whose file is gone drops it instead of opening it: the list shrinks
        // to 2, the stored and the result's paths are cleared and no activity starts.
        row(1).itemView.performClick();
        assertEquals(2, adapter().getItemCount());
        assertNull(manager.getFinishedPaths(host)[1]);
        assertNull(result.videoPath);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The remaining audio entry at row 1 still plays.
        assertTrue(plays(1, audio));
    }
}
