/*
 * Helpers shared by the app tests. start copies the example folder into a test folder and serves
 * it through StandInSite on port 8765, and addMp3 or addM4a add media items. startApp and search
 * open MainActivity and run a search, waitFor and waitWithClock drive the main looper until a
 * condition holds, and row lays a list out. runService, broadcasts, code and count run the
 * download service and read its local broadcasts. Tests must stop the returned site and destroy
 * started activities themselves.
 */
package com.melnero.tone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import site.StandInSite;

/**
 * The stand-in site on a test folder: the example folder's config and media, plus what a test adds.
 */
final class TestSite {
    static final File EXAMPLE = new File("site");
    static final String MP3 = "Artist One - Morning Tone.mp3";

    private TestSite() {
    }

    /** A copy of the example folder served on port 8765. */
    static StandInSite start(File folder) throws IOException {
        // Only the direct children of the example folder are copied, replacing any earlier copy of
        // the same name.
        for (File f : EXAMPLE.listFiles()) {
            Files.copy(f.toPath(), new File(folder, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return StandInSite.start(folder, 8765);
    }

    /** Adds an mp3 to the folder under a new base name. */
    static void addMp3(File folder, String baseName) throws IOException {
        // Every added mp3 has the example's content; only the base name, and so the item id,
        // differs.
        Files.copy(new File(EXAMPLE, MP3).toPath(), new File(folder, baseName + ".mp3").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Adds a small m4a (AAC frames of silence in an MP4 container) under a base name. */
    static void addM4a(File folder, String baseName) throws IOException {
        // adts holds 20 frames of 16 bytes each. Every frame begins with the same 7 header bytes
        // and is zero after them.
        byte[] adts = new byte[20 * 16];
        for (int i = 0; i < adts.length; i += 16) {
            System.arraycopy(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, 0x02, 0x1F, (byte) 0xFC}, 0, adts, i, 7);
        }
        Movie movie = new Movie();
        movie.addTrack(new AACTrackImpl(new MemoryDataSourceImpl(adts)));
        try (FileOutputStream out = new FileOutputStream(new File(folder, baseName + ".m4a"))) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
    }

    /** The site's item id of a base name: the first 11 hex digits of its SHA-1. */
    static String idOf(String baseName) throws Exception {
        byte[] d = java.security.MessageDigest.getInstance("SHA-1").digest(baseName.getBytes("UTF-8"));
        // %040x pads the number to 40 hex digits, so a digest starting with zero bytes keeps its
        // leading zeros before the first 11 digits are taken.
        return String.format("%040x", new java.math.BigInteger(1, d)).substring(0, 11);
    }

    /**
     * Robolectric creates the manifest's content providers only when first asked, where a device
     * creates them at start; Picasso's provider must exist before the first row is shown.
     */
    static void startProviders() {
        // Acquiring a client creates the provider, and it is closed at once because only the
        // creation matters.
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.melnero.tone.com.squareup.picasso").close();
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // idle runs what is already due on the main looper without moving its clock, and the
            // real 20 ms sleep lets background work such as network requests progress between
            // checks.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The 20 second limit is wall-clock time, checked only after the condition failed, so
            // a condition that holds late is still accepted.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** waitFor with the app's clock running (50 ms a round), so delayed messages such as Picasso's batched results arrive. */
    static void waitWithClock(final Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            // Each round advances the looper's clock by 50 ms before checking, so work delayed by
            // that clock also runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        });
    }

    /**
     * MainActivity with the storage permission and downloads going to dir, started once its config
     * fetch stored the slots. Destroy it in @After: its receiver is on a process-wide manager.
     */
    static ActivityController<MainActivity> startApp(File dir) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The storage path is set before the activity is built, so downloads go to dir from the
        // start.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(StringResources.get(app, R.string.enthronesunsew), dir.getPath()).commit();
        startProviders();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Returns only after the pectaseunquote key exists in the default preferences.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).contains(StringResources.get(app, R.string.pectaseunquote)));
        return controller;
    }

    /** Searches for query and returns the result list once it has rows. */
    static RecyclerView search(MainActivity activity, String query) throws Exception {
        activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        final RecyclerView results = activity.findViewById(R.id.metathoraxeszincite);
        waitFor(() -> results.getAdapter().getItemCount() > 0);
        return results;
    }

    /** The laid-out view of a list's row. */
    static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        // A 100000 pixel height lets every row of a short list be laid out; a row outside the
        // laid-out area has no view holder, and the call below would then throw.
        list.layout(0, 0, 1080, 100000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Runs the next service intent the app started, on service (a new one when null), as the system would. */
    static ServiceController<Caboodlestechnical> runService(ServiceController<Caboodlestechnical> service) {
        // Takes the oldest started service intent not yet taken, so each call handles one start
        // request.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service == null) {
            // A new service is created and given start id 1; on later calls an existing service
            // gets its next intent with start id 2.
            return Robolectric.buildService(Caboodlestechnical.class, intent).create().startCommand(0, 1);
        }
        return service.withIntent(intent).startCommand(0, 2);
    }

    /** The download broadcasts the app sends from now on, as they reach the main thread. */
    static List<Intent> broadcasts() {
        final Context app = RuntimeEnvironment.getApplication();
        // The list keeps growing as broadcasts arrive, so a test reads it again after waiting.
        final List<Intent> sent = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter(StringResources.get(app, R.string.bonefishingspissoirs)));
        return sent;
    }

    /** The action code of a download broadcast. */
    static int code(Intent intent) {
        // Returns 0 when the broadcast has no action code.
        return intent.getIntExtra(StringResources.get(RuntimeEnvironment.getApplication(), R.string.hemispheresmotoneuronal), 0);
    }

    /** How many of the broadcasts have the code. */
    static long count(List<Intent> sent, int code) {
        return sent.stream().filter(i -> code(i) == code).count();
    }
}
