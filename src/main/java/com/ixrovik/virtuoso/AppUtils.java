/*
 * Static helpers for connectivity, device identity, web page URLs and error messages, screen size,
 * system state and formatting. The overloads without a Context take their context and DeviceStore
 * from the SessionManager singleton, so it has to be set up before they run. Many public methods
 * only forward to another: isNetworkAvailable, isNetworkConnected, isAvailable, shouldRetry and
 * isServerReachable all return isConnected(), and getDeviceId, getUuid, getDeviceUid and
 * getDeviceKey all return getInstallId, so changing the underlying method changes every alias. The
 * only state of its own is the static currency code that getCurrencySymbol reads.
 */
package com.ixrovik.virtuoso;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.util.NotificationStore;
import com.ixrovik.virtuoso.util.DeviceStore;

import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * {@link AppUtils}
 * Device, network and formatting helpers of the SDK. The ones without a Context use the
 * SessionManager's.
 */
public class AppUtils {

    /**
     * Null until setCurrencyCode is called; static, so one value is shared by every caller in the
     * process.
     */
    private static String currencyCode = null;

    /**
     * Every helper below that takes no Context reads it here.
     */
    private static Context context() {
        return SessionManager.getInstance().getContext();
    }

    private static DeviceStore prefs() {
        return SessionManager.getInstance().getPrefs();
    }

    /************************************************
     * Network
     ***********************************************/

    private static NetworkInfo activeNetwork(Context context) {
        // getActiveNetworkInfo returns null when no network is active; each caller of this method
        // tests for that.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        // No active network counts as not connected.
        return info != null && info.isConnected();
    }

    public static boolean isConnected() {
        return isConnected(context());
    }

    public static boolean isNetworkAvailable() {
        return isConnected();
    }

    public static boolean isNetworkConnected() {
        return isConnected();
    }

    public static boolean isAvailable() {
        return isConnected();
    }

    /**
     * The server is tried only while a network is up
     */
    public static boolean isServerReachable(String sessionToken) {
        return isConnected();
    }

    /**
     * A failed request is retried only while a network is up
     */
    public static boolean shouldRetry() {
        return isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork(context());
        // A connected mobile network gives false; only a connected network of type Wi-Fi gives
        // true.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * @return the type of the active network (1 = Wi-Fi), or -1 without one
     */
    public static int getConnectionType(Context context) {
        NetworkInfo info = activeNetwork(context);
        // -1 stands for no active network, as the javadoc says.
        return info != null ? info.getType() : -1;
    }

    /************************************************
     * Device and app identity
     ***********************************************/

    /**
     * The id of this installation, made once and kept in the store
     */
    public static String getInstallId(Context context) {
        // The id lives in the SessionManager's store under "installId". The first call makes a
        // random UUID and saves it, and later calls return that same string. clearUserData leaves
        // it in place.
        String id = prefs().getString("installId");
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs().saveString(id, "installId");
        }
        return id;
    }

    public static String getDeviceId(Context context) {
        return getInstallId(context);
    }

    public static String getDeviceId() {
        return getInstallId(context());
    }

    public static String getUuid(Context context) {
        return getInstallId(context);
    }

    public static String getDeviceUid(Context context) {
        return getInstallId(context);
    }

    public static String getDeviceKey(Context context) {
        return getInstallId(context);
    }

    public static String getAndroidId(Context context) {
        // The system's own ANDROID_ID, which is separate from the stored install id above.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceOs(String version) {
        // A version passed in wins over the device's: getDeviceOs("9") gives "Android 9", and null
        // gives "Android " followed by Build.VERSION.RELEASE.
        return "Android " + (version != null ? version : Build.VERSION.RELEASE);
    }

    public static String getAppVersion(Context context) {
        try {
            // The versionName of this app's own package; null if the package manager cannot find
            // it.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getPlatformInfo() {
        return getDeviceOs(null);
    }

    public static String getAppInfo(Context context) {
        // Package name and version joined by "/", for example "pkg/1.2"; a missing version shows
        // as "pkg/null".
        return context.getPackageName() + "/" + getAppVersion(context);
    }

    public static String getDeviceInfo(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getUserAgent(Context context) {
        // SessionManager's user agent followed by its model in parentheses.
        return SessionManager.getInstance().getUserAgent() + " (" + SessionManager.getInstance().getModel() + ")";
    }

    public static String getCallerDescription() {
        return getDeviceInfo(context());
    }

    public static boolean isLoggedIn() {
        return prefs().isLoggedIn();
    }

    /**
     * Forgets the signed-in user's keys and ids, and that this phone is registered to that user
     */
    public static void clearUserData() {
        // Only these five values are reset; the install id and the stored e-mail and password
        // stay.
        prefs().setDeviceRegistered(false);
        prefs().setApiKey(null);
        prefs().setTempKey(null);
        prefs().setUserId(null);
        prefs().setLocationId(null);
    }

    public static void clearSession() {
        clearUserData();
    }

    /************************************************
     * Web pages
     ***********************************************/

    /**
     * Adds the language to the URL of a web page
     */
    public static void appendUrlParameters(StringBuilder url) {
        // Appends with "?" when the URL has none yet and with "&" otherwise: "page" becomes
        // "page?lang=de" and "page?a=1" becomes "page?a=1&lang=de" in a German locale.
        url.append(url.indexOf("?") < 0 ? "?" : "&").append("lang=").append(Locale.getDefault().getLanguage());
    }

    public static void appendCommonParameters(StringBuilder url) {
        appendUrlParameters(url);
    }

    public static void adjustUrl(StringBuilder url) {
        appendUrlParameters(url);
    }

    public static void handleWebError(Context context) {
        if (!isConnected(context)) {
            // The toast appears only while offline; a failure with a network up shows nothing
            // here.
            Toast.makeText(context, R.string.communication_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * @return the message for a server result code
     */
    public static String getErrorMessage(int resultCode) {
        // Result code 2 gives wrong_api_key; every other code, 0 included, gives
        // communication_error.
        return context().getString(resultCode == 2 ? R.string.wrong_api_key : R.string.communication_error);
    }

    public static String errorMessage(int resultCode) {
        return getErrorMessage(resultCode);
    }

    /************************************************
     * Screen, system and formatting
     ***********************************************/

    public static int dpToPx(Context context, double dp) {
        // Rounded to the nearest pixel by adding 0.5 before truncating: at density 1.5, 10 dp
        // gives 15.0 + 0.5, which is 15, and 3 dp gives 4.5 + 0.5, which is 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5);
    }

    public static int dipToPixels(Context context, double dp) {
        return dpToPx(context, dp);
    }

    public static int dpToPixels(Context context, double dp) {
        return dpToPx(context, dp);
    }

    public static boolean isTablet(Context context) {
        // Large and xlarge screens count as tablets, because the masked size class is compared
        // with at least LARGE.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider being on counts as enabled.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isLocationServiceEnabled(Context context) {
        return isLocationEnabled(context);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAppInBackground(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // This is a prefix match, so "com.app" also matches its ":remote" processes and
                // any package whose name begins the same way.
                if (process.processName.startsWith(packageName)
                        && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return false;
                }
            }
        }
        // An empty or missing process list, or no foreground process of that package, counts as
        // background.
        return true;
    }

    /**
     * @return the class name of the activity on top of the task, or null
     */
    public static String getTopActivity(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is asked for, and its top activity answers.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        // Null when the list is missing or empty or has no top activity.
        return tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null ? null : tasks.get(0).topActivity.getClassName();
    }

    public static NotificationStore getNotificationStore(Context context) {
        // A new store object is made on each call.
        return new NotificationStore(context);
    }

    public static String formatDate(Date date, Context context) {
        // Date, then time, each in the user's own format settings.
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }

    public static String getTimeAgo(Date date, Context context) {
        if (date == null)
            return "";
        // Measured against the current clock at minute resolution; a null date gives an empty
        // string rather than an exception.
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static String getTimeAgoText(Date date, Context context) {
        return getTimeAgo(date, context);
    }

    /**
     * @return the digits of the text, e.g. "1.2.3" gives "123"
     */
    public static String extractDigits(CharSequence text) {
        // Removes every character that is not a digit; the text must not be null.
        return text.toString().replaceAll("\\D", "");
    }

    public static String getUserCountry() {
        // The country of the default locale, which can be an empty string.
        return Locale.getDefault().getCountry();
    }

    public static String getCurrencyCode() {
        return currencyCode;
    }

    public static void setCurrencyCode(String code) {
        currencyCode = code;
    }

    /**
     * @return the symbol of the currency set, or of the device's locale
     */
    public static String getCurrencySymbol() {
        try {
            // The currency set through setCurrencyCode comes first, then the default locale's. An
            // unknown code, or a locale without a usable country, throws inside the try and gives
            // null.
            return (currencyCode != null ? Currency.getInstance(currencyCode) : Currency.getInstance(Locale.getDefault())).getSymbol();
        } catch (Exception e) {
            return null;
        }
    }
}
