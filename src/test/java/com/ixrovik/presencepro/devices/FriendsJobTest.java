/*
 * Tests of the friends screen against the local cloud server. Users are registered on the server,
 * one is signed in through the app, and friendships and shared devices are written straight into
 * the server's state. The main screen's drawer then opens the friends list, which the rows helper
 * reads through its adapter. Each test follows a friend's row into the sharing screen and plays a
 * shared clip.
 */
package com.ixrovik.presencepro.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.JobTest;
import com.ixrovik.presencepro.adapters.FriendSharedVideoAdapter;
import com.ixrovik.presencepro.views.friends.PPFriendSharingWithMeActivity;
import com.ixrovik.presencepro.widget.media.PlaybackTextureView;
import com.ixrovik.presencepro.widget.media.VlcTextureView;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.FriendApi;
import server.User;

public class FriendsJobTest extends JobTest {

    /** A registered user with this name, not signed in here. */
    private User registered(String email, String firstName) throws Exception {
        createAccount(email, "secret12");
        // createAccount appends the new account, so it is the last user in the server's list; this
        // user never signs in here.
        User user = server.users.get(server.users.size() - 1);
        user.firstName = firstName;
        user.lastName = "Doe";
        return user;
    }

    /** What the rows of the list say: section titles, and each friend's name with the devices shown. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Adapter positions count the list's header views first and its footer views last, so the
        // range skips both. Each row is built fresh through getView, so rows that are off screen
        // are read too.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(R.id.tv_separator_title);
            // Section rows carry a separator title; other rows read as name, colon, then the
            // devices shown, e.g. "Bob Doe: Porch", or "Bob Doe: " when none are listed.
            rows.add(title != null ? title.getText().toString()
                    : ((TextView) row.findViewById(R.id.tv_friend_name)).getText() + ": " + ((TextView) row.findViewById(R.id.tv_friend_status)).getText());
        }
        return rows;
    }

    @Test
    public void friendsGroupedWithMyQrCodeAndWhatAFriendShares() throws Exception {
        User bob = registered("bob@example.com", "Bob");
        User carol = registered("carol@example.com", "Carol");
        User ann = signedInUser("ann@example.com", "Ann", "Doe");
        server.devices.addDevice(bob, "bob-cam", 24, "Porch");
        // The clip is dated a minute in the past; its returned id is later matched against the end
        // of the player's URI.
        int video = server.files.add(bob, "bob-cam", 1, "mp4", new byte[10], System.currentTimeMillis() - 60_000);
        server.devices.addDevice(ann, "ann-plug", 10035, "Lamp");
        FriendApi.Friendship withBob = server.friends.befriend(bob, ann);
        // Each friendship's first share map takes device IDs as keys. Bob's camera goes to Ann,
        // and Ann's plug goes to Carol, so each sharing heading gets one row.
        withBob.shares.get(0).put("bob-cam", "HOME,AWAY");
        server.friends.befriend(ann, carol).shares.get(0).put("ann-plug", "HOME");

        Fragment friends = openDrawerItem(4);
        ListView list = friends.getView().findViewById(R.id.lv_friends);
        waitFor("the friends", () -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        // Bob appears twice: once under what is shared with Ann, and once under her friends with
        // nothing after the colon.
        assertEquals(List.of("You are sharing with", "Carol Doe: Lamp", "Sharing with you", "Bob Doe: Porch", "Your friends", "Bob Doe: "), rows(list));

        // my QR code, drawn 1.5 s after the screen shows
        ImageView qr = friends.getView().findViewById(R.id.iv_qr_code);
        // Only advancing the main looper's clock by the full 1.5 s runs the delayed task that
        // draws the code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Bitmap code = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // The bitmap's pixels are fed to a ZXing decoder. The expected link carries Ann's email
        // URL-encoded, with '@' as %40.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
        assertEquals("presence://?connect=ann%40example.com", text);

        // what Bob shares: his video plays
        list.getAdapter().getView(list.getHeaderViewsCount() + 3, null, list).performClick();
        PPFriendSharingWithMeActivity sharing = show(nextStarted(friends.getActivity()));
        RecyclerView videos = sharing.findViewById(R.id.list);
        waitFor("Bob's video", () -> videos.getAdapter() != null && videos.findViewHolderForAdapterPosition(0) != null);
        FriendSharedVideoAdapter.SharedVideoViewHolder row = (FriendSharedVideoAdapter.SharedVideoViewHolder) videos.findViewHolderForAdapterPosition(0);
        row.screenLayout.performClick();
        // Playback starts after the tap has been handled, so the test waits for the player view to
        // appear in the row's container.
        waitFor("the video playing", () -> row.videoContainer.getChildAt(0) instanceof PlaybackTextureView);
        assertTrue(((PlaybackTextureView) row.videoContainer.getChildAt(0)).getUri().endsWith("/" + video));
        assertEquals("-v-", server.files.flags(bob, video));
    }

    @Test
    public void friendsClipOfAnotherKindIsLetGoWhenTappedAgain() throws Exception {
        User bob = registered("bob@example.com", "Bob");
        User ann = signedInUser("ann@example.com", "Ann", "Doe");
        server.devices.addDevice(bob, "bob-cam", 24, "Porch");
        // A 3gp clip, unlike the mp4 in the test above, is expected to play in a VlcTextureView.
        server.files.add(bob, "bob-cam", 1, "3gp", new byte[10], System.currentTimeMillis() - 60_000);
        server.friends.befriend(bob, ann).shares.get(0).put("bob-cam", "HOME");

        Fragment friends = openDrawerItem(4);
        ListView list = friends.getView().findViewById(R.id.lv_friends);
        waitFor("Bob's share", () -> rows(list).contains("Bob Doe: Porch"));
        // The row's position is looked up by its text rather than fixed, since this list has fewer
        // sections than the one above.
        list.getAdapter().getView(list.getHeaderViewsCount() + rows(list).indexOf("Bob Doe: Porch"), null, list).performClick();
        PPFriendSharingWithMeActivity sharing = show(nextStarted(friends.getActivity()));
        RecyclerView videos = sharing.findViewById(R.id.list);
        waitFor("Bob's clip", () -> videos.getAdapter() != null && videos.findViewHolderForAdapterPosition(0) != null);
        FriendSharedVideoAdapter.SharedVideoViewHolder row = (FriendSharedVideoAdapter.SharedVideoViewHolder) videos.findViewHolderForAdapterPosition(0);
        row.screenLayout.performClick();
        waitFor("the clip playing in VLC", () -> row.videoContainer.getChildAt(0) instanceof VlcTextureView);
        VlcTextureView first = (VlcTextureView) row.videoContainer.getChildAt(0);
        // A second tap on the same row must hide the player the first tap made.
        row.screenLayout.performClick();
        waitFor("the first player let go", () -> first.getVisibility() == View.GONE);
    }
}
