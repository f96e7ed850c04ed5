/*
 * Robolectric tests of audio downloads built on DownloadTestBase, which starts the site, the app
 * and a search. Each test adds media to the site folder, clicks or long-clicks a row's download
 * button, runs the download service through TestSite.runService and waits, with the clock
 * advancing, until a broadcast code arrives. It then checks the file in dir and its tags read with
 * jaudiotagger, the row and list state, the stored partial, the slot counters in preferences or
 * the error notification.
 */
package com.melnero.tone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioDownloadTest extends DownloadTestBase {
    private Tag tag(String suffix) throws Exception {
        // Exactly one file must be in dir, so a leftover partial or a second copy fails here; the
        // suffix tells an mp3 from an m4a.
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(suffix));
        return AudioFileIO.read(files[0]).getTag();
    }

    /** The audio button of a row gives a tagged mp3 in the storage dir, a record and "finished" in both lists. */
    @Test
    public void audioButtonDownloadsTaggedMp3() throws Exception {
        // The file name holds the "Artist - Title" text whose split is expected in the tags, with
        // the album equal to the artist.
        TestSite.addMp3(folder, "Band Four - Day Song");
        start("day song");
        TestSite.row(results, 0).findViewById(R.id.likelyjewelry).performClick();
        TestSite.runService(null);
        // Tags and flags are only checked once a broadcast with code 14 has been recorded.
        TestSite.waitWithClock(() -> got(14));
        Tag tag = tag(".mp3");
        assertEquals("Day Song", tag.getFirst(FieldKey.TITLE));
        assertEquals("Band Four", tag.getFirst(FieldKey.ARTIST));
        assertEquals("Band Four", tag.getFirst(FieldKey.ALBUM));
        // Both the results row and the downloads-list entry found by the row's listId must show
        // the finished state, the entry at 100 percent with a bitrate.
        StreamItem row = ((ToneListFragment.ItemAdapter) results.getAdapter()).getItem(0);
        assertTrue(row.audioDone);
        assertTrue(DownloadManager.getInstance(ctx).getFinishedFlags(row.videoId)[0]);
        StreamItem entry = ((DownloadListFragment.DownloadAdapter) downloads.getAdapter()).findById(row.listId);
        assertEquals(100, entry.audioProgress);
        assertTrue(entry.bitrate > 0);
    }

    /** The long-press menu's first format gives an m4a tagged through Mp4TagWriter. */
    @Test
    public void firstMenuFormatGivesTaggedM4a() throws Exception {
        TestSite.addM4a(folder, "Band Five - Night Song");
        start("night song");
        // Item 0 of the long-press dialog's list is the first format offered.
        TestSite.row(results, 0).findViewById(R.id.likelyjewelry).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        TestSite.runService(null);
        // Polls the tag itself, counting a read that throws as not ready yet, so a file still
        // being written does not end the wait.
        TestSite.waitWithClock(() -> {
            try {
                return "Night Song".equals(tag(".m4a").getFirst(FieldKey.TITLE));
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("Band Five", tag(".m4a").getFirst(FieldKey.ARTIST));
        assertEquals("Band Five", tag(".m4a").getFirst(FieldKey.ALBUM));
    }

    /** A format chosen in the long-press menu holds after a preview cached the stream of another format. */
    @Test
    public void menuFormatHoldsAfterPreview() throws Exception {
        // Every stream reports a 10000 ms length so the preview can start in the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        TestSite.addMp3(folder, "Band Six - Dusk Song");
        TestSite.addM4a(folder, "Band Six - Dusk Song");
        start("dusk song");
        StreamItem row = ((ToneListFragment.ItemAdapter) results.getAdapter()).getItem(0);
        // Starting the preview first caches a stream of another format; the download must still
        // follow the menu's choice.
        TestSite.row(results, 0).findViewById(R.id.ursainterspersing).performClick();
        TestSite.waitFor(() -> row.isPlaying);
        TestSite.row(results, 0).findViewById(R.id.likelyjewelry).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        TestSite.runService(null);
        // First the audio flag, then an m4a file carrying the title must appear.
        TestSite.waitWithClock(() -> DownloadManager.getInstance(ctx).getFinishedFlags(row.videoId)[0]);
        TestSite.waitWithClock(() -> {
            try {
                return "Dusk Song".equals(tag(".m4a").getFirst(FieldKey.TITLE));
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** A saved partial is resumed with a Range request and appended to: the file is whole when "finished" arrives (before tagging). */
    @Test
    public void partialIsResumed() throws Exception {
        start("morning");
        // The first 1000 bytes of the site's mp3 become the partial, and the record gives the full
        // length, 1000 bytes done and the remote URL to resume from.
        byte[] source = Files.readAllBytes(new File(folder, TestSite.MP3).toPath());
        File part = new File(dir, "part.mp3");
        Files.write(part.toPath(), Arrays.copyOf(source, 1000));
        StreamItem row = ((ToneListFragment.ItemAdapter) results.getAdapter()).getItem(0);
        DownloadManager.getInstance(ctx).savePartial(row.videoId, part.getPath(), row.title, 1, source.length, 1000,
                "http://localhost:8765/media/Artist%20One%20-%20Morning%20Tone.mp3", null);
        // A one-element array lets the anonymous receiver hand out the bytes; only the first code
        // 5 broadcast is captured.
        final byte[][] finished = new byte[1][];
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reading the file at the moment code 5 arrives pins its bytes before later steps
                // change it; a read error stores an empty array so the comparison fails instead of
                // the test hanging.
                if (TestSite.code(intent) == 5 && finished[0] == null) {
                    try {
                        finished[0] = Files.readAllBytes(part.toPath());
                    } catch (IOException e) {
                        finished[0] = new byte[0];
                    }
                }
            }
        }, new IntentFilter(StringResources.get(ctx, R.string.bonefishingspissoirs)));
        TestSite.row(results, 0).findViewById(R.id.likelyjewelry).performClick();
        TestSite.runService(null);
        TestSite.waitWithClock(() -> got(14));
        // Equal bytes show the missing rest was appended to the 1000 saved bytes rather than the
        // download restarting, and the partial's file is the only one left.
        assertArrayEquals(source, finished[0]);
        assertEquals(1, dir.list().length);
        // The partial record is removed once the download is whole.
        assertNull(DownloadManager.getInstance(ctx).findPartial(row.videoId, 1));
    }

    /** The failing slot before the working one is counted per slot; the next config fetch reports and resets the counters. */
    @Test
    public void slotCountersAreKeptAndReported() throws Exception {
        start("morning");
        TestSite.row(results, 0).findViewById(R.id.likelyjewelry).performClick();
        TestSite.runService(null);
        TestSite.waitWithClock(() -> got(14));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Counter keys are these resource strings with the slot index appended, as in ok + 1.
        String ok = StringResources.get(ctx, R.string.shadermenseful), step = StringResources.get(ctx, R.string.exothermicitytherefore);
        // Expected: one count on ok for slot 1 and one on step for slot 0, the other two 0.
        assertEquals(Arrays.asList(0, 1, 1, 0), Arrays.asList(prefs.getInt(ok + 0, 0), prefs.getInt(ok + 1, 0),
                prefs.getInt(step + 0, 0), prefs.getInt(step + 1, 0)));
        // Removing this stored key before the restart is followed by a new config request from the
        // restarted app, which the test waits for.
        prefs.edit().remove(StringResources.get(ctx, R.string.labiallychlorides)).commit();
        site.lastConfigRequest = null;
        app.destroy();
        app = TestSite.startApp(dir);
        TestSite.waitFor(() -> site.lastConfigRequest != null);
        // The report lists all four counters as name:value pairs each followed by a comma, zeros
        // included; its form field name is the step resource string.
        assertEquals("ok0:0,ok1:1,step0:1,step1:0,", site.lastConfigRequest.get(step));
        // After reporting, the two non-zero counters read 0 again.
        assertEquals(0, prefs.getInt(ok + 1, 0) + prefs.getInt(step + 0, 0));
    }

    /** An m4a of an item the site has only as mp3 ends in the error notification; its dialog shows the message and finishes on dismissal. */
    @Test
    public void failedDownloadOpensErrorDialog() throws Exception {
        // The site holds only its default mp3 here, so the format picked from the menu cannot be
        // served.
        start("morning");
        TestSite.row(results, 0).findViewById(R.id.likelyjewelry).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        TestSite.runService(null);
        // Code 7 is awaited without advancing the clock; the row must then be neither queued,
        // downloading nor done.
        TestSite.waitFor(() -> got(7));
        StreamItem row = ((ToneListFragment.ItemAdapter) results.getAdapter()).getItem(0);
        assertFalse(row.audioQueued || row.audioDownloading || row.audioDone);
        // The error notification is posted under the row's listId.
        Notification error = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(row.listId);
        // Sending its content intent starts an activity, which the test then builds from that same
        // Intent.
        error.contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Parasitismchemotherapy activity = Robolectric.buildActivity(Parasitismchemotherapy.class, tap).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message is passed as the assertion text so a failure shows what was displayed.
        assertTrue(message, message.startsWith(StringResources.get(ctx, R.string.frowsierinterprovincial)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSite.waitFor(activity::isFinishing);
    }
}
