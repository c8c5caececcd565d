package com.xj.go_chess.tools;

import android.content.res.Resources;

/**
 * dp 与 px 换算
 */
public class DensityUtil {

    /** dp 转 px */
    public static int dpToPx(int dp) {
        return Math.round(dp * density());
    }

    /** dp(可为小数或负数)转 px */
    public static int dip2pxRatio(float dp) {
        return Math.round(dp * density());
    }

    private static float density() {
        return Resources.getSystem().getDisplayMetrics().density;
    }
}
