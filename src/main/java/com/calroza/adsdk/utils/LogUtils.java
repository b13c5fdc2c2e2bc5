/*
 * Writes info-level messages to logcat, under the tag "adsdk" unless a tag is given.
 */
package com.calroza.adsdk.utils;

import android.util.Log;

/**
 * 日志
 */
public class LogUtils {
    private static final String TAG = "adsdk";

    public static void i(Object msg) {
        // A null msg is logged as the text "null".
        i(TAG, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
