/*
 * Each public method names one dialog class and passes it to show, which builds that class by
 * reflection on the activity's UI thread and shows it.
 */
package com.almevia.platform;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

/**
 * 打开各个对话框; 可在HTTP线程调用, 对话框总在UI线程创建和显示
 */
public class BekkoDialog {
    public static void showMailRegisterDialog(Activity activity) {
        show(activity, BekkoAccountRegister.class);
    }

    public static void showCodeRegisterDialog(Activity activity) {
        show(activity, BekkoCodeRegister.class);
    }

    public static void showForPwdDialog(Activity activity) {
        show(activity, BekkoForgetPwd.class);
    }

    public static void showForPwdCodeDialog(Activity activity) {
        show(activity, BekkoForgetPwdSendMsg.class);
    }

    public static void showNewPwdDialog(Activity activity) {
        show(activity, BekkoSetNewPwd.class);
    }

    static void show(final Activity activity, final Class<? extends Dialog> dialogClass) {
        // The class needs a public constructor taking exactly a Context; getConstructor does not
        // match one declared with an Activity parameter. runOnUiThread runs the task at once on
        // the UI thread and queues it from any other thread, so in that case the dialog may not
        // exist yet when show returns.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    dialogClass.getConstructor(Context.class).newInstance(activity).show();
                } catch (ReflectiveOperationException e) {
                    // A missing or throwing constructor surfaces as an IllegalStateException on
                    // the UI thread, not at the caller of show.
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
