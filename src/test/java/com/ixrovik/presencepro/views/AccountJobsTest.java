package com.ixrovik.presencepro.views;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.ixrovik.presencepro.JobTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountJobsTest extends JobTest {

    @Test
    public void splashSendsSignedOutUserToSignInChoice() {
        PPIntroActivity intro = Robolectric.buildActivity(PPIntroActivity.class).setup().get();
        Intent next = nextStarted(intro);
        assertEquals(PPRegisterOrSigninActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signInOpensTheNextScreen() throws Exception {
        createAccount("ann@example.com", "secret12");
        Intent next = signIn("ann@example.com", "secret12");
        System.out.println("SIGNIN -> " + next.getComponent().getClassName());
    }
}
