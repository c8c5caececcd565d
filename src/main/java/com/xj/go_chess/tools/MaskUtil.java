/*
 * Shows a loading dialog with a message over the given activity and returns it for the caller to
 * dismiss; the back key can still cancel it, since only outside touches are disabled.
 */
package com.xj.go_chess.tools;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * 加载遮罩
 */
public class MaskUtil {

    /** 显示带提示文字的加载框, 点击外部不会关闭; 调用方负责 dismiss */
    public static ProgressDialog showProgressDialog(String msg, Activity activity) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(msg);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }
}
