/*
 * Shows a first-run consent dialog whose HTML message links the user agreement and the privacy
 * policy. setLinkedText turns those links into spans that open NormalWebViewActivity with a
 * "privacy_url" extra, so the pages stay inside the app. Button clicks go only to the listener set
 * through setOnClickBottomListener, and a click before any listener is set does nothing. The
 * static helpers setLinkedText and fitWidth are package-level because DownloadDialog and
 * FuncPrivacyDialog use them too.
 */
package cn.com.garrolix.xrm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.app.NormalWebViewActivity;

/**
 * First-run consent to the user agreement and privacy policy. It cannot be cancelled: the user
 * must agree or decline, and the listener decides what each means (the caller dismisses it).
 */
public class PrivacyDialog extends Dialog {

    private static final String USER_AGREEMENT_URL = "https://www.vendor.example/useragreement_salesone.html";
    private static final String PRIVACY_POLICY_URL = "https://www.vendor.example/privacy_salesone.html";

    /**
     * The two anchors become the clickable links and <br/><br/> a blank line, but only once
     * Html.fromHtml in setLinkedText renders the text.
     */
    private static final String MESSAGE = "欢迎使用本应用！我们非常重视您的个人信息和隐私保护。"
            + "为了更好地保障您的权益，在使用前请您仔细阅读"
            + "<a href='" + USER_AGREEMENT_URL + "'>《用户服务协议》</a>和"
            + "<a href='" + PRIVACY_POLICY_URL + "'>《隐私政策》</a>，"
            + "了解我们收集、使用、存储个人信息的情况，以及您享有的相关权利。<br/><br/>"
            + "点击“同意”即表示您已阅读并同意上述条款，我们将开始为您提供服务（含消息推送）；"
            + "点击“不同意”将退出应用。";

    public interface OnClickBottomListener {
        void onPositiveClick();

        void onNegativeClick();
    }

    private OnClickBottomListener mOnClickBottomListener;

    public PrivacyDialog(Context context) {
        super(context);
        // The title feature has to be requested before setContentView, because Android refuses
        // window features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_privacy);
        // With both calls, neither back nor a touch outside closes the dialog, so only the two
        // buttons can end it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        ((TextView) findViewById(R.id.dialog_privacy_title)).setText(R.string.c1_privacy_title);
        setLinkedText(findViewById(R.id.dialog_privacy_message), MESSAGE);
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
        fitWidth(this);
    }

    /**
     * Returns this so the listener can be set and show() called in one chain; passing null makes
     * both buttons do nothing.
     */
    public PrivacyDialog setOnClickBottomListener(OnClickBottomListener listener) {
        mOnClickBottomListener = listener;
        return this;
    }

    /**
     * Shows html in textView with its links opening in NormalWebViewActivity, inside the app,
     * instead of a browser.
     */
    static void setLinkedText(TextView textView, String html) {
        final Context context = textView.getContext();
        // Copying into a SpannableStringBuilder makes the spans editable, so the URLSpans can be
        // swapped out.
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        // getSpans returns an array, so removing and adding spans inside the loop does not disturb
        // the iteration.
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            final String url = span.getURL();
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            // The URLSpan is removed first so a tap cannot reach it and open the link outside the
            // app.
            text.removeSpan(span);
            // The new span covers the same start..end range, so exactly the anchor text stays
            // clickable.
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(context, NormalWebViewActivity.class);
                    intent.putExtra("privacy_url", url);
                    context.startActivity(intent);
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(text);
        // Without LinkMovementMethod the spans are drawn, but taps never reach their onClick.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Makes the dialog 85% of the screen width.
     */
    static void fitWidth(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // For example, on a screen 1080 pixels wide the dialog becomes 918 pixels wide, since
            // 1080 × 0.85 = 918.
            lp.width = (int) (dialog.getContext().getResources().getDisplayMetrics().widthPixels * 0.85f);
            window.setAttributes(lp);
        }
    }
}
