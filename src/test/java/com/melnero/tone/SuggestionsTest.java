/*
 * Tests the recent-search suggestion provider under AUTHORITY, with a running site supplying
 * suggestions for typed text. setUp saves two queries through SearchRecentSuggestions and waits
 * after each one until the empty-text list has grown by one row, so history is written before any
 * test reads it. suggest turns each cursor row into "text_1 _id". It returns null when the
 * provider gives no cursor.
 */
package com.melnero.tone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import site.StandInSite;

@RunWith(RobolectricTestRunner.class)
public class SuggestionsTest {
    private static final String AUTHORITY = "com.melnero.tone.Chirimoyasublimating";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInSite site;
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void setUp() throws Exception {
        site = TestSite.start(tmp.getRoot());
        SearchRecentSuggestions history = new SearchRecentSuggestions(RuntimeEnvironment.getApplication(), AUTHORITY,
                SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        history.saveRecentQuery("rain", null);
        // An empty query lists the 5 fixed rows plus history, so 6 rows means "rain" has been
        // saved, and 7 below means both queries have.
        TestSite.waitFor(() -> suggest("").size() == 6);
        history.saveRecentQuery("morning tone", null);
        TestSite.waitFor(() -> suggest("").size() == 7);
    }

    @After
    public void tearDown() {
        site.stop();
        Constants.suggestionsEnabled = true;
    }

    /** "text_1 _id" of each row the provider gives for the typed text. */
    private List<String> suggest(String typed) {
        // Passes the typed text as the single selection argument, which is how the search
        // framework queries a suggestions provider.
        try (Cursor c = resolver.query(Uri.parse("content://" + AUTHORITY + "/search_suggest_query"), null, " ?", new String[]{typed}, null)) {
            if (c == null) {
                return null;
            }
            List<String> rows = new ArrayList<>();
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndex("suggest_text_1")) + " " + c.getInt(c.getColumnIndex("_id")));
            }
            return rows;
        }
    }

    @Test
    public void fixedRowsThenHistoryAndSiteSuggestionsAfterHistory() {
        assertEquals(Arrays.asList("Top tones 0", "Latest tones 1", "Popular tones 2", "Classic tones 3", "Random tones 4"),
                suggest("").subList(0, 5));
        // For "tone" only the matching history row comes first, followed by the site's item names.
        // The _id values keep counting across the two sources (2, 3, 4).
        assertEquals(Arrays.asList("morning tone 2", "Artist One - Morning Tone 3", "Artist Two - Evening Tone 4"), suggest("tone"));
    }

    @Test
    public void failedAnswerGivesPlainHistoryAndDisabledGivesNothing() {
        site.stop();
        // With the site stopped, its suggestions are missing and the history rows are still
        // returned.
        assertEquals(Arrays.asList("morning tone 2"), suggest("tone"));
        Constants.suggestionsEnabled = false;
        // Turning suggestions off makes the provider return no cursor at all.
        assertNull(suggest(""));
    }
}
