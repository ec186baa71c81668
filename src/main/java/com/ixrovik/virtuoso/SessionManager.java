package com.ixrovik.virtuoso;

import android.content.Context;

import com.ixrovik.virtuoso.data.UserData;
import com.ixrovik.virtuoso.util.DeviceStore;
import com.ixrovik.virtuoso.util.Logger;

/**
 * {@link SessionManager}
 * The session manager class that holds globals
 */
public class SessionManager {

    private static final String TAG = SessionManager.class.getSimpleName();
    /**
     * Created once; after that, getOrCreate ignores the context it is given and returns the
     * existing instance.
     */
    private static SessionManager instance = null;
    public static boolean logEnabled = true;
    /**
     * These three values are static, so the setters write process-wide values rather than
     * per-instance state.
     */
    private static String userAgent = null;
    private static String uniqueId = null;
    private static String model = null;
    private static String platformInfo = null;
    private DeviceStore prefs;
    private Context context;


    /**
     * Creates a new {@link SessionManager}
     *
     * @param context generic base class for application/service/activity
     */
    private SessionManager(Context context) {

        this.context = context;
        initPrefs();
    }

    /**
     * Obtain the {@link SessionManager} instance, creating it if needed, or returns null
     *
     * @param context generic base class for application/service/activity
     * @return a {@link SessionManager} instance or null
     */
    public static SessionManager getOrCreate(Context context) {
        synchronized (SessionManager.class) {
            // A null context never creates the instance, so this can still return null if no
            // earlier call passed a context.
            if (context != null && instance == null) {
                instance = new SessionManager(context);
            }
        }
        return instance;
    }

    /**
     * Obtain the {@link SessionManager} instance or null if none exist
     *
     * @return the {@link SessionManager} instance or null
     */
    public static SessionManager getInstance() {
        // Stays null until getOrCreate has run with a non-null context; the services call getPrefs
        // and getContext on it directly.
        return instance;
    }

    /**
     * Sets up logging and creates the {@link DeviceStore} to locally store data
     */
    private void initPrefs() {

        // logEnabled is read only here, so changing it after the instance exists does not reach
        // Logger.
        Logger.setEnabled(logEnabled);
        // Every instance opens the store under this fixed name.
        prefs = new DeviceStore(context,"com.ixrovik.virtuoso:innogy");
    }

    /**
     * Get the context binded to this manager class
     *
     * @return generic base class for application/service/activity
     */
    public Context getContext() {
        return context;
    }

    /**
     * Gets the locally stored data ({@link DeviceStore}) binded to this manager class
     *
     * @return local storage for this manager class
     */
    public DeviceStore getPrefs() {
        return prefs;
    }

    /**
     * Same as {@link #getPrefs()}
     */
    public DeviceStore getPreferences() {
        return prefs;
    }

    /**
     * Gets the signed-in user's data, kept in the local storage
     *
     * @return the user's data
     */
    public UserData getUserData() {
        return new UserData(prefs);
    }

    /**
     * Gets the user agent identifying the application or library
     *
     * @return the user agent in use
     */
    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Sets the user agent identifying the application or library
     *
     * @param agent the user agent to use
     */
    public void setUserAgent(String agent) {
        userAgent = agent;
    }

    /**
     * Gets the unique id identifying the application or library
     *
     * @return the unique id in use
     */
    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * Sets the unique id identifying the application or library
     *
     * @param id the unique id to use
     */
    public void setUniqueId(String id) {
        uniqueId = id;
    }

    /**
     * Gets the the model identifying the application or library
     *
     * @return the model in use
     */
    public String getModel() {
        return model;
    }

    /**
     * Sets the the model identifying the application or library
     *
     * @param name the model to use
     */
    public void setModel(String name) {
        model = name;
    }

    /**
     * Sets the platform (OS and version) the application runs on; it goes into the user agent
     *
     * @param info the platform
     */
    public void setPlatformInfo(String info) {
        platformInfo = info;
    }

    /**
     * Sets the application name and version; with the platform, it is the user agent
     *
     * @param info the application name and version
     */
    public void setAppInfo(String info) {
        setUserAgent(info + " (" + platformInfo + ")");
    }

    /**
     * Sets the device (maker and model) the application runs on
     *
     * @param info the device
     */
    public void setDeviceInfo(String info) {
        setModel(info);
    }
}
