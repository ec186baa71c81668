/*
 * Checks how pushes reach the notification history and the foreground notification screen. push
 * puts a push's extras on an intent and starts the push listener service with it through
 * Robolectric. The first test pushes twice with the main screen stopped, then opens the history
 * from settings. It checks the order of the stored alerts, deleting a single alert and clearing
 * them all, comparing the open list with a history screen opened anew from storage. The second
 * test pushes another type with no screen open and reads the text of the activity started.
 */
package com.ixrovik.presencepro.views.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.JobTest;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.gcm.PPGcmListenerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class NotificationHistoryTest extends JobTest {

    @Test
    public void settingsListsStoredAlertsNewestFirstAndClearsThem() throws Exception {
        signedInWithHome("ann@example.com");
        ActivityController<PresenceActivity> main = Robolectric.buildActivity(PresenceActivity.class,
                new Intent().putExtra("position", 5)).setup();
        main.pause().stop();
        push("7", "Motion at the front door");
        push("7", "Motion in the hallway");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Two pushes of type 7 leave one notification in the manager.
        assertEquals(1, shadowOf(notifications).size());
        main.start().resume();

        main.get().findViewById(R.id.layout_settings_notifications).performClick();
        PPNotificationConfirmListActivity history = show(nextStarted(main.get()));
        ListView list = history.findViewById(R.id.list_notification);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 holds the later push, so the list runs newest first.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Motion in the hallway", ((TextView) shown.findViewById(R.id.tv_message)).getText().toString());
        // OK deletes that alert only, though both came in the same second
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A fresh history screen shows what the store holds, apart from the open list's adapter.
        ListView stored = show(new Intent(history, PPNotificationConfirmListActivity.class)).findViewById(R.id.list_notification);
        assertEquals(1, stored.getAdapter().getCount());
        assertEquals(1, list.getAdapter().getCount());

        click(history, R.id.btn_clear);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, history.findViewById(R.id.tv_no_notifications).getVisibility());
        // Clearing also removes the notification posted for the pushes.
        assertEquals(0, shadowOf(notifications).size());
        // The store is empty too: the list opened again shows nothing.
        assertEquals(View.GONE, show(new Intent(history, PPNotificationConfirmListActivity.class)).findViewById(R.id.list_notification).getVisibility());
    }

    @Test
    public void pushOfAnotherTypeInTheForegroundShowsItsText() throws Exception {
        push("10", "The gateway is offline");
        // The activity is taken from the application's started activities because no activity is
        // open in this test.
        PPNotificationConfirmActivity shown = show(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        TextView text = (TextView) ((android.view.ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        // The text is read from the first child of the content view, with no view id to find it
        // by.
        assertEquals("The gateway is offline", text.getText().toString());
    }

    private static void push(String type, String text) {
        Intent push = new Intent();
        push.putExtra("displayText", text);
        push.putExtra("type", type);
        // Every push carries the same info JSON with a fileId.
        push.putExtra("info", "{\"fileId\":\"F-1\"}");
        Robolectric.buildService(PPGcmListenerService.class, push).create().startCommand(0, 1);
    }
}
