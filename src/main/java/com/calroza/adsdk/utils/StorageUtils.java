/*
 * Returns the app's external cache directory when external storage is mounted and that directory
 * exists; otherwise it returns the internal cache directory.
 */
package com.calroza.adsdk.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 缓存目录：外部存储可用时用外部缓存目录，否则用内部缓存目录
 */
public class StorageUtils {

    public static String getDiskCacheDir(Context context) {
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalCacheDir();
        }
        // getExternalCacheDir can return null even when storage is mounted, so the internal
        // directory is the fallback.
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.getPath();
    }
}
