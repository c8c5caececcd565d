/*
 * Keeps the manager's activity collection in step with the app. Created activities that are not on
 * the ignore list are pushed. Destroyed activities are removed, together with their cached ad
 * events. The other lifecycle callbacks do nothing.
 */
package com.lorreria.sdk.adobf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.lorreria.adsdk.XzyAdManager;

/**
 * 维护界面栈，界面销毁时清理它的广告事件
 */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private final XzyAdManager manager;

    public ActivityLifecycleTracker(XzyAdManager manager) {
        this.manager = manager;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (!manager.isIgnoreActivity(activity.getClass().getName())) {
            manager.activityStack.push(activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        manager.activityStack.remove(activity);
        // 与 XzyAdManager.adEvent 的 key 一致
        String activityKey = activity.getClass().getSimpleName() + "@" + System.identityHashCode(activity);
        manager.activityEventCache.remove(activityKey);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
