/*
 * Holds the fixture the download tests share: setUp makes two temporary folders and starts the
 * site on the first, start launches the app saving into the second, runs a search and begins
 * recording broadcasts, and tearDown destroys the app, stops the site and resets static state.
 */
package com.melnero.tone;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import site.StandInSite;

/**
 * The started app of the download tests: the site on a test folder, downloads going to dir, a
 * search done and the download broadcasts recorded.
 */
abstract class DownloadTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    final Context ctx = RuntimeEnvironment.getApplication();
    StandInSite site;
    File folder, dir;
    ActivityController<MainActivity> app;
    RecyclerView results, downloads;
    List<Intent> sent;

    @Before
    public void setUp() throws Exception {
        folder = tmp.newFolder();
        dir = tmp.newFolder();
        site = TestSite.start(folder);
    }

    @After
    public void tearDown() {
        // app is set only by start, so every subclass test must call start before it ends or this
        // line throws.
        app.destroy();
        site.stop();
        SlotManager.reset(ctx);
        Constants.adsBlocked = false;
    }

    void start(String query) throws Exception {
        app = TestSite.startApp(dir);
        results = TestSite.search(app.get(), query);
        downloads = app.get().findViewById(R.id.reboilingheterotrophies);
        sent = TestSite.broadcasts();
    }

    boolean got(int code) {
        // True once at least one recorded broadcast carries the given code.
        return TestSite.count(sent, code) > 0;
    }
}
