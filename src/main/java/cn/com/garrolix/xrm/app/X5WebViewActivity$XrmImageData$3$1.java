package cn.com.garrolix.xrm.app;

import cn.com.garrolix.corelib.utils.JsonUtils;

import com.blankj.utilcode.util.LogUtils;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.io.File;
import java.util.List;

/**
 * Result handler for a single camera photo.
 */
class X5WebViewActivity$XrmImageData$3$1 implements OnResultCallbackListener<LocalMedia> {
    final X5WebViewActivity$XrmImageData$3 permissionCallback;

    X5WebViewActivity$XrmImageData$3$1(X5WebViewActivity$XrmImageData$3 permissionCallback) {
        this.permissionCallback = permissionCallback;
    }

    @Override
    public void onResult(List<LocalMedia> result) {
        LogUtils.d(JsonUtils.toJSONString(result));
        // Only the first entry is used. Its real path is wrapped as a File for single-image
        // handling.
        permissionCallback.imageData.activity.dealwithSingleImage(new File(result.get(0).getRealPath()));

    }

    @Override
    public void onCancel() {
        // A cancelled capture is reported to the page with onAppImageCanceled().
        LogUtils.e("[onCancel]");
        permissionCallback.imageData.activity.mWebView.evaluateJavascript("onAppImageCanceled()", null);
    }


}
