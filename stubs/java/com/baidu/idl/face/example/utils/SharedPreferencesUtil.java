// Stand-in for the Baidu face SDK example helpers
// (com.baidu.idl.face.example.utils.SharedPreferencesUtil): reads the face settings the user saved.
package com.baidu.idl.face.example.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {

    private static final String PREFS = "face_settings";

    private final SharedPreferences mPrefs;

    public SharedPreferencesUtil(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The stored value of key, read as the type of defaultObject (Integer, Long, Float, Boolean or
     * String); defaultObject when nothing is stored.
     */
    public Object getSharedPreference(String key, Object defaultObject) {
        if (defaultObject instanceof Integer) {
            return mPrefs.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Long) {
            return mPrefs.getLong(key, (Long) defaultObject);
        } else if (defaultObject instanceof Float) {
            return mPrefs.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return mPrefs.getBoolean(key, (Boolean) defaultObject);
        }
        return mPrefs.getString(key, defaultObject == null ? null : defaultObject.toString());
    }
}
