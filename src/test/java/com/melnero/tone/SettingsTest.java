/*
 * Tests the Giftchumminesses preference activity: opening it from MainActivity's menu, its
 * category layout and the checkbox that sets Constants.seekBarEnabled. It also covers hiding the
 * video button, exporting and importing preferences, choosing a storage path and the theme choice
 * that restarts both activities. Rows are clicked through the root PreferenceScreen at flat
 * adapter positions, and click and clickDialog each give the main looper a pass afterwards.
 * Assertions read the default shared preferences and the static Constants flags, which tearDown
 * restores.
 */
package com.melnero.tone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import site.StandInSite;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The application's default preferences, which the settings screen writes and the app reads.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private StandInSite site;

    @After
    public void tearDown() {
        // Restores the static display flags and the theme that the tests change, so later tests
        // start from the defaults.
        Constants.seekBarEnabled = Constants.artworkEnabled = Constants.secondaryFormatEnabled = true;
        Constants.theme = 0;
        if (site != null) {
            site.stop();
        }
    }

    /** Clicks the screen's row at a position (3 storage, 5 progress bar, 10 export, 11 import). */
    private static void click(Giftchumminesses s, int position) throws Exception {
        // Positions count rows of the flattened root adapter, where each category header takes a
        // position. With counts 1, 6 and 6 the rows sit at 1, 3 to 8 and 10 to 15.
        s.getPreferenceScreen().onItemClick(s.getListView(), null, position, position);
        TestSite.waitFor(() -> true);
    }

    private static void clickDialog(int button) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        TestSite.waitFor(() -> true);
    }

    @Test
    public void menuOpensScreenAndToggleSetsFlag() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // Settings is expected to be the last menu item.
        MenuItem settings = menu.getItem(menu.size() - 1);
        assertEquals("Settings", settings.getTitle().toString());
        assertTrue(main.onOptionsItemSelected(settings));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Giftchumminesses.class.getName(), started.getComponent().getClassName());
        Giftchumminesses s = Robolectric.buildActivity(Giftchumminesses.class, started).setup().get();
        PreferenceScreen root = s.getPreferenceScreen();
        String[] titles = {"General", "Display", "Advanced"};
        int[] counts = {1, 6, 6};
        assertEquals(3, root.getPreferenceCount());
        for (int i = 0; i < 3; i++) {
            PreferenceCategory c = (PreferenceCategory) root.getPreference(i);
            assertEquals(titles[i], c.getTitle().toString());
            assertEquals(counts[i], c.getPreferenceCount());
        }
        // Position 5 is the third row of Display, one of the positions the flat layout gives.
        CheckBoxPreference thick = (CheckBoxPreference) root.getRootAdapter().getItem(5);
        assertTrue(thick.isChecked());
        click(s, 5);
        // One click both stores false under the checkbox's key and updates the static flag, so the
        // change is visible without a restart.
        assertFalse(prefs.getBoolean(thick.getKey(), true));
        assertFalse(Constants.seekBarEnabled);
    }

    /** "Video downloads" unticked in More options: the rows of a later search have no video button. */
    @Test
    public void videoDownloadsOffHidesVideoButton() throws Exception {
        site = TestSite.start(tmp.newFolder());
        // Position 8 is the last Display row, whose dialog is picked at list position 0 to turn
        // video downloads off before the app starts.
        click(Robolectric.buildActivity(Giftchumminesses.class).setup().get(), 8);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // A separate folder is used for downloads, so the app's files do not mix with the site's
        // folder.
        RecyclerView results = TestSite.search(TestSite.startApp(tmp.newFolder()).get(), "morning");
        assertEquals(View.GONE, TestSite.row(results, 0).findViewById(R.id.stabilitystouts).getVisibility());
    }

    @Test
    public void exportImportRoundTrip() throws Exception {
        Giftchumminesses s = Robolectric.buildActivity(Giftchumminesses.class).setup().get();
        prefs.edit().putBoolean("cover_art", false).commit();
        // Export writes the preferences file at AppUtils.getPreferencesFilePath; the value being
        // checked is cover_art false.
        click(s, 10);
        assertTrue(new File(AppUtils.getPreferencesFilePath(s)).isFile());
        prefs.edit().putBoolean("cover_art", true).putString("storage_path", "/x").commit();
        // Import brings back cover_art false, drops storage_path because the export did not hold
        // it, and updates the static artwork flag.
        click(s, 11);
        assertFalse(prefs.getBoolean("cover_art", true));
        assertFalse(prefs.contains("storage_path"));
        assertFalse(Constants.artworkEnabled);
        prefs.edit().putBoolean("cover_art", true).commit();
        click(s, 10);
        // A second export, made while the file exists, asks for confirmation, and the positive
        // button overwrites the file with cover_art true.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        prefs.edit().putBoolean("cover_art", false).commit();
        click(s, 11);
        assertTrue(prefs.getBoolean("cover_art", false));
    }

    @Test
    public void invalidStoragePathKeepsOldOne() throws Exception {
        Giftchumminesses s = Robolectric.buildActivity(Giftchumminesses.class).setup().get();
        String old = AppUtils.getStoragePath(s);
        // Picking a plain file is rejected with a dialog, and the stored path stays unchanged.
        s.onActivityResult(0, Activity.RESULT_OK, picked(tmp.newFile()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(old, AppUtils.getStoragePath(s));
        File inApp = new File(s.getExternalFilesDir(null), "music");
        // A directory under the app's external files folder is accepted. It is stored under the
        // enthronesunsew key and shown as the row's summary with an icon.
        s.onActivityResult(0, Activity.RESULT_OK, picked(inApp));
        assertEquals(inApp.getPath(), prefs.getString(s.getString(R.string.enthronesunsew), null));
        Preference path = (Preference) s.getPreferenceScreen().getRootAdapter().getItem(3);
        assertEquals(inApp.getPath(), path.getSummary());
        assertNotNull(path.getIcon());
        click(s, 3);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Reopening the picker from row 3 passes the current path as its start path.
        assertEquals(inApp.getPath(), shadowOf(s).getNextStartedActivity().getStringExtra("nononsense.intent.START_PATH"));
    }

    /** The picker's answer: a content URI of its file provider. */
    private static Intent picked(File f) {
        // Appends the absolute path to the provider's root path, as the picker's file provider
        // returns it.
        return new Intent().setData(Uri.parse("content://com.melnero.tone.provider/root" + f.getPath()));
    }

    @Test
    public void themeChoiceRestartsKeepingScrollAndMainOnce() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity before = main.get();
        ActivityController<Giftchumminesses> c = Robolectric.buildActivity(Giftchumminesses.class).setup();
        Giftchumminesses s = c.get();
        // Clicks theme row 1, which finishes the settings screen, stores theme 1 and starts it
        // again with a "url" extra.
        new ThemeListAdapter(s).getView(1, null, new ListView(s)).performClick();
        assertTrue(s.isFinishing());
        assertEquals(1, Constants.theme);
        assertEquals(1, prefs.getInt("theme", 0));
        Intent restart = shadowOf(s).getNextStartedActivity();
        assertNotNull(restart.getParcelableExtra("url"));
        Robolectric.buildActivity(Giftchumminesses.class, restart).setup();
        c.pause();
        // Pausing and resuming MainActivity recreates it once because of the theme change, and it
        // then removes the settings_changed preference.
        main.pause().resume();
        TestSite.waitFor(() -> true);
        assertNotSame(before, main.get());
        assertFalse(prefs.contains("settings_changed"));
    }
}
