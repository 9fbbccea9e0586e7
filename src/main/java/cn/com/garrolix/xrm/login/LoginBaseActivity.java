/*
 * Base activity for login screens that resolves an authorization code into server URLs, checks
 * whether SMS login is available and sends SMS verification codes with a 60-second resend
 * countdown. getServerBaseUrl stores the web, SMS and custom URLs through AppUtils and then calls
 * the getBaseUrlCallback hook. isSupportMsgFunc and getPhoneCode later read the stored SMS URL.
 * Each request first switches the shared ServiceGenerator base URL and only then creates the Api
 * service, so the order of those two calls matters. Subclasses plug in by overriding the empty
 * hooks and by assigning mGetMsgCodeTV, which the countdown and getPhoneCode write to.
 */
package cn.com.garrolix.xrm.login;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.configuration.ConfigurationManager;
import cn.com.garrolix.corelib.model.Bean_Response;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.JsonUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.corelib.webservice.ApiUtils;
import cn.com.garrolix.corelib.webservice.ServiceGenerator;
import cn.com.garrolix.corelib.widget.WaitingDialog;
import cn.com.garrolix.ocr.VCard;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.app.Api;
import cn.com.garrolix.xrm.app.NormalWebViewActivity;
import cn.com.garrolix.xrm.app.X5WebViewActivity;
import cn.com.garrolix.xrm.model.BaseUrl;
import cn.com.garrolix.xrm.setting.ChangeServerUrlActivity;
import cn.com.garrolix.xrm.user.RentUserInfo;
import cn.com.garrolix.xrm.user.SystemUserModel;
import cn.com.garrolix.xrm.util.StatusBarUtils;

import com.blankj.utilcode.util.LogUtils;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 登录页面父类
 */
public abstract class LoginBaseActivity extends BaseActivity implements View.OnClickListener {

    public static final String IS_SUPPORT_MSG_LOGIN = "is_support_msg_login";
    /**
     * HTML agreement sentence with two anchors; onCreate parses it into agreementText so a
     * TextView can show the links.
     */
    public static final String XIE_YI = "我已阅读并同意<a href='https://www.vendor.example/useragreement_salesone.html'>" +
            "《用户服务协议》</a>" +
            "及<a href='https://www.vendor.example/privacy_salesone.html'>" +
            "《隐私政策》</a>";
    public static final String TAG = LoginBaseActivity.class.getSimpleName();
    /**
     * Parsed form of XIE_YI, ready to set on a TextView; it is built once in onCreate.
     */
    protected CharSequence agreementText;
    protected ConfigurationManager configurationManager;
    /**
     * Created in onCreate with a 60000 ms span and 1000 ms ticks; getPhoneCode starts it and
     * initGetCodeUI cancels it.
     */
    protected CountDownTimer mCountDownTimer;
    /**
     * Must be assigned by the subclass before getPhoneCode runs, because the timer ticks and
     * initGetCodeUI write to it directly and would throw a NullPointerException on null.
     */
    protected TextView mGetMsgCodeTV;
    /**
     * True from the moment a code is requested until initGetCodeUI resets it; it blocks repeat
     * sends while the countdown runs.
     */
    protected boolean mLoading;
    private SystemUserModel lastLoginUser;

    protected WaitingDialog mWaitingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //设置状态栏白底黑字
        StatusBarUtils.transparencyBar(this);
        // Status bar styling is applied before super.onCreate so that it takes effect before the
        // base class sets up the window content.
        StatusBarUtils.setStatusBarColor(this, Color.parseColor("#FFFFFF"), true);
        StatusBarUtils.setStatusBarTextColor(this, true);

        super.onCreate(savedInstanceState);
        // From API 24 the two-argument fromHtml with legacy mode is used; older releases only have
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            agreementText = Html.fromHtml(XIE_YI, Html.FROM_HTML_MODE_LEGACY);
        } else {
            agreementText = Html.fromHtml(XIE_YI);
        }
        configurationManager = new ConfigurationManager(this);
        mWaitingDialog = new WaitingDialog(this);
        mWaitingDialog.setCanceledOnTouchOutside(false);
        mCountDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Shows whole seconds left, rounded down: at 59500 ms left it shows 59, and at 999
                // ms it shows 0.
                if (millisUntilFinished != 0) {
                    mGetMsgCodeTV.setText((millisUntilFinished / 1000) + "秒后重新发送");
                } else {
                    initGetCodeUI();
                }
            }

            @Override
            public void onFinish() {
                // When the 60 seconds run out, the button text, colour and mLoading flag go back
                // to their idle state so a new code can be requested.
                initGetCodeUI();
            }
        };
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so no tick writes to the TextView after the activity is gone.
        mCountDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Only request code 10001 with RESULT_OK is handled: the VCard parcelable under
                // "result" is shown as JSON in a dialog. Other codes are ignored.
                case 10001:
                    VCard vCard = data.getParcelableExtra("result");
                    new AlertDialog.Builder(this).setMessage(JsonUtils.toJSONString(vCard)).create().show();
                    break;
            }
        }
    }

    /**
     * 授权码转换Url
     *
     * @param rentCode   授权码
     * @param moduleCode 模块号
     */
    public void getServerBaseUrl(final String rentCode, String moduleCode) {

        Map<String, Object> params = new HashMap<>();
        params.put("code", rentCode);// 授权码
        params.put("type", moduleCode);// 模块号
        // Lookups always go to this fixed host, no matter which server was stored before, and the
        // shared base URL stays switched after the call.
        ServiceGenerator.changeApiBaseUrl("https://api.example:82/");
        ServiceGenerator.createService(Api.class)
                .getBaseUrl(params)
                .enqueue(new Callback<Bean_Response<BaseUrl>>() {
                    @Override
                    public void onResponse(Call<Bean_Response<BaseUrl>> call, Response<Bean_Response<BaseUrl>> response) {
                        // The waiting dialog is dismissed before the body is inspected, so it
                        // closes on every response path.
                        if (mWaitingDialog.isShowing()) {
                            mWaitingDialog.dismiss();
                        }
                        if (response.isSuccessful()) {
                            Bean_Response<BaseUrl> rspData = response.body();
                            // Success needs all three: a body, ErrorCode 0 and a non-null Data.
                            // Anything else takes the error branch below.
                            if (rspData != null && rspData.getErrorCode() == 0 && rspData.getData() != null) {
                                BaseUrl baseUrl = rspData.getData();
                                // 短信基础url
                                String smsUrl = baseUrl.ServiceOne_fssmsapi;
                                // 默认基础WEB URL
                                String webUrl = baseUrl.ServiceOne_SalesAPP;
                                // 自定义基础URL
                                String oldWebUrl = baseUrl.OneMars_url;
                                if (!TextUtils.isEmpty(oldWebUrl) && !oldWebUrl.endsWith("/")) {
                                    oldWebUrl += "/";
                                }
                                // 短信基础URL
                                if (!TextUtils.isEmpty(smsUrl) && !smsUrl.endsWith("/")) {
                                    smsUrl += "/";
                                }
                                // 默认WEB基础URL
                                if (!TextUtils.isEmpty(webUrl) && !webUrl.endsWith("/")) {
                                    webUrl += "/";
                                }
                                // 判断url地址是否一致，如果不一致，清空HTML版本号
                                if (!TextUtils.isEmpty(webUrl)) {
                                    if (!webUrl.equals(AppUtils.getServerUrl(LoginBaseActivity.this))) {
                                        AppUtils.setHtmlVersionCode(LoginBaseActivity.this, "0.0.0.0");
                                    }
                                    AppUtils.setServerUrl(LoginBaseActivity.this, webUrl);
                                }
                                // webUrl is recorded for the code even when empty or null. The SMS
                                // and custom URLs are stored as "" when missing, which makes
                                // isSupportMsgFunc return early.
                                RentUserInfo.UpdateRentUrl(rentCode, webUrl);
                                AppUtils.setMsgServerUrl(LoginBaseActivity.this, TextUtils.isEmpty(smsUrl) ? "" : smsUrl);
                                AppUtils.setCustomServerUrl(LoginBaseActivity.this, TextUtils.isEmpty(oldWebUrl) ? "" : oldWebUrl);
                                // Subclass hook; it runs only after all URLs have been stored.
                                getBaseUrlCallback();
                            } else {
                                if (rspData != null) {
                                    // The SMS URL is cleared only when a body came back with an
                                    // error; a null body leaves the stored SMS URL as it was.
                                    AppUtils.setMsgServerUrl(LoginBaseActivity.this, "");
                                    toastShortCenter(rspData.getMessage());
                                } else {
                                    toastLongCenter("Response Body is Null");
                                }
                                // Maps the code to null so it has no usable server address, then
                                // asks the subclass to hide the SMS controls.
                                RentUserInfo.UpdateRentUrl(rentCode, null);
                                hiddenMsgLayout();
                            }
                        } else {
                            Log.e(TAG, "response code:" + response.code());
                            RentUserInfo.UpdateRentUrl(rentCode, null);
                            hiddenMsgLayout();
                            // The message comes from the body when one was parsed, otherwise from
                            // the HTTP status message.
                            toastLongCenter(response.body() != null ? response.body().getMessage() : response.message());
                        }
                    }

                    @Override
                    public void onFailure(Call<Bean_Response<BaseUrl>> call, Throwable t) {
                        LogUtils.d("onFailure:\n url: " + call.request().url() + "\n msg: " + t.getMessage());
                        // On a network failure the code is mapped to null and the error is shown.
                        // Here the dialog is dismissed last, hiddenMsgLayout is not called and the
                        // stored SMS URL is left unchanged.
                        RentUserInfo.UpdateRentUrl(rentCode, null);
                        toastLongCenter(t.getMessage());
                        if (mWaitingDialog.isShowing()) {
                            mWaitingDialog.dismiss();
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // 连按两次退出程序
        onBackDoublePressed();
    }

    /**
     * 授权码转换完成回调
     */
    protected void getBaseUrlCallback() {

    }

    /**
     * Empty hook called when the code lookup fails, so subclasses can hide their SMS login
     * controls.
     */
    protected void hiddenMsgLayout() {

    }

    protected void toastLongCenter(String message) {
        ToastUtils.longToastCenter(this, message);
    }

    protected void toastShortCenter(String message) {
        ToastUtils.shortToastCenter(this, message);
    }

    /**
     * 跳转到服务器ip设置页面
     */
    public void gotoChangeServerUrlActivity() {
        // 跳转到服务器ip设置页面
        Intent i = new Intent(this, ChangeServerUrlActivity.class);
        startActivity(i);
    }

    /**
     * 跳转到忘记密码界面
     */
    public void gotoChangePasswordActivity() {
        // 跳转到忘记密码界面
        Intent i = new Intent(this, ForgetPWStep1Activity.class);
        startActivity(i);
    }

    /**
     * 跳转到主界面
     */
    public void gotoMainActivity() {
        Intent i = new Intent(this, X5WebViewActivity.class);
        i.putExtra("extra.url", "main");
        startActivity(i);
    }

    /**
     * 跳转到隐私政策
     */
    public void gotoPrivacyActivity(String url) {
        Intent i = new Intent(this, NormalWebViewActivity.class);
        i.putExtra("privacy_url", url);
        startActivity(i);
    }

    /**
     * 控制button是否可以点击
     *
     * @param enable 是否可点
     */
    public void loginButtonChangeBackground(boolean enable, View view) {
        // The drawable and the enabled state always change together, so the look matches whether
        // the button can be clicked.
        if (enable) {
            view.setBackgroundResource(R.drawable.login_button_normal);
            view.setEnabled(true);
        } else {
            view.setBackgroundResource(R.drawable.login_button_focused);
            view.setEnabled(false);
        }
    }

    /**
     * 是否支持短信功能
     */
    protected void isSupportMsgFunc() {
        // With no stored SMS URL there is nothing to ask, and no request is made.
        if (TextUtils.isEmpty(AppUtils.getMsgServerUrl(this))) {
            return;
        }
        ServiceGenerator.changeApiBaseUrl(AppUtils.getMsgServerUrl(this));
        Api api = ServiceGenerator.createService(Api.class);
        Map<String, Object> params = new HashMap<>();
        // The current timestamp goes into the map before signing, so the signature covers it. Any
        // "sign" entry is then removed before sending.
        params.put("timestamp", System.currentTimeMillis());
        params.put("signature", ApiUtils.signMD5(params));
        params.remove("sign");
        Call<Bean_Response<Object>> call = api.supportMsgLogin(params);
        call.enqueue(new Callback<Bean_Response<Object>>() {
            @Override
            public void onResponse(Call<Bean_Response<Object>> call, Response<Bean_Response<Object>> response) {
                // The body is turned back into JSON text so it can be read as plain keys with
                // org.json. A null body becomes the text "null", which the JSONObject constructor
                // rejects, so it ends up in the catch.
                String json = new Gson().toJson(response.body());
                // isFinishing guards the dialog, because this callback can arrive after the user
                // has left the screen.
                if (!isFinishing()) {
                    if (mWaitingDialog.isShowing()) {
                        mWaitingDialog.dismiss();
                    }
                }
                if (response.isSuccessful()) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        int ErrorCode = jsonObject.optInt("ErrorCode");
                        JSONObject dataJson = jsonObject.optJSONObject("Data");
                        String Message = jsonObject.optString("Message");
                        if (ErrorCode == 0 && dataJson != null) {
                            // Only a Data object with SupportsSMSLogin true triggers the hook;
                            // false or missing shows the "not supported" toast.
                            if (dataJson.optBoolean("SupportsSMSLogin")) {
                                supportMsgFuncCallback();
                            } else {
                                toastShortCenter("不支持短信登陆");
                            }
                        } else {
                            toastLongCenter(Message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d(TAG, "response code:" + response.code());
                    // On a non-2xx reply only the numeric HTTP status is shown to the user.
                    toastLongCenter(response.code() + "");
                }
            }

            @Override
            public void onFailure(Call<Bean_Response<Object>> call, Throwable t) {
                if (!isFinishing()) {
                    if (mWaitingDialog.isShowing()) {
                        mWaitingDialog.dismiss();
                    }
                }
                Log.d(TAG, "onFailure:" + call.request().url() + "\n msg:" + t.getMessage());
                toastLongCenter(t.getMessage());
            }
        });
    }

    /**
     * 短信功能支持回调
     */
    protected void supportMsgFuncCallback() {

    }

    /**
     * 发送验证码
     *
     * @param uName    电话号码
     * @param msgType  消息类型 0：短信登陆验证码 1：重置密码验证码
     */
    protected void getPhoneCode(String uName, int msgType) {
        // The countdown starts and the button is dimmed before the request goes out. If the
        // request fails, initGetCodeUI undoes this. It also uses the stored SMS URL without
        // checking whether it is empty.
        if (!mLoading) {
            mCountDownTimer.start();
            mLoading = true;
            mGetMsgCodeTV.setTextColor(Color.parseColor("#81ADDA"));
            ServiceGenerator.changeApiBaseUrl(AppUtils.getMsgServerUrl(this));
            Api api = ServiceGenerator.createService(Api.class);
            Map<String, Object> params = new HashMap<>();
            params.put("timestamp", System.currentTimeMillis());
            // timestamp and phoneNumber are both added before signMD5, so the signature covers
            // both.
            params.put("phoneNumber", uName);
            params.put("signature", ApiUtils.signMD5(params));
            params.remove("sign");
            // msgType 0 sends a login code; every other value goes to the reset-code endpoint.
            Call<Bean_Response<Object>> call = msgType == 0 ? api.sendMessage(params) : api.sendRestCodeMessage(params);
            call.enqueue(new Callback<Bean_Response<Object>>() {
                @Override
                public void onResponse(Call<Bean_Response<Object>> call, Response<Bean_Response<Object>> response) {
                    String json = new Gson().toJson(response.body());
                    if (response.isSuccessful()) {
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            int ErrorCode = jsonObject.optInt("ErrorCode");
                            JSONObject dataJson = jsonObject.optJSONObject("Data");
                            String Message = jsonObject.optString("Message");
                            if (ErrorCode == 0 && dataJson != null) {
                                // On a confirmed send the countdown keeps running. Every other
                                // outcome below calls initGetCodeUI so the user can retry at once.
                                if (dataJson.optBoolean("isSuccess")) {
                                    toastShortCenter("短信验证码发送成功");
                                } else {
                                    toastShortCenter("短信验证码发送失败");
                                    initGetCodeUI();
                                }
                            } else {
                                toastLongCenter(Message);
                                initGetCodeUI();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            initGetCodeUI();
                        }
                    } else {
                        Log.d(TAG, "response code:" + response.code());
                        initGetCodeUI();
                    }
                }

                @Override
                public void onFailure(Call<Bean_Response<Object>> call, Throwable t) {
                    Log.d(TAG, "onFailure:" + call.request().url() + "\n msg:" + t.getMessage());
                    initGetCodeUI();
                }
            });
        }

    }

    /**
     * Puts the code button back to its idle state and clears mLoading. It runs on timer finish and
     * on send failures; cancelling the timer inside onFinish does no harm.
     */
    private void initGetCodeUI() {
        mLoading = false;
        mGetMsgCodeTV.setText("获取验证码");
        mGetMsgCodeTV.setTextColor(Color.parseColor("#0059B3"));
        mCountDownTimer.cancel();
    }
}
