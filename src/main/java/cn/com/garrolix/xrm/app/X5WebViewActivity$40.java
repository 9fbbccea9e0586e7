package cn.com.garrolix.xrm.app;

import cn.com.garrolix.xrm.dialog.FuncPrivacyDialog;
import cn.com.garrolix.xrm.model.PrivacyEntity;

/**
 * Button handler for the privacy dialog. It keeps the arguments needed to go on to the function
 * page once the user agrees.
 */
class X5WebViewActivity$40 implements FuncPrivacyDialog.OnClickBottomListener {
    final X5WebViewActivity activity;

    final PrivacyEntity finalEntity;

    final X5WebViewActivity.PrivacyCancelCallback cancelCallback;

    final X5WebViewActivity.PrivacyCallback callback;

    final int type;

    X5WebViewActivity$40(X5WebViewActivity activity, int type, PrivacyEntity finalEntity,
            X5WebViewActivity.PrivacyCallback callback, X5WebViewActivity.PrivacyCancelCallback cancelCallback) {
        this.activity = activity;
        this.type = type;
        this.finalEntity = finalEntity;
        this.callback = callback;
        this.cancelCallback = cancelCallback;
    }

    @Override
    public void onPositiveClick() {
        activity.privacyDialog.dismiss();
        activity.gotoFunctionPage(type, finalEntity, true, callback);
    }

    @Override
    public void onNegtiveClick() {
        activity.privacyDialog.dismiss();
        // A null cancel callback means declining only closes the dialog.
        if (cancelCallback != null) {
            cancelCallback.onCancelCallback();
        }
    }
}
