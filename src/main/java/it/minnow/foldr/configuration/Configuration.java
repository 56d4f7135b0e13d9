/*
 * Static accessors over one private SharedPreferences store, plus device and build facts used to
 * build request headers. Each public getter or setter passes a fixed key and a typed default to
 * one of three overload pairs (String, boolean, long) at the bottom, and the type of the default
 * decides which overload reads and writes the value. Writes go through apply(), so they reach the
 * in-memory store at once and disk later. Three values are computed once and then kept in static
 * fields for the rest of the process: the two user agent strings and the app version.
 */
package it.minnow.foldr.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import it.minnow.foldr.R;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.CacheSize;
import it.minnow.foldr.models.FileSortType;
import it.minnow.foldr.provider.FoldrDocumentProvider;
import it.minnow.foldr.utils.mitUtils;

import java.util.UUID;

/**
 * All settings live in one SharedPreferences file, PREFS_NAME, opened with MODE_PRIVATE.
 * Every getter returns its default when the key is absent.
 */
public class Configuration {

    /**
     * These strings are the keys actually stored on disk; renaming one leaves values saved under
     * the old key unread, and each key must be read with the same type it was written with,
     * because SharedPreferences throws ClassCastException on a type mismatch.
     */
    private static final String PREFS_NAME = "FoldrPreferences";
    private static final String PREF_LAST_AUTH = "last_authenticated";
    private static final String PREF_LOW_TIMEOUT = "low_timeout";
    private static final String PREF_PASSCODE_ENABLED = "passcode_enabled";
    private static final String PREF_COMPLEX_PASSCODE_ENABLED = "complex_passcode_enabled";
    private static final String PREF_PASSCODE = "passcode";
    private static final String PREF_THUMBNAILS = "thumbnails";
    private static final String PREF_LOW_ENABLED = "lock_on_wake_enabled";
    private static final String PREF_LOW_DOCUMENT_PROVIDER_ENABLED = "lock_on_wake_document_provider_enabled";
    private static final String PREF_SERVER_ADDRESS = "address";
    private static final String PREF_SORT_BY = "PREF_SORT_BY";
    private static final String PREF_MY_DEVICE_SORT_BY = "PREF_MY_DEVICE_SORT_BY";
    private static final String PREF_SIGNING_KEYS = "PREF_SIGNING_KEYS";
    private static final String PREF_HOME_FOLDER_NAME = "PREF_HOME_FOLDER_NAME";
    private static final String PREF_CACHE_SIZE = "cache_size";
    private static final String PREF_AUTO_LOGOUT_PERIOD = "PREF_AUTO_LOGOUT_PERIOD";
    private static final String PREF_BACKGROUND_TIME = "PREF_BACKGROUND_TIME";
    private static final String PREF_AUTO_LOGIN = "PREF_AUTO_LOGIN";
    private static final String PREF_DEVICE_UUID = "PREF_DEVICE_UUID";
    private static final String PREF_CERTIFICATE_PROMPTS_DISABLE = "PREF_CERTIFICATE_PROMPTS_DISABLE";

    // Minimum SDK version for Web Sign-In
    public static final int WEB_SIGN_IN_MINSDK = 21;

    // User Agent String.
    private static String userAgentString;
    /**
     * Built lazily by getWebSignInUserAgentString; null until its first call.
     */
    private static String webSignInUserAgentString;
    /**
     * Filled by getAppVersion; set to an empty string if the package lookup fails.
     */
    private static String appVersion;

    // App mode preference key
    private static final String appMode = "appMode";
    // Help page URI
    public static final Uri FOLDER_HELP_URI = Uri.parse("https://docs.example/help/apps/android");

    /**
     * The blob is stored exactly as given; SigningKeys encrypts before calling the setter and
     * decrypts after the getter, and a null result means nothing was ever saved.
     */
    static String getEncryptedSigningKeys(Context context) {
        return Configuration.getPreference(context, PREF_SIGNING_KEYS, null);
    }

    static void setEncryptedSigningKeys(Context context, String keys) {
        Configuration.setPreference(context, PREF_SIGNING_KEYS, keys);
    }

    /**
     * Device listings default to name order while getSortBy below defaults to folders-and-files;
     * both store the FileSortType tag string, not the enum itself.
     */
    public static String getMyDeviceSortBy(Context context) {
        return getPreference(context, PREF_MY_DEVICE_SORT_BY, FileSortType.SORT_BY_NAME.getTag());

    }

    public static void setMyDeviceSortBy(Context context, String sortBy){
        setPreference(context, PREF_MY_DEVICE_SORT_BY, sortBy);
    }


    public static String getSortBy(Context context) {
        return getPreference(context, PREF_SORT_BY, FileSortType.SORT_BY_FOLDER_AND_FILES.getTag());

    }

    public static void setSortBy(Context context, String sortBy){
        setPreference(context, PREF_SORT_BY, sortBy);
    }

    /**
     * Returns null until a passcode has been set, and returns the stored string exactly as saved.
     */
    public static String getPasscode(Context context) {
        return getPreference(context, PREF_PASSCODE,  null);
    }

    public static void setPasscode(Context context, String passcode) {
        setPreference(context, PREF_PASSCODE, passcode);
    }

    /**
     * The flag and the passcode are separate keys, so turning the flag off leaves any stored
     * passcode in place.
     */
    public static void setPasscodeEnabled(Context context, boolean enabled) {
        setPreference(context, PREF_PASSCODE_ENABLED, enabled);
    }

    public static boolean isCertificatePromptDisabled(Context context) {
        return getPreference(context, PREF_CERTIFICATE_PROMPTS_DISABLE,false);
    }

    public static void setCertificatePromptsDisabled(Context context, boolean disabled) {
        setPreference(context, PREF_CERTIFICATE_PROMPTS_DISABLE, disabled);
    }

    /**
     * Defaults to true, so automatic login applies until it is turned off.
     */
    public static boolean isLoginAutomatically(Context context) {
        return getPreference(context, PREF_AUTO_LOGIN,true);
    }

    public static void setLoginAutomatically(Context context, boolean enabled) {
        setPreference(context, PREF_AUTO_LOGIN, enabled);
    }

    public static boolean isPasscodeEnabled(Context context) {
        return getPreference(context, PREF_PASSCODE_ENABLED,  false);
    }

    public static void setComplexPasscodeEnabled(Context context, boolean enabled) {
        setPreference(context, PREF_COMPLEX_PASSCODE_ENABLED, enabled);
    }
    public static boolean isComplexPasscodeEnabled(Context context) {
        return getPreference(context, PREF_COMPLEX_PASSCODE_ENABLED,  false);
    }

    public static boolean isThumbnailsEnabled(Context context) {
        return getPreference(context, PREF_THUMBNAILS, false);
    }

    public static void setThumbnailsEnabled(Context context, boolean enabled) {
        setPreference(context, PREF_THUMBNAILS, enabled);
    }

    public static void setLockOnWakeEnabled(Context context, boolean enabled) {
        setPreference(context, PREF_LOW_ENABLED, enabled);
    }

    public static boolean isLockOnWakeEnabled(Context context) {
        return getPreference(context, PREF_LOW_ENABLED,  false);
    }

    /**
     * The document provider is toggled only on KitKat (API 19) and later, but the preference is
     * saved on every API level.
     */
    public static void setLockOnWakeDocumentProviderEnabled(Context context, boolean enabled) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            FoldrDocumentProvider.SetEnabled(context, enabled);
        }
        setPreference(context, PREF_LOW_DOCUMENT_PROVIDER_ENABLED, enabled);
    }

    /**
     * Unlike the other lock flags this one defaults to true.
     */
    public static boolean isLockOnWakeDocumentProviderEnabled(Context context) {
        return getPreference(context, PREF_LOW_DOCUMENT_PROVIDER_ENABLED,  true);
    }

    public static String getAppMode(Context context) {
        return getPreference(context, appMode, null);
    }

    public static void setAppMode(Context context, String mode) {
        setPreference(context, appMode, mode);
    }

    /**
     * The default 0 is an int literal that widens to long, which selects the long overload;
     * callers get 0 until setAutoLogoutPeriod runs.
     */
    public static long getAutoLogoutPeriod(Context context){
        return getPreference(context, PREF_AUTO_LOGOUT_PERIOD, 0);
    }

    public static void setAutoLogoutPeriod(Context context, long autoLock){
        setPreference(context, PREF_AUTO_LOGOUT_PERIOD, autoLock);
    }

    /**
     * -1 means no background time has been recorded yet; the same int-to-long widening picks the
     * long overload.
     */
    public static long getLastBackgroundedTimestamp(Context context){
        return getPreference(context, PREF_BACKGROUND_TIME, -1);
    }

    public static void setLastBackgroundedTimestamp(Context context, long backgroundTime){
        setPreference(context, PREF_BACKGROUND_TIME, backgroundTime);
    }

    public static long getLastAuthenticationTimestamp(Context context) {
        return getPreference(context, PREF_LAST_AUTH, -1L);

    }

    public static void setAuthenticationTimestamp(Context context, long timestamp) {
        setPreference(context, PREF_LAST_AUTH, timestamp);
    }

    /**
     * Default is 1000 * 60 * 2 = 120000, two minutes when counted in milliseconds; the product is
     * computed in int, far below overflow.
     */
    public static long getLowTimeout(Context context) {
        return getPreference(context, PREF_LOW_TIMEOUT, 1000 * 60 * 2);
    }

    public static void setLowTimeout(Context context, long timeout) {
        setPreference(context, PREF_LOW_TIMEOUT, timeout);
    }

    /**
     * Default is the CacheSize enum's 500MB entry; the setter accepts any long without checking it
     * against that enum.
     */
    public static long getCacheSize(Context context) {
        return getPreference(context, PREF_CACHE_SIZE, CacheSize.CACHE_SIZE_500MB.getCacheSize());
    }

    public static void setCacheSize(Context context, long cacheSize) {
        setPreference(context, PREF_CACHE_SIZE, cacheSize);
    }

    public static String getServerAddress(Context context) {
        return getPreference(context, PREF_SERVER_ADDRESS, null);
    }

    /**
     * Package-private, unlike the public getter, so only classes in this package can change the
     * stored server address.
     */
    static void setServerAddress(Context context, String url) {
        setPreference(context,PREF_SERVER_ADDRESS, url);
    }

    /**
     * Returns the numeric API level as text, for example "28", not the release name.
     */
    public static String getOSVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public static String getOSName(){
        return "android";
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Joins manufacturer and model with one space: manufacturer "M" and model "X1" give "M X1".
     */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Creates a random UUID on the first call and stores it, so later calls return the same value
     * until app data is cleared; apply() updates the in-memory store at once, so a call right
     * after sees the new value.
     */
    public static String getDeviceUuid(Context context) {
        String deviceUuid = getPreference(context, PREF_DEVICE_UUID, null);
        if(deviceUuid == null){
            deviceUuid = UUID.randomUUID().toString();
            setPreference(context, PREF_DEVICE_UUID, deviceUuid);
        }
        return deviceUuid;
    }

    public static void setHomeFolderName(Context context, String name) {
        setPreference(context, PREF_HOME_FOLDER_NAME, name);
    }
    public static String getHomeFolderName(Context context) {
        return getPreference(context, PREF_HOME_FOLDER_NAME, null);
    }

    public static String getUserAgentString(Context context) {

        // Built once per process from the first caller's context and then reused, so a later
        // density change is not reflected.
        if (userAgentString == null) {
            final String manufacturer = mitUtils.getValue(Build.MANUFACTURER);
            final String model = mitUtils.getValue(Build.MODEL);
            final String release = mitUtils.getValue(String.valueOf(Build.VERSION.RELEASE));

            // Order matters: a fixed version string, manufacturer, model, OS release and density
            // bucket must match the placeholder positions in the user_agent_format resource.
            final Object[] formatArgs = new Object[5];
            formatArgs[0] = mitUtils.getValue("4.1.7");
            formatArgs[1] = manufacturer;
            formatArgs[2] = model;
            formatArgs[3] = release;
            formatArgs[4] = mitUtils.getValue(getDensityName(context));
            userAgentString = context.getString(R.string.user_agent_format, formatArgs);

            Logger.d("Foldr", "Created User Agent String: " + userAgentString);
        }

        return userAgentString;
    }

    public static String getWebSignInUserAgentString(Context context){
        // Same five arguments as getUserAgentString but a different format resource and its own
        // cache field, so the two strings are built and cached independently.
        if (webSignInUserAgentString == null) {
            final String manufacturer = mitUtils.getValue(Build.MANUFACTURER);
            final String model = mitUtils.getValue(Build.MODEL);
            final String release = mitUtils.getValue(String.valueOf(Build.VERSION.RELEASE));

            final Object[] formatArgs = new Object[5];
            formatArgs[0] = mitUtils.getValue("4.1.7");
            formatArgs[1] = manufacturer;
            formatArgs[2] = model;
            formatArgs[3] = release;
            formatArgs[4] = mitUtils.getValue(getDensityName(context));
            webSignInUserAgentString = context.getString(R.string.user_agent_web_sign_in_format, formatArgs);

            Logger.d("Foldr", "Created Web Sign-In User Agent String: " + webSignInUserAgentString);
        }

        return webSignInUserAgentString;
    }

    public static String getAppVersion(Context context) {
        // Looked up once; on NameNotFoundException the empty string is cached, so later calls
        // return "" without retrying.
        if (appVersion == null) {
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                appVersion = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.e("Foldr", "Could not find package name");
                appVersion = "";
            }
        }

        return appVersion;
    }

    /**
     * The String and boolean pairs are package-private so LoginConfiguration can use them; passing
     * null to putString removes the key, so a later read returns the caller's default.
     */
    static String getPreference(Context context, String key, String defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(key, defaultValue);
    }

    /**
     * apply() returns before the disk write finishes and reports no failure.
     */
    static void setPreference(Context context, String key, String setting) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, setting).apply();
    }

    static boolean getPreference(Context context, String key, boolean defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defaultValue);
    }

    static void setPreference(Context context, String key, boolean setting) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, setting).apply();
    }

    /**
     * The long pair is private; getLong throws ClassCastException if the key holds a value of
     * another type.
     */
    private static long getPreference(Context context, String key, long defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getLong(key, defaultValue);
    }

    private static void setPreference(Context context, String key, long setting) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong(key, setting).apply();
    }

    /**
     * Maps the display density scale to the highest bucket whose threshold it reaches, checking
     * from the top down: 3.0 gives "xxhdpi", 2.625 gives "xhdpi", and 0.75 falls through to
     * "ldpi".
     */
    private static String getDensityName(Context context) {
        double density = context.getResources().getDisplayMetrics().density;
        if (density >= 4.0d) {
            return "xxxhdpi";
        }
        if (density >= 3.0d) {
            return "xxhdpi";
        }
        if (density >= 2.0d) {
            return "xhdpi";
        }
        if (density >= 1.5d) {
            return "hdpi";
        }
        if (density >= 1.0d) {
            return "mdpi";
        }
        return "ldpi";
    }
}
