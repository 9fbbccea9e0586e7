package cn.com.garrolix.xrm.app;

import android.util.Log;

import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.corelib.utils.Utils_Download;
import cn.com.garrolix.xrm.dialog.DownloadDialog;

import com.luck.picture.lib.PictureSelector;

import java.io.File;

/**
 * Listener for a download shown in a progress dialog. On success the downloaded file opens in the
 * picture selector's external viewer.
 */
class X5WebViewActivity$XrmImageData$13 implements Utils_Download.OnDownloadListener {
    final X5WebViewActivity.XrmImageData imageData;

    final DownloadDialog downloadDialog;

    final File file;

    X5WebViewActivity$XrmImageData$13(X5WebViewActivity.XrmImageData imageData, DownloadDialog downloadDialog, File file) {
        this.imageData = imageData;
        this.downloadDialog = downloadDialog;
        this.file = file;
    }

    @Override
    public void onProcessChanged(final int progress, final int fileSize, final int cachedSize) {
        Log.e(imageData.activity.TAG, "[onProgressChanged] " +
                "\nprogress = " + progress +
                "\nfileSize = " + fileSize +
                "\ncachedSize = " + cachedSize);
        // Dialog updates are always posted to the UI thread, because this callback's thread is not
        // assumed to be the main one.
        imageData.activity.runOnUiThread(() -> downloadDialog.setProgress(progress));
    }

    @Override
    public void onComplete(String filePath) {
        Log.e(imageData.activity.TAG, "[onComplete] filePath = " + filePath);
        imageData.activity.runOnUiThread(() -> {
            // The bar is set to full before dismissing, whatever the last reported progress was.
            downloadDialog.setProgress(100);
            downloadDialog.dismiss();
            // Opens the file this listener was built with, not the filePath argument.
            PictureSelector.create(imageData.activity).externalPictureVideo(file.getAbsolutePath());
        });
    }

    @Override
    public void onError(final int progress, final int cachedSize, final int fileSize, final String message) {
        // In this callback cachedSize comes before fileSize, unlike in onProcessChanged.
        Log.e(imageData.activity.TAG, "[onError] " +
                "\nprogress = " + progress +
                "\ncachedSize = " + cachedSize +
                "\nfileSize = " + fileSize +
                "\nmessage = " + message);
        imageData.activity.runOnUiThread(() -> {
            downloadDialog.dismiss();
            ToastUtils.longToast(imageData.activity.context, message);
        });
    }
}
