package cn.com.garrolix.corelib.utils;

import android.text.TextUtils;

import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.webservice.ServiceGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Blocking download of one file to a directory, with progress reported to a listener.
 */
public class DownloadUtils {
    public interface DownloadListener {
        /**
         * The total size in bytes, -1 when the server does not tell it.
         */
        void onGetFileSize(int size);

        /**
         * @param pos     bytes written so far
         * @param percent 0..100 (0 while the total size is unknown)
         */
        void onDownloadSizeChanged(int pos, int percent);

        void onDownloadCompleted();
    }

    private DownloadListener mListener;
    private volatile boolean mCanceled;

    public void setDownloadListener(DownloadListener listener) {
        mListener = listener;
    }

    /**
     * Stops a running download; download2SD then deletes the partial file and throws.
     */
    public void cancel() {
        mCanceled = true;
    }

    /**
     * Downloads url to dir/fileName (replacing it). The current user's token is sent as Bearer
     * authorization when there is one.
     *
     * @throws IOException on a network error, an answer outside 2xx or a cancel
     */
    public void download2SD(String url, String dir, String fileName) throws IOException {
        mCanceled = false;
        Request.Builder builder = new Request.Builder().url(url);
        String token = CurrentUser.getInstance().getToken();
        if (!TextUtils.isEmpty(token)) {
            builder.header("Authorization", "Bearer " + token);
        }
        Response response = ServiceGenerator.getHttpClient().newCall(builder.build()).execute();
        File file = null;
        boolean completed = false;
        try {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("下载失败：HTTP " + response.code() + " " + response.message());
            }
            int total = (int) body.contentLength();
            if (mListener != null) {
                mListener.onGetFileSize(total);
            }
            file = FileUtils.createFile(dir, fileName);
            InputStream in = body.byteStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                int pos = 0;
                while ((count = in.read(buffer)) != -1) {
                    if (mCanceled) {
                        throw new IOException("下载已取消");
                    }
                    out.write(buffer, 0, count);
                    pos += count;
                    if (mListener != null) {
                        mListener.onDownloadSizeChanged(pos, total > 0 ? (int) (pos * 100L / total) : 0);
                    }
                }
            } finally {
                out.close();
            }
            completed = true;
        } finally {
            response.close();
            if (!completed && file != null) {
                file.delete();
            }
        }
        if (mListener != null) {
            mListener.onDownloadCompleted();
        }
    }
}
