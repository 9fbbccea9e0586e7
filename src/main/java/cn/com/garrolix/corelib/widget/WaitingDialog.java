package cn.com.garrolix.corelib.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinner with a message, shown while a request runs.
 */
public class WaitingDialog extends ProgressDialog {

    public WaitingDialog(Context context) {
        super(context);
        setIndeterminate(true);
    }

    public WaitingDialog(Context context, String title, String message) {
        this(context);
        setTitle(title);
        setMessage(message);
    }
}
