package com.ixrovik.presencepro.views.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.JobTest;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.devices.DevicesFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import server.User;

/**
 * J14: a QR code read from the camera preview adds the device it names.
 */
public class QrCodeScanTest extends JobTest {

    /** A label: mac-product-checksum, the checksum the sum of the characters before it in hex. */
    static String label(String mac, String productId) {
        String head = mac + "-" + productId + "-";
        int sum = 0;
        for (char c : head.toCharArray())
            sum += c;
        return head + String.format("%02x", sum);
    }

    /** Shows the scanner, lets its camera preview a frame holding the code, and returns the screen it opens. */
    static Intent scan(String code) throws Exception {
        PPCameraScanActivity scanner = Robolectric.buildActivity(PPCameraScanActivity.class).setup().get();
        SurfaceView preview = scanner.findViewById(R.id.sv_scan_preview);
        scanner.surfaceCreated(preview.getHolder());
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(code, size.width, size.height));
        return nextStarted(scanner);
    }

    /** An NV21 frame: the code drawn black on white in its luminance plane. */
    static byte[] frame(String code, int width, int height) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, height, height);
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        int left = (width - height) / 2;
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                frame[y * width + x] = (byte) (x >= left && x - left < height && matrix.get(x - left, y) ? 0 : 255);
        return frame;
    }

    /** The devices screen the scanner opens, shown until it has handled the code. */
    static PresenceActivity devicesScreen(Intent next) throws Exception {
        assertEquals(PresenceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("position", 0));
        return show(next);
    }

    @Test
    public void gatewayCodeAddsTheGatewayAndOpensItsVideo() throws Exception {
        User user = signedInWithHome("ann@example.com");
        String code = label("LCGW00AB12", "10031");
        PresenceActivity main = devicesScreen(scan("http://qr.example/d?s=" + code));

        Intent video = nextStarted(main);
        assertEquals(PPGateWayVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(code, video.getStringExtra("DeviceID"));
        assertEquals(10031, server.devices.deviceOf(user, code).getIntValue("type"));
    }

    @Test
    public void codesThatCannotBeAddedAreRefused() throws Exception {
        User user = signedInWithHome("ann@example.com");
        // A damaged label: its checksum fails, and the cloud does not know the device.
        PresenceActivity main = devicesScreen(scan("00AB12-10014-00"));
        // The list's refresh is answered after the code's request.
        waitFor("the refusal", () -> !DevicesFragment.busy);
        assertNull(server.devices.deviceOf(user, "00AB12-10014-00"));
        assertNull(shadowOf(main).getNextStartedActivity());

        // A gateway of another home: the cloud's message is shown.
        User other = signedInWithHome("bob@example.com");
        String code = label("LCGW00CD34", "10031");
        server.devices.addDevice(user, code, 10031, null, null, true);
        devicesScreen(scan(code));
        waitFor("the message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.message);
        assertEquals("The device belongs to another location", message.getText().toString());
        assertNull(server.devices.deviceOf(other, code));
    }

    @Test
    public void helpExplainsScanning() throws Exception {
        PPCameraScanActivity scanner = Robolectric.buildActivity(PPCameraScanActivity.class).setup().get();
        click(scanner, R.id.btn_help);
        Intent help = nextStarted(scanner);
        assertEquals(PPQrScanHelpActivity.class.getName(), help.getComponent().getClassName());
        show(help);
    }
}
