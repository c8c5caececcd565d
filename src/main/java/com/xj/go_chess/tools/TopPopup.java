/*
 * Builds a white rounded card with a bold title and an explanation in code and shows it in a
 * PopupWindow across the top of the anchor's window. showPopup closes any earlier card first, so
 * each instance shows at most one, and dismissPopup is the only way the card goes away.
 */
package com.xj.go_chess.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * 申请存储权限时在屏幕顶部显示的权限用途说明
 */
public class TopPopup {
    private PopupWindow popupWindow;

    /** 在 anchor 所在窗口的顶部显示说明 */
    public void showPopup(Context context, View anchor) {
        dismissPopup();
        if (context == null || anchor == null) return;
        // A finishing activity has no usable window to attach the popup to.
        if (context instanceof Activity && ((Activity) context).isFinishing()) return;

        // Sizes are converted from dp so the card looks the same across screen densities.
        int pad = DensityUtil.dpToPx(16);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(DensityUtil.dpToPx(10));
        layout.setBackground(bg);

        TextView title = new TextView(context);
        title.setText("存储权限使用说明");
        title.setTextColor(Color.parseColor("#333333"));
        title.setTextSize(16);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        layout.addView(title);

        TextView content = new TextView(context);
        content.setText("用于下载保存新版本安装包和缓存图片, 不授权不影响其他功能的使用。");
        content.setTextColor(Color.parseColor("#666666"));
        content.setTextSize(14);
        content.setPadding(0, DensityUtil.dpToPx(6), 0, 0);
        layout.addView(content);

        popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent background drawable lets the area around the rounded card stay
        // see-through.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Outside touches don't dismiss it.
        popupWindow.setOutsideTouchable(false);
        // Gravity.TOP with a y of 30 dp places the full-width card 30 dp below the top edge of the
        // anchor's window.
        popupWindow.showAtLocation(anchor, Gravity.TOP, 0, DensityUtil.dpToPx(30));
    }

    /** 关闭说明 */
    public void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        // Reset even if nothing was showing, so a later showPopup always builds a fresh window.
        popupWindow = null;
    }
}
