/*
 * Tests the search screen against a site started on a temporary folder that holds the example
 * media plus "Artist Three - Rain Song". A search is sent as an ACTION_SEARCH intent. loaded waits
 * for the civviesblunter view to be GONE, and rows lays the list out and reads each row's three
 * texts. pagesThrough checks paging: laying the list out to its end loads the next page. Other
 * tests cover the fallback through site.url, chart queries, the localized info dialog and the
 * interstitial count.
 */
package com.melnero.tone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import site.StandInSite;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Only ONE and TWO contain "tone"; THREE matches "rain" and the chart query.
     */
    private static final String ONE = "Artist One - Morning Tone", TWO = "Artist Two - Evening Tone", THREE = "Artist Three - Rain Song";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInSite site;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        site = TestSite.start(tmp.getRoot());
        TestSite.addMp3(tmp.getRoot(), THREE);
        TestSite.startProviders();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.metathoraxeszincite);
    }

    @After
    public void tearDown() {
        controller.destroy();
        site.stop();
        // Puts the property and flags back to the values the other tests run with.
        System.clearProperty("site.url");
        Constants.adsBlocked = false;
        LocaleInfo.getInstance(activity).localized = false;
    }

    private void search(String query, int rows) throws Exception {
        activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        loaded(rows);
    }

    /** Waits until the progress bar is gone, then checks the row count. */
    private void loaded(int rows) throws Exception {
        final View progress = activity.findViewById(R.id.civviesblunter);
        TestSite.waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals(rows, list.getAdapter().getItemCount());
    }

    /** Lays the list out (reaching its end, as all rows fit) until every row shows a title; "label|title|duration" per row. */
    private List<String> rows() throws Exception {
        final List<String> out = new ArrayList<>();
        // Retries until no row text is empty: a joined string holds "||" only while some row's
        // middle field is still blank, because rows fill in after binding.
        TestSite.waitFor(() -> {
            out.clear();
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                View row = TestSite.row(list, i);
                out.add(text(row, R.id.lashkarcantrips) + "|" + text(row, R.id.solitarilyantepenults) + "|" + text(row, R.id.eideticmistral));
            }
            return !out.toString().contains("||");
        });
        return out;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> labels(List<String> rows) {
        List<String> out = new ArrayList<>();
        for (String row : rows) {
            // The label is the part before the first "|", which is the item's base name.
            out.add(row.split("\\|")[0]);
        }
        return out;
    }

    @Test
    public void searchShowsOneRowPerMatchingItemAndSavesTheQuery() throws Exception {
        search("tone", 2);
        List<String> rows = rows();
        assertTrue(rows.get(0), rows.get(0).matches(ONE + "\\|Artist One\\|\\d+:\\d\\d"));
        assertTrue(rows.get(1), rows.get(1).matches(TWO + "\\|Artist Two\\|\\d+:\\d\\d"));
        // The suggestion provider lists 5 fixed rows ahead of history, so 6 rows with "tone" last
        // show that this query alone was saved.
        TestSite.waitFor(() -> {
            try (Cursor c = activity.getContentResolver().query(Uri.parse("content://com.melnero.tone.Chirimoyasublimating/search_suggest_query"),
                    null, " ?", new String[]{""}, null)) {
                return c.getCount() == 6 && c.moveToLast() && c.getString(c.getColumnIndex("suggest_text_1")).equals("tone");
            }
        });
    }

    /** 25 matching items: 20 rows, reaching the end of the list the other 5, reaching it again nothing more; between runs after the first page. */
    private void pagesThrough(Runnable between) throws Exception {
        List<String> names = new ArrayList<>();
        // i runs from 10 to 32, adding 23 items. With ONE and TWO that makes 25 matches, and the
        // expected order equals the base names sorted as strings ("1", "2", "3" before "O" before
        // "T").
        for (int i = 10; i < 33; i++) {
            names.add("Artist " + i + " - Tone " + i);
            TestSite.addMp3(tmp.getRoot(), names.get(names.size() - 1));
        }
        names.addAll(Arrays.asList(ONE, TWO));
        search("tone", 20);
        between.run();
        // Laying the rows out here reaches the end of the 20-row list, and that starts loading the
        // second page.
        List<String> first = rows();
        assertTrue(first.get(0), first.get(0).matches("Artist 10 - Tone 10\\|Artist 10\\|\\d+:\\d\\d"));
        // The first loaded(25) waits for the 5 further rows. The second one follows a further
        // layout at the end of the list and shows that no third page is appended.
        loaded(25);
        assertEquals(names, labels(rows()));
        loaded(25);
    }

    @Test
    public void nextPageComesWithTheContinuationToken() throws Exception {
        pagesThrough(() -> { });
    }

    @Test
    public void failingExtractorFallsBackToTheHtmlPage() throws Exception {
        // With site.url set to the /gone path, paging and chart queries are still expected to
        // return the same results.
        System.setProperty("site.url", "http://localhost:8765/gone");
        pagesThrough(() -> { });
        search("Latest tones", 20);
        assertEquals(Arrays.asList(TWO, THREE, ONE), labels(rows()).subList(0, 3));
    }

    /** The HTML page's token is no query for the extractor: a scraped first page goes on by scraping when the extractor is back. */
    @Test
    public void scrapedPagesGoOnByScraping() throws Exception {
        System.setProperty("site.url", "http://localhost:8765/gone");
        // The property is cleared only after the first page is scraped, so the second page is
        // requested while the extractor is back.
        pagesThrough(() -> System.clearProperty("site.url"));
    }

    @Test
    public void chartQueriesMapToTheSiteCharts() throws Exception {
        search("Latest tones", 3);
        assertEquals(Arrays.asList(TWO, THREE, ONE), labels(rows()));
    }

    @Test
    public void localizedTapOnRowShowsInfoDialogWithLabel() throws Exception {
        search("morning", 1);
        LocaleInfo.getInstance(activity).localized = true;
        // Setting the same adapter again drops the bound rows, so they are rebound in localized
        // mode.
        list.setAdapter(list.getAdapter()); // rows made anew, in localized mode
        rows();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // In localized mode a tap shows the full base name in a dialog.
        assertEquals(ONE, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void thirdSearchShowsInterstitialUnlessAdsBlocked() throws Exception {
        int shown = InterstitialAd.getShownCount();
        search("morning", 1);
        search("evening", 1);
        assertEquals(shown, InterstitialAd.getShownCount());
        search("tone", 2);
        // Only the third search shows an interstitial. With ads blocked, three more searches leave
        // the count unchanged.
        assertEquals(shown + 1, InterstitialAd.getShownCount());
        Constants.adsBlocked = true;
        for (int i = 0; i < 3; i++) {
            search("rain", 1);
        }
        assertEquals(shown + 1, InterstitialAd.getShownCount());
    }
}
