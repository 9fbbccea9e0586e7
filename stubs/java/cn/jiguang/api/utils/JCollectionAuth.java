// Stand-in for the JPush/JiGuang SDK (cn.jiguang.api.utils.JCollectionAuth): the switch by which the
// app allows or forbids the SDK to collect device data. The stand-in collects nothing; it keeps the
// choice in SharedPreferences.
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {

    private static final String PREFS = "cn.jpush.android.standin";
    private static final String KEY_AUTH = "collection_auth";

    public static void setAuth(Context context, boolean auth) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_AUTH, auth).apply();
    }
}
