/*
 * One remembered account: the account name and its password, as listed by DropdownAdapter.
 */
package com.almevia.platform;

public class AccountInfo {
    public String acc;
    public String pwd;

    public AccountInfo(String acc, String pwd) {
        this.acc = acc;
        this.pwd = pwd;
    }
}
