/*
 * Second step of a password reset: takes the phone number and verification code from the launching
 * Intent, has the user type a new password twice, checks it locally, and sends it to the message
 * server. On success it opens ForgetPWStep3Activity and finishes. initViews wires two matching
 * input rows, each with a text field, delete button, show/hide toggle and underline; their text
 * watchers and focus listeners keep delete-button visibility and the OK button's look in step.
 * onClick dispatches by view id. clickOK runs the checks in order and only then calls
 * resetPassword, whose async callbacks close the shared waiting dialog.
 */
package cn.com.garrolix.xrm.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.com.garrolix.corelib.model.Bean_Response;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.webservice.ApiUtils;
import cn.com.garrolix.corelib.webservice.ServiceGenerator;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.app.Api;
import cn.com.garrolix.xrm.model.BooleanEntity;
import cn.com.garrolix.xrm.util.Utils;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgetPWStep2Activity extends LoginBaseActivity implements View.OnClickListener {
    /**
     * Intent extra keys for the caller to fill; if an extra is missing, the matching field stays
     * null and is still put into the request map.
     */
    public static final String FORGET_PW_NUMB = "forget_pw_phone_numb";
    public static final String FORGET_PW_CODE = "forget_pw_phone_code";
    private LinearLayout mBackLayout;
    private RelativeLayout mRootLayout;
    private EditText mPWEdt;
    private EditText mPW2Edt;
    private Button mOkBtn;
    private View pwView, pw2View;
    /**
     * Cached non-empty state of each field; each watcher updates its own flag before combining
     * both into the OK button's look.
     */
    private boolean mPWHasContent;
    private boolean mPW2HasContent;
    private RelativeLayout mPWDelLayout, mPW2DelLayout, mPWShowLayout, mPW2ShowLayout;
    private ImageView mPWShowImg, mPW2ShowImg;
    /**
     * Show flags for the two fields; false means masked, and onClick flips them.
     */
    private boolean mShowPW;
    private boolean mShowPW2;
    private String mPhoneNumb;
    private String mPhoneCode;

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
        return R.layout.forget_pw_step2;
    }

    @Override
    protected void initViews() {
        // Read once here; resetPassword later sends these values unchanged along with the new
        // password.
        mPhoneNumb = getIntent().getStringExtra(FORGET_PW_NUMB);
        mPhoneCode = getIntent().getStringExtra(FORGET_PW_CODE);

        mRootLayout = findViewById(R.id.msg_login_root);
        // Tapping the background hides the soft keyboard, and the null check covers a missing
        // input service.
        mRootLayout.setOnClickListener(v -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            }
        });

        mPWEdt = findViewById(R.id.password_edt);
        mPW2Edt = findViewById(R.id.confirm_password_edt);
        pwView = findViewById(R.id.view_phonenumb);
        pw2View = findViewById(R.id.view_phonecode);
        mPWDelLayout = findViewById(R.id.password_delete_layout);
        mPW2DelLayout = findViewById(R.id.confirm_delete_layout);

        mBackLayout = findViewById(R.id.back_layout);
        mPWShowLayout = findViewById(R.id.show_password_layout);
        mPW2ShowLayout = findViewById(R.id.confirm_show_password);
        mPWShowImg = findViewById(R.id.show_pw_img);
        mPW2ShowImg = findViewById(R.id.confirm_show_pw_img);
        mOkBtn = findViewById(R.id.btn_login);
        mOkBtn.setBackgroundResource(R.drawable.login_button_focused);

        mBackLayout.setOnClickListener(this);
        mOkBtn.setOnClickListener(this);
        mPWDelLayout.setOnClickListener(this);
        mPW2DelLayout.setOnClickListener(this);
        mPWShowLayout.setOnClickListener(this);
        mPW2ShowLayout.setOnClickListener(this);

        mPWEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The delete icon appears only while the field is both focused and non-empty, so
                // text set on an unfocused field leaves it hidden.
                if (mPWEdt.getText().toString().length() > 0 && mPWEdt.isFocused()) {
                    mPWDelLayout.setVisibility(View.VISIBLE);
                } else {
                    mPWDelLayout.setVisibility(View.GONE);
                }
                if (mPWEdt.getText().toString().length() <= 0) {
                    mPWHasContent = false;
                } else {
                    mPWHasContent = true;
                }
                // Both flags must be true, so text "a" in the first field and an empty second
                // field gives false.
                loginButtonChangeBackground(mPWHasContent && mPW2HasContent, mOkBtn);//判断按钮是否可用
            }
        });

        mPW2Edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (mPW2Edt.getText().toString().length() > 0 && mPW2Edt.isFocused()) {
                    mPW2DelLayout.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the icon's space in the layout, while the first field's icon
                    // uses GONE and collapses.
                    mPW2DelLayout.setVisibility(View.INVISIBLE);
                }
                if (mPW2Edt.getText().toString().length() <= 0) {
                    mPW2HasContent = false;
                } else {
                    mPW2HasContent = true;
                }
                loginButtonChangeBackground(mPW2HasContent && mPWHasContent, mOkBtn);//判断按钮是否可用
            }
        });

        // Complements the watcher: gaining focus colours the underline and shows delete if text
        // exists, and losing focus always hides delete and greys the underline.
        mPW2Edt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    pw2View.setBackgroundColor(Color.parseColor("#0059B3"));
                    if (mPW2Edt.getText().toString().length() > 0) {
                        mPW2DelLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    mPW2DelLayout.setVisibility(View.INVISIBLE);
                    pw2View.setBackgroundColor(Color.parseColor("#E8E8E8"));
                }
            }
        });
        mPWEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    pwView.setBackgroundColor(Color.parseColor("#0059B3"));
                    if (mPWEdt.getText().toString().length() > 0) {
                        mPWDelLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    mPWDelLayout.setVisibility(View.GONE);
                    pwView.setBackgroundColor(Color.parseColor("#E8E8E8"));
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.btn_login) {
            clickOK();
        } else if (viewId == R.id.back_layout) {
            onBackPressed();
        } else if (viewId == R.id.password_delete_layout) {
            // Clearing the text fires afterTextChanged, which hides the delete icon and resets
            // mPWHasContent.
            mPWEdt.setText(null);
        } else if (viewId == R.id.confirm_delete_layout) {
            mPW2Edt.setText(null);
        } else if (viewId == R.id.show_password_layout) {
            // Switching between the plain and password transformations, then setSelection moves
            // the cursor back to the end of the text.
            mShowPW = !mShowPW;
            if (mShowPW) {
                mPWShowImg.setImageResource(R.mipmap.open_eyes);
                mPWEdt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                mPWEdt.setSelection(mPWEdt.getText().length());
            } else {
                mPWShowImg.setImageResource(R.mipmap.close_eyes);
                mPWEdt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                mPWEdt.setSelection(mPWEdt.getText().length());
            }
        } else if (viewId == R.id.confirm_show_password) {
            mShowPW2 = !mShowPW2;
            if (mShowPW2) {
                mPW2ShowImg.setImageResource(R.mipmap.open_eyes);
                mPW2Edt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                mPW2Edt.setSelection(mPW2Edt.getText().length());
            } else {
                mPW2ShowImg.setImageResource(R.mipmap.close_eyes);
                mPW2Edt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                mPW2Edt.setSelection(mPW2Edt.getText().length());
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }


    private void clickOK() {
        try {
            // Hides the keyboard only when a focused view with a window token exists.
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }

            Editable etext = mPWEdt.getText();
            if (etext == null) {
                return;
            }
            Editable etext2 = mPW2Edt.getText();
            if (etext2 == null) {
                return;
            }
            // Spaces at both ends are dropped, and the trimmed text is what gets compared and
            // sent, so " Ab1!xy " becomes "Ab1!xy".
            String pw = etext.toString().trim();

            if (StringUtils.isNullOrEmpty(pw)) {
                toastShortCenter("请输入新密码");
                return;
            }
            String surePw = etext2.toString().trim();
            if (StringUtils.isNullOrEmpty(surePw)) {
                toastShortCenter("请输入确认密码");
                return;
            }
            // Checks run in order: empty, mismatch, length, strength, and the first failure shows
            // its toast and returns. For example, "Abc1!" in both fields passes the match check
            // but fails on length 5 < 6.
            if (!pw.equals(surePw)) {
                toastShortCenter("两次密码不一致");
                return;
            }
            if (pw.length() < 6) {
                toastShortCenter("密码至少6位");
                return;
            }
            if (!passwordRule(pw)) {
                toastShortCenter("密码需要包含英文大小写字母、数字、特殊字符");
                return;
            }
            // No request is made without connectivity; the trimmed password from the first field
            // goes to resetPassword.
            if (Utils.isConnected()) {
                mWaitingDialog.setTitle("提示");
                mOkBtn.setBackgroundResource(R.drawable.login_button_focused);
                resetPassword(pw);
            } else {
                toastShortCenter("请检查网络");
            }
        } catch (Exception ex) {
            processException(ex);
        }
    }

    /**
     * 重置密码
     */
    private void resetPassword(String surePw) {
        // The one waiting dialog is shown here and dismissed in both onResponse and onFailure.
        if (!mWaitingDialog.isShowing()) {
            mWaitingDialog.show();
        }
        mWaitingDialog.setMessage("正在设置中");

        // The base URL is switched before createService, so the Api instance built next targets
        // the message server.
        ServiceGenerator.changeApiBaseUrl(AppUtils.getMsgServerUrl(this));
        Api apiservice = ServiceGenerator.createService(Api.class);
        Map<String, Object> params = new HashMap<>();
        params.put("phoneNumber", mPhoneNumb);
        params.put("code", mPhoneCode);
        params.put("password", surePw);
        params.put("timestamp", System.currentTimeMillis());
        // The signature is computed over the four entries already in the map, so it must come
        // after them.
        params.put("signature", ApiUtils.signMD5(params));
        params.remove("sign");

        Call<Bean_Response<BooleanEntity>> call = apiservice.resetPassword(params);
        // Enqueued asynchronously, so clickOK returns before the server answers.
        call.enqueue(new Callback<Bean_Response<BooleanEntity>>() {
            @Override
            public void onResponse(Call<Bean_Response<BooleanEntity>> call, Response<Bean_Response<BooleanEntity>> response) {
                if (mWaitingDialog.isShowing()) {
                    mWaitingDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    Bean_Response<BooleanEntity> bean = response.body();
                    // Success needs both an HTTP 2xx response and errorCode 0 in the body;
                    // otherwise the server message is shown, or the HTTP code if the body is null.
                    if (bean != null && bean.getErrorCode() == 0) {
                        toastLongCenter("新密码设置成功");
                        Intent intent = new Intent(ForgetPWStep2Activity.this, ForgetPWStep3Activity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        toastLongCenter(bean != null ? bean.getMessage() : response.code() + "");
                    }
                } else {
                    Log.d(TAG, "response code:" + response.code());
                    toastLongCenter(response.code() + "");
                }

            }

            @Override
            public void onFailure(Call<Bean_Response<BooleanEntity>> call, Throwable t) {
                if (mWaitingDialog.isShowing()) {
                    mWaitingDialog.dismiss();
                }
                // Reached on network or conversion errors; the throwable's message is shown as a
                // toast.
                Log.d(TAG, "onFailure:" + call.request().url() + "\n msg:" + t.getMessage());
                toastShortCenter(t.getMessage());
            }
        });
    }

    /**
     * 密码强度校验
     */
    public static boolean passwordRule(String password) {
        // Each lookahead requires at least one uppercase letter, lowercase letter, digit and \W
        // character. Because \W excludes underscore, "Abcde1!" passes and "Abcde1_" fails.
        return password.matches("(?=.*[A-Z])(?=.*[a-z])(?=.*[0-9])(?=.*\\W).*");
    }
}
