/*
 * Builds one JSON log from a topic, the static identity held in JediDataParams and JediData, and
 * the caller's tags. It then hands the log's text to HttpRequest.doPostWithNoDialog, with a URL
 * made from JediDataParams' endpoint and project. Both callbacks are empty, so the caller never
 * learns the outcome. getStackMsg turns an exception into its full printed stack trace.
 */
package com.almevia.jedidata;

import com.almevia.platform.HttpRequest;
import com.almevia.platform.IRequestCallback;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把一条日志(JSON)POST到 http://endpoint/project
 */
public class JediDataPost {
    // 国内日志服务
    public static String endpoint = "cn-log.jedidata.example";
    /**
     * postLogWithTopic never reads these four fields; its URL comes from JediDataParams.
     */
    public static String project = "jedidata";
    // 海外日志服务
    public static String endpoint_hw = "intl-log.jedidata.example";
    public static String project_hw = "jedidata-intl";

    /**
     * Posts on its own thread, with the device's identity beside the tags; a tag wins over an
     * identity field of the same name, such as charge's planId. A failed post is dropped, not thrown.
     */
    public static void postLogWithTopic(String topic, Map<String, String> customTags) {
        JSONObject log = new JSONObject();
        try {
            log.put("topic", topic);
            log.put("appId", JediDataParams.appId);
            log.put("packageName", JediDataParams.packageName);
            log.put("deviceId", JediDataParams.deviceId);
            log.put("adid", JediDataParams.adid);
            log.put("pushId", JediDataParams.pushId);
            log.put("planId", JediData.PLANID);
            log.put("channelId", JediData.CHANNELID);
            log.put("ip", JediData.getSourceIp());
            log.put("activite", JediData.activite);
            // customTags must not be null, since its entries are iterated with no check.
            for (Map.Entry<String, String> tag : customTags.entrySet()) {
                log.put(tag.getKey(), tag.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = "http://" + JediDataParams.endpoint + "/" + JediDataParams.project;
        HttpRequest.doPostWithNoDialog(JediData.activity, url, log.toString(), new IRequestCallback() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onError(String result) {
            }
        });
    }

    public static String getStackMsg(Exception e) {
        StringWriter stack = new StringWriter();
        // The trace is printed into a StringWriter, so the result is the same multi-line text that
        // printStackTrace writes, including any causes.
        e.printStackTrace(new PrintWriter(stack));
        return stack.toString();
    }
}
