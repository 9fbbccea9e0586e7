/*
 * Developer screen with four items. One row opens the server address screen, and a checkbox
 * toggles the stored HTML debuggable flag. A label shows whether the current user is registered
 * for JPush. A close row finishes with RESULT_OK and EXTRA_DEVELOP_STATUS set to 0.
 */
package cn.com.garrolix.xrm.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.user.SystemUserModel;

public class DeveloperActivity extends BaseActivity{

    /**
     * Key of the integer extra that finishWithResult puts in the result Intent.
     */
    public static final String EXTRA_DEVELOP_STATUS = "extra.develop.status";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            this.setContentView();
        } catch (Exception ex) {
            processException(ex);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_develop;
    }

    @Override
    protected void initViews() {
        RelativeLayout serverUrl = findViewById(R.id.layout_server);
        RelativeLayout closeDevelop = findViewById(R.id.layout_close_develop);
        initHtmlDebug();
        serverUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Started with startActivity, not for a result, so the SMS-login answer that
                // ChangeServerUrlActivity sets as its result is not received here.
                gotoChangeServerUrlActivity();
            }
        });
        closeDevelop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithResult();
            }
        });

        initJPushRegistered();
    }

    private void gotoChangeServerUrlActivity(){
        Intent intent = new Intent(this,ChangeServerUrlActivity.class);
        startActivity(intent);
    }

    private void initHtmlDebug(){
        CheckBox htmlDebug = findViewById(R.id.chk_html5_debuggable);
        htmlDebug.setChecked(AppUtils.isHtmlDebuggable(this));
        htmlDebug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click stores the box's new checked state. The box is first set from the
                // stored value, so it opens in step with it.
                AppUtils.setHtmlDebuggable(DeveloperActivity.this, ((CheckBox)view).isChecked());
            }
        });
    }

    private void initJPushRegistered(){
        TextView jpushRegistered = findViewById(R.id.chk_jpush_registed);
        // Looks up the registration by the current user's id and shows it as registered or
        // unregistered text.
        jpushRegistered.setText(SystemUserModel.isJPushRegistered(CurrentUser.getInstance().getId()) ? "已注册" : "未注册");
    }
    private void finishWithResult(){
        Intent intent = new Intent();
        intent.putExtra(EXTRA_DEVELOP_STATUS, 0);
        setResult(RESULT_OK, intent);
        finish();
    }
}
