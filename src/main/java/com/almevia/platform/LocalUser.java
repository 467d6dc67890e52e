/*
 * Keeps the remembered accounts and the last login in static fields and mirrors them to
 * LocalStorage under three keys. readLocalUser loads all three. writeLocalUser and delLocalUser
 * change the fields and then save all three, so the fields and the storage agree after each
 * change. Each account appears at most once in sLocalUsers.
 */
package com.almevia.platform;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本机记住的账号, 保存在LocalStorage中
 */
public class LocalUser {
    // [{"account":..., "pwd":...}]
    public static JSONArray sLocalUsers = new JSONArray();
    public static String sLastLoginAccount;
    public static String sLastLoginPwd;

    public static void readLocalUser(Activity activity) {
        try {
            // If nothing is stored, or the text is not a JSON array, parsing fails and the list
            // starts empty.
            sLocalUsers = new JSONArray(LocalStorage.getString(activity, "local_users"));
        } catch (JSONException e) {
            sLocalUsers = new JSONArray();
        }
        sLastLoginAccount = LocalStorage.getString(activity, "last_login_account");
        sLastLoginPwd = LocalStorage.getString(activity, "last_login_pwd");
    }

    /**
     * 记住账号(只保存一份), 并设为最后登录的账号
     */
    public static void writeLocalUser(Activity activity, String account, String pwd) {
        // Removing first keeps one entry per account and moves a re-saved account to the end. For
        // example, writing first and then second leaves [first, second], with second as the last
        // login.
        removeAccount(account);
        try {
            sLocalUsers.put(new JSONObject().put("account", account).put("pwd", pwd));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sLastLoginAccount = account;
        sLastLoginPwd = pwd;
        saveLocalUser(activity);
    }

    public static void delLocalUser(Activity activity, String account) {
        removeAccount(account);
        // Only deleting the last-login account clears the last login; deleting any other account
        // leaves it in place.
        if (account.equals(sLastLoginAccount)) {
            sLastLoginAccount = "";
            sLastLoginPwd = "";
        }
        saveLocalUser(activity);
    }

    private static void removeAccount(String account) {
        // Walking backwards lets remove(i) shift later entries without skipping any; account must
        // not be null.
        for (int i = sLocalUsers.length() - 1; i >= 0; i--) {
            if (account.equals(sLocalUsers.optJSONObject(i).optString("account"))) {
                sLocalUsers.remove(i);
            }
        }
    }

    private static void saveLocalUser(Activity activity) {
        LocalStorage.setString(activity, "local_users", sLocalUsers.toString());
        LocalStorage.setString(activity, "last_login_account", sLastLoginAccount);
        LocalStorage.setString(activity, "last_login_pwd", sLastLoginPwd);
    }
}
