package com.ixrovik.presencepro;

import static org.junit.Assert.assertTrue;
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
import server.User;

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
        java.net.ProxySelector.setDefault(SYSTEM_PROXIES);
        server.stop();
    }

    private static final java.net.ProxySelector SYSTEM_PROXIES = java.net.ProxySelector.getDefault();

    /**
     * The devices on the home's network at these addresses ("host:port", port -1 when the URL has
     * none) are served by the stand-in: the app's requests to them go to it as to a proxy.
     */
    protected void serveLanDevicesAt(String... addresses) {
        java.util.List<String> lan = java.util.List.of(addresses);
        java.net.Proxy standIn = new java.net.Proxy(java.net.Proxy.Type.HTTP, new java.net.InetSocketAddress("127.0.0.1", server.getPort()));
        java.net.ProxySelector.setDefault(new java.net.ProxySelector() {
            @Override
            public java.util.List<java.net.Proxy> select(java.net.URI uri) {
                return java.util.List.of(lan.contains(uri.getHost() + ":" + uri.getPort()) ? standIn : java.net.Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(java.net.URI uri, java.net.SocketAddress address, java.io.IOException e) {
            }
        });
    }

    /**
     * Runs the main looper, while requests go on in the background, until the condition holds.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 20, condition);
    }

    /**
     * As waitFor, for up to about that many seconds (for screens whose timers run in real time).
     */
    protected static void waitFor(String what, int seconds, BooleanSupplier condition) {
        for (int i = 0; i < seconds * 40; i++) {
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
     * As waitFor, while the main looper's clock runs on a second per round, for screens that
     * poll or retry on delayed tasks.
     */
    protected static void waitWhileTimePasses(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            return condition.getAsBoolean();
        });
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

    /** Asserts that a user can see the view: shown, and laid out with a height. */
    protected static void assertShown(String what, View view) {
        assertTrue(what + " has no height", view != null && view.isShown() && view.getHeight() > 0);
    }

    /** The list's row at position, scrolled to and laid out; a user sees it before tapping it. */
    protected static View shownRow(android.widget.ListView list, int position) {
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertShown("the list", list);
        assertShown("row " + position, row);
        return row;
    }

    protected static void click(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        View view = activity.findViewById(id);
        assertShown(activity.getResources().getResourceEntryName(id), view);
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

    /**
     * Gives the user the home location the app's registration makes (in mode HOME), so that sign-in reads it.
     */
    protected void giveHome(String email) {
        for (server.User u : server.users)
            if (u.email.equals(email)) {
                u.locationId = 100000 + u.id;
                u.locationName = "Home";
            }
    }

    /**
     * Sends a call to the stand-in as a phone or a device would: a JSON body, with header name/value pairs
     * (e.g. "PRESENCE_API_KEY", key, or "PPCAuthorization", "esp token=" + token); returns the reply.
     */
    protected com.alibaba.fastjson.JSONObject call(String verb, String path, String body, String... header) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
        c.setRequestMethod(verb);
        for (int i = 0; i < header.length; i += 2)
            c.setRequestProperty(header[i], header[i + 1]);
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes("UTF-8"));
        InputStream in = c.getInputStream();
        com.alibaba.fastjson.JSONObject reply = com.alibaba.fastjson.JSON.parseObject(new String(in.readAllBytes(), "UTF-8"));
        in.close();
        return reply;
    }

    protected String get(String path) throws Exception {
        InputStream in = new URL(server.getUrl() + path).openStream();
        String text = new String(in.readAllBytes(), "UTF-8");
        in.close();
        return text;
    }

    /**
     * Calls the stand-in as the user (its API key), e.g. to set up or read state, and returns the reply.
     */
    protected com.alibaba.fastjson.JSONObject call(User user, String verb, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + "/cloud/json/" + path).openConnection();
        c.setRequestMethod(verb);
        c.setRequestProperty("PRESENCE_API_KEY", user.apiKey);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream()) {
            return com.alibaba.fastjson.JSON.parseObject(new String(in.readAllBytes(), "UTF-8"));
        }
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

    /**
     * A user with a home on the stand-in, signed in: the app holds the API key its sign-in stores.
     */
    protected User signedInWithHome(String email) throws Exception {
        createAccount(email, "secret12");
        giveHome(email);
        User user = server.users.get(server.users.size() - 1);
        com.ixrovik.virtuoso.SessionManager.getInstance().getPrefs().setApiKey(user.apiKey);
        com.ixrovik.virtuoso.SessionManager.getInstance().getPrefs().setUserId(String.valueOf(user.id));
        return user;
    }

    /**
     * Opens the device list and taps the device's row; returns the screen it opens.
     */
    protected static Intent tapDevice(String deviceId) {
        PresenceActivity presence = Robolectric.buildActivity(PresenceActivity.class, new Intent().putExtra("position", 1)).setup().get();
        android.widget.ListView list = presence.findViewById(R.id.lv_device);
        android.view.View[] row = {null};
        waitFor("the device in the list", () -> {
            android.widget.ListAdapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                if (item instanceof com.ixrovik.virtuoso.models.PPDeviceInfoModel && deviceId.equals(((com.ixrovik.virtuoso.models.PPDeviceInfoModel) item).sDeviceId))
                    row[0] = adapter.getView(i, null, list);
            }
            return row[0] != null;
        });
        row[0].performClick();
        return nextStarted(presence);
    }
}
