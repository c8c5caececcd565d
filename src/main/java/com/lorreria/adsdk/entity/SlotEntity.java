package com.lorreria.adsdk.entity;

/**
 * 广告场景
 */
public class SlotEntity {

    /**
     * 场景flag，例如 clod_start、banner
     */
    public String flag;
}
