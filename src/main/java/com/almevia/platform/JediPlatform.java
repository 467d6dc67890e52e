/*
 * Holds the game's setup in one lazily created instance and links the login dialogs to the game's
 * callback. init stores the activity, app credentials, channel and callback, and reloads the
 * remembered accounts. login shows ActivityLogin. A successful login is stored through
 * loginCallback and then delivered by doCpLoginCallback, while doLoginCancel sends "cancel" to
 * onError.
 */
package com.almevia.platform;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏的入口: init后调用login打开登录框, 结果交给游戏的登录回调
 * (onSuccess收到用户数据, onError收到"cancel")
 */
public class JediPlatform {
    private static JediPlatform sInstance;
    public static Activity sActivity;
    private String appId;
    private String appKey;
    private String channel;
    private IRequestCallback cpLoginCallback;
    private JSONObject userData;

    public static synchronized JediPlatform getInstance() {
        if (sInstance == null) {
            sInstance = new JediPlatform();
        }
        return sInstance;
    }

    public void init(Activity activity, String appId, String appKey, String channel, IRequestCallback cpLoginCallback) {
        sActivity = activity;
        this.appId = appId;
        this.appKey = appKey;
        this.channel = channel;
        this.cpLoginCallback = cpLoginCallback;
        // Rereading here means each init picks up accounts saved since the previous one.
        LocalUser.readLocalUser(activity);
    }

    public void login() {
        // sActivity is static and set only by init, so init must run first.
        BekkoDialog.show(sActivity, ActivityLogin.class);
    }

    public Activity getActivity() {
        return sActivity;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getChannel() {
        return channel;
    }

    public void loginCallback(JSONObject data) {
        userData = data;
    }

    public void doCpLoginCallback() {
        try {
            // userData starts null and is set only by loginCallback, which must run before this. A
            // JSONException from the game's onSuccess is printed, not passed on.
            cpLoginCallback.onSuccess(userData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void doLoginCancel() {
        cpLoginCallback.onError("cancel");
    }
}
