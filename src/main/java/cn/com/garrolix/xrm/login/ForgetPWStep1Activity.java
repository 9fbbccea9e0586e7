/*
 * Lets a user who forgot the password request a reset code for a phone number and check it with
 * the SMS server before going to step 2. Text watchers and focus listeners keep two flags and the
 * clear buttons in step, and the next button's look follows whether both fields hold text. Tapping
 * next hides the keyboard and checks the number, the code and the network, then posts a signed
 * request. Only a successful answer starts ForgetPWStep2Activity with the number and code, and
 * this screen stays underneath. The waiting dialog, toasts and code-sending call come from
 * LoginBaseActivity.
 */
package cn.com.garrolix.xrm.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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

/**
 * 忘记密码第一步：手机号码和重置密码验证码。The code is sent with type 1 (SendRestCodeMessage) and
 * checked with VerifyRestCode; a valid code opens step 2 with the number and the code.
 */
public class ForgetPWStep1Activity extends LoginBaseActivity implements View.OnClickListener {
    private EditText mPhoneNumbEdt;
    private EditText mPhoneCodeEdt;
    private RelativeLayout mPhoneNumbDelLayout;
    private RelativeLayout mPhoneCodeDelLayout;
    /**
     * Underlines beneath the two fields, recoloured when focus changes.
     */
    private View phoneNumbView, phoneCodeView;
    private Button mNextBtn;
    /**
     * Set by the text watchers; the next button gets its active look only when both are true.
     */
    private boolean mPhoneNumbHasContent, mPhoneCodeHasContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception while building the layout goes to the base class's processException
        // instead of escaping onCreate.
        try {
            setContentView();
        } catch (Exception ex) {
            processException(ex);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.forget_pw_step1;
    }

    @Override
    protected void initViews() {
        // Tapping empty space on the root layout hides the soft keyboard; the null check covers a
        // missing input service.
        findViewById(R.id.msg_login_root).setOnClickListener(v -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            }
        });
        mPhoneNumbEdt = findViewById(R.id.edt_phonenumb);
        mPhoneCodeEdt = findViewById(R.id.edt_phone_code);
        phoneNumbView = findViewById(R.id.view_phonenumb);
        phoneCodeView = findViewById(R.id.view_phonecode);
        mPhoneNumbDelLayout = findViewById(R.id.phonenumb_delete_layout);
        mPhoneCodeDelLayout = findViewById(R.id.phonecode_delete_layout);
        mGetMsgCodeTV = findViewById(R.id.msg_code_tv);
        mNextBtn = findViewById(R.id.btn_login);
        // Both fields start empty, so the button starts with its inactive look.
        loginButtonChangeBackground(false, mNextBtn);

        findViewById(R.id.back_layout).setOnClickListener(this);
        mNextBtn.setOnClickListener(this);
        mGetMsgCodeTV.setOnClickListener(this);
        mPhoneNumbDelLayout.setOnClickListener(this);
        mPhoneCodeDelLayout.setOnClickListener(this);

        mPhoneNumbEdt.addTextChangedListener(new SimpleWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Example: with a number typed and the code field empty, the flags are true and
                // false, so the button keeps its inactive look until a code is typed.
                mPhoneNumbHasContent = mPhoneNumbEdt.length() > 0;
                // The clear button shows only when the field has both text and focus. Here it
                // collapses to GONE, while the code's clear button below keeps its space with
                // INVISIBLE.
                mPhoneNumbDelLayout.setVisibility(mPhoneNumbHasContent && mPhoneNumbEdt.isFocused() ? View.VISIBLE : View.GONE);
                loginButtonChangeBackground(mPhoneNumbHasContent && mPhoneCodeHasContent, mNextBtn);
            }
        });
        mPhoneCodeEdt.addTextChangedListener(new SimpleWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                mPhoneCodeHasContent = mPhoneCodeEdt.length() > 0;
                mPhoneCodeDelLayout.setVisibility(mPhoneCodeHasContent && mPhoneCodeEdt.isFocused() ? View.VISIBLE : View.INVISIBLE);
                loginButtonChangeBackground(mPhoneNumbHasContent && mPhoneCodeHasContent, mNextBtn);
            }
        });
        // Focus changes recolour the underline and re-evaluate the clear button, because the
        // watcher runs only on text edits.
        mPhoneNumbEdt.setOnFocusChangeListener((v, hasFocus) -> {
            phoneNumbView.setBackgroundColor(Color.parseColor(hasFocus ? "#0059B3" : "#E8E8E8"));
            mPhoneNumbDelLayout.setVisibility(hasFocus && mPhoneNumbEdt.length() > 0 ? View.VISIBLE : View.GONE);
        });
        mPhoneCodeEdt.setOnFocusChangeListener((v, hasFocus) -> {
            phoneCodeView.setBackgroundColor(Color.parseColor(hasFocus ? "#0059B3" : "#E8E8E8"));
            mPhoneCodeDelLayout.setVisibility(hasFocus && mPhoneCodeEdt.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        });
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id: the back area, the next button, the two clear buttons and the
        // send-code text.
        int viewId = view.getId();
        if (viewId == R.id.btn_login) {
            clickNext();
        } else if (viewId == R.id.back_layout) {
            onBackPressed();
        } else if (viewId == R.id.phonenumb_delete_layout) {
            // Clearing the text fires the watcher, which hides the clear button and resets the
            // button look.
            mPhoneNumbEdt.setText(null);
        } else if (viewId == R.id.phonecode_delete_layout) {
            mPhoneCodeEdt.setText(null);
        } else if (viewId == R.id.msg_code_tv) {
            String phoneNumb = mPhoneNumbEdt.getText().toString().trim();
            // A code is requested only for a number that passes checkPhoneNumb; type 1 goes to the
            // base class's getPhoneCode.
            if (checkPhoneNumb(phoneNumb)) {
                // 1：重置密码验证码
                getPhoneCode(phoneNumb, 1);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back simply closes this screen, with no confirmation.
        finish();
    }

    /**
     * Empty is checked before the pattern, so the user gets the hint text rather than the format
     * message. Input built with getText().toString().trim() is never null, which isMobileNumb
     * needs.
     */
    private boolean checkPhoneNumb(String phoneNumb) {
        if (StringUtils.isNullOrEmpty(phoneNumb)) {
            toastShortCenter(getString(R.string.phone_number_hint));
            return false;
        }
        if (!LoginUtils.isMobileNumb(phoneNumb)) {
            toastShortCenter("请输入正确的手机号码");
            return false;
        }
        return true;
    }

    /**
     * Runs its checks in order and stops at the first failure: keyboard hidden, number valid, code
     * non-empty, network up. The button look is not consulted, so these checks apply even when the
     * button is tapped with empty fields.
     */
    private void clickNext() {
        // Hiding the keyboard needs the focused view's token; with no focused view this step is
        // skipped.
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        String phoneNumb = mPhoneNumbEdt.getText().toString().trim();
        if (!checkPhoneNumb(phoneNumb)) {
            return;
        }
        String phoneCode = mPhoneCodeEdt.getText().toString().trim();
        if (StringUtils.isNullOrEmpty(phoneCode)) {
            toastShortCenter(getString(R.string.verify_code_hint));
            return;
        }
        if (Utils.isConnected()) {
            verifyRestCode(phoneNumb, phoneCode);
        } else {
            toastShortCenter("请检查网络");
        }
    }

    /**
     * 校验重置密码验证码
     */
    private void verifyRestCode(final String phoneNumb, final String phoneCode) {
        // The shared waiting dialog is reused, and show() is called only when it isn't already up.
        mWaitingDialog.setTitle("提示");
        mWaitingDialog.setMessage("正在验证...");
        if (!mWaitingDialog.isShowing()) {
            mWaitingDialog.show();
        }
        // The base URL is switched to the message server address before the Api is created, so
        // this call goes to that server.
        ServiceGenerator.changeApiBaseUrl(AppUtils.getMsgServerUrl(this));
        Api api = ServiceGenerator.createService(Api.class);
        Map<String, Object> params = new HashMap<>();
        params.put("phoneNumber", phoneNumb);
        params.put("code", phoneCode);
        // The timestamp is added before signing, so the signature covers phoneNumber, code and
        // timestamp.
        params.put("timestamp", System.currentTimeMillis());
        params.put("signature", ApiUtils.signMD5(params));
        params.remove("sign");
        // The call runs asynchronously. Retrofit on Android delivers these callbacks on the main
        // thread, so the dialog and toasts are touched directly.
        api.checkPhoneCode(params).enqueue(new Callback<Bean_Response<BooleanEntity>>() {
            @Override
            public void onResponse(Call<Bean_Response<BooleanEntity>> call, Response<Bean_Response<BooleanEntity>> response) {
                // Both callbacks dismiss the dialog first, so it never stays up after the request
                // ends.
                if (mWaitingDialog.isShowing()) {
                    mWaitingDialog.dismiss();
                }
                Bean_Response<BooleanEntity> bean = response.body();
                // A non-2xx status or an empty body shows just the HTTP status code.
                if (!response.isSuccessful() || bean == null) {
                    Log.d(TAG, "response code:" + response.code());
                    toastLongCenter(response.code() + "");
                } else if (bean.getErrorCode() == 0 && bean.getData() != null && bean.getData().isSuccess()) {
                    Intent intent = new Intent(ForgetPWStep1Activity.this, ForgetPWStep2Activity.class);
                    intent.putExtra(ForgetPWStep2Activity.FORGET_PW_NUMB, phoneNumb);
                    intent.putExtra(ForgetPWStep2Activity.FORGET_PW_CODE, phoneCode);
                    startActivity(intent);
                } else {
                    // Any other answer shows the server's message, or a default wrong-code text
                    // when that message is empty.
                    toastLongCenter(StringUtils.isNullOrEmpty(bean.getMessage()) ? "验证码错误" : bean.getMessage());
                }
            }

            @Override
            public void onFailure(Call<Bean_Response<BooleanEntity>> call, Throwable t) {
                // Network and parsing failures end here and show the throwable's message.
                if (mWaitingDialog.isShowing()) {
                    mWaitingDialog.dismiss();
                }
                Log.d(TAG, "onFailure:" + call.request().url() + "\n msg:" + t.getMessage());
                toastLongCenter(t.getMessage());
            }
        });
    }

    /**
     * Supplies empty before and during callbacks, so each watcher above only writes
     * afterTextChanged.
     */
    private abstract static class SimpleWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
