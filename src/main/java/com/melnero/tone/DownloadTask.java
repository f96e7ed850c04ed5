/*
 * Downloads one stream item's audio or video to a local file and reports each stage through a
 * notification and a local broadcast. run() first calls downloadFile(), which either resumes a
 * saved partial file the server still accepts or resolves a fresh URL, follows redirects, and
 * copies the response into the file while checking for cancellation. Errors other than
 * interruption keep the bytes written so far as a partial record for a later resume. After a
 * successful download, audio files get tags and optional artwork loaded through Picasso, video
 * files only get a media scan. cancel() and isCancelled() share workerThread and cancelled under a
 * lock on the single RequestManager instance.
 */
package com.melnero.tone;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.apache.commons.lang3.StringUtils;
import org.jaudiotagger.tag.images.ArtworkFactory;

/**
 * Runnable for a single download attempt. The fields below hold the transfer state that
 * downloadFile, the progress reports and the notification helpers share. Broadcast codes come in
 * audio/video pairs: started 1/2, progress 3/4, finished 5/6, error 7/8, cancelled 9/10 and
 * waiting 11/12. Tag writing uses 14.
 */
public class DownloadTask implements Runnable {
    /**
     * Mutated during the download (format, streamUrl, baseUrl, paths, totalSize, httpConnection)
     * and sent whole as a broadcast extra, so receivers see its latest state.
     */
    public final StreamItem item;

    /**
     * Chooses the audio or video branch, the sign of the notification id and which code of each
     * broadcast pair is sent.
     */
    public final boolean isAudio;
    private final Context context;
    private final NotificationManagerCompat notificationManager;

    /**
     * Shared by every task. Its monitor guards workerThread and cancelled, and a finished task
     * removes itself from it.
     */
    private static final RequestManager requestManager = RequestManager.getInstance();
    /**
     * Built at the start of run() and used by downloadFile and updateProgress, so it is null until
     * run() starts.
     */
    DecimalFormat sizeFormat;
    /**
     * Progress is bytesDownloaded * 100 / totalBytes. For example, 1,000,000 of 4,000,000 bytes
     * gives 25.
     */
    long bytesDownloaded;
    long totalBytes;
    /**
     * Empty or null means no usable URL is known yet, so downloadFile resolves one.
     */
    String downloadUrl;
    private File outputFile;

    private final Caboodlestechnical service;
    /**
     * Holds a strong reference to each pending Picasso target until its callback runs. Picasso
     * keeps only a weak reference to a Target, so without this list the anonymous target could be
     * collected before the bitmap arrives.
     */
    private final ArrayList<com.squareup.picasso.Target> pendingTargets = new ArrayList<>();
    OutputStream outputStream = null;
    /**
     * The thread currently inside run(), or null before it starts and after it ends. Guarded by
     * requestManager.
     */
    private Thread workerThread;
    /**
     * Set by showError. The transfer loop checks it after every read and aborts with an exception
     * once it is true.
     */
    boolean failed = false;
    private boolean cancelled = false;
    public final int taskId;

    /**
     * Only stores its arguments. Nothing starts until run() is executed on some thread.
     */
    DownloadTask(StreamItem item, boolean isAudio, Context context, Caboodlestechnical service, int taskId) {
        this.item = item;
        this.isAudio = isAudio;
        this.context = context;
        this.notificationManager = NotificationManagerCompat.from(context);
        this.service = service;
        this.taskId = taskId;
    }

    @Override
    public void run() {
        // Must happen first, because isCancelled reads workerThread and cancel() interrupts it.
        setWorkerThread(Thread.currentThread());
        try {
            // Created before downloadFile, which formats sizes with it.
            sizeFormat = new DecimalFormat(StringResources.get(context, R.string.radicaliseshepatizing));
            boolean downloaded = downloadFile();
            if (!downloaded) {
                return;
            }
            try {
                if (isAudio) {
                    // Records the finished file in DownloadManager before any tagging starts.
                    DownloadManager.getInstance(context).addAudio(item.videoId, outputFile.getAbsolutePath(), item.title);
                } else {
                    DownloadManager.getInstance(context).addVideo(item.videoId, outputFile.getAbsolutePath(), item.title);
                }

                if (isAudio) {
                    // Artwork is fetched only when the setting is on and at least one of the two
                    // URLs is non-empty. Otherwise the tags are written without a picture.
                    if (Achromatismsmolding.isArtworkEnabled(context)
                            && (StringUtils.isNotEmpty(item.thumbnailUrl) || StringUtils.isNotEmpty(item.artworkUrl))) {
                        final TrackInfo td = new TrackInfo(item.title);

                        // An artwork URL without the configured marker is replaced by one built
                        // from item.videoId, but only when HttpUtils.isOk accepts that URL.
                        if (StringUtils.isNotEmpty(item.artworkUrl) && !item.artworkUrl.contains(StringResources.get(context, R.string.postscriptplaydays))) {
                            String constructed = String.format(StringResources.get(context, R.string.swatterserlkings), item.videoId);
                            if (HttpUtils.isOk(constructed)) item.artworkUrl = constructed;
                        }

                        // Captured as a final local so the callbacks below can use this path.
                        final File publicFile = outputFile;
                        // A one-element array lets the anonymous Target remove itself from
                        // pendingTargets, which it could not do through a plain local.
                        final com.squareup.picasso.Target[] holder = new com.squareup.picasso.Target[1];
                        holder[0] = new com.squareup.picasso.Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, com.squareup.picasso.Picasso.LoadedFrom from) {
                                // On success the bitmap goes into the tags. writeTagsAsync always
                                // ends with a media scan.
                                writeTagsAsync(context, publicFile, item, bitmap, td);
                                pendingTargets.remove(holder[0]);
                            }

                            @Override
                            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                // If the image fails, no tags are written and the file is only
                                // handed to the media scanner.
                                new MediaScanNotifier(context, publicFile);
                                pendingTargets.remove(holder[0]);
                                e.printStackTrace();
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                            }
                        };

                        // Both the list change and Picasso's into() run on the main looper.
                        // Picasso requires into() on the main thread, and pendingTargets is only
                        // touched from there.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                pendingTargets.add(holder[0]);
                                com.squareup.picasso.Picasso.get()
                                        .load(StringUtils.isEmpty(item.artworkUrl) ? item.thumbnailUrl : item.artworkUrl)
                                        .into(holder[0]);
                            }
                        });
                    } else {
                        // No artwork, so tags come from the title alone with a null bitmap.
                        TrackInfo info = new TrackInfo(item.title);
                        writeTagsAsync(context, outputFile, item, null, info);
                    }
                } else {
                    // Video files get no tags, only a media scan.
                    new MediaScanNotifier(context, outputFile);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            showError(e.getLocalizedMessage());
        } catch (InterruptedException | InterruptedIOException e) {
            e.printStackTrace();
            cancelNotification();
            if (outputFile != null) {
                outputFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError(e.getLocalizedMessage() + Arrays.toString(e.getStackTrace()));
        } finally {
            // Clearing the thread makes a later cancel() only remove the notification.
            // Thread.interrupted() clears any pending interrupt so this thread does not carry it
            // into whatever runs on it next.
            setWorkerThread(null);
            Thread.interrupted();
        }
    }

    /**
     * Returns true after a complete transfer and throws on every failure. A saved partial is tried
     * first; without one, a URL is resolved, redirects are followed, and the body is copied with
     * progress reports. The outer finally drains and disconnects the connection whenever the
     * transfer streams were never closed.
     */
    private boolean downloadFile() throws Exception {
        boolean resuming;
        StreamItem partial = null;
        resuming = false;
        // This directory path is only a starting value. Every path below replaces outputFile with
        // a partial path or a createOutputFile result before any bytes are written.
        String audioDir = PreferenceManager.getDefaultSharedPreferences(this.context)
                .getString(StringResources.get(this.context, R.string.enthronesunsew), Achromatismsmolding.getDefaultDirectory(this.context));
        this.outputFile = new File(audioDir);
        // A fresh holder for this attempt. The HttpUtils checks and item.runSteps receive it, and
        // the connection it holds is read after URL resolution.
        this.item.httpConnection = new AtomicReference<>(null);
        this.downloadUrl = null;
        // Shows the waiting state (broadcast code 11 or 12) while a partial is checked or a URL is
        // resolved.
        showWaitingNotification();
        HttpURLConnection connection = null;
        // Set once the transfer streams are closed; until then a failure drains the open connection
        boolean released = false;
        try {
            // Partials are keyed by videoId plus kind: 1 for audio, 0 for video.
            partial = DownloadManager.getInstance(this.context).findPartial(this.item.videoId, this.isAudio ? 1 : 0);
            if (partial != null) {
                // The saved path is in audioPath for audio and videoPath for video. These are the
                // same fields filled from outputFile once the transfer starts.
                this.outputFile = this.isAudio ? new File(partial.audioPath) : new File(partial.videoPath);
                if (this.outputFile.exists()) {
                    // Checks the saved stream URL against the saved byte count. A true result lets
                    // the old URL be reused, with no redirect handling.
                    boolean valid = HttpUtils.checkPartialSupport(partial.streamUrl, false, false, partial.downloadedBytes, this.item.httpConnection);
                    if (valid) {
                        this.downloadUrl = partial.streamUrl;
                        // The record is removed once resuming. If this attempt fails again, the
                        // catch block saves a new one with the updated count.
                        DownloadManager.getInstance(this.context).removePartial(partial);
                        resuming = true;
                    } else {
                        // The server would not continue from the saved offset, so the stale bytes
                        // are discarded and the download restarts from zero.
                        this.outputFile.delete();
                    }
                }
                // Covers both a missing file and a rejected resume: the record is dropped and only
                // baseUrl is carried into the item.
                if (!resuming) {
                    DownloadManager.getInstance(this.context).removePartial(partial);
                    this.outputFile = null;
                    this.downloadUrl = null;
                    this.item.baseUrl = partial.baseUrl;
                }
            }
            if (isCancelled()) {
                throw new InterruptedException();
            }
            // Reset for a fresh start. A resume sets it from the partial just before the transfer.
            this.bytesDownloaded = 0;
            if (StringUtils.isEmpty(this.downloadUrl)) {
                if (this.isAudio) {
                    // A cached URL fetched for another format is discarded. For example,
                    // cachedFormat 2 with format 0 clears streamUrl and forces a new resolution.
                    if (this.item.cachedFormat >= 0 && this.item.format != this.item.cachedFormat) {
                        this.item.streamUrl = null;
                    }
                    // Resolves again when there is no URL or the probe (given 50) rejects the
                    // cached one. If runSteps returns false, downloadUrl stays empty and the check
                    // below throws.
                    if (StringUtils.isEmpty(this.item.streamUrl) || (StringUtils.isNotEmpty(this.item.streamUrl) && !HttpUtils.probeContentLength(this.item.streamUrl, false, false, this.item.httpConnection, 50))) {
                        if (this.item.runSteps(LocalBroadcastManager.getInstance(this.context), this.context)) {
                            this.downloadUrl = this.item.streamUrl;
                        }
                        this.item.saveStats(this.context);
                    } else {
                        this.downloadUrl = this.item.streamUrl;
                    }
                    // Formats 0 and 4 share one file type and every other format uses the other.
                    // writeTagsAsync uses the same test to pick the MP4 writer.
                    String fileName = (this.item.format == 0 || this.item.format == 4) ? StringResources.get(this.context, R.string.upstoodcarvacrols) : StringResources.get(this.context, R.string.metricallyreprivatized);
                    this.outputFile = createOutputFile(this.item.title, fileName);
                } else {
                    this.outputFile = createOutputFile(this.item.title, StringResources.get(this.context, R.string.kirkmenrainwashes));
                    // The video URL is resolved with the current network type, and only a true
                    // result sets downloadUrl.
                    if (this.item.resolveRedirectUrl(this.context, isOnWifi(this.context), isOnMobile(this.context))) {
                        this.downloadUrl = this.item.videoUrl;
                    }
                }
            }
            // connect() is called on this connection without a null check, so one of the calls
            // above must have put a connection into the holder.
            connection = this.item.httpConnection.get();
            if (isCancelled()) {
                throw new InterruptedException();
            }
            int redirectCount;
            // Reaching here without a URL ends the attempt. The exception travels to run(), which
            // shows the error notification.
            if (StringUtils.isEmpty(this.downloadUrl)) {
                throw new Exception(StringResources.get(this.context, R.string.frowsierinterprovincial));
            }
            showWaitingNotification();
            URL url = null;
            // A URL object is needed only for fresh downloads. The sourceType 2 retry loop below
            // reopens it.
            if (!resuming) {
                url = new URL(this.downloadUrl);
            }
            connection.connect();
            if (!resuming) {
                // For sourceType 2, the same URL is reopened while the reported length is below 1
                // (unknown or zero). The loop stops at up to five reconnects. For example, two
                // responses of length -1 followed by one of 3,000,000 use the third connection.
                if (this.item.sourceType == 2) {
                    redirectCount = 0;
                    while (redirectCount < 5) {
                        if (connection.getContentLength() >= 1) {
                            break;
                        }
                        // The old response body is read through a reader and closed before
                        // disconnecting, and each replacement connection gets the same timeouts
                        // and headers.
                        new BufferedReader(new InputStreamReader(connection.getInputStream(), StringResources.get(this.context, R.string.rehearingasper))).close();
                        connection.disconnect();
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(60000);
                        connection.setRequestProperty(StringResources.get(this.context, R.string.shamefulnesspogies), StringResources.get(this.context, R.string.subsumptionstelphering));
                        connection.setRequestProperty(StringResources.get(this.context, R.string.abreactphysiognomic), StringResources.get(this.context, R.string.maledictedfireproofs));
                        connection.connect();
                        redirectCount++;
                    }
                }
                // Redirects are followed by hand through a header named by a resource string, for
                // at most five hops. If the fifth target still carries the header, its response is
                // downloaded anyway.
                String redirectTarget = connection.getHeaderField(StringResources.get(this.context, R.string.upoeventually));
                redirectCount = 0;
                while (redirectTarget != null && redirectCount < 5) {
                    redirectCount++;
                    URL redirectUrl = new URL(redirectTarget);
                    new BufferedReader(new InputStreamReader(connection.getInputStream(), StringResources.get(this.context, R.string.rehearingasper))).close();
                    connection.disconnect();
                    connection = (HttpURLConnection) redirectUrl.openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(60000);
                    connection.setRequestProperty(StringResources.get(this.context, R.string.shamefulnesspogies), StringResources.get(this.context, R.string.subsumptionstelphering));
                    connection.setRequestProperty(StringResources.get(this.context, R.string.abreactphysiognomic), StringResources.get(this.context, R.string.maledictedfireproofs));
                    connection.connect();
                    redirectTarget = connection.getHeaderField(StringResources.get(this.context, R.string.upoeventually));
                }
            }
            // On resume the saved full size replaces the reported length, so percentages stay
            // relative to the whole file rather than the remaining part.
            this.totalBytes = connection.getContentLength();
            if (resuming) {
                this.totalBytes = partial.fileSize;
            }
            // Converts bytes to megabytes before formatting. For example, 5,242,880 bytes gives
            // 5.0, which sizeFormat renders before the suffix is added.
            String totalSize = this.sizeFormat.format(this.totalBytes / 1024.0f / 1024.0f) + StringResources.get(this.context, R.string.arenaceouspreserves);
            this.item.totalSize = totalSize;
            InputStream inputStream = new BufferedInputStream(connection.getInputStream());
            if (resuming) {
                // Append mode plus the saved count means a resume at 40 of 100 bytes writes from
                // byte 40 and reports progress from 40%.
                this.outputStream = new FileOutputStream(this.outputFile, true);
                this.bytesDownloaded = partial.downloadedBytes;
            } else {
                this.outputStream = new FileOutputStream(this.outputFile);
            }
            if (!this.isAudio) {
                // The path is stored on the item before the loop, so progress, finish and error
                // broadcasts all carry it.
                this.item.videoPath = this.outputFile.getAbsolutePath();
            } else {
                this.item.audioPath = this.outputFile.getAbsolutePath();
            }
            // This builder is reused for every progress refresh and for the finished notification.
            // It starts with an indeterminate bar at 0%.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, StringResources.get(this.context, R.string.aspirinsrepetitiously)).setContentTitle(this.item.title).setContentText(StringResources.get(this.context, R.string.yardmanbeagles) + totalSize + Constants.SEPARATOR + StringResources.get(this.context, R.string.airboundidea) + String.valueOf(0) + StringResources.get(this.context, R.string.palliativesdecoupaged) + StringResources.get(this.context, R.string.philanthropicalpreciouses)).setProgress(100, 0, true).setSmallIcon(android.R.drawable.stat_sys_download).setContentIntent(PendingIntent.getActivity(this.context, 0, new Intent(), 0));
            byte[] buffer = new byte[2048];
            // -1 never equals a computed percentage, so the first chunk always produces a report.
            int lastProgress = -1;
            long lastProgressTime = System.currentTimeMillis();
            try {
                int reportsSinceRefresh = 0;
                int progressCode = this.isAudio ? 3 : 4;
                while (true) {
                    int bytesRead = inputStream.read(buffer, 0, buffer.length);
                    // End of stream is the only normal way out of the loop.
                    if (bytesRead == -1) {
                        break;
                    }
                    // Checked after each read and before the write, so on cancellation the chunk
                    // just read is never written.
                    if (isCancelled()) {
                        throw new InterruptedException();
                    }
                    // Uses the count from before this chunk is added. For example, with totalBytes
                    // 4,000,000 and 2,000,000 already written, this gives 50.
                    int progress = (int) ((this.bytesDownloaded * 100) / this.totalBytes);
                    // Report when the progress changes or at least once a second; the notification
                    // itself is refreshed on every sixth report and at 100%
                    if (lastProgress != progress || System.currentTimeMillis() - lastProgressTime > 1000) {
                        lastProgressTime = System.currentTimeMillis();
                        // reportsSinceRefresh resets after each refresh.
                        if (progress != 100 && reportsSinceRefresh < 5) {
                            updateProgress(builder, progress, this.item, progressCode, this.bytesDownloaded, totalSize, false);
                            reportsSinceRefresh++;
                        } else {
                            updateProgress(builder, progress, this.item, progressCode, this.bytesDownloaded, totalSize, true);
                            reportsSinceRefresh = 0;
                        }
                        lastProgress = progress;
                    }
                    // Lets showError, if it has been called, stop a running transfer.
                    if (this.failed) {
                        throw new Exception(StringResources.get(this.context, R.string.convertersrefractories));
                    }
                    this.outputStream.write(buffer, 0, bytesRead);
                    this.bytesDownloaded += bytesRead;
                }
            } catch (Exception e) {
                // Interrupted transfers are dropped; timeouts and other failures are kept for resuming
                boolean interrupted = !(e instanceof SocketTimeoutException)
                        && (e instanceof InterruptedException || e instanceof InterruptedIOException);
                // Only failures with at least one byte written are saved. The record keeps path,
                // kind, full size, byte count, URL and artwork, with the artwork URL preferred
                // over the thumbnail. A timeout at 3 MB of 10 MB is recorded as 3 MB, ready for an
                // appending resume.
                if (!interrupted && this.bytesDownloaded > 0) {
                    String artwork;
                    if (this.item.artworkUrl != null && !this.item.artworkUrl.isEmpty()) {
                        artwork = this.item.artworkUrl;
                    } else {
                        artwork = this.item.thumbnailUrl;
                    }
                    DownloadManager.getInstance(this.context).savePartial(this.item.videoId, this.outputFile.getAbsolutePath(), this.item.title, this.isAudio ? 1 : 0, this.totalBytes, this.bytesDownloaded, this.downloadUrl, artwork);
                }
                // Rethrown so run() still sees the original exception type.
                throw e;
            } finally {
                // Flushed and closed before anything else, so the bytes counted in a saved partial
                // are on disk. Setting released stops the outer finally from draining this
                // connection a second time.
                if (this.outputStream != null) {
                    this.outputStream.flush();
                    this.outputStream.close();
                }
                released = true;
                inputStream.close();
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Reached only after the end of stream. The finished notification is posted and this
            // task leaves the request manager.
            showFinished(builder);
            requestManager.removeRequest(this);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Runs only when the failure happened before the transfer streams closed. The body is
            // drained and the connection dropped, and an IOException from doing so is only logged.
            if (!released && connection != null) {
                try {
                    new BufferedReader(new InputStreamReader(connection.getInputStream(), StringResources.get(this.context, R.string.rehearingasper))).close();
                    connection.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setWorkerThread(Thread workerThread) {
        // Uses the same monitor as cancel() and isCancelled, so cancel never interrupts a thread
        // that has already been swapped out.
        synchronized (requestManager) {
            this.workerThread = workerThread;
        }
    }

    /**
     * With a running worker, both interrupts it and sets cancelled. The transfer loop sees either
     * through isCancelled at its next read. Before run() starts or after it ends, only the
     * notification is removed and cancelled stays false.
     */
    public void cancel() {
        synchronized (requestManager) {
            if (this.workerThread != null) {
                this.workerThread.interrupt();
                this.cancelled = true;
                cancelNotification();
            } else {
                cancelNotification();
            }
        }
    }

    public boolean isCancelled() {
        boolean interruptedState;
        synchronized (requestManager) {
            // isInterrupted() only reads the flag, so the interrupt stays set for the catch in
            // run().
            interruptedState = this.workerThread.isInterrupted() || this.cancelled;
        }
        return interruptedState;
    }

    /**
     * Returns a path in the output directory that does not exist yet, built from the title plus a
     * separator and the given type. Parent directories are created if missing.
     */
    private File createOutputFile(String fileName, String fileType) {
        String outputDir = Achromatismsmolding.getOutputDirectory(this.context);
        // The first pass removes runs of characters outside the allowed class. The second pass
        // replaces each listed reserved character with a resource string.
        fileName = fileName.replaceAll("[^\\w\\s.-\\[\\]()]+", Constants.EMPTY) + StringResources.get(this.context, R.string.codominantintramuscularly) + fileType;
        fileName = fileName.replaceAll("[|?*<\":>+\\[\\]/'\\\\]", StringResources.get(this.context, R.string.outbulkingconcretions));
        File file = new File(outputDir + StringResources.get(this.context, R.string.cachetingquadrigae) + fileName);
        int counter = 0;
        // On a name clash, the last four characters of the name are dropped and the counter is
        // inserted between two resource strings before the separator and type are added back.
        // Counters 1, 2, 3 are tried in order until a free path is found.
        while (file.exists()) {
            counter++;
            file = new File(outputDir + StringResources.get(this.context, R.string.cachetingquadrigae) + fileName.substring(0, fileName.length() - 4) + StringResources.get(this.context, R.string.airboundidea) + counter + StringResources.get(this.context, R.string.philanthropicalpreciouses) + StringResources.get(this.context, R.string.codominantintramuscularly) + fileType);
        }
        File parent = file.getParentFile();
        try {
            // A failed mkdirs is only logged, with the tag "118". The file is still returned.
            if (!parent.exists() && !parent.mkdirs()) {
                Log.e(String.valueOf(118), parent.getAbsolutePath());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return file;
    }

    /**
     * True only when the active network type is Wi-Fi. A missing service, a different type or any
     * exception gives false.
     */
    static boolean isOnWifi(Context context) {
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr != null) {
                NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
                // With no active network getActiveNetworkInfo returns null, and the resulting
                // exception makes these methods return false.
                if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return true;
                }
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Same check as isOnWifi, but for the mobile network type.
     */
    static boolean isOnMobile(Context context) {
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr != null) {
                NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
                if (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return true;
                }
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Starts a new thread for each call. Formats 0 and 4, or a file ending in the first-format
     * suffix, use the MP4 writer; everything else uses jaudiotagger. The media scan in finally
     * runs even when tagging throws an Error.
     */
    public void writeTagsAsync(final Context context, final File file, final StreamItem item, final Bitmap bitmap, final TrackInfo trackInfo) {
        new Thread() {
            public void run() {
                try {
                    if (item.format != 0 && item.format != 4 && !file.getName().endsWith(StringResources.get(context, R.string.upstoodcarvacrols))) {
                        DownloadTask.writeAudioTags(context, file, item, bitmap, trackInfo);
                    } else {
                        writeMp4Tags(file, item, bitmap, trackInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error err) {
                    err.printStackTrace();
                } finally {
                    new MediaScanNotifier(context.getApplicationContext(), file);
                }
            }
        }.start();
    }

    /**
     * The bitmap, when present, is stored as PNG bytes; PNG ignores the quality value of 100. A
     * valid TrackInfo supplies title, album and artist; otherwise the item's title fills all
     * three.
     */
    public void writeMp4Tags(File file, StreamItem probe, Bitmap bitmap, TrackInfo info) throws IOException {
        byte[] artworkData = null;
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            artworkData = stream.toByteArray();
        }
        if (info != null && info.isValid()) {
            new Mp4TagWriter(this.context).writeTags(file.getAbsolutePath(), info.getTitle(), info.getAlbum(), info.getArtist(), artworkData, Constants.EMPTY);
            return;
        }
        new Mp4TagWriter(this.context).writeTags(file.getAbsolutePath(), probe.title, probe.title, probe.title, artworkData, Constants.EMPTY);
    }

    /**
     * Reads the file, takes or creates its tag, and optionally replaces its artwork. It then sets
     * title, album and artist, plus optional comment and rating, commits the file and broadcasts
     * the item with its bitrate.
     */
    public static void writeAudioTags(Context context, File file, StreamItem item, Bitmap artwork, TrackInfo info) throws TagException, ReadOnlyFileException, CannotReadException, InvalidAudioFrameException, IOException, CannotWriteException {
        // The Android option is set before AudioFileIO.read so it applies when the file is read.
        TagOptionSingleton.getInstance().setAndroid(true);
        AudioFile f = AudioFileIO.read(file);
        // An existing tag is converted or a default one is created. ID3v2.4 is the fallback if
        // that still returns null.
        Tag tag = f.getTagAndConvertOrCreateAndSetDefault();
        if (tag == null) {
            tag = new ID3v24Tag();
        }
        Iterator<TagField> fieldIterator = tag.getFields();
        List<TagField> tagFields = new ArrayList<>();
        while (fieldIterator.hasNext()) {
            tagFields.add(fieldIterator.next());
        }
        for (int i = 0; i < tagFields.size(); i++) {
            tag.getFields(tagFields.get(i).getId());
        }
        String fileTitle = file.getName();
        // Drops the last four characters of the file name, so "Song.mp3" becomes "Song". That name
        // is the fallback for title, album and artist.
        fileTitle = fileTitle.substring(0, fileTitle.length() - 4);
        if (artwork != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            artwork.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] bitmapdata = bos.toByteArray();
            // The artwork object starts from the file, then its data and MIME type are replaced
            // with the PNG bytes. The old artwork field is deleted first so only one picture
            // remains.
            Artwork art = ArtworkFactory.createArtworkFromFile(file);
            art.setBinaryData(bitmapdata);
            art.setMimeType(StringResources.get(context, R.string.diemakerspreplace));
            tag.deleteArtworkField();
            tag.setField(art);
        }
        if (info == null || !info.isValid()) {
            tag.setField(FieldKey.TITLE, fileTitle);
            tag.setField(FieldKey.ALBUM, fileTitle);
            tag.setField(FieldKey.ARTIST, fileTitle);
        } else {
            tag.setField(FieldKey.TITLE, info.getTitle());
            tag.setField(FieldKey.ALBUM, info.getAlbum());
            tag.setField(FieldKey.ARTIST, info.getArtist());
        }
        if (!(item.comment == null || item.comment.isEmpty())) {
            tag.setField(FieldKey.COMMENT, item.comment);
        }
        tag.setField(FieldKey.BPM, f.getAudioHeader().getBitRate());
        if (item.rating > 0.0f) {
            // Scales the rating by 2.55 and caps it at 255. For example, 80 gives 204, 100 gives
            // 255, and 120 gives 306, capped to 255. A rating of 0 or less writes no rating field.
            int ratingInt = Math.round(item.rating * 2.55f);
            if (ratingInt > 255) {
                ratingInt = 255;
            }
            tag.setField(FieldKey.RATING, String.valueOf(ratingInt));
        }
        Iterator<TagField> finalFields = tag.getFields();
        while (finalFields.hasNext()) {
            finalFields.next();
        }
        // setTag followed by commit writes the tag to disk. The bitrate is read only after that.
        f.setTag(tag);
        f.commit();
        // item.bitrate receives the bitrate read back after commit, and the item is then
        // broadcast with code 14.
        item.bitrate = (int) f.getAudioHeader().getBitRateAsNumber();
        Intent intent = new Intent(StringResources.get(context, R.string.bonefishingspissoirs));
        intent.putExtra(StringResources.get(context, R.string.scurfsenriching), item);
        intent.putExtra(StringResources.get(context, R.string.hemispheresmotoneuronal), 14);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Posts an indeterminate, non-ongoing notification and sends broadcast code 1 for audio or 2
     * for video.
     */
    private void notifyStarted() {
        PendingIntent pIntent = PendingIntent.getActivity(this.context, 0, new Intent(), 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, StringResources.get(this.context, R.string.aspirinsrepetitiously)).setContentTitle(this.item.title).setContentText(StringResources.get(this.context, R.string.workbenchescoats)).setProgress(100, 0, true).setContentIntent(pIntent).setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(false).setPriority(NotificationCompat.PRIORITY_HIGH);
        // Audio uses listId and video uses its negation, so both downloads of one item
        // keep separate notifications.
        this.notificationManager.notify(this.isAudio ? this.item.listId : -this.item.listId, builder.build());
        Intent intent = new Intent(StringResources.get(this.context, R.string.bonefishingspissoirs));
        intent.putExtra(StringResources.get(this.context, R.string.scurfsenriching), this.item);
        intent.putExtra(StringResources.get(this.context, R.string.hemispheresmotoneuronal), !this.isAudio ? 2 : 1);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    /**
     * Shows the waiting state with no progress bar. downloadFile calls it both before the partial
     * check and again just before connecting.
     */
    private void showWaitingNotification() {
        PendingIntent pIntent = PendingIntent.getActivity(this.context, 0, new Intent(), 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, StringResources.get(this.context, R.string.aspirinsrepetitiously)).setContentTitle(this.item.title).setContentText(StringResources.get(this.context, R.string.sinusesunaligned)).setContentIntent(pIntent).setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(false).setPriority(NotificationCompat.PRIORITY_HIGH);
        this.notificationManager.notify(this.isAudio ? this.item.listId : -this.item.listId, builder.build());
        Intent intent = new Intent(StringResources.get(this.context, R.string.bonefishingspissoirs));
        intent.putExtra(StringResources.get(this.context, R.string.scurfsenriching), this.item);
        intent.putExtra(StringResources.get(this.context, R.string.hemispheresmotoneuronal), this.isAudio ? 11 : 12);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    /**
     * Removes this task's notification and sends broadcast code 9 for audio or 10 for video.
     */
    private void cancelNotification() {
        int id = this.isAudio ? this.item.listId : -this.item.listId;
        this.notificationManager.cancel(id);
        Intent intent = new Intent(StringResources.get(this.context, R.string.bonefishingspissoirs));
        intent.putExtra(StringResources.get(this.context, R.string.scurfsenriching), this.item);
        intent.putExtra(StringResources.get(this.context, R.string.hemispheresmotoneuronal), this.isAudio ? 9 : 10);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    /**
     * Sets failed first, so a running transfer stops at its next loop check. The same code (7 or
     * 8) goes both to the broadcast and to the service intent. A failure to start the service is
     * only logged.
     */
    private void showError(String error) {
        this.failed = true;
        Intent tapIntent = new Intent(this.context, Parasitismchemotherapy.class);
        tapIntent.putExtra(AesCipher.getInstance().decrypt(this.context.getString(R.string.rhapsodieshallucinogens)), error);
        // A random request code gives each error its own PendingIntent, so the error text of one
        // failure does not replace another's.
        PendingIntent pIntent = PendingIntent.getActivity(this.context, UUID.randomUUID().hashCode(), tapIntent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, StringResources.get(this.context, R.string.aspirinsrepetitiously)).setContentTitle(this.item.title).setContentText(StringResources.get(this.context, R.string.sinistraltonetically) + StringResources.get(this.context, R.string.bestuddedscudded) + Constants.SEPARATOR + error).setContentIntent(pIntent).setSmallIcon(android.R.drawable.stat_sys_warning).setOngoing(false).setPriority(NotificationCompat.PRIORITY_HIGH);
        this.notificationManager.notify(this.isAudio ? this.item.listId : -this.item.listId, builder.build());
        this.item.status = StringResources.get(this.context, R.string.rhapsodieshallucinogens);
        Intent intent = new Intent(StringResources.get(this.context, R.string.bonefishingspissoirs));
        intent.putExtra(StringResources.get(this.context, R.string.scurfsenriching), this.item);
        intent.putExtra(StringResources.get(this.context, R.string.hemispheresmotoneuronal), this.isAudio ? 7 : 8);
        intent.putExtra(StringResources.get(this.context, R.string.rhapsodieshallucinogens), error);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
        // Cleared before the item is sent to the service, so the service gets no connection
        // holder.
        this.item.httpConnection = null;
        Intent inservice = new Intent(this.context, Caboodlestechnical.class);
        inservice.putExtra(StringResources.get(this.context, R.string.scurfsenriching), this.item);
        inservice.putExtra(StringResources.get(this.context, R.string.hemispheresmotoneuronal), this.isAudio ? 7 : 8);
        try {
            this.context.startService(inservice);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the size text as megabytes downloaded, a resource string, then the total. For
     * example, 2,097,152 bytes of a 10 MB file gives 2.0 followed by the separator and the total
     * text.
     */
    private void updateProgress(NotificationCompat.Builder builder, int progress, StreamItem item, int code, long bytesDownloaded, String totalSize, boolean refreshNotification) {
        // The broadcast is sent on every report either way.
        if (refreshNotification) {
            builder.setProgress(100, progress, false).setContentText(StringResources.get(this.context, R.string.yardmanbeagles) + totalSize + Constants.SEPARATOR + StringResources.get(this.context, R.string.airboundidea) + progress + StringResources.get(this.context, R.string.palliativesdecoupaged) + StringResources.get(this.context, R.string.philanthropicalpreciouses)).setOngoing(false).setPriority(NotificationCompat.PRIORITY_HIGH);
            this.notificationManager.notify(this.isAudio ? item.listId : -item.listId, builder.build());
        }
        Intent intent = new Intent(StringResources.get(this.context, R.string.bonefishingspissoirs));
        intent.putExtra(StringResources.get(this.context, R.string.gunnelgeosynclines), item.title);
        intent.putExtra(StringResources.get(this.context, R.string.fornicationverdigrises), item.videoId);
        intent.putExtra(StringResources.get(this.context, R.string.zygotenesengrossing), item.listId);
        intent.putExtra(StringResources.get(this.context, R.string.hypersensitivitiesglandularly), progress);
        intent.putExtra(StringResources.get(this.context, R.string.arenaceouspreserves), sizeFormat.format(bytesDownloaded / 1024.0f / 1024.0f) + StringResources.get(this.context, R.string.cachetingquadrigae) + totalSize);
        intent.putExtra(StringResources.get(this.context, R.string.hemispheresmotoneuronal), this.isAudio ? 3 : 4);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.context);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void showFinished(NotificationCompat.Builder builder) {
        // The progress notification is cancelled, then reposted under the same id with the
        // finished text and icon.
        this.notificationManager.cancel(this.isAudio ? this.item.listId : -this.item.listId);
        builder.setContentText(StringResources.get(this.context, R.string.automatistsavulsion)).setSmallIcon(android.R.drawable.stat_sys_download_done).setProgress(0, 0, false).setOngoing(false).setPriority(NotificationCompat.PRIORITY_HIGH);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The FileProvider authority is the package name plus two resource strings. The intent
        // grants read access to the URI and uses a MIME type chosen by kind.
        Uri contentUri = FileProvider.getUriForFile(this.context, "com.melnero.tone" + StringResources.get(this.context, R.string.expansionismsdesexing) + StringResources.get(this.context, R.string.shutinglengthened), this.outputFile);
        intent.setDataAndType(contentUri, this.isAudio ? StringResources.get(this.context, R.string.misroutedunseats) : StringResources.get(this.context, R.string.ariaslobsterings));
        builder.setContentIntent(PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setAutoCancel(true);
        this.notificationManager.notify(this.isAudio ? this.item.listId : -this.item.listId, builder.build());
        Intent finishIntent = new Intent(StringResources.get(this.context, R.string.bonefishingspissoirs));
        finishIntent.putExtra(StringResources.get(this.context, R.string.scurfsenriching), this.item);
        finishIntent.putExtra(StringResources.get(this.context, R.string.hemispheresmotoneuronal), this.isAudio ? 5 : 6);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(finishIntent);
        this.item.httpConnection = null;
        Intent inservice = new Intent(this.context, Caboodlestechnical.class);
        inservice.putExtra(StringResources.get(this.context, R.string.scurfsenriching), this.item);
        inservice.putExtra(StringResources.get(this.context, R.string.hemispheresmotoneuronal), this.isAudio ? 5 : 6);
        // Unlike showError, an exception here is not caught and reaches run() through
        // downloadFile's rethrow.
        this.context.startService(inservice);
    }

    /**
     * Takes the format chosen in the long-press menu, before a cached stream is checked against
     * it, then posts the started notification and broadcast for this task.
     */
    public void takeFormatAndNotifyStarted() {
        // preferredStep counts from 1, so step 3 selects format 2. A value of 0 or less leaves the
        // current format in place.
        if (item.preferredStep > 0) {
            item.format = item.preferredStep - 1;
        }
        notifyStarted();
    }
}
