/*
 * Tests the ad library's screenshot and screen-recording monitors, its screen-monitor manager and
 * the download dialog's bridge handler. `setUp` installs `FakeMediaStore` as the media authority,
 * and `add` inserts a row and then idles the main looper, so the change notice reaches a monitor
 * before the assertion. The monitors report through callbacks that append display names to
 * `reported`; the bridge tests route JSON to a proxy dialog that appends method names to the same
 * list. The SDK-level test lowers `Build.VERSION.SDK_INT` and restores it in `finally`, since the
 * field is static.
 */
package com.xj.go_chess;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.window.IScreenRecordingCallback;

import com.lorradex.bridge.BridgeRouter;
import com.lorradex.bridge.RequestContext;
import com.lorradex.dialog.DownloadDialogInteractionHandler;
import com.lorradex.download.dialog.DownloadDialog;
import com.lorreria.adsdk.XzyAdManager;
import com.lorreria.adsdk.utils.monitor.ScreenMonitorManager;
import com.lorreria.adsdk.utils.monitor.ScreenshotMonitor;
import com.lorreria.adsdk.utils.monitor.VideoRecordMonitor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/** The monitors read the looper's clock here, so the tests move their time. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lorreria.adsdk.utils.monitor")
public class MonitorsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance per test, so each test starts with an empty list.
     */
    private final List<String> reported = new ArrayList<>();

    @Before
    public void setUp() {
        // Registered under `MediaStore.AUTHORITY`, so the resolver's media queries and inserts
        // reach the fake.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    @Test
    public void newScreenshotIsReportedOtherPicturesAreNot() {
        // Screenshot candidates are sized to the screen, since size is one of the tested
        // conditions.
        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        ScreenshotMonitor monitor = new ScreenshotMonitor(app);
        monitor.start(info -> reported.add(info.displayName));
        // A screen-sized photo outside the screenshots folder and a small picture inside it are
        // both ignored, so both folder and size count.
        addImage("IMG_0001.jpg", "DCIM/Camera/", screen.widthPixels, screen.heightPixels);
        addImage("Screenshot_icon.png", "Pictures/Screenshots/", 96, 96);
        assertEquals(List.of(), reported);
        addImage("Screenshot_0001.png", "Pictures/Screenshots/", screen.widthPixels, screen.heightPixels);
        assertEquals(List.of("Screenshot_0001.png"), reported);
        // After 6 seconds, a new screen-sized camera photo is still not reported.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        addImage("IMG_0002.jpg", "DCIM/Camera/", screen.widthPixels, screen.heightPixels);
        assertEquals(List.of("Screenshot_0001.png"), reported);
        monitor.stop();
    }

    @Test
    public void newScreenRecordingIsReportedOtherVideosAreNot() {
        VideoRecordMonitor monitor = new VideoRecordMonitor(app);
        monitor.start(info -> reported.add(info.displayName));
        // A long camera video and a 400 ms clip named like a recording are both ignored; only the
        // 5-second file in the recordings folder counts.
        addVideo("VID_0001.mp4", "DCIM/Camera/", 5000);
        addVideo("screenrecord_blip.mp4", "Movies/", 400);
        assertEquals(List.of(), reported);
        addVideo("Screenrecorder_0001.mp4", "Movies/ScreenRecords/", 5000);
        assertEquals(List.of("Screenrecorder_0001.mp4"), reported);
        // Twenty more seconds bring no second report of the same recording.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(List.of("Screenrecorder_0001.mp4"), reported);
        monitor.stop();
    }

    @Test
    public void monitorsReportOnAMediaStoreWithoutRelativePath() {
        int sdk = Build.VERSION.SDK_INT;
        // On API 28 `FakeMediaStore` rejects queries asking for `relative_path`, so both monitors
        // must still recognise the files without that column.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            DisplayMetrics screen = app.getResources().getDisplayMetrics();
            new ScreenshotMonitor(app).start(info -> reported.add(info.displayName));
            new VideoRecordMonitor(app).start(info -> reported.add(info.displayName));
            addImage("Screenshot_0002.png", "Pictures/Screenshots/", screen.widthPixels, screen.heightPixels);
            addVideo("Screenrecorder_0002.mp4", "Movies/ScreenRecords/", 5000);
            assertEquals(List.of("Screenshot_0002.png", "Screenrecorder_0002.mp4"), reported);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void recordingAlreadyRunningAtTheCheckIsRecorded() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WindowManager wm = activity.getWindowManager();
        // A no-op listener registered through the public API; `finally` removes it again.
        Consumer<Integer> system = state -> { };
        wm.addScreenRecordingCallback(activity.getMainExecutor(), system);
        // What the window manager service calls when the app's window starts being recorded.
        IScreenRecordingCallback notifier = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(
                Class.forName("android.view.ScreenRecordingCallbacks"), "getInstance"), "mCallbackNotifier");
        notifier.onScreenRecordingStateChanged(true);
        try {
            // A fresh manager, so the result comes from this check and not an earlier one.
            XzyAdManager.instance = null;
            XzyAdManager.getInstance().checkScreenRecording(activity);
            // Idling runs the work the check posted to the main looper.
            shadowOf(getMainLooper()).idle();
            assertEquals(Boolean.TRUE, XzyAdManager.getInstance().getScreenRecordingResult());
        } finally {
            // Recording is switched off again so later tests don't see it.
            notifier.onScreenRecordingStateChanged(false);
            wm.removeScreenRecordingCallback(system);
        }
    }

    @Test
    public void restartedCheckRunsItsFullTwoSeconds() {
        List<Boolean> results = new ArrayList<>();
        ScreenMonitorManager manager = new ScreenMonitorManager(app);
        // A check started and stopped at once, then restarted one second later.
        manager.startMonitoring(null, results::add);
        manager.stopMonitoring();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        manager.startMonitoring(null, results::add);
        // 1.5 s after the restart only one false has arrived and monitoring is still on; the
        // second false arrives at the full 2 s, so the stopped check didn't cut the new one short.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(List.of(false), results);
        assertTrue(manager.isMonitoring());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(List.of(false, false), results);
    }

    @Test
    public void bridgeInteractionTypesDriveTheDownloadDialog() throws Exception {
        BridgeRouter router = registerRecordingDialog();
        // Types 1 to 5 map in order to dismiss, confirm, cancel, showPrompt and retry.
        for (int type = 1; type <= 5; type++) {
            router.route("UgenDownloadDialogInteraction", new JSONObject().put("InteractionType", type), new RequestContext());
        }
        assertEquals(List.of("dismiss", "confirm", "cancel", "showPrompt", "retry"), reported);
    }

    @Test
    public void otherInteractionTypesDoNothing() throws Exception {
        BridgeRouter router = registerRecordingDialog();
        // Out-of-range numbers, a string, and below a missing key must each call nothing on the
        // dialog.
        for (Object type : new Object[]{0, 6, -1, "two"}) {
            router.route("UgenDownloadDialogInteraction", new JSONObject().put("InteractionType", type), new RequestContext());
        }
        router.route("UgenDownloadDialogInteraction", new JSONObject(), new RequestContext());
        assertEquals(List.of(), reported);
    }

    private BridgeRouter registerRecordingDialog() {
        BridgeRouter router = new BridgeRouter();
        // The proxy implements `DownloadDialog` by recording the name of each method called.
        DownloadDialogInteractionHandler.register(router, (DownloadDialog) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{DownloadDialog.class}, (proxy, method, args) -> {
                    reported.add(method.getName());
                    return null;
                }));
        return router;
    }

    private void addImage(String name, String path, int width, int height) {
        ContentValues row = row(name, path, width, height);
        // `DATE_TAKEN` is in milliseconds from Robolectric's clock, while `row` stores
        // `DATE_ADDED` in seconds, matching the units of those `MediaStore` columns.
        row.put(MediaStore.Images.ImageColumns.DATE_TAKEN, ShadowSystem.currentTimeMillis());
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    private void addVideo(String name, String path, long durationMs) {
        // Videos share one size; duration and folder are what the tests vary.
        ContentValues row = row(name, path, 1080, 2400);
        row.put(MediaStore.Video.VideoColumns.DURATION, durationMs);
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
    }

    private static ContentValues row(String name, String path, int width, int height) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, path);
        row.put(MediaStore.MediaColumns.DATE_ADDED, ShadowSystem.currentTimeMillis() / 1000);
        row.put(MediaStore.MediaColumns.WIDTH, width);
        row.put(MediaStore.MediaColumns.HEIGHT, height);
        return row;
    }

    private void add(Uri collection, ContentValues row) {
        app.getContentResolver().insert(collection, row);
        // `notifyChange` reaches observers through the main looper, so idling delivers it before
        // the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The media store: rows of each collection, newest first, and a change notice per insert. Before
     * Android 10 it has no relative_path column.
     */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Parallel lists: entry i of `collections` is the collection URI of row i.
         */
        private final List<Uri> collections = new ArrayList<>();
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Like the platform before Android 10, a projection naming `relative_path` is
            // rejected.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    && Arrays.asList(projection).contains(MediaStore.MediaColumns.RELATIVE_PATH)) {
                throw new IllegalArgumentException("Invalid column " + MediaStore.MediaColumns.RELATIVE_PATH);
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            // Walking backwards returns the newest row first; selection, arguments and sort order
            // are ignored, and a column missing from a row comes back as null.
            for (int i = rows.size() - 1; i >= 0; i--) {
                if (collections.get(i).equals(uri)) {
                    Object[] values = new Object[projection.length];
                    for (int c = 0; c < projection.length; c++) {
                        values[c] = rows.get(i).get(projection[c]);
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids are 1-based insert counts: the third insert gets `_id` 3 and the URI ending in
            // /3.
            values.put(MediaStore.MediaColumns._ID, rows.size() + 1);
            collections.add(uri);
            rows.add(values);
            Uri item = ContentUris.withAppendedId(uri, rows.size());
            // Observers of the media collections learn of each insert through the item's URI.
            getContext().getContentResolver().notifyChange(item, null);
            return item;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
