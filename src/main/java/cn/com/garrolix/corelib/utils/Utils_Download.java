/*
 * Downloads a URL to a local file on the calling thread, streaming it in 1024-byte chunks and
 * reporting progress, completion or failure through OnDownloadListener. The single enum instance
 * holds one volatile cancel flag: stop() sets it from any thread, the read loop in start checks it
 * after each chunk, and start's finally block clears it. Because the flag belongs to INSTANCE, a
 * stop() affects whichever download is running through it. The three-argument start saves into the
 * app temp directory held in Constant.
 */
package cn.com.garrolix.corelib.utils;

import android.util.Log;

import cn.com.garrolix.corelib.app.CorelibApplication;
import cn.com.garrolix.corelib.app.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Description:
 * 1. Download functionality by stream.
 */
public enum Utils_Download {
    INSTANCE;
    public interface OnDownloadListener {
        void onProcessChanged(int progress, int max, int downloadSize);
        void onError(int what, int extra, int size, String des);
        void onComplete(String dest);
    }
    public static final class Constant {
        /**
         * Evaluated when Constant is first used, so CorelibApplication's context must already be
         * available by then.
         */
        public static final String DOWNLOAD_ROOT_PATH = Environment.getTempDirectory(CorelibApplication.getContext()).getAbsolutePath();
        public static final int DOWNLOAD_TIME_OUT_IN_SECOND_DEFAULT = 10;
        public static final int DOWNLOAD_BUFFER_SIZE_DEFAULT = 1024;
    }
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Written by stop() on another thread and read by the download loop; volatile makes the write
     * visible without locking.
     */
    private volatile boolean isCanceled;

    Utils_Download() {

    }

    public void start(String url, String fileName, OnDownloadListener listener){
        start(url, Constant.DOWNLOAD_ROOT_PATH, fileName, listener);
    }

    public void start(String url, String fileDir, String fileName, OnDownloadListener listener){
        Log.d(TAG, "\nurl = url\nfileDir = " + fileDir  + "\nfileName = " + fileName);
        int downloadSize = 0;
        int count;
        int totalSize = 0;
        InputStream inputStream = null;
        FileOutputStream outStream = null;
        try{
            //create URLConnection
            URL downloadUrl = new URL(url);
            URLConnection conn = downloadUrl.openConnection();
            conn.setRequestProperty("Connection", "Keep-Alive");
            // Identity encoding asks the server not to compress, so the reported content length
            // matches the bytes written to the file.
            conn.setRequestProperty("Accept-Encoding","identity");
            // Ten seconds converted to milliseconds for connecting; the read timeout below uses
            // the same value.
            conn.setConnectTimeout(1000 * Constant.DOWNLOAD_TIME_OUT_IN_SECOND_DEFAULT);
            // A server that stops sending ends the download with an error instead of blocking it.
            conn.setReadTimeout(1000 * Constant.DOWNLOAD_TIME_OUT_IN_SECOND_DEFAULT);
            conn.connect();

            //get input stream
            inputStream = conn.getInputStream();
            if (null == inputStream){
                listener.onError(0, 0, 0, "input stream is null");
                return;
            }
            // URLConnection returns -1 here when the server sends no length; progress then stays 0.
            totalSize = conn.getContentLength();

            //output stream
            File file = FileUtils.createFile(fileDir, fileName);
            outStream = new FileOutputStream(file);
            byte[] buffer = new byte[Constant.DOWNLOAD_BUFFER_SIZE_DEFAULT];

            //write into local file
            while ((count = inputStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, count);
                downloadSize += count;
                // Progress is a percentage of the reported length: 512 of 2048 bytes gives 25.
                // Multiplying as a double keeps downloadSize * 100 from overflowing an int.
                if (null != listener) {
                    //onProcessChanged
                    int progress = totalSize > 0 ? (int) (downloadSize * 100.0d / totalSize) : 0;
                    listener.onProcessChanged(progress, totalSize, downloadSize);
                }
                // Checked after the chunk has been written and reported, so a cancel still keeps
                // that chunk in the file.
                if (isCanceled) {
                    break;
                }
            }
            // A cancelled download calls neither onComplete nor onError and leaves the partial
            // file on disk.
            if (!isCanceled && null != listener) {
                //onComplete
                listener.onComplete(file.getAbsolutePath());
            }
        }catch (MalformedURLException e) {
            e.printStackTrace();
            // Each handled failure reports what as 0 together with the bytes received so far;
            // exception types other than these three are not caught here.
            postError(0, downloadSize, totalSize, e.getMessage(), listener);
        }catch (FileNotFoundException e) {
            e.printStackTrace();
            postError(0, downloadSize, totalSize, e.getMessage(), listener);
        }catch (IOException e) {
            e.printStackTrace();
            postError(0, downloadSize, totalSize, e.getMessage(), listener);
        }finally {
            // Cleared on every exit so that a cancel applies only to the download it interrupted.
            isCanceled = false;
            try {
                if (null != outStream) {
                    outStream.close();
                }
                if (null != inputStream) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * downloadSize is the bytes written so far and totalSize the reported total size.
     */
    private void postError(int what, int downloadSize, int totalSize, String message, OnDownloadListener listener) {
        if (null != listener){
            listener.onError(what, downloadSize, totalSize, message);
        }
    }

    public void stop() {
        isCanceled = true;
    }
}
