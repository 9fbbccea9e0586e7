/*
 * Lets a web page record a video once runtime permissions are settled. After a grant and an
 * accepted privacy dialog, the device model picks between the holder's own takeVideo() path and
 * the library camera. The library camera records within the activity's time limit and returns to
 * VideoResultListener. Results go to the holder's handleMediaForUploading rather than straight to
 * the activity. Cancellations call onAppVideoCanceled() and log the value the page returns.
 */
package cn.com.garrolix.xrm.app;

import android.os.Build;
import android.util.Log;

import cn.com.garrolix.corelib.utils.JsonUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.glide.GlideEngine;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.util.List;

/**
 * Permission callback for recording a video. The privacy dialog must be accepted first. Declining
 * it, or the permissions, reports onAppVideoCanceled().
 */
class TakeVideoCallback implements PermissionUtils.FullCallback {
    /**
     * Shared holder used for the activity, its web view and the holder's own video helpers.
     */
    final X5WebViewActivity.XrmImageData imageData;

    TakeVideoCallback(X5WebViewActivity.XrmImageData imageData) {
        this.imageData = imageData;
    }

    @Override
    public void onGranted(List<String> permissionsGranted) {
        imageData.activity.showPrivacyDialog(50, () -> {
            // These device models record video through the app's own camera path
            boolean specialMode = "mi9,m2004j7ac".contains(Build.MODEL == null ? "normal" : Build.MODEL.toLowerCase().replaceAll(" ", ""));
            Log.d(imageData.activity.TAG, "takeVueVideo specialMode:" + specialMode);
            if (specialMode) {
                // The holder's own recording path runs here instead of the library camera, so no
                // VideoResultListener is created on this branch.
                imageData.takeVideo();
            } else {

                PictureSelector.create(imageData.activity)
                        .openCamera(PictureMimeType.ofVideo())
                        .imageEngine(GlideEngine.createGlideEngine())
                        .recordVideoSecond(imageData.activity.getVideoTime())
                        .recordVideoMinSecond(0)
                        .forResult(new VideoResultListener(this));
            }

        }, () -> imageData.activity.mWebView.evaluateJavascript("onAppVideoCanceled()", s ->
                Log.d(imageData.activity.TAG, "[onCancel] onAppVideoCanceled result = " + s)));
    }

    @Override
    public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
        LogUtils.i(permissionsDenied);
        // Every denial cancels on the page side. Only a permanent denial shows a hint, and only
        // the storage one.
        imageData.activity.mWebView.evaluateJavascript("onAppVideoCanceled()", null);
        if (!permissionsDeniedForever.isEmpty()) {
            ToastUtils.longToast(imageData.activity, imageData.activity.getResources().getString(R.string.storage_privilege));
        }
    }

    static class VideoResultListener implements OnResultCallbackListener<LocalMedia> {
        final TakeVideoCallback permissionCallback;

        VideoResultListener(TakeVideoCallback permissionCallback) {
            this.permissionCallback = permissionCallback;
        }

        @Override
        public void onResult(List<LocalMedia> result) {
            LogUtils.e(JsonUtils.toJSONString(result));
            // The whole result list goes to the holder together with true, and
            // handleMediaForUploading decides what that flag selects.
            permissionCallback.imageData.handleMediaForUploading(result, true);
        }

        @Override
        public void onCancel() {
            // Uses the same call and logging as a declined privacy dialog, so the page sees one
            // cancel signal whether the dialog or the camera was dismissed.
            permissionCallback.imageData.activity.mWebView.evaluateJavascript("onAppVideoCanceled()", s ->
                    Log.d(permissionCallback.imageData.activity.TAG, "[onCancel] onAppVideoCanceled result = " + s));
        }
    }
}
