package com.ixrovik.presencepro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ixrovik.presencepro.views.PPIntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.CloudServer;

/**
 * The start: the cloud stand-in runs on this machine, the app's saved server URL points at it, and
 * the launcher activity runs (after PPApp's onCreate) until it hands on to the next screen, which
 * is shown and saved as a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        CloudServer server = new CloudServer(0);
        server.start();
        try {
            // Debug builds read the emergency notice from the server itself.
            PPApp.isDebug = true;
            PPApp.settings.setServerUrl(server.getUrl());

            Activity intro = Robolectric.buildActivity(PPIntroActivity.class).setup().get();
            Intent next = nextStartedActivity(intro);
            Activity shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();

            File file = new File("target/start-screen.png").getAbsoluteFile();
            screenshot(shown, file);
            System.out.println("The app shows " + shown.getClass().getSimpleName() + "; screenshot: " + file);
        } finally {
            server.stop();
        }
    }

    /**
     * Runs the main looper, while requests go on in the background, until the activity starts another.
     */
    static Intent nextStartedActivity(Activity activity) throws InterruptedException {
        for (int i = 0; i < 800; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null)
                return next;
            Thread.sleep(50);
        }
        throw new AssertionError(activity.getClass().getSimpleName() + " started no other screen");
    }

    static void screenshot(Activity activity, File file) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
