/*
 * Holds the string fields that can appear in one object of a server reply; a reply fills only the
 * keys it contains and leaves the rest null. NetworkRequestInterface builds one Bean per JSON
 * object in a reply's data field through the JSONObject constructor, which copies every known key
 * as text. The no-argument constructor together with the adTag and loadAd setters creates entries
 * that exist only on the device and carry no server data.
 */
package com.xj.go_chess.tools;

import org.json.JSONObject;

/**
 * 接口数据实体, 字段名即服务器返回的键名; adTag 与 loadAd 只在本地使用(列表中的广告项)。
 */
public class Bean {
    private String materialId;
    private String materialName;
    private String materialCover;
    private String materialClickVolume;
    private String materialFavourite;
    private String materialPreview;
    private String scenesAbbreviation;
    private String scenesName;
    private String appVersionCode;
    private String appVersionName;
    private String appDownloadUrl;
    private String appDescription;
    private String userName;
    private String memberFlag;
    private String vipExpirationTime;
    private String phonenumber;
    private String advertisingSwitch;
    private String app_sso_token;
    private String wxQr;

    /** 广告位标识, 非空表示这是一个广告项 */
    private String adTag;
    /** 广告是否已加载 */
    private boolean loadAd;

    /**
     * Leaves every server field null, since those fields have no setters; only adTag and loadAd
     * can be filled afterwards.
     */
    public Bean() {
    }

    /** 从应答的 JSON 对象读取, 缺少或为 null 的键得到 null */
    public Bean(JSONObject json) {
        // Each key goes through str, so numbers and booleans come back as their text, for example
        // a click volume of 1200 becomes "1200", and a nested object becomes its JSON text.
        materialId = str(json, "materialId");
        materialName = str(json, "materialName");
        materialCover = str(json, "materialCover");
        materialClickVolume = str(json, "materialClickVolume");
        materialFavourite = str(json, "materialFavourite");
        materialPreview = str(json, "materialPreview");
        scenesAbbreviation = str(json, "scenesAbbreviation");
        scenesName = str(json, "scenesName");
        appVersionCode = str(json, "appVersionCode");
        appVersionName = str(json, "appVersionName");
        appDownloadUrl = str(json, "appDownloadUrl");
        appDescription = str(json, "appDescription");
        userName = str(json, "userName");
        memberFlag = str(json, "memberFlag");
        vipExpirationTime = str(json, "vipExpirationTime");
        phonenumber = str(json, "phonenumber");
        advertisingSwitch = str(json, "advertisingSwitch");
        app_sso_token = str(json, "app_sso_token");
        wxQr = str(json, "wxQr");
    }

    /**
     * isNull is true both for a missing key and for JSON null; checking it first keeps optString
     * from returning the text "null" for an explicit null.
     */
    private static String str(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key, null);
    }

    public String getMaterialId() {
        return materialId;
    }

    public String getMaterialName() {
        return materialName;
    }

    public String getMaterialCover() {
        return materialCover;
    }

    public String getMaterialClickVolume() {
        return materialClickVolume;
    }

    public String getMaterialFavourite() {
        return materialFavourite;
    }

    public String getMaterialPreview() {
        return materialPreview;
    }

    public String getScenesAbbreviation() {
        return scenesAbbreviation;
    }

    public String getScenesName() {
        return scenesName;
    }

    public String getAppVersionCode() {
        return appVersionCode;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public String getAppDownloadUrl() {
        return appDownloadUrl;
    }

    public String getAppDescription() {
        return appDescription;
    }

    public String getUserName() {
        return userName;
    }

    public String getMemberFlag() {
        return memberFlag;
    }

    public String getVipExpirationTime() {
        return vipExpirationTime;
    }

    public String getPhonenumber() {
        return phonenumber;
    }

    public String getAdvertisingSwitch() {
        return advertisingSwitch;
    }

    public String getApp_sso_token() {
        return app_sso_token;
    }

    public String getWxQr() {
        return wxQr;
    }

    /** 用户信息, 用于日志 */
    public String getUserInf() {
        // Builds a single line from the four user fields; string concatenation shows a null field
        // as the text null.
        return "userName=" + userName + ", memberFlag=" + memberFlag
                + ", vipExpirationTime=" + vipExpirationTime + ", phonenumber=" + phonenumber;
    }

    public String getAdTag() {
        return adTag;
    }

    public void setAdTag(String adTag) {
        this.adTag = adTag;
    }

    public boolean isLoadAd() {
        return loadAd;
    }

    public void setLoadAd(boolean loadAd) {
        this.loadAd = loadAd;
    }
}
