/*
 * Drives the IP camera set-up screens through Robolectric and then checks what the server's device
 * store and LAN side recorded. Each test starts from a signed-in user with a home, opens the
 * add-device catalogue and taps a camera entry. The first two tests cover a camera found by the
 * scan and the manual-entry fallback when nothing answers. The third checks that a scan still
 * running stops once its screen is destroyed. The last covers the Amtk flow, where answer handles
 * the two screens opened for a result, and cameraOf and parameter read the stored device back as
 * JSON.
 */
package com.ixrovik.presencepro.views.ipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.JobTest;
import com.ixrovik.presencepro.views.devices.AddDeviceCatalogueTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import server.User;

/**
 * J20: an IP camera found on the home's network is set up and registered: the 7001 camera gets its
 * login and name through its CGI, the Amtk camera (7002) an administrator and a name.
 */
public class IpCameraJobsTest extends JobTest {

    /**
     * Returns the first of the user's devices whose "type" equals the given number, or null when
     * none does; a missing registration then fails as a NullPointerException in the asserts that
     * read the result.
     */
    private JSONObject cameraOf(User user, int type) {
        for (JSONObject device : server.devices.devicesOf(user))
            if (device.getIntValue("type") == type)
                return device;
        return null;
    }

    /**
     * Searches the device's "parameters" array for the entry with this name and returns that
     * entry's value, or null when the name is absent; the device must carry a parameters array,
     * since a for-each over null throws.
     */
    private static String parameter(JSONObject device, String name) {
        for (Object p : device.getJSONArray("parameters"))
            if (name.equals(((JSONObject) p).getString("name")))
                return ((JSONObject) p).getString("value");
        return null;
    }

    /** Shows the screen the activity opened for a result, lets the user act on it, and hands its result back. */
    private static <T extends Activity> void answer(Activity caller, java.util.function.Consumer<T> user) throws Exception {
        Intent request = nextStarted(caller);
        T screen = show(request);
        user.accept(screen);
        // The request intent is kept so receiveResult can pair the result with it; the code and
        // intent are read only after the user's actions, so they reflect whatever result the
        // screen set.
        shadowOf(caller).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void ipCameraIsFoundGivenLoginAndNameAndRegistered() throws Exception {
        User user = signedInWithHome("ann@example.com");
        // The LAN devices are served at port 88, which the scan must report back in the port field
        // below.
        serveLanDevicesAt("127.0.0.2:88");
        PPAddIPCamera add = show(AddDeviceCatalogueTest.tap(AddDeviceCatalogueTest.openCatalogue(), "IP camera"));
        click(add, R.id.btn_next);
        click(add, R.id.btn_find_camera);
        waitFor("the camera found", () -> add.findViewById(R.id.et_camera_name).getVisibility() == View.VISIBLE);
        assertEquals("127.0.0.2", ((EditText) add.findViewById(R.id.et_ipadd)).getText().toString());
        assertEquals("88", ((EditText) add.findViewById(R.id.et_port)).getText().toString());

        type(add, R.id.et_camera_name, "Porch");
        type(add, R.id.et_admin, "ann");
        type(add, R.id.et_pass, "cam-secret");
        click(add, R.id.btn_next);
        // Registration is given a longer wait than the other steps, and the screen finishing marks
        // its end.
        waitFor("the camera registered", 20, () -> add.isFinishing());
        JSONObject camera = cameraOf(user, 7001);
        assertEquals("Porch", camera.getString("desc"));
        // The stream address is built from the IP and port the scan found.
        assertEquals("rtsp://127.0.0.2:88/", parameter(camera, "ipc.highVideoUrl"));
        // The login and name entered on the screen must reach the camera's side of the LAN.
        assertEquals("ann", server.lan.cameraUser);
        assertEquals("cam-secret", server.lan.cameraPassword);
        assertEquals("Porch", server.lan.cameraName);
    }

    @Test
    public void ipCameraNotFoundIsEnteredByHand() throws Exception {
        // No LAN devices are served here, so the scan finds nothing; the long wait lets the whole
        // scan run out before manual entry shows.
        signedInWithHome("ann@example.com");
        PPAddIPCamera add = show(AddDeviceCatalogueTest.tap(AddDeviceCatalogueTest.openCatalogue(), "IP camera"));
        click(add, R.id.btn_next);
        click(add, R.id.btn_find_camera);
        waitFor("manual entry", 120, () -> add.findViewById(R.id.btn_next).getVisibility() == View.VISIBLE);
        assertShown("the camera's name", add.findViewById(R.id.et_camera_name));
    }

    @Test
    public void ipCameraScanEndsWhenTheScreenIsLeft() throws Exception {
        signedInWithHome("ann@example.com");
        Intent intent = AddDeviceCatalogueTest.tap(AddDeviceCatalogueTest.openCatalogue(), "IP camera");
        // A controller is used instead of show so the activity can be driven through pause, stop
        // and destroy.
        ActivityController<PPAddIPCamera> screen = Robolectric.buildActivity(PPAddIPCamera.class, intent).setup();
        PPAddIPCamera add = screen.get();
        click(add, R.id.btn_next);
        click(add, R.id.btn_find_camera);
        // Back is pressed while the scan runs (a full scan of the loopback network takes a second or two).
        add.findViewById(R.id.btn_back).performClick();
        screen.pause().stop().destroy();
        // The sleep gives any scan thread that outlived the screen time to run on, and idling the
        // main looper then applies its pending UI updates to the port field.
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
        // The port field would hold the progress text for the last port only if the scan had kept
        // going to the end.
        assertNotEquals("the scan went on to its last port", "On port... 108", ((EditText) add.findViewById(R.id.et_port)).getText().toString());
    }

    @Test
    public void amtkCameraGetsAnAdministratorAndANameAndIsRegistered() throws Exception {
        User user = signedInWithHome("ann@example.com");
        serveLanDevicesAt("127.0.0.1:50");
        PPAddAmtkIPCameraActivity add = show(AddDeviceCatalogueTest.tap(AddDeviceCatalogueTest.openCatalogue(), "Amtk IP camera"));
        waitFor("the camera found", () -> add.findViewById(R.id.rl_found_ipcamera).getVisibility() == View.VISIBLE);

        // Its default login works, so an administrator is set up first.
        click(add, R.id.btn_okay);
        // The explicit type argument names the screen class that answer casts the shown activity
        // to.
        this.<PPAmtkIPCameraPasswordActivity>answer(add, password -> {
            type(password, R.id.et_username, "ann");
            type(password, R.id.et_password, "cam-secret");
            click(password, R.id.btn_next);
        });
        // The screen has the camera's answer too (authType 4): until then Okay opens the password screen again.
        waitFor("the administrator", () -> "cam-secret".equals(server.lan.amtkUsers.get("ann")) && (int) ReflectionHelpers.getField(add, "authType") == 4);

        click(add, R.id.btn_okay);
        this.<PPAmtkCameraNameEditActivity>answer(add, name -> {
            // The name screen comes prefilled with the camera's own name, which the user then
            // overwrites.
            assertEquals("AMTK-M1011", ((EditText) name.findViewById(R.id.et_device_name)).getText().toString());
            type(name, R.id.et_device_name, "Garden");
            click(name, R.id.btn_done);
        });
        waitFor("the camera registered", () -> add.isFinishing());
        JSONObject camera = cameraOf(user, 7002);
        assertEquals("Garden", camera.getString("desc"));
        // As with the 7001 camera, the stream address uses the IP and port the LAN devices were
        // served at.
        assertEquals("rtsp://127.0.0.1:50/", parameter(camera, "ipc.highVideoUrl"));
    }
}
