// Stand-in for the small video recorder library (com.mabeijianxi.smallvideorecord2.Log): the
// library's log, written to android.util.Log. Debug lines are written only when the library was
// initialised in debug mode (JianXiCamera.initialize); errors always.
package com.mabeijianxi.smallvideorecord2;

public class Log {

    static boolean sDebug;

    public static void d(String tag, String msg) {
        if (sDebug) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
