/*
 * Empties the app's internal cache directory and, when external storage is mounted, the external
 * one, walking each tree depth first so every folder is emptied before it is deleted.
 */
package com.xj.go_chess.tools;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 清除缓存
 */
public class DataCleanManager {

    /** 删除内部缓存目录(和外部缓存目录)中的全部内容, 全部删除成功时返回 true */
    public static boolean clearAllCache(Context context) {
        if (context == null) return false;
        boolean ok = deleteContents(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            ok &= deleteContents(context.getExternalCacheDir());
        }
        return ok;
    }

    /** 删除目录里的内容, 目录本身保留 */
    private static boolean deleteContents(File dir) {
        // A missing directory or unreadable listing counts as success, so having nothing to delete
        // never lowers the result.
        if (dir == null || !dir.isDirectory()) return true;
        File[] files = dir.listFiles();
        if (files == null) return true;
        boolean ok = true;
        for (File f : files) {
            if (f.isDirectory()) ok &= deleteContents(f);
            // With &= the delete still runs after an earlier failure; only the returned flag drops
            // to false.
            ok &= f.delete();
        }
        return ok;
    }
}
