/*
 * Lets the user turn custom server addresses on or off and edit three of them: business, message
 * and base platform. Saving with the switch on checks and normalises the addresses and probes the
 * business address in the background. On success it wipes local HTML scripts, messages, contacts,
 * menus and users, stores the new addresses, then asks the message server whether SMS login is
 * supported. That answer is returned as an extra in the activity result. Saving with the switch
 * off clears all three stored addresses and finishes.
 */
package cn.com.garrolix.xrm.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import cn.com.garrolix.contact.ContactManager;
import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.model.Bean_Response;
import cn.com.garrolix.corelib.utils.APPServerUriUtil;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.corelib.webservice.ApiUtils;
import cn.com.garrolix.corelib.webservice.ServiceGenerator;
import cn.com.garrolix.corelib.widget.WaitingDialog;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.app.Api;
import cn.com.garrolix.xrm.login.LoginBaseActivity;
import cn.com.garrolix.xrm.menu.SystemMenuManager;
import cn.com.garrolix.xrm.message.MessageManager;
import cn.com.garrolix.xrm.user.UserManager;
import cn.com.garrolix.xrm.util.StatusBarUtils;
import cn.com.garrolix.xrm.version.VersionManager;

import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.android.AndroidDeferredManager;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangeServerUrlActivity extends BaseActivity {
    public final static String TAG = ChangeServerUrlActivity.class.getSimpleName();

    private EditText edtServerUrl;
    private EditText edtMsgUrl;
    private EditText edtCustomUrl;
    private Switch mSwitch;
    private WaitingDialog mWaitingDialog;
    /**
     * Business address as stored when the screen opened, which may be empty. Saving an unchanged
     * business address finishes without switching.
     */
    private String mOriginUrl;
    private LinearLayout customLayout;
    private LinearLayout msgLayout;
    private LinearLayout businessLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StatusBarUtils.transparencyBar(this);
        StatusBarUtils.setStatusBarColor(this, Color.parseColor("#FFFFFF"), true);
        StatusBarUtils.setStatusBarTextColor(this, true);
        super.onCreate(savedInstanceState);
        try {
            setContentView();
        } catch (Exception e) {
            processException(e);
        }

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_change_serverurl;
    }

    @Override
    protected void initViews() {
        edtCustomUrl = findViewById(R.id.edt_custom_url);
        edtMsgUrl = findViewById(R.id.edt_msg_url);
        edtServerUrl = findViewById(R.id.edt_server_url);
        customLayout = findViewById(R.id.custom_layout);
        msgLayout = findViewById(R.id.msg_layout);
        businessLayout = findViewById(R.id.work_layout);


        // On open, the three address rows follow the stored custom-server flag. The switch
        // listener below shows or hides them the same way later.
        if(APPServerUriUtil.GetDiyServerState(this)){
            businessLayout.setVisibility(View.VISIBLE);
            msgLayout.setVisibility(View.VISIBLE);
            customLayout.setVisibility(View.VISIBLE);
        } else {
            businessLayout.setVisibility(View.GONE);
            msgLayout.setVisibility(View.GONE);
            customLayout.setVisibility(View.GONE);
        }

        mSwitch = findViewById(R.id.server_switch);
        mSwitch.setChecked(APPServerUriUtil.GetDiyServerState(this));
        mSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked){
                businessLayout.setVisibility(View.VISIBLE);
                msgLayout.setVisibility(View.VISIBLE);
                customLayout.setVisibility(View.VISIBLE);
            } else {
                businessLayout.setVisibility(View.GONE);
                msgLayout.setVisibility(View.GONE);
                customLayout.setVisibility(View.GONE);
                // Turning the switch off also hides the soft keyboard, using the decor view's
                // window token. If there is no decor view yet, or the call throws, the keyboard is
                // left as it is.
                View view=getWindow().peekDecorView();//用来操作输入法
                if(view!=null){
                    try {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputManager != null) {
                            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    } catch (Exception e) {
                        Log.d("",e.getMessage());
                    }
                }
            }
        });
        String businessUrl = StringUtils.isNullOrEmpty(AppUtils.getServerUrl(this)) ?"http://" : AppUtils.getServerUrl(this);
        String msgUrl = StringUtils.isNullOrEmpty(AppUtils.getMsgServerUrl(this)) ? "" : AppUtils.getMsgServerUrl(this);
        String customUrl = StringUtils.isNullOrEmpty(AppUtils.getCustomServerUrl(this)) ? "" : AppUtils.getCustomServerUrl(this);
        mOriginUrl = AppUtils.getServerUrl(this);
        this.edtServerUrl.setText(businessUrl);
        this.edtMsgUrl.setText(msgUrl);
        this.edtCustomUrl.setText(customUrl);
        mWaitingDialog = new WaitingDialog(this);
    }


    public void changeServerUrl(View view) {
        if (mSwitch.isChecked()) {
            String businessUrl = edtServerUrl.getText().toString();
            if (!StringUtils.isUrl(businessUrl)) {
                toast("业务模块输入的地址格式不正确");
                return;
            }
            if (!businessUrl.endsWith("/")) {
                businessUrl = businessUrl + "/";
            }

            String msgUrl = edtMsgUrl.getText().toString();
            if (!TextUtils.isEmpty(msgUrl)) {
                if (!StringUtils.isUrl(msgUrl)) {
                    toast("短信模块输入的地址格式不正确");
                    return;
                }
                if (!msgUrl.endsWith("/")) {
                    msgUrl = msgUrl + "/";
                }
            }
            String customUrl = edtCustomUrl.getText().toString();
            if (!TextUtils.isEmpty(customUrl)) {
                if (!StringUtils.isUrl(customUrl)) {
                    toast("基础平台模块输入的地址格式不正确");
                    return;
                }
                if (!customUrl.endsWith("/")) {
                    customUrl = customUrl + "/";
                }
            }
            if (businessUrl.equals(mOriginUrl)) {
                finish();
                return;
            }
            switchToNewServer(businessUrl, msgUrl, customUrl);
        } else {
            // With the switch off, all three addresses are cleared to empty and the flag is stored
            // as false. There is no connection test and no data wipe.
            AppUtils.setServerUrl(this, "");
            AppUtils.setMsgServerUrl(this, "");
            AppUtils.setCustomServerUrl(this, "");
            APPServerUriUtil.SetDiyServerState(this, mSwitch.isChecked());
            finish();
        }
    }

    /**
     * Runs SettingManager.tryConnect on a background thread. Back on the UI thread, it either
     * reports a failed probe or resets local state for the new server. Stored addresses change
     * only after a successful probe, so a false or throwing probe leaves the old configuration in
     * place.
     */
    private void switchToNewServer(final String businessUrl, final String msgUrl, final String customUrl) {
        if (!mWaitingDialog.isShowing())
            mWaitingDialog.show();
        mWaitingDialog.setMessage("正在切换环境...");
        new AndroidDeferredManager().when(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return SettingManager.getInstance(ChangeServerUrlActivity.this).tryConnect(businessUrl);
            }
        }).done(new DoneCallback<Boolean>() {
            @Override
            public void onDone(Boolean result) {
                // A false probe keeps the screen open, so the addresses can be corrected and saved
                // again.
                if (!result) {
                    toast("尝试连接失败，请检查地址是否正确配置！");
                    mWaitingDialog.dismiss();
                } else {
                    if (mWaitingDialog.isShowing())
                        mWaitingDialog.dismiss();
                    // 删除已有的数据

                    //删除H5脚本
                    File dir = new File(VersionManager.getInstance(ChangeServerUrlActivity.this).getHtml5Dir());
                    // Local data tied to the previous server is removed before the new addresses
                    // are saved: first the HTML5 directory if it exists, then messages, contacts,
                    // menus and system users.
                    if (dir.exists()) {
                        com.blankj.utilcode.util.FileUtils.delete(dir);
                    }
                    //删除消息
                    MessageManager.getInstance(ChangeServerUrlActivity.this).clearLocalMessages();
                    //删除通讯录
                    ContactManager.getInstance(ChangeServerUrlActivity.this).clearLocalContacts();
                    //删除菜单
                    SystemMenuManager.getInstance(ChangeServerUrlActivity.this).clearLocalMenus();
                    //删除本地用户
                    UserManager.getInstance(ChangeServerUrlActivity.this).clearLocalSystemUsers();
                    AppUtils.setHtmlVersionCode(ChangeServerUrlActivity.this, "0.0.0.0");
                    AppUtils.setServerUrl(ChangeServerUrlActivity.this, businessUrl);
                    AppUtils.setMsgServerUrl(ChangeServerUrlActivity.this, msgUrl);
                    AppUtils.setCustomServerUrl(ChangeServerUrlActivity.this, customUrl);
                    APPServerUriUtil.SetDiyServerState(ChangeServerUrlActivity.this, mSwitch.isChecked());
                    // The dialog is already closed at this point. The activity result is set, and
                    // the screen finished, only inside checkSupportMsgLogin.
                    checkSupportMsgLogin();
                }
            }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                if (mWaitingDialog.isShowing())
                    mWaitingDialog.dismiss();
                processException(result);
            }
        });
    }

    /**
     * Sets RESULT_OK with IS_SUPPORT_MSG_LOGIN true only when the server answers ErrorCode 0 with
     * Data.SupportsSMSLogin true. Every other outcome gives RESULT_CANCELED with false. With no
     * stored message address, it cancels at once and sends no request.
     */
    private void checkSupportMsgLogin() {
        if (TextUtils.isEmpty(AppUtils.getMsgServerUrl(this))){
            finishWithResult(Activity.RESULT_CANCELED, new Intent().putExtra(LoginBaseActivity.IS_SUPPORT_MSG_LOGIN, false));
            return;
        }

        // Points the ServiceGenerator base URL at the message server before the Api is created, so
        // supportMsgLogin is sent there.
        ServiceGenerator.changeApiBaseUrl(AppUtils.getMsgServerUrl(this));
        final Api api = ServiceGenerator.createService(Api.class);
        Map<String, Object> data = new HashMap<>();
        // The request carries a millisecond timestamp and a signature that ApiUtils.signMD5
        // computes over the map before the signature is added.
        data.put("timestamp", System.currentTimeMillis());
        String sign = ApiUtils.signMD5(data);
        data.put("signature", sign);
        data.remove("sign");
        api.supportMsgLogin(data).enqueue(new Callback<Bean_Response<Object>>() {
            @Override
            public void onResponse(Call<Bean_Response<Object>> call, Response<Bean_Response<Object>> response) {
                // The body is turned back into JSON with Gson and parsed again with org.json, so
                // fields are read by their JSON names. A null body serialises to "null", which
                // throws JSONException when parsed as an object and leaves isSupport false.
                String result =  new Gson().toJson(response.body());
                runOnUiThread(() -> {
                    if (mWaitingDialog.isShowing())
                        mWaitingDialog.dismiss();
                });
                boolean isSupport = false;
                if(response.isSuccessful()){
                    try{

                        JSONObject object = new JSONObject(result);
                        int errorCode = object.optInt("ErrorCode");
                        JSONObject dataJson = object.optJSONObject("Data");
                        String message = object.optString("Message");
                        // A zero ErrorCode with missing Data, or any non-zero code, counts as
                        // unsupported, and the server Message is added to the toast.
                        if(errorCode == 0 && dataJson!=null) {
                            boolean supportsSMSLogin = dataJson.optBoolean("SupportsSMSLogin");
                            if(supportsSMSLogin){   //支持短信登录
                                isSupport = true;
                            } else {
                                toast("不支持短信登陆");
                            }
                        } else {
                            toast("不支持短信登陆\n" + message);
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                } else {
                    Log.d(TAG, "response code:" + response.code());
                    toast("不支持短信登陆\n" + response.code());
                }
                // Reached after every branch of onResponse, a caught JSON error included, so
                // onResponse finishes the screen in each case.
                finishWithResult(isSupport?Activity.RESULT_OK:Activity.RESULT_CANCELED, new Intent().putExtra(LoginBaseActivity.IS_SUPPORT_MSG_LOGIN, isSupport));
            }

            @Override
            public void onFailure(Call<Bean_Response<Object>> call, Throwable t) {
                runOnUiThread(() -> {
                    if (mWaitingDialog.isShowing())
                        mWaitingDialog.dismiss();
                });
                Log.d(TAG, "onFailure:" + call.request().url() + "\n msg:" + t.getMessage());
                toast("不支持短信登陆\n" + t.getMessage());
                finishWithResult(Activity.RESULT_CANCELED, new Intent().putExtra(LoginBaseActivity.IS_SUPPORT_MSG_LOGIN, false));
            }
        });
    }

    private void toast(String msg) {
        ToastUtils.shortToastCenter(this, msg);
    }

    private void finishWithResult(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }
}
