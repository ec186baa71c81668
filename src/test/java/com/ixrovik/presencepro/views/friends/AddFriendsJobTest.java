/*
 * Drives the add-friends flows end to end under Robolectric against the test server that JobTest
 * holds. The three flows are search by e-mail, inviting the phone's contacts, and scanning a QR
 * code. Each test signs Ann in and reaches the add-friends screen through addFriends. It walks on
 * from screen to screen by taking each started intent with nextStarted and bringing it up with
 * show, then reads the invitations the server recorded through invitedBy. Contacts feeds the
 * contacts screen two fixed rows once it is registered for the contacts authority, and frame
 * paints a QR code into a camera preview buffer that the scanner can decode.
 */
package com.ixrovik.presencepro.views.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.JobTest;
import com.ixrovik.presencepro.views.devices.PPCameraScanActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.FriendApi;
import server.User;

public class AddFriendsJobTest extends JobTest {

    /** The phone's contacts: Bob with an e-mail address, Dan with a phone number only. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The rows ignore uri, selection and sort order and are laid out in the caller's
            // projection order. MatrixCursor.addRow throws unless the projection has exactly five
            // columns, so the five values must line up with the columns the contacts screen asks
            // for.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, 1, "Bob Doe", "bob@example.com", 1});
            cursor.addRow(new Object[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, 2, "Dan Doe", "555-0100", 2});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Only query returns data; type, insert, delete and update answer null or zero and
            // change nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The e-mail addresses the user invited. */
    private List<String> invitedBy(User user) {
        // Walks every friendship on the server and keeps those whose inviter is this same User
        // object (compared by identity, not equals), in the server's list order. A user who
        // invited nobody gets an empty list.
        List<String> emails = new ArrayList<>();
        for (FriendApi.Friendship f : server.friends.friendships)
            if (f.inviter == user)
                emails.add(f.inviteeEmail);
        return emails;
    }

    /** Ann's add-friends screen, from the friends screen. */
    private PPFriendsAddActivity addFriends() throws Exception {
        // openDrawerItem(4) yields the friends fragment. Its add button starts the add-friends
        // activity, which nextStarted takes from the fragment's host activity and show brings up.
        Fragment friends = openDrawerItem(4);
        friends.getView().findViewById(R.id.btn_add_friends).performClick();
        return show(nextStarted(friends.getActivity()));
    }

    @Test
    public void friendFoundByEmailIsAddedAndOpened() throws Exception {
        // Bob needs an account so that the search finds a user; Ann signs in afterwards and is the
        // current user.
        createAccount("bob@example.com", "secret12");
        User ann = signedInUser("ann@example.com", "Ann", "Doe");
        PPFriendsAddActivity add = addFriends();
        click(add, R.id.rl_search);
        PPFriendsAddSearchActivity search = show(nextStarted(add));
        type(search, R.id.et_search, "bob@example.com");
        // The search answers asynchronously, so the test polls the private mSearchedUser field by
        // reflection until the lookup has filled it.
        waitFor("Bob found", () -> ReflectionHelpers.getField(search, "mSearchedUser") != null);
        click(search, R.id.cb_prospect);
        // Ticking cb_prospect and pressing done invites the typed address and, because a user was
        // found, starts that user's info screen.
        click(search, R.id.btn_done2);
        Intent info = nextStarted(search);
        assertEquals(List.of("bob@example.com"), invitedBy(ann));
        assertEquals("bob@example.com", ((PPFriendInfoActivity) show(info)).friend.getEmail());
    }

    @Test
    public void unknownEmailFindsNoUser() throws Exception {
        User ann = signedInUser("ann@example.com", "Ann", "Doe");
        PPFriendsAddActivity add = addFriends();
        click(add, R.id.rl_search);
        PPFriendsAddSearchActivity search = show(nextStarted(add));
        type(search, R.id.et_search, "ann@example.com");
        // Searching for one's own address shows this toast instead of a result.
        assertEquals(search.getString(R.string.friends_search_user_yourself), ShadowToast.getTextOfLatestToast());
        type(search, R.id.et_search, "nobody@example.com");
        click(search, R.id.cb_prospect);
        click(search, R.id.btn_done2);
        // With no user found, done records the invitation under the unknown address and finishes
        // the search screen without starting another one.
        waitFor("the invitation", search::isFinishing);
        assertNull(ReflectionHelpers.getField(search, "mSearchedUser"));
        assertNull(shadowOf(search).getNextStartedActivity());
        assertEquals(List.of("nobody@example.com"), invitedBy(ann));
    }

    /** An unknown address invited after Bob was found closes the screen; Bob's info does not open. */
    @Test
    public void unknownEmailInvitedAfterFindingBobDoesNotOpenBob() throws Exception {
        createAccount("bob@example.com", "secret12");
        User ann = signedInUser("ann@example.com", "Ann", "Doe");
        PPFriendsAddActivity add = addFriends();
        click(add, R.id.rl_search);
        PPFriendsAddSearchActivity search = show(nextStarted(add));
        type(search, R.id.et_search, "bob@example.com");
        waitFor("Bob found", () -> ReflectionHelpers.getField(search, "mSearchedUser") != null);
        // Retyping replaces the address while Bob's earlier result is still held in mSearchedUser,
        // so what opens must follow the new address, not the stale result.
        type(search, R.id.et_search, "nobody@example.com");
        click(search, R.id.cb_prospect);
        click(search, R.id.btn_done2);
        // Waits for either outcome, finishing or a started screen, so a wrong navigation fails at
        // the assertion below instead of timing out here.
        waitFor("the invitation", () -> search.isFinishing() || shadowOf(search).peekNextStartedActivity() != null);
        assertNull("a screen opened after the invitation", shadowOf(search).getNextStartedActivity());
        assertTrue(search.isFinishing());
        assertEquals(List.of("nobody@example.com"), invitedBy(ann));
    }

    @Test
    public void contactsInvitedByEmailAndSms() throws Exception {
        // Registers Contacts under the contacts authority so the contacts screen's queries get the
        // two fixed rows.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        User ann = signedInUser("ann@example.com", "Ann", "Doe");
        PPFriendsAddActivity add = addFriends();
        click(add, R.id.rl_contacts);
        // Runs the main looper 500 ms ahead so tasks the click posted, delayed ones included, have
        // run before nextStarted looks for the started screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        PPFriendsAddContactsActivity contacts = show(nextStarted(add));
        ListView list = contacts.findViewById(R.id.lv_contacts);
        // Ticks the invite box on both rows, Bob and then Dan, in the order Contacts returns them.
        // getView with no view to reuse builds each row from the adapter's current data.
        for (int i = 0; i < 2; i++)
            list.getAdapter().getView(i, null, list).findViewById(R.id.cb_invite).performClick();
        click(contacts, R.id.btn_done2);
        // Bob, who has an e-mail address, is invited through the server. Dan, who has only a phone
        // number, gets an SENDTO intent to smsto: his number, whose body is the SMS prefix string
        // followed by Ann's e-mail.
        Intent sms = nextStarted(contacts);
        assertEquals(List.of("bob@example.com"), invitedBy(ann));
        assertEquals(Intent.ACTION_SENDTO + " smsto:555-0100", sms.getAction() + " " + sms.getData());
        assertEquals(contacts.getString(R.string.friends_SMS_body_prefix) + "ann@example.com", sms.getStringExtra("sms_body"));
    }

    @Test
    public void friendAddedByScanningTheirQrCode() throws Exception {
        createAccount("bob@example.com", "secret12");
        User ann = signedInUser("ann@example.com", "Ann", "Doe");
        PPFriendsAddActivity add = addFriends();
        click(add, R.id.rl_scan);
        PPCameraScanActivity scan = show(nextStarted(add));
        // Robolectric's fake surface holder does not create the surface by itself, so the test
        // calls surfaceCreated on every registered callback before reading the activity's private
        // camera field.
        SurfaceView preview = scan.findViewById(R.id.sv_scan_preview);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(preview.getHolder());
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        shadowOf(camera).invokePreviewCallback(frame(camera, "presence://?connect=bob%40example.com"));
        Activity friends = show(nextStarted(scan));
        Intent info = nextStarted(friends);
        assertEquals(List.of("bob@example.com"), invitedBy(ann));
        assertEquals("bob@example.com", info.getStringExtra("email"));
    }

    /** A preview frame (NV21) of the camera showing a QR code of this text. */
    private static byte[] frame(Camera camera, String text) throws Exception {
        // The code is drawn as a square whose side is the shorter preview side, in the top-left
        // corner.
        Camera.Size size = camera.getParameters().getPreviewSize();
        int side = Math.min(size.width, size.height);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 is a full-size luminance plane followed by a half-size interleaved chroma plane,
        // hence width*height*3/2 bytes. For example, a 640x480 preview gives 460800 bytes, of
        // which the first 307200 are luminance.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Fills the whole buffer with 255, so everything starts white, chroma bytes included,
        // which the loop below never touches.
        java.util.Arrays.fill(frame, (byte) 255);
        // Each dark module sets the luminance byte at row y, column x, to 0, indexing the first
        // plane by the full preview width.
        for (int y = 0; y < side; y++)
            for (int x = 0; x < side; x++)
                if (code.get(x, y))
                    frame[y * size.width + x] = 0;
        return frame;
    }
}
