/*
 * Lets the user pick a Bluetooth printer and connect to it. On Android M and later it first asks
 * for a location permission; on older versions it goes straight to registering a receiver, making
 * sure Bluetooth is on and starting discovery. Discovery broadcasts feed showDevicesData, which
 * merges paired and found devices into the shared list shown in the RecyclerView. Tapping an item
 * opens a printer port on a worker thread. The result comes back through handler on the main
 * thread, where 0 sets RESULT_OK and finishes.
 */
package cn.com.garrolix.xrm.print;

import HPRTAndroidSDK.ZPL.HPRTPrinterHelper;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.dialog.ProgressDialog;
import cn.com.garrolix.xrm.print.adapter.DeviceAdapter;
import cn.com.garrolix.xrm.util.StatusBarUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothActivity extends Activity {

    /**
     * Request code that onActivityResult matches against the enable-Bluetooth prompt.
     */
    private static int REQUEST_ENABLE_BLUETOOTH = 1;

    private static final String TAG = "BluetoothActivity";
    private  RxPermissions rxPermissions;
    private LinearLayout backlay;
    /**
     * Backing list for the RecyclerView; each adapter is built on this same list object, and the
     * click listener indexes it by adapter position.
     */
    List<BluetoothDevice> list = new ArrayList<>();
    private RecyclerView rv;
    /**
     * Null until the first discovery-started or device-found broadcast; replaced by a new instance
     * on every showDevicesData call.
     */
    DeviceAdapter mAdapter;
    BluetoothAdapter bluetoothAdapter;
    private LinearLayout loadingLay;
    private BluetoothReceiver bluetoothReceiver;
    private HPRTPrinterHelper mHPRTPrinterHelper;
    private ProgressDialog mConnectDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatusBarUtils.setStatusBarColor(this, Color.parseColor("#FFFFFF"),true);
        StatusBarUtils.setStatusBarTextColor(this, true);
        setContentView(R.layout.bluetooth);
        initView();
        // checkVersion runs after initView because the broadcasts it leads to use loadingLay and
        // rv.
        checkVersion();
    }

    private void initView(){
        backlay = findViewById(R.id.bluetooth_back_layout);
        loadingLay = findViewById(R.id.loading_lay);
        rv = findViewById(R.id.rv);

        // Printer helper used later by connect on a background thread.
        mHPRTPrinterHelper = HPRTPrinterHelper.getHPRT(BluetoothActivity.this);
        mConnectDialog = new ProgressDialog(BluetoothActivity.this);
        backlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    private void checkVersion() {
        // Below API 23 permissions are granted at install time, so discovery starts without a
        // runtime request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionsRequest();
        } else {
            initBlueTooth();
        }
    }
    // 权限申请
    private void permissionsRequest(){
        rxPermissions = new RxPermissions(this);

        // Must be done during an initialization phase like onCreate
        String permission = "android.permission.ACCESS_COARSE_LOCATION";
        // From Android 10 (API 29) discovery results need fine location, so the requested
        // permission switches from coarse to fine.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
            permission = "android.permission.ACCESS_FINE_LOCATION";
        }

        // A denial only shows a toast and never reaches initBlueTooth.
        rxPermissions.request(permission)
                .subscribe(granted -> {
                    if (granted) { // Always true pre-M
                        initBlueTooth();
                    } else {
                        showMsg("权限未开启");
                    }
                });
    }
    private void initBlueTooth() {

        // The receiver is registered before startDiscovery is called so the discovery-started
        // broadcast is not missed.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND); // 用BroadcastReceiver来取得搜索结果
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        bluetoothReceiver = new BluetoothReceiver();
        registerReceiver(bluetoothReceiver, filter);

        // getDefaultAdapter returns null on hardware without Bluetooth, which the else branch
        // reports.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) { // 判断蓝牙是否开启
                // mAdapter exists only after discovery has started or found a device. Clearing
                // the shared list on a rescan drops stale entries.
                if (mAdapter != null) {
                    list.clear();
                    mAdapter.notifyDataSetChanged();
                }
                bluetoothAdapter.startDiscovery(); // 搜索设备
            } else {
                // 请求用户开启
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The user's answer arrives in onActivityResult under REQUEST_ENABLE_BLUETOOTH.
                startActivityForResult(intent, REQUEST_ENABLE_BLUETOOTH);
            }
        } else {
            showMsg("你的设备不支持蓝牙");
        }
    }

    private void showMsg(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reports whether the user turned Bluetooth on, and once it is on starts the search.
        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            if (resultCode == Activity.RESULT_OK) {
                showMsg("蓝牙打开成功");
                // bluetoothAdapter is already assigned here, since the prompt is only launched
                // from initBlueTooth after the adapter is fetched.
                bluetoothAdapter.startDiscovery(); // 搜索设备
            } else {
                showMsg("蓝牙打开失败");
            }
        }
    }
    private class BluetoothReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the four actions added to the filter reach this receiver, and each has its own
            // case.
            switch (intent.getAction()) {
                case BluetoothDevice.ACTION_FOUND:
                    showDevicesData(context, intent);
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    // 尚未发现设备时列表适配器还不存在
                    if (mAdapter != null) {
                        mAdapter.changeBondDevice();
                    }
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    // The loading view stays visible from discovery start until
                    // ACTION_DISCOVERY_FINISHED hides it.
                    loadingLay.setVisibility(View.VISIBLE);
                    showDevicesData(context, intent);
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    loadingLay.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Runs when discovery starts (no device, so paired devices show at once) and for every device
     * found. It merges paired devices and the found one into list, skipping duplicates and devices
     * without a name, then rebuilds the adapter and click listener each time.
     */
    private void showDevicesData( Context context,  Intent intent){
        getBondedDevice();
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Duplicates are found with BluetoothDevice.equals, which compares hardware addresses, so
        // a device found again during the same scan is not added twice.
        if (device != null && list.indexOf(device) == -1 && device.getName() != null) {
            list.add(device);
        }
        // A new adapter and layout manager are set on each call, so the whole list is redrawn. The
        // listener reads list at the clicked position, and that list is the adapter's own data.
        mAdapter = new DeviceAdapter(R.layout.item_device_list, list);
        rv.setLayoutManager(new LinearLayoutManager(context));
        rv.setAdapter(mAdapter);
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                connect(list.get(position));
            }
        });
    }

    /**
     * obj is boxed to an Integer in message.obj, and handleMessage unboxes it back; with no
     * handler nothing is sent.
     */
    private void sendMsg(int what, int obj) {
        if (handler != null) {
            Message message = handler.obtainMessage();
            message.what = what;
            message.obj = obj;
            handler.sendMessage(message);
        }
    }
    // 处理连接结果
    private Handler handler = new Handler() {
        // Created with no Looper argument during activity construction, so it binds to the main
        // thread and may touch views and call finish.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // What 1000 carries a PortOpen result. 0 returns RESULT_OK to the caller and closes;
            // any other value, including the 1 sent when PortOpen throws, shows a failure toast
            // and keeps the activity open. The dialog is dismissed in both cases.
            if (msg.what == 1000) {
                if ((Integer) msg.obj == 0) {
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    ToastUtils.shortToast(BluetoothActivity.this, "连接打印机失败，请重试");
                }
                if (mConnectDialog != null) {
                    mConnectDialog.dismiss();
                }
            }
        }
    };

    //去连接
    private void connect(BluetoothDevice bd) {
        mConnectDialog.show("打印机连接中，请稍等...");
        new Thread(() -> {
            // ret starts as 1, a failure value, and PortOpen gets "Bluetooth," followed by the
            // device address.
            int ret = 1;
            try {
                ret = mHPRTPrinterHelper.PortOpen("Bluetooth," + bd.getAddress());
            } catch (Exception ex) {
                ex.printStackTrace();
                sendMsg(1000, 1);
                return;
            }
            sendMsg(1000, ret);
        }).start();
    }
    // 获取已经配对的设备
    private void getBondedDevice() {
        // 获得已经配对的设备
        Set<BluetoothDevice> bondDevices = bluetoothAdapter.getBondedDevices();

        if (bondDevices.size() > 0) {
            for (BluetoothDevice device : bondDevices) {
                if (list.indexOf(device) == -1 && device.getName() != null) {
                    list.add(device);
                }
            }
        }
    }

    // 1：配对，2：解除配对
    private void createOrRemoveBond(int flag, BluetoothDevice device){
        // Flag 1 calls createBond and flag 2 calls removeBond through reflection; any other flag
        // does nothing. Reflection failures are only printed, and on removal the device leaves
        // list only if invoke returned without throwing.
        switch (flag){
            case 1:
                try {
                    Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
                    createBondMethod.invoke(device);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

                break;
            case 2:
                Method m;
                try {
                    m = BluetoothDevice.class.getMethod("removeBond");
                    m.invoke(device);
                    list.remove(device);

                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
        }
    }
    /**
     * The positive button runs onClickListener; the negative button has no listener, so it only
     * closes the dialog.
     */
    private void showDialog(String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothActivity.this);
        builder.setMessage(message);
        builder.setPositiveButton("确定", onClickListener);
        builder.setNegativeButton("取消", null);
        builder.create().show();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 权限被拒绝时接收器从未注册
        if (bluetoothReceiver != null) {
            unregisterReceiver(bluetoothReceiver);
        }
    }
}
