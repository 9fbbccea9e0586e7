/*
 * Signs a user in with a phone number and an SMS verification code. The screen collects an
 * enterprise code, phone number and code, and keeps the delete buttons, underline colors and login
 * button state in step with those fields. On login it posts a signed phone and code request for an
 * access token. A good token response saves the phone number and passes the token to login, which
 * runs a background task that loads the remote user profile, copies its settings into
 * XrmApplication static fields and CurrentUser, saves a SystemUserModel and signs in to
 * TRTCMeeting, then opens the main screen. Leaving the enterprise code field with a new value
 * triggers a server URL lookup through updateUI.
 */
package cn.com.garrolix.xrm.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.model.Bean_Response;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.JsonUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.webservice.ApiUtils;
import cn.com.garrolix.corelib.webservice.ServiceGenerator;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.app.Api;
import cn.com.garrolix.xrm.app.XrmApplication;
import cn.com.garrolix.xrm.authentication.AccessTokenModel;
import cn.com.garrolix.xrm.authentication.AuthenticationManager;
import cn.com.garrolix.xrm.rtc.model.TRTCMeeting;
import cn.com.garrolix.xrm.rtc.model.TRTCMeetingCallback;
import cn.com.garrolix.xrm.user.RemoteUserModel;
import cn.com.garrolix.xrm.user.SystemUserModel;
import cn.com.garrolix.xrm.user.UserManager;
import cn.com.garrolix.xrm.util.Utils;
import cn.com.garrolix.xrm.version.VersionManager;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ScreenUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.android.AndroidDeferredManager;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 手机验证码登录
 */
public class LoginMSGActivity extends LoginBaseActivity implements View.OnClickListener {
    //企业编号
    private EditText mRentCodeEdt;
    /**
     * Enterprise code captured when its field loses focus; it is compared with
     * lastRentEditTextFocusValue so the lookup in updateUI reruns only for a non-empty value that
     * differs from the previous one.
     */
    private String mRentCode;
    //上次失去焦点时的企业编号
    private String lastRentEditTextFocusValue;
    //手机号码
    private EditText mPhoneNumbEdt;
    //手机验证码
    private EditText mPhoneCodeEdt;
    /**
     * Tapping one of these three layouts clears its field; each is shown only while its field is
     * focused and holds text.
     */
    private RelativeLayout mRentCodeDelLayout;
    private RelativeLayout mPhoneNumbDelLayout;
    private RelativeLayout mPhoneCodeDelLayout;
    /**
     * Underline views below the three fields; each switches between two colors as its field gains
     * or loses focus.
     */
    private View rentCodeView, phoneNumbView, phoneCodeView;
    private Button mLoginBtn;
    //密码登录
    private TextView mGotoPWLoginTV;
    /**
     * True when the code or phone field holds at least one character (untrimmed, so a space
     * counts); both must be true for the state passed to loginButtonChangeBackground.
     */
    private boolean mPhoneCodeHasContent, mPhoneNumbHasContent;
    /**
     * Must be checked before clickLogin goes on to request a token.
     */
    private CheckBox mPrivacyCheckBox;
    private TextView mUserAgreeTV;
    private RelativeLayout mRootLayout;
    /**
     * Middle layout whose left and right padding is twice the agreement text size, set in
     * initViews.
     */
    private LinearLayout mMsgMiddleLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception during view setup is passed to processException instead of escaping
        // onCreate.
        try {
            setContentView();

        } catch (Exception e) {
            this.processException(e);
        }
    }

    @Override
    protected int getLayoutResId() {
        // Layout inflated for this screen.
        return R.layout.activity_login_msg;
    }

    /**
     * Binds views, sizes the agreement text from the screen width, wires click, text and focus
     * listeners, then pre-fills the enterprise code from the launching intent and the phone number
     * saved by the last successful SMS login.
     */
    @Override
    protected void initViews() {
        mRootLayout = findViewById(R.id.msg_login_root);
        // Tapping the background hides the soft keyboard; the decor view's window token is used,
        // so this works whichever field had focus.
        mRootLayout.setOnClickListener(v -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(LoginMSGActivity.this.getWindow().getDecorView().getWindowToken(), 0);
            }
        });
        mRentCodeEdt = findViewById(R.id.edt_rentcode_msg);
        mPhoneNumbEdt = findViewById(R.id.edt_phonenumb);
        mPhoneCodeEdt = findViewById(R.id.edt_phone_code);
        rentCodeView = findViewById(R.id.view_rentcode);
        phoneNumbView = findViewById(R.id.view_phonenumb);
        phoneCodeView = findViewById(R.id.view_phonecode);
        mRentCodeDelLayout = findViewById(R.id.rentcode_delete_layout);
        mPhoneNumbDelLayout = findViewById(R.id.phonenumb_delete_layout);
        mPhoneCodeDelLayout = findViewById(R.id.phonecode_delete_layout);
        mLoginBtn = findViewById(R.id.btn_login);
        mLoginBtn.setBackgroundResource(R.drawable.login_button_focused);
        // Starts disabled; only the text watchers below change the button state afterwards,
        // through loginButtonChangeBackground.
        mLoginBtn.setEnabled(false);
        mGotoPWLoginTV = findViewById(R.id.pw_login);
        mGetMsgCodeTV = findViewById(R.id.msg_code_tv);
        mPrivacyCheckBox = findViewById(R.id.check_privacy);

        mUserAgreeTV = findViewById(R.id.user_agreement);
        mUserAgreeTV.setText(agreementText);
        // Text size is one 28th of the screen width in pixels, so a 1080 px wide screen gives
        // about 38.57 px.
        float textSize = ScreenUtils.getScreenWidth() / 28f;
        mUserAgreeTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        LoginUtils.interceptHyperLink(this, mUserAgreeTV);

        mMsgMiddleLayout = findViewById(R.id.msg_middle_layout);
        // The cast applies to textSize before doubling: 38.57 becomes 38, so the padding is 76 px
        // on each side.
        int padding = (int) textSize * 2;
        mMsgMiddleLayout.setPadding(padding, 0, padding, 0);

        mGotoPWLoginTV.setOnClickListener(this);
        mLoginBtn.setOnClickListener(this);
        mRentCodeDelLayout.setOnClickListener(this);
        mPhoneNumbDelLayout.setOnClickListener(this);
        mPhoneCodeDelLayout.setOnClickListener(this);
        mGetMsgCodeTV.setOnClickListener(this);
        //编辑手机号码输入框
        mPhoneNumbEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Any edit to the phone number, including clearing it, first empties the code
                // field, so a code typed for the previous number is not submitted with the new
                // one.
                mPhoneCodeEdt.setText(null);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //编辑框有内容
                if (mPhoneNumbEdt.getText().toString().length() > 0 && mPhoneNumbEdt.isFocused()) {
                    mPhoneNumbDelLayout.setVisibility(View.VISIBLE);
                } else {
                    mPhoneNumbDelLayout.setVisibility(View.GONE);
                }
                //编辑框长度大于0
                if (mPhoneNumbEdt.getText().toString().length() <= 0) {
                    mPhoneNumbHasContent = false;
                } else {
                    mPhoneNumbHasContent = true;
                }
                // Login button state is recomputed from both flags after every phone edit,
                // including the clear triggered by the enterprise code watcher.
                loginButtonChangeBackground(mPhoneNumbHasContent && mPhoneCodeHasContent, mLoginBtn);
            }
        });
        //编辑企业编号输入框
        mRentCodeEdt.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Changing the enterprise code wipes the phone number and code; setting the phone
                // text also fires the phone watcher, which clears the code again and resets
                // mPhoneNumbHasContent to false.
                mPhoneCodeEdt.setText("");
                mPhoneNumbEdt.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {
                //编辑框有内容
                if (mRentCodeEdt.getText().toString().length() > 0 && mRentCodeEdt.isFocused()) {
                    mRentCodeDelLayout.setVisibility(View.VISIBLE);
                } else {
                    mRentCodeDelLayout.setVisibility(View.GONE);
                }

            }
        });
        //编辑手机验证码输入框
        mPhoneCodeEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //编辑框有内容
                if (mPhoneCodeEdt.getText().toString().length() > 0 && mPhoneCodeEdt.isFocused()) {
                    mPhoneCodeDelLayout.setVisibility(View.VISIBLE);
                } else {
                    // This delete button uses INVISIBLE where the other two use GONE, so hiding it
                    // keeps its space in the layout.
                    mPhoneCodeDelLayout.setVisibility(View.INVISIBLE);
                }
                //编辑框长度大于0
                if (mPhoneCodeEdt.getText().toString().length() <= 0) {
                    mPhoneCodeHasContent = false;
                } else {
                    mPhoneCodeHasContent = true;
                }
                //启动登录按钮
                loginButtonChangeBackground(mPhoneCodeHasContent && mPhoneNumbHasContent, mLoginBtn);
            }
        });
        //企业编号
        mRentCodeEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Focus colors the underline; the delete button reappears only if the field
                    // already has text.
                    rentCodeView.setBackgroundColor(Color.parseColor("#0059B3"));
                    if (mRentCodeEdt.getText().toString().length() > 0) {
                        mRentCodeDelLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    mRentCodeDelLayout.setVisibility(View.GONE);
                    rentCodeView.setBackgroundColor(Color.parseColor("#E8E8E8"));
                    // On losing focus a non-empty code that differs from the last one is
                    // remembered and triggers updateUI; an empty or unchanged code shows an error
                    // toast unless the custom server setting is on. For example, leaving the field
                    // twice with the same value runs one lookup and then shows the toast.
                    mRentCode = mRentCodeEdt.getText().toString();
                    if (!TextUtils.isEmpty(mRentCode) && !mRentCode.equals(lastRentEditTextFocusValue)) {
                        lastRentEditTextFocusValue = mRentCode;
                        updateUI();
                    } else if (!AppUtils.getConfigDiyserverState(LoginMSGActivity.this)) {
                        toastShortCenter("请输入正确的企业编号");
                    }
                }
            }
        });
        //手机验证码
        mPhoneCodeEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    phoneCodeView.setBackgroundColor(Color.parseColor("#0059B3"));
                    if (mPhoneCodeEdt.getText().toString().length() > 0) {
                        mPhoneCodeDelLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Leaving the code field hides its delete button and restores the neutral
                    // underline color.
                    mPhoneCodeDelLayout.setVisibility(View.INVISIBLE);
                    phoneCodeView.setBackgroundColor(Color.parseColor("#E8E8E8"));
                }
            }
        });
        //手机号码
        mPhoneNumbEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    phoneNumbView.setBackgroundColor(Color.parseColor("#0059B3"));
                    if (mPhoneNumbEdt.getText().toString().length() > 0) {
                        mPhoneNumbDelLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Same focus handling as the code field, but the delete button is set to GONE.
                    mPhoneNumbDelLayout.setVisibility(View.GONE);
                    phoneNumbView.setBackgroundColor(Color.parseColor("#E8E8E8"));
                }
            }
        });
        // With the custom server setting off, the enterprise code comes from the intent's rentcode
        // extra. Setting it fires the enterprise code watcher, which clears both phone fields, so
        // it must come before the saved phone number is restored below; it does not fire the focus
        // listener, so no lookup runs here.
        if (!AppUtils.getConfigDiyserverState(this)) {
            //获取租户信息
            String rentcode = getIntent().getStringExtra("rentcode");
            //设置该应用的租户信息
            mRentCodeEdt.setText(rentcode);
        }
        //设置上次登录用户信息
        String phoneNumb = AppUtils.getMsgPhoneNumb(this);
        // Restoring the saved phone number moves focus to the code field and keeps the keyboard
        // up, ready for the SMS code.
        if (!TextUtils.isEmpty(phoneNumb)) {
            mPhoneNumbEdt.setText(phoneNumb);
            showSoftInputFromWindow(this, mPhoneCodeEdt);
        }
    }


    /**
     * Makes the field focusable, focuses it and sets the window's soft input mode to always
     * visible, so the keyboard shows when the window has focus.
     */
    public static void showSoftInputFromWindow(Activity activity, EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }


    @Override
    public void onClick(View view) {
        // Dispatches by view id among the six views that initViews registers with this listener.
        int id = view.getId();
        if (id == R.id.btn_login) {
            clickLogin();
        } else if (id == R.id.pw_login) {
            // Switches to password login and finishes this screen, so Back does not return here.
            startActivity(new Intent(this, LoginPWActivity.class));
            finish();
        } else if (id == R.id.rentcode_delete_layout) {
            mRentCodeEdt.setText(null);
        } else if (id == R.id.phonenumb_delete_layout) {
            mPhoneNumbEdt.setText(null);
        } else if (id == R.id.phonecode_delete_layout) {
            mPhoneCodeEdt.setText(null);
        } else if (id == R.id.msg_code_tv) {
            // Requesting a code first checks that the untrimmed phone text is non-empty and passes
            // LoginUtils.isMobileNumb; only then is getPhoneCode called.
            String phoneNumb = mPhoneNumbEdt.getText().toString();
            if (TextUtils.isEmpty(phoneNumb)) {
                toastShortCenter("请输入手机号码");
                return;
            }
            if (!LoginUtils.isMobileNumb(phoneNumb)) {
                toastShortCenter("请输入正确的手机号码");
                return;
            }
            //获取手机验证码
            getPhoneCode(phoneNumb, 0);
        }
    }

    /**
     * 点击登录按钮
     * 1.取出手机号码和验证码
     * 2.校验规则（不为空，已同意隐私条款，网络已连接）
     * 3.登录
     */
    private void clickLogin() {
        try {
            // The keyboard is hidden only when some view has focus and that view has a window
            // token.
            if (this.getCurrentFocus() != null && this.getCurrentFocus().getWindowToken() != null) {
                InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            Editable editPhoneNumb = mPhoneNumbEdt.getText();

            if (editPhoneNumb == null) {
                return;
            }
            Editable editVerifyCode = mPhoneCodeEdt.getText();
            if (editVerifyCode == null) {
                return;
            }
            // Both values are trimmed before the empty checks, so input made only of spaces is
            // treated as empty.
            String phoneNumb = editPhoneNumb.toString().trim();
            // 判断登录帐号
            if (StringUtils.isNullOrEmpty(phoneNumb)) {
                toastLongCenter(getResources().getString(R.string.phone_number_hint));
                return;
            }

            String verifyCode = editVerifyCode.toString().trim();
            if (StringUtils.isNullOrEmpty(verifyCode)) {
                toastShortCenter(getResources().getString(R.string.verify_code_hint));
                return;
            }
            // Checks run in a fixed order: phone number, code, privacy box, then connectivity; the
            // first failure shows its toast and returns.
            if (!mPrivacyCheckBox.isChecked()) {
                toastLongCenter("请先阅读和同意隐私条款");
                return;
            }
            // Only with a network connection are the dialog title and button background set before
            // the token request; otherwise just a toast is shown.
            if (Utils.isConnected()) {
                mWaitingDialog.setTitle("提示");
                mLoginBtn.setBackgroundResource(R.drawable.login_button_focused);
                getTokenByCode(phoneNumb, verifyCode);
            } else {
                toastLongCenter("请检查网络");
            }
        } catch (Exception e) {
            this.processException(e);
        }

    }

    /**
     * Shows the waiting dialog, points ServiceGenerator at the SMS server URL, builds a signed
     * parameter map and enqueues the request; Retrofit's enqueue on Android delivers onResponse
     * and onFailure on the main thread, so the dialog and toasts are updated there.
     */
    private void getTokenByCode(String phoneNumb, String verifyCode) {

        if (!mWaitingDialog.isShowing()) {
            mWaitingDialog.show();
        }
        mWaitingDialog.setMessage("正在登录...");
        //登录API服务
        ServiceGenerator.changeApiBaseUrl(AppUtils.getMsgServerUrl(this));

        Api api = ServiceGenerator.createService(Api.class);
        Map<String, Object> params = new HashMap<>();
        params.put("phoneNumber", phoneNumb);
        params.put("code", verifyCode);
        // The signature is computed with ApiUtils.signMD5 over phone number, code and timestamp,
        // then added to the same map, so it is not part of its own input.
        params.put("timestamp", System.currentTimeMillis());
        params.put("signature", ApiUtils.signMD5(params));
        params.remove("sign");
        Call<Bean_Response<AccessTokenModel>> call = api.getTokenByCode(params);
        call.enqueue(new Callback<Bean_Response<AccessTokenModel>>() {
            @Override
            public void onResponse(Call<Bean_Response<AccessTokenModel>> call, Response<Bean_Response<AccessTokenModel>> response) {
                if (mWaitingDialog.isShowing()) {
                    // The dialog is dismissed on every response; login shows it again on success.
                    mWaitingDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    Bean_Response<AccessTokenModel> bean_response = response.body();
                    // A non-zero error code or missing data counts as failure, and the server
                    // message is shown; for an empty body the HTTP status code.
                    if (bean_response == null || bean_response.getErrorCode() != 0 || bean_response.getData() == null) {
                        toastLongCenter(bean_response != null ? bean_response.getMessage() : response.code() + "");
                    } else {
                        try {
                            // The phone number is saved only after a token arrives; initViews
                            // reads it back to pre-fill the field next time.
                            AppUtils.setMsgPhoneNumb(LoginMSGActivity.this, phoneNumb);
                            login(bean_response.getData());
                        } catch (Exception e) {
                            // An exception while saving or starting login is only printed; the
                            // dialog is already closed and no toast appears.
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Non-2xx HTTP responses show only the status code, for example 500.
                    Log.d(TAG, "response code:" + response.code());
                    toastLongCenter(response.code() + "");
                }
            }

            @Override
            public void onFailure(Call<Bean_Response<AccessTokenModel>> call, Throwable t) {
                if (mWaitingDialog.isShowing()) {
                    // Transport failures, such as no route or a timeout, show the throwable's
                    // message.
                    mWaitingDialog.dismiss();
                }
                Log.d(TAG, "onFailure:" + call.request().url() + "\n msg:" + t.getMessage());
                toastLongCenter(t.getMessage());
            }
        });
    }

    /**
     * Runs the profile fetch and session setup as a Callable through AndroidDeferredManager; the
     * done and fail callbacks then close the dialog and either open the main screen or show an
     * error.
     */
    private void login(final AccessTokenModel token) {
        if (!mWaitingDialog.isShowing()) {
            mWaitingDialog.show();
        }
        mWaitingDialog.setMessage("正在登录...");

        final AndroidDeferredManager deferredManager = new AndroidDeferredManager();

        // 进行登录
        deferredManager.when(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                //设置app发起登录请求时间记录到sp
                configurationManager.setLongMillis("offline_time", Calendar.getInstance().getTimeInMillis());
                String accessToken = token.getAccessToken();
                String refreshToken = token.getRefreshToken();
                //设置当前用户token
                CurrentUser.getInstance().setToken(accessToken);
                //设置刷新token
                CurrentUser.getInstance().setRefreshToken(refreshToken);
                //取用户信息
                RemoteUserModel remoteUser = UserManager.getInstance(LoginMSGActivity.this).fetchUserInfo();
                // A missing profile, one refused by canLoginApp, or a user role of 0 throws; the
                // fail callback recognizes this exact message text and shows it as it is.
                if (remoteUser == null || !remoteUser.canLoginApp() || remoteUser.getUserRole() == 0) {
                    throw new Exception("当前账号不允许登录APP，请联系系统管理员!");
                }
                //TRTC Sdk AppID
                XrmApplication.gTrtcSdkAppId = remoteUser.getTrtcSdkAppId();
                //是否上传照片
                XrmApplication.gEnableUploadImg2Cloud = remoteUser.isEnableUploadImg2Cloud();
                //视频分辨率
                XrmApplication.gVideoResolution = remoteUser.getVideoResolution();
                //是否删除系统相机原图
                XrmApplication.gEnableDelCameraSrc = remoteUser.isEnableDelCameraSrc();
                //隐私政策
                XrmApplication.gPrivacy = remoteUser.getPrivacy();
                //Google Key
                XrmApplication.gGoogleKey = remoteUser.getGoogleKey();
                //拍照、录像限制时长
                XrmApplication.gVideoTime = remoteUser.getVideoTime();
                String userId = remoteUser.getUserId();
                String userName = remoteUser.getUsername();
                //静默更新
                mWaitingDialog.setMessage("正在更新下载...");
                // updateHtml5IfNecessary is called inside the same background task, before the
                // user record is saved.
                VersionManager.getInstance(LoginMSGActivity.this).updateHtml5IfNecessary();
                // Saved local user record: password not remembered, login time set to now and
                // logOff set to 0.
                SystemUserModel userModel = new SystemUserModel();
                userModel.setSystemUserId(userId);
                userModel.setRememberPassword(false);
                userModel.setAvatar(remoteUser.getAvatarUrl());
                userModel.setLoginTime(new Date());
                userModel.setLogOff(0);
                SystemUserModel.save(userModel);
                //保存登录人相关信息到CurrentUser
                CurrentUser currentUser = CurrentUser.getInstance();
                currentUser.setNotificationSignalRUrl(remoteUser.getNotificationSignalRUrl());
                currentUser.setTenantCode(remoteUser.getTenantCode());
                currentUser.setId(userId);
                currentUser.setName(userName);
                // The user signature from AuthenticationManager replaces CurrentUser's value only
                // when non-empty, but the raw value, even if empty, is passed to TRTCMeeting
                // below.
                String userSig = AuthenticationManager.getInstance(LoginMSGActivity.this).getUserSig();
                if (!StringUtils.isNullOrEmpty(userSig)) {
                    currentUser.setUserSig(userSig);
                }
                currentUser.setWaterMarkEntity(remoteUser.getWaterMark());
                currentUser.setFaceRecognition(remoteUser.getFaceRecognition());
                // CurrentUser is saved only after all profile fields above are set.
                currentUser.save();

                // Meeting login uses the user id with every hyphen removed, so "ab-12-cd" becomes
                // "ab12cd"; its result is only logged and does not decide whether login succeeds.
                TRTCMeeting.sharedInstance(LoginMSGActivity.this).login(
                        XrmApplication.gTrtcSdkAppId,
                        userId.replaceAll("-", ""),
                        userSig,
                        new TRTCMeetingCallback.ActionCallback() {
                            @Override
                            public void onCallback(int code, String msg) {

                                LogUtils.e("code = " + code + ", msg" + msg);
                            }
                        }
                );

                return null;
            }
        }).done(new DoneCallback<Void>() { // 操作成功处理
            @Override
            public void onDone(Void result) {

                // The task reached here without throwing, so the outcome depends on the token: a
                // non-empty error message in it is shown and the button reset, a usable token
                // opens the main screen and finishes this one.
                if (mWaitingDialog.isShowing()) {
                    mWaitingDialog.dismiss();
                }
                if (token != null && !TextUtils.isEmpty(token.getError_msg())) {

                    toastLongCenter(token.getError_msg());
                    mLoginBtn.setBackgroundResource(R.drawable.login_button_normal);

                } else if (token != null) {

                    gotoMainActivity();
                    finish();
                } else {

                    toastLongCenter("获取数据发生错误！");
                    mLoginBtn.setBackgroundResource(R.drawable.login_button_normal);
                }
            }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                // Generic message used when no more specific text can be extracted.
                String errorMsg = "获取数据发生错误！";
                mLoginBtn.setBackgroundResource(R.drawable.login_button_normal);
                if (mWaitingDialog.isShowing()) {
                    mWaitingDialog.dismiss();
                }
                // A null throwable only resets the button and closes the dialog, with no message
                // shown.
                if (result == null) {
                    return;
                }
                // Message order: the not-allowed message or any message containing timeout is
                // shown as it is; other non-empty messages are parsed as JSON; an empty or null
                // message goes to processException.
                String msg = result.getMessage();
                if (msg != null && msg.contains("当前账号不允许登录APP，请联系系统管理员!")) {
                    toastLongCenter(msg);
                } else if (msg != null && msg.contains("timeout")) {
                    toastLongCenter(msg);
                } else if (!StringUtils.isNullOrEmpty(msg)) {
                    try {
                        // A JSONException from the error_description lookup retries with the error
                        // key; a RuntimeException from the first lookup leaves the generic text in
                        // errorMsg.
                        errorMsg = JsonUtils.parseObject(msg).get("error_description").toString();
                    } catch (JSONException exception) {
                        try {
                            errorMsg = JsonUtils.parseObject(msg).get("error").toString();
                        } catch (JSONException ex) {

                        }
                    } catch (RuntimeException runException) {
                        runException.printStackTrace();
                    }
                    toastLongCenter(errorMsg);
                } else {
                    processException(result);
                }
            }
        });
    }

    /**
     * 更新URL信息
     */
    private void updateUI() {
        // Runs only with the custom server setting off: re-reads the enterprise code and, if
        // non-empty, calls getServerBaseUrl with it and the fixed argument "2,9,10"; an empty code
        // shows a toast instead.
        if (!AppUtils.getConfigDiyserverState(this)) {
            mRentCode = mRentCodeEdt.getText().toString();
            if (TextUtils.isEmpty(mRentCode)) {
                toastShortCenter("请输入企业编号");
                return;
            }
            getServerBaseUrl(mRentCode, "2,9,10");
        }
    }
}
