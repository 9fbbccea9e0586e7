package cn.com.garrolix.xrm.app;

import cn.com.garrolix.corelib.utils.JsonUtils;

import com.blankj.utilcode.util.LogUtils;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.util.List;

/**
 * Result handler for a single-mode gallery pick. The result still arrives as a list.
 */
class X5WebViewActivity$XrmImageData$5$1 implements OnResultCallbackListener<LocalMedia> {
    final X5WebViewActivity$XrmImageData$5 permissionCallback;

    X5WebViewActivity$XrmImageData$5$1(X5WebViewActivity$XrmImageData$5 permissionCallback) {
        this.permissionCallback = permissionCallback;
    }

    @Override
    public void onResult(List<LocalMedia> result) {
        LogUtils.e(JsonUtils.toJSONString(result));
        // A null or empty result is reported as onAppImageCanceled() instead of being compressed.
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
