package com.melnero.tone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class VideoDownloadTest extends DownloadTestBase {
    private StreamItem item(int position) {
        return ((ToneListFragment.ItemAdapter) results.getAdapter()).getItem(position);
    }

    private StreamItem entry(int listId) {
        return ((DownloadListFragment.DownloadAdapter) downloads.getAdapter()).findById(listId);
    }

    /** The video button gives the site's mp4 in the storage dir, a video record and "finished" in both lists. */
    @Test
    public void videoButtonDownloadsMp4() throws Exception {
        start("morning");
        TestSite.row(results, 0).findViewById(R.id.stabilitystouts).performClick();
        TestSite.runService(null);
        StreamItem row = item(0);
        TestSite.waitFor(() -> DownloadManager.getInstance(ctx).getFinishedFlags(row.videoId)[1]);
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertEquals(files[0].getPath(), DownloadManager.getInstance(ctx).getFinishedPaths(row.videoId)[1]);
        assertTrue(files[0].getName().endsWith(".mp4"));
        assertArrayEquals(Files.readAllBytes(new File(folder, "Artist One - Morning Tone.mp4").toPath()), Files.readAllBytes(files[0].toPath()));
        assertTrue(row.videoDone);
        assertEquals(100, entry(-row.listId).audioProgress);
        assertTrue(entry(-row.listId).videoDone);
    }

    /** Cancelling running downloads (audio from the row, video from the downloads list) leaves no file, notification or entry and an idle row. */
    @Test
    public void cancelRunningDownloads() throws Exception {
        site.hold = new CountDownLatch(1);
        start("morning");
        TestSite.row(results, 0).findViewById(R.id.likelyjewelry).performClick();
        ServiceController<Caboodlestechnical> service = TestSite.runService(null);
        TestSite.row(results, 0).findViewById(R.id.stabilitystouts).performClick();
        TestSite.runService(service);
        TestSite.waitFor(() -> TestSite.count(sent, 3) > 0 && TestSite.count(sent, 4) > 0);
        assertEquals(2, dir.list().length);
        StreamItem row = item(0);
        TestSite.row(results, 0).findViewById(R.id.reposefulhamstringing).performClick();
        TestSite.runService(service);
        int position = 0;
        while (((DownloadListFragment.DownloadAdapter) downloads.getAdapter()).getItem(position).listId != -row.listId) {
            position++;
        }
        TestSite.row(downloads, position).findViewById(R.id.comatesdhurna).performClick();
        TestSite.runService(service);
        site.hold.countDown();
        TestSite.waitFor(() -> dir.list().length == 0 && TestSite.count(sent, 9) == 2 && TestSite.count(sent, 10) == 2);
        assertTrue(shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        assertNull(entry(row.listId));
        assertNull(entry(-row.listId));
        assertFalse(row.audioQueued || row.audioDownloading || row.audioDone || row.videoQueued || row.videoDownloading || row.videoDone);
        assertEquals(0, row.audioProgress + row.videoProgress);
    }

    /** A service that is destroyed cancels its running download: no file is left. */
    @Test
    public void destroyedServiceCancelsItsDownloads() throws Exception {
        site.hold = new CountDownLatch(1);
        start("morning");
        TestSite.row(results, 0).findViewById(R.id.likelyjewelry).performClick();
        ServiceController<Caboodlestechnical> service = TestSite.runService(null);
        TestSite.waitFor(() -> TestSite.count(sent, 3) > 0);
        service.destroy();
        site.hold.countDown();
        TestSite.waitFor(() -> dir.list().length == 0 && TestSite.count(sent, 9) == 2);
    }

    /** A fifth download waits in the service's queue (four threads); cancelling it there means it never runs. */
    @Test
    public void cancelWaitingDownload() throws Exception {
        for (String name : new String[]{"Sky", "Sea", "Sun"}) {
            TestSite.addMp3(folder, "Band Six - " + name + " Tone");
        }
        site.hold = new CountDownLatch(1);
        start("tone");
        ServiceController<Caboodlestechnical> service = null;
        for (int i = 0; i < 5; i++) {
            TestSite.row(results, i).findViewById(R.id.likelyjewelry).performClick();
            service = TestSite.runService(service);
        }
        TestSite.waitFor(() -> TestSite.count(sent, 3) >= 4);
        StreamItem waiting = item(4);
        assertTrue(waiting.audioQueued);
        TestSite.row(results, 4).findViewById(R.id.reposefulhamstringing).performClick();
        TestSite.runService(service);
        site.hold.countDown();
        TestSite.waitWithClock(() -> TestSite.count(sent, 14) == 4);
        assertEquals(4, dir.list().length);
        assertEquals(1, TestSite.count(sent, 9));
        String key = StringResources.get(ctx, R.string.scurfsenriching);
        assertTrue(sent.stream().noneMatch(i -> TestSite.code(i) == 11 && ((StreamItem) i.getSerializableExtra(key)).listId == waiting.listId));
        assertFalse(waiting.audioQueued);
        assertNull(entry(waiting.listId));
        assertFalse(DownloadManager.getInstance(ctx).getFinishedFlags(waiting.videoId)[0]);
    }
}
