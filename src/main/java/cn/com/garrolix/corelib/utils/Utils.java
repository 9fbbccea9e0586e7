/*
 * Helpers for logging and device reporting: appending text lines to a file, building a device and
 * app version banner, formatting the current time and a per-day file name, finding the logcat
 * directory, and writing a base64-encoded image to a fixed file in the app temp directory. The
 * methods share no state; each one builds its own formatter, file or stream on every call, and I/O
 * failures are caught and either logged or turned into a return value.
 */
package cn.com.garrolix.corelib.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import cn.com.garrolix.corelib.app.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Description：
 * 1. Write log into txt file.
 */
public class Utils {

    public static void writeTxtToFile(String content, String filePath, String fileName) {
        // Every call adds CRLF, so each content becomes one line; getBytes below encodes it with
        // the platform default charset.
        String strContent = content + "\r\n";
        try {
            // Only the file is created here; if filePath does not exist, createNewFile throws and
            // the error is logged instead of the line being written.
            File file = new File(filePath, fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            // Mode rwd makes each write reach storage before it returns; seeking to the current
            // length turns the write into an append.
            try (RandomAccessFile raf = new RandomAccessFile(file, "rwd")) {
                raf.seek(file.length());
                raf.write(strContent.getBytes());
            }
        } catch (Exception e) {
            Log.e("writeTxtToFile", "Error on write File:" + e);
        }
    }

    /**
     * Creates the directory and then the file, and returns the File object even when either step
     * failed; the result is null only if the File constructor throws.
     */
    private static File makeFilePath(String filePath, String fileName) {
        File file = null;
        makeRootDirectory(filePath);
        try {
            file = new File(filePath, fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    private static void makeRootDirectory(String filePath) {
        File file = null;
        try {
            file = new File(filePath);
            if (!file.exists()) {
                // mkdir creates only the last path element, so a missing parent leaves the
                // directory uncreated without an exception.
                file.mkdir();
            }
        } catch (Exception e) {
            Log.i("error:", e + "");
        }
    }

    public static String phoneInfo(Context context) {
        String model = Build.MODEL;
        int sdk = android.os.Build.VERSION.SDK_INT;
        String appversion = null;
        try {
            // A failed lookup is swallowed and leaves the version null, which prints as the text
            // null in the banner.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appversion = packageInfo.versionName;
        } catch (Exception ex) {
        }

        // The result is a dashed separator line followed by model, SDK level and app version
        // separated by two spaces, with each line ending in CRLF.
        return "------------------------------------------------------------------\r\n" + model + "  " + sdk + "  " + appversion   + "\r\n";
    }

    public static String getCurrentTime() {
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe; SSS
        // adds milliseconds.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        Date date = new Date(System.currentTimeMillis());
        return format.format(date);
    }

    public static String getCurrentDay() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date(System.currentTimeMillis());
        // Gives a per-day file name in the device's default time zone, so all writes made on one
        // day go to the same file.
        return format.format(date) + ".txt";
    }

    public static String getLogcatPath(Context context) {
        return Environment.getLogcatDirectory(context).getAbsolutePath();
    }

    public static String getAPPVersion(Context context) {
        String appversion = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appversion = packageInfo.versionName;
        } catch (Throwable throwable) {
            // Any failure, including a missing package entry, yields a fixed fallback version
            // string instead of null.
            appversion = "3.7.2.2022061501";
        }
        return appversion;
    }

    public static String getPhoneModel() {
        String brand = Build.BRAND;
        String model = Build.MODEL;
        return brand + ":" + model;
    }

    public static boolean base64ToImg(Context context, String imgStr) {
        // Null input returns false; malformed base64 makes Base64.decode throw
        // IllegalArgumentException, which the catch below also turns into false.
        if (imgStr == null || null == context) {
            return false;
        }
        try {
            byte[] b = Base64.decode(imgStr, Base64.DEFAULT);
            for (int i = 0; i < b.length; i++) {
                if (b[i] < 0) {
                    b[i] += 256;
                }
            }
            String tempPath = Environment.getTempDirectory(context).getAbsolutePath();
            // The file name never changes, so each call overwrites the previous image.
            String path = tempPath + "/cbs_face.jpg";
            File fm = new File(path);
            if (!fm.getParentFile().exists()) {
                fm.getParentFile().mkdirs();
            }
            try (OutputStream out = new FileOutputStream(fm)) {
                out.write(b);
                out.flush();
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }


}
