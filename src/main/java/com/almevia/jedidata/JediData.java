/*
 * Collects game analytics events and hands them to JediDataPost as a topic name plus a map of
 * string tags. init records the Activity and abroad flag, loads optional plan and channel ids from
 * a plan.properties asset, then passes one of two endpoint/project pairs to JediDataParams. The
 * public reporting methods check ids where required, build the tag map and post it. Shared static
 * state includes the Activity, plan, channel and device ids, a public IP filled in later by a
 * Handler, and an activation flag in the Activity's preferences that makes the activate event go
 * out only while that flag is unset. init or setActivity must run before setDeviceADID or the
 * asset check, which read activity directly.
 */
package com.almevia.jedidata;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.aliyun.sls.android.sdk.utils.IPService;
import com.almevia.platform.HttpRequest;
import com.almevia.platform.LocalStorage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class JediData {
    /**
     * 厂商渠道id
     */
    public static String PLANID = "";
    /**
     * 渠道id
     */
    public static String CHANNELID = "";
    // 一个Activity的实例
    public static Activity activity;
    // 设备ID
    public static String deviceADID = "";
    // 用户IP
    public static String ip = "0.0.0.0";
    //用户是否在国外登陆
    public static boolean isabroad = false;
    //是否激活
    public static int activite = 1;

    /**
     * Replaces the shared Activity without any of init's setup: no assets, endpoints, IP lookup or
     * activation.
     */
    public static void setActivity(Activity sActivity){
        activity=sActivity;
    }
    /**
     * The field assignments come first because isExistAssetsFile and the asset read below go
     * through the static activity, not the parameter.
     */
    public static void init(Activity sActivity, String appId, String clientSecret, boolean abroad){
        isabroad=abroad;
        activity = sActivity;
        String filename = "plan.properties";

        // Without the asset, PLANID and CHANNELID keep their current values, which are empty
        // strings unless something set them earlier.
        if(isExistAssetsFile(filename)){
            Properties prop = new Properties();
            InputStream input = null;
            try{
                input = JediData.activity.getAssets().open(filename);
                prop.load(input);
                // A key that is missing or empty leaves the current id untouched, so a line
                // "planId=" in the file does not clear a value set earlier.
                if (prop.getProperty("planId")!=null&&!prop.getProperty("planId").equals(""))PLANID = prop.getProperty("planId");
                if (prop.getProperty("adChannel")!=null&&!prop.getProperty("adChannel").equals(""))CHANNELID = prop.getProperty("adChannel");
            }catch (IOException e){
            }finally {
                // Closing happens in finally so the stream is released whether or not load
                // succeeded; a failure to close is ignored.
                if (input != null) try { input.close(); } catch (IOException e) { }
            }
        }
        //是否国外地址
        if(abroad){
            initParams(sActivity, appId, clientSecret, JediDataPost.endpoint_hw, JediDataPost.project_hw);
        }else{
            initParams(sActivity, appId, clientSecret, JediDataPost.endpoint, JediDataPost.project);
        }
    }

    /**
     * 判断ass目录是否存在某配置文件
     * @param fileName
     *            要判断的文件名称
     * @return boolean 是否存在该配置文件
     */
    private static boolean isExistAssetsFile(String fileName) {
        // Requires activity to be set; a null activity makes this throw before the try.
        AssetManager am = activity.getAssets();
        try {
            // 这个""在这里表示root路径,同时也可以传递路径参数
            String[] names = am.list("");
            for (int i = 0; i < names.length; i++) {
                // The argument is trimmed but the listed names are not, so " plan.properties "
                // matches the file plan.properties.
                if (names[i].equals(fileName.trim())) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached both when no name matches and when listing fails, so callers cannot tell the two
        // apart.
        return false;
    }
    public static String getPlanId() {
        return PLANID;
    }
    public static String getAdChannel() {
        return CHANNELID;
    }
    /**
     * 基本参数初始化
     */
    protected static void initParams(Activity sActivity, String id, String clientSecret, String endpoint, String project){
        // Any exception from setup or from the activate post is not rethrown; its stack text is
        // sent with the package name through HttpRequest.sendGet instead.
        try {
            JediDataParams.init(sActivity, id, clientSecret, endpoint, project);
            IPService.getInstance().AsyncGetIp("http://api.ipify.org?format=text", handler);
            if(!getActivated(sActivity)){
                // The flag is written before the event is posted, so a later call finds it set
                // even if the post throws and the catch below handles it.
                setActivated(sActivity);
                activite = 0;
                Map<String, String> customTagsActive = new HashMap<String, String>();
                // The area is the default locale's country code, for example "CN" when the locale
                // is zh_CN; a locale without a country gives an empty string.
                customTagsActive.put("area", Locale.getDefault().getCountry());
                JediDataPost.postLogWithTopic("activate", customTagsActive);
            }
        } catch (Exception e) {
            String error = JediDataPost.getStackMsg(e);
            String post = "packageName=" + JediDataParams.packageName + "&error=" + error;
            String url = "http://errors.example/p16pay/data_error.php";
            HttpRequest.sendGet(url, post);
        }
    }

    /**
     * 初始化push的授权码Push Id
     * @param pushId
     */
    public static void setPushId(String pushId){
        JediDataParams.setPushId(pushId);
    }

    /**
     * A Handler built with no Looper binds to the Looper of the thread that loads this class, so
     * that thread needs one (usually the main thread) or the construction throws.
     */
    @SuppressLint("HandlerLeak")
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Null or empty results leave the previous ip in place; a non-String obj fails the
                // cast and is caught and printed.
                if (msg.obj != null && !msg.obj.equals("")) {
                    ip = (String) msg.obj;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * 调用登录上报接口时 , 同时上报本机已有的平台账号信息
     * @param account
     */
    public static void JediDataPlatformLogin(String account) {
        // The account must hold 1 to 63 characters; otherwise the call throws and nothing is
        // posted.
        if (account == null || account.equals("") || account.length() > 63) {
            throw new IllegalArgumentException("JEDIDATA: 平台账号不能为空或长度不合法");
        }
        Map<String, String> customTags = new HashMap<String, String>();
        customTags.put("account", account);
        JediDataPost.postLogWithTopic("loginPlat", customTags);

    }

    /**
     * RoleCreate接口 : 用户在注册新账户 / 角色时 , 记录用户的相关信息
     * @param account
     * @param serverId
     * @param roleId
     * @param level
     */
    public static void JediDataCreateRole(String account, String serverId, String roleId, String level){
        // The overloads without an area tag their event with JediDataParams.area; the overloads
        // that take area use the caller's value instead.
        JediDataWithTopic("createRole", account, serverId, roleId, level);
    }

    /**
     * RoleLogin接口 : 用户在选择已有账户 / 角色登陆游戏时 , 记录用户的相关信息
     * @param account
     * @param serverId
     * @param roleId
     * @param level
     * @param vip
     * @param roleName
     */
    public static void JediDataEnterGame(String account, String serverId, String roleId, String level, String vip, String roleName){
        JediDataWithTopic("enterGame", account, serverId, roleId, level, vip, roleName);
    }

    /**
     * 用户在角色升级时上报
     * @param account
     * @param serverId
     * @param roleId
     * @param level
     */
    public static void JediDataUpdateLevel(String account, String serverId, String roleId, String level){
        JediDataWithTopic("levelUp", account, serverId, roleId, level);
    }

    /**
     * RoleCreate接口 : 用户在注册新账户 / 角色时 , 记录用户的相关信息
     * @param account
     * @param serverId
     * @param roleId
     * @param level
     */
    public static void JediDataCreateRole(String account, String serverId, String roleId, String level, String area){
        JediDataWithTopic("createRole", account, serverId, roleId, level, area);
    }

    /**
     * RoleLogin接口 : 用户在选择已有账户 / 角色登陆游戏时 , 记录用户的相关信息
     * @param account
     * @param serverId
     * @param roleId
     * @param level
     * @param vip
     * @param roleName
     */
    public static void JediDataEnterGame(String account, String serverId, String roleId, String level, String vip, String roleName, String area){
        JediDataWithTopic("enterGame", account, serverId, roleId, level, vip, roleName, area);
    }

    /**
     * 用户在角色升级时上报
     * @param account
     * @param serverId
     * @param roleId
     * @param level
     */
    public static void JediDataUpdateLevel(String account, String serverId, String roleId, String level, String area){
        JediDataWithTopic("levelUp", account, serverId, roleId, level, area);
    }

    /**
     * 统计游戏充值金额
     * @param account 用户的唯一标识，在整个环境中都不能重复
     * @param serverId 游戏中区服信息，区服id在一个账号中不能重复。
     * @param roleId 游戏角色的唯一标识，在一个区服中不能重复。
     * @param level 程序外用户角色等级
     * @param ustate 程序外用户渠道注册时间戳
     * @param planId 厂商渠道id
     * @param adChannel 广告渠道id
     * @param guest 是否是游客账号
     * @param charge_channel 充值渠道
     * @param json 附加上报字段的JSON字符串
     */
    public static void JediDataCharge(String account, String serverId, String roleId, String level, String ustate, String planId, String adChannel, String guest, String charge_channel, String json){
        // No id is checked here, unlike the role events; the planId and adChannel arguments are
        // used as given, not PLANID or CHANNELID.
        JediDataWithTopicCharge("charge", account, serverId, roleId, level, ustate, planId, adChannel, guest, charge_channel, json);
    }

    private static void JediDataWithTopicCharge(String topic, String account, String serverId, String roleId, String level, String ustate, String planId, String adChannel, String guest, String charge_channel, String json){
        try {
            Map<String, String> customTags = new HashMap<String, String>();
            customTags.put("adChannel", adChannel);
            customTags.put("account", account);
            customTags.put("serverId", serverId);
            customTags.put("roleId", roleId);
            customTags.put("level", level);
            customTags.put("ustate", ustate);
            customTags.put("area", JediDataParams.area);
            customTags.put("planId", planId);
            customTags.put("guest", guest);
            customTags.put("charge_channel", charge_channel);

            // Keys from json are added after the fixed tags, so a duplicate key wins: with json
            // {"level":"9","orderId":"A1"} the level tag becomes "9" and orderId is added.
            // Malformed json throws JSONException, which is caught, so no charge event is posted
            // at all.
            JSONObject jo = new JSONObject(json);
            Iterator<String> it = jo.keys();
            while (it.hasNext()) {
                String entry = it.next();
                // Every value in json must be a JSON string; a number such as 5 fails this cast
                // with ClassCastException, which the catch below does not handle, so it reaches
                // the caller.
                String value = (String)jo.get(entry);
                customTags.put(entry, value);
            }

            JediDataPost.postLogWithTopic(topic, customTags);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared limits in all four role overloads: account 1 to 63 characters, serverId 1 to 19,
     * roleId 1 to 30; level is not checked and may be null or empty.
     */
    private static void JediDataWithTopic(String topic, String account, String serverId, String roleId, String level){
        if (account == null || account.equals("") || account.length() > 63) {
            throw new IllegalArgumentException("JEDIDATA: 账号ID不能为空或长度不合法");
        }
        if (serverId == null || serverId.equals("") || serverId.length() > 19) {
            throw new IllegalArgumentException("JEDIDATA: 区服ID不能为空或长度不合法");
        }
        if (roleId == null || roleId.equals("") || roleId.length() > 30) {
            throw new IllegalArgumentException("JEDIDATA: 角色ID不能为空或长度不合法");
        }
        Map<String, String> customTags = new HashMap<String, String>();
        customTags.put("account", account);
        customTags.put("serverId", serverId);
        customTags.put("roleId", roleId);
        customTags.put("level", level);
        customTags.put("area", JediDataParams.area);
        JediDataPost.postLogWithTopic(topic, customTags);
    }

    /**
     * Same checks as the four-argument form, plus vip and roleName tags that are passed through
     * unchecked.
     */
    private static void JediDataWithTopic(String topic, String account, String serverId, String roleId, String level, String vip, String roleName){
        if (account == null || account.equals("") || account.length() > 63) {
            throw new IllegalArgumentException("JEDIDATA: 账号ID不能为空或长度不合法");
        }
        if (serverId == null || serverId.equals("") || serverId.length() > 19) {
            throw new IllegalArgumentException("JEDIDATA: 区服ID不能为空或长度不合法");
        }
        if (roleId == null || roleId.equals("") || roleId.length() > 30) {
            throw new IllegalArgumentException("JEDIDATA: 角色ID不能为空或长度不合法");
        }
        Map<String, String> customTags = new HashMap<String, String>();
        customTags.put("account", account);
        customTags.put("serverId", serverId);
        customTags.put("roleId", roleId);
        customTags.put("level", level);
        customTags.put("vip", vip);
        customTags.put("roleName", roleName);
        customTags.put("area", JediDataParams.area);
        JediDataPost.postLogWithTopic(topic, customTags);
    }

    /**
     * Same checks; the area tag comes from the argument, so a null area is posted as given.
     */
    private static void JediDataWithTopic(String topic, String account, String serverId, String roleId, String level, String area){
        if (account == null || account.equals("") || account.length() > 63) {
            throw new IllegalArgumentException("JEDIDATA: 账号ID不能为空或长度不合法");
        }
        if (serverId == null || serverId.equals("") || serverId.length() > 19) {
            throw new IllegalArgumentException("JEDIDATA: 区服ID不能为空或长度不合法");
        }
        if (roleId == null || roleId.equals("") || roleId.length() > 30) {
            throw new IllegalArgumentException("JEDIDATA: 角色ID不能为空或长度不合法");
        }
        Map<String, String> customTags = new HashMap<String, String>();
        customTags.put("account", account);
        customTags.put("serverId", serverId);
        customTags.put("roleId", roleId);
        customTags.put("level", level);
        customTags.put("area", area);
        JediDataPost.postLogWithTopic(topic, customTags);

    }

    /**
     * Combines the vip and roleName tags with a caller-supplied area; the id limits match the
     * other overloads.
     */
    private static void JediDataWithTopic(String topic, String account, String serverId, String roleId, String level, String vip, String roleName, String area){
        if (account == null || account.equals("") || account.length() > 63) {
            throw new IllegalArgumentException("JEDIDATA: 账号ID不能为空或长度不合法");
        }
        if (serverId == null || serverId.equals("") || serverId.length() > 19) {
            throw new IllegalArgumentException("JEDIDATA: 区服ID不能为空或长度不合法");
        }
        if (roleId == null || roleId.equals("") || roleId.length() > 30) {
            throw new IllegalArgumentException("JEDIDATA: 角色ID不能为空或长度不合法");
        }
        Map<String, String> customTags = new HashMap<String, String>();
        customTags.put("account", account);
        customTags.put("serverId", serverId);
        customTags.put("roleId", roleId);
        customTags.put("level", level);
        customTags.put("vip", vip);
        customTags.put("roleName", roleName);
        customTags.put("area", area);
        JediDataPost.postLogWithTopic(topic, customTags);
    }

    /**
     * Takes no account and checks no ids; json is merged after the fixed tags, so its keys
     * override them, and its values must be strings as in the charge method.
     */
    private static void JediDataWithTopic(String topic, String serverId, String roleId, String level, String orderId, String payFee, String productName, String goldNum, String vip, String json){
        try {
            Map<String, String> customTags = new HashMap<String, String>();
            customTags.put("serverId", serverId);
            customTags.put("roleId", roleId);
            customTags.put("level", level);
            customTags.put("orderId", orderId);
            customTags.put("payFee", payFee);
            customTags.put("productName", productName);
            customTags.put("goldNum", goldNum);
            customTags.put("vip", vip);
            JSONObject jo = new JSONObject(json);
            Iterator<String> it = jo.keys();
            while (it.hasNext()) {
                String entry = it.next();
                String value = (String)jo.get(entry);
                customTags.put(entry, value);
            }
            JediDataPost.postLogWithTopic(topic, customTags);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否已经激活
     * @param mActivity
     * @return
     */
    private static boolean getActivated(Activity mActivity) {
        // getPreferences uses a file tied to the Activity's class, so
        // passing a different Activity class reads a separate flag and activates again.
        SharedPreferences pre = mActivity.getPreferences(Activity.MODE_PRIVATE);
        return pre.getBoolean("activated", false);
    }
    /**
     * 激活app
     * @param mActivity
     */
    private static void setActivated(Activity mActivity) {
        SharedPreferences pre = mActivity.getPreferences(Activity.MODE_PRIVATE);
        // The flag is written only when unset, and commit writes it synchronously before
        // returning, so a getActivated call right after sees true.
        if (!pre.getBoolean("activated", false)) {
            SharedPreferences.Editor editor = pre.edit();
            editor.putBoolean("activated", true);
            editor.commit();
        }
    }

    /**
     * 获取设备号
     * @param mActivity
     * @return
     */
    public static String getDeviceId(Activity mActivity) {
        // Returns JediDataParams.deviceId; the Activity argument is not read.
        return JediDataParams.deviceId;
    }

    protected static String getSourceIp() {
        return ip;
    }


    /**
     * Held only through setDeviceIDX and getDeviceIDX; it is separate from deviceADID and is not
     * passed to JediDataParams here.
     */
    private static String device_id;

    /**
     * 初始化手机的 ADID
     */
    public static void setDeviceADID(String adid) {
        // Precedence is the stored value, then the adid argument, then ANDROID_ID. A stored "abc"
        // stays even when called with "xyz"; with nothing stored and adid null, ANDROID_ID is
        // saved and reused on later calls.
        deviceADID = LocalStorage.getString(activity, "device_adid");

        // Read on every call, even when a stored value makes it unnecessary.
        String androidId = Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        if (deviceADID == null || deviceADID.equals("")) {
            deviceADID = adid;
            if (deviceADID == null || deviceADID.equals("")) {
                deviceADID = androidId;
            }
            // Storage is written only when nothing was stored, so the first resolved id sticks
            // across calls.
            LocalStorage.setString(activity, "device_adid", deviceADID);
        }
        // Forwarded on every call, including when the stored value was reused.
        JediDataParams.setADID(deviceADID);
    }
    public static void setDeviceIDX(String adid) {
        device_id = adid;
    }
    public static String getDeviceIDX() {
        return device_id;
    }

    /**
     * 获取设备型号
     * @return
     */
    public static String getDeviceName() {
        return DeviceInfo.getSystemModel();
    }

    /**
     * 获取应用当前的包名
     * @return
     */
    public static String getPackageName() {
        return JediDataParams.getPackageName();
    }

    /**
     * 获取玩家当前的地区
     * @return
     */
    public static String getPlayerArea() {
        return DeviceInfo.getPlayerArea();
    }

    /**
     * 获取SDK的版本号
     * @return
     */
    public static String getVersion() {
        return "2.1";
    }
}
