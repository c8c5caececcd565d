/*
 * Shows a short toast; Toast.makeText needs a thread with a Looper, so call it from the main
 * thread.
 */
package com.xj.go_chess.tools;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast 提示
 */
public class ToastUtil {

    /** 短时提示, context 为空时不提示 */
    public static void showToast(Context context, String msg) {
        if (context == null) return;
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
