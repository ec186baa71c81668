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
    public void signInSigned() throws Exception {
        createAccount("ann@example.com", "secret12");
        server.users.get(0).signedTos.add(server.account.termsOfService);
        Intent next = signIn("ann@example.com", "secret12");
        assertEquals(PresenceActivity.class.getName(), next.getComponent().getClassName());
    }
}
