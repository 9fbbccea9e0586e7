/*
 * Launch screen that decides whether the user goes to the main web view or the login screen. If
 * the privacy prompt was never accepted, a dialog is shown first: accepting initializes the SDK,
 * stores the flag and continues, while declining exits the app. initView then runs a background
 * check of the last login: a login under a week old that was not logged off triggers an update
 * check and a full login, and its result picks the next screen. login fills the static
 * XrmApplication settings and the CurrentUser session, then signs in to TRTCMeeting. The
 * isAppUpdate flag stops the first callback from routing when updateAPP has taken over the login
 * and routing.
 */
package cn.com.garrolix.xrm.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebStorage;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.configuration.ConfigurationManager;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.authentication.AccessTokenModel;
import cn.com.garrolix.xrm.authentication.AuthenticationManager;
import cn.com.garrolix.xrm.dialog.PrivacyDialog;
import cn.com.garrolix.xrm.guide.GuideServerUrlActivity;
import cn.com.garrolix.xrm.login.LoginPWActivity;
import cn.com.garrolix.xrm.rtc.model.TRTCMeeting;
import cn.com.garrolix.xrm.rtc.model.TRTCMeetingCallback;
import cn.com.garrolix.xrm.user.RemoteUserModel;
import cn.com.garrolix.xrm.user.SystemUserModel;
import cn.com.garrolix.xrm.user.UserManager;
import cn.com.garrolix.xrm.util.StatusBarUtils;
import cn.com.garrolix.xrm.version.VersionManager;
import cn.com.garrolix.xrm.version.VersionModel;
import cn.jpush.android.api.JPushInterface;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.android.AndroidDeferredManager;

public class WelcomeActivity extends BaseActivity {
    private PrivacyDialog privacyDialog;
    /**
     * Read once in onCreate from the stored setting; it also decides whether the push library gets
     * the onResume and onPause calls.
     */
    private boolean mAgreePrivacy;
    private static final String TAG = WelcomeActivity.class.getSimpleName();

    private boolean isLogin = false;
    /**
     * Set inside the background call when an update is reported, and read in the done callback to
     * skip routing there, because updateAPP routes on its own.
     */
    private Boolean isAppUpdate = false;


    /**
     * Sends a badge count for this app's launch activity to the launcher badge content provider at
     * the parsed URI; a negative count is sent as 0, and any exception from building or sending
     * the request is discarded.
     */
    public static void setBadgeNumber(Context context, int count){
        try {
            if (count < 0) {
                count = 0;
            }
            Bundle bundle = new Bundle();
            bundle.putString("package",context.getPackageName());
            String launchClassName = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                    .getComponent().getClassName();
            bundle.putString("class", launchClassName);
            bundle.putInt("badgenumber", count);
            context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                    "change_badge",null,bundle);
        }  catch (Exception e) {

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Status bar styling and the privacy flag are set before super.onCreate.
        StatusBarUtils.setStatusBarColor(this, Color.parseColor("#FFFFFF"), true);
        StatusBarUtils.setStatusBarTextColor(this, true);
        mAgreePrivacy = AppUtils.getShowPrivacy(this);
        super.onCreate(savedInstanceState);
        setContentView();
        if (mAgreePrivacy) {
            initView();
        }else {
            // Nothing else starts until the user answers the dialog, so initView runs only after
            // acceptance.
            privacyDialog = new PrivacyDialog(WelcomeActivity.this);
            privacyDialog.setOnClickBottomListener(new PrivacyDialog.OnClickBottomListener() {
                @Override
                public void onPositiveClick() {
                    privacyDialog.dismiss();
                    // The SDK is initialized only after consent, and before initView starts the
                    // login that uses it.
                    XrmApplication.getInstance().initSDK();
                    AppUtils.setShowPrivacy(WelcomeActivity.this,true);
                    initView();
                }

                @Override
                public void onNegativeClick() {
                    privacyDialog.dismiss();
                    // Declining exits the application instead of continuing without consent.
                    mApplication.exit();
                }
            }).show();
        }
    }



    /**
     * This runs on the background thread of the deferred call. If authentication yields no token,
     * it throws before any user state is touched, so the callers open the login screen.
     */
    private void login(String phone, String password) throws Exception {
        AccessTokenModel accessTokenModel = AuthenticationManager.getInstance(WelcomeActivity.this).authSync(phone,password);
        if(accessTokenModel == null)  throw new Exception("no access token");
        final ConfigurationManager cm = new ConfigurationManager(WelcomeActivity.this);
        // Stores the current time in milliseconds under "offline_time" as soon as a token is
        // obtained.
        cm.setLongMillis("offline_time", Calendar.getInstance().getTimeInMillis());
        String accessToken = accessTokenModel.getAccessToken();
        String refreshToken = accessTokenModel.getRefreshToken();
        // Tokens go on CurrentUser before fetchUserInfo and getUserSig run, so they are already in
        // place when those calls are made; later lines set them again and then save.
        CurrentUser.getInstance().setToken(accessToken);
        CurrentUser.getInstance().setRefreshToken(refreshToken);
        RemoteUserModel model = UserManager.getInstance(WelcomeActivity.this).fetchUserInfo();
        // These static fields on XrmApplication carry the fetched server settings to the rest of
        // the app.
        XrmApplication.gTrtcSdkAppId = model.getTrtcSdkAppId();
        XrmApplication.gEnableUploadImg2Cloud = model.isEnableUploadImg2Cloud();
        XrmApplication.gVideoResolution = model.getVideoResolution();
        XrmApplication.gEnableDelCameraSrc = model.isEnableDelCameraSrc();
        XrmApplication.gPrivacy = model.getPrivacy();
        XrmApplication.gGoogleKey = model.getGoogleKey();
        XrmApplication.gVideoTime = model.getVideoTime();
        String userId = model.getUserId();
        String username = model.getUsername();
        final VersionManager vm = VersionManager.getInstance(WelcomeActivity.this);
        vm.updateHtml5IfNecessary();
        CurrentUser currentUser = CurrentUser.getInstance();
        currentUser.setNotificationSignalRUrl(model.getNotificationSignalRUrl());
        currentUser.setTenantCode(model.getTenantCode());
        currentUser.setId(userId);
        currentUser.setName(username);
        currentUser.setRefreshToken(refreshToken);
        currentUser.setToken(accessToken);
        String sig = AuthenticationManager.getInstance(WelcomeActivity.this).getUserSig();
        currentUser.setUserSig(sig);
        currentUser.setWaterMarkEntity(model.getWaterMark());
        currentUser.setFaceRecognition(model.getFaceRecognition());
        // Persists the session fields set above.
        currentUser.save();
        // The user id is passed without hyphens, for example "ab-12-cd" becomes "ab12cd"; the
        // callback ignores the result code, so a failed meeting login does not stop navigation.
        TRTCMeeting.sharedInstance(WelcomeActivity.this).login(XrmApplication.gTrtcSdkAppId,
                userId.replaceAll("-",""),
                sig, new TRTCMeetingCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAgreePrivacy) {
            // Push lifecycle calls are made only when consent was already stored at creation time.
            JPushInterface.onResume(this);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAgreePrivacy) {
            JPushInterface.onPause(this);
        }

    }

    @Override
    protected void initViews() {

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_welcome;
    }

    private static final String KEY_TITLE = "n_title";
    private static final String KEY_CONTENT = "n_content";
    private static final String KEY_EXTRAS = "n_extras";
    private static final String KEY_MSGID = "msg_id";
    private static final String KEY_WHICH_PUSH_SDK = "rom_type";

    private void initView() {
        // Clears the web storage held for the "subappBeforeComponent" origin on each start.
        WebStorage.getInstance().deleteOrigin("subappBeforeComponent");
        try {
            setBadgeNumber(this,0);
        } catch (Throwable ex) {
            Log.e(TAG, "unsupport");
        }
        try {
            // The Callable runs off the main thread. Its Boolean chooses the screen: true goes to
            // the main view, and false goes to login unless an update took over.
            new AndroidDeferredManager().when(new Callable<Boolean>() {
                /**
                 * Computes a result, or throws an exception if unable to do so.
                 *
                 * @return computed result
                 * @throws Exception if unable to compute a result
                 */
                @Override
                public Boolean call() throws Exception {
                    try {
                        boolean result = false;
                        SystemUserModel systemUserModel = SystemUserModel.getLastLoginSystemUser();
                        Date nowDate = new Date();
                        // With no saved user, the current time is used so the hour math does not
                        // fail; the null check below still rules out auto-login.
                        Date loginTime = systemUserModel != null ? systemUserModel.getLoginTime() : nowDate;
                        int hour = differentHoursByMillisecond(loginTime,nowDate);
                        Log.d(TAG, hour + "");
                        Log.d(TAG, nowDate.getTime() + "");
                        Log.d(TAG, loginTime.getTime() + "");
                        // auto login only if the last login is less than a week old and the user did not log off
                        if (systemUserModel != null && systemUserModel.getLogOff() == 0 && hour < 24 * 7) {
                            result = true;
                        }
                        if (result) {
                            // The update check runs only for users who qualify for auto-login.
                            VersionModel vm = VersionManager.getInstance(WelcomeActivity.this).checkAppUpdateSync();
                            if (vm != null && vm.isUpdate()) {
                                isAppUpdate = true;
                                // Sets the flag first, then hands the same saved credentials to
                                // updateAPP and returns false. The done callback below then does
                                // nothing, and updateAPP alone decides the next screen.
                                updateAPP(systemUserModel.getSystemUserCode(), systemUserModel.getPassword());
                                return false;
                            }
                        }

                        if (result) {
                            login(systemUserModel.getSystemUserCode(), systemUserModel.getPassword());
                        } else {
                            // Keeps the welcome screen visible for 1.5 seconds before moving to
                            // the login screen.
                            Thread.sleep(1500);
                        }
                        return result;
                    } catch (Exception e) {
                    }
                    // Any exception, including a failed login, ends here as false, which sends the
                    // user to login.
                    return false;
                }
            }).done(new DoneCallback<Boolean>() {
                @Override
                public void onDone(Boolean result) {
                    if (!isAppUpdate) {
                        if (result) {
                            gotoMainActivity();
                        } else {
                            gotoLoginActivity();
                        }
                    }

                }
            });
        } catch (Exception ex) {
            // Only catches failures while setting up the deferred call; failures inside the call
            // are handled above.
            gotoLoginActivity();
        }
    }


    /**
     * Runs login again in a new deferred call. Success opens the main view, and any thrown
     * exception, such as a missing token, opens the login screen.
     */
    private void updateAPP(String phone, String password) {
        new AndroidDeferredManager().when(new Callable<Boolean>() {
            /**
             * Computes a result, or throws an exception if unable to do so.
             *
             * @return computed result
             * @throws Exception if unable to compute a result
             */
            @Override
            public Boolean call() throws Exception {
                login(phone, password);
                return true;
            }
        }).done(new DoneCallback<Boolean>() {
            @Override
            public void onDone(Boolean result) {
                gotoMainActivity();
            }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable t) {
                gotoLoginActivity();
            }
        });
    }


    private void gotoGuideServerUrlActivity() {
        Intent intent = new Intent(WelcomeActivity.this, GuideServerUrlActivity.class);
        startActivity(intent);
        finish();
    }

    private void gotoLoginActivity() {
        Intent intent = new Intent(WelcomeActivity.this, LoginPWActivity.class);
        startActivity(intent);
        finish();
    }

    private void gotoMainActivity() {
        Intent intent = new Intent(WelcomeActivity.this, X5WebViewActivity.class);
        // Forwards the "JMessageExtra" string from the launching intent, or null if absent, and
        // asks the web view to load "main".
        intent.putExtra("JMessageExtra", this.getIntent().getStringExtra("JMessageExtra"));
        intent.putExtra("extra.url", "main");
        startActivity(intent);
        finish();
    }

    // returns the number of whole hours between the two dates
    public static int differentHoursByMillisecond(Date date1, Date date2) {
        Log.d(TAG, "123");
        // The millisecond difference is divided by 3,600,000 and truncated, so 5,400,000 ms (90
        // minutes) gives 1. The result is negative when date1 is later than date2.
        return (int)((date2.getTime()-date1.getTime())/(1000 * 60 * 60));
    }

}
