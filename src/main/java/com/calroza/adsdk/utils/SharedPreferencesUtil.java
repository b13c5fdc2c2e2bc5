/*
 * Saves strings in one private preferences file and reads values back, choosing the typed getter
 * by the runtime type of the default value.
 */
package com.calroza.adsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 简单存取，类型由默认值决定
 */
public class SharedPreferencesUtil {
    private static final String FILE_NAME = "calroza_adsdk";

    public static void saveData(Context context, String key, String value) {
        // apply writes to disk in the background, but reads see the new value at once.
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static Object getData(Context context, String key, Object defValue) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if (defValue instanceof Integer) {
            return sp.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Float) {
            return sp.getFloat(key, (Float) defValue);
        } else if (defValue instanceof Long) {
            return sp.getLong(key, (Long) defValue);
        }
        // Any other default, including null, reads a string, and a non-String default here throws
        // ClassCastException. Reading a key stored with a different type also throws; for example,
        // reading the LOCATION string with an Integer default.
        return sp.getString(key, (String) defValue);
    }
}
