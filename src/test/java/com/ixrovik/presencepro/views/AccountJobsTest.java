package com.ixrovik.presencepro.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.JobTest;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.views.rules.PPRuleTimeZoneActivity;
import com.ixrovik.presencepro.views.settings.PPSettingAccountInfoActivity;
import com.ixrovik.presencepro.views.settings.PPSettingTermsOfUseActivity;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.models.PPConnectionSettingsModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import server.User;

/**
 * The account jobs J1 to J7, from the screen where the user starts each, against the stand-in.
 */
public class AccountJobsTest extends JobTest {

    // J1: the splash shows the server's notice, then a signed-out user reaches the sign-in choice.
    @Test
    public void startShowsNoticeThenSignInChoice() throws Exception {
        server.account.notice = "Maintenance tonight";
        PPIntroActivity intro = Robolectric.buildActivity(PPIntroActivity.class).setup().get();
        waitFor("the notice", () -> "Maintenance tonight".equals(message()));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertScreen(PPRegisterOrSigninActivity.class, nextStarted(intro));
    }

    // J1: a signed-in user is signed in again silently (110, 111, 121, 150) and reaches the main screen.
    @Test
    public void startSignsInAgainSilently() throws Exception {
        User ann = signedUpUser();
        signIn("ann@example.com", "secret12");
        PPIntroActivity intro = Robolectric.buildActivity(PPIntroActivity.class).setup().get();
        Intent next = nextStarted(intro);
        assertScreen(PresenceActivity.class, next);
        assertNotNull("the key of the silent sign-in (111)", ann.tempKey);
        show(next);
    }

    // J2: a too-short password and a taken e-mail are refused; a new account accepts the terms and reaches the main screen.
    @Test
    public void createAnAccount() throws Exception {
        createAccount("ann@example.com", "secret12");
        PPRegisterOrSigninActivity choice = Robolectric.buildActivity(PPRegisterOrSigninActivity.class).setup().get();
        click(choice, R.id.btn_new_user);
        PPRegisterActivity register = show(nextStarted(choice));
        type(register, R.id.et_register_email, "bob@example.com");
        type(register, R.id.et_register_pw, "short");
        click(register, R.id.btnregister);
        assertEquals(register.getString(R.string.need_pw), message());
        clickButton(DialogInterface.BUTTON_POSITIVE);

        type(register, R.id.et_register_email, "ann@example.com");
        type(register, R.id.et_register_pw, "longenough");
        waitFor("the operation token", () -> UserSessionManager.getInstance().getOperationToken().getToken() != null);
        click(register, R.id.btnregister);
        waitFor("the register reply", () -> message() != null);
        assertEquals(register.getString(R.string.err_msg_duplicate_user), message());
        assertEquals(1, server.users.size());
        clickButton(DialogInterface.BUTTON_POSITIVE);

        type(register, R.id.et_register_email, "bob@example.com");
        waitFor("a fresh operation token", () -> !CommonDialog.isProgressShowing());
        click(register, R.id.btnregister);
        PPSettingTermsOfUseActivity terms = show(nextStarted(register));
        waitFor("this phone on the server", () -> server.users.size() > 1 && !server.devices.devicesOf(server.users.get(1)).isEmpty());
        click(terms, R.id.btnagree);
        show(assertScreen(PresenceActivity.class, nextStarted(terms)));

        User bob = server.users.get(1);
        assertEquals("longenough", bob.password);
        assertEquals("home", bob.locationName);
        assertTrue(bob.signedTos.contains(server.account.termsOfService));
        assertEquals(23, server.devices.devicesOf(bob).get(0).getIntValue("type"));
    }

    // J3: a user who has not signed the current terms signs in, accepts them and reaches the main screen.
    @Test
    public void signInAcceptingTerms() throws Exception {
        createAccount("ann@example.com", "secret12");
        PPRegisterOrSigninActivity choice = Robolectric.buildActivity(PPRegisterOrSigninActivity.class).setup().get();
        click(choice, R.id.rl_sign_in);
        PPSignInActivity signIn = show(nextStarted(choice));
        type(signIn, R.id.et_sign_email, "ann@example.com");
        type(signIn, R.id.et_sign_pw, "secret12");
        click(signIn, R.id.btnsignin);
        PPSettingTermsOfUseActivity terms = show(assertScreen(PPSettingTermsOfUseActivity.class, nextStarted(signIn)));
        click(terms, R.id.btnagree);
        show(assertScreen(PresenceActivity.class, nextStarted(terms)));
        assertTrue(server.users.get(0).signedTos.contains(server.account.termsOfService));
        assertTrue(PPApp.settings.isLoggedIn());
    }

    // J3: once the terms page sign-in opens has loaded, its spinner closes and the user can accept.
    @Test
    public void termsSpinnerClosesOnceThePageHasLoaded() throws Exception {
        createAccount("ann@example.com", "secret12");
        PPSettingTermsOfUseActivity terms = show(assertScreen(PPSettingTermsOfUseActivity.class, signIn("ann@example.com", "secret12")));
        WebView web = terms.findViewById(R.id.webview);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(get(page.substring(server.getUrl().length())).contains("Terms of use"));
        // The web view reports the start and end of the page the stand-in served.
        shadowOf(web).getWebViewClient().onPageStarted(web, page, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("the spinner over the loaded terms", CommonDialog.isProgressShowing());
        click(terms, R.id.btnagree);
        show(assertScreen(PresenceActivity.class, nextStarted(terms)));
        assertTrue(server.users.get(0).signedTos.contains(server.account.termsOfService));
    }

    // J3: terms already signed go straight to the main screen; a wrong password shows the failure and stays.
    @Test
    public void signInWithSignedTermsOrWrongPassword() throws Exception {
        signedUpUser();
        PPSignInActivity signIn = Robolectric.buildActivity(PPSignInActivity.class).setup().get();
        type(signIn, R.id.et_sign_email, "ann@example.com");
        type(signIn, R.id.et_sign_pw, "wrong-password");
        click(signIn, R.id.btnsignin);
        waitFor("the sign-in failure", () -> signIn.getString(R.string.sign_in_fail).equals(message()));
        assertNull(shadowOf(signIn).getNextStartedActivity());
        assertFalse(signIn.isFinishing());

        clickButton(DialogInterface.BUTTON_POSITIVE);
        type(signIn, R.id.et_sign_pw, "secret12");
        click(signIn, R.id.btnsignin);
        assertScreen(PresenceActivity.class, nextStarted(signIn));
    }

    // J3: a home whose mode has not been set yet still signs in, and its location is kept.
    @Test
    public void signInToAHomeWithNoModeYet() throws Exception {
        User ann = signedUpUser();
        giveHome("ann@example.com");
        ann.mode = null;
        show(assertScreen(PresenceActivity.class, signIn("ann@example.com", "secret12")));
        assertEquals(String.valueOf(ann.locationId), com.ixrovik.virtuoso.SessionManager.getInstance().getPrefs().getLocationId());
    }

    // J4: the reset is sent for the e-mail typed on the sign-in screen, and the confirmation closes the screen.
    @Test
    public void resetPassword() throws Exception {
        createAccount("ann@example.com", "secret12");
        PPSignInActivity signIn = Robolectric.buildActivity(PPSignInActivity.class).setup().get();
        type(signIn, R.id.et_sign_email, "ann@example.com");
        click(signIn, R.id.btnforgotpw);
        PPForgotPWActivity forgot = show(nextStarted(signIn));
        click(forgot, R.id.btnrequest);
        waitFor("the confirmation", () -> forgot.getString(R.string.email_message).equals(message()));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(forgot.isFinishing());
    }

    // J4: an empty or malformed e-mail is refused with its message, an unknown one with the server's.
    @Test
    public void resetPasswordRefusesBadEmail() throws Exception {
        PPForgotPWActivity forgot = Robolectric.buildActivity(PPForgotPWActivity.class).setup().get();
        type(forgot, R.id.et_email, " ");
        click(forgot, R.id.btnrequest);
        assertEquals(forgot.getString(R.string.sign_in_empty_email), message());
        type(forgot, R.id.et_email, "ann.example.com");
        click(forgot, R.id.btnrequest);
        assertEquals(forgot.getString(R.string.wrong_email_id), message());
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // one the server does not know is refused by the server, and the screen says so
        type(forgot, R.id.et_email, "bob@example.com");
        click(forgot, R.id.btnrequest);
        waitFor("the server's refusal", () -> message() != null);
    }

    // J5: the servers of the directory are listed; a URL that does not answer is refused, one picked from the list is stored.
    @Test
    public void chooseCloudServer() throws Exception {
        PPRegisterOrSigninActivity choice = Robolectric.buildActivity(PPRegisterOrSigninActivity.class).setup().get();
        click(choice, R.id.rl_url_setting);
        PPDynamicUrlSettingActivity settings = show(nextStarted(choice));
        ListView servers = settings.findViewById(R.id.lv_servers);
        waitFor("the directory's servers", () -> servers.getAdapter() != null);
        assertEquals("Stand-in cloud", ((PPConnectionSettingsModel) servers.getAdapter().getItem(0)).getName());

        type(settings, R.id.et_url, "http://127.0.0.1:1");
        click(settings, R.id.btn_save);
        waitFor("the refusal", () -> settings.getString(R.string.err_msg_server_response).equals(message()));
        assertEquals(server.getUrl(), PPApp.getServerUrl());

        shadowOf(servers).populateItems();
        ((android.view.ViewGroup) servers.getChildAt(0).findViewById(R.id.ll_clouds)).getChildAt(0).performClick();
        waitFor("the screen to close", settings::isFinishing);
        assertEquals("https://" + server.getSecureHost(), PPApp.getServerUrl());
    }

    // J6: the drawer's sign-out for all devices ends the session on the server and clears it here.
    @Test
    public void signOutAllDevicesFromDrawer() throws Exception {
        User ann = signedUpUser();
        PresenceActivity main = show(signIn("ann@example.com", "secret12"));
        ((android.support.v4.widget.DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(android.view.Gravity.START, false);
        ListView menu = main.findViewById(R.id.list_slidermenu);
        shownRow(menu, menu.getCount() - 2);
        click(main, R.id.btn_sign_out);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertScreen(PPRegisterOrSigninActivity.class, nextStarted(main));
        assertFalse(PPApp.settings.isLoggedIn());
        assertNull(PPApp.settings.getApiKey());
        assertNull("the server's session", ann.apiKey);
    }

    // J6: Settings' sign-out for this phone clears the session here only.
    @Test
    public void signOutThisPhoneFromSettings() throws Exception {
        User ann = signedUpUser();
        PresenceActivity main = openSettings();
        click(main, R.id.layout_setting_signout);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertScreen(PPRegisterOrSigninActivity.class, nextStarted(main));
        assertFalse(PPApp.settings.isLoggedIn());
        assertNull(PPApp.settings.getApiKey());
        assertFalse("the next user registers this phone again", PPApp.settings.isDeviceRegistered());
        assertNotNull("the server's session", ann.apiKey);
    }

    // J7: name, phone and password change (the old password checked); the stand-in holds them.
    @Test
    public void editAccount() throws Exception {
        User ann = signedUpUser();
        PPSettingAccountInfoActivity account = openAccount();
        type(account, R.id.et_account_firstname, "Ann");
        type(account, R.id.et_account_lastname, "Lee");
        type(account, R.id.et_account_phonenumber, "5551234");
        click(account, R.id.layout_accountinfo_pw);
        type(account, R.id.et_old_pw, "not-my-password");
        type(account, R.id.et_new_pw, "newsecret1");
        type(account, R.id.et_again_pw, "newsecret1");
        click(account, R.id.btnsave);
        assertEquals(account.getString(R.string.password_not_correct), message());
        clickButton(DialogInterface.BUTTON_POSITIVE);

        type(account, R.id.et_old_pw, "secret12");
        shadowOf(account).setCurrentFocus(account.findViewById(R.id.et_old_pw)); // the field typed in last: the update hides its keyboard
        click(account, R.id.btnsave);
        waitFor("the update", () -> account.getString(R.string.update_message).equals(message()));
        assertEquals("Ann", ann.firstName);
        assertEquals("Lee", ann.lastName);
        assertEquals("5551234", ann.phone);
        assertEquals("newsecret1", ann.password);
        assertEquals("newsecret1", PPApp.settings.getPassword());
    }

    // J7: the time zone and the time format change on the stand-in.
    @Test
    public void editTimeZoneAndFormat() throws Exception {
        User ann = signedUpUser();
        PPSettingAccountInfoActivity account = openAccount();
        click(account, R.id.layout_accountinfo_timezone);
        Intent pick = nextStarted(account);
        PPRuleTimeZoneActivity zones = show(pick);
        type(zones, R.id.TextView1, "Europe/Berlin");
        click(zones, R.id.btn_rule_right);
        shadowOf(account).receiveResult(pick, shadowOf(zones).getResultCode(), shadowOf(zones).getResultIntent());
        waitFor("the time zone on the server", () -> "Europe/Berlin".equals(ann.timezone));

        click(account, R.id.layout_accountinfo_timeformat);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the time format shown", () -> account.getString(R.string.twenty_four_hour).equals(((TextView) account.findViewById(R.id.tv_account_timeformat)).getText().toString()));
        assertEquals("24", JSON.parseObject(get("/cloud/json/userProperties?name=user-time&UserKey=" + ann.apiKey)).getString("value"));
    }

    /************************************************
     * Helpers
     ***********************************************/

    /** A user on the stand-in who signed the current terms. */
    private User signedUpUser() throws Exception {
        createAccount("ann@example.com", "secret12");
        User ann = server.users.get(0);
        ann.signedTos.add(server.account.termsOfService);
        return ann;
    }

    /** Signed in as Ann: the main screen, drawer 5 Settings. */
    private PresenceActivity openSettings() throws Exception {
        PresenceActivity main = show(signIn("ann@example.com", "secret12"));
        shadowOf((ListView) main.findViewById(R.id.list_slidermenu)).performItemClick(5);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Settings, Account. */
    private PPSettingAccountInfoActivity openAccount() throws Exception {
        PresenceActivity main = openSettings();
        click(main, R.id.layout_setting_account);
        PPSettingAccountInfoActivity account = show(assertScreen(PPSettingAccountInfoActivity.class, nextStarted(main)));
        waitFor("the account's e-mail", () -> "ann@example.com".equals(((EditText) account.findViewById(R.id.et_account_email)).getText().toString()));
        return account;
    }

    private static Intent assertScreen(Class<? extends Activity> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The message of the alert shown last, or null. */
    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void clickButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
