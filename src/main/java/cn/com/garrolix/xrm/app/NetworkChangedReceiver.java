/*
 * Network-change receiver that reports the connection state to the page in the WebView. It calls
 * the JavaScript function getChangeNetWorkStatus with a JSON NetworkEntity of status and strength.
 * Each broadcast goes through a 3-second debounce before getNetStatus reads the current state.
 * With Wi-Fi connected, it reports status "2" and the Wi-Fi level. With only mobile data, a
 * PhoneStateListener reports status "1" and the signal in dBm on every signal change. Otherwise it
 * reports "0" and "0". isTiming and mobileListener hold state between calls.
 */
package cn.com.garrolix.xrm.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebView;

import cn.com.garrolix.xrm.model.NetworkEntity;

import com.blankj.utilcode.util.LogUtils;
import com.google.gson.Gson;

public class NetworkChangedReceiver extends BroadcastReceiver {
    private final String TAG = "NetworkChangedReceiver";
    private WebView webView;
    private Context context;
    /** The signal listener of the last mobile-only state, until the next read or stopMobileStrength. */
    private PhoneStateListener mobileListener;

    /**
     * context is used for the system services. webView both runs the debounce timer and receives
     * every report.
     */
    public NetworkChangedReceiver(Context context, WebView webView) {
        this.webView = webView;
        this.context = context;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.i(TAG, "网络状态发生变化");
        notifyH5();
    }

    /**
     * True while a 3-second timer is pending; broadcasts in that window are dropped. Because the
     * state is read only when the timer fires, changes at 0 s, 1 s and 2 s give a single report at
     * 3 s, reflecting the state at that moment.
     */
    boolean isTiming;

    private void notifyH5() {
        if (!isTiming) {
            isTiming = true;
            /*防抖，如果3秒内，有新的网络变化通知，则不通知H5，保证内知通知H5，是最后一次的网络变化*/
            webView.postDelayed(() -> {
                // The flag is cleared before the read, so a broadcast that arrives from this point
                // on starts a new timer.
                isTiming = false;
                getNetStatus();
            }, 3000);
        }
    }

    //获取网络状态
    public void getNetStatus() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo dataNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkEntity networkEntity = new NetworkEntity();
        // Each read replaces the mobile signal updates of the previous one.
        stopMobileStrength();
        // A missing NetworkInfo (a device without that radio) counts as not connected. Only when
        // both are missing is the result reported as offline at once.
        boolean wifiConnected = wifiNetworkInfo != null && wifiNetworkInfo.isConnected();
        boolean dataConnected = dataNetworkInfo != null && dataNetworkInfo.isConnected();
        // Wi-Fi takes precedence: both branches with Wi-Fi connected send status "2" with the
        // Wi-Fi level, whatever the mobile state.
        if (wifiNetworkInfo != null || dataNetworkInfo != null) {
            if (wifiConnected && dataConnected) {
                Log.i(TAG, "WIFI已连接,移动数据已连接1");
                networkEntity.status = "2";
                networkEntity.strength = "" + getWifiStrength();
                if (webView != null) {
                    webView.evaluateJavascript("getChangeNetWorkStatus(" + new Gson().toJson(networkEntity) + ")", null);
                }
            } else if (wifiConnected && !dataConnected) {
                Log.i(TAG, "WIFI已连接,移动数据已断开1");
                networkEntity.status = "2";
                networkEntity.strength = "" + getWifiStrength();
                if (webView != null) {
                    webView.evaluateJavascript("getChangeNetWorkStatus(" + new Gson().toJson(networkEntity) + ")", null);
                }
            } else if (!wifiConnected && dataConnected) {
                Log.i(TAG, "WIFI已断开,移动数据已连接1");
                // On this path nothing is sent right away unless there is no SIM; the report comes
                // from the listener's signal callbacks.
                getMobileStrength("1");
            } else {
                // Both radios are present but neither is connected, so the page gets status "0"
                // and strength "0".
                Log.i(TAG, "WIFI已断开,移动数据已断开1");
                networkEntity.status = "0";
                networkEntity.strength = "0";
                if (webView != null) {
                    webView.evaluateJavascript("getChangeNetWorkStatus(" + new Gson().toJson(networkEntity) + ")", null);
                }
            }
        } else {
            // Reached only when both NetworkInfo values are null.
            Log.e(TAG, "wifiNetworkInfo || dataNetworkInfo is NULL");
            networkEntity.status = "0";
            networkEntity.strength = "0";
            if (webView != null) {
                webView.evaluateJavascript("getChangeNetWorkStatus(" + new Gson().toJson(networkEntity) + ")", null);
            }
        }
    }

    // 获取wifi网络强度
    public int getWifiStrength() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        String bssid = connectionInfo.getBSSID();
        int strength = 0;
        // A null BSSID is treated as not associated, and the strength stays 0.
        if (bssid != null) {
            // With 5 levels, the RSSI is mapped to an integer from 0 to 4.
            strength = WifiManager.calculateSignalLevel(connectionInfo.getRssi(), 5);
            LogUtils.d("WIFI:" + strength);
        }
        return strength;
    }


    // 获取移动网络强度
    public void getMobileStrength(final String status) {
        final NetworkEntity networkEntity = new NetworkEntity();
        networkEntity.status = status;
        TelephonyManager telephonyManager = null;
        // With no SIM, strength "0" is sent once with the caller's status, and no listener is
        // registered.
        if (!hasSimCard(context)) {
            Log.i(TAG, "no sim card");
            networkEntity.strength = "0";
            if (webView != null) {
                webView.evaluateJavascript("getChangeNetWorkStatus(" + new Gson().toJson(networkEntity) + ")", null);
            }
            return;
        }
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // If the telephony service is null, nothing is sent and no listener is kept.
        if (null != telephonyManager) {
            // One listener at a time: it pushes this status on each signal change until the next
            // getNetStatus or stopMobileStrength removes it.
            telephonyManager.listen(mobileListener = new PhoneStateListener() {
                @Override
                public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                    super.onSignalStrengthsChanged(signalStrength);
                    int asu = signalStrength.getGsmSignalStrength();
                    // GSM: dBm is 2 * ASU - 113, e.g. an ASU of 31 gives -51. 99 (unknown) is sent as 0.
                    int dbm = asu == 99 ? 0 : 2 * asu - 113;
                    Log.i(TAG, "Current mobileNetworkSignal：" + dbm + " dBm");
                    // The same entity is updated and resent on each callback, so the page receives
                    // a stream of reports while mobile-only.
                    networkEntity.strength = "" + dbm;
                    if (webView != null) {
                        webView.evaluateJavascript("getChangeNetWorkStatus(" + new Gson().toJson(networkEntity) + ")", null);
                    }
                }

            }, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
    }


    /** Removes the mobile signal listener, if any; X5WebViewActivity calls it at destroy. */
    public void stopMobileStrength() {
        // Listening with LISTEN_NONE detaches the listener, and clearing the field makes a second
        // call do nothing.
        if (mobileListener != null) {
            ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(mobileListener, PhoneStateListener.LISTEN_NONE);
            mobileListener = null;
        }
    }

    //判断 没有Sim卡的 状态
    public static boolean hasSimCard(Context context) {
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telMgr.getSimState();
        boolean result = true;
        // Only ABSENT and UNKNOWN count as having no SIM; every other state, such as a locked or
        // ready SIM, returns true.
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT:
                result = false; // 没有SIM卡
                break;
            case TelephonyManager.SIM_STATE_UNKNOWN:
                result = false;
                break;
        }
        return result;
    }
}
