/*
 * Starts MainActivity under Robolectric, optionally runs one search taken from the launch.query
 * system property, and prints the window title, both lists' item counts and one line per laid-out
 * row. launch drives the app through TestSite's helpers. print lays a list out so that its rows
 * exist as child views. collect then walks each row's view tree depth first, gathering the texts
 * that are shown.
 */
package com.melnero.tone;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command's harness (start.sh): opens the launcher activity under Robolectric, types the
 * query given as -Dlaunch.query into the search, and prints what the screen shows. The stand-in site
 * must be running.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchHarness {
    @Test
    public void launch() throws Exception {
        // Forces the image-loading provider to exist before any row is bound, as
        // TestSite.startProviders requires.
        TestSite.startProviders();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The property defaults to an empty string, which selects the branch with no search.
        String query = System.getProperty("launch.query", "");
        final RecyclerView results = activity.findViewById(R.id.metathoraxeszincite);
        if (!query.isEmpty()) {
            activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
            // Stops waiting once rows arrive or the civviesblunter view is no longer visible, so a
            // query with no matches still ends instead of hitting the 20 second timeout.
            TestSite.waitFor(() -> results.getAdapter().getItemCount() > 0
                    || activity.findViewById(R.id.civviesblunter).getVisibility() != View.VISIBLE);
        } else {
            // With no query the app only gets passes of its main looper until nothing is queued,
            // so the printout shows the start screen.
            TestSite.waitFor(() -> true);
        }
        System.out.println("== " + activity.getTitle());
        System.out.println("-- results: " + results.getAdapter().getItemCount());
        print(results);
        RecyclerView downloads = activity.findViewById(R.id.reboilingheterotrophies);
        System.out.println("-- downloads: " + downloads.getAdapter().getItemCount());
        print(downloads);
    }

    private static void print(RecyclerView list) {
        // Zero measure specs plus a 100000 pixel tall layout make every row a child view; a list
        // that was never laid out has no children to print.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 100000);
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder("  *");
            collect(list.getChildAt(i), row);
            System.out.println(row);
        }
    }

    private static void collect(View view, StringBuilder row) {
        // A hidden view hides its whole subtree, so none of its descendants' texts are printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so a row line holds only "[text]" pieces that carry content, in
        // tree order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            row.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), row);
            }
        }
    }
}
