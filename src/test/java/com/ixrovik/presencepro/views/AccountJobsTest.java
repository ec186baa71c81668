package com.ixrovik.presencepro.views;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.JobTest;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.views.settings.PPSettingTermsOfUseActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountJobsTest extends JobTest {

    @Test
    public void signIn() throws Exception {
        createAccount("ann@example.com", "secret12");
        Intent next = signIn("ann@example.com", "secret12");
        assertEquals(PPSettingTermsOfUseActivity.class.getName(), next.getComponent().getClassName());
        PPSettingTermsOfUseActivity terms = show(next);
        click(terms, R.id.btnagree);
        Intent main = nextStarted(terms);
        assertEquals(PresenceActivity.class.getName(), main.getComponent().getClassName());
        System.out.println("signed " + server.users.get(0).signedTos);
        PresenceActivity p = show(main);
    }

    @Test
    public void createAccountJob() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; com.ixrovik.presencepro.util.Logger.setEnabled(true);
        PPRegisterOrSigninActivity choice = Robolectric.buildActivity(PPRegisterOrSigninActivity.class).setup().get();
        click(choice, R.id.btn_new_user);
        PPRegisterActivity register = show(nextStarted(choice));
        type(register, R.id.et_register_email, "bob@example.com");
        type(register, R.id.et_register_pw, "short");
        click(register, R.id.btnregister);
        System.out.println("dialog " + org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        type(register, R.id.et_register_pw, "longenough");
        waitFor("token", () -> com.ixrovik.virtuoso.managers.UserSessionManager.getInstance().getOperationToken().getToken() != null);
        click(register, R.id.btnregister);
        Intent next = nextStarted(register);
        System.out.println("next " + next + " " + next.getExtras());
        PPSettingTermsOfUseActivity terms = show(next);
        waitFor("phone", () -> !server.users.isEmpty() && !server.devices.devicesOf(server.users.get(0)).isEmpty());
        for (int i = 0; i < 20; i++) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(50);}
        click(terms, R.id.btnagree);
        Intent main = nextStarted(terms);
        System.out.println("main " + main);
        System.out.println("user " + server.users.get(0).locationId + " " + server.users.get(0).signedTos + server.devices.devicesOf(server.users.get(0)));
    }

    @Test
    public void startSignedIn() throws Exception {
        createAccount("ann@example.com", "secret12");
        server.users.get(0).signedTos.add(server.account.termsOfService);
        signIn("ann@example.com", "secret12");
        server.users.get(0).tempKey = null;
        PPIntroActivity intro = Robolectric.buildActivity(PPIntroActivity.class).setup().get();
        Intent next = nextStarted(intro);
        assertEquals(PresenceActivity.class.getName(), next.getComponent().getClassName());
        System.out.println("temp " + server.users.get(0).tempKey + " devices " + server.devices.devicesOf(server.users.get(0)));
        show(next);
    }

    @Test
    public void signInSigned() throws Exception {
        createAccount("ann@example.com", "secret12");
        server.users.get(0).signedTos.add(server.account.termsOfService);
        Intent next = signIn("ann@example.com", "secret12");
        assertEquals(PresenceActivity.class.getName(), next.getComponent().getClassName());
    }
}
