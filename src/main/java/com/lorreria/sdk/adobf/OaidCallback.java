/*
 * Handles the OAID result. It saves the OAID as the device id, or a random UUID when the OAID is
 * null or empty, and then starts the config fetch with a ConfigCallback.
 */
package com.lorreria.sdk.adobf;

import android.text.TextUtils;

import com.lorreria.adsdk.XzyAdManager;
import com.lorreria.adsdk.entity.ConfigInfo;
import com.lorreria.adsdk.utils.HttpApi;
import com.lorreria.adsdk.utils.LogUtils;
import com.lorreria.adsdk.utils.PreferenceHelper;
import com.umeng.commonsdk.listener.OnGetOaidListener;

import java.util.UUID;

/**
 * OAID 回调：保存设备标识（为空时用随机 UUID），再拉取网络配置
 */
public class OaidCallback implements OnGetOaidListener {

    private final XzyAdManager manager;

    public OaidCallback(XzyAdManager manager) {
        this.manager = manager;
    }

    @Override
    public void onGetOaid(String oaid) {
        String uuid = TextUtils.isEmpty(oaid) ? UUID.randomUUID().toString() : oaid;
        LogUtils.i(XzyAdManager.TAG, "Oaid: " + uuid);
        // The id must be saved before getConfig runs, because the form built there reads the uuid
        // from preferences.
        PreferenceHelper.setUUID(uuid);
        LogUtils.i(XzyAdManager.TAG, "开始加载网络配置");
        HttpApi.getConfig(manager.appContext, manager.channelId, ConfigInfo.class, new ConfigCallback(manager));
    }
}
