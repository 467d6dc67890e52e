/*
 * Final step of password recovery: shows the account read-only, checks the new password's length
 * locally, and posts it with the channel and email as func=forgetPwdStepFour. If the code is zero,
 * it remembers the password and shows an alert whose button dismisses this dialog and the two
 * earlier ones through their static sDialog fields. The account must be stored with setAccount
 * before this dialog is created, because initView copies it into the view once.
 */
package com.almevia.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

public class BekkoSetNewPwd extends Dialog {

    private static Context sContext;
    /**
     * This is private, unlike in the earlier steps; view lookups and closeDialog go through it,
     * and onCreate sets it before initView.
     */
    private static Dialog sDialog;
    private Activity sActivity;
    private Button finish;
    private EditText bekko_newpwd;
    private EditText bekko_editAccount;
    /**
     * This is public static and is filled by BekkoForgetPwdSendMsg after the server accepts the
     * verification code.
     */
    public static String account;
    /**
     * This is set only after the server accepts the change, and is then read by showDialog's
     * Runnable.
     */
    private String newpwd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(BekkoResourcesManager.getLayoutId(sContext, "bekko_set_newpwd"));
        sDialog = this;
        initView();
        setCancelable(false);
    }

    public BekkoSetNewPwd(Context context) {
        super(context, BekkoResourcesManager.getStyleId(context, "bekko_ui_dialog"));
        sContext = context;
        sActivity = (Activity) context;
    }
    private void  initView(){
        // 绑定返回按钮
        BekkoResourcesManager.getDialogViewTypeId(sContext, sDialog, "bekko_back")
                .setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        // 绑定账号
        account = getAccount();
        bekko_editAccount = (EditText) BekkoResourcesManager.getDialogViewTypeId(sContext, sDialog, "bekko_editAccount");
        bekko_editAccount.setText(account);
        bekko_editAccount.setEnabled(false);

        //绑定新密码
        bekko_newpwd = (EditText) BekkoResourcesManager.getDialogViewTypeId(sContext, sDialog, "bekko_newpwd");
        BekkoUtils.setEditTextInhibitInputSpace(bekko_newpwd);

        //绑定完成按钮
        finish = (Button) BekkoResourcesManager.getDialogViewTypeId(sContext, sDialog, "bekko_setpwd_finish");

        finish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The text is read through BekkoResourcesManager by view name, not from the
                // bekko_newpwd field bound above.
                String newPwd = BekkoResourcesManager.getDialogEditText(sContext, sDialog, "bekko_newpwd");

                // Emptiness is checked first, so an empty entry gets its own message rather than
                // the length message.
                if (newPwd.equals("")) {
                    BekkoUtils.showToast(sActivity, "The password cannot be empty");
                } else {
                    // The accepted range is 6 to 20 characters inclusive: "abc12" (5) gets the
                    // length toast, and "abc123" (6) is sent.
                    if (newPwd.length() < 6 || newPwd.length() > 20) {
                        BekkoUtils.showToast(sActivity, "The length of the password ranges from 6 to 20 digits");
                    } else {
                        setNewPassword(newPwd);
                    }
                }
            }
        });
    }
    /*
     * 设置accountName
     */
    public static void setAccount(String account_input) {
        account = account_input;
    }
    /*
     * 获取account
     */
    public String getAccount() {
        return account;
    }

    /**
     * 设置新密码接口
     *
     * @param newPassword
     */
    private void setNewPassword(final String newPassword) {
        try {
            JSONObject jParam = new JSONObject();
            jParam.put("channel", JediPlatform.getInstance().getChannel());
            jParam.put("email", account);
            jParam.put("newPwd", newPassword);
            String signSource = "channel=" + JediPlatform.getInstance().getChannel() + "&email=" + account + "&newPwd=" + newPassword
                    + "&signKey=" + JediPlatform.getInstance().getAppKey();
            String sign = BekkoMD5.encode(signSource);
            String postParams = "func=forgetPwdStepFour"
                    + "&param=" + Uri.encode(jParam.toString())
                    + "&appid=" + JediPlatform.getInstance().getAppId()
                    + "&sign=" + sign;
            HttpRequest.doPost(sActivity, PlatformConst.URL_LOGIN, postParams, new IRequestCallback() {

                @Override
                public void onSuccess(String result) throws JSONException{

                    JSONObject resp = BekkoUtils.getJSONData(result);
                    int code = resp.getInt("code");
                    if (code == 0) {
                        // This is stored before showDialog because the alert's message reads the
                        // field, not this callback's parameter.
                        newpwd = newPassword;
                        showDialog();

                    } else {
                        String errorMsg = resp.getString("msg");
                        BekkoUtils.showToast(sActivity, errorMsg);
                    }
                }

                @Override
                public void onError(String error) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showDialog(){
        // onSuccess runs on HttpRequest's worker thread, so the alert has to be built and shown on
        // the UI thread.
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(sActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setMessage("Password changed successfully, your new password is " + newpwd)
                        .setCancelable(false)
                        .setPositiveButton("OK,I Got it", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The null checks cover earlier dialogs already closed through
                                // their own back buttons, which clear their sDialog.
                                if (BekkoForgetPwd.sDialog != null) {
                                    BekkoForgetPwd.sDialog.dismiss();
                                }
                                if (BekkoForgetPwdSendMsg.sDialog != null) {
                                    BekkoForgetPwdSendMsg.sDialog.dismiss();
                                }
                                // This dialog is dismissed last, after the two earlier steps, so
                                // the whole recovery flow closes with a single tap.
                                closeDialog();
                            }
                        })
                        .create()
                        .show();
            }
        });
    }

    private void closeDialog() {
        if (sDialog != null) {
            sActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sDialog.dismiss();
                }
            });
            sDialog = null;
        }
    }
}
