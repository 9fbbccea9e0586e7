/*
 * Shows the page named by the "privacy_url" intent extra in a WebView whose default WebViewClient
 * keeps navigation inside the view.
 */
package cn.com.garrolix.xrm.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.com.garrolix.xrm.R;

public class NormalWebViewActivity extends Activity {

    private WebView mWebView;
    private String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal_webview);
        mWebView = findViewById(R.id.normal_webview);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new WebViewClient());
        initValue();
    }

    private void initValue() {
        Intent intent = getIntent();
        // The address is read once, during onCreate.
        mUrl = intent.getStringExtra("privacy_url");
        mWebView.loadUrl(mUrl);
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the WebView's page history; only when no earlier page remains
        // does the activity close.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return;
        }
        super.onBackPressed();
    }
}
