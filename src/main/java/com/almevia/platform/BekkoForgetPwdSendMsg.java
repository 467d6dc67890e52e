/*
 * Second step of password recovery: shows the stored email read-only and asks the server to mail a
 * verification code (func=forgetPwdStepTwo). It then submits the entered code
 * (func=forgetPwdStepThree), and a zero response code hands the email to BekkoSetNewPwd and opens
 * the new-password dialog. The email arrives through the static setEmail, which must be called
 * before the dialog is created because initView reads it once. A 60-second TimeCount locks the
 * send button between code requests.
 */
package com.almevia.platform;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

public class BekkoForgetPwdSendMsg extends Dialog {

    /**
     * This is static, so it always refers to the context of the latest instance; onCreate and
     * initView use it for layout and view lookups.
     */
    private static Context sContext;
    public static Dialog sDialog;
    private Activity sActivity;

    private Button bekko_back;
    private Button bekko_nextstep;
    private EditText emailField;
    private static EditText yzm;
    private Button sendVerifyCode;
    private TimeCount time;
    /**
     * This is static so that setEmail can fill it before any instance exists; every request in
     * this class signs and sends this value.
     */
    private static String account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(BekkoResourcesManager.getLayoutId(sContext, "bekko_findpwd_send_msg"));

        sDialog = this;
        initView();
        setCancelable(false);
        // The timer is created after initView, but the send button can only be clicked once
        // onCreate has returned, so sendMsg always finds time set.
        time = new TimeCount(60000, 1000);
    }

    public BekkoForgetPwdSendMsg(Context context) {
        super(context, BekkoResourcesManager.getStyleId(context, "bekko_ui_dialog"));
        sContext = context;
        sActivity = (Activity) context;
    }

    private void initView() {
        // This reads the value stored earlier by setEmail; the field is then disabled, so the
        // address cannot be edited at this step.
        account = getEmail();
        // 	绑定返回按钮
        bekko_back = (Button) BekkoResourcesManager.getDialogViewTypeId(sContext, sDialog, "bekko_back");
        bekko_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
        //验证码
        yzm = (EditText) BekkoResourcesManager.getDialogViewTypeId(sContext, sDialog, "yzm");
        //发送验证码
        sendVerifyCode = (Button) BekkoResourcesManager.getDialogViewTypeId(sContext, sDialog, "bekko_sendVerifyCode");
        //下一步按钮
        bekko_nextstep = (Button) BekkoResourcesManager.getDialogViewTypeId(sContext, sDialog, "bekko_nextstep");
        // 邮箱（只读显示）
        emailField = (EditText) BekkoResourcesManager.getDialogViewTypeId(sContext, sDialog, "phoneNumber");
        emailField.setText(account);
        emailField.setEnabled(false);

        sendVerifyCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendMsg();
            }
        });

        bekko_nextstep.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String code = yzm.getText().toString();
                // Only an empty code is caught locally; a wrong code is left for the server to
                // reject with a msg toast.
                if (code.equals("")) {
                    BekkoUtils.showToast(sActivity, "The Verification Code cannot be empty");
                } else {
                    sendVerifyCode(code);
                }
            }
        });
    }

    public static void setEmail(String accountNo) {
        account = accountNo;
    }

    public String getEmail() {
        return account;
    }

    private void sendMsg() {
        // The countdown starts before, and regardless of, the request, so a failed send still
        // locks the button for the full 60 seconds.
        time.start();
        sendEmail();
    }

    /**
     * 请求向邮箱发送验证码
     */
    private void sendEmail() {
        JSONObject jParam = new JSONObject();
        try {
            jParam.put("email", account);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String signSource = "email=" + account + "&signKey=" + JediPlatform.getInstance().getAppKey();
        String sign = BekkoMD5.encode(signSource);

        String postParams = "func=forgetPwdStepTwo"
                + "&param=" + Uri.encode(jParam.toString())
                + "&appid=" + JediPlatform.getInstance().getAppId()
                + "&sign=" + sign;
        HttpRequest.doPost(sActivity, PlatformConst.URL_LOGIN, postParams, new IRequestCallback() {

            @Override
            public void onSuccess(String result) throws JSONException{
                JSONObject resp = BekkoUtils.getJSONData(result);
                int code = resp.getInt("code");
                if (code != 0) {
                    String errorMsg = resp.getString("msg");
                    BekkoUtils.showToast(sActivity, errorMsg);
                }
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * 输入验证码进行下一步
     *
     * @param acode
     */
    private void sendVerifyCode(String acode) {
        JSONObject jParam = new JSONObject();
        try {
            jParam.put("email", account);
            jParam.put("emailCode", acode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String signSource = "email=" + account + "&emailCode=" + acode + "&signKey=" + JediPlatform.getInstance().getAppKey();
        String sign = BekkoMD5.encode(signSource);

        String postParams = "func=forgetPwdStepThree"
                + "&param=" + Uri.encode(jParam.toString())
                + "&appid=" + JediPlatform.getInstance().getAppId()
                + "&sign=" + sign;
        HttpRequest.doPost(sActivity, PlatformConst.URL_LOGIN, postParams, new IRequestCallback() {

            @Override
            public void onSuccess(String result) throws JSONException{
                JSONObject resp = BekkoUtils.getJSONData(result);
                int code = resp.getInt("code");
                if (code == 0) {
                    // The email is passed on before showNewPwdDialog so that the next dialog's
                    // initView can read it through getAccount.
                    BekkoSetNewPwd.setAccount(account);
                    BekkoDialog.showNewPwdDialog(sActivity);
                } else {
                    String errorMsg = resp.getString("msg");
                    BekkoUtils.showToast(sActivity, errorMsg);
                }
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    private void closeDialog() {
        if (sDialog != null) {
            // Back clicks arrive on the UI thread, so the Runnable runs immediately and dismisses
            // before sDialog is cleared.
            sActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sDialog.dismiss();
                }
            });
            sDialog = null;
        }
    }


    /**
     * Drives the send button's label and clickability, counting down from the 60000 ms set in
     * onCreate in 1000 ms ticks; it is started by sendMsg.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }
        @Override
        public void onFinish() {// 计时完毕时触发
            sendVerifyCode.setText("Send Code");
            sendVerifyCode.setClickable(true);
            sendVerifyCode.setTextColor(Color.parseColor("#FFA54F"));
        }
        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            sendVerifyCode.setTextColor(Color.parseColor("#D4D4D4"));
            sendVerifyCode.setClickable(false);
            sendVerifyCode.setText("Resend "+millisUntilFinished / 1000 +"s");
        }
    }
}
