package com.ixrovik.presencepro.views.camera;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.JobTest;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;

import org.junit.Test;

public class CameraJobsTest extends JobTest {

    /** The phone's back camera, as Robolectric's shadows show it to both camera APIs. */
    private static void backCamera() {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        info.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, info);
        android.hardware.camera2.CameraCharacteristics c = org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics();
        org.robolectric.shadows.ShadowCameraCharacteristics sc = org.robolectric.shadow.api.Shadow.extract(c);
        sc.set(android.hardware.camera2.CameraCharacteristics.LENS_FACING, android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK);
        sc.set(android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        org.robolectric.Shadows.shadowOf((android.hardware.camera2.CameraManager) app.getSystemService(android.content.Context.CAMERA_SERVICE)).addCamera("0", c);
    }

    @Test
    public void phoneRunsAsCamera() throws Exception {
        backCamera();
        org.robolectric.shadows.ShadowLog.stream = new java.io.PrintStream(new java.io.FileOutputStream("/tmp/i18log.txt"));
        createAccount("ann@example.com", "secret12");
        server.users.get(0).signedTos.add(server.account.termsOfService);
        signIn("ann@example.com", "secret12");
        PresenceActivity presence = org.robolectric.Robolectric.buildActivity(PresenceActivity.class, new Intent().putExtra("position", 1)).setup().get();
        ListView list = presence.findViewById(R.id.lv_device);
        String me = PPApp.settings.getDeviceUuid(PPApp.settings.getUserId());
        System.out.println("ME " + me);
        waitFor("the phone's row", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        ListAdapter a = list.getAdapter();
        for (int i = 1; i < a.getCount(); i++) {
            com.ixrovik.virtuoso.models.PPDeviceInfoModel m = (com.ixrovik.virtuoso.models.PPDeviceInfoModel) a.getItem(i);
            System.out.println("ROW " + i + " " + m.sDeviceId + " " + m.nDeviceType + " " + m.bConnected + " " + m.bSeparator);
            if (me.equals(m.sDeviceId)) a.getView(i, null, list).performClick();
        }
        Intent camera = nextStarted(presence);
        System.out.println("NEXT " + camera);
        PPLocalCameraActivity cam = show(camera);
        waitFor("the camera at the streaming host", () -> server.streaming.cameras() == 1);
        waitFor("x", () -> false);
    }
}
