/*
 * Tests the subscription screens reached from the Settings page of the main activity: listing
 * plans, opening the purchase web page, and cancelling a subscription. settings opens the main
 * activity at position 5 and waits until the device store holds service plans. Nothing is bought
 * through the page. Instead, the test grants the subscription on the server and replays the page's
 * return into the plans activity, which then shows the member-since line.
 */
package com.ixrovik.presencepro.views.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.JobTest;
import com.ixrovik.presencepro.PresenceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.User;

public class SubscriptionJobsTest extends JobTest {

    @Test
    public void settingsListsPlansOpensPurchasePageAndShowsSubscriptionGiven() throws Exception {
        User ann = signedInWithHome("ann@example.com");
        PresenceActivity main = settings();

        click(main, R.id.layout_setting_logo);
        // Built with an ActivityController rather than show, so the test can pause and resume it
        // around the returned result below.
        ActivityController<PPProSecurityIAPActivity> plans = Robolectric.buildActivity(PPProSecurityIAPActivity.class, nextStarted(main)).setup();
        TextView monthly = plans.get().findViewById(R.id.tv_monthly);
        waitFor("the plans", () -> "$4.99".equals(monthly.getText().toString()));
        // Without a subscription, the member-since line stays hidden.
        assertEquals(View.GONE, plans.get().findViewById(R.id.tv_member_since).getVisibility());
        // A progress dialog stays up while a further request runs after the plans arrive; the test
        // waits for it to close before clicking.
        waitFor("the login key that follows", () -> !CommonDialog.isProgressShowing());
        assertFalse(plans.get().isFinishing());

        click(plans.get(), R.id.ll_monthly);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent toPage = nextStarted(plans.get());
        PPIAPWebViewActivity page = show(toPage);
        WebView web = page.findViewById(R.id.webview);
        // The page URL carries Ann's API key, the monthly plan's id and sandbox=false.
        assertEquals(server.getUrl() + "/auth/paypalpurchase/1?FABRUX_API_KEY=" + ann.apiKey + "&paypalPlanId=P-PROVIDEO-MONTH&sandbox=false",
                shadowOf(web).getLastLoadedUrl());

        // The server sells nothing here: the test gives the subscription, then the user comes back.
        server.config.grantSubscription("ann@example.com", 1);
        click(page, R.id.btn_back);
        // Pausing before delivering the result and resuming after it follows the order Android
        // uses when a started activity returns. The member-since line then appears once the
        // subscription is read back.
        plans.pause();
        shadowOf(plans.get()).receiveResult(toPage, shadowOf(page).getResultCode(), null);
        plans.resume();
        TextView memberSince = plans.get().findViewById(R.id.tv_member_since);
        waitFor("the subscription", () -> memberSince.getVisibility() == View.VISIBLE);
        assertTrue(memberSince.getText().toString().startsWith(plans.get().getString(R.string.member_since)));
    }

    @Test
    public void proStatusCancelsTheProVideoSubscription() throws Exception {
        User ann = signedInWithHome("ann@example.com");
        // The subscription is granted before the main screen opens, so the pro-status screen finds
        // it.
        server.config.grantSubscription("ann@example.com", 1);
        PresenceActivity main = settings();

        main.findViewById(R.id.layout_get_pro_status).performClick();
        PPGetProVideoActivity proVideo = show(nextStarted(main));
        View cancel = proVideo.findViewById(R.id.btn_cancel_subscription);
        waitFor("the subscription", () -> proVideo.findViewById(R.id.tv_member_since).getVisibility() == View.VISIBLE);
        cancel.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the cancellation", proVideo::isFinishing);
        assertEquals(3202, shadowOf(proVideo).getResultCode());
        // Asks the server, not the screen, whether the Pro Video subscription is gone.
        assertFalse(server.config.hasSubscription(ann, "Pro Video"));
    }

    /** The main screen on Settings, once the subscriptions it asks for are in. */
    private PresenceActivity settings() {
        // Position 5 of the extra opens the main screen on Settings.
        PresenceActivity main = Robolectric.buildActivity(PresenceActivity.class, new Intent().putExtra("position", 5)).setup().get();
        waitFor("the subscriptions", () -> !com.ixrovik.virtuoso.managers.DeviceStore.getInstance().getServicePlans().isEmpty());
        return main;
    }
}
