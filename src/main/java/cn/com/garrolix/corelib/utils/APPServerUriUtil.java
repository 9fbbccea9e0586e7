package cn.com.garrolix.corelib.utils;

import android.content.Context;

/**
 * Whether the server URLs are set by hand (the switch of the server settings screen). Same flag
 * as AppUtils.getConfigDiyserverState.
 */
public class APPServerUriUtil {

    private APPServerUriUtil() {
    }

    public static boolean GetDiyServerState(Context context) {
        return AppUtils.getConfigDiyserverState(context);
    }

    public static void SetDiyServerState(Context context, boolean diyServer) {
        AppUtils.getPreferences(context).edit().putBoolean(AppUtils.KEY_DIY_SERVER_STATE, diyServer).commit();
    }
}
