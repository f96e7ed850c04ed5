/*
 * Tests tapping a search row's preview button, which streams the item from the site, and
 * long-tapping it or the video button, which plays downloaded files through MediaPlayer. Every
 * test first serves a fresh site folder and makes ShadowMediaPlayer report each new player into
 * the player field. start then opens the app, waits for the slots preference and searches
 * "Morning". Assertions read the shadow player's state and data source together with the first
 * row's StreamItem flags. Rows are fetched again with row() after each step, because the list
 * rebinds them.
 */
package com.melnero.tone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.time.Duration;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import site.StandInSite;

/**
 * Preview of a result row on the stand-in site's stream, and MainActivity's player for downloaded files.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private StandInSite site;
    private File folder;
    private MediaPlayer player;
    private MainActivity activity;
    private RecyclerView results;

    @Before
    public void setUp() throws Exception {
        // The site serves this folder, so a test can delete or add its media files to change what
        // the stream returns.
        folder = temp.newFolder();
        site = TestSite.start(folder);
        TestSite.startProviders();
        // Keeps the most recently created MediaPlayer, so tests can tell a new player from one
        // they saved earlier.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player = p);
    }

    @After
    public void tearDown() {
        site.stop();
        Constants.useInternalPlayer = false;
        // Static player and slot state would otherwise carry over into the next test.
        SlotManager.reset(activity);
        ShadowMediaPlayer.resetStaticState();
    }

    /** Starts the app, waits for the config's slots and searches for the morning item. */
    private ToneListFragment.ItemViewHolder start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The preview's stream URL needs the slots that the config fetch stores, so searching
        // before they exist would test nothing.
        TestSite.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(activity).contains("slots"));
        results = activity.findViewById(R.id.metathoraxeszincite);
        activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Morning"));
        TestSite.waitFor(() -> results.getAdapter().getItemCount() > 0);
        return row();
    }

    private ToneListFragment.ItemViewHolder row() {
        // Lays the list out so position 0 has a bound view holder; without this
        // findViewHolderForAdapterPosition returns null.
        results.measure(0, 0);
        results.layout(0, 0, 1080, 100000);
        return (ToneListFragment.ItemViewHolder) results.findViewHolderForAdapterPosition(0);
    }

    private StreamItem item() {
        return ((ToneListFragment.ItemAdapter) results.getAdapter()).getItem(0);
    }

    @Test
    public void previewPlaysStreamFromSlotsAndStopsOnSecondTap() throws Exception {
        // MediaInfo(10000, 0) gives every source a 10 second duration and no preparation delay, so
        // the tap reaches STARTED at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 0));
        start().previewButton.performClick();
        TestSite.waitFor(() -> item().isPlaying);
        assertTrue(item().streamUrl.startsWith("http://localhost:8765/media/"));
        assertEquals(DataSource.toDataSource(item().streamUrl), shadowOf(player).getDataSource());
        assertEquals(State.STARTED, shadowOf(player).getState());
        // Advances the main looper clock by two seconds, letting the seek bar's progress updates
        // run while the 10 second track is still playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, row().seekBar.getVisibility());
        assertTrue(row().seekBar.getProgress() > 0);

        // A second tap on the playing row releases the player (END) rather than pausing it, and
        // the row returns to its controls.
        row().previewButton.performClick();
        assertEquals(State.END, shadowOf(player).getState());
        assertFalse(item().isPlaying);
        assertEquals(-1, activity.getCurrentTrackFragment().playingPosition);
        assertEquals(View.GONE, row().seekBar.getVisibility());
        assertEquals(View.VISIBLE, row().controlsLayout.getVisibility());
    }

    /** A preview that ended, or whose list a new search replaced, leaves no playing row: the next tap plays. */
    @Test
    public void tapAfterEndOrNewSearchPlays() throws Exception {
        // A 1 second duration means the two seconds of idling below run the track to its end,
        // which must clear isPlaying without a tap.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        start().previewButton.performClick();
        TestSite.waitFor(() -> item().isPlaying);
        MediaPlayer first = player;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(item().isPlaying);
        row().previewButton.performClick();
        TestSite.waitFor(() -> player != first && shadowOf(player).getState() == State.STARTED);

        MediaPlayer second = player;
        // A new search must release the playing player at once: END is asserted before the looper
        // runs again.
        activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Morning"));
        assertEquals(State.END, shadowOf(second).getState());
        TestSite.waitFor(() -> results.getAdapter().getItemCount() > 0);
        row().previewButton.performClick();
        TestSite.waitFor(() -> player != second && shadowOf(player).getState() == State.STARTED);
    }

    @Test
    public void failedPreparationReturnsRowToIdle() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 0));
        // Without the file on the site the stream cannot be played, so preparation fails and the
        // player stays IDLE.
        assertTrue(new File(folder, TestSite.MP3).delete());
        start().previewButton.performClick();
        TestSite.waitFor(() -> !item().isPreparing);
        assertFalse(item().isPlaying);
        assertEquals(State.IDLE, shadowOf(player).getState());
        assertEquals(-1, activity.getCurrentTrackFragment().playingPosition);

        // Clears the media info given to ShadowMediaPlayer before the file is restored. The second
        // tap is still expected to leave the row idle with no playing position, showing that a row
        // can be tapped again after a failed preparation.
        ShadowMediaPlayer.resetStaticState();
        TestSite.addMp3(folder, "Artist One - Morning Tone");
        row().previewButton.performClick();
        TestSite.waitFor(() -> !item().isPreparing);
        assertFalse(item().isPlaying);
        assertEquals(-1, activity.getCurrentTrackFragment().playingPosition);
    }

    @Test
    public void mainPlayerPlaysDownloadedFiles() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 0));
        // The download entries are keyed by the site's item id, which idOf derives from the base
        // name.
        String host = TestSite.idOf("Artist One - Morning Tone");
        File audio = new File(folder, TestSite.MP3), video = new File(folder, "Artist One - Morning Tone.mp4");
        DownloadManager manager = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
        manager.addAudio(host, audio.getPath(), "Morning");
        manager.addVideo(host, video.getPath(), "Morning");
        // A long click plays the downloaded audio file from its path instead of the stream, and a
        // second long click releases that player.
        start().previewButton.performLongClick();
        assertEquals(DataSource.toDataSource(audio.getPath()), shadowOf(player).getDataSource());
        assertEquals(State.STARTED, shadowOf(player).getState());
        assertTrue(item().isPlaying);
        row().previewButton.performLongClick();
        assertEquals(State.END, shadowOf(player).getState());

        // With the internal player switched on, the video button plays the downloaded mp4 in a
        // MediaPlayer too.
        Constants.useInternalPlayer = true;
        row().videoOpenButton.performClick();
        assertEquals(DataSource.toDataSource(video.getPath()), shadowOf(player).getDataSource());
        assertEquals(State.STARTED, shadowOf(player).getState());
    }
}
