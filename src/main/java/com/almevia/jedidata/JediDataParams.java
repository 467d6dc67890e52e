/*
 * Holds, in static fields shared by every log, the identity that JediDataPost puts beside each
 * topic, and the endpoint and project that make up its URL. init fills most of these from the
 * activity and must run before any post. pushId and adid are set separately and stay null until
 * then.
 */
package com.almevia.jedidata;

import android.app.Activity;
import android.provider.Settings;

/**
 * 每条日志都带上的身份信息, 以及日志服务的地址
 */
public class JediDataParams {
    public static String appId;
    public static String packageName;
    public static String deviceId;
    public static String area;
    public static String endpoint;
    public static String project;
    public static String pushId;
    public static String adid;

    /**
     * clientSecret is not sent with the logs and is not kept.
     */
    public static void init(Activity activity, String id, String clientSecret, String endpoint, String project) {
        appId = id;
        JediDataParams.endpoint = endpoint;
        JediDataParams.project = project;
        packageName = activity.getPackageName();
        // ANDROID_ID is read through the activity's content resolver and becomes the deviceId seen
        // in each log.
        deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        area = DeviceInfo.getPlayerArea();
    }

    public static void setPushId(String id) {
        pushId = id;
    }

    public static void setADID(String id) {
        adid = id;
    }

    public static String getPackageName() {
        return packageName;
    }
}
