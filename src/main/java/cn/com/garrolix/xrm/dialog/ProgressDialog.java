package cn.com.garrolix.xrm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import cn.com.garrolix.xrm.R;

/**
 * A spinner with a message, shown while a long operation (such as opening a printer port) runs.
 * It cannot be cancelled by the user; the caller dismisses it.
 */
public class ProgressDialog extends Dialog {

    private final TextView mMessageText;

    public ProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        mMessageText = findViewById(R.id.dialog_progress_message);
    }

    /**
     * Shows the dialog with message, or only changes the message when it is already showing.
     */
    public void show(String message) {
        mMessageText.setText(message);
        if (!isShowing()) {
            show();
        }
    }
}
