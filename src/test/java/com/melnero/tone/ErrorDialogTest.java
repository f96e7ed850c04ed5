package com.melnero.tone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import site.StandInSite;

@RunWith(RobolectricTestRunner.class)
public class ErrorDialogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();
    private StandInSite site;
    private ActivityController<MainActivity> app;

    @After
    public void tearDown() {
        app.destroy();
        site.stop();
        SlotManager.reset(ctx);
        Constants.adsBlocked = false;
    }

    /** An m4a of an item the site has only as mp3 ends in the error notification; its dialog shows the message and finishes on dismissal. */
    @Test
    public void failedDownloadOpensErrorDialog() throws Exception {
        site = TestSite.start(tmp.newFolder());
        app = TestSite.startApp(tmp.newFolder());
        RecyclerView results = TestSite.search(app.get(), "morning");
        List<Intent> sent = TestSite.broadcasts();
        TestSite.row(results, 0).findViewById(R.id.likelyjewelry).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        TestSite.runService(null);
        TestSite.waitFor(() -> TestSite.count(sent, 7) > 0);
        CaptivePortalProbe row = ((ToneListFragment.ItemAdapter) results.getAdapter()).getItem(0);
        assertFalse(row.isPending || row.isHidden || row.isSecure);
        Notification error = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(row.nonce);
        error.contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Parasitismchemotherapy activity = Robolectric.buildActivity(Parasitismchemotherapy.class, tap).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith(StringResources.get(ctx, R.string.frowsierinterprovincial)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSite.waitFor(activity::isFinishing);
    }
}
