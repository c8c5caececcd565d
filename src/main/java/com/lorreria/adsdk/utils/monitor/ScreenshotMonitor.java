/*
 * Watches the device's image media store and reports images that look like freshly taken
 * screenshots. A content observer on a main-thread handler watches both the external and internal
 * image collections. Each change, and one immediate run in start, queries the external collection
 * for the newest recent image that passes a name-or-folder test and a size test. The hit is then
 * dropped if its time is more than 10 s from now or it repeats the last reported name. Otherwise
 * the callback is posted to the main thread; start must come first, and stop clears the callback
 * so queued posts do nothing.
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
import android.util.DisplayMetrics;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executor;

public final class ScreenshotMonitor {
    /**
     * Value handed to the callback; takenTimeMillis is DATE_TAKEN, or DATE_ADDED converted from
     * seconds when DATE_TAKEN is 0, and width/height are 0 where the column is absent.
     */
    public static final class ScreenshotInfo {
        public final Uri uri;
        public final String displayName;
        public final String bucket;
        public final String relativePath;
        public final long takenTimeMillis;
        public final int width;
        public final int height;

        public ScreenshotInfo(Uri uri, String displayName, String bucket, String relativePath, long takenTimeMillis, int width, int height) {
            this.uri = uri;
            this.displayName = displayName;
            this.bucket = bucket;
            this.relativePath = relativePath;
            this.takenTimeMillis = takenTimeMillis;
            this.width = width;
            this.height = height;
        }
    }

    public interface Callback {
        void onScreenshot(ScreenshotInfo info);
    }

    private final Context appContext;
    private final Handler mainHandler;
    private final Executor mainExecutor;
    private final ContentResolver resolver;
    private final ContentObserver observer;
    private Callback callback;
    private boolean started;
    /**
     * Dedupe state written only by handleMediaChanged: the last reported name and when it was
     * reported.
     */
    private String lastNotifiedDisplayName;
    private long lastNotifyTimeMs;

    public ScreenshotMonitor(Context context) {
        // Keeps the application context rather than the passed one, so the monitor holds no
        // reference to a shorter-lived context; a null result throws here.
        this.appContext = Objects.requireNonNull(context.getApplicationContext());
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Every callback goes through this executor, so it always runs on the main looper whatever
        // thread found the image.
        this.mainExecutor = command -> mainHandler.post(command);
        this.resolver = appContext.getContentResolver();
        // The observer is given the main handler, so observer-driven queries run on the main
        // thread.
        this.observer = new ContentObserver(mainHandler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                handleMediaChanged();
            }
        };
    }

    /**
     * A second call while started only swaps the callback; registration happens once.
     */
    public synchronized void start(Callback callback) {
        this.callback = callback;
        if (started) {
            return;
        }
        started = true;
        // notifyForDescendants is true so changes reported on individual item URIs under each
        // collection also arrive.
        resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
        resolver.registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, observer);

        // Runs one check right away on the caller's thread, catching an image added just before
        // start.
        handleMediaChanged();
    }

    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        // One unregister call removes the observer from both collections it was registered on.
        resolver.unregisterContentObserver(observer);
        callback = null;
    }

    private void handleMediaChanged() {
        ScreenshotInfo info = queryLatestCandidate();
        if (info == null) {
            return;
        }

        long now = System.currentTimeMillis();
        long recordWindowMs = 10_000;
        // Uses the absolute difference, so a time slightly in the future also passes; an image
        // taken 12 s ago gives 12,000 > 10,000 and is skipped.
        if (Math.abs(now - info.takenTimeMillis) > recordWindowMs) {
            return;
        }

        // One file can raise several change notices, so the same name within 10 s, as long as an
        // image counts as new, is reported only once.
        if (lastNotifiedDisplayName != null
                && lastNotifiedDisplayName.equals(info.displayName)
                && now - lastNotifyTimeMs < 10_000) {
            return;
        }

        // State is updated before posting, so a second notice for the same file arriving before
        // the post runs is already suppressed.
        lastNotifyTimeMs = now;
        lastNotifiedDisplayName = info.displayName;

        mainExecutor.execute(() -> {
            // The callback is read when the post runs, not when it was queued, so a stop in
            // between silences it.
            Callback cb = this.callback;
            if (cb != null) cb.onScreenshot(info);
        });
    }

    /**
     * Only the external collection is queried, although both are observed; the returned URI is
     * built on it too.
     */
    private ScreenshotInfo queryLatestCandidate() {
        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[]{
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.DATE_ADDED,
                MediaStore.Images.ImageColumns.WIDTH,
                MediaStore.Images.ImageColumns.HEIGHT,
                MediaStore.Images.ImageColumns.RELATIVE_PATH
        };
        // RELATIVE_PATH exists from Android 10; an older media store rejects the unknown column.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // RELATIVE_PATH must stay last in the array, because trimming one element is what
            // drops it.
            projection = Arrays.copyOf(projection, projection.length - 1);
        }

        // DATE_ADDED is in seconds; at now = 1,000 s the argument is 985, so only images added in
        // the last 15 s qualify.
        String selection = MediaStore.Images.ImageColumns.DATE_ADDED + " >= ?";
        String[] selectionArgs = new String[]{
                String.valueOf((System.currentTimeMillis() / 1000L) - 15)
        };

        String sortOrder = MediaStore.Images.ImageColumns.DATE_ADDED + " DESC";

        try (Cursor cursor = resolver.query(collection, projection, selection, selectionArgs, sortOrder)) {
            if (cursor == null) return null;

            // Rows come newest first, so the first row that passes the test wins and older ones
            // are never examined.
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
                String displayName = getString(cursor, MediaStore.Images.ImageColumns.DISPLAY_NAME);
                String bucket = getString(cursor, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                String relativePath = getString(cursor, MediaStore.Images.ImageColumns.RELATIVE_PATH);

                long dateTakenMs = getLong(cursor, MediaStore.Images.ImageColumns.DATE_TAKEN, 0L);
                // Converts DATE_ADDED from seconds to milliseconds so it is comparable with
                // DATE_TAKEN, which is already in milliseconds.
                long dateAddedMs = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_ADDED)) * 1000L;

                int width = (int) getLong(cursor, MediaStore.Images.ImageColumns.WIDTH, 0);
                int height = (int) getLong(cursor, MediaStore.Images.ImageColumns.HEIGHT, 0);

                long takenTime = dateTakenMs > 0 ? dateTakenMs : dateAddedMs;

                Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));

                if (isLikelyScreenshot(displayName, bucket, relativePath, width, height)) {
                    return new ScreenshotInfo(uri, displayName, bucket, relativePath, takenTime, width, height);
                }
            }
        } catch (SecurityException ignored) {
        }
        return null;
    }

    /**
     * Needs a keyword in the name, bucket or path, and a size matching the screen in either
     * orientation, or both dimensions 0 (unknown). With a 1080x2400 screen, a 1000x2200 image
     * passes: 200 ≤ 240 and 80 ≤ 108. If only one dimension is 0 the size test fails.
     */
    private boolean isLikelyScreenshot(String displayName, String bucket, String relativePath, int width, int height) {
        // Lowercasing in Locale.US makes the ASCII keywords case-insensitive regardless of the
        // device language; null becomes "".
        String dn = safeLower(displayName);
        String bd = safeLower(bucket);
        String rp = safeLower(relativePath);

        boolean nameMatch = containsAny(dn, "screenshot", "screen_shot", "screen-shot", "截屏", "屏幕截图");
        boolean folderMatch = containsAny(bd, "screenshot", "screenshots", "截屏", "屏幕截图")
                || containsAny(rp, "screenshot", "screenshots", "截屏", "屏幕截图");

        DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
        int screenMax = Math.max(dm.widthPixels, dm.heightPixels);
        int screenMin = Math.min(dm.widthPixels, dm.heightPixels);

        int imgMax = Math.max(width, height);
        int imgMin = Math.min(width, height);

        boolean sizeMatch = imgMax > 0 && imgMin > 0 &&
                closeEnough(imgMax, screenMax, 0.10f) &&
                closeEnough(imgMin, screenMin, 0.10f);

        return (nameMatch || folderMatch) && (sizeMatch || (width == 0 && height == 0));
    }

    private static boolean closeEnough(int a, int b, float tolerance) {
        // Tolerance is relative to b, the screen side, not to the image side.
        return Math.abs(a - b) <= b * tolerance;
    }

    private static boolean containsAny(String text, String... keywords) {
        if (text == null) return false;
        for (String k : keywords) {
            if (k != null && text.contains(k)) return true;
        }
        return false;
    }

    private static String safeLower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.US);
    }

    private static String getString(Cursor cursor, String column) {
        // Returns null when the column is not in the projection, as RELATIVE_PATH is before
        // Android 10.
        int idx = cursor.getColumnIndex(column);
        return idx >= 0 ? cursor.getString(idx) : null;
    }

    private static long getLong(Cursor cursor, String column, long def) {
        int idx = cursor.getColumnIndex(column);
        return idx >= 0 ? cursor.getLong(idx) : def;
    }
}
