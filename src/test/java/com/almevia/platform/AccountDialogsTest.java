/*
 * Drives the account dialogs through their views under Robolectric. GameHost's server answers the
 * account requests, and a callback records what the game is told. The tests cover login with a
 * wrong and a right password, empty fields, remembered accounts, cancelling, registering by email
 * with the mailed code, resetting a forgotten password, and how HttpRequest reports an HTTP error
 * or a dead server. Dialogs are found through their static sDialog fields or Robolectric's latest
 * dialog, and views by resource name through GameHost.
 */
package com.almevia.platform;

import static com.almevia.stubs.GameHost.APP_ID;
import static com.almevia.stubs.GameHost.APP_KEY;
import static com.almevia.stubs.GameHost.click;
import static com.almevia.stubs.GameHost.type;
import static com.almevia.stubs.GameHost.view;
import static com.almevia.stubs.GameHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.almevia.stubs.GameHost;
import com.almevia.stubs.StandInServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountDialogsTest {
    private StandInServer server;
    private Activity activity;
    // what reaches the game: the user data, or "error:" and the reason
    private final List<String> game = new CopyOnWriteArrayList<>();
    private final IRequestCallback gameCallback = new IRequestCallback() {
        @Override
        public void onSuccess(String result) {
            game.add(result);
        }

        @Override
        public void onError(String result) {
            game.add("error:" + result);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = GameHost.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Running init for each test also reloads the remembered accounts from storage.
        JediPlatform.getInstance().init(activity, APP_ID, APP_KEY, "test-channel", gameCallback);
    }

    private Dialog openLogin() {
        // The test runs on the UI thread, so BekkoDialog.show creates the dialog before login
        // returns and sDialog is already set.
        JediPlatform.getInstance().login();
        return ActivityLogin.sDialog;
    }

    private static String text(Dialog dialog, String name) {
        return ((TextView) view(dialog, name)).getText().toString();
    }

    private void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Logs in through the dialog and waits for the game to hear of it. */
    private void logIn(Dialog login, String account, String pwd) throws InterruptedException {
        type(login, "bekko_editAccount", account);
        type(login, "bekko_editPassword", pwd);
        click(login, "bekko_account_login");
        // Both the game's callback and the dialog closing mark a finished login.
        waitFor(() -> !game.isEmpty() && !login.isShowing());
    }

    @Test
    public void loginReachesTheGameAndAWrongPasswordToastsTheServerMsg() throws Exception {
        // The password holds +, & and %, which have meaning in form-encoded bodies, so the later
        // login with it checks that they reach the server unchanged.
        server.addAccount("player@game.example", "se+cret&1%");
        Dialog login = openLogin();
        type(login, "bekko_editAccount", "player@game.example");
        type(login, "bekko_editPassword", "wrong-1");
        click(login, "bekko_account_login");
        // The server's message for a wrong password is toasted, the dialog stays open and the game
        // hears nothing.
        waitForToast("Incorrect account or password");
        assertTrue(login.isShowing() && game.isEmpty());

        ((CheckBox) view(login, "jd_checkbox_auto_login")).setChecked(false);
        logIn(login, "player@game.example", "se+cret&1%");
        // The game receives the user data as JSON text containing the account.
        assertTrue(game.get(0), game.get(0).contains("\"account\":\"player@game.example\""));

        // remembered without the password, as the box was unchecked
        JediPlatform.getInstance().init(activity, APP_ID, APP_KEY, "test-channel", gameCallback);
        // A fresh init and a new login dialog read the account back from storage.
        login = openLogin();
        assertEquals("player@game.example", text(login, "bekko_editAccount"));
        assertEquals("", text(login, "bekko_editPassword"));
        assertFalse(((CheckBox) view(login, "jd_checkbox_auto_login")).isChecked());
    }

    @Test
    public void anEmptyFieldToastsWithoutARequest() {
        Dialog login = openLogin();
        type(login, "bekko_editAccount", "player@game.example");
        // The password field is left empty before the click.
        click(login, "bekko_account_login");
        assertEquals("The account or password cannot be empty", ShadowToast.getTextOfLatestToast());
        assertEquals(login, ShadowDialog.getLatestDialog()); // no loading dialog: nothing was sent
    }

    @Test
    public void rememberedAccountsArePrefilledChosenAndDeleted() throws Exception {
        // Written in this order, second becomes the last login and is the one prefilled.
        LocalUser.writeLocalUser(activity, "first@game.example", "pass111");
        LocalUser.writeLocalUser(activity, "second@game.example", "pass222");
        JediPlatform.getInstance().init(activity, APP_ID, APP_KEY, "test-channel", gameCallback);
        Dialog login = openLogin();
        assertEquals("second@game.example pass222", text(login, "bekko_editAccount") + " " + text(login, "bekko_editPassword"));

        click(login, "bekko_show_acclist");
        // The account list opens as a popup whose content is the ListView.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListAdapter rows = list.getAdapter(); // the first row is the empty header
        assertEquals(3, rows.getCount());
        // Row 1 holds the first account; tapping it fills both fields.
        rows.getView(1, null, list).performClick();
        assertEquals("first@game.example pass111", text(login, "bekko_editAccount") + " " + text(login, "bekko_editPassword"));

        ((ViewGroup) rows.getView(1, null, list)).getChildAt(1).performClick();
        assertEquals(2, rows.getCount());
        // Reading back from storage shows that only the second account is left.
        LocalUser.readLocalUser(activity);
        assertEquals(1, LocalUser.sLocalUsers.length());
        assertEquals("second@game.example", LocalUser.sLocalUsers.getJSONObject(0).getString("account"));
    }

    @Test
    public void backClosesTheDialogAndTellsTheGameItWasCancelled() {
        Dialog login = openLogin();
        // Back closes the dialog, and the game's onError receives cancel.
        click(login, "bekko_back");
        assertFalse(login.isShowing());
        assertEquals("error:cancel", game.get(0));
    }

    @Test
    public void registerByEmailWithTheMailedCodeMakesAnAccountThatLogsIn() throws Exception {
        Dialog login = openLogin();
        click(login, "bekko_registerAccount");
        Dialog register = BekkoAccountRegister.sDialog;
        // The invalid email has already been toasted by the time the password is typed, before any
        // click.
        type(register, "bekko_inputAccount", "new-player");
        type(register, "bekko_inputPassword", "pw");
        assertEquals("Please enter the correct email", ShadowToast.getTextOfLatestToast());
        type(register, "bekko_inputAccount", "new+1@game.example");
        // The validation toasts come in turn: an empty confirmation, mismatched passwords, then a
        // password too short.
        click(register, "bekko_account_register_nextstep");
        assertEquals("The account or password cannot be empty", ShadowToast.getTextOfLatestToast());
        type(register, "bekko_ensurePassword", "pw2");
        click(register, "bekko_account_register_nextstep");
        assertEquals("The passwords entered are inconsistent", ShadowToast.getTextOfLatestToast());
        type(register, "bekko_ensurePassword", "pw");
        click(register, "bekko_account_register_nextstep");
        assertEquals("The length of the password ranges from 6 to 20 digits", ShadowToast.getTextOfLatestToast());
        // The no-space filter strips the space as the password is typed.
        type(register, "bekko_inputPassword", "new pass&1");
        assertEquals("newpass&1", text(register, "bekko_inputPassword"));
        type(register, "bekko_ensurePassword", "newpass&1");
        click(register, "bekko_account_register_nextstep");
        // Valid input posts the registration, then opens the code dialog.
        waitFor(() -> BekkoCodeRegister.sDialog != null && BekkoCodeRegister.sDialog.isShowing());
        Dialog code = BekkoCodeRegister.sDialog;

        // The service link opens the terms page in an in-app WebView dialog; the WebView is the
        // first child of that dialog's content view.
        click(code, "service");
        WebView page = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.platform-site.example/#/Terms", shadowOf(page).getLastLoadedUrl());
        ShadowDialog.getLatestDialog().dismiss();

        // The code the server mailed to this address completes registration, and both dialogs
        // close.
        type(code, "yzm", server.mailedCodes.get("new+1@game.example"));
        click(code, "bekko_mobile_register");
        waitForToast("Your Kestrel ID has been created");
        waitFor(() -> !code.isShowing() && !register.isShowing());
        // The new account then logs in from the original login dialog.
        logIn(login, "new+1@game.example", "newpass&1");
        assertTrue(game.get(0), game.get(0).contains("new+1@game.example"));
    }

    @Test
    public void forgottenPasswordStepsSetANewPasswordThatLogsIn() throws Exception {
        server.addAccount("old+1@game.example", "oldpass1");
        Dialog login = openLogin();
        click(login, "bekko_forgetPassword");
        Dialog forget = BekkoForgetPwd.sDialog;
        type(forget, "bekko_editAccount", "nobody@game.example");
        // An unknown account toasts the server's message and stays on this step.
        click(forget, "bekko_nextstep");
        waitForToast("The account does not exist");
        type(forget, "bekko_editAccount", "old+1@game.example");
        click(forget, "bekko_nextstep");
        waitFor(() -> BekkoForgetPwdSendMsg.sDialog != null && BekkoForgetPwdSendMsg.sDialog.isShowing());
        Dialog sendMsg = BekkoForgetPwdSendMsg.sDialog;
        // The send step shows the account in its phoneNumber view.
        assertEquals("old+1@game.example", text(sendMsg, "phoneNumber"));

        click(sendMsg, "bekko_sendVerifyCode");
        // Sending makes the server record a code and relabels the button so it starts with "Resend
        // ".
        waitFor(() -> server.mailedCodes.containsKey("old+1@game.example") && text(sendMsg, "bekko_sendVerifyCode").startsWith("Resend "));
        type(sendMsg, "yzm", server.mailedCodes.get("old+1@game.example"));
        click(sendMsg, "bekko_nextstep");
        // A correct code leads to BekkoSetNewPwd, found as the latest dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BekkoSetNewPwd);
        Dialog newPwd = ShadowDialog.getLatestDialog();
        assertEquals("old+1@game.example", text(newPwd, "bekko_editAccount"));
        type(newPwd, "bekko_newpwd", "new%pass+2");
        click(newPwd, "bekko_setpwd_finish");
        // Finishing shows an alert; its positive button closes all three reset dialogs.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !forget.isShowing() && !sendMsg.isShowing() && !newPwd.isShowing());

        // Logging in works with the new password.
        logIn(login, "old+1@game.example", "new%pass+2");
        assertTrue(game.get(0), game.get(0).contains("old+1@game.example"));
    }

    @Test
    public void aNon200AnswerOrADeadServerToastsAndCallsOnError() throws Exception {
        List<String> errors = new CopyOnWriteArrayList<>();
        IRequestCallback callback = new IRequestCallback() {
            @Override
            public void onSuccess(String result) {
                errors.add("success");
            }

            @Override
            public void onError(String result) {
                errors.add(result);
            }
        };
        // An unknown func makes the server answer 400; the code is toasted and onError is called
        // once.
        HttpRequest.doPost(activity, PlatformConst.URL_LOGIN, "func=noSuchFunc", callback);
        waitForToast("Error http code:400");
        waitFor(() -> errors.size() == 1);
        // Port 1 on the local host refuses the connection: the exception name is toasted, onError
        // is called again, and onSuccess is never called.
        HttpRequest.doPost(activity, "http://127.0.0.1:1/api", "func=loginByAccount", callback);
        waitFor(() -> errors.size() == 2 && ShadowToast.getTextOfLatestToast().contains("ConnectException"));
        assertFalse(errors.contains("success"));
    }
}
