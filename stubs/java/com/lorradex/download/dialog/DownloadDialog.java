// Stand-in for the download library (not served here): com.lorradex.download.dialog.DownloadDialog.
// This is a stand-in written from its caller (dialog.DownloadDialogInteractionHandler, which passes null);
// whoever registers the handler hands the dialog in.
package com.lorradex.download.dialog;

/**
 * 下载对话框（替身接口）。
 */
public interface DownloadDialog {
    void dismiss(Object x);

    void confirm(Object x);

    void cancel();

    void showPrompt(Object x);

    void retry(Object x);
}
