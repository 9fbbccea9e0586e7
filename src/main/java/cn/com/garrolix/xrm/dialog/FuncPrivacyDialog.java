package cn.com.garrolix.xrm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Window;
import android.widget.TextView;

import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.model.PrivacyEntity;

/**
 * Consent asked before a function that handles personal data (camera, album, video) is used for
 * the first time. The entity's cdnUrl, when given, is the function's privacy statement and opens
 * inside the app. Agreeing or declining goes to the listener; the caller dismisses the dialog.
 */
public class FuncPrivacyDialog extends Dialog {

    public interface OnClickBottomListener {
        void onPositiveClick();

        void onNegativeClick();
    }

    private OnClickBottomListener mOnClickBottomListener;

    public FuncPrivacyDialog(Context context, PrivacyEntity entity) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_privacy);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        ((TextView) findViewById(R.id.dialog_privacy_title)).setText(R.string.c1_func_privacy_title);
        String statement = TextUtils.isEmpty(entity.cdnUrl)
                ? "《隐私说明》"
                : "<a href='" + entity.cdnUrl + "'>《隐私说明》</a>";
        PrivacyDialog.setLinkedText(findViewById(R.id.dialog_privacy_message),
                "使用该功能需要访问您的相机、相册或存储等权限，并处理相关的个人信息。"
                        + "请您阅读" + statement + "，同意后方可使用该功能。");
        findViewById(R.id.dialog_privacy_positive).setOnClickListener(v -> {
            if (mOnClickBottomListener != null) {
                mOnClickBottomListener.onPositiveClick();
            }
        });
        findViewById(R.id.dialog_privacy_negative).setOnClickListener(v -> {
            if (mOnClickBottomListener != null) {
                mOnClickBottomListener.onNegativeClick();
            }
        });
        PrivacyDialog.fitWidth(this);
    }

    public FuncPrivacyDialog setOnClickBottomListener(OnClickBottomListener listener) {
        mOnClickBottomListener = listener;
        return this;
    }
}
