/*
 * Checks sharing Ann's devices with her friend Bob, and managing that friendship, through the
 * app's friend screens against the JobTest server. annAndBob builds the shared state: Bob's
 * account, Ann signed in with two devices, and the friendship record withBob, which later
 * assertions read directly. bobsInfo walks from the friends drawer item to Bob's info screen and
 * waits for its device list to load. row and find locate list rows by the text of a child view,
 * polling because the lists fill asynchronously. The tests then compare the server's share map and
 * blocked flag with what the screens did.
 */
package com.ixrovik.presencepro.views.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.JobTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import server.FriendApi;
import server.User;

public class ShareWithFriendJobTest extends JobTest {

    /**
     * Set by annAndBob, which every test calls first.
     */
    private User ann;
    /**
     * The server's friendship record, inspected directly after the screens act on it.
     */
    private FriendApi.Friendship withBob;

    /** Ann, with a lamp and a camera, and her friend Bob. */
    private void annAndBob() throws Exception {
        createAccount("bob@example.com", "secret12");
        // Bob is the first server user because his account is created before Ann's.
        User bob = server.users.get(0);
        bob.firstName = "Bob";
        bob.lastName = "Doe";
        ann = signedInUser("ann@example.com", "Ann", "Doe");
        server.devices.addDevice(ann, "ann-plug", 10035, "Lamp");
        server.devices.addDevice(ann, "ann-cam", 24, "Porch");
        withBob = server.friends.befriend(ann, bob);
    }

    /** The position of the list's row whose text view (id) reads text, past the list's header; -1 if none. */
    private static int find(ListView list, int id, String text) {
        // Starts past the header rows and stops before the footer rows, so the result is an
        // adapter position that counts headers. For example, with one header and three data rows,
        // positions 1 to 3 are tried. A list with no adapter yet yields -1.
        for (int i = list.getHeaderViewsCount(); list.getAdapter() != null && i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView view = row.findViewById(id);
            if (view != null && text.equals(view.getText().toString()))
                return i;
        }
        return -1;
    }

    /**
     * Polls until the row exists, then looks it up again rather than keeping an index from the
     * poll, and returns the row as shownRow presents it.
     */
    private static View row(ListView list, int id, String text) {
        waitFor(text, () -> find(list, id, text) >= 0);
        return shownRow(list, find(list, id, text));
    }

    /** Bob's screen, from the friends screen. */
    private PPFriendInfoActivity bobsInfo() throws Exception {
        Fragment friends = openDrawerItem(4);
        // Clicking Bob's row starts his info screen.
        row(friends.getView().findViewById(R.id.lv_friends), R.id.tv_friend_name, "Bob Doe").performClick();
        PPFriendInfoActivity info = show(nextStarted(friends.getActivity()));
        // Waiting for Lamp makes sure the device list has loaded before a test edits it.
        row(info.findViewById(R.id.lv_share_devices_info), R.id.tv_device_name, "Lamp");
        return info;
    }

    private Map<String, String> annShares() {
        // Ann's shares are the first map in the friendship's shares list. It maps a device id to a
        // comma-separated list of modes, for example ann-plug to HOME,AWAY.
        return withBob.shares.get(0);
    }

    @Test
    public void devicesSharedInChosenModesAndSharingStopped() throws Exception {
        annAndBob();
        PPFriendInfoActivity info = bobsInfo();
        ListView devices = info.findViewById(R.id.lv_share_devices_info);
        // Edit mode exposes the share boxes. After Next, the modes screen names both devices, and
        // choosing Home and Away then Save stores HOME,AWAY for each device id.
        click(info, R.id.btn_edit);
        row(devices, R.id.tv_device_name, "Lamp").findViewById(R.id.cb_share).performClick();
        row(devices, R.id.tv_device_name, "Porch").findViewById(R.id.cb_share).performClick();
        click(info, R.id.btn_next);
        PPFriendInfoSharingActivity modes = show(nextStarted(info));
        assertEquals("Bob Doe can see Lamp and Porch while you are in the modes you choose.", ((TextView) modes.findViewById(R.id.tv_share)).getText().toString());
        click(modes, R.id.ll_row_home);
        click(modes, R.id.ll_row_away);
        click(modes, R.id.btn_save);
        waitFor("the devices shared", modes::isFinishing);
        assertEquals(Map.of("ann-plug", "HOME,AWAY", "ann-cam", "HOME,AWAY"), annShares());

        // the lamp no longer shared
        PPFriendInfoActivity again = bobsInfo();
        ListView shared = again.findViewById(R.id.lv_share_devices_info);
        // A shared device shows its status view; the test waits for it before opening the lamp's
        // modes.
        waitFor("the lamp shown shared", () -> row(shared, R.id.tv_device_name, "Lamp").findViewById(R.id.tv_device_status).getVisibility() == View.VISIBLE);
        row(shared, R.id.tv_device_name, "Lamp").performClick();
        PPFriendInfoSharingActivity lamp = show(nextStarted(again));
        // Clicking Home and Away again deselects both modes, so saving drops the lamp's entry from
        // the share map and keeps the camera's.
        click(lamp, R.id.ll_row_home);
        click(lamp, R.id.ll_row_away);
        click(lamp, R.id.btn_save);
        waitFor("the lamp unshared", lamp::isFinishing);
        assertEquals(Map.of("ann-cam", "HOME,AWAY"), annShares());
    }

    @Test
    public void friendBlockedUnblockedAndDeleted() throws Exception {
        annAndBob();
        // A share written straight into the server's map, so that blocking can be seen to clear
        // it.
        annShares().put("ann-cam", "HOME");
        PPFriendInfoActivity info = bobsInfo();
        click(info, R.id.btn_block_friend);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Blocking needs the dialog's confirmation. It sets the friendship's blocked flag, empties
        // Ann's shares and finishes the info screen.
        waitFor("Bob blocked", () -> withBob.blocked[0] && info.isFinishing());
        assertTrue(annShares().isEmpty());

        Fragment friends = openDrawerItem(4);
        View blocked = friends.getView().findViewById(R.id.rl_blocked_friends);
        // The blocked-friends entry appears only after the friends screen has learned of the
        // block, so the test polls its visibility.
        waitFor("the blocked friends", () -> blocked.getVisibility() == View.VISIBLE);
        assertShown("rl_blocked_friends", blocked);
        blocked.performClick();
        PPFriendsBlockedActivity unblock = show(nextStarted(friends.getActivity()));
        row(unblock.findViewById(R.id.lv_blocked_friends), R.id.tv_friend_name, "Bob Doe").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Unblocking clears the flag. Deleting then removes the friendship from the server's list
        // altogether.
        waitFor("Bob unblocked", () -> !withBob.blocked[0] && unblock.isFinishing());

        PPFriendInfoActivity again = bobsInfo();
        click(again, R.id.btn_delete_friend);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("Bob deleted", () -> server.friends.friendships.isEmpty() && again.isFinishing());
    }
}
