/*
 * Runs downloads in a started foreground service. Each start intent carries a StreamItem, an
 * action code and a preferred step, and onStartCommand sends the action to start, cancel or drop a
 * DownloadTask. Tasks are held in a map, keyed by the item's videoId plus one of two suffixes, and
 * run on a four-thread pool. The foreground notification goes up when a download starts and comes
 * down once the map is empty. Each removal also calls stopSelf with the start id that the task was
 * created with.
 */
package com.melnero.tone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Caboodlestechnical extends Service {
    private static final List<Integer> activeIds = new ArrayList<>();
    private static ArrayList<com.squareup.picasso.Target> pendingRequests = new ArrayList<>();
    private Map<String, DownloadTask> tasks;
    private NotificationManagerCompat notificationManager;
    private BlockingQueue<Runnable> taskQueue;
    private ThreadPoolExecutor executor;
    private boolean running = false;
    private int lastStartId = -1;

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Each task is cancelled before shutdownNow, which interrupts running workers and drops
        // queued tasks without running them.
        for (DownloadTask task : tasks.values()) {
            task.cancel();
        }
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        notificationManager = NotificationManagerCompat.from(this);
        taskQueue = new LinkedBlockingQueue<>();
        // Core and maximum size are both 4 and the queue is unbounded, so at most four downloads
        // run at once and later ones wait in taskQueue; the one-second keep-alive does not apply
        // to core threads here.
        executor = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, taskQueue);
        createNotificationChannel();
        tasks = new HashMap<>();
    }

    private void createNotificationChannel() {
        // notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = AesCipher.getInstance().decrypt(getString(R.string.huntgussies));
            String description = AesCipher.getInstance().decrypt(getString(R.string.rearouserip));
            int importance = NotificationManager.IMPORTANCE_LOW;
            // startDownload passes the same resource id to the notification builder as the channel
            // id, so this has to run, as onCreate does, before the first startForeground call.
            NotificationChannel channel = new NotificationChannel(AesCipher.getInstance().decrypt(getString(R.string.aspirinsrepetitiously)), name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // act according to the action
        if (intent == null) {
            // With no intent there is no item or action to act on, so the base class handles the
            // call.
            return super.onStartCommand(null, flags, startId);
        }
        StreamItem streamItem = (StreamItem) intent.getSerializableExtra(StringResources.get(this, R.string.scurfsenriching));
        int action = intent.getIntExtra(StringResources.get(this, R.string.hemispheresmotoneuronal), 0);
        streamItem.preferredStep = intent.getIntExtra(StringResources.get(this, R.string.exothermicitytherefore), -1);
        // Actions come in pairs: 1/2 start, 5/6 drop a finished task, 7/8 drop a failed one, 9/10
        // cancel. The odd code of each pair keys the task with Constants.taskKeySuffix and the
        // even one with the other suffix. Unknown codes, including the default 0, do nothing.
        switch (action) {

            case 1:
            case 2:
                startDownload(streamItem, action, streamItem.preferredStep, startId);
                // If the process is killed, the system restarts the service with this same intent,
                // so the download is started again; the other actions return START_NOT_STICKY and
                // are not replayed.
                return START_REDELIVER_INTENT;
            case 5:
            case 6:
                removeFinishedDownload(streamItem, action);
                return START_NOT_STICKY;
            case 7:
            case 8:
                removeFailedDownload(streamItem, action);
                return START_NOT_STICKY;
            case 9:
            case 10:
                cancelDownload(streamItem, action);
                return START_NOT_STICKY;

        }
        return START_NOT_STICKY;
    }

    private void stopForegroundIfIdle() {
        // verify if we can stop the service
        if (tasks.size() == 0) {
            // Passing true also removes the notification; it stays while any task is still in the
            // map.
            stopForeground(true);
        }
    }

    private void startDownload(StreamItem streamItem, final int action, int step, int startId) {
        // tasks are keyed by the item and by the kind of action
        DownloadTask task = tasks.get(streamItem.videoId + (action == 1 ? Constants.taskKeySuffix : StringResources.get(this, R.string.glozesouching)));
        // A task already under this key means the same download is queued or running, so a repeat
        // start is ignored.
        if (task != null)
            return;
        Intent notificationIntent = new Intent();
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Notification notification =
                new NotificationCompat.Builder(this, StringResources.get(this, R.string.aspirinsrepetitiously))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(StringResources.get(this, R.string.app_name))
                        .setContentText(StringResources.get(this, R.string.gizmosaccessibleness))
                        .setContentIntent(pendingIntent)
                        .build();
        // Every start reuses notification id 1, so one shared notification stands for all running
        // downloads.
        startForeground(1, notification);
        // The start id is kept on the task so that a later removal can pass it to stopSelf.
        task = new DownloadTask(streamItem, action == 1, this, this, startId);
        task.takeFormatAndNotifyStarted();
        tasks.put(streamItem.videoId + (action == 1 ? Constants.taskKeySuffix : StringResources.get(this, R.string.glozesouching)), task);
        executor.execute(task);
    }

    private void cancelDownload(StreamItem streamItem, final int action) {
        if (streamItem == null)
            return;
        DownloadTask task = tasks.get(streamItem.videoId + (action == 9 ? Constants.taskKeySuffix : StringResources.get(this, R.string.glozesouching)));
        if (task != null) {
            tasks.remove(streamItem.videoId + (action == 9 ? Constants.taskKeySuffix : StringResources.get(this, R.string.glozesouching)));
            // This only succeeds while the task still waits in the queue; if it is already
            // running, only cancel reaches it.
            executor.remove(task);
            task.cancel();
            // stopSelf(int) stops the service only when this id is the latest start id it has
            // received, so newer start requests keep it alive.
            stopSelf(task.taskId);
            stopForegroundIfIdle();
        }
    }

    void removeFinishedDownload(StreamItem streamItem, final int action) {
        if (streamItem == null)
            return;
        DownloadTask task = tasks.get(streamItem.videoId + (action == 5 ? Constants.taskKeySuffix : StringResources.get(this, R.string.glozesouching)));
        if (task != null) {
            tasks.remove(streamItem.videoId + (action == 5 ? Constants.taskKeySuffix : StringResources.get(this, R.string.glozesouching)));
            // Unlike cancelDownload, the task is neither taken off the pool nor cancelled; it only
            // leaves the map and releases its start id.
            stopSelf(task.taskId);
            stopForegroundIfIdle();
        }
    }

    void removeFailedDownload(StreamItem streamItem, final int action) {
        if (streamItem == null)
            return;
        DownloadTask task = tasks.get(streamItem.videoId + (action == 7 ? Constants.taskKeySuffix : StringResources.get(this, R.string.glozesouching)));
        if (task != null) {
            tasks.remove(streamItem.videoId + (action == 7 ? Constants.taskKeySuffix : StringResources.get(this, R.string.glozesouching)));
            executor.remove(task);
            stopSelf(task.taskId);
            stopForegroundIfIdle();
        }
    }

    /**
     * getActiveNetworkInfo returns null when there is no active network; the exception that
     * follows is caught and reported as false, like any other failure.
     */
    static boolean isWifiConnected(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null)
                return connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same as isWifiConnected but for mobile data.
     */
    static boolean isMobileConnected(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                return connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
