/*
 * Stand-in for the IP helper of the Aliyun Log Android SDK, which is not served as a jar this
 * build can use. Only what JediData calls: AsyncGetIp GETs the URL on its own thread and sends
 * the handler a Message whose obj is the trimmed body; on failure it sends nothing.
 */
package com.aliyun.sls.android.sdk.utils;

import android.os.Handler;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class IPService {
    private static final IPService INSTANCE = new IPService();

    public static IPService getInstance() {
        return INSTANCE;
    }

    public void AsyncGetIp(final String url, final Handler handler) {
        new Thread() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    handler.sendMessage(handler.obtainMessage(0, body.trim()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
