// Stand-in for the small video recorder library (com.mabeijianxi.smallvideorecord2.DeviceUtils):
// device checks.
package com.mabeijianxi.smallvideorecord2;

import android.os.Build;

import java.util.Locale;

public class DeviceUtils {

    /** Whether the phone is made by ZTE (their storage paths differ). */
    public static boolean isZte() {
        return contains(Build.MANUFACTURER, "zte") || contains(Build.MODEL, "zte");
    }

    private static boolean contains(String value, String part) {
        return value != null && value.toLowerCase(Locale.US).contains(part);
    }
}
