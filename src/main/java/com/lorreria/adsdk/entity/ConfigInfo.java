/*
 * Builds the global ad configuration from the server reply's data object: seven string fields plus
 * a list of slot entries read from the configs array. Every field is set once in the constructor.
 * getConfigs returns the list itself rather than a copy, so callers see and can change the same
 * instance.
 */
package com.lorreria.adsdk.entity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局配置信息，来自 /ad/config 的 data 对象
 */
public class ConfigInfo {

    private final String adSwitch;
    private final String umengId;
    private final String csjId;
    private final String openAdsId;
    private final String bannerAdsId;
    private final String insertAdsId;
    private final String downloadUrl;
    private final List<SlotEntity> configs = new ArrayList<>();

    /**
     * HttpApi.getConfig 通过反射调用
     */
    public ConfigInfo(JSONObject json) {
        adSwitch = str(json, "adSwitch");
        umengId = str(json, "umengId");
        csjId = str(json, "csjId");
        openAdsId = str(json, "openAdsId");
        bannerAdsId = str(json, "bannerAdsId");
        insertAdsId = str(json, "insertAdsId");
        downloadUrl = str(json, "downloadUrl");
        // A missing or non-array configs value leaves the list empty. Items that are not objects
        // are skipped, so [{"flag":"banner"}, 5] yields one slot.
        JSONArray array = json.optJSONArray("configs");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                SlotEntity slot = new SlotEntity();
                slot.flag = str(item, "flag");
                configs.add(slot);
            }
        }
    }

    /**
     * 缺少或为 null 的字段读作 ""
     */
    private static String str(JSONObject json, String key) {
        // isNull is checked first because optString on an explicit JSON null would give the text
        // "null" instead of the fallback.
        return json.isNull(key) ? "" : json.optString(key, "");
    }

    public String getAdSwitch() {
        return adSwitch;
    }

    public List<SlotEntity> getConfigs() {
        return configs;
    }

    public String getUmengId() {
        return umengId;
    }

    public String getCsjId() {
        return csjId;
    }

    public String getOpenAdsId() {
        return openAdsId;
    }

    public String getBannerAdsId() {
        return bannerAdsId;
    }

    public String getInsertAdsId() {
        return insertAdsId;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
