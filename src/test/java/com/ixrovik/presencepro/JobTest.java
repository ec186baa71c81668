package com.ixrovik.presencepro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.views.PPSignInActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import server.CloudServer;

/**
 * A job's test: the cloud stand-in runs on this machine and the app's saved server URL points at
 * it, as the start does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

    protected CloudServer server;

    @Before
    public void startStandIn() throws Exception {
        server = new CloudServer(0);
        server.start();
        PPApp.isDebug = true;
        PPApp.settings.setServerUrl(server.getUrl());
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    /**
     * Runs the main looper, while requests go on in the background, until the condition holds.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /**
     * The next screen the activity starts, once it has started one.
     */
    protected static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(activity.getClass().getSimpleName() + " to start a screen", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Shows the screen an intent names, as Android would.
     */
    protected static <T extends Activity> T show(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }

    /**
     * Creates an account on the stand-in as its registration does (operation token, then register).
     */
    protected void createAccount(String email, String password) throws Exception {
        String token = com.alibaba.fastjson.JSON.parseObject(get("/cloud/json/operationToken?tokenType=1")).getString("token");
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + "/cloud/json/register").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"username\":\"" + email + "\",\"email\":\"" + email + "\",\"password\":\"" + password
                + "\",\"operationToken\":\"" + token + "\"}").getBytes("UTF-8"));
        c.getInputStream().close();
    }

    protected String get(String path) throws Exception {
        InputStream in = new URL(server.getUrl() + path).openStream();
        String text = new String(in.readAllBytes(), "UTF-8");
        in.close();
        return text;
    }

    /**
     * A user with an account and the current terms signed, signed in through the app's sign-in
     * screen; the stand-in's record of that user.
     */
    protected server.User signedInUser(String email) throws Exception {
        return signedInUser(email, null, null);
    }

    /** The same, for a user with this name. */
    protected server.User signedInUser(String email, String firstName, String lastName) throws Exception {
        createAccount(email, "secret12");
        server.User user = server.users.get(server.users.size() - 1);
        user.firstName = firstName;
        user.lastName = lastName;
        user.signedTos.add(server.account.termsOfService);
        signIn(email, "secret12");
        return user;
    }

    /**
     * The main screen with drawer item {@code item} chosen (0 Home ... 5 Settings); returns the
     * fragment it shows, once its view is there.
     */
    protected static android.app.Fragment openDrawerItem(int item) {
        PresenceActivity main = Robolectric.buildActivity(PresenceActivity.class).setup().get();
        android.widget.ListView drawer = main.findViewById(R.id.list_slidermenu);
        drawer.performItemClick(drawer.getChildAt(item), item, item);
        waitFor("drawer item " + item, () -> PresenceActivity.currentFragment.getActivity() == main && PresenceActivity.currentFragment.getView() != null);
        return PresenceActivity.currentFragment;
    }

    /**
     * Signs in through the app's sign-in screen and returns the screen it opens.
     */
    protected Intent signIn(String email, String password) {
        PPSignInActivity signIn = Robolectric.buildActivity(PPSignInActivity.class).setup().get();
        type(signIn, R.id.et_sign_email, email);
        type(signIn, R.id.et_sign_pw, password);
        click(signIn, R.id.btnsignin);
        return nextStarted(signIn);
    }
}
