package com.lorreria.adsdk.config;

/**
 * 广告事件选项
 */
public class AdEventOptions {

    /**
     * 广告结果回调，可为 null
     */
    public AdCallBack adCallBack;

    public void setAdEventCallBack(AdCallBack cb) {
        this.adCallBack = cb;
    }

    /**
     * 广告结果回调（主线程）
     */
    public interface AdCallBack {
        /**
         * @param success true 广告展示成功，false 失败或无广告
         */
        void onComplete(boolean success);
    }
}
