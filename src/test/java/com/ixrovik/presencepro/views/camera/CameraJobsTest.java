/*
 * Exercises the phone-as-camera and camera-viewer screens against a local test server that exposes
 * HTTP JSON endpoints and a streaming WebSocket host. For the camera side, Robolectric shadows
 * make both camera APIs report one back lens; the user then signs in and opens their own device.
 * For the viewer side, OtherPhoneCamera registers a second device and joins the streaming host
 * like a camera. Results are polled through call, which adds the user's API key, and through
 * parameters, device and videos, which flatten the server's replies. Motion comes from frame,
 * whose output is pushed through the shadowed camera's preview callback.
 */
package com.ixrovik.presencepro.views.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.aigestudio.wheelpicker.WheelPicker;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.JobTest;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.camera.render.ShadowFrameRenderer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The frame renderer is replaced by ShadowFrameRenderer. Its package is listed as instrumented so
 * that Robolectric can apply a shadow to those non-Android classes.
 */
@Config(shadows = ShadowFrameRenderer.class, instrumentedPackages = "com.ixrovik.presencepro.camera.render")
public class CameraJobsTest extends JobTest {

    /**
     * Every test signs in with this one account, so the server's user list holds it at index 0,
     * which call uses for the API key.
     */
    private static final String EMAIL = "ann@example.com";

    @Test
    public void phoneAsCameraRecordsMotionClip() throws Exception {
        // The returned id is the phone's own device, and tapping it opens the local camera screen
        // rather than a viewer.
        String me = signInWithBackCamera();
        PPLocalCameraActivity camera = show(tapDevice(me));
        waitFor("the camera at the streaming host", () -> server.streaming.cameras() == 1);

        // Settings: armed 5 s after motion is switched on, clips 5 s long.
        click(camera, R.id.btn_camera_option);
        click(camera, R.id.layout_option_motion_detection);
        pickFirst(camera, R.id.layout_motion_countdown);
        pickFirst(camera, R.id.layout_record_motion_max_duration);
        click(camera, R.id.tb_record_motion);
        waitFor("the settings at the stand-in", () -> parameters(me).containsAll(Arrays.asList(
                "motionStatus=1", "ppc.motionCountDownTime=5", "ppc.recordSeconds=5")));
        click(camera, R.id.layout_camera_back);
        click(camera, R.id.btn_camera_option);
        // Advancing the main looper 6 s, one more than the 5 s arming delay, arms motion detection
        // before any frame is fed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        // Frames that differ: motion, recorded and uploaded.
        ShadowCamera lens = shadowOf(camera.cameraController.getCamera());
        // Luma 16 and 235 are far apart, and the two frames alternate, so every frame differs
        // sharply from the one before and reads as motion.
        byte[][] frames = {frame(16), frame(235)};
        // A one-element array lets both lambdas share and advance the counter; shown[0]++ % 2
        // yields 0, 1, 0, 1, so the frames alternate.
        int[] shown = {0};
        waitFor("the motion event's video", () -> {
            lens.invokePreviewCallback(frames[shown[0]++ % 2]);
            // Each poll feeds one more frame until the server lists a first video file.
            return videos().size() == 1;
        });
        waitFor("the whole clip", () -> {
            lens.invokePreviewCallback(frames[shown[0]++ % 2]);
            JSONObject video = videos().getJSONObject(0);
            // The same clip is polled until the server stops marking it incomplete and reports a
            // positive size. Frames keep being fed meanwhile.
            return !video.getBooleanValue("incomplete") && video.getIntValue("size") > 0;
        });
    }

    @Test
    public void cameraLeftTellsItsViewerTheStreamIsOff() throws Exception {
        String me = signInWithBackCamera();
        PPLocalCameraActivity camera = show(tapDevice(me));
        waitFor("the camera at the streaming host", () -> server.streaming.cameras() == 1);
        // The viewer joins with the session id that the server gives for this device, the same
        // session the camera is streaming on.
        String session = call("/streaming/session?deviceId=" + encode(me)).getString("sessionId");
        List<String> heard = new CopyOnWriteArrayList<>();
        // A bare viewer socket that records every message it receives. The list is copy-on-write
        // because the socket's thread appends while the test thread reads.
        WebSocketClient viewer = new WebSocketClient(new URI("ws://127.0.0.1:" + server.streaming.getPort() + "/streaming/viewer")) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                // Joining is just sending the session id once the socket opens.
                send("{\"sessionId\":\"" + session + "\"}");
            }

            @Override
            public void onMessage(String message) {
                heard.add(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        // connectBlocking returns only after the handshake, so the viewer is connected before the
        // camera screen is left.
        viewer.connectBlocking();

        camera.onBackPressed();
        // The expected message is matched as exact JSON text. Its ppc.streamStatus value is the
        // number 0, not a string.
        waitFor("the stream off at the viewer", () -> heard.contains("{\"sessionId\":\"" + session + "\",\"params\":[{\"name\":\"ppc.streamStatus\",\"value\":0}]}"));
        viewer.close();
    }

    @Test
    public void cameraRenamedAndKeypadOpens() throws Exception {
        String me = signInWithBackCamera();
        // Granted before the camera screen opens; the keypad icon becoming visible is what the
        // next wait uses as its sign.
        server.config.grantSubscription(EMAIL, 2);
        PPLocalCameraActivity camera = show(tapDevice(me));
        waitFor("the keypad icon of a subscriber", () -> camera.keypadIcon.getVisibility() == View.VISIBLE);
        waitFor("the options button", () -> camera.findViewById(R.id.btn_camera_option).isShown());

        click(camera, R.id.btn_camera_option);
        type(camera, R.id.camera_name, "Hallway");
        // The name is submitted through the editor's DONE action. The wait then needs it both as
        // the ppc.cameraName parameter and as the device's desc.
        camera.inputField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("the name at the stand-in", () -> parameters(me).contains("ppc.cameraName=Hallway")
                && "Hallway".equals(device(me).getString("desc")));
        click(camera, R.id.btn_camera_option);

        click(camera, R.id.tv_camera_keypad);
        // The keypad is a fragment looked up by its tag in the platform fragment manager.
        waitFor("the keypad", () -> camera.getFragmentManager().findFragmentByTag("PPKeypadDialogFragment") != null);
    }

    @Test
    public void watchCameraLive() throws Exception {
        signIn();
        // Sets the session length the app reads from the server's system properties to 8 s, so the
        // countdown appears within the test.
        server.config.systemProperties.put("android-pro-countdown_timer_total_seconds", "8");
        // Any stream address plays (Robolectric's media player).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Registering a second camera device gives the user a device that opens in the viewer
        // screen when tapped.
        OtherPhoneCamera kitchen = new OtherPhoneCamera("CAM-KITCHEN", "Kitchen");
        PPLocalViewerActivity viewer = show(tapDevice("CAM-KITCHEN"));
        // The streaming host reports the viewer count to the camera, and the camera answers a
        // nonzero count by reporting its stream on.
        waitFor("the viewer at the camera", () -> kitchen.heard("{\"viewers\":1}"));
        waitFor("the stream playing", () -> viewer.cameraPlayer != null
                && viewer.findViewById(R.id.lay_playProgress).getVisibility() == View.GONE);

        click(viewer, R.id.btn_camera_option);
        click(viewer, R.id.layout_option_motion_detection);
        click(viewer, R.id.tb_record_motion);
        waitFor("motion on at the camera", () -> kitchen.commanded("motionStatus", "1"));

        // A call: the camera is asked for it (the viewer sends its user id as the caller), and the
        // phone's audio is a call's.
        click(viewer, R.id.layout_camera_back);
        click(viewer, R.id.layout_option_streaming);
        click(viewer, R.id.tb_video_call);
        // The command is checked through the setValue the viewer sends to the camera, here the
        // signed-in user's id.
        waitFor("the call at the camera", () -> kitchen.commanded("startCall", PPApp.settings.getUserId()));
        assertTrue(viewer.videoCallToggle.isChecked());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, ((AudioManager) viewer.getSystemService(Context.AUDIO_SERVICE)).getMode());

        // The session runs out (8 s here, long enough for a slow machine to start playing first), then
        // its countdown: the viewer leaves the camera.
        waitFor("the session's countdown", () -> viewer.findViewById(R.id.btn_continue_watching).getVisibility() == View.VISIBLE);
        // Advancing 30 s of main-looper time lets the countdown run out with nobody tapping
        // continue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Only the last message counts: the viewer count must have dropped back to 0 after the
        // earlier count of 1.
        waitFor("the viewer gone", () -> kitchen.heard.get(kitchen.heard.size() - 1).equals("{\"viewers\":0}"));
    }

    /**
     * Another phone of the user that runs as a camera: registered, online, and at the streaming
     * host, where it streams while it has viewers and keeps what it hears.
     */
    private class OtherPhoneCamera {
        /**
         * Written on the socket's thread and read by the test's polling, hence copy-on-write.
         */
        final List<String> heard = new CopyOnWriteArrayList<>();

        OtherPhoneCamera(String deviceId, String name) throws Exception {
            // The device is created first and then given an empty parameter post; only after both
            // does the test ask the server for its streaming session.
            call("/cloud/json/devices", "POST", "{\"deviceId\":\"" + deviceId + "\",\"productId\":\"23\",\"desc\":\"" + name + "\"}");
            call("/deviceio/parameters?deviceId=" + deviceId, "POST", "{\"params\":[]}");
            String session = call("/streaming/session?deviceId=" + deviceId).getString("sessionId");
            WebSocketClient socket = new WebSocketClient(new URI("ws://127.0.0.1:" + server.streaming.getPort() + "/streaming/camera")) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    // Joins the host with its session id, an empty parameter list and the
                    // viewer-request and ping fields.
                    send("{\"sessionId\":\"" + session + "\",\"params\":[],\"requestViewers\":true,\"pingType\":2}");
                }

                @Override
                public void onMessage(String message) {
                    heard.add(message);
                    // A count whose first digit is 1 to 9 matches, for example viewers 1 or 12,
                    // and the camera replies with ppc.streamStatus 1 as a string. A count of 0
                    // gets no reply.
                    if (message.matches("\\{\"viewers\":[1-9].*"))
                        send("{\"sessionId\":\"" + session + "\",\"params\":[{\"name\":\"ppc.streamStatus\",\"value\":\"1\"}]}");
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                }

                @Override
                public void onError(Exception ex) {
                }
            };
            socket.connectBlocking();
        }

        /** True once a viewer told the camera to set the parameter to the value. */
        boolean commanded(String name, String value) {
            // Every message heard is parsed as a JSON object. Messages without params, such as
            // viewer counts, give a null array, and the loop condition skips them.
            for (String each : heard) {
                JSONArray params = JSON.parseObject(each).getJSONArray("params");
                for (int i = 0; params != null && i < params.size(); i++) {
                    // A match needs the parameter's name and its setValue, the field a viewer's
                    // command carries, not value.
                    if (name.equals(params.getJSONObject(i).getString("name")) && value.equals(params.getJSONObject(i).getString("setValue")))
                        return true;
                }
            }
            return false;
        }

        /**
         * This is a substring match over all messages, so it stays true once a text was heard,
         * whatever arrives later.
         */
        boolean heard(String text) {
            for (String each : heard) {
                if (each.contains(text))
                    return true;
            }
            return false;
        }
    }

    /**
     * A user whose phone has a back camera (as both camera APIs show it), signed in.
     * Returns the phone's device id.
     */
    private String signInWithBackCamera() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The camera feature flag, the legacy Camera API and the camera2 manager all get one
        // back-facing camera with id 0, so the app finds it whichever API it queries.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics lens = Shadow.extract(characteristics);
        lens.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // The legacy hardware level is camera2's lowest level of support.
        lens.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        return signIn();
    }

    /**
     * A user who signed the terms, signed in. Returns the phone's device id.
     */
    private String signIn() throws Exception {
        createAccount(EMAIL, "secret12");
        // The account is marked as having signed the server's current terms before it signs in.
        server.users.get(0).signedTos.add(server.account.termsOfService);
        signIn(EMAIL, "secret12");
        // The id the app stored for the signed-in user is what the camera tests tap as the phone's
        // own device.
        return PPApp.settings.getDeviceUuid(PPApp.settings.getUserId());
    }

    /**
     * Opens the setting's row and drags its wheel all the way down, to its first value.
     */
    private static void pickFirst(android.app.Activity screen, int row) {
        click(screen, row);
        // The wheel is looked up inside the row's own view, so each setting row has its own
        // picker.
        WheelPicker wheel = screen.findViewById(row).findViewById(R.id.wheelpicker);
        wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The drag runs from y 0 to y 100000 with both events at time 0. That is far beyond any
        // wheel height, so the wheel stops at its first item.
        wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 100000, 0));
    }

    /**
     * A camera preview frame (NV21, 320 x 240) of one brightness.
     */
    private static byte[] frame(int luma) {
        // NV21 is a luma plane followed by half as many chroma bytes: 320*240 = 76800 luma plus
        // 38400 chroma makes 115200 bytes.
        byte[] nv21 = new byte[320 * 240 * 3 / 2];
        Arrays.fill(nv21, 0, 320 * 240, (byte) luma);
        // Chroma 128 is neutral, so each frame is a flat gray and only luma differs between
        // frames.
        Arrays.fill(nv21, 320 * 240, nv21.length, (byte) 128);
        return nv21;
    }

    /**
     * The parameters of a device as the stand-in holds them (170), as name=value.
     */
    private List<String> parameters(String deviceId) {
        List<String> list = new ArrayList<>();
        // The reply lists devices, each with its parameters. Every pair is flattened into the
        // list, so the same name on two devices would appear twice.
        JSONArray devices = call("/cloud/json/parameters?deviceId=" + encode(deviceId)).getJSONArray("devices");
        for (int i = 0; i < devices.size(); i++) {
            JSONArray parameters = devices.getJSONObject(i).getJSONArray("parameters");
            for (int j = 0; j < parameters.size(); j++)
                list.add(parameters.getJSONObject(j).getString("name") + "=" + parameters.getJSONObject(j).getString("value"));
        }
        return list;
    }

    /**
     * The device as the stand-in lists it (151).
     */
    private JSONObject device(String deviceId) {
        JSONArray devices = call("/cloud/json/devices").getJSONArray("devices");
        for (int i = 0; i < devices.size(); i++) {
            // Matched on each listed device's id field; the first match is returned.
            if (deviceId.equals(devices.getJSONObject(i).getString("id")))
                return devices.getJSONObject(i);
        }
        throw new AssertionError("No device " + deviceId);
    }

    /**
     * The videos the stand-in lists for the user (211).
     */
    private JSONArray videos() {
        JSONArray videos = new JSONArray();
        JSONArray files = call("/cloud/json/files").getJSONArray("files");
        for (int i = 0; i < files.size(); i++) {
            // Only files of type 1 are kept, the kind these tests count as videos.
            if (files.getJSONObject(i).getIntValue("type") == 1)
                videos.add(files.getJSONObject(i));
        }
        return videos;
    }

    /**
     * A GET at the stand-in with the user's key.
     */
    private JSONObject call(String path) {
        return call(path, "GET", null);
    }

    /**
     * A call at the stand-in with the user's key; its reply must succeed.
     */
    private JSONObject call(String path, String verb, String body) {
        try {
            // The API key is appended as UserKey after & or ?, depending on whether the path
            // already has a query; for example, /cloud/json/files becomes
            // /cloud/json/files?UserKey= followed by the key.
            HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + path
                    + (path.contains("?") ? "&" : "?") + "UserKey=" + server.users.get(0).apiKey).openConnection();
            c.setRequestMethod(verb);
            if (body != null) {
                // HttpURLConnection needs setDoOutput before the body can be written.
                c.setDoOutput(true);
                c.getOutputStream().write(body.getBytes("UTF-8"));
            }
            JSONObject reply = JSON.parseObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
            // Any nonzero resultCode fails the test with the path and the whole reply, so the
            // helpers above only ever read successful replies.
            if (reply.getIntValue("resultCode") != 0)
                throw new AssertionError(path + ": " + reply);
            return reply;
        } catch (IOException e) {
            // I/O failures also fail the test; getInputStream throws IOException on an HTTP error
            // status.
            throw new AssertionError(e);
        }
    }

    private static String encode(String text) {
        try {
            // Used for device ids that go into a query string.
            return URLEncoder.encode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
