/*
 * Drives the call-center part of the pro security settings end to end against the test server. A
 * signed-in user with a home and a subscription opens the settings from the main screen, adds an
 * emergency contact and is refused an address without a state. The user then saves a full address
 * and, once the server is stopped, sees communication errors for a save and a delete. Each child
 * screen is built from the Intent its parent started, and each step relies on server state set
 * before it, so the steps must run in this order.
 */
package com.ixrovik.presencepro.views.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.JobTest;
import com.ixrovik.presencepro.PresenceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.time.Duration;

public class CallCenterJobsTest extends JobTest {

    /** The phone's contacts: none. */
    public static class PhoneBook extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query gets an empty cursor carrying only the requested columns, so a contacts
         * lookup finds no rows instead of failing for want of a provider.
         */
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) { return new MatrixCursor(columns); }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Reads the text of a TextView by id; a missing id or a view of another type throws rather
     * than giving an empty string.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** J12: from Settings' pro status row, the call center's status, a new emergency contact and the address. */
    @Test
    public void callCenterSettingsShowStatusAndEditContactsAndAddress() throws Exception {
        // Registered under the contacts authority before any screen starts, so every contacts
        // query in this test goes to PhoneBook.
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new PhoneBook());
        createAccount("ann@example.com", "secret12");
        giveHome("ann@example.com");
        server.config.grantSubscription("ann@example.com", 2);
        signIn("ann@example.com", "secret12");

        PresenceActivity main = Robolectric.buildActivity(PresenceActivity.class, new Intent().putExtra("position", 5)).setup().get();
        click(main, R.id.layout_get_pro_status);
        // The settings screen is built from the Intent the main screen started, and setup takes it
        // through create, start and resume.
        ActivityController<PPProSecuritySettingsActivity> screen = Robolectric.buildActivity(PPProSecuritySettingsActivity.class, nextStarted(main)).setup();
        PPProSecuritySettingsActivity settings = screen.get();
        waitFor("the call center's status", () -> "Call center available".equals(((TextView) settings.findViewById(R.id.tv_call_center_status)).getText().toString()));

        // A new emergency contact, typed in.
        click(settings, R.id.layout_add_another_contact);
        // Advances the main Looper's clock by half a second, so work the tap posted with a delay
        // runs before the started Intent is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        PPProSecurityAddContactsActivity contact = show(nextStarted(settings));
        // The settings screen is paused while the contact screen is on top and resumed once that
        // screen closes, so it passes through its resume path before the new contact is expected
        // on it.
        screen.pause();
        type(contact, R.id.et_first_name, "Bob");
        type(contact, R.id.et_last_name, "Stone");
        EditText phone = contact.findViewById(R.id.et_phone_number);
        // The digits go in one key at a time, and each append fires the field's text watchers; the
        // settings row later shows them as +1 (415) 555-0101.
        for (char key : "4155550101".toCharArray())
            phone.append(String.valueOf(key));
        click(contact, R.id.btn_save);
        // Save raises a dialog, and its negative button is pressed before the contact screen
        // finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("the contact screen to close", contact::isFinishing);
        screen.resume();
        waitFor("the contact", () -> "Bob Stone".equals(text(settings, R.id.tv_first_name)));
        assertEquals("+1 (415) 555-0101", text(settings, R.id.tv_first_phone));
        // With one contact saved, the status moves from Call center available to Call center
        // ready.
        assertEquals("Call center ready", text(settings, R.id.tv_call_center_status));

        // An address with no state yet is refused, with a word why.
        click(settings, R.id.layout_set_your_location);
        PPProSecuritySetLocationActivity noState = show(nextStarted(settings));
        // Saving with no state chosen shows the state_error_select text in a dialog.
        click(noState, R.id.btn_save);
        assertEquals(noState.getString(R.string.state_error_select), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        noState.finish();

        // The address, at the location already in California.
        server.users.get(0).countryId = 1;
        server.users.get(0).stateId = 1;
        click(settings, R.id.layout_set_your_location);
        PPProSecuritySetLocationActivity address = show(nextStarted(settings));
        waitFor("the profile", () -> "".equals(text(address, R.id.et_street_address)) && "California".equals(text(address, R.id.tv_state)));
        type(address, R.id.et_street_address, "1 Main Street");
        type(address, R.id.et_city, "Springfield");
        type(address, R.id.et_zip, "90210");
        click(address, R.id.btn_save);
        // The zip is waited for first, and the street and city are then checked.
        waitFor("the address on the server", () -> "90210".equals(server.users.get(0).zip));
        assertEquals("1 Main Street", server.users.get(0).addrStreet1);
        assertEquals("Springfield", server.users.get(0).addrCity);

        // With the server gone, a new contact and a delete fail, and each screen says so.
        click(settings, R.id.layout_add_another_contact);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        PPProSecurityAddContactsActivity another = show(nextStarted(settings));
        type(another, R.id.et_first_name, "Cy");
        type(another, R.id.et_last_name, "Stone");
        type(another, R.id.et_phone_number, "4155550102");
        // The server stops after the fields are typed but before Save, so the save request is the
        // first to find it gone.
        server.stop();
        click(another, R.id.btn_save);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("the failed update shown", () -> another.getString(R.string.communication_error).equals(shownMessage()));
        // The error dialog's positive button closes the contact screen once the Looper has run
        // what the click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(another.isFinishing());
        // Edit is tapped before the first contact's delete button, and that delete request also
        // fails with the server stopped.
        click(settings, R.id.btn_edit);
        click(settings, R.id.btn_first_delete);
        waitFor("the failed delete shown", () -> settings.getString(R.string.communication_error).equals(shownMessage()));
    }

    /**
     * Gives the message of the latest dialog only while that dialog is showing, and null
     * otherwise, so waitFor keeps polling past a dismissed earlier dialog until the error dialog
     * is up.
     */
    private static String shownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
