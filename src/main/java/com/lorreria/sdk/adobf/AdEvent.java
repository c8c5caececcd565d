/*
 * Bundles one ad-scene request (activity, caller tag, flag, matched slot and options) and creates
 * its own AdTask.
 */
package com.lorreria.sdk.adobf;

import android.app.Activity;

import com.lorreria.adsdk.config.AdEventOptions;
import com.lorreria.adsdk.entity.SlotEntity;

/**
 * 一次广告场景事件
 */
public class AdEvent {

    public Activity activity;
    /**
     * 调用标记
     */
    public String method;
    /**
     * 场景flag
     */
    public String flag;
    public SlotEntity slot;
    public AdEventOptions options;
    /**
     * 本事件的广告任务
     */
    public AdTask task;

    public AdEvent(Activity activity, String method, String flag, SlotEntity slot, AdEventOptions options) {
        this.activity = activity;
        this.method = method;
        this.flag = flag;
        this.slot = slot;
        this.options = options;
        // The task's listener is not set here. AdTask only reports results once a listener has
        // been assigned.
        this.task = new AdTask(this);
    }
}
