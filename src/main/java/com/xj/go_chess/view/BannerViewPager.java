/*
 * Shows a horizontally paged strip of images with a row of dots at the bottom and optional
 * automatic paging. Callers chain initBanner, the add setters and finishConfig, which builds one
 * ImageView per page, installs an adapter over that fixed list, rebuilds the dots and starts the
 * timer; pages, isUrl and the dot settings are read only when finishConfig runs. The timer is a
 * Runnable reposted on the main Handler while the view is attached, and onPageSelected keeps the
 * highlighted dot in step with the page.
 */
package com.xj.go_chess.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;
import com.xj.go_chess.tools.DensityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 轮播图: ViewPager 加底部指示点, 定时自动翻页(到最后一页后回到第一页)。
 * 用 initBanner 传入图片, 用 add... 配置, 最后调用 finishConfig。
 */
public class BannerViewPager extends FrameLayout {
    private final ViewPager pager;
    private final LinearLayout points;
    /**
     * Main-looper handler that drives turnPage; removeCallbacks on it stops the timer.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Rebuilt by each finishConfig and shared with the adapter, which adds and removes these same
     * views rather than creating new ones.
     */
    private final List<ImageView> pageViews = new ArrayList<>();

    /**
     * Image URLs or drawable resource ids, depending on isUrl.
     */
    private List<Object> pages = new ArrayList<>();
    private boolean isUrl;
    private int pointMargin = DensityUtil.dpToPx(4);
    private int pointBottom = DensityUtil.dpToPx(8);
    /**
     * In pixels; 0 leaves the corners square.
     */
    private int cornerRadius;
    /**
     * In milliseconds; 0 disables automatic paging.
     */
    private int intervalMs;
    /**
     * Stays false until the first finishConfig, so attaching the view earlier doesn't start the
     * timer.
     */
    private boolean configured;
    private BannerListener listener;

    private final Runnable turnPage = new Runnable() {
        @Override
        public void run() {
            int count = pageViews.size();
            if (count > 1) {
                // Example: with 3 pages, page 2 moves to (2+1) % 3 = 0, an animated jump back to
                // the first page.
                pager.setCurrentItem((pager.getCurrentItem() + 1) % count, true);
            }
            // Reposts itself so paging repeats every intervalMs until startTimer or
            // onDetachedFromWindow removes it.
            handler.postDelayed(this, intervalMs);
        }
    };

    /** 点击回调 */
    public interface BannerListener {
        void onClick(int position);
    }

    public BannerViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        pager = new ViewPager(context);
        // A generated id lets the ViewPager's state be saved with the view hierarchy.
        pager.setId(View.generateViewId());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        points = new LinearLayout(context);
        points.setOrientation(LinearLayout.HORIZONTAL);
        // Added after the pager, so the dots draw on top of the images.
        addView(points, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    /**
     * 设置图片
     *
     * @param pages 图片地址(isUrl 为 true)或图片资源 id
     */
    public BannerViewPager initBanner(List<Object> pages, boolean isUrl) {
        // A null list becomes empty, which later gives no pages and hidden dots.
        this.pages = pages == null ? new ArrayList<>() : pages;
        this.isUrl = isUrl;
        return this;
    }

    /** 页间距与左右留白(dp) */
    public BannerViewPager addPageMargin(int pageMargin, int sidePadding) {
        pager.setPageMargin(DensityUtil.dpToPx(pageMargin));
        int side = DensityUtil.dpToPx(sidePadding);
        // Side padding with clipToPadding off lets neighbouring pages show at the edges.
        pager.setPadding(side, 0, side, 0);
        pager.setClipToPadding(false);
        return this;
    }

    /** 指示点间距(dp) */
    public BannerViewPager addPointMargin(int dp) {
        pointMargin = DensityUtil.dpToPx(dp);
        return this;
    }

    /** 自动翻页间隔(秒), 0 不翻页 */
    public BannerViewPager addStartTimer(int seconds) {
        // Example: 3 seconds becomes 3000 ms.
        intervalMs = seconds * 1000;
        return this;
    }

    /** 指示点距底部(dp) */
    public BannerViewPager addPointBottom(int dp) {
        pointBottom = DensityUtil.dpToPx(dp);
        return this;
    }

    /** 图片圆角(dp) */
    public BannerViewPager addRoundCorners(int dp) {
        cornerRadius = DensityUtil.dpToPx(dp);
        return this;
    }

    /** 完成配置: 生成页面和指示点并开始计时 */
    public BannerViewPager finishConfig() {
        // Drops the views of an earlier configuration before rebuilding.
        pageViews.clear();
        for (int i = 0; i < pages.size(); i++) {
            pageViews.add(createPage(pages.get(i), i));
        }
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pageViews.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // Pages are the ImageViews themselves, so the object returned by instantiateItem
                // is the view.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View page = pageViews.get(position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        // Removes listeners from an earlier finishConfig so a page change doesn't update the dots
        // more than once.
        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectPoint(position);
            }
        });
        buildPoints();
        configured = true;
        // Also restarted each time the view is attached to a window.
        startTimer();
        return this;
    }

    /** 设置点击回调 */
    public BannerViewPager addBannerListener(BannerListener listener) {
        this.listener = listener;
        return this;
    }

    private ImageView createPage(Object page, int position) {
        ImageView image = new ImageView(getContext());
        image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (isUrl) {
            // Picasso loads the text of each entry as a URL in the background; with isUrl false
            // only Integer ids are shown and other entries stay blank.
            Picasso.get().load(String.valueOf(page)).into(image);
        } else if (page instanceof Integer) {
            image.setImageResource((Integer) page);
        }
        if (cornerRadius > 0) {
            image.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The outline uses the view's current size, so the rounding follows its
                    // laid-out dimensions.
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                }
            });
            // Clipping to the outline is what actually rounds the image.
            image.setClipToOutline(true);
        }
        image.setOnClickListener(v -> {
            // The position is fixed at creation and matches the index in pages.
            if (listener != null) listener.onClick(position);
        });
        return image;
    }

    private void buildPoints() {
        points.removeAllViews();
        ((LayoutParams) points.getLayoutParams()).bottomMargin = pointBottom;
        int size = DensityUtil.dpToPx(6);
        for (int i = 0; i < pageViews.size(); i++) {
            View point = new View(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            // Half the margin on each side gives pointMargin between neighbours and half of it at
            // the ends, e.g. 8 px gives 8 px between dots and 4 px outside; an odd value loses a
            // pixel.
            lp.leftMargin = pointMargin / 2;
            lp.rightMargin = pointMargin / 2;
            points.addView(point, lp);
        }
        // A single page or none hides the dots.
        points.setVisibility(pageViews.size() > 1 ? VISIBLE : GONE);
        points.requestLayout();
        // Highlights the dot for the page the pager currently shows.
        selectPoint(pager.getCurrentItem());
    }

    private void selectPoint(int position) {
        for (int i = 0; i < points.getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            // A new oval per dot on every change: solid white for the selected page,
            // half-transparent white for the rest.
            dot.setColor(i == position ? Color.WHITE : Color.parseColor("#80FFFFFF"));
            points.getChildAt(i).setBackground(dot);
        }
    }

    private void startTimer() {
        // Removing first keeps at most one pending turnPage, so repeated attaches or finishConfig
        // calls don't speed up paging.
        handler.removeCallbacks(turnPage);
        // Needs finishConfig to have run, a positive interval and at least two pages.
        if (configured && intervalMs > 0 && pageViews.size() > 1) {
            handler.postDelayed(turnPage, intervalMs);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startTimer();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops paging while detached so the handler doesn't keep posting for a view that is off
        // screen.
        handler.removeCallbacks(turnPage);
        super.onDetachedFromWindow();
    }
}
