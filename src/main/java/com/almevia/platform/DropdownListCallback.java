/*
 * Receives the taps from DropdownAdapter's rows: choosing an account, or deleting one at a
 * position.
 */
package com.almevia.platform;

public interface DropdownListCallback {
    void chooseCallback(String acc, String pwd);

    void deleteCallback(String account, int position);
}
