/*
 * Follows push messages through the app. The main screen starts PPRegistrationIntentService when
 * Play Services report success, and the service's token reaches the server. push builds an intent
 * with from, displayText, type and info extras, runs it through PPGcmListenerService, and returns
 * any activity that started. The @After hook resets the Play Services status and token so later
 * tests see no services. The firmware test covers the foreground path, where the push starts
 * PPGCMUpgradeActivity directly, and the background path, where it posts a notification instead.
 */
package com.ixrovik.presencepro.gcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.ixrovik.presencepro.JobTest;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.views.notifications.PPGCMAlertActivity;
import com.ixrovik.presencepro.views.notifications.PPGCMUpgradeActivity;
import com.ixrovik.virtuoso.managers.DeviceManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.GregorianCalendar;

import server.User;

public class PushJobsTest extends JobTest {

    @After
    public void noPlayServices() {
        // Both settings are static and set inside the tests; without this reset they would carry
        // over into other tests.
        GoogleApiAvailability.setStatus(ConnectionResult.SERVICE_MISSING);
        InstanceID.setToken(null);
    }

    @Test
    public void mainScreenRegistersPhoneForPushes() throws Exception {
        User ann = signedInWithHome("ann@example.com");
        GoogleApiAvailability.setStatus(ConnectionResult.SUCCESS);
        InstanceID.setToken("push-token-1");

        PresenceActivity main = Robolectric.buildActivity(PresenceActivity.class).setup().get();
        // Robolectric records started services without running them, so the test takes the queued
        // intent and runs the service itself on the next lines.
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(PPRegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(PPRegistrationIntentService.class, started).create().handleIntent();

        waitFor("the phone's registration", () -> server.config.registrationIds(ann).contains("push-token-1"));

        // A motion-file push while the app is in the foreground shows the alert; "View" opens that video.
        PPGCMAlertActivity shown = show(push("7", "{\"fileId\":\"F-17\"}"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Push of type 7", shadowOf(dialog).getMessage().toString());
        // The negative button opens PresenceActivity at drawer position 2 with the fileId from the
        // push's info JSON as mediaID.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent video = nextStarted(shown);
        assertEquals(PresenceActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(2, video.getIntExtra("position", 0));
        assertEquals("F-17", video.getStringExtra("mediaID"));
    }

    @Test
    public void firmwareUpgradePushSchedulesOrCancelsTheUpgrade() throws Exception {
        User ann = signedInWithHome("ann@example.com");
        // The device must be in DeviceManager's list before the push arrives, which is why the
        // wait below polls for it.
        server.devices.addDevice(ann, "GW-1", 10031, null, null, true);
        ActivityController<PresenceActivity> main = Robolectric.buildActivity(PresenceActivity.class,
                new Intent().putExtra("position", 1)).setup();
        waitFor("the device list", () -> DeviceManager.getInstance().getDevice("GW-1") != null);

        // In the foreground the push opens the upgrade screen: confirm, pick a date, finish.
        ActivityController<PPGCMUpgradeActivity> upgrade = Robolectric.buildActivity(PPGCMUpgradeActivity.class,
                push("16", "{\"deviceId\":\"GW-1\"}")).setup();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Choose when to update Presence Gateway", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(upgrade.get(), R.id.fmupgradeDateTV);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, as are GregorianCalendar's, so both sides of the
        // assertion below name the same day.
        picker.updateDate(2031, 4, 9);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(upgrade.get(), R.id.btn_finish);
        waitFor("the upgrade to be scheduled", upgrade.get()::isFinishing);
        // The server stores a pair for the device; its second element is the picked day's local
        // midnight in milliseconds.
        assertArrayEquals(new long[] { 2, new GregorianCalendar(2031, 4, 9).getTimeInMillis() }, server.devices.firmwareOf(ann, "GW-1"));

        // In the background it is a notification, whose tap opens the dates at once; cancel.
        upgrade.pause().stop().destroy();
        main.pause().stop();
        // A null result means the push started no activity.
        assertNull(push("16", "{\"deviceId\":\"GW-1\"}"));
        Notification notification = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        // The notification's PendingIntent holds the intent it would fire, which is shown directly
        // here.
        PPGCMUpgradeActivity later = show(shadowOf(notification.contentIntent).getSavedIntent());
        click(later, R.id.btn_cancel);
        waitFor("the upgrade to be cancelled", later::isFinishing);
        // After the cancel, the stored pair changes to 3 and 0.
        assertArrayEquals(new long[] { 3, 0 }, server.devices.firmwareOf(ann, "GW-1"));
    }

    /** Hands a push to the app's listener service; returns the screen it starts, if any. */
    private static Intent push(String type, String info) {
        Intent push = new Intent();
        push.putExtra("from", "sender");
        push.putExtra("displayText", "Push of type " + type);
        push.putExtra("type", type);
        push.putExtra("info", info);
        Robolectric.buildService(PPGcmListenerService.class, push).create().startCommand(0, 1);
        // getNextStartedActivity removes and returns the oldest activity intent not yet read, or
        // null if there is none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
