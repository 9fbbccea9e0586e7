/*
 * Lets a web page capture a photo with the camera once runtime permissions are settled. After a
 * grant, the activity's privacy dialog must be accepted. The device model then decides between the
 * activity's own photo path and the library camera, whose result goes to PhotoResultListener.
 * Declining the dialog, denying permissions or cancelling the camera calls onAppImageCanceled() in
 * the page. Both classes reach the activity through the shared XrmImageData holder.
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

import java.io.File;
import java.util.List;

class TakePhotoCallback implements PermissionUtils.FullCallback {
    final X5WebViewActivity.XrmImageData imageData;

    TakePhotoCallback(X5WebViewActivity.XrmImageData imageData) {
        this.imageData = imageData;
    }

    @Override
    public void onGranted(List<String> permissionsGranted) {
        imageData.activity.showPrivacyDialog(23, () -> {
            // These device models take photos through the app's own camera path
            boolean specialMode = "mi9,m2004j7ac".contains(Build.MODEL == null ? "normal" : Build.MODEL.toLowerCase().replaceAll(" ", ""));
            Log.d(imageData.activity.TAG, "takeVueVideo specialMode:" + specialMode);
            if (specialMode) {
                imageData.activity.takeVuePhoto("800", "100");
            } else {
                // Opens the library camera for images only. Its result is handled by
                // PhotoResultListener, which holds this callback to reach the activity.
                PictureSelector.create(imageData.activity)
                        .openCamera(PictureMimeType.ofImage())
                        .imageEngine(GlideEngine.createGlideEngine())
                        .forResult(new PhotoResultListener(this));
            }
        }, () -> imageData.activity.mWebView.evaluateJavascript("onAppImageCanceled()", null));
    }

    @Override
    public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
        LogUtils.i(permissionsDenied);
        imageData.activity.mWebView.evaluateJavascript("onAppImageCanceled()", null);
        // A permanent denial shows both the storage and the camera hint, without checking which
        // permission was refused.
        if (!permissionsDeniedForever.isEmpty()) {
            ToastUtils.longToast(imageData.activity, imageData.activity.getResources().getString(R.string.storage_privilege));
            ToastUtils.longToast(imageData.activity, imageData.activity.getResources().getString(R.string.camera_privilege));

        }
    }

    static class PhotoResultListener implements OnResultCallbackListener<LocalMedia> {
        final TakePhotoCallback permissionCallback;

        PhotoResultListener(TakePhotoCallback permissionCallback) {
            this.permissionCallback = permissionCallback;
        }

        @Override
        public void onResult(List<LocalMedia> result) {
            LogUtils.d(JsonUtils.toJSONString(result));
            // Only the first item is used: its real path is wrapped in a File and handed to the
            // activity's single-image handling.
            permissionCallback.imageData.activity.dealwithSingleImage(new File(result.get(0).getRealPath()));

        }

        @Override
        public void onCancel() {
            LogUtils.e("[onCancel]");
            // Same cancel call as a declined privacy dialog or a permission denial, so the page
            // cannot tell these cases apart.
            permissionCallback.imageData.activity.mWebView.evaluateJavascript("onAppImageCanceled()", null);
        }


    }
}
