package cn.com.garrolix.corelib.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * The app's settings kept in SharedPreferences: server URLs, the H5 package version, the privacy
 * consent and a few flags; plus app information and the APK installer.
 */
public class AppUtils {
    static final String PREFS_NAME = "corelib_app_settings";
    static final String KEY_DIY_SERVER_STATE = "diy_server_state";

    private static final String KEY_SERVER_URL = "server_url";
    private static final String KEY_MSG_SERVER_URL = "msg_server_url";
    private static final String KEY_CUSTOM_SERVER_URL = "custom_server_url";
    private static final String KEY_HTML_VERSION_CODE = "html_version_code";
    private static final String KEY_MSG_PHONE_NUMB = "msg_phone_numb";
    private static final String KEY_SHOW_PRIVACY = "show_privacy";
    private static final String KEY_HTML_DEBUGGABLE = "html_debuggable";

    private AppUtils() {
    }

    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String getString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    private static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    /**
     * Base URL of the business server, ending with "/"; "" if not set.
     */
    public static String getServerUrl(Context context) {
        return getString(context, KEY_SERVER_URL, "");
    }

    public static void setServerUrl(Context context, String url) {
        putString(context, KEY_SERVER_URL, url);
    }

    /**
     * Base URL of the SMS server; "" if the enterprise has none.
     */
    public static String getMsgServerUrl(Context context) {
        return getString(context, KEY_MSG_SERVER_URL, "");
    }

    public static void setMsgServerUrl(Context context, String url) {
        putString(context, KEY_MSG_SERVER_URL, url);
    }

    /**
     * Base URL of the custom (base platform) server; "" if none.
     */
    public static String getCustomServerUrl(Context context) {
        return getString(context, KEY_CUSTOM_SERVER_URL, "");
    }

    public static void setCustomServerUrl(Context context, String url) {
        putString(context, KEY_CUSTOM_SERVER_URL, url);
    }

    /**
     * Version of the installed H5 package, "0.0.0.0" when none is installed.
     */
    public static String getHtmlVersionCode(Context context) {
        return getString(context, KEY_HTML_VERSION_CODE, "0.0.0.0");
    }

    public static void setHtmlVersionCode(Context context, String versionCode) {
        putString(context, KEY_HTML_VERSION_CODE, versionCode);
    }

    /**
     * The phone number of the last SMS login, "" if none.
     */
    public static String getMsgPhoneNumb(Context context) {
        return getString(context, KEY_MSG_PHONE_NUMB, "");
    }

    public static void setMsgPhoneNumb(Context context, String phoneNumb) {
        putString(context, KEY_MSG_PHONE_NUMB, phoneNumb);
    }

    /**
     * @return true once the user has agreed to the privacy policy
     */
    public static boolean getShowPrivacy(Context context) {
        return getPreferences(context).getBoolean(KEY_SHOW_PRIVACY, false);
    }

    public static void setShowPrivacy(Context context, boolean agreed) {
        getPreferences(context).edit().putBoolean(KEY_SHOW_PRIVACY, agreed).commit();
    }

    /**
     * Whether the H5 pages may be debugged (developer option).
     */
    public static boolean isHtmlDebuggable(Context context) {
        return getPreferences(context).getBoolean(KEY_HTML_DEBUGGABLE, false);
    }

    public static void setHtmlDebuggable(Context context, boolean debuggable) {
        getPreferences(context).edit().putBoolean(KEY_HTML_DEBUGGABLE, debuggable).commit();
    }

    /**
     * @return 1 when the device has no network connection (offline mode), 0 otherwise
     */
    public static int getOffLineStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? 0 : 1;
    }

    /**
     * @return true when the user set the server URLs by hand instead of an enterprise code
     */
    public static boolean getConfigDiyserverState(Context context) {
        return getPreferences(context).getBoolean(KEY_DIY_SERVER_STATE, false);
    }

    /**
     * The installed versionName, "" if it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The app's label.
     */
    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = info.loadLabel(context.getPackageManager());
        return label == null ? "" : label.toString();
    }

    /**
     * Opens the system installer for dir/fileName. From Android 7 the file is shared through the
     * FileProvider "<packageName>.fileprovider".
     */
    public static void installApk(Context context, String dir, String fileName) {
        File apk = new File(dir, fileName);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
