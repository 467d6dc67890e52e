/*
 * Finishes email registration: takes the verification code, combines it with the email and
 * password stored in BekkoAccountRegister.acc and pwd, and posts a signed registByEmail request.
 * On code 0 it dismisses the register dialog and itself and shows a confirmation toast; on another
 * code it shows the server's msg and stays open. Two text links open the terms and policy pages
 * inside the app.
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
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class BekkoCodeRegister extends Dialog {
    /**
     * Per-instance context, while the activity and current dialog are static and shared with any
     * other instance.
     */
    private Context sContext;
    private static Activity sActivity;
    public static Dialog sDialog;
    private static EditText yzm;
    private TextView service,policy;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(BekkoResourcesManager.getLayoutId(sContext, "bekko_mail_code_register"));
        // Set before initView, which finds every view through sDialog.
        sDialog = this;
        initView();   //初始化信息
        setCancelable(false);
    }

    public BekkoCodeRegister(Context context) {
        super(context,BekkoResourcesManager.getStyleId(context,"bekko_ui_dialog"));
        sContext = context;
        sActivity = (Activity)sContext;
    }

    private void initView(){
        Button bekko_back = (Button)BekkoResourcesManager.getDialogViewTypeId(sContext, sDialog,"bekko_back");
        bekko_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDialog();
            }
        });
        yzm=(EditText)BekkoResourcesManager.getDialogViewTypeId(sContext, sDialog,"yzm");
        Button register=(Button)BekkoResourcesManager.getDialogViewTypeId(sContext, sDialog,"bekko_mobile_register");
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the code again by resource name; only an empty string is rejected here,
                // and the format is left to the server.
                final String getYzm = BekkoResourcesManager.getDialogEditText(sContext, sDialog, "yzm");
                if (getYzm.equals("")) {
                    BekkoUtils.showToast(sActivity, "The verification code cannot be empty");
                } else {
                    registerAccount(getYzm);
                }
            }
        });
        service =(TextView)BekkoResourcesManager.getDialogViewTypeId(sContext, sDialog,"service");
        policy =(TextView)BekkoResourcesManager.getDialogViewTypeId(sContext, sDialog,"policy");
        // Both links open fixed pages through BekkoUtils.openUrlInApp without leaving this dialog.
        service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BekkoUtils.openUrlInApp(sActivity,"https://www.platform-site.example/#/Terms");
            }
        });
        policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BekkoUtils.openUrlInApp(sActivity,"https://www.platform-site.example/#/Policy");
            }
        });
    }

    /**
     * Depends on BekkoAccountRegister having stored acc and pwd after a successful send-mail
     * request. The signed string lists its keys alphabetically and ends with the app key, e.g.
     * "channel=c&email=e&emailCode=123456&pwd=p&signKey=k".
     */
    private void registerAccount(String yzm) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("channel", JediPlatform.getInstance().getChannel());
            obj.put("email", BekkoAccountRegister.acc);
            obj.put("emailCode",yzm);
            obj.put("pwd", BekkoAccountRegister.pwd);
            StringBuilder signSource = new StringBuilder();
            signSource.append("channel="+JediPlatform.getInstance().getChannel());
            signSource.append("&email="+BekkoAccountRegister.acc);
            signSource.append("&emailCode="+yzm);
            signSource.append("&pwd="+BekkoAccountRegister.pwd);
            signSource.append("&signKey="+ JediPlatform.getInstance().getAppKey());

            StringBuilder data = new StringBuilder("");
            data.append("func=registByEmail");
            // Only the URL-encoded JSON, appid and sign are sent; the sign covers the raw values,
            // not the encoded JSON.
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
                        // Closes the earlier register dialog directly through its static field
                        // when it is still set; that field is not cleared here.
                        if (BekkoAccountRegister.sDialog != null) {
                            BekkoAccountRegister.sDialog.dismiss();
                        }
                        closeDialog();
                        BekkoUtils.showToast(sActivity,"Your Kestrel ID has been created");
                    }else {
                        // A nonzero code shows the server's msg and leaves the dialog open so
                        // another code can be entered.
                        String msg = obj.getString("msg");
                        BekkoUtils.showToast(sActivity, msg);
                    }
                }

                @Override
                public void onError(String result) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * The null check makes repeated calls no-ops; clearing the static field drops the reference to
     * this dialog.
     */
    public void closeDialog(){
        if(sDialog!=null){
            sDialog.dismiss();
            sDialog = null;
        }
    }
}
