/*
 * Detects newly added videos that look like screen recordings. Two sources feed one synchronized
 * handleMediaChanged: an observer on both video collections and a 2 s poll on the main handler.
 * Each run queries videos added in the last 60 s, external collection first and internal only if
 * that gives nothing, taking the newest that passes a name/folder, duration and size test. A hit
 * is dropped if its added time is more than 180 s from now, or if it has the same id or name as
 * the last report within 60 s. Otherwise it is logged and the callback is posted to the main
 * thread. start sets up the observer and polling, stop undoes both and clears the callback, and
 * check runs on demand.
 */
package com.lorreria.adsdk.utils.monitor;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Executor;

public final class VideoRecordMonitor {
    private static final String TAG = "VideoRecordMonitor";

    /**
     * addedTimeMillis is DATE_ADDED seconds times 1000; duration, width and height are 0 where the
     * column is absent.
     */
    public static final class VideoInfo {
        public final long id;
        public final Uri uri;
        public final String displayName;
        public final String bucket;
        public final String relativePath;
        public final long addedTimeMillis;
        public final long durationMillis;
        public final int width;
        public final int height;

        public VideoInfo(long id, Uri uri, String displayName, String bucket,
                         String relativePath, long addedTimeMillis, long durationMillis,
                         int width, int height) {
            this.id = id;
            this.uri = uri;
            this.displayName = displayName;
            this.bucket = bucket;
            this.relativePath = relativePath;
            this.addedTimeMillis = addedTimeMillis;
            this.durationMillis = durationMillis;
            this.width = width;
            this.height = height;
        }
    }

    public interface Callback {
        void onScreenRecordingDetected(VideoInfo info);
    }

    private final Context appContext;
    private final ContentResolver resolver;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Executor mainExecutor = cmd -> mainHandler.post(cmd);
    private final ContentObserver observer;

    private Callback callback;
    private boolean started;

    private long lastNotifyTimeMs;
    private String lastDisplayName;
    /**
     * Starts at -1 so the id check cannot match before the first report.
     */
    private long lastDetectedId = -1L;

    public VideoRecordMonitor(Context context) {
        // Keeps the application context so the monitor holds no reference to a shorter-lived
        // context.
        this.appContext = context.getApplicationContext();
        this.resolver = appContext.getContentResolver();
        this.observer = new ContentObserver(mainHandler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                handleMediaChanged();
            }
        };
    }

    /**
     * A repeat call while started only replaces the callback; registration and polling begin once.
     */
    public synchronized void start(Callback callback) {
        this.callback = callback;
        if (started) return;
        started = true;
        resolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, observer);
        resolver.registerContentObserver(MediaStore.Video.Media.INTERNAL_CONTENT_URI, true, observer);
        // One immediate check on the caller's thread, then the first poll fires 2 s later on the
        // main thread.
        handleMediaChanged();
        mainHandler.postDelayed(pollTask, 2000);
    }

    public synchronized void stop() {
        if (!started) return;
        started = false;
        resolver.unregisterContentObserver(observer);
        // Cancels the queued poll; the started check inside pollTask covers a run that is already
        // executing.
        mainHandler.removeCallbacks(pollTask);
        callback = null;
    }

    /**
     * Runs every 2 s alongside the observer, re-posting itself after each run until started is
     * false.
     */
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (!started) return;
            handleMediaChanged();
            mainHandler.postDelayed(this, 2000);
        }
    };

    /**
     * Unlike observer and poll runs, this runs the query on the caller's thread, but the callback
     * is still posted to the main thread. The check itself holds the monitor's lock.
     */
    public void check() {
        handleMediaChanged();
    }

    /**
     * Synchronized so that a run from check on another thread and main-thread runs never
     * interleave on the dedupe fields.
     */
    private synchronized void handleMediaChanged() {
        VideoInfo info = queryLatestCandidate();
        if (info == null) return;

        long now = System.currentTimeMillis();

        // Absolute difference, so times in either direction count: a file added 200 s ago gives
        // 200,000 > 180,000 and is ignored.
        long fileAge = Math.abs(now - info.addedTimeMillis);
        if (fileAge > 180_000) {
            return;
        }

        // Matching either id or name counts as the same file, so a re-indexed file with a new id
        // but the same name is still suppressed.
        boolean sameFile = info.id == lastDetectedId ||
                (lastDisplayName != null && lastDisplayName.equals(info.displayName));
        // Suppression lasts 60 s from the last report, as long as the query window, so a file is
        // not reported again while the query still returns it.
        if (sameFile && (now - lastNotifyTimeMs < 60_000)) {
            return;
        }

        // Recorded before posting, so the next observer notice or poll for this file within 60 s
        // is suppressed.
        lastDetectedId = info.id;
        lastDisplayName = info.displayName;
        lastNotifyTimeMs = now;

        Log.d(TAG, "检测到录屏文件: " + info.displayName + ", path=" + info.relativePath + ", bucket=" + info.bucket);

        mainExecutor.execute(() -> {
            // The callback is read when the post runs, so a stop before then makes it a no-op.
            Callback cb = this.callback;
            if (cb != null) cb.onScreenRecordingDetected(info);
        });
    }

    private VideoInfo queryLatestCandidate() {
        String[] projection = buildProjection();
        // 查询最近60秒内新增的视频
        String selection = MediaStore.Video.Media.DATE_ADDED + " >= ?";
        // In seconds: at now = 1,000 s the argument is 940, so only videos added in the last 60 s
        // are returned.
        String[] selArgs = new String[]{String.valueOf((System.currentTimeMillis() / 1000L) - 60)};
        String sort = MediaStore.Video.Media.DATE_ADDED + " DESC";

        // 首先尝试外部存储
        VideoInfo result = queryFromUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, selection, selArgs, sort, true);
        // The internal collection is queried only when the external one yields no candidate,
        // including when that query threw.
        if (result != null) return result;

        // 如果外部没找到，尝试内部存储
        return queryFromUri(MediaStore.Video.Media.INTERNAL_CONTENT_URI,
                projection, selection, selArgs, sort, false);
    }

    /**
     * relative_path must stay last, because the pre-Android-10 branch drops exactly one trailing
     * element.
     */
    private String[] buildProjection() {
        String[] projection = new String[]{
                MediaStore.Video.VideoColumns._ID,
                MediaStore.Video.VideoColumns.DISPLAY_NAME,
                MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Video.VideoColumns.DATE_ADDED,
                col("duration"),
                col("width"),
                col("height"),
                col("relative_path")
        };
        // relative_path exists from Android 10; an older media store rejects the unknown column.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? projection : Arrays.copyOf(projection, projection.length - 1);
    }

    /**
     * Returns the name unchanged; the projection and the row reads use the same plain column
     * names.
     */
    private static String col(String name) {
        return name;
    }

    private VideoInfo queryFromUri(Uri uri, String[] projection, String selection,
                                   String[] selArgs, String sort, boolean checkScreenRecord) {
        try (Cursor cursor = resolver.query(uri, projection, selection, selArgs, sort)) {
            if (cursor == null) return null;
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID));
                String displayName = getString(cursor, MediaStore.Video.VideoColumns.DISPLAY_NAME);
                String bucket = getString(cursor, MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME);
                // Read by its plain name; before Android 10 it is absent from the projection and
                // comes back null.
                String relativePath = getString(cursor, "relative_path");
                long addedSec = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATE_ADDED));
                long addedMs = addedSec * 1000L;
                long duration = getLong(cursor, "duration", 0);
                int width = (int) getLong(cursor, "width", 0);
                int height = (int) getLong(cursor, "height", 0);

                // The URI is built on the collection that was queried, so internal hits get
                // internal URIs.
                Uri videoUri = Uri.withAppendedPath(uri, String.valueOf(id));
                if (!isLikelyScreenRecord(displayName, bucket, relativePath, width, height, duration)) {
                    continue;
                }
                return new VideoInfo(id, videoUri, displayName, bucket, relativePath, addedMs, duration, width, height);
            }
        } catch (SecurityException e) {
            Log.w(TAG, "查询视频失败，可能缺少 READ_MEDIA_VIDEO 权限");
        }
        return null;
    }

    /**
     * Requires a keyword in the name, bucket or path, plus a duration and a size that do not rule
     * the video out. An unknown duration (0) passes, but 500 ms fails the 1000 ms floor. The size
     * test passes if either dimension is 0 or the longer side is at least 600: 480x360 fails,
     * 1280x720 passes.
     */
    private boolean isLikelyScreenRecord(String displayName, String bucket, String relativePath,
                                         int width, int height, long durationMs) {
        String dn = lower(displayName);
        String bd = lower(bucket);
        String rp = lower(relativePath);

        boolean nameMatch = containsAny(dn,
                "screenrecord", "screen-record", "screen_record", "screen recording",
                "screenrecording", "capture", "recorder", "azscreen", "az recorder",
                "mobizen", "xrecorder", "du recorder", "adv screen", "rec_", "record_",
                "recording_", "miui_screenrecorder", "samsung_screenrecord",
                "oneui_screenrecord", "录屏", "屏幕录制", "屏幕录影", "錄製螢幕", "螢幕錄製", "螢幕錄影"
        );

        boolean folderMatch = containsAny(bd,
                "screenrecord", "screen recording", "screen recordings", "screenrecordings",
                "captures", "azscreen", "mobizen", "xrecorder", "du recorder",
                "miui", "samsung", "oneui", "录屏", "屏幕录制", "屏幕录影",
                "錄製螢幕", "螢幕錄製", "螢幕錄影"
        ) || containsAny(rp,
                "screenrecord", "screen recording", "screen recordings", "screenrecordings",
                "captures", "dcim/screenrecord", "movies/screenrecord", "movies/screen",
                "pictures/screen", "azscreen", "mobizen", "xrecorder", "du recorder",
                "miui/screenrecorder", "samsung/screenrecord",
                "录屏", "屏幕录制", "屏幕录影", "錄製螢幕", "螢幕錄製", "螢幕錄影"
        );

        boolean durationMatch = durationMs <= 0 || durationMs >= 1000;
        boolean sizeMatch = width == 0 || height == 0 || Math.max(width, height) >= 600;

        return (nameMatch || folderMatch) && durationMatch && sizeMatch;
    }

    private static boolean containsAny(String text, String... keys) {
        if (text == null) return false;
        for (String k : keys) {
            if (k != null && text.contains(k)) return true;
        }
        return false;
    }

    private static String lower(String s) {
        // Locale.US lowercasing keeps ASCII keyword matching case-insensitive on any device
        // language; null becomes "", so containsAny never sees null from here.
        return s == null ? "" : s.toLowerCase(Locale.US);
    }

    private static String getString(Cursor cursor, String column) {
        // Yields null for a column missing from the projection rather than throwing, unlike
        // getColumnIndexOrThrow used for _ID and DATE_ADDED.
        int idx = cursor.getColumnIndex(column);
        return idx >= 0 ? cursor.getString(idx) : null;
    }

    private static long getLong(Cursor cursor, String column, long def) {
        int idx = cursor.getColumnIndex(column);
        return idx >= 0 ? cursor.getLong(idx) : def;
    }
}
