/*
 * Base address of the account server; as a public non-final static, it can be reassigned before
 * requests are made.
 */
package com.almevia.platform;

public class PlatformConst {
    // 账号服务器地址
    public static String URL_LOGIN = "http://account.platform-site.example/api";
}
