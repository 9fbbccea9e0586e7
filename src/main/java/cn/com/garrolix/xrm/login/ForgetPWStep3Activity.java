/*
 * Final reset step with one button: both the button and system back open LoginPWActivity and
 * finish this screen.
 */
package cn.com.garrolix.xrm.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.com.garrolix.xrm.R;

public class ForgetPWStep3Activity extends LoginBaseActivity implements View.OnClickListener {
    private Button mBackBt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView();
        } catch (Exception ex) {
            processException(ex);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.forget_pw_step3;
    }

    @Override
    protected void initViews() {
        mBackBt = findViewById(R.id.back_login_bt);
        mBackBt.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.back_login_bt) {
            clickOK();
        }

    }

    /**
     * Back opens the login screen, like the button, and this screen finishes.
     */
    @Override
    public void onBackPressed() {
        clickOK();
    }

    /**
     * Finishing removes this screen from the back stack, so back from the login screen does not
     * return here.
     */
    private void clickOK() {
        Intent intent = new Intent(this, LoginPWActivity.class);
        startActivity(intent);
        finish();
    }
}
