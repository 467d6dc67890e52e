/*
 * First step of password recovery: a non-cancelable dialog takes an email address and posts it,
 * with the channel and a signature, to PlatformConst.URL_LOGIN as func=forgetPwdStepOne. If the
 * response code is zero, it stores the address in BekkoForgetPwdSendMsg and then opens the
 * code-entry dialog. During onCreate the dialog publishes itself in the static sDialog, so that
 * its view lookups, closeDialog and the BekkoSetNewPwd success handler can all reach it.
 */
package com.almevia.platform;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

public class BekkoForgetPwd extends Dialog {

    private Button bekko_back;
    private Button nextStep;
    private EditText findPwdWithAccount;
    private Activity sActivity;
    /**
     * This is static, so it holds the context of the most recently built instance; onCreate and
     * initView use it for resource lookups.
     */
    private static Context mContext;
    private static  String sAccount;

    public static Dialog sDialog;

    public BekkoForgetPwd(Context context){
        super(context, BekkoResourcesManager.getStyleId(context,"bekko_ui_dialog"));
        mContext = context;
        // The cast throws ClassCastException if the context is not an Activity; the activity is
        // needed for runOnUiThread and for HttpRequest.doPost.
        sActivity = (Activity) mContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(BekkoResourcesManager.getLayoutId(mContext,"bekko_forgetpwd"));

        // This must be set before initView, which passes sDialog to every view lookup.
        sDialog = this;
        initView();
        setCancelable(false);
    }

    private void initView() {
        // 	绑定返回按钮
        bekko_back = (Button) BekkoResourcesManager.getDialogViewTypeId(mContext, sDialog, "bekko_back");
        bekko_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
        // 绑定账号
        findPwdWithAccount = (EditText) BekkoResourcesManager.getDialogViewTypeId(mContext, sDialog, "bekko_editAccount");
        //绑定下一步按钮
        nextStep = (Button) BekkoResourcesManager.getDialogViewTypeId(sActivity, sDialog, "bekko_nextstep");
        nextStep.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String findAccount = findPwdWithAccount.getText().toString();
                // Only the empty string is rejected; whitespace or a malformed address still goes
                // to the server, which reports problems through msg.
                if (findAccount.equals("")) {
                    BekkoUtils.showToast(sActivity, "The mailbox cannot be empty");

                } else {
                    findPassword(findAccount);
                }
            }
        });
    }

    /**
     * 找回密码接口
     *
     * @param account
     */
    private void findPassword(final String account) {
        JSONObject jParam = new JSONObject();
        try {
            jParam.put("email", account);
            jParam.put("channel", JediPlatform.getInstance().getChannel());
            String signSource = "channel=" + JediPlatform.getInstance().getChannel() + "&email=" + account
                    + "&signKey=" + JediPlatform.getInstance().getAppKey();
            String sign = BekkoMD5.encode(signSource);

            String postParams = "func=forgetPwdStepOne"
                    + "&param=" + Uri.encode(jParam.toString())
                    + "&appid=" + JediPlatform.getInstance().getAppId()
                    + "&sign=" + sign;
            HttpRequest.doPost(sActivity, PlatformConst.URL_LOGIN, postParams, new IRequestCallback() {

                @Override
                public void onSuccess(String result) throws JSONException{
                    JSONObject resp = BekkoUtils.getJSONData(result);
                    int code = resp.getInt("code");
                    if (code == 0) {
                        // The address must be stored before the next dialog is shown, because that
                        // dialog's initView reads it once through getEmail.
                        BekkoForgetPwdSendMsg.setEmail(account);
                        BekkoDialog.showForPwdCodeDialog(sActivity);
                    } else {
                        String errorMsg = resp.getString("msg");
                        BekkoUtils.showToast(sActivity, errorMsg);
                    }
                }

                // HttpRequest has already shown a toast for HTTP and network errors, so nothing
                // more is done here and the dialog stays open for another try.
                @Override
                public void onError(String error) {
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void closeDialog(){
        if (sDialog != null) {
            // Clicks arrive on the UI thread, where runOnUiThread runs the Runnable at once, so
            // dismiss reads sDialog before the next line clears it.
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
