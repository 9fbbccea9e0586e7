/*
 * Connects to a single fixed Bluetooth printer address when the test view is clicked. The click
 * requests the BLUETOOTH and BLUETOOTH_ADMIN permissions through PermissionUtils. Once they are
 * granted, a progress dialog shows while AndroidDeferredManager runs PortOpen in the background,
 * and the done or fail callback dismisses it. Success returns RESULT_OK and finishes the activity;
 * failure shows a toast and leaves it open.
 */
package cn.com.garrolix.xrm.print;

import HPRTAndroidSDK.ZPL.HPRTPrinterHelper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.dialog.ProgressDialog;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.PermissionUtils;

import java.util.List;
import java.util.concurrent.Callable;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.android.AndroidDeferredManager;

public class SelectPrinterActivity extends Activity {

    private static final String TAG = "SelectPrinterActivity";

    ProgressDialog mConnectDialog;

    HPRTPrinterHelper mHPRTPrinterHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_printer);

        // The helper and dialog are created before initViews because the click handler uses both.
        mHPRTPrinterHelper = HPRTPrinterHelper.getHPRT(SelectPrinterActivity.this);
        mConnectDialog = new ProgressDialog(SelectPrinterActivity.this);

        initViews();
    }

    protected void initViews() {
        findViewById(R.id.test).setOnClickListener(view -> {
            PermissionUtils.permission("android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN")
                    .callback(new PermissionUtils.FullCallback() {
                        @Override
                        public void onGranted(List<String> permissionsGranted) {
                            mConnectDialog.show("打印机连接中，请稍等...");
                            // The Callable runs off the main thread and the done and fail
                            // callbacks are delivered on the main thread, so they can dismiss the
                            // dialog and finish.
                            new AndroidDeferredManager()
                                    .when(new Callable<Boolean>() {

                                        @Override
                                        public Boolean call() {
                                            try {
                                                // Only a PortOpen return of 0 counts as connected;
                                                // the address is fixed in the string, not chosen by
                                                // the user.
                                                return mHPRTPrinterHelper.PortOpen("Bluetooth," + "04:7F:0E:00:00:2B") == 0;
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                // Exceptions are turned into false, so they reach
                                                // onDone as a failed connection rather than onFail.
                                                return false;
                                            }
                                        }
                                    })
                                    .done(new DoneCallback<Boolean>() {
                                        @Override
                                        public void onDone(Boolean result) {
                                            mConnectDialog.dismiss();
                                            if (!result) {
                                                ToastUtils.shortToast(SelectPrinterActivity.this, "连接打印机失败，请重试");
                                                return;
                                            }
                                            setResult(Activity.RESULT_OK);
                                            finish();
                                        }
                                    })
                                    .fail(new FailCallback<Throwable>() {
                                        @Override
                                        public void onFail(Throwable result) {
                                            // Reached only by a Throwable that escapes the
                                            // Callable's catch, such as an Error; it gets the same
                                            // toast as a failed connection.
                                            mConnectDialog.dismiss();
                                            ToastUtils.shortToast(SelectPrinterActivity.this, "连接打印机失败，请重试");
                                        }
                                    });
                        }

                        @Override
                        public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                            LogUtils.i(permissionsDenied);
                            // Only a permanent denial points the user to the settings screen. An
                            // ordinary denial is just logged, and the user can tap again to be
                            // asked again.
                            if (!permissionsDeniedForever.isEmpty()) {
                                ToastUtils.longToast(SelectPrinterActivity.this, "请在[设置]->[权限管理]打开蓝牙权限");
                            }
                        }
                    })
                    .request();

        });
    }
}
