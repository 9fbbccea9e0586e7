/*
 * Helpers for the login screens: a mainland mobile-number check, and rewriting links in agreement
 * text so that a tap opens NormalWebViewActivity with the link's URL instead of leaving the app.
 */
package cn.com.garrolix.xrm.login;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import cn.com.garrolix.xrm.app.NormalWebViewActivity;

/**
 * 登录页面工具
 */
public class LoginUtils {

    /**
     * 是否是大陆手机号码：11位，1开头，第二位3-9。
     */
    public static boolean isMobileNumb(String numb) {
        // matches() needs the whole string to fit. "13912345678" passes, "12912345678" fails on
        // the second digit, and a 10- or 12-digit string fails on length. A null numb throws, so
        // callers pass trimmed, non-null text.
        return numb.matches("1[3-9]\\d{9}");
    }

    /**
     * 协议文字中的链接不交给浏览器，而是在 NormalWebViewActivity 里打开（extra privacy_url）。
     */
    public static void interceptHyperLink(final Context context, TextView textView) {
        // Set even when the text has no spans, so that clickable spans respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence text = textView.getText();
        if (!(text instanceof Spanned)) {
            return;
        }
        URLSpan[] urlSpans = ((Spanned) text).getSpans(0, text.length(), URLSpan.class);
        // The builder copies the text together with its spans, so each URLSpan found above can be
        // located in it, removed, and replaced by a ClickableSpan over the same range with the
        // same flags.
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        for (final URLSpan urlSpan : urlSpans) {
            int start = builder.getSpanStart(urlSpan);
            int end = builder.getSpanEnd(urlSpan);
            int flags = builder.getSpanFlags(urlSpan);
            builder.removeSpan(urlSpan);
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(context, NormalWebViewActivity.class);
                    intent.putExtra("privacy_url", urlSpan.getURL());
                    context.startActivity(intent);
                }
            }, start, end, flags);
        }
        textView.setText(builder);
    }
}
