package com.ixrovik.presencepro;

import com.ixrovik.virtuoso.dispatch.CommandDispatcher;
import com.ixrovik.virtuoso.managers.BaseService;

import java.lang.reflect.Field;

/**
 * PPApp for tests: Robolectric makes a new Application for every test in one process, while the
 * app's singletons were made for one Application. They are dropped first, so each test starts as a
 * freshly launched app.
 */
public class TestApp extends PPApp {

    private static final String[] SINGLETONS = {
            "com.ixrovik.virtuoso.managers.UserSessionManager",
            "com.ixrovik.virtuoso.managers.DeviceManager",
            "com.ixrovik.virtuoso.managers.DeviceFileManager",
            "com.ixrovik.virtuoso.managers.RuleManager",
            "com.ixrovik.virtuoso.managers.FriendsManager",
            "com.ixrovik.virtuoso.managers.ConfigManager",
            "com.ixrovik.virtuoso.managers.CountryManager",
            "com.ixrovik.virtuoso.managers.ServerManager",
            "com.ixrovik.virtuoso.managers.DeviceStore",
            "com.ixrovik.virtuoso.managers.CallCenterService",
            "com.ixrovik.virtuoso.managers.NotificationService",
            "com.ixrovik.virtuoso.managers.ContactRepository",
            "com.ixrovik.presencepro.util.ActivityStack",
            "com.ixrovik.presencepro.robot.BluetoothRobotManager",
            "com.ixrovik.presencepro.device.ble.KubiManager",
    };

    @Override
    public void onCreate() {
        // The session manager first: PPApp makes it again, and the others read it when loaded.
        drop("com.ixrovik.virtuoso.SessionManager");
        badKeyDetected = false;
        // No player is left playing by an earlier test; the video lists start one only then.
        com.ixrovik.presencepro.widget.media.PlaybackTextureView.currentState = 0;
        isMainActivityShown = false;
        com.ixrovik.presencepro.views.notifications.PPGCMAlertActivity.currentDialog = null;
        com.ixrovik.presencepro.devices.VideoPicFragment.openFromRemote = false;
        // The phone plays any sound; Robolectric's player knows no file unless told, and its
        // exception would kill the keypad's sound thread (SoundManager) for the rest of the run.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo());
        super.onCreate();
        for (String name : SINGLETONS)
            drop(name);
    }

    private static void drop(String name) {
        try {
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            // An earlier test's requests, queued or under way, are dropped: sent to this test's
            // server with this test's keys they would be refused as a bad key, and the app's
            // answer to that (PPApp.restartApp) would clear this test's managers.
            Object earlier = field.get(null);
            if (earlier instanceof BaseService) {
                Field client = BaseService.class.getDeclaredField("client");
                client.setAccessible(true);
                CommandDispatcher dispatcher = (CommandDispatcher) client.get(earlier);
                if (dispatcher != null) {
                    dispatcher.cancelAll();
                    dispatcher.shutdown();
                }
            }
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
    }
}
