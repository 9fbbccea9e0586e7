package cn.com.garrolix.xrm.app;

import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.glide.GlideEngine;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;

import java.util.List;

/**
 * Permission callback for choosing several gallery images. finalChooseCount caps how many can be
 * picked.
 */
class X5WebViewActivity$XrmImageData$4 implements PermissionUtils.FullCallback {
    final X5WebViewActivity.XrmImageData imageData;
    final int finalChooseCount;

    X5WebViewActivity$XrmImageData$4(X5WebViewActivity.XrmImageData imageData, int finalChooseCount) {
        this.imageData = imageData;
        this.finalChooseCount = finalChooseCount;
    }

    @Override
    public void onGranted(List<String> permissionsGranted) {
        // Accepting the privacy dialog opens the gallery with the camera entry hidden. Declining
        // reports onAppImageCanceled() to the page.
        imageData.activity.showPrivacyDialog(20, () -> PictureSelector.create(imageData.activity)
                .openGallery(PictureMimeType.ofImage())
                .isCamera(false)
                .maxSelectNum(finalChooseCount)
                .imageEngine(GlideEngine.createGlideEngine())
                .forResult(new X5WebViewActivity$XrmImageData$4$1(this)),
                () -> imageData.activity.mWebView.evaluateJavascript("onAppImageCanceled()", null));
    }

    @Override
    public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
        LogUtils.i(permissionsDenied);
        // Every denial cancels on the page side. The storage hint appears only for permanent
        // denials.
        imageData.activity.mWebView.evaluateJavascript("onAppImageCanceled()", null);
        if (!permissionsDeniedForever.isEmpty()) {
            ToastUtils.longToast(imageData.activity, imageData.activity.getResources().getString(R.string.storage_privilege));
        }
    }
}
