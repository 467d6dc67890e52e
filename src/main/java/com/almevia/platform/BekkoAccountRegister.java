/*
 * Collects an email, a password and its confirmation, checks them locally, then posts a signed
 * sendMailforRegist request. On code 0 it stores the email and password in the static acc and pwd
 * and opens the code-entry dialog, which reads them to finish registration. The context, activity
 * and current dialog are kept in static fields set by the constructor and onCreate, and every view
 * is found through sDialog, so initView must run after sDialog is set. checkAccountPre sends the
 * same request with doPostWithNoDialog and only shows messages containing "already".
 */
package com.almevia.platform;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

public class BekkoAccountRegister extends Dialog {
    /**
     * Static, so creating another register dialog replaces the context used by all instances.
     */
    private static Context mContext;
    public static Activity sActivity;
    public static Dialog sDialog;
    private  EditText bekko_inputAccount,bekko_inputPassword,bekko_ensurePassword;
    private Button register_nextstep;
    /**
     * acc and pwd are written only when the send-mail request returns code 0, and
     * BekkoCodeRegister reads them to build its registration request; they keep their values after
     * registration.
     */
    public static String acc;
    public static String pwd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(BekkoResourcesManager.getLayoutId(mContext, "bekko_account_register"));
        // Must precede initView, since every view lookup there goes through sDialog.
        sDialog = this;
        initView();   //初始化信息
        setCancelable(false);
    }

    public BekkoAccountRegister(Context context) {
        super(context,BekkoResourcesManager.getStyleId(context,"bekko_ui_dialog"));
        mContext = context;
        sActivity = (Activity)mContext;
    }

    private void initView() {
        // The back button only closes this dialog; no cancel callback is sent anywhere.
        Button bekko_back = (Button) BekkoResourcesManager.getDialogViewTypeId(sActivity, sDialog, "bekko_back");
        bekko_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDialog();
            }
        });
        bekko_inputAccount=(EditText)BekkoResourcesManager.getDialogViewTypeId(sActivity, sDialog,"bekko_inputAccount");
        // After every edit it checks bekko_inputAccount's current text with BekkoUtils.isEmail and
        // shows a toast each time that check fails.
        TextWatcher emailWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!BekkoUtils.isEmail(bekko_inputAccount.getText().toString())){
                    BekkoUtils.showToast(sActivity,"Please enter the correct email");
                }
            }
        };
        bekko_inputPassword=(EditText)BekkoResourcesManager.getDialogViewTypeId(sActivity, sDialog,"bekko_inputPassword");
        bekko_inputPassword.addTextChangedListener(emailWatcher);

        bekko_ensurePassword=(EditText)BekkoResourcesManager.getDialogViewTypeId(sActivity, sDialog,"bekko_ensurePassword");
        // Blocks spaces in both password fields, so the equality and length checks below never
        // count spaces.
        BekkoUtils.setEditTextInhibitInputSpace(bekko_inputPassword);
        BekkoUtils.setEditTextInhibitInputSpace(bekko_ensurePassword);
        register_nextstep=(Button) BekkoResourcesManager.getDialogViewTypeId(sActivity, sDialog,"bekko_account_register_nextstep");
        register_nextstep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: any empty field, then mismatch, then length. Example: "abc"
                // typed twice passes the match but fails length 3 < 6; 20 characters pass, 21 are
                // rejected. The limit counts characters of any kind.
                final String getAccount= BekkoResourcesManager.getDialogEditText(mContext, sDialog, "bekko_inputAccount");
                final String getInputPassword = BekkoResourcesManager.getDialogEditText(mContext, sDialog, "bekko_inputPassword");
                final String getEnsurePassword=BekkoResourcesManager.getDialogEditText(mContext, sDialog, "bekko_ensurePassword");
                if (getAccount.equals("")||getInputPassword.equals("")||getEnsurePassword.equals("")){
                    BekkoUtils.showToast(sActivity,"The account or password cannot be empty");
                }else {
                    if (!getInputPassword.equals(getEnsurePassword)) { //两次输入的密码不一致
                        BekkoUtils.showToast(sActivity,"The passwords entered are inconsistent");
                    }else {
                        if (getInputPassword.length()<6||getInputPassword.length()>20){
                            BekkoUtils.showToast(sActivity,"The length of the password ranges from 6 to 20 digits");
                        }else {
                            checkAccount(getAccount,getInputPassword);
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends the same signed request as checkAccount but without a progress dialog, ignores
     * success, and only surfaces a nonzero-code msg that contains "already".
     */
    private void checkAccountPre(String input){
        JSONObject obj = new JSONObject();
        try {
            obj.put("email", input);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The signed string is "email=<input>&signKey=<app key>"; the key is never placed in the
        // request body.
        StringBuilder signSource = new StringBuilder();
        signSource.append("email="+input);
        signSource.append("&signKey="+ JediPlatform.getInstance().getAppKey());

        StringBuilder data = new StringBuilder("");
        data.append("func=sendMailforRegist");
        data.append("&param="+Uri.encode(obj.toString()));
        data.append("&appid="+JediPlatform.getInstance().getAppId());
        String sign = BekkoMD5.encode(signSource.toString());
        data.append("&sign="+sign);
        HttpRequest.doPostWithNoDialog(sActivity, PlatformConst.URL_LOGIN, data.toString(), new IRequestCallback() {
            @Override
            public void onSuccess(String result) throws JSONException {
                JSONObject obj = BekkoUtils.getJSONData(result);
                int code = obj.getInt("code");
                // Any other nonzero-code message is dropped silently here.
                if (code!=0){
                    String msg = obj.getString("msg");
                    if (msg.contains("already")){
                        BekkoUtils.showToast(sActivity, msg);
                    }
                }
            }

            @Override
            public void onError(String result) {

            }
        });
    }

    /**
     * Asks the server to send a registration mail to the account. The request is signed like
     * checkAccountPre, and the account and password are captured so the success branch can pass
     * them on.
     */
    private void checkAccount(final String account, final String password){
        JSONObject obj = new JSONObject();
        try {
            obj.put("email", account);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringBuilder signSource = new StringBuilder();
        signSource.append("email="+account);
        signSource.append("&signKey="+ JediPlatform.getInstance().getAppKey());

        StringBuilder data = new StringBuilder("");
        data.append("func=sendMailforRegist");
        data.append("&param="+Uri.encode(obj.toString()));
        data.append("&appid="+JediPlatform.getInstance().getAppId());
        String sign = BekkoMD5.encode(signSource.toString());
        data.append("&sign="+sign);
        HttpRequest.doPost(sActivity, PlatformConst.URL_LOGIN, data.toString(), new IRequestCallback() {
            @Override
            public void onSuccess(String result) throws JSONException {
                JSONObject obj = BekkoUtils.getJSONData(result);
                int code = obj.getInt("code");
                if(code == 0){
                    // acc and pwd are set on the UI thread immediately before the code dialog
                    // opens, so that dialog sees this attempt's values.
                    sActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            acc=account;
                            pwd=password;
                            BekkoDialog.showCodeRegisterDialog(sActivity);
                        }
                    });
                }else {
                    // On a nonzero code the server's msg is shown and this dialog stays open for
                    // correction.
                    String msg = obj.getString("msg");
                    BekkoUtils.showToast(sActivity, msg);
                }
            }

            // Network errors are ignored, so the user gets no feedback and stays on this dialog.
            @Override
            public void onError(String result) {

            }
        });
    }
    /**
     * The null check turns repeated calls into no-ops; sDialog is cleared so the code dialog's
     * check for an open register dialog sees none.
     */
    public void closeDialog(){
        if(sDialog!=null){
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
