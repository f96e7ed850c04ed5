package com.melnero.tone;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * SQLite store of finished downloads (audio and video of a site id) and of partial downloads
 * that can be resumed.
 */
class DownloadManager {
    private static DownloadManager instance;
    private final Context context;
    private final SQLiteOpenHelper helper;

    private DownloadManager(Context context) {
        this.context = context;
        // One row per site id, type (1 audio, 0 video) and state (0 finished, 1 partial).
        helper = new SQLiteOpenHelper(context, "downloads.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE downloads (host TEXT, type INTEGER, partial INTEGER, path TEXT, title TEXT,"
                        + " total INTEGER, done INTEGER, url TEXT, artwork TEXT, PRIMARY KEY (host, type, partial))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    static synchronized DownloadManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new DownloadManager(app);
        }
        return instance;
    }

    /** [audio finished, video finished] for a site id. */
    boolean[] getFinishedFlags(String host) {
        String[] pair = getFinishedPaths(host);
        return new boolean[]{pair[0] != null, pair[1] != null};
    }

    /** [audio path, video path] for a site id; null where there is none. */
    String[] getFinishedPaths(String host) {
        String[] pair = new String[2];
        Cursor c = helper.getReadableDatabase().rawQuery("SELECT type, path FROM downloads WHERE host = ? AND partial = 0", new String[]{host});
        while (c.moveToNext()) {
            pair[c.getInt(0) == 1 ? 0 : 1] = c.getString(1);
        }
        c.close();
        return pair;
    }

    void addAudio(String host, String path, String title) {
        save(host, path, title, 1, 0, 0, 0, null, null);
    }

    void addVideo(String host, String path, String title) {
        save(host, path, title, 0, 0, 0, 0, null, null);
    }

    /** Removes the finished audio record of a site id; true when one was removed. */
    boolean deleteAudio(String host) {
        return delete(host, 1, 0);
    }

    /** Removes the finished video record of a site id; true when one was removed. */
    boolean deleteVideo(String host) {
        return delete(host, 0, 0);
    }

    /** Finished downloads as list entries: audio under +listId (audioPath), video under -listId (videoPath), newest first. */
    ArrayList<StreamItem> getCompleted() {
        return list(0);
    }

    /** Partial downloads as unfinished, verified list entries. */
    ArrayList<StreamItem> getPending() {
        return list(1);
    }

    /** type 1 audio, 0 video. */
    void savePartial(String host, String path, String title, int type, long totalBytes, long downloadedBytes, String url, String artwork) {
        save(host, path, title, type, 1, totalBytes, downloadedBytes, url, artwork);
    }

    StreamItem findPartial(String host, int type) {
        Cursor c = helper.getReadableDatabase().rawQuery("SELECT type, path, title, total, done, url, artwork FROM downloads"
                + " WHERE host = ? AND type = ? AND partial = 1", new String[]{host, String.valueOf(type)});
        StreamItem partial = null;
        if (c.moveToNext()) {
            partial = entry(host, c);
            partial.baseUrl = partial.streamUrl;
        }
        c.close();
        return partial;
    }

    void removePartial(StreamItem partial) {
        delete(partial.videoId, partial.listId > 0 ? 1 : 0, 1);
    }

    /** Starts the download of a list entry again through the service. */
    void retryDownload(StreamItem item) {
        StreamItem copy = new StreamItem(item);
        copy.listId = Math.abs(item.listId);
        Intent intent = new Intent(context, Caboodlestechnical.class);
        intent.putExtra(StringResources.get(context, R.string.hemispheresmotoneuronal), item.listId > 0 ? 1 : 2);
        intent.putExtra(StringResources.get(context, R.string.scurfsenriching), copy);
        context.startService(intent);
    }

    private void save(String host, String path, String title, int type, int partial, long total, long done, String url, String artwork) {
        helper.getWritableDatabase().execSQL("INSERT OR REPLACE INTO downloads VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{host, type, partial, path, title, total, done, url, artwork});
    }

    private boolean delete(String host, int type, int partial) {
        return helper.getWritableDatabase().delete("downloads", "host = ? AND type = ? AND partial = ?",
                new String[]{host, String.valueOf(type), String.valueOf(partial)}) > 0;
    }

    /** The rows of one state, newest first (a replaced row is inserted anew, so rowid orders them). */
    private ArrayList<StreamItem> list(int partial) {
        ArrayList<StreamItem> items = new ArrayList<>();
        Cursor c = helper.getReadableDatabase().rawQuery("SELECT type, path, title, total, done, url, artwork, host FROM downloads"
                + " WHERE partial = ? ORDER BY rowid DESC", new String[]{String.valueOf(partial)});
        while (c.moveToNext()) {
            StreamItem item = entry(c.getString(7), c);
            if (partial == 0) {
                item.audioProgress = 100;
                item.audioDone = item.listId > 0;
                item.videoDone = item.listId < 0;
                item.statusText = StringResources.get(context, R.string.automatistsavulsion);
            } else {
                DecimalFormat format = new DecimalFormat(StringResources.get(context, R.string.radicaliseshepatizing));
                item.audioProgress = item.fileSize > 0 ? (int) (item.downloadedBytes * 100 / item.fileSize) : 0;
                item.hasPartial = true;
                item.statusText = StringResources.get(context, R.string.yardmanbeagles) + Constants.SEPARATOR
                        + format.format(item.downloadedBytes / 1024.0f / 1024.0f) + StringResources.get(context, R.string.cachetingquadrigae)
                        + format.format(item.fileSize / 1024.0f / 1024.0f) + StringResources.get(context, R.string.arenaceouspreserves);
            }
            items.add(item);
        }
        c.close();
        return items;
    }

    /** An entry from a row read as type, path, title, total, done, url, artwork. */
    private static StreamItem entry(String host, Cursor c) {
        StreamItem item = new StreamItem(c.getString(2));
        item.videoId = host;
        if (c.getInt(0) == 1) {
            item.listId = StreamItem.listIdOf(host);
            item.audioPath = c.getString(1);
        } else {
            item.listId = -StreamItem.listIdOf(host);
            item.videoPath = c.getString(1);
        }
        item.fileSize = c.getLong(3);
        item.downloadedBytes = c.getLong(4);
        item.streamUrl = c.getString(5);
        item.artworkUrl = c.getString(6);
        return item;
    }
}
