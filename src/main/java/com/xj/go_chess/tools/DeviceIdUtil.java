/*
 * Returns an id made once per installation: the first call finds nothing stored, creates a random
 * UUID and saves it through AppSharedUtil; synchronized so concurrent first calls can't store two
 * different ids.
 */
package com.xj.go_chess.tools;

import android.content.Context;

import java.util.UUID;

/**
 * 设备唯一码: 第一次生成随机 UUID 并保存, 以后每次启动都取同一个。
 */
public class DeviceIdUtil {
    private static final String KEY = "device_uuid";

    public static synchronized String getRandomUUID(Context context) {
        String uuid = String.valueOf(AppSharedUtil.get(context, KEY, ""));
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            AppSharedUtil.put(context, KEY, uuid);
        }
        return uuid;
    }
}
