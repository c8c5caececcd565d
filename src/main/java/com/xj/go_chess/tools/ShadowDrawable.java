/*
 * Draws a filled rounded rectangle whose Paint shadow layer supplies the shadow. setShadowDrawable
 * installs it as a view's background, onBoundsChange insets the rectangle by the shadow radius and
 * offset so the blur fits inside the bounds, and draw paints the stored rectangle.
 */
package com.xj.go_chess.tools;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * 带阴影的圆角矩形背景
 */
public class ShadowDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Corner radius in pixels, used for both x and y.
     */
    private final int radius;
    private final int shadowRadius;
    private final int offsetX;
    private final int offsetY;

    private ShadowDrawable(int bgColor, int radius, int shadowColor, int shadowRadius, int offsetX, int offsetY) {
        this.radius = radius;
        this.shadowRadius = shadowRadius;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        paint.setColor(bgColor);
        paint.setShadowLayer(shadowRadius, offsetX, offsetY, shadowColor);
    }

    /** 给 view 设置阴影背景(阴影需要软件绘制) */
    public static void setShadowDrawable(View view, int bgColor, int radius, int shadowColor,
                                         int shadowRadius, int offsetX, int offsetY) {
        // Before Android 9, hardware acceleration draws no shadow layer for shapes, so the view is
        // drawn in software.
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        view.setBackground(new ShadowDrawable(bgColor, radius, shadowColor, shadowRadius, offsetX, offsetY));
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Example: bounds 0,0 to 200,100 with shadowRadius 10, offsetX 0 and offsetY 4 give a
        // rectangle of 10,6 to 190,86, shifted up by the offset so the shadow below still fits.
        super.onBoundsChange(bounds);
        // 四周留出阴影的位置
        rect.set(bounds.left + shadowRadius - offsetX, bounds.top + shadowRadius - offsetY,
                bounds.right - shadowRadius - offsetX, bounds.bottom - shadowRadius - offsetY);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the shadow and rounded corners leave partly transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
