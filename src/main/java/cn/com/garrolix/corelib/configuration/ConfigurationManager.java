package cn.com.garrolix.corelib.configuration;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small persistent settings of the app, such as the time of the last online login.
 */
public class ConfigurationManager {
    private static final String PREFS_NAME = "corelib_configuration";

    private final SharedPreferences mPreferences;

    public ConfigurationManager(Context context) {
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setLongMillis(String key, long millis) {
        mPreferences.edit().putLong(key, millis).commit();
    }

    /**
     * @return the stored value, 0 if none was stored
     */
    public long getLongMillis(String key) {
        return mPreferences.getLong(key, 0L);
    }
}
