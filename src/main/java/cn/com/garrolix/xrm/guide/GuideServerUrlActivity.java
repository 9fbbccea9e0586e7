package cn.com.garrolix.xrm.guide;

import android.content.Intent;

import cn.com.garrolix.xrm.login.LoginPWActivity;
import cn.com.garrolix.xrm.setting.ChangeServerUrlActivity;

/**
 * 引导页：首次启动时设置服务器地址。It is the server-URL screen; WelcomeActivity finishes itself
 * when it opens this one, so leaving the guide goes on to the login screen.
 */
public class GuideServerUrlActivity extends ChangeServerUrlActivity {

    @Override
    public void finish() {
        startActivity(new Intent(this, LoginPWActivity.class));
        super.finish();
    }
}
