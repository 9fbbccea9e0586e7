/*
 * Runs the password login screen. Text watchers and focus listeners keep the clear buttons,
 * underline colours, remembered password and login button look in step with the rent code, user
 * name and password fields, and the rent code field starts a server lookup when it loses focus. A
 * login click checks the inputs and the privacy box. It then either accepts an offline login
 * against the last saved user, or resolves the server URL for the rent code and calls login. login
 * authenticates off the UI thread, fills CurrentUser and XrmApplication settings, stores the user
 * and opens the main screen. msgFuncState remembers which link was tapped until
 * supportMsgFuncCallback acts on it.
 */
package cn.com.garrolix.xrm.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.model.Bean_Response;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.JsonUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.corelib.webservice.ServiceGenerator;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.app.Api;
import cn.com.garrolix.xrm.app.X5WebViewActivity;
import cn.com.garrolix.xrm.app.XrmApplication;
import cn.com.garrolix.xrm.authentication.AccessTokenModel;
import cn.com.garrolix.xrm.authentication.AuthenticationManager;
import cn.com.garrolix.xrm.model.BaseUrl;
import cn.com.garrolix.xrm.rtc.model.TRTCMeeting;
import cn.com.garrolix.xrm.rtc.model.TRTCMeetingCallback;
import cn.com.garrolix.xrm.setting.ChangeServerUrlActivity;
import cn.com.garrolix.xrm.user.RemoteUserModel;
import cn.com.garrolix.xrm.user.RentUserInfo;
import cn.com.garrolix.xrm.user.SystemUserModel;
import cn.com.garrolix.xrm.user.UserManager;
import cn.com.garrolix.xrm.util.SoftKeyBoardListener;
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
 * 类介绍:XRM登录界面
 */
public class LoginPWActivity extends LoginBaseActivity implements
        View.OnClickListener {

    private EditText edtUserName;
    private EditText edtPassword;
    private EditText edtRentCode;
    private RelativeLayout mRootLayout;
    private Button btnLogin;
    private RelativeLayout bottomLayout;
    private ImageView showOrNotPassword;
    /**
     * True while the password is shown in plain text; the eye button flips it, and it starts
     * false, so the first tap reveals the password.
     */
    private boolean isOpenEye;
    private LinearLayout mSystemSettingLayout;
    /**
     * Counts login retries after timeout failures; only the timeout branch in login's fail
     * callback changes it, and it only ever grows.
     */
    private int mLogincount = 0;
    private View rentCodeView;
    private View userNameView;
    private View passwordView;
    private RelativeLayout rentCodeRelativeLayout;
    private RelativeLayout userNameRelativeLayout;
    private RelativeLayout passwordRelativeLayout;
    private LinearLayout edtLinearLayout;
    private RelativeLayout showOrNotPasswordRelativeLayout;
    private RelativeLayout mTopLayout;
    /**
     * Last logged-in user, read once when the views are built; it pre-fills the user name and is
     * the reference for offline login, which is refused while it is null.
     */
    private SystemUserModel lastLoginUser;
    private TextView mForgetPwTV;
    private TextView mMsgLoginTV;
    private CheckBox mPrivacyCheckBox;
    private TextView mUserAgreeTV;
    /**
     * Trimmed rent code from the last focus loss that started a lookup; a later focus loss with
     * the same value skips the lookup.
     */
    private String lastRentEditTextFocusValue;
    /**
     * Rent code last read from the field; several methods overwrite it, not always trimmed, before
     * passing it to RentUserInfo or to the SMS login screen.
     */
    private String mRentCode;
    private SoftKeyBoardListener mSoftKeyBoardListener;
    /**
     * Pending action for supportMsgFuncCallback: 1 opens SMS login, 2 opens the password change
     * screen, and any other value only shows the bottom layout.
     */
    private int msgFuncState;
    /**
     * Together with isPasswordContent, records whether each field holds text; the login button
     * look follows the AND of both flags.
     */
    private boolean isUserNameContent;
    private boolean isPasswordContent;
    /**
     * Registered in onCreate; its result decides whether the bottom layout is shown after the
     * server settings screen closes.
     */
    private ActivityResultLauncher<Intent> mGoToChangeServerUrlActivityLauncher;
    /**
     * Result of the last authSync call, written inside login's background callable and read in the
     * done callback to choose between an error toast and the main screen.
     */
    AccessTokenModel token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView();
            // Registration happens during onCreate because AndroidX requires result launchers to
            // be registered before the activity reaches the started state.
            initGoToChangeServerUrlActivityLauncher();

        } catch (Exception e) {
            // Any failure while building the screen goes to processException instead of escaping
            // onCreate.
            processException(e);
        }
    }


    /**
     * 初始化layout
     *
     * @return 布局资源ID
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_login;
    }


    @Override
    protected void initViews() {
        // 获取用户名，密码，租户Code，登陆按钮
        edtUserName = findViewById(R.id.edt_username);
        edtPassword = findViewById(R.id.edt_password);
        edtRentCode = findViewById(R.id.edt_rentcode);
        mRootLayout = findViewById(R.id.relative_login_activity);

        mSoftKeyBoardListener = new SoftKeyBoardListener(this);

        // Tapping empty space on the root layout hides the soft keyboard; the null check covers
        // getSystemService returning no manager.
        mRootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //隐藏虚拟键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                }
            }
        });
        bottomLayout = findViewById(R.id.bottom_layout);
        btnLogin = findViewById(R.id.btn_login);
        // 设置初始化登陆按钮的背景颜色
        btnLogin.setBackgroundResource(R.drawable.login_button_focused);
        // The button starts disabled with the focused drawable; afterwards only
        // loginButtonChangeBackground, called from the text watchers, changes its look.
        btnLogin.setEnabled(false);
        showOrNotPassword = findViewById(R.id.showOrNotPassword);
        mSystemSettingLayout = findViewById(R.id.system_setting_layout);

        rentCodeView = findViewById(R.id.view_rentcode);
        userNameView = findViewById(R.id.view_username);
        passwordView = findViewById(R.id.view_password);

        rentCodeRelativeLayout = findViewById(R.id.relative_rentcode_delete);
        userNameRelativeLayout = findViewById(R.id.relative_username_delete);
        passwordRelativeLayout = findViewById(R.id.relative_password_delete);

        showOrNotPasswordRelativeLayout = findViewById(R.id.relative_show_or_not_password);

        mTopLayout = findViewById(R.id.top);


        mForgetPwTV = findViewById(R.id.forget_pw);
        mMsgLoginTV = findViewById(R.id.msg_login);
        //是否同意协议
        mPrivacyCheckBox = findViewById(R.id.check_privacy);
        //用户协议
        mUserAgreeTV = findViewById(R.id.user_agreement);
        mUserAgreeTV.setText("阅读并同意隐私条款");
        // Text size comes from the screen width rather than a dimension resource: on a 1080 px
        // wide screen it is 1080 / 28 ≈ 38.6 px.
        float defTextSize = ScreenUtils.getScreenWidth()/28f;
        mUserAgreeTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,defTextSize);

        LoginUtils.interceptHyperLink(LoginPWActivity.this,mUserAgreeTV);


        edtLinearLayout = findViewById(R.id.layout_username_pwd);

        // The cast binds to defTextSize before the multiplication, so the fraction is dropped
        // first: 38.6 px becomes 38, giving 76 px of side padding.
        int padding = (int) defTextSize * 2;
        edtLinearLayout.setPadding(padding,0,padding,0);

        mMsgLoginTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Marks SMS login as requested; checkSupportMsgFunc starts the support check, and
                // supportMsgFuncCallback reads this state to open the SMS login screen.
                msgFuncState = 1;
                checkSupportMsgFunc();

            }
        });

        mForgetPwTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same flow as the SMS login link, but state 2 makes supportMsgFuncCallback open
                // the password change screen.
                msgFuncState = 2;
                checkSupportMsgFunc();

            }
        });

        showOrNotPasswordRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching the transformation method masks or reveals the password; the selection
                // is moved back to the end of the text after each switch.
                if (isOpenEye) {
                    showOrNotPassword.setImageResource(R.mipmap.close_eyes);
                    edtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    edtPassword.setSelection(edtPassword.getText().length());
                    isOpenEye = false;
                } else {
                    showOrNotPassword.setImageResource(R.mipmap.open_eyes);
                    edtPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    edtPassword.setSelection(edtPassword.getText().length());
                    isOpenEye = true;
                }
            }
        });

        //系统设置点击事件
        mSystemSettingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoChangeServerUrlActivity();
            }
        });

        // 登录按钮添加响应事件
        btnLogin.setOnClickListener(this);

        // EditText添加事件监听器
        edtUserName.addTextChangedListener(new TextWatcher() {
            // The password is cleared before every user name change, so a password never outlives
            // an edit of the name; afterTextChanged may then refill it from a remembered account.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // 当用户名改变时清空密码
                edtPassword.setText(null);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A clear button shows only while its field has text and focus, so text set in
                // code while another field has focus leaves the button hidden.
                if (edtUserName.getText().toString().length() > 0
                        && edtUserName.isFocused()) {
                    userNameRelativeLayout.setVisibility(View.VISIBLE);
                } else {
                    userNameRelativeLayout.setVisibility(View.GONE);
                }
                // 当文本变化时改变登陆按钮的背景颜色
                if (edtUserName.getText().toString().length() > 0) {
                    isUserNameContent = true;
                } else {
                    isUserNameContent = false;
                }
                // Each watcher refreshes only its own flag and then re-evaluates both, so the
                // button look always reflects the current pair.
                loginButtonChangeBackground(isUserNameContent && isPasswordContent, btnLogin);
                try {
                    // Looks up the typed code in the local user store on every change; if a stored
                    // user with that code has rememberPassword set, its password fills the field,
                    // and the password watcher then updates the button.
                    SystemUserModel userModel = SystemUserModel.loadFromDbByUserCode(s.toString());
                    if (userModel != null && userModel.isRememberPassword()) {
                        edtPassword.setText(userModel.getPassword());
                    }
                } catch (Exception exception) {
                    processException(exception);
                }

            }
        });

        edtRentCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            // Any edit of the rent code wipes the user name and password; those setText calls run
            // their own watchers, so the login button returns to its empty state.
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // 租户Code变化时清空用户名和密码
                edtPassword.setText("");
                edtUserName.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {

                if (edtRentCode.getText().toString().length() > 0
                        && edtRentCode.isFocused()) {
                    rentCodeRelativeLayout.setVisibility(View.VISIBLE);
                } else {
                    rentCodeRelativeLayout.setVisibility(View.GONE);
                }

            }
        });
        

        edtPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {

                // Unlike the other two fields, the password clear button becomes INVISIBLE rather
                // than GONE, so it keeps its space in the layout.
                if (edtPassword.getText().toString().length() > 0
                        && edtPassword.isFocused()) {
                    passwordRelativeLayout.setVisibility(View.VISIBLE);
                } else {
                    passwordRelativeLayout.setVisibility(View.INVISIBLE);
                }

                if (edtPassword.getText().toString().length() > 0) {
                    isPasswordContent = true;
                } else {
                    isPasswordContent = false;
                }
                loginButtonChangeBackground(isUserNameContent && isPasswordContent, btnLogin);
            }
        });
        
        edtRentCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus highlights the underline and shows the clear button if there is
                // text; losing focus restores the underline, hides the button and may start a
                // server lookup.
                if (hasFocus) {
                    rentCodeView.setBackgroundColor(Color.parseColor("#0059B3"));
                    if (edtRentCode.getText().toString().length() > 0) {
                        rentCodeRelativeLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    rentCodeRelativeLayout.setVisibility(View.GONE);
                    rentCodeView.setBackgroundColor(Color.parseColor("#E8E8E8"));

                    mRentCode = edtRentCode.getText().toString();
                    // No lookup runs when the code is empty or equals the last looked-up value. In
                    // that case, outside the Diyserver config state, the URL stored for the code
                    // (or for "" when empty) is compared with the current server URL; a match
                    // returns quietly, and anything else asks for a valid code.
                    if (TextUtils.isEmpty(mRentCode) || mRentCode.trim().equals(lastRentEditTextFocusValue)) {

                        if (!AppUtils.getConfigDiyserverState(LoginPWActivity.this)) {
                            String oldUrl = RentUserInfo.getRentUrl(!TextUtils.isEmpty(mRentCode)?mRentCode.trim() : "");
                            if (!TextUtils.isEmpty(oldUrl) && oldUrl.equals(AppUtils.getServerUrl(v.getContext()))) {
                                return;
                            }
                            toastShortCenter("请输入正确的企业编号");
                        }
                        return;
                    }
                    // The trimmed value is stored first so the same code is skipped on the next
                    // focus loss; msgFuncState is cleared before updateUI so that no earlier link
                    // action runs.
                    lastRentEditTextFocusValue = mRentCode.trim();
                    msgFuncState = 0; // reset so supportMsgFuncCallback only shows the bottom layout
                    updateUI();
                }
            }
        });

        edtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    passwordView.setBackgroundColor(Color.parseColor("#0059B3"));
                    if (edtPassword.getText().toString().length() > 0) {
                        passwordRelativeLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    passwordRelativeLayout.setVisibility(View.INVISIBLE);
                    passwordView.setBackgroundColor(Color.parseColor("#E8E8E8"));
                }
            }
        });

        edtUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    userNameView.setBackgroundColor(Color.parseColor("#0059B3"));
                    if (edtUserName.getText().toString().length() > 0) {
                        userNameRelativeLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    userNameRelativeLayout.setVisibility(View.GONE);
                    userNameView.setBackgroundColor(Color.parseColor("#E8E8E8"));
                }
            }
        });

        // The clear buttons empty their fields through setText(null), which runs the same watchers
        // as typing, including the cascade that clears the user name and password.
        rentCodeRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtRentCode.setText(null);
            }
        });

        userNameRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtUserName.setText(null);
            }
        });

        passwordRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtPassword.setText(null);
            }
        });

        /**
         * 更新最后一次登录的用户
         */
        if (!AppUtils.getConfigDiyserverState(this)) {
            // Outside the Diyserver config state, the rent code is restored from the code stored
            // for the current server URL; in that state, the bottom layout appears only when a
            // message server URL is saved.
            String rentCode = RentUserInfo.getRentCode(AppUtils.getServerUrl(this));
            edtRentCode.setText(rentCode);
            // The null check keeps setSelection from running when no code is stored for the URL.
            if (rentCode != null) {
                edtRentCode.setSelection(rentCode.length());
            }
        } else {
            if (!TextUtils.isEmpty(AppUtils.getMsgServerUrl(this))) {
                bottomLayout.setVisibility(View.VISIBLE);
            }
        }

        // This must come after the rent code is filled in above, because setting the rent code
        // clears the user name through its watcher.
        lastLoginUser = SystemUserModel.getLastLoginSystemUser();
        if (lastLoginUser != null) {
            edtUserName.setText(lastLoginUser.getSystemUserCode());
        }
    }

    /**
     * 更新界面视图
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from another screen repeats the rent code lookup.
        updateUI();
    }

    private void updateUI() {
        // Without a connection nothing changes, and the bottom layout keeps its previous
        // visibility.
        if (!Utils.isConnected()) {
            return;
        }

        if (!AppUtils.getConfigDiyserverState(this)) {
            mRentCode = edtRentCode.getText().toString();
            // A code made only of spaces counts as empty and hides the bottom layout; otherwise
            // the trimmed code is looked up with the type list "2,9,10".
            if (!TextUtils.isEmpty(mRentCode) && !TextUtils.isEmpty(mRentCode.trim())) {
                Log.d(TAG,"updateUI rentCodes:" + mRentCode.trim());

                getServerBaseUrl(mRentCode.trim(), "2,9,10");
            } else {
                bottomLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void hiddenMsgLayout() {
        bottomLayout.setVisibility(View.GONE);
    }

    /**
     * 实现OnClickListener接口方法
     */
    @Override
    public void onClick(View v) {

        try {
            // The keyboard is hidden before any check, so it is gone whichever branch returns; the
            // window token check skips this when no focused view is attached.
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }

            // 判断Rent Code不能为空
            Editable editRentCode = edtRentCode.getText();
            // A null Editable ends the click with no message; empty text is reported by the checks
            // further down.
            if (editRentCode == null) {
                return;
            }

            // 判断User Name不能为空
            Editable editUserName = edtUserName.getText();
            if (editUserName == null) {
                return;
            }

            // 判断Password不能为空
            Editable editPassword = edtPassword.getText();
            if (editPassword == null) {
                return;
            }

            // The rent code is required only outside the Diyserver config state, while user name
            // and password are always required; all three are trimmed, so spaces alone count as
            // empty.
            String rentCodes = editRentCode.toString().trim();
            if (!AppUtils.getConfigDiyserverState(this)
                    && StringUtils.isNullOrEmpty(rentCodes))// 判断Rent
            {
                toastShortCenter(getResources().getString(
                        R.string.rentcode_hint));
                return;
            }

            String userName = editUserName.toString().trim();
            if (StringUtils.isNullOrEmpty(userName))// 判断是否有为用户名
            {
                toastShortCenter(getResources().getString(
                        R.string.username_hint));
                return;
            }

            String password = editPassword.toString().trim();
            if (StringUtils.isNullOrEmpty(password))// 判断是否有为密码
            {
                toastShortCenter(getResources()
                        .getString(R.string.password_hint));
                return;
            }

            // Consent is checked after the field checks, so missing input is reported before the
            // privacy prompt.
            if (!mPrivacyCheckBox.isChecked()) {
                toastLongCenter("请先阅读和同意隐私条款");
                return;
            }

            // Offline status 1 switches to a local login against the last saved user, with no
            // network call.
            if (AppUtils.getOffLineStatus(this) == 1) {
                if (lastLoginUser == null) {
                    toastLongCenter("请先到有网的地区登录！");
                    return;
                }
                long offlineTime = configurationManager.getLongMillis("offline_time");
                long currentTime = Calendar.getInstance().getTimeInMillis();
                // Counts whole days since the last online login, rounded down: a login 16 days ago
                // gives 16 and is refused, while 14 days and 23 hours gives 14 and is allowed.
                int offLineDays = (int) ((currentTime - offlineTime) / (1000 * 60 * 60 * 24));
                if (offLineDays >= 15) {
                    toastLongCenter("离线模式操作时间太长，请先连网登录");
                    return;
                }

                // This comparison uses the raw field text, not the trimmed values checked above,
                // against the saved password and user code.
                if (editPassword.toString().equals(lastLoginUser.getPassword())
                        && editUserName.toString().equals(lastLoginUser.getSystemUserCode())) {
                    // On a match, CurrentUser is filled from the stored record and the web view
                    // opens "main" with app_offline set to 2; finish keeps the login screen out of
                    // the back stack.
                    CurrentUser.getInstance().setId(SystemUserModel.getLastLoginSystemUser().getSystemUserId());
                    CurrentUser.getInstance().setName(SystemUserModel.getLastLoginSystemUser().getSystemUserCode());
                    Intent intent = new Intent();
                    intent.setClass(LoginPWActivity.this, X5WebViewActivity.class);
                    intent.putExtra("extra.url","main");
                    intent.putExtra("app_offline",2);
                    startActivity(intent);
                    finish();

                } else {
                    toastLongCenter("账号密码与上一次登录的不一致!");
                }
                return;

            }

            // 判断是否联网
            if (Utils.isConnected()) {
                // 联网登录
                mWaitingDialog.setTitle("提示");
                mWaitingDialog.setMessage("正在检查更新...");
                mWaitingDialog.show();
                btnLogin.setBackgroundResource(R.drawable.login_button_focused);
                // With a rent code, the URL cached for the code is reused when it already equals
                // the active server URL; otherwise getServerUrl resolves it first and calls login
                // on success.
                if (!AppUtils.getConfigDiyserverState(this)) {
                    String oldUrl = RentUserInfo.getRentUrl(mRentCode);
                    if (!TextUtils.isEmpty(oldUrl) && oldUrl.equals(AppUtils.getServerUrl(this))) {
                        login(userName,password);
                    } else {
                        getServerUrl(userName, password);
                    }

                } else {
                    // In the Diyserver config state, login runs with no rent code lookup.
                    login(userName,password);

                }
            } else {
                // 需要检查网络
                toastLongCenter("请检查网络");
            }

        } catch (Exception e) {
            processException(e);
        }

    }

    /**
     * Resolves the server URLs for the rent code over the network, stores them and calls login on
     * success; every failure path instead stores a null URL for the code.
     */
    private void getServerUrl(final String userName,final String password){

        mRentCode = edtRentCode.getText().toString();
        if (TextUtils.isEmpty(mRentCode)) {
            ToastUtils.shortToastCenter(this, "请输入企业编码！");
            return;
        }

        mWaitingDialog.show();

        Map<String, Object> params = new HashMap<>();
        params.put("code", mRentCode);
        // This lookup sends the type list "1,9,10", unlike the "2,9,10" used by the lookups in
        // updateUI and checkSupportMsgFunc.
        params.put("type", "1,9,10");

        //修改域名服务器
        ServiceGenerator.changeApiBaseUrl("https://baseurl.example:82/");
        // createService runs after the base URL switch just above, so this Api service targets the
        // lookup host.
        Call<Bean_Response<BaseUrl>> call = ServiceGenerator.createService(Api.class).getBaseUrl(params);
        call.enqueue(new Callback<Bean_Response<BaseUrl>>() {
            @Override
            public void onResponse(Call<Bean_Response<BaseUrl>> call, Response<Bean_Response<BaseUrl>> response) {
                // The dialog is dismissed on any response; login shows it again if it is not
                // showing when it continues.
                if (mWaitingDialog.isShowing()) {
                    mWaitingDialog.dismiss();
                }
                if (response.isSuccessful()) {

                    Bean_Response<BaseUrl> baseUrlBean_response = response.body();
                    // A lookup counts as successful only with a body, error code 0 and non-null
                    // data; anything else takes the failed-lookup branch.
                    if (baseUrlBean_response != null && baseUrlBean_response.getErrorCode() == 0 && baseUrlBean_response.getData() != null) {
                        BaseUrl baseUrl = baseUrlBean_response.getData();
                        String ONLINE_URL = baseUrl.ServiceOne_SalesAPP;
                        String MSG_URL = baseUrl.ServiceOne_fssmsapi;

                        String custom_Url = baseUrl.OneMars_url;

                        // Each URL gets a trailing slash so that paths can be appended: "host/api"
                        // becomes "host/api/", while an empty or null value is left unchanged.
                        if (!TextUtils.isEmpty(custom_Url) && !custom_Url.endsWith("/")) {
                            custom_Url += "/";
                        }
                        if (!TextUtils.isEmpty(MSG_URL) && !MSG_URL.endsWith("/")){
                            MSG_URL += "/";
                        }

                        if (!TextUtils.isEmpty(ONLINE_URL) && !ONLINE_URL.endsWith("/")){
                            ONLINE_URL += "/";
                        }
                        //设置salesapp的baseurl到本地缓存
                        RentUserInfo.UpdateRentUrl(mRentCode, ONLINE_URL);
                        // All three URLs are stored even when empty; only the sales app URL
                        // decides whether login goes ahead.
                        AppUtils.setMsgServerUrl(LoginPWActivity.this, MSG_URL);
                        AppUtils.setCustomServerUrl(LoginPWActivity.this, custom_Url);
                        if (!TextUtils.isEmpty(ONLINE_URL)) {
                            if (!ONLINE_URL.equals(AppUtils.getServerUrl(LoginPWActivity.this))) {
                                AppUtils.setHtmlVersionCode(LoginPWActivity.this,"0.0.0.0");
                            }
                            AppUtils.setServerUrl(LoginPWActivity.this, ONLINE_URL);
                            login(userName,password);
                        } else {
                            toastLongCenter("服务器地址获取失败");
                        }

                    } else {
                        //hidden supportMsgFunc
                        if (baseUrlBean_response != null) {
                            AppUtils.setMsgServerUrl(LoginPWActivity.this, "");
                        } else {
                            toastLongCenter("Response Body is Null");
                        }

                        // Whether the body carried an error (the message server URL is cleared) or
                        // was missing (a toast only), the code's stored URL is set to null and the
                        // bottom layout is hidden.
                        RentUserInfo.UpdateRentUrl(mRentCode, null);

                        hiddenMsgLayout();
                    }
                } else {
                    Log.e(TAG, "response code:" + response.code());

                    RentUserInfo.UpdateRentUrl(mRentCode,null);

                    hiddenMsgLayout();
                    // For a non-2xx response Retrofit leaves body() null, so the toast normally
                    // shows the response code text.
                    Bean_Response<BaseUrl> errorResponse = response.body();
                    toastLongCenter(errorResponse != null ? errorResponse.getMessage() : "response code:" + response.code());
                }

            }

            @Override
            public void onFailure(Call<Bean_Response<BaseUrl>> call, Throwable t) {
                // 被调用来处理一个糟糕的问题，例如：网络问题或解析对象时发生的错误。
                LogUtils.d("onFailure:"+call.request().url() + "\n msg:" + t.getMessage());

                // Network or parsing failures store a null URL and show the throwable's message;
                // the isFinishing check avoids dismissing the dialog of a closing activity.
                RentUserInfo.UpdateRentUrl(mRentCode,null);

                toastLongCenter(t.getMessage());
                // 关闭等待对话框
                if (!isFinishing() && mWaitingDialog.isShowing()) {
                    mWaitingDialog.dismiss();
                }

            }
        });

    }

    /**
     * Authenticates in a Callable that AndroidDeferredManager runs off the UI thread, then reports
     * on the UI thread through done or fail. The callable returns null both on success and on a
     * null or erroneous token, so done tells these cases apart by reading the token field.
     */
    private void login(final String userName,final String password) {


        // getServerUrl dismisses the dialog before calling here, so it is shown again; the direct
        // call from onClick already has it open.
        if (!mWaitingDialog.isShowing()) {
            mWaitingDialog.show();

        }
        // 加载数据
        mWaitingDialog
                .setMessage("正在登录...");
        new AndroidDeferredManager().when(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                token = AuthenticationManager.getInstance(
                        LoginPWActivity.this).authSync(userName, password);
                if (token == null) {
                    return null;
                }
                // 获取数据发生错误！
                if (token != null && !TextUtils.isEmpty(token.getError_msg())) {
                    return null;
                }

                // The offline timer restarts only after a token without an error; the offline
                // check in onClick measures its 15-day limit from this time.
                configurationManager.setLongMillis("offline_time", Calendar.getInstance().getTimeInMillis());
                CurrentUser.getInstance().setToken(token.getAccessToken());
                CurrentUser.getInstance().setRefreshToken(token.getRefreshToken());

                UserManager userManager = UserManager.getInstance(LoginPWActivity.this);
                RemoteUserModel remoteUserModel = userManager.fetchUserInfo();
                // Server settings go into XrmApplication static fields before the permission
                // check, so they are set even when the account is then rejected.
                XrmApplication.gTrtcSdkAppId = remoteUserModel.getTrtcSdkAppId();
                XrmApplication.gEnableUploadImg2Cloud = remoteUserModel.isEnableUploadImg2Cloud();
                XrmApplication.gVideoResolution = remoteUserModel.getVideoResolution();
                XrmApplication.gEnableDelCameraSrc = remoteUserModel.isEnableDelCameraSrc();
                XrmApplication.gPrivacy = remoteUserModel.getPrivacy();
                XrmApplication.gGoogleKey = remoteUserModel.getGoogleKey();
                XrmApplication.gVideoTime = remoteUserModel.getVideoTime();
                // The rejection is thrown with a fixed message, and onFail recognises it by that
                // text, so both strings must stay identical.
                if (!remoteUserModel.canLoginApp() || remoteUserModel.getUserRole() == 0) {
                    throw new Exception("当前账号不允许登录APP，请联系系统管理员!");
                }
                final String userid = remoteUserModel.getUserId();
                final String username = remoteUserModel.getUsername();


                // The dialog text has to change on the UI thread, because this code runs inside
                // the background callable.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWaitingDialog.setMessage("正在更新下载...");
                    }
                });

                // 更新html5包
                VersionManager.getInstance(LoginPWActivity.this).updateHtml5IfNecessary();
                // Setting rememberPassword to true sets the flag that the user name watcher checks
                // before refilling the password.
                SystemUserModel systemUserModel = new SystemUserModel();
                systemUserModel.setSystemUserId(userid);
                // The typed user name is stored as the user code, while CurrentUser receives the
                // username returned by the server.
                systemUserModel.setSystemUserCode(userName);
                systemUserModel.setPassword(password);
                systemUserModel.setRememberPassword(true);
                systemUserModel.setAvatar(remoteUserModel.getAvatarUrl());
                systemUserModel.setLoginTime(new Date());
                systemUserModel.setLogOff(0);

                SystemUserModel.save(systemUserModel);

                CurrentUser currentUser = CurrentUser.getInstance();
                currentUser.setNotificationSignalRUrl(remoteUserModel.getNotificationSignalRUrl());
                currentUser.setTenantCode(remoteUserModel.getTenantCode());
                currentUser.setId(userid);
                currentUser.setName(username);

                //设置UserSig
                String userSig = AuthenticationManager.getInstance(LoginPWActivity.this).getUserSig();
                // An empty UserSig leaves any value CurrentUser already holds in place.
                if (!StringUtils.isNullOrEmpty(userSig)) {
                    currentUser.setUserSig(userSig);
                }

                currentUser.setWaterMarkEntity(remoteUserModel.getWaterMark());
                currentUser.setFaceRecognition(remoteUserModel.getFaceRecognition());
                currentUser.save();

                //trtc login
                TRTCMeeting trtcMeeting = TRTCMeeting.sharedInstance(LoginPWActivity.this);
                // Dashes are stripped from the user id for the meeting login, and the callback
                // only logs the result, so a failure there does not stop the login.
                trtcMeeting.login(XrmApplication.gTrtcSdkAppId, userid.replaceAll("-", ""), userSig, new TRTCMeetingCallback.ActionCallback() {
                    @Override
                    public void onCallback(int code, String msg) {
                        LogUtils.e("code = " + code + ", msg = " + msg);
                    }
                });
                return null;
            }
        }).done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void empty) {
                // After the dialog closes, the cases are checked in order: a token with an error
                // message shows that message, a clean token opens the main screen and finishes
                // this one, and a null token shows the generic error.
                if (!isFinishing() && mWaitingDialog.isShowing()) {
                    mWaitingDialog.dismiss();
                }
                // 获取数据发生错误！
                if (token != null
                        && !TextUtils.isEmpty(token.getError_msg())) {
                    toastLongCenter(token.getError_msg());
                    btnLogin.setBackgroundResource(R.drawable.login_button_normal);
                } else {
                    if (token != null) {
                        gotoMainActivity();
                        finish();
                    } else {
                        toastLongCenter("获取数据发生错误！");
                        btnLogin.setBackgroundResource(R.drawable.login_button_normal);
                    }
                }
            }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable exception) {
                // The button drawable is reset before any message handling, so it is restored even
                // when the exception is null.
                btnLogin.setBackgroundResource(R.drawable.login_button_normal);
                // 关闭等待对话框
                if (!isFinishing() && mWaitingDialog.isShowing()) {
                    mWaitingDialog.dismiss();
                }
                if (exception == null) {
                    return;
                }
                String errmsg = exception.getMessage();
                if (errmsg == null) {
                    errmsg = "";
                }
                // Failures are sorted by message text: the rejected-account message is shown as it
                // is, timeouts retry, and any other text is parsed as JSON.
                if (errmsg.contains("当前账号不允许登录APP，请联系系统管理员!")) {
                    toastLongCenter(errmsg);
                } else if(errmsg.contains("timeout")){
                    // Retries read the fields again instead of reusing the arguments; the counter
                    // is checked before it is incremented, so retries happen at counts 0 through
                    // 3, four in the life of this activity.
                    if (mLogincount <= 3) {
                        mLogincount++;
                        Editable editUserName = edtUserName.getText();
                        Editable editPassword = edtPassword.getText();
                        login(editUserName.toString().trim(), editPassword.toString().trim());
                    } else {
                        toastLongCenter(errmsg);
                    }
                } else {
                    String msg = "获取数据发生错误！";
                    if (!StringUtils.isNullOrEmpty(errmsg)) {
                        try {
                            // When reading error_description throws JSONException, the error key
                            // is tried; if that also throws, or parsing throws a RuntimeException,
                            // the generic message stays.
                            msg = JsonUtils.parseObject(errmsg).get("error_description")
                                    .toString();
                        } catch (JSONException e) {
                            try {
                                msg = JsonUtils.parseObject(errmsg).get("error")
                                        .toString();
                            } catch (JSONException e2) {

                            }
                        } catch (RuntimeException e) {
                            e.printStackTrace();

                        }
                        toastLongCenter(msg);
                    } else {
                        // An empty message leaves nothing to show, so the exception goes to
                        // processException.
                        processException(exception);
                    }

                }

            }

        });
    }


    /**
     * Callers set msgFuncState before calling this. Outside the Diyserver config state a rent code
     * is required and the base URL lookup runs; in that state a message server URL must already be
     * saved, and the support check runs directly.
     */
    private void checkSupportMsgFunc() {

        if (!AppUtils.getConfigDiyserverState(this)) {
            mRentCode = edtRentCode.getText().toString();
            if (TextUtils.isEmpty(mRentCode)) {
                toastLongCenter("请输入企业编码");
                return;
            }
            mWaitingDialog.setTitle("提示");
            mWaitingDialog.setMessage("正在切换，请稍等...");
            mWaitingDialog.show();

            getServerBaseUrl(mRentCode, "2,9,10");

        } else {
            if (TextUtils.isEmpty(AppUtils.getMsgServerUrl(LoginPWActivity.this))) {
                toastShortCenter("请设置短信模块的BaseUrl");
                return;
            }
            mWaitingDialog.setTitle("提示");
            mWaitingDialog.setMessage("正在切换，请稍等...");
            mWaitingDialog.show();

            isSupportMsgFunc();

        }

    }

    private void initGoToChangeServerUrlActivityLauncher() {
        // A result with no data intent leaves the bottom layout unchanged; otherwise the
        // IS_SUPPORT_MSG_LOGIN extra, false by default, sets its visibility.
        mGoToChangeServerUrlActivityLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // There are no request codes
                    Intent data = result.getData();
                    if (null == data) {
                        return;
                    }
                    boolean isSupportMsgLogin = data.getBooleanExtra(IS_SUPPORT_MSG_LOGIN,false);
                    if (isSupportMsgLogin) {
                        bottomLayout.setVisibility(View.VISIBLE);
                    } else {
                        bottomLayout.setVisibility(View.GONE);
                    }
                });

    }

    @Override
    public void gotoChangeServerUrlActivity() {
        // Launching through the registered launcher sends the settings screen's result to the
        // handler set up in onCreate.
        mGoToChangeServerUrlActivityLauncher.launch(new Intent(this, ChangeServerUrlActivity.class));
    }

    @Override
    protected void getBaseUrlCallback() {

        // Outside the Diyserver config state, an empty message server URL hides the bottom layout
        // and stops here; in every other case the support check continues.
        if (!AppUtils.getConfigDiyserverState(this)) {
            if (TextUtils.isEmpty(AppUtils.getMsgServerUrl(this))) {
                bottomLayout.setVisibility(View.GONE);
                return;
            }
        }
        isSupportMsgFunc();
    }

    @Override
    protected void supportMsgFuncCallback() {

        // Each handled action resets msgFuncState to 0 first, so a later check started by updateUI
        // only shows the bottom layout; the isFinishing check skips view changes while the
        // activity is closing.
        switch (msgFuncState) {
            case 1:
                msgFuncState = 0;
                gotoMsgLogin();
                break;
            case 2:
                msgFuncState = 0;
                gotoChangePasswordActivity();
                break;
            default:
                if (!isFinishing()) {
                    bottomLayout.setVisibility(View.VISIBLE);
                }
                break;
        }

    }

    private void gotoMsgLogin() {

        Intent intent = new Intent(this, LoginMSGActivity.class);
        // The rent code is passed only outside the Diyserver config state; it is whatever
        // checkSupportMsgFunc last read from the field, untrimmed.
        if (!AppUtils.getConfigDiyserverState(this)) {
            intent.putExtra("rentcode", mRentCode);
        }
        startActivity(intent);

    }

}
