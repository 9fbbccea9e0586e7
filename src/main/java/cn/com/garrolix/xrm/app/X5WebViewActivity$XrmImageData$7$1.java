package cn.com.garrolix.xrm.app;

import android.util.Log;

import cn.com.garrolix.corelib.utils.JsonUtils;

import com.blankj.utilcode.util.LogUtils;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.util.List;

/**
 * Result handler for a recorded video.
 */
class X5WebViewActivity$XrmImageData$7$1 implements OnResultCallbackListener<LocalMedia> {
    final X5WebViewActivity$XrmImageData$7 permissionCallback;

    X5WebViewActivity$XrmImageData$7$1(X5WebViewActivity$XrmImageData$7 permissionCallback) {
        this.permissionCallback = permissionCallback;
    }

    @Override
    public void onResult(List<LocalMedia> result) {
        LogUtils.e(JsonUtils.toJSONString(result));
        // The whole result list goes on to upload handling, with the flag passed as true.
        permissionCallback.imageData.handleMediaForUploading(result, true);
    }

    @Override
    public void onCancel() {
        // Cancelling reports onAppVideoCanceled(), not the image cancel, and logs what the script
        // returns.
        permissionCallback.imageData.activity.mWebView.evaluateJavascript("onAppVideoCanceled()", s ->
                Log.d(permissionCallback.imageData.activity.TAG, "[onCancel] onAppVideoCanceled result = " + s));
    }
}
