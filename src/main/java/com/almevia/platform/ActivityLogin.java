/*
 * Shows a non-cancelable login dialog that collects an account and password, prefilled from
 * LocalUser's last login, and posts a signed loginByAccount request. The constructor stores the
 * context in static fields, and onCreate publishes the dialog as sDialog before initView looks up
 * every view through it, so no view is reachable before onCreate. A dropdown PopupWindow, built on
 * first use from LocalUser.sLocalUsers, lets the user pick or delete a saved account. On response
 * code 0 the credentials and the checkbox state are saved, the platform login callbacks fire and
 * the dialog closes; otherwise the form is shown again with the server's msg.
 */
package com.almevia.platform;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLogin extends Dialog {
    /**
     * Static, so each new ActivityLogin overwrites the context used by every instance's lookups.
     */
    private static Context mContext;
    /**
     * Set by casting the constructor's context, so the dialog must be built with an Activity or
     * the cast throws ClassCastException.
     */
    public static Activity sActivity;
    /**
     * Set in onCreate and cleared by closeDialog; initView, doLogin and the failure branch all
     * reach views through it, so they depend on onCreate having run.
     */
    public static Dialog sDialog;
    private EditText jd_editTextAccount;
    private EditText jd_editTextPwd;
    /**
     * The default true is overwritten in initView by the stored "is_checked" flag before it is
     * used.
     */
    public boolean isChecked = true;

    private PopupWindow pop;
    private DropdownAdapter adapter;
    private ImageView inputAccount;
    private CheckBox jd_checkbox_auto_login;
    private TextView forgetpwd;
    private TextView register;
    public ActivityLogin(Context context) {
        super(context, BekkoResourcesManager.getStyleId(context,"bekko_ui_dialog"));
        mContext = context;
        sActivity = (Activity)mContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(BekkoResourcesManager.getLayoutId(mContext, "bekko_account_login"));
        // Must come before initView, because every view lookup there is done through sDialog.
        sDialog = this;
        initView();
        // The back key cannot dismiss the dialog, so the back button is the only exit and the only
        // path that reports doLoginCancel.
        setCancelable(false);
    }

    private void initView() {
        jd_editTextAccount = (EditText) BekkoResourcesManager.getDialogViewTypeId(mContext, sDialog, "bekko_editAccount");
        jd_editTextPwd = (EditText) BekkoResourcesManager.getDialogViewTypeId(mContext, sDialog, "bekko_editPassword");
        inputAccount = (ImageView) BekkoResourcesManager.getDialogViewTypeId(mContext, sDialog, "input_account");

        register = (TextView) BekkoResourcesManager.getDialogViewTypeId(mContext, sDialog, "bekko_registerAccount");
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BekkoDialog.showMailRegisterDialog(sActivity);
            }
        });
        forgetpwd = (TextView) BekkoResourcesManager.getDialogViewTypeId(sActivity, sDialog, "bekko_forgetPassword");
        forgetpwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BekkoDialog.showForPwdDialog(sActivity);
            }
        });

        jd_checkbox_auto_login = (CheckBox) BekkoResourcesManager.getDialogViewTypeId(mContext, sDialog, "jd_checkbox_auto_login");
        // Restores the checkbox state that doLogin saves after a successful login.
        isChecked = LocalStorage.getBoolean2(JediPlatform.getInstance().getActivity(), "is_checked");
        Button back_btn = (Button) BekkoResourcesManager.getDialogViewTypeId(mContext, sDialog, "bekko_back");
        BekkoUtils.expandTouchArea(back_btn,90);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses and clears sDialog first, then tells the platform the login was
                // cancelled.
                closeDialog();
                JediPlatform.getInstance().doLoginCancel();
            }
        });

        jd_checkbox_auto_login.setChecked(isChecked);
        BekkoResourcesManager.getDialogViewTypeId(mContext, sDialog, "bekko_account_login").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only fully empty fields are rejected; whitespace-only text still goes to
                // doLogin.
                if (jd_editTextAccount.getText().toString().equals("")||jd_editTextPwd.getText().toString().equals("")){
                    BekkoUtils.showToast(sActivity,"The account or password cannot be empty");
                } else {
                    doLogin();
                }
            }
        });
        Button bekko_show_acclist=(Button)BekkoResourcesManager.getDialogViewTypeId(mContext, sDialog, "bekko_show_acclist");
        BekkoUtils.expandTouchArea(bekko_show_acclist,90);
        bekko_show_acclist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts the toggle to the activity's UI thread queue, so it runs after the current
                // click handling returns.
                sActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAccountsChoose();
                    }
                });
            }
        });
        if (LocalUser.sLastLoginAccount != null) {
            jd_editTextAccount.setText(LocalUser.sLastLoginAccount);
        }

        // The checkbox was set from the stored flag just above, so the saved password is filled in
        // only when that flag was true.
        if (LocalUser.sLastLoginPwd != null&&jd_checkbox_auto_login.isChecked()) {
            jd_editTextPwd.setText(LocalUser.sLastLoginPwd);
        }
        // Puts the cursor at the end of any prefilled text in both fields.
        jd_editTextAccount.setSelection(jd_editTextAccount.getText().length());
        jd_editTextPwd.setSelection(jd_editTextPwd.getText().length());
    }

    /**
     * The null check makes repeated calls no-ops; because sDialog is static it dismisses whichever
     * dialog last ran onCreate.
     */
    public void closeDialog(){
        if(sDialog!=null){
            sDialog.dismiss();
            sDialog = null;
        }
    }

    /**
     * Shared with the dropdown adapter; deleteCallback removes entries from it by position, so it
     * must stay the same list the adapter was given.
     */
    private List<AccountInfo> listAccount;
    /**
     * Rebuilds listAccount from scratch on each call. An entry missing "account" or "pwd" throws
     * JSONException, is logged and skipped, so the list can be shorter than sLocalUsers.
     */
    private List<AccountInfo> getData(){
        listAccount = new ArrayList<AccountInfo>();
        int l = LocalUser.sLocalUsers.length();
        for(int i =0;i<l;i++){
            try {
                JSONObject obj = LocalUser.sLocalUsers.getJSONObject(i);
                String acc = (String) obj.get("account");
                String pwd = (String) obj.get("pwd");
                listAccount.add(new AccountInfo(acc,pwd));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return listAccount;
    }

    /**
     * Sizes the popup from the anchor's height. Example with a 100-pixel anchor: one account gives
     * 100 + 120 = 220, two or more give (100 - 15) * 3 = 255. With no accounts left the popup is
     * dismissed but kept, so the next toggle can show it again.
     */
    private void updatePopHeight(){
        int l = listAccount.size();
        if(l==0) {
            pop.dismiss();
        }else if(l==1){
            pop.setHeight(inputAccount.getHeight()+60*2);
        }else{
            pop.setHeight((inputAccount.getHeight()-15)*3);
        }
    }

    /**
     * The first call builds the popup and reads the saved accounts once; later calls only toggle
     * its visibility, so accounts saved after that are not listed until a new ActivityLogin is
     * created.
     */
    protected void showAccountsChoose() {
        if (pop == null) {
            ListView contentView = new ListView(mContext);
            adapter = new DropdownAdapter(sActivity,getData());
            adapter.setCallback(new DropdownListCallback() {
                @Override
                public void chooseCallback(String acc,String pwd) {
                    // Closes the dropdown, fills both fields with the chosen pair and moves the
                    // cursors to the end.
                    pop.dismiss();
                    jd_editTextAccount.setText(acc);
                    jd_editTextPwd.setText(pwd);
                    jd_editTextAccount.setSelection(jd_editTextAccount.getText().length());
                    jd_editTextPwd.setSelection(jd_editTextPwd.getText().length());
                }

                @Override
                public void deleteCallback(String account,int position) {
                    // Removes from the in-memory list, refreshes the view, deletes from
                    // LocalUser's store, then resizes or dismisses the popup for the new count.
                    listAccount.remove(position);
                    adapter.notifyDataSetChanged();
                    LocalUser.delLocalUser(JediPlatform.sActivity, account);
                    updatePopHeight();
                }
            });
            contentView.setCacheColorHint(Color.TRANSPARENT);
            contentView.setAdapter(adapter);
            contentView.setVerticalScrollBarEnabled(false); //隐藏滚动条
            contentView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            contentView.setDivider(new ColorDrawable(Color.parseColor("#DEDEDE")));
            contentView.setDividerHeight(1);
            contentView.addHeaderView(new ViewStub(sActivity));//空导航栏头部

            contentView.setBackgroundResource(BekkoResourcesManager.getDrawableId(sActivity, "bekko_secondlogin_account"));
            // Created with width equal to the anchor and height 0; updatePopHeight sets the real
            // height before it is shown.
            pop = new PopupWindow(contentView, inputAccount.getWidth(), 0);
            updatePopHeight();
            pop.showAsDropDown(inputAccount);
        } else {
            if (pop.isShowing()) {
                pop.dismiss();
            } else {
                pop.showAsDropDown(inputAccount);
            }
        }
    }

    /**
     * Reads both fields again by resource name, wraps account, channel and pwd in a JSON param,
     * and signs a plain-text string built in the fixed order account, channel, pwd, signKey.
     * Example: "account=a&channel=c&pwd=p&signKey=k" is passed to BekkoMD5.encode. The app key
     * appears only in that signed string; the request body carries func, the URL-encoded JSON,
     * appid and sign.
     */
    private void doLogin() {
        String account = BekkoResourcesManager.getDialogEditText(mContext, sDialog, "bekko_editAccount");
        String pwd = BekkoResourcesManager.getDialogEditText(mContext, sDialog, "bekko_editPassword");
        JSONObject obj = new JSONObject();
        try {
            obj.put("account", account);
            obj.put("channel", JediPlatform.getInstance().getChannel());
            obj.put("pwd",pwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The sign source uses the raw values, not the URL-encoded JSON that is sent.
        StringBuilder signSource = new StringBuilder("");
        signSource.append("account="+account);
        signSource.append("&channel="+JediPlatform.getInstance().getChannel());
        signSource.append("&pwd="+pwd);
        signSource.append("&signKey="+JediPlatform.getInstance().getAppKey());

        StringBuilder data = new StringBuilder("");
        data.append("func=loginByAccount");
        data.append("&param="+Uri.encode(obj.toString()));
        data.append("&appid="+JediPlatform.getInstance().getAppId());
        String sign = BekkoMD5.encode(signSource.toString());
        data.append("&sign="+sign);
        HttpRequest.doPost(sActivity, PlatformConst.URL_LOGIN, data.toString(), new IRequestCallback() {
            @Override
            public void onSuccess(String result) throws JSONException {
                PlatformLogger.doLogger(result);
                JSONObject obj = new JSONObject(result);
                int code = obj.getInt("code");
                if(code == 0){
                    obj = obj.getJSONObject("data");
                    // Credentials are written to local storage only after the server accepts them.
                    LocalUser.writeLocalUser(JediPlatform.sActivity,account,pwd);
                    JediPlatform.getInstance().loginCallback(obj);
                    JediPlatform.getInstance().doCpLoginCallback();
                    // Saves the checkbox so the next login dialog prefills the password only when
                    // it was checked.
                    LocalStorage.setBoolean2(JediPlatform.getInstance().getActivity(), "is_checked", jd_checkbox_auto_login.isChecked());
                    closeDialog();
                }else{
                    final JSONObject finalObj = obj;
                    JediPlatform.sActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Relies on sDialog not having been cleared; it makes the form visible
                            // again for a retry while the msg toast shows.
                            sDialog.show();
                            try {
                                String msg = finalObj.getString("msg");
                                BekkoUtils.showToast(sActivity,msg);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }
            }

            @Override
            public void onError(String result) {
                // Only logs; no toast is shown and the dialog is left as it is.
                PlatformLogger.doLogger(result);
            }
        });
    }
}
