/*
 * Sets up process-wide state when the app process starts and exposes static helpers over it.
 * onCreate creates one SessionManager, publishes its preferences store under several static names,
 * records platform, app and device info, configures the image loader, loads two typefaces and
 * registers an activity tracker that derives the foreground state. The static helpers start or
 * clear the manager singletons, drop tagged reply handlers, check whether an activity or tab is on
 * screen, relaunch the app, and read or write the server URL in the shared store. Any helper that
 * touches appContext or deviceStore depends on onCreate having run first, because both are null
 * until then.
 */
package com.ixrovik.presencepro;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.SessionManager;
import com.ixrovik.virtuoso.managers.DeviceFileManager;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.managers.FriendsManager;
import com.ixrovik.virtuoso.managers.RuleManager;
import com.ixrovik.virtuoso.managers.DeviceStore;
import com.ixrovik.virtuoso.managers.ConfigManager;
import com.ixrovik.virtuoso.managers.ServerManager;
import com.ixrovik.virtuoso.managers.UserSessionManager;

import java.util.Iterator;
import java.util.List;

public class PPApp extends MultiDexApplication {
    public static Context appContext;
    public static final Object lock = new Object();
    public static boolean sessionActive = false;
    public static boolean pendingRestart = false;
    public static boolean netReady = false;
    private static boolean restarting = false;
    /**
     * All five names point at the same store object, which onCreate assigns once, so a write
     * through any one of them is seen through the others.
     */
    public static com.ixrovik.virtuoso.util.DeviceStore deviceStore, settings, preferences, prefs, m_sharedPresence;

    public static SessionManager sessionManager = null;
    public static PPApp instance = null;

    public static Typeface iconTypeface;
    public static Typeface plateTypeface;
    /** Debug builds read the emergency notice from the cloud server itself. */
    public static boolean isDebug = false;
    /** Set when the server refused the API key; replies are dropped until the splash runs again. */
    public static boolean badKeyDetected = false;
    /** Set while PresenceActivity has been shown since the splash. */
    public static boolean isMainActivityShown = false;

    /**
     * Starts as FOREGROUND, so isForeground is true before the tracker has seen any activity
     * start.
     */
    private AppState appState = AppState.FOREGROUND;

    public enum AppState {
        BACKGROUND,
        RETURNED_TO_FOREGROUND,
        FOREGROUND
    }

    /**
     * Counts activities that are started but not yet stopped, and moves appState from that count.
     */
    public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        private int startedCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Example: if every activity was stopped, the next start takes the count from 0 to 1
            // and marks a return to the foreground. When one activity opens another, Android
            // starts the new one before stopping the old, so the count goes 1 to 2 to 1, passes
            // through FOREGROUND and never reaches 0.
            ++startedCount;
            if (startedCount == 1) {
                appState = AppState.RETURNED_TO_FOREGROUND;
            } else if (startedCount > 1) {
                appState = AppState.FOREGROUND;
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            --startedCount;
            // Only the last visible activity stopping brings the count to 0 and marks the app as
            // backgrounded.
            if (startedCount == 0) {
                appState = AppState.BACKGROUND;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    public boolean isForeground() {
        // Depends on BACKGROUND being the first constant, so RETURNED_TO_FOREGROUND and FOREGROUND
        // both count as foreground. Reordering the enum changes this result.
        return appState.ordinal() > AppState.BACKGROUND.ordinal();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Switches off output from every later Logger call in the process, including the debug
        // lines in the helpers below.
        Logger.setEnabled(false);

        instance = this;
        appContext = getApplicationContext();
        sessionManager = SessionManager.getOrCreate(appContext);
        // The session manager has to exist before its preferences can be read. Every static alias
        // gets the same store here.
        deviceStore = settings = preferences = prefs = m_sharedPresence = sessionManager.getPreferences();

        sessionManager.setPlatformInfo(AppUtils.getPlatformInfo());
        sessionManager.setAppInfo(AppUtils.getAppInfo(appContext));
        sessionManager.setDeviceInfo(AppUtils.getDeviceInfo(appContext));

        //Universal Image Loader
        initImageLoader(getApplicationContext());

        // Both typefaces are read from the app's assets once and shared through static fields.
        iconTypeface = Typeface.createFromAsset(PPApp.appContext.getAssets(), "PPCIcons.ttf");
        plateTypeface = Typeface.createFromAsset(PPApp.appContext.getAssets(), "Nummernschild.ttf");

        // Registered last. Activities started before this line are not counted, which matters
        // little because none start before the application's onCreate.
        registerActivityLifecycleCallbacks(new ActivityTracker());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
    }

    @Override
    public Context getApplicationContext()
    {
        return super.getApplicationContext();
    }

    public static PPApp from(Context context) {
        // The cast holds only while this class is the manifest's application class.
        return (PPApp) context.getApplicationContext();
    }

    /* Configures the shared image loader. */
    public static void initImageLoader(Context context)
    {
        // LIFO order loads the most recently requested images first. One size per image is kept in
        // the memory cache. Files in the disk cache are named by an MD5 hash of the image URI.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Brings up the manager singletons in this order and creates the activity stack through
     * getInstance. clearServices below is its counterpart.
     */
    public static void initServices() {
        UserSessionManager.init();
        FriendsManager.init();
        DeviceManager.init();
        RuleManager.init();
        DeviceFileManager.init();
        ConfigManager.init();
        com.ixrovik.presencepro.util.ActivityStack.getInstance();
    }

    public static void clearServices() {
        FriendsManager.clear();
        UserSessionManager.clear();
        DeviceManager.clear();
        RuleManager.clear();
        DeviceStore.clear();
        ConfigManager.clear();
        com.ixrovik.presencepro.util.ActivityStack.destroy();
    }


    /**
     * A clip this phone recorded has reached the server: the account's totals are read again, and
     * every screen listening for them hears the reply.
     */
    public void onUploadFinished() {
        UserSessionManager.getInstance().requestFullSync(null);
    }

    /**
     * Drops the reply handlers registered under this tag with every manager.
     */
    public static void removeTag(String tag) {
        UserSessionManager.getInstance().unregisterHandler(tag);
        DeviceManager.getInstance().unregisterHandler(tag);
        DeviceFileManager.getInstance().unregisterHandler(tag);
        ConfigManager.getInstance().unregisterHandler(tag);
        ServerManager.getInstance().unregisterHandler(tag);
        DeviceStore.getInstance().unregisterHandler(tag);
    }

    public static boolean isActivityRunning(String activityName, boolean fragment, int fragmentPosition)
    {
        // When fragment is true, activityName is ignored and only the tab position is compared.
        // When it is false, fragmentPosition is ignored.
        boolean isRunning = false;
        if(!fragment)
        {
            ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
            // Requests at most one task, the most recent, so only the activity at its top is
            // checked.
            List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
            //Iterate through the taskInfo and check the name >> contains ("xxxxActivity")
            Iterator<ActivityManager.RunningTaskInfo> it = taskInfo.iterator();
            while (it.hasNext())
            {
                ActivityManager.RunningTaskInfo info = it.next();
                // Uses a substring match, so "PresenceActivity" matches a class name such as
                // com.ixrovik.presencepro.PresenceActivity.
                if(info.topActivity.getClassName().contains(activityName))
                {
                    isRunning = true;
                    Logger.debug("PPApp", "Top activity is " + activityName);
                    break;
                }
            }
        }
        else
        {
            // Compares the requested tab against the position PresenceActivity has recorded as
            // selected.
            if(PresenceActivity.selectedPosition == fragmentPosition)
            {
                isRunning = true;
            }
        }

        return isRunning;
    }

    public static void restartApp(String message) {
        boolean isBadKey = false;

        // Any message containing "badkey" also clears the manager services before the relaunch.
        // Other messages only finish the main screen and relaunch.
        if(message.contains("badkey"))
            isBadKey = true;

        // The main screen is finished before the launch intent is sent, so the relaunch does not
        // stack on top of it.
        if(PresenceActivity.appContext != null){
            ((Activity)PresenceActivity.appContext).finish();
        }

        if(isBadKey)
            clearServices();

        Logger.debug("PPAPP", "RESTARTING PRESENCE!!!");
        Logger.debug("PPAPP", "RESTARTING PRESENCE!!!");
        Logger.debug("PPAPP", "RESTARTING PRESENCE!!!");
        Logger.debug("PPAPP", "RESTARTING PRESENCE!!!");
        Logger.debug("PPAPP", "RESTARTING PRESENCE!!!");
        Logger.debug("PPAPP", "RESTARTING PRESENCE!!!");
        Logger.debug("PPAPP", "RESTARTING PRESENCE!!!");

        // NEW_TASK is required because the intent is started from the application context, not
        // from an activity. CLEAR_TOP removes activities above the launcher activity if one is
        // already in the task.
        Intent i = PPApp.appContext.getPackageManager()
                .getLaunchIntentForPackage(PPApp.appContext.getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        PPApp.appContext.startActivity(i);
    }

    public static String getServerUrl() {
        // Only logs when no URL is stored and still returns null, so callers must handle a null
        // result.
        if(deviceStore.getServerUrl() == null) {
            Logger.debug("PPApp", "getServerUrl: Somebody called me and I am null!");
        }
        return deviceStore.getServerUrl();
    }

    public static void setServerUrl(String serverUrl, Object parentInstance) {
        // parentInstance is used only to name the caller in the log, but it must not be null
        // because getClass is called on it.
        String fromClass = parentInstance.getClass().getName();
        if(serverUrl != null) {
            deviceStore.setServerUrl(serverUrl);
            Logger.debug("PPApp", "Setting Server URL: (" + fromClass + ") is setting me to: " + serverUrl);
        } else {
            Logger.debug("PPApp", "WARNING!!! Setting Server URL: (" + fromClass + ") tried to set  me to  null!");
        }
    }
}
