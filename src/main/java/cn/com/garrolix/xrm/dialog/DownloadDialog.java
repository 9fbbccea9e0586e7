package cn.com.garrolix.xrm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.garrolix.xrm.R;

/**
 * Shows the progress (0 to 100) of a file download. The user cannot close it, since the file opens
 * when the download ends; the download's listener dismisses it then, or on an error.
 */
public class DownloadDialog extends Dialog {

    private final ProgressBar mProgressBar;
    private final TextView mPercentText;

    public DownloadDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_download);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        mProgressBar = findViewById(R.id.dialog_download_progress);
        mPercentText = findViewById(R.id.dialog_download_percent);
        setProgress(0);
        PrivacyDialog.fitWidth(this);
    }

    /**
     * progress is a percentage; values outside 0..100 are clamped.
     */
    public void setProgress(int progress) {
        progress = Math.max(0, Math.min(100, progress));
        mProgressBar.setProgress(progress);
        mPercentText.setText(getContext().getString(R.string.c1_download_percent, progress));
    }
}
