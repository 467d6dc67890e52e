/*
 * UI helpers for the account dialogs: toasting from any thread, widening a view's touch target,
 * checking an email's shape, blocking spaces in a field, parsing a JSON reply and showing a web
 * page in a full-screen dialog.
 */
package com.almevia.platform;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Patterns;
import android.view.TouchDelegate;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class BekkoUtils {
    /**
     * 可在任意线程调用
     */
    public static void showToast(final Activity activity, final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 把view的点击区域向四周扩大size像素
     */
    public static void expandTouchArea(final View view, final int size) {
        final View parent = (View) view.getParent();
        // Posting to the parent defers the work until after pending layout, so getHitRect reads
        // the child's laid-out bounds. A parent holds only one TouchDelegate, so a later call for
        // a sibling replaces this one.
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect();
                view.getHitRect(rect);
                // Negative insets grow the rect: a hit rect of (10,10,50,50) with size 8 becomes
                // (2,2,58,58).
                rect.inset(-size, -size);
                parent.setTouchDelegate(new TouchDelegate(rect, view));
            }
        });
    }

    public static boolean isEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * 禁止输入空格
     */
    public static void setEditTextInhibitInputSpace(EditText editText) {
        // setFilters replaces the field's whole filter array, so any filter set earlier is
        // dropped.
        editText.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String input = source.subSequence(start, end).toString();
                // Returning null keeps the input as typed; otherwise the spaces are removed, so
                // typing or pasting "new pass&1" leaves "newpass&1".
                return input.contains(" ") ? input.replace(" ", "") : null;
            }
        }});
    }

    public static JSONObject getJSONData(String result) throws JSONException {
        return new JSONObject(result);
    }

    /**
     * 在应用内打开网页
     */
    public static void openUrlInApp(Activity activity, String url) {
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        dialog.setContentView(webView);
        dialog.show();
    }
}
