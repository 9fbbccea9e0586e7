package cn.com.garrolix.corelib.app;

import android.content.Context;

import java.io.File;

/**
 * The app's working directories, below the app's external files directory (the internal files
 * directory when no external storage is mounted). Each getter creates its directory.
 */
public class Environment {

    protected Environment() {
    }

    /**
     * Media taken or picked for the H5 page, downloads and other temporary files.
     */
    public static File getTempDirectory(Context context) {
        return getDirectory(context, "temp");
    }

    /**
     * Upload logs and crash reports.
     */
    public static File getLogcatDirectory(Context context) {
        return getDirectory(context, "logcat");
    }

    private static File getDirectory(Context context, String name) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
