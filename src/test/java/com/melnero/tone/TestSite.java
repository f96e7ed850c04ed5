package com.melnero.tone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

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
        for (File f : EXAMPLE.listFiles()) {
            Files.copy(f.toPath(), new File(folder, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return StandInSite.start(folder, 8765);
    }

    /** Adds an mp3 to the folder under a new base name. */
    static void addMp3(File folder, String baseName) throws IOException {
        Files.copy(new File(EXAMPLE, MP3).toPath(), new File(folder, baseName + ".mp3").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Adds a small m4a (AAC frames of silence in an MP4 container) under a base name. */
    static void addM4a(File folder, String baseName) throws IOException {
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

    /**
     * Robolectric creates the manifest's content providers only when first asked, where a device
     * creates them at start; Picasso's provider must exist before the first row is shown.
     */
    static void startProviders() {
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.melnero.tone.com.squareup.picasso").close();
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
