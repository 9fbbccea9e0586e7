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

    /** The int stored under key; defaultObject (an Integer, as the app passes) when nothing is stored. */
    public Object getSharedPreference(String key, Object defaultObject) {
        return mPrefs.getInt(key, (Integer) defaultObject);
    }
}
