/*
 * Robolectric tests of app start against a StandInSite served from a per-test temporary folder and
 * stopped after each test. One test checks that the launcher activity shows its two lists and
 * carries the app name as title. The other drives the share entry activity Disposegadget, checks
 * the Intent it forwards, then starts MainActivity with that Intent and waits for the search it
 * runs to give one result.
 */
package com.melnero.tone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import site.StandInSite;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInSite site;

    @Before
    public void setUp() throws Exception {
        site = TestSite.start(tmp.getRoot());
        TestSite.startProviders();
    }

    @After
    public void tearDown() {
        site.stop();
    }

    @Test
    public void launcherShowsResultsAndDownloadsLists() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(activity.findViewById(R.id.metathoraxeszincite).isShown());
        assertTrue(activity.findViewById(R.id.reboilingheterotrophies).isShown());
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        controller.destroy();
    }

    /** Disposegadget forwards action, extras and a timestamp (also without extras); MainActivity then searches the text. */
    @Test
    public void sharedTextIsHandedOnToMainActivity() throws Exception {
        // Taken before the share, so a timestamp set while the activity is created must be at
        // least this value.
        long before = System.currentTimeMillis();
        Disposegadget share = Robolectric.buildActivity(Disposegadget.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "evening")).create().get();
        // Only create() has run, so the forwarding and finishing must both happen within onCreate.
        Intent next = shadowOf(share).getNextStartedActivity();
        // The extra key for the timestamp comes from a resource rather than being written in the
        // test.
        String timestamp = share.getString(R.string.toleratingsuperstimulates);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, next.getAction());
        assertEquals("evening", next.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(next.getLongExtra(timestamp, -1) >= before);
        assertTrue(share.isFinishing());
        // An ACTION_SEND with neither type nor text still forwards a timestamp; the -1 default
        // makes a missing extra fail the check.
        Disposegadget bare = Robolectric.buildActivity(Disposegadget.class, new Intent(Intent.ACTION_SEND)).create().get();
        assertTrue(shadowOf(bare).getNextStartedActivity().getLongExtra(timestamp, -1) >= before);

        // The forwarded Intent is replayed into MainActivity to see that it acts on the shared
        // text.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = controller.get();
        RecyclerView results = main.findViewById(R.id.metathoraxeszincite);
        View progress = main.findViewById(R.id.civviesblunter);
        // The progress view going GONE marks the search as done; only then is the result count
        // read.
        TestSite.waitFor(() -> progress.getVisibility() == View.GONE);
        // The shared text "evening" matches exactly one item of the site's content.
        assertEquals(1, results.getAdapter().getItemCount());
        controller.destroy();
    }
}
