// Stand-in for the HPRT label printer SDK (HPRTAndroidSDK.ZPL.HPRTPrinterHelper): opens the port to
// a printer. There is no printer: PortOpen("Bluetooth,<MAC>") answers 0 (open) when <MAC> is a
// valid Bluetooth address and the phone's Bluetooth adapter is on, otherwise an error code.
package HPRTAndroidSDK.ZPL;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.util.Locale;

public class HPRTPrinterHelper {

    /** PortOpen answers. */
    public static final int PORT_OPENED = 0;
    public static final int ERROR_BAD_ADDRESS = -2;
    public static final int ERROR_NO_ADAPTER = -3;
    public static final int ERROR_ADAPTER_OFF = -4;

    private static HPRTPrinterHelper sInstance;

    private HPRTPrinterHelper() {
    }

    public static synchronized HPRTPrinterHelper getHPRT(Context context) {
        if (sInstance == null) {
            sInstance = new HPRTPrinterHelper();
        }
        return sInstance;
    }

    /**
     * Opens the port described by portSetting, "Bluetooth,<MAC>". Callers run it off the UI thread
     * (opening a real printer's port blocks).
     */
    public int PortOpen(String portSetting) {
        String address = portSetting.substring(portSetting.indexOf(',') + 1).trim().toUpperCase(Locale.US);
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return ERROR_BAD_ADDRESS;
        }
        // the adapter the app's Bluetooth screen uses
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return ERROR_NO_ADAPTER;
        }
        try {
            if (!adapter.isEnabled()) {
                return ERROR_ADAPTER_OFF;
            }
        } catch (SecurityException e) {
            return ERROR_ADAPTER_OFF;
        }
        return PORT_OPENED;
    }
}
