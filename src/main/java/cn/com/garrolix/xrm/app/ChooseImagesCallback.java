/*
 * Asks for consent to the gallery function and then opens the PictureSelector gallery, once the
 * storage permission is granted. Only images can be picked, there is no camera entry, and at most
 * maxCount may be chosen. A non-empty pick goes to the activity's compressMultipleImages. A denied
 * permission, a declined consent, an empty pick and a cancel each end in onAppImageCanceled() on
 * the page, so the page never waits for an answer.
 */
package cn.com.garrolix.xrm.app;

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
 * Permission callback for choosing several gallery images. maxCount caps how many can be
 * picked.
 */
class ChooseImagesCallback implements PermissionUtils.FullCallback {
    final X5WebViewActivity.XrmImageData imageData;
    final int maxCount;

    ChooseImagesCallback(X5WebViewActivity.XrmImageData imageData, int maxCount) {
        this.imageData = imageData;
        this.maxCount = maxCount;
    }

    @Override
    public void onGranted(List<String> permissionsGranted) {
        // Privacy type 20 is the gallery function. The consent callback opens the gallery, and the
        // decline callback reports the cancel to the page.
        imageData.activity.showPrivacyDialog(20, () -> PictureSelector.create(imageData.activity)
                .openGallery(PictureMimeType.ofImage())
                .isCamera(false)
                .maxSelectNum(maxCount)
                .imageEngine(GlideEngine.createGlideEngine())
                .forResult(new ImagesResultListener(this)),
                () -> imageData.activity.mWebView.evaluateJavascript("onAppImageCanceled()", null));
    }

    @Override
    public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
        LogUtils.i(permissionsDenied);
        imageData.activity.mWebView.evaluateJavascript("onAppImageCanceled()", null);
        // The toast only appears for a permission denied forever, because the system will not ask
        // again and the user must grant it in the settings.
        if (!permissionsDeniedForever.isEmpty()) {
            ToastUtils.longToast(imageData.activity, imageData.activity.getResources().getString(R.string.storage_privilege));
        }
    }

    static class ImagesResultListener implements OnResultCallbackListener<LocalMedia> {
        /**
         * Kept so the listener can reach the activity through imageData when the picker answers.
         */
        final ChooseImagesCallback permissionCallback;

        ImagesResultListener(ChooseImagesCallback permissionCallback) {
            this.permissionCallback = permissionCallback;
        }

        @Override
        public void onResult(List<LocalMedia> result) {
            LogUtils.e(JsonUtils.toJSONString(result));
            // A null or empty result is treated like a cancel.
            if (result != null && !result.isEmpty()) {
                permissionCallback.imageData.activity.compressMultipleImages(result);
            } else {
                permissionCallback.imageData.activity.mWebView.evaluateJavascript("onAppImageCanceled()", null);

            }
        }

        @Override
        public void onCancel() {
            LogUtils.e("[onCancel]");
            permissionCallback.imageData.activity.mWebView.evaluateJavascript("onAppImageCanceled()", null);

        }
    }
}
