// Stand-in for the small video recorder library (com.mabeijianxi.smallvideorecord2.JianXiCamera):
// its set-up. The app records video through the system camera, so the stand-in only keeps the
// video cache folder (made on initialize) and the debug switch of its Log.
package com.mabeijianxi.smallvideorecord2;

import java.io.File;

public class JianXiCamera {

    private static String sVideoCachePath;

    public static void setVideoCachePath(String path) {
        sVideoCachePath = path;
    }

    /**
     * Turns the library's debug log on or off and makes the video cache folder set before. logPath
     * is where a debug log file would go; the stand-in writes none.
     */
    public static void initialize(boolean isDebug, String logPath) {
        Log.sDebug = isDebug;
        if (sVideoCachePath != null) {
            File dir = new File(sVideoCachePath);
            if (!dir.exists() && !dir.mkdirs()) {
                Log.e("JianXiCamera", "cannot make the video cache folder " + sVideoCachePath);
            }
        }
    }
}
