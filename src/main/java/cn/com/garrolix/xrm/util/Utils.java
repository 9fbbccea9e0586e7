/*
 * Static helpers for the app: a connectivity check through the application's ConnectivityManager,
 * appending a line to a text file, a device and app header string, timestamp and day-stamped file
 * names, and the logcat directory path. Each method is independent and keeps no state.
 * writeTxtToFile ends every entry with CRLF, and phoneInfo builds its header with the same line
 * ending.
 */
package cn.com.garrolix.xrm.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import cn.com.garrolix.xrm.app.Environment;
import cn.com.garrolix.xrm.app.XrmApplication;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

    /**
     * 是否已连接
     */
    public static boolean isConnected() {
        try {
            // Uses the application instance rather than a caller context. Any exception thrown
            // while reading the network state is reported as not connected.
            ConnectivityManager connectivity = (ConnectivityManager) XrmApplication.getInstance()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                NetworkInfo info = connectivity.getActiveNetworkInfo();
                // getActiveNetworkInfo returns null when no network is active, and that case
                // counts as disconnected.
                return (info != null && info.isConnected());
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 将字符串写入到文本文件中
     */
    public static void writeTxtToFile(String content, String filePath, String fileName) {
        // 每次写入时，都换行写
        String strContent = content + "\r\n";
        try {
            //文本文件名称
            File file = new File(filePath, fileName);
            // createNewFile does not create missing parent directories. If filePath does not
            // exist, it throws, and the error is logged at the catch below.
            if (!file.exists()) {
                file.createNewFile();
            }

            // 追加到文件末尾
            try (RandomAccessFile raf = new RandomAccessFile(file, "rwd")) {
                // Seeks to the current length so the text is appended. A newly created file has
                // length 0.
                raf.seek(file.length());
                // getBytes() encodes with the platform default charset.
                raf.write(strContent.getBytes());
            }
        } catch (Exception e) {
            Log.e("writeTxtToFile", "Error on write File:" + e);
        }
    }


    /**
     * 生成文件夹路径
     */
    private static File makeFilePath(String filePath, String fileName) {
        // Creates the directory first so that createNewFile can succeed. The returned File may
        // refer to a file that could not be created.
        makeRootDirectory(filePath);
        File file = null;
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

    /**
     * （生成文件夹）
     */
    private static void makeRootDirectory(String filePath) {
        File file = null;
        try {
            file = new File(filePath);
            if (!file.exists()) {
                // mkdir creates only the last path level, and its boolean result is ignored.
                file.mkdir();
            }
        } catch (Exception e) {
            Log.i("error:", e + "");
        }
    }

    /**
     * 获取手机的一些信息
     */
    public static String phoneInfo(Context context) {
        // If the package lookup fails, versionName stays null and the header shows "null".
        String versionName = null;
        int versionCode = 0;
        try {
            PackageManager pm = context.getPackageManager();
            //得到PackageInfo对象，封装了一些软件包的信息在其中
            PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(), 0);
            //得到版本信息
            versionName = pinfo.versionName;
            versionCode = pinfo.versionCode;

        } catch (Exception e) {

        }
        // Joins the device model, the SDK level and the version name with two spaces between each.
        String sysString = Build.MODEL + "  " + Build.VERSION.SDK_INT + "  " + versionName;
        // A dashed separator line comes first, then the info line, and each ends with CRLF.
        return "----------------------------------------------------------------------------\r\n" + sysString + "\r\n";
    }


    /**
     * 获取系统时间（包括time）
     */
    public static String getCurrentTime() {
        // A new formatter is built on every call, so no SimpleDateFormat, which is not
        // thread-safe, is shared between threads. It uses the default locale and time zone and
        // includes milliseconds.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        return formatter.format(new Date(System.currentTimeMillis()));
    }

    /**
     * 获取系统时间（天）
     */
    public static String getCurrentDay() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String today = formatter.format(new Date(System.currentTimeMillis()));
        // Gives a per-day file name of the form yyyy-MM-dd.txt.
        return today + ".txt";
    }

    public static String getLogcatPath(Context context) {
        return Environment.getLogcatDirectory(context).getAbsolutePath();
    }
}
