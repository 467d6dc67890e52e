/*
 * Static lookups of the device model and of the default locale's country, which
 * JediDataParams.init stores as area.
 */
package com.almevia.jedidata;

import android.os.Build;

import java.util.Locale;

public class DeviceInfo {
    /**
     * 设备型号
     */
    public static String getSystemModel() {
        return Build.MODEL;
    }

    /**
     * 默认Locale的国家
     */
    public static String getPlayerArea() {
        return Locale.getDefault().getCountry();
    }
}
