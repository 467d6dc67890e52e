/*
 * Stores strings and booleans in one private SharedPreferences file, reopened on every call. A
 * missing string reads as an empty string and a missing boolean as true. Writes use commit, so
 * each setter saves to disk before it returns; its success result is ignored.
 */
package com.almevia.platform;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存在应用的SharedPreferences中
 */
public class LocalStorage {
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("bekko_local_storage", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    public static void setString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    /**
     * 未保存过时为true
     */
    public static boolean getBoolean2(Context context, String key) {
        return getPreferences(context).getBoolean(key, true);
    }

    public static void setBoolean2(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }
}
