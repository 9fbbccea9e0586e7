/*
 * Entry activity opened from a system push notification. It takes the push payload from the
 * launching intent and forwards it to WelcomeActivity under the extra "JMessageExtra", then
 * finishes itself.
 */
package cn.com.garrolix.xrm.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.util.StatusBarUtils;

import com.blankj.utilcode.util.LogUtils;

/**
 * 通过点击系统推送启动APP
 */
public class OpenClickActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The status bar is set to white before super.onCreate runs.
        StatusBarUtils.setStatusBarColor(this, Color.parseColor("#FFFFFF"), true);
        StatusBarUtils.setStatusBarTextColor(this, true);
        super.onCreate(savedInstanceState);
        setContentView();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_welcome;
    }

    @Override
    protected void initViews() {
        LogUtils.d("OpenClickActivity: huawei:" + getIntent().getData() + ";other:" + getIntent().getExtras());
        Intent intent = new Intent(OpenClickActivity.this, WelcomeActivity.class);
        String jMsgExtras = null;

        // 华为手机
        if (getIntent().getData() != null) {
            // The data URI, turned into a string, is taken first as the payload.
            jMsgExtras = getIntent().getData().toString();
            LogUtils.d("Huawei JMessageExtra:" + jMsgExtras);
        }

        // The "JMessageExtra" extra is used only when there is no data URI or its string is empty.
        if (TextUtils.isEmpty(jMsgExtras) && getIntent().getExtras() != null) {
            jMsgExtras = getIntent().getExtras().getString("JMessageExtra");
            LogUtils.d("Other JMessageExtra:" + jMsgExtras);
        }

        // The payload may be null when neither source has one; WelcomeActivity is started either
        // way.
        intent.putExtra("JMessageExtra", jMsgExtras);
        startActivity(intent);
        // Finishing here keeps this screen out of the back stack once WelcomeActivity opens.
        finish();
    }
}
