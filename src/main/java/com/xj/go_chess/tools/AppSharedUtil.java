/*
 * Wraps one private SharedPreferences file so callers can store and read values by key without
 * choosing typed methods. put picks the editor method from the runtime type of the value, and get
 * picks the reader from the type of the default. A key must therefore be read back with a default
 * of the same type it was written with.
 */
package com.xj.go_chess.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 存取工具, 所有数据存在同一个文件中。
 */
public class AppSharedUtil {
    private static final String FILE_NAME = "share_data";

    /**
     * Every method opens the same file name in MODE_PRIVATE, so all keys across the app share one
     * namespace.
     */
    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /** 按值的类型保存, 其他类型保存为 toString() */
    public static void put(Context context, String key, Object object) {
        SharedPreferences.Editor editor = sp(context).edit();
        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            // Doubles, other objects and null fall through here; String.valueOf turns null into
            // the text "null", so a later get sees that string rather than a missing key.
            editor.putString(key, String.valueOf(object));
        }
        // apply writes to disk in the background, but the new value is visible to the next get
        // straight away.
        editor.apply();
    }

    /** 按默认值的类型读取, 没有该键时返回默认值 */
    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = sp(context);
        if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        // String, null and any other default type read as a string; a null default gives null when
        // the key is missing.
        return sp.getString(key, defaultObject == null ? null : defaultObject.toString());
    }

    /** 是否保存过该键 */
    public static boolean contains(Context context, String key) {
        return sp(context).contains(key);
    }

    /** 删除该键 */
    public static void remove(Context context, String key) {
        sp(context).edit().remove(key).apply();
    }
}
