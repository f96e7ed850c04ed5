/*
 * Keeps one process-wide instance that owns a fixed executor, a main-looper Handler and two
 * DownloadTask maps, one for audio and one for video, both keyed by the task item's videoId.
 * removeRequest picks the map from the task's isAudio flag and drops that videoId from it.
 */
package com.melnero.tone;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 请求管理器
 * 使用线程池管理下载请求，支持并发控制
 */
public class RequestManager {
    private static int cpuCount = Runtime.getRuntime().availableProcessors();
    private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;
    /**
     * Built eagerly when the class loads, so getInstance always hands back this one object.
     */
    private static final RequestManager INSTANCE = new RequestManager();
    private final String tag = getClass().getSimpleName();
    private final HashMap<String, DownloadTask> audioRequests = new HashMap<>();
    private final HashMap<String, DownloadTask> videoRequests = new HashMap<>();
    private final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
    private final ThreadPoolExecutor executor;
    private Handler mainHandler;

    /**
     * 私有构造函数
     */
    private RequestManager() {
        // Core and maximum size are both five, and the queue has no bound, so extra tasks wait in
        // the queue instead of starting more threads; the one-second keep-alive governs only
        // threads beyond the core, and there are none.
        executor = new ThreadPoolExecutor(5, 5, 1L, KEEP_ALIVE_UNIT, workQueue);
        // 被拒绝时等待一秒后重新提交
        executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                try {
                    // Runs on the thread that called execute, so that caller is held for one
                    // second before the task is offered again; an interrupt is only printed and
                    // the resubmission still happens.
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                e.execute(r);
            }
        });
        // Messages posted here run on the main thread and are dropped, since handleMessage has an
        // empty body.
        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
            }
        };
    }

    /**
     * 获取单例实例
     */
    public static RequestManager getInstance() {
        return INSTANCE;
    }

    /**
     * 移除请求
     * @param task 下载任务
     */
    public void removeRequest(DownloadTask task) {
        // Tasks are keyed by host.
        if (task.isAudio) INSTANCE.audioRequests.remove(task.item.videoId);
        else INSTANCE.videoRequests.remove(task.item.videoId);
    }
}
