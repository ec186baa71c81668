/*
 * Tests IP camera viewers against the JobTest server's cloud JSON API. Before each test, a media
 * entry for a local RTSP address lets Robolectric's media player treat that stream as playable.
 * The same setup creates Ann, records the current terms of service as signed, and signs her in.
 * Helpers talk to the server directly: addIpCamera registers a camera whose properties point at
 * that address, and device and parameters read back what the app changed. All of them go through
 * call, which appends the user key and fails the test on any nonzero resultCode.
 */
package com.ixrovik.presencepro.views.ipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.JobTest;
import com.ixrovik.presencepro.PresenceActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.URL;

public class IPCameraJobsTest extends JobTest {

    private static final String EMAIL = "ann@example.com";

    @Before
    public void signedInWithStreams() throws Exception {
        // The IP cameras' stream, which Robolectric's media player plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("rtsp://127.0.0.1:8554/"), new ShadowMediaPlayer.MediaInfo(600000, 0));
        createAccount(EMAIL, "secret12");
        // The account has signed the server's current terms before signing in.
        server.users.get(0).signedTos.add(server.account.termsOfService);
        signIn(EMAIL, "secret12");
    }

    @Test
    public void ipCameraPlaysAndPans() throws Exception {
        addIpCamera("IPC-PORCH", 7001, "Porch");
        PPIPCameraViewerActivity viewer = show(tapDevice("IPC-PORCH"));
        // The shine overlay is hidden once playback has started.
        waitFor("the camera's stream playing", () -> viewer.findViewById(R.id.iv_shine).getVisibility() == View.GONE);

        swipeRight(viewer);
        // The pan shows up on the server as the ipc.ptz parameter. After one second of main-looper
        // time, the viewer must have replaced it with the value checked next.
        waitFor("the pan at the camera", () -> parameters("IPC-PORCH").contains("ipc.ptz=r"));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        waitFor("the pan stopped", () -> parameters("IPC-PORCH").contains("ipc.ptz=sr"));
        // This viewer keeps its options button hidden; its handler finds the options panel
        viewer.findViewById(R.id.btn_camera_option).performClick();
    }

    @Test
    public void ipCameraViewerShowsNoNetworkWhenThePhoneGoesOffline() throws Exception {
        // The phone loses its network while the camera plays: the viewer says so instead of crashing
        addIpCamera("IPC-PORCH", 7001, "Porch");
        PPIPCameraViewerActivity viewer = show(tapDevice("IPC-PORCH"));
        waitFor("the camera's stream playing", () -> viewer.findViewById(R.id.iv_shine).getVisibility() == View.GONE);

        // The shadow then reports no active network. The connectivity broadcast is sent by hand,
        // and idling the looper delivers it to the viewer.
        ConnectivityManager connectivity = (ConnectivityManager) viewer.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        viewer.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertShown("the progress overlay", viewer.findViewById(R.id.lay_playProgress));
        assertEquals(viewer.getString(R.string.text_state_no_network),
                ((TextView) viewer.findViewById(R.id.tv_playProgress)).getText().toString());
        assertFalse(viewer.isFinishing());
    }

    @Test
    public void amtkCameraPlaysAndIsRenamed() throws Exception {
        addIpCamera("IPC-GARAGE", 7002, "Garage");
        PPAmtkIPCameraViewerActivity viewer = show(tapDevice("IPC-GARAGE"));
        waitFor("the camera's stream playing", () -> viewer.findViewById(R.id.iv_shine).getVisibility() == View.GONE);

        click(viewer, R.id.btn_camera_option);
        click(viewer, R.id.layout_camera_name);
        // The done action is sent directly on the field, where the soft keyboard would send it, to
        // commit the new name.
        type(viewer, R.id.camera_name, "Carport");
        ((android.widget.EditText) viewer.findViewById(R.id.camera_name)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("the name at the stand-in", () -> "Carport".equals(device("IPC-GARAGE").getString("desc")));
    }

    /**
     * A quick swipe from left to right across the screen.
     */
    private static void swipeRight(android.app.Activity screen) {
        // A 300-pixel move to the right in 100 ms, with y fixed at 200: down at x 100, move to 250
        // after 50 ms, up at 400 after 100 ms.
        long start = SystemClock.uptimeMillis();
        screen.onTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 100, 200, 0));
        screen.onTouchEvent(MotionEvent.obtain(start, start + 50, MotionEvent.ACTION_MOVE, 250, 200, 0));
        screen.onTouchEvent(MotionEvent.obtain(start, start + 100, MotionEvent.ACTION_UP, 400, 200, 0));
    }

    /**
     * The device as the stand-in lists it (151).
     */
    private JSONObject device(String deviceId) {
        // Linear search by id; the test fails if the device is absent.
        JSONArray devices = call("/cloud/json/devices", "GET", null).getJSONArray("devices");
        for (int i = 0; i < devices.size(); i++) {
            if (deviceId.equals(devices.getJSONObject(i).getString("id")))
                return devices.getJSONObject(i);
        }
        throw new AssertionError("No device " + deviceId);
    }

    /**
     * The parameters of a device as the stand-in holds them (170), as name=value.
     */
    private java.util.List<String> parameters(String deviceId) {
        java.util.List<String> list = new java.util.ArrayList<>();
        // The reply lists devices, each with its parameters. All of them are flattened into
        // name=value strings, for example ipc.ptz=r.
        JSONArray devices = call("/cloud/json/parameters?deviceId=" + deviceId, "GET", null).getJSONArray("devices");
        for (int i = 0; i < devices.size(); i++) {
            JSONArray parameters = devices.getJSONObject(i).getJSONArray("parameters");
            for (int j = 0; j < parameters.size(); j++)
                list.add(parameters.getJSONObject(j).getString("name") + "=" + parameters.getJSONObject(j).getString("value"));
        }
        return list;
    }

    /**
     * An IP camera the user added earlier (150), at a local address.
     */
    private void addIpCamera(String deviceId, int type, String name) {
        // The JSON body is built by string concatenation, so ids and names must not contain quotes
        // or backslashes.
        call("/cloud/json/devices", "POST", "{\"deviceId\":\"" + deviceId + "\",\"productId\":\"" + type + "\",\"desc\":\"" + name
                + "\",\"properties\":[{\"name\":\"ipc.ipAddress\",\"value\":\"127.0.0.1\"},{\"name\":\"ipc.port\",\"value\":\"8554\"}]}");
    }

    /**
     * A call at the stand-in with the user's key; its reply must succeed.
     */
    private JSONObject call(String path, String verb, String body) {
        try {
            // Appends the key with ? or &, depending on whether the path already has a query, for
            // example /cloud/json/parameters?deviceId=IPC-PORCH&UserKey=…
            HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + path
                    + (path.contains("?") ? "&" : "?") + "UserKey=" + server.users.get(0).apiKey).openConnection();
            c.setRequestMethod(verb);
            // Only calls with a body enable output and write it as UTF-8; GET calls pass null and
            // send nothing.
            if (body != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(body.getBytes("UTF-8"));
            }
            // The reply is read whole as UTF-8 and parsed. An HTTP error status surfaces from
            // getInputStream as an IOException.
            JSONObject reply = JSON.parseObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
            if (reply.getIntValue("resultCode") != 0)
                throw new AssertionError(path + ": " + reply);
            return reply;
        } catch (java.io.IOException e) {
            // IO failures become assertion errors, so the helpers need no throws clauses.
            throw new AssertionError(e);
        }
    }
}
