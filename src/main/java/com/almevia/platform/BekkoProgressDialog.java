/*
 * A dialog holding only an indeterminate ProgressBar; setCancelable(false) stops the back key from
 * closing it, so it stays until dismissed in code.
 */
package com.almevia.platform;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

/**
 * 请求进行中显示的加载框
 */
public class BekkoProgressDialog extends Dialog {
    public BekkoProgressDialog(Activity activity, int theme) {
        super(activity, theme);
        setContentView(new ProgressBar(activity));
        setCancelable(false);
    }
}
