/*
 * Result hooks for a request; onSuccess may throw JSONException so implementations can parse the
 * reply without catching.
 */
package com.almevia.platform;

import org.json.JSONException;

public interface IRequestCallback {
    void onSuccess(String result) throws JSONException;

    void onError(String result);
}
