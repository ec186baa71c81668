/*
 * Runs the dashboard end to end through PresenceActivity against the server object that JobTest
 * provides. Each test creates and signs in an account, then seeds devices, files, rules, friends
 * and screens through HTTP calls or the server's collections. It builds the activity and polls
 * views with waitFor until the asynchronous loads land. Two helpers read state back: parameter
 * looks up a device parameter on the server, and text returns a view's text only while the view is
 * visible, so waits treat hidden counters as not yet loaded.
 */
package com.ixrovik.presencepro.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.JobTest;
import com.ixrovik.presencepro.PresenceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeJobsTest extends JobTest {

    /** J8: the home page after sign-in; the presence page leads to the dashboard, which is the home from then on. */
    @Test
    public void dashboardShowsModeCountsCamerasAndServerScreens() throws Exception {
        createAccount("ann@example.com", "secret12");
        giveHome("ann@example.com");
        signIn("ann@example.com", "secret12");
        // The user's API key, sent as the PRESENCE_API_KEY header on every account-level call
        // below.
        String key = server.users.get(0).apiKey;
        // Registering the camera returns an authToken. The next line uses it as an "esp token" to
        // post as the device itself, setting motionStatus to 1 so the motion toggle starts
        // checked.
        String token = call("POST", "/cloud/json/devices", "{\"deviceId\":\"CAM-2\",\"productId\":\"23\",\"desc\":\"Porch\"}", "PRESENCE_API_KEY", key).getString("authToken");
        call("POST", "/deviceio/parameters", "{\"params\":[{\"name\":\"motionStatus\",\"value\":\"1\"}]}", "PPCAuthorization", "esp token=" + token);
        // The file posted here is stamped now and the one added below a minute earlier. That makes
        // the posted file the newest (right thumbnail) and older the second newest (left
        // thumbnail), with a video count of 2.
        call("POST", "/cloud/json/files?deviceId=CAM-2", "jpeg", "PRESENCE_API_KEY", key);
        int older = server.files.add(server.users.get(0), "CAM-2", 2, "jpg", new byte[10], System.currentTimeMillis() - 60_000);
        call("POST", "/cloud/json/rules", "{\"rule\":{\"name\":\"Morning\",\"trigger\":{\"id\":1},\"actions\":{\"action\":[{\"id\":4}]}}}", "PRESENCE_API_KEY", key);
        call("POST", "/cloud/json/friends", "{\"emails\":[\"bob@example.com\"]}", "PRESENCE_API_KEY", key);
        // Screen rows come straight from the account's screens list rather than an API call; the
        // item's name is what later appears in tv_location.
        server.account.screens.add(JSONObject.parseObject("{\"organizationId\":\"7\",\"name\":\"Partner\",\"items\":[{\"name\":\"Energy report\",\"details\":\"This month\",\"icons\":\"energy.png\",\"product\":\"report\"}]}"));

        PresenceActivity main = Robolectric.buildActivity(PresenceActivity.class).setup().get();
        // Before the dashboard button is tapped, the presence page is the current fragment.
        assertTrue(PresenceActivity.currentFragment instanceof PresenceFragment);
        click(main, R.id.btn_remote_control);
        // Devices count without this phone.
        waitFor("the counts", () -> "1".equals(text(main, R.id.tv_cameras_count)) && "2".equals(text(main, R.id.tv_videos_count))
                && "1".equals(text(main, R.id.tv_rules_count)) && "1".equals(text(main, R.id.tv_friends_count)));
        assertEquals("Home Mode", text(main, R.id.tv_mode_title));
        LinearLayout cameras = main.findViewById(R.id.ll_remote_cameras);
        // The rows are built from the device list once the totals count devices; when the list came
        // first, the dashboard's ten-second refresh builds them.
        waitWhileTimePasses("the camera row", () -> cameras.getChildCount() == 1);
        assertEquals("Porch", ((TextView) cameras.findViewById(R.id.tv_camera_description)).getText().toString());
        ToggleButton motion = cameras.findViewById(R.id.tb_motion_detection_on_off);
        assertTrue(motion.isChecked());
        // Turning the toggle off sends motionStatus 0 to the server, which the wait reads back
        // through parameter.
        motion.performClick();
        waitFor("motion recording off", () -> "0".equals(parameter("CAM-2", "motionStatus")));
        LinearLayout screens = main.findViewById(R.id.ll_remote_screens);
        waitFor("the server's screen rows", () -> screens.findViewById(R.id.tv_location) != null);
        assertEquals("Energy report", ((TextView) screens.findViewById(R.id.tv_location)).getText().toString());

        // The two latest files as thumbnails, the newest on the right; a tap opens Videos at that file
        ImageView newest = main.findViewById(R.id.iv_video_right_port), second = main.findViewById(R.id.iv_video_left_port);
        waitFor("the thumbnails", () -> newest.getDrawable() != null && second.getDrawable() != null);
        click(main, R.id.iv_video_left_port);
        waitFor("Videos at that file (the second newest)", () -> PresenceActivity.currentFragment instanceof VideoPicFragment
                && ((VideoPicFragment) PresenceActivity.currentFragment).getCurrentPosition() == 1);
        // Tapping the thumbnail stores the file's numeric id as the mediaID extra on the
        // activity's intent.
        assertEquals(String.valueOf(older), main.getIntent().getStringExtra("mediaID"));

        // currentFragment is static, so after a fresh activity is built it reflects that activity:
        // the dashboard is now the start page.
        Robolectric.buildActivity(PresenceActivity.class).setup();
        assertTrue(PresenceActivity.currentFragment instanceof RemoteControlFragment);
    }

    /** A user with no videos and no getting-started videos on the server taps a video slot: the dashboard stays. */
    @Test
    public void dashboardStaysWhenAnEmptyVideoSlotIsTapped() throws Exception {
        createAccount("ann@example.com", "secret12");
        giveHome("ann@example.com");
        signIn("ann@example.com", "secret12");
        // With this key gone there is no getting-started video to fall back on, so the slot has
        // nothing to play.
        server.config.systemProperties.remove("getting-started-video-array");

        PresenceActivity main = Robolectric.buildActivity(PresenceActivity.class).setup().get();
        click(main, R.id.btn_remote_control);
        waitFor("the dashboard", () -> "Home Mode".equals(text(main, R.id.tv_mode_title)));
        click(main, R.id.iv_video_left_port);
        // Nothing to play: no screen opens, and the dashboard with its video slots is still there.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertEquals("Home Mode", text(main, R.id.tv_mode_title));
        assertShown("the left video slot", main.findViewById(R.id.iv_video_left_port));
    }

    /**
     * Scans the device's parameters on the server in order and returns the first value whose name
     * matches, or null when none matches.
     */
    private String parameter(String deviceId, String name) {
        JSONObject device = server.devices.deviceOf(server.users.get(0), deviceId);
        for (Object p : device.getJSONArray("parameters"))
            if (name.equals(((JSONObject) p).getString("name")))
                return ((JSONObject) p).getString("value");
        return null;
    }

    private static String text(PresenceActivity main, int id) {
        TextView view = main.findViewById(id);
        // Missing views and views that are INVISIBLE or GONE both yield null, so a check such as
        // "1".equals(text(...)) stays false until the counter is shown.
        return view == null || view.getVisibility() != View.VISIBLE ? null : view.getText().toString();
    }
}
