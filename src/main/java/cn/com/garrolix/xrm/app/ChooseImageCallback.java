/*
 * Lets a web page pick an image from the device gallery once runtime permissions are settled.
 * After a grant, the activity's privacy dialog is shown first. Accepting it opens the gallery
 * picker, whose result goes to ImageResultListener, and declining it calls onAppImageCanceled() in
 * the page. Both classes reach the activity and its web view through the shared XrmImageData
 * holder.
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

class ChooseImageCallback implements PermissionUtils.FullCallback {
    /**
     * Holder through which every callback here reaches the activity; it is set once at
     * construction.
     */
    final X5WebViewActivity.XrmImageData imageData;

    ChooseImageCallback(X5WebViewActivity.XrmImageData imageData) {
        this.imageData = imageData;
    }

    @Override
    public void onGranted(List<String> permissionsGranted) {
        // The first lambda runs when the privacy dialog is accepted, the second when it is
        // declined. The gallery shows images only, with no camera entry, and loads thumbnails
        // through Glide. The listener keeps a reference back to this callback so it can reach the
        // activity.
        imageData.activity.showPrivacyDialog(20, () -> PictureSelector.create(imageData.activity)
                .openGallery(PictureMimeType.ofImage())
                .isCamera(false)
                .selectionMode(1)
                .imageEngine(GlideEngine.createGlideEngine())
                .forResult(new ImageResultListener(this)),
                () -> imageData.activity.mWebView.evaluateJavascript("onAppImageCanceled()", null));

    }

    @Override
    public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
        LogUtils.i(permissionsDenied);
        // Any denial, temporary or permanent, cancels on the page side; the JavaScript result is
        // discarded because no callback is given.
        imageData.activity.mWebView.evaluateJavascript("onAppImageCanceled()", null);

        // Only a permanent denial adds the storage hint, since the system will not prompt again.
        if (!permissionsDeniedForever.isEmpty()) {
            ToastUtils.longToast(imageData.activity, imageData.activity.getResources().getString(R.string.storage_privilege));
        }
    }

    static class ImageResultListener implements OnResultCallbackListener<LocalMedia> {
        final ChooseImageCallback permissionCallback;

        ImageResultListener(ChooseImageCallback permissionCallback) {
            this.permissionCallback = permissionCallback;
        }

        @Override
        public void onResult(List<LocalMedia> result) {
            LogUtils.e(JsonUtils.toJSONString(result));
            // A null or empty list counts as a cancel, so the page is told in the same way as in
            // onCancel.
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
