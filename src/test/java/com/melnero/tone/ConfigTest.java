/*
 * Robolectric tests of the config fetch that MainActivity starts on creation, against a
 * StandInSite whose answer can be replaced by a config.json written into its folder. They check
 * the form the app posts, that slot counters are reported and reset, the stored slots and app
 * list, reuse of the day's stored config keyed by config_time, dialogs for optional and required
 * versions, and a normal start when no site runs. Static state in Constants and SlotManager is put
 * back after every test.
 */
package com.melnero.tone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import site.StandInSite;

/** The remote config fetched at start. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInSite site;
    /**
     * Default preferences of the Robolectric application, the same store the activities built in
     * each test read and write.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        // siteDownStartsNormally never starts a site, so site can be null here.
        if (site != null) {
            site.stop();
        }
        // Static flags outlive a test, so they are reset before the next one runs.
        Constants.adsBlocked = false;
        SlotManager.reset(null);
    }

    /** Runs a fetch as MainActivity does and returns what its FetchListener got. */
    private static Object[] fetch(MainActivity main) throws Exception {
        // A one-element array lets the anonymous listener hand out what onResult received.
        final Object[] result = new Object[1];
        new ConfigFetchTask(main, new FetchListener() {
            public void onResult(Object r) {
                result[0] = r;
            }

            public void onComplete() {
            }
        }).execute().get(20, TimeUnit.SECONDS);
        TestSite.waitFor(() -> true);
        return result;
    }

    @Test
    public void startFetchesStoresSlotsResetsCountersAndCaches() throws Exception {
        site = TestSite.start(tmp.getRoot());
        // Seeds stale slots and non-zero counters, ok0 = 3 and step1 = 2, to see them reported and
        // cleared.
        prefs.edit().putStringSet("slots", new HashSet<>(Arrays.asList("x0", "x1"))).putInt("ok0", 3).putInt("step1", 2).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // config_time appearing marks the start-up fetch as finished.
        TestSite.waitFor(() -> prefs.contains("config_time"));
        Map<String, String> form = site.lastConfigRequest;
        // Five form fields joined with spaces: type 1, the package, version 118 and build release
        // of this build, and the default Locale's language.
        assertEquals("1 com.melnero.tone 118 release " + Locale.getDefault().getLanguage(), form.get("type") + " "
                + form.get("package") + " " + form.get("version") + " " + form.get("build") + " " + form.get("lang"));
        // All four counters are sent, zeros included, in a fixed order.
        assertEquals("ok0:3,ok1:0,step0:0,step1:2,", form.get("step"));
        assertEquals(0, prefs.getInt("ok0", -1) + prefs.getInt("step1", -1));
        // The two slots from the site's answer replace the seeded x0 and x1.
        assertArrayEquals(new String[]{"http://localhost:8765/convert/down?v=%s&f=%d", "http://localhost:8765/convert/ok?v=%s&f=%d"},
                SlotManager.getSlots(main));
        assertEquals("com.example.player,", prefs.getString("apps", null));
        assertNull(main.getSupportActionBar().getSubtitle());
        site.lastConfigRequest = null;
        // A second fetch on the same day sends no request, the stored config being used instead.
        fetch(main);
        assertNull(site.lastConfigRequest);
    }

    @Test
    public void newerVersionAndActionOneDialogUntilNever() throws Exception {
        site = TestSite.start(tmp.getRoot());
        // Replaces the site's answer with version 119, not required, plus a message with id 7, a
        // title, a text and three button labels; ${base} is expected to become the site's address.
        Files.write(new File(tmp.getRoot(), "config.json").toPath(), ("{\"type\":1,\"error\":0,\"version\":119,\"required\":false,"
                + "\"url\":\"${base}/new\",\"notes\":\"\",\"id\":7,\"title\":\"T\",\"message\":\"M\",\"open\":\"Open\","
                + "\"later\":\"Later\",\"never\":\"Never\"}").getBytes(StandardCharsets.UTF_8));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSite.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("A newer version is available", main.getSupportActionBar().getSubtitle());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button opens the url, checked through the next started activity's data.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSite.waitFor(() -> true);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals("http://localhost:8765/new", view.getDataString());
        // Opening does not silence the message: the next fetch shows the dialog again.
        fetch(main);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSite.waitFor(() -> true);
        // Counting shown dialogs around one more fetch shows the negative button stopped this
        // message for later fetches.
        int shown = ShadowDialog.getShownDialogs().size();
        fetch(main);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    /** A required update is prompted once on every start: from the fetch, from the day's cache, and from both on a new day. */
    @Test
    public void requiredUpdatePromptsOnEveryStart() throws Exception {
        site = TestSite.start(tmp.getRoot());
        // Version 120 marked required, without the message fields of the other test.
        Files.write(new File(tmp.getRoot(), "config.json").toPath(), ("{\"type\":0,\"version\":120,\"required\":true,"
                + "\"url\":\"${base}/results\",\"notes\":\"\"}").getBytes(StandardCharsets.UTF_8));
        Robolectric.buildActivity(MainActivity.class).setup();
        // First start: the prompt comes from the fetch.
        TestSite.waitFor(() -> ShadowDialog.getShownDialogs().size() == 1);
        // Second start on the same day: subtitle and a second prompt are there without any wait,
        // so they come from the stored config during setup.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("A newer version is available", second.getSupportActionBar().getSubtitle());
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        // Dropping config_time makes the next start fetch again, as on a new day.
        prefs.edit().remove("config_time").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSite.waitFor(() -> prefs.contains("config_time"));
        // Exactly one more prompt: the fetch and the stored config together still give one per
        // start.
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void siteDownStartsNormally() throws Exception {
        // No site is started, so the fetch gets no answer.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(fetch(main)[0]);
        assertFalse(main.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        // Nothing is stored under config when the fetch fails.
        assertFalse(prefs.contains("config"));
    }
}
