/*
 * Downloads the app APK for a given file id to the root of external storage while a modal progress
 * dialog is shown, then asks for it to be installed. The constructor attaches a listener to the
 * downloader. doInBackground runs the download with a URL built from the file id. The listener
 * turns size and progress events into publishProgress calls: mode 0 carries the total size, and
 * mode 1 carries the position and the percent. onProgressUpdate applies these on the UI thread.
 * onPostExecute closes the dialog and shows a toast with the result. mCancelable decides whether
 * cancelling the download also exits the application.
 */
package cn.com.garrolix.xrm.version;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.DownloadUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.app.XrmApplication;

public class AppDownloadTask extends AsyncTask<String, Integer, Void> {

    private AlertDialog mDialog;
    private ProgressBar mProgressBar;
    private TextView mProgressText;
    private Context mContext;
    /**
     * Holds an error thrown in the background so it can be reported on the UI thread.
     */
    private Exception mException;
    private boolean mCancelable = true;

    public AppDownloadTask(Context context) {
        this.mContext = context;
        // Field initializers run before the constructor body, so mDownloader and mListener are
        // already set here.
        mDownloader.setDownloadListener(mListener);
    }

    @Override
    public void onPreExecute() {
        View customView = LayoutInflater.from(mContext).inflate(R.layout.dialog_app_download, null);
        // Back presses and outside touches do not close the dialog, so it can only be dismissed
        // with the button or when the task ends.
        mDialog = new AlertDialog.Builder(mContext)
                .setCancelable(false)
                .setTitle("文件下载")
                .setView(customView)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Stops the downloader and then the task. After cancel, onPostExecute is
                        // not called, so the dialog is dismissed here.
                        mDownloader.cancel();
                        cancel(true);
                        // When the task is not cancelable, as in a forced update, cancelling the
                        // download exits the whole application.
                        if (!mCancelable && mContext instanceof Activity) {
                            ((XrmApplication) ((Activity) mContext).getApplication()).exit();
                        }
                    }
                })
                .create();
        mDialog.show();
        mProgressBar = customView.findViewById(R.id.pb_download_progress);
        mProgressText = customView.findViewById(R.id.txt_download_progress);
    }

    /**
     * Static, and resolved once when the class loads.
     */
    public static String APK_PATH = Environment.getExternalStorageDirectory().getPath();
    public static String APK_NAME = "GarroLixXmobile.apk";

    DownloadUtils mDownloader = new DownloadUtils();

    private DownloadUtils.DownloadListener mListener = new DownloadUtils.DownloadListener() {
        @Override
        public void onGetFileSize(int size) {
            // Mode 0 carries the total file size.
            publishProgress(0, size);
        }

        @Override
        public void onDownloadSizeChanged(int pos, int percent) {
            // Mode 1 carries the byte position and the percent.
            publishProgress(1, pos, percent);
        }

        @Override
        public void onDownloadCompleted() {
            AppUtils.installApk(mContext, APK_PATH, APK_NAME);
        }
    };

    @Override
    protected Void doInBackground(final String... strings) {
        try {
            // strings[0] is the file id. Executing the task without arguments throws, and the
            // exception is stored like any other download error.
            String url = AppUtils.getServerUrl(mContext) + "api/attachment/download/version/" + strings[0];
            mDownloader.download2SD(url, APK_PATH, APK_NAME);
        } catch (Exception e) {
            mException = e;
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Ignores empty updates, because the first value selects the mode.
        if (values == null || values.length < 1) return;
        int mode = values[0];
        switch (mode) {
            case 0:
                // For example, publishProgress(0, 2048) sets the bar's maximum to 2048, and a
                // later (1, 1024, 50) moves the bar to 1024 and shows "50%".
                mProgressBar.setMax(values[1]);
                break;
            case 1:
                // A mode 1 update needs both a position and a percent.
                if (values.length < 3) return;
                mProgressBar.setProgress(values[1]);
                mProgressText.setText(values[2] + "%");
                break;
        }
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        mDialog.dismiss();
        // Shows a short toast saying the download is complete on success, and a long toast with
        // the stored exception's message otherwise.
        if (mException == null) {
            ToastUtils.shortToast(mContext, "下载完成");
        } else {
            ToastUtils.longToast(mContext, mException.getMessage());
        }
    }

    /**
     * The value is read when the cancel button is pressed, so it must be set before then.
     * VersionDialog sets it before calling execute.
     */
    public void setCancelable(boolean cancelable) {
        this.mCancelable = cancelable;
    }
}
