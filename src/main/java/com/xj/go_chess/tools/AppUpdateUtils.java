/*
 * Runs an in-app update: update shows a confirm dialog whose positive button calls download, which
 * shows a progress dialog and streams the package to a file on one background thread. fetch
 * reports progress through postProgress, then the worker optionally compares the Content-MD5
 * response header with the file's base64 MD5 and hands the file to the system installer through a
 * FileProvider URI. The builder setters fill fields on one shared instance, so they must be called
 * before update. Listener calls are posted to the main thread.
 */
package com.xj.go_chess.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 应用更新: 提示框 -> 下载安装包 -> MD5 校验 -> 调起安装。
 */
public class AppUpdateUtils {
    /**
     * getUriForFile throws unless this names a FileProvider registered for the app that covers the
     * download directory.
     */
    private static final String AUTHORITY = "com.xj.go_chess.fileprovider";
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    private static final int TIMEOUT = 10000;
    private static AppUpdateUtils instance;

    /**
     * A single worker thread runs downloads one after another; the daemon flag keeps the thread
     * from holding the process alive.
     */
    private final Executor executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "app-update");
        t.setDaemon(true);
        return t;
    });

    private Activity activity;
    private String apkUrl;
    private String title;
    private String content;
    private boolean needCheckMd5;
    private UpdateListener listener;
    /**
     * Only touched on the main thread: created in download and cleared by closeProgress.
     */
    private ProgressDialog progressDialog;

    /** 更新过程回调, 都在主线程执行 */
    public interface UpdateListener {
        void onStart();

        void onDownload(int progress);

        void onFinish();

        void onMd5CheckFailed();

        void onError(Throwable e);
    }

    public static synchronized AppUpdateUtils getInstance() {
        if (instance == null) instance = new AppUpdateUtils();
        return instance;
    }

    public AppUpdateUtils setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public AppUpdateUtils apkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
        return this;
    }

    public AppUpdateUtils updateTitle(String title) {
        this.title = title;
        return this;
    }

    public AppUpdateUtils updateContent(String content) {
        this.content = content;
        return this;
    }

    /** 是否用应答头 Content-MD5 校验下载的文件 */
    public AppUpdateUtils setNeedCheckMd5(boolean needCheckMd5) {
        this.needCheckMd5 = needCheckMd5;
        return this;
    }

    public AppUpdateUtils setUpdateListener(UpdateListener listener) {
        this.listener = listener;
        return this;
    }

    /** 显示更新提示框 */
    public void update() {
        // Does nothing without a live activity, because the dialog needs its window.
        if (activity == null || activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton("立即更新", (dialog, which) -> download())
                .setNegativeButton("以后再说", null)
                .show();
    }

    private void download() {
        // Snapshot of the configuration, so setters called while the download runs affect only the
        // next update.
        final Activity act = activity;
        final String url = apkUrl;
        final boolean checkMd5 = needCheckMd5;
        final UpdateListener l = listener;
        progressDialog = new ProgressDialog(act);
        progressDialog.setTitle("正在下载");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        // Not cancelable, so the dialog stays until closeProgress runs on success, failure or MD5
        // mismatch.
        progressDialog.setCancelable(false);
        progressDialog.show();
        if (l != null) l.onStart();
        executor.execute(() -> {
            try {
                File dir = act.getExternalFilesDir(null);
                // getExternalFilesDir returns null when external storage is unavailable, so
                // internal storage is the fallback.
                if (dir == null) dir = act.getFilesDir();
                // Always the same name, so each download overwrites the previous package.
                File apk = new File(dir, "update.apk");
                String md5Header = fetch(url, apk, l);
                // With checking on, a missing header counts as a mismatch; whitespace around the
                // header is ignored, and the base64 comparison is case-sensitive.
                if (checkMd5 && (md5Header == null || !md5Header.trim().equals(md5(apk)))) {
                    runOnMain(() -> {
                        closeProgress();
                        if (l != null) l.onMd5CheckFailed();
                    });
                    return;
                }
                runOnMain(() -> {
                    closeProgress();
                    if (l != null) l.onFinish();
                    // install runs after onFinish; if the URI can't be built or no activity takes
                    // the intent, the exception goes to onError instead of the outer catch.
                    try {
                        install(act, apk);
                    } catch (Exception e) {
                        if (l != null) l.onError(e);
                    }
                });
            } catch (Exception e) {
                // Any network, file or digest error closes the dialog and reports through onError
                // on the main thread.
                runOnMain(() -> {
                    closeProgress();
                    if (l != null) l.onError(e);
                });
            }
        });
    }

    /** 下载到 file, 返回应答头 Content-MD5 */
    private String fetch(String url, File file, UpdateListener l) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Any status other than 200 aborts before the file is opened, so an error page is
            // never written to update.apk.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            // -1 when the server sends no length; progress then stays 0 until the final 100.
            long total = conn.getContentLengthLong();
            String md5 = conn.getHeaderField("Content-MD5");
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                long done = 0;
                int last = -1;
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    // Example: 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25;
                    // done is long so done * 100 can't overflow an int on large files.
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    // Posts only when the whole percent changes, so the main thread gets one
                    // update per step rather than one per 8 KB block.
                    if (percent != last) {
                        last = percent;
                        postProgress(percent, l);
                    }
                }
                // Ensures a final 100, which matters when the length was unknown and every step
                // reported 0.
                if (last != 100) postProgress(100, l);
            }
            return md5;
        } finally {
            conn.disconnect();
        }
    }

    private void postProgress(int percent, UpdateListener l) {
        runOnMain(() -> {
            // The field is null after closeProgress, so progress posted late skips the dialog but
            // still reaches the listener.
            if (progressDialog != null) progressDialog.setProgress(percent);
            if (l != null) l.onDownload(percent);
        });
    }

    private static void runOnMain(Runnable r) {
        // All posts go to the main looper queue in order, so progress updates arrive before the
        // finish or failure callback posted after them.
        new Handler(Looper.getMainLooper()).post(r);
    }

    private void closeProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
                // 界面已关闭
            }
        }
        // Cleared even when dismiss threw, so later progress posts see null.
        progressDialog = null;
    }

    /** 文件的 MD5, 与 Content-MD5 同为摘要的 base64 (RFC 1864) */
    private static String md5(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) digest.update(buf, 0, n);
        }
        // NO_WRAP keeps the result on one line with no trailing newline, so it can equal the
        // trimmed header exactly.
        return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
    }

    /** 通过 FileProvider 调起系统安装 */
    private static void install(Activity act, File apk) {
        Uri uri = FileProvider.getUriForFile(act, AUTHORITY, apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, APK_TYPE);
        // The read grant lets the installer open the content URI; NEW_TASK starts it in its own
        // task.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        act.startActivity(intent);
    }
}
