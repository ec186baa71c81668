/*
 * Checks the PIN keypad dialog on PPLocalCameraActivity. backCamera registers a back-facing camera
 * with both the Camera shadow and the CameraManager shadow, the server user gets numericCode 1234,
 * and enter clicks one digit button per character. The test walks three wrong PINs into a
 * five-second lockout, then a right PIN that sets AWAY and closes the dialog, then a reopened
 * keypad that sets VACATION.
 */
package com.ixrovik.presencepro.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.Vibrator;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.JobTest;
import com.ixrovik.presencepro.views.camera.PPLocalCameraActivity;
import com.ixrovik.virtuoso.managers.ConfigManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.time.Duration;

public class KeypadJobsTest extends JobTest {

    /** The phone's back camera, as both camera APIs see it. */
    private static void backCamera() {
        Context app = RuntimeEnvironment.getApplication();
        // Without FEATURE_CAMERA the package manager reports no camera, whatever is registered
        // below.
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // The camera2 characteristics need a lens direction and a hardware level; LEGACY is the
        // lowest level.
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        Shadows.shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
    }

    /**
     * The array index equals the digit, so KEYS[d] is the button for digit d.
     */
    private static final int[] KEYS = {R.id.keypad_0, R.id.keypad_1, R.id.keypad_2, R.id.keypad_3, R.id.keypad_4,
            R.id.keypad_5, R.id.keypad_6, R.id.keypad_7, R.id.keypad_8, R.id.keypad_9};

    private static void enter(Dialog keypad, String pin) {
        for (char digit : pin.toCharArray())
            keypad.findViewById(KEYS[digit - '0']).performClick();
    }

    /** J10: on this phone's camera screen the keypad sets AWAY and VACATION with the user's PIN; wrong PINs are refused and locked out. */
    @Test
    public void keypadSetsTheModeOnlyWithTheRightPin() throws Exception {
        backCamera();
        createAccount("ann@example.com", "secret12");
        giveHome("ann@example.com");
        server.config.grantSubscription("ann@example.com", 2);
        signIn("ann@example.com", "secret12");
        call("PUT", "/cloud/json/userProperties", "{\"name\":\"numericCode\",\"value\":\"1234\"}", "PRESENCE_API_KEY", server.users.get(0).apiKey);
        // Opens the camera screen with the STATE and desc extras the keypad flow is run under.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PPLocalCameraActivity.class).putExtra("STATE", 1).putExtra("desc", "Kitchen");
        PPLocalCameraActivity camera = Robolectric.buildActivity(PPLocalCameraActivity.class, intent).setup().get();
        click(camera, R.id.tv_camera_keypad);
        // The keypad fetches the PIN into ConfigManager under ppc.api.numericCode. Waiting for it
        // makes the comparisons below run against 1234.
        waitFor("the keypad's PINs", () -> "1234".equals(ConfigManager.getInstance().getUserProperty("ppc.api.numericCode")));
        Dialog keypad = ((DialogFragment) camera.getFragmentManager().findFragmentByTag("PPKeypadDialogFragment")).getDialog();
        assertShown("the away row", keypad.findViewById(R.id.rl_away));
        keypad.findViewById(R.id.rl_away).performClick();

        // Wrong PINs: refused with a shake and a buzz; from the third on, input is blocked for 5 s.
        for (int attempt = 1; attempt <= 3; attempt++) {
            enter(keypad, "9999");
            // Each refused PIN vibrates for 500 ms.
            assertEquals(500, shadowOf((Vibrator) camera.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        }
        // After the third wrong PIN the block shows as the progress dialog. Idling the main looper
        // for five seconds advances the clock past the block, and the mode stays HOME throughout.
        assertTrue(CommonDialog.isProgressShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(CommonDialog.isProgressShowing());
        assertEquals("HOME", server.users.get(0).mode);

        enter(keypad, "1234");
        waitFor("AWAY", () -> "AWAY".equals(server.users.get(0).mode));
        waitFor("the keypad to close", () -> !keypad.isShowing());

        click(camera, R.id.tv_camera_keypad);
        // Idling lets the newly shown dialog fragment commit, so the tag lookup below finds it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog again = ((DialogFragment) camera.getFragmentManager().findFragmentByTag("PPKeypadDialogFragment")).getDialog();
        again.findViewById(R.id.rl_vacation).performClick();
        enter(again, "1234");
        waitFor("VACATION", () -> "VACATION".equals(server.users.get(0).mode));
    }
}
