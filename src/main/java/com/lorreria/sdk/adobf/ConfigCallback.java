/*
 * Receives the config fetch result on the main thread. On success it stores the ConfigInfo on the
 * manager, then refreshes slots and starts the third-party SDKs. On failure it forwards the error
 * to initCallback when one is set.
 */
package com.lorreria.sdk.adobf;

import com.lorreria.adsdk.XzyAdManager;
import com.lorreria.adsdk.entity.ConfigInfo;
import com.lorreria.adsdk.utils.HttpApi;
import com.lorreria.adsdk.utils.LogUtils;

/**
 * 网络配置回调：保存配置、刷新场景、初始化第三方SDK；失败转给 initCallback
 */
public class ConfigCallback implements HttpApi.Callback<ConfigInfo> {

    private final XzyAdManager manager;

    public ConfigCallback(XzyAdManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(ConfigInfo data) {
        LogUtils.i(XzyAdManager.TAG, "网络配置加载成功");
        // The config is stored before the two calls below, which are given only the manager.
        manager.configInfo = data;
        XzyAdManager.refreshSlots(manager);
        XzyAdManager.initThirdPartySdk(manager);
    }

    @Override
    public void onFail(int code, String msg) {
        LogUtils.e(XzyAdManager.TAG, "网络配置加载失败: " + code + " " + msg);
        if (manager.initCallback != null) {
            manager.initCallback.fail(code, msg);
        }
    }
}
