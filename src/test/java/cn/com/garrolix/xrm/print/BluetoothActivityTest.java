/*
 * Tests BluetoothActivity's printer discovery and connect button using Robolectric's shadow of the
 * default adapter. discover() grants location permission, enables the adapter, pairs Printer A,
 * broadcasts three found devices and checks the list; the first two tests then tap a connect
 * button. The last test shows that without the permission, or with the adapter off, discovery does
 * not start, and that in the second case it starts only once the enable request comes back with
 * RESULT_OK.
 */
package cn.com.garrolix.xrm.print;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import cn.com.garrolix.xrm.AppTestSupport;
import cn.com.garrolix.xrm.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothActivityTest {

    /**
     * One adapter for the whole test class; each test sets its shadow state (enabled, bonded
     * devices) before the activity is built.
     */
    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private static void found(BluetoothDevice device) {
        // Sent through the application as the system would on a found device; idling the main
        // looper lets the activity's receiver run before the list is read.
        AppTestSupport.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device list as shown, after a layout pass. */
    private static RecyclerView shownList(Activity activity) {
        RecyclerView rv = activity.findViewById(R.id.rv);
        // An exact 480×800 measure and layout makes the RecyclerView create its row views; without
        // this pass getChildAt has no rows to return.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv;
    }

    private static String name(RecyclerView rv, int row) {
        // row is a child index, so it is only meaningful right after shownList has laid the list
        // out.
        return ((TextView) rv.getChildAt(row).findViewById(R.id.tv_device_name)).getText().toString();
    }

    /** Two printers around, A also paired, one nameless device: the list, then a tap on the connect button of A. */
    private Activity discover() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(mAdapter).setEnabled(true);
        BluetoothDevice printerA = device("00:11:22:33:44:55", "Printer A");
        shadowOf(mAdapter).setBondedDevices(Collections.singleton(printerA));
        Activity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        // With permission granted and the adapter on, setup alone starts discovery.
        assertTrue(mAdapter.isDiscovering());
        found(device("66:77:88:99:AA:BB", "Printer B"));
        found(printerA);
        found(device("66:77:88:99:AA:CC", null));
        RecyclerView rv = shownList(activity);
        // Three devices were found, but the nameless one is left out and Printer A, found and also
        // paired, appears once, at the top, although Printer B was found first.
        assertEquals(2, rv.getChildCount());
        assertEquals(Arrays.asList("Printer A", "Printer B"), Arrays.asList(name(rv, 0), name(rv, 1)));
        return activity;
    }

    @Test
    public void tappedPrinterIsConnected() throws Exception {
        Activity activity = discover();
        shownList(activity).getChildAt(0).findViewById(R.id.btn_device_connect).performClick();
        // Connecting runs off the click; the screen finishing with RESULT_OK marks success.
        AppTestSupport.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void failedConnectStaysOnTheList() throws Exception {
        Activity activity = discover();
        // Turning the adapter off after the list is shown makes connecting to row 1, Printer B,
        // fail: a retry toast, and the screen stays open.
        shadowOf(mAdapter).setEnabled(false);
        shownList(activity).getChildAt(1).findViewById(R.id.btn_device_connect).performClick();
        AppTestSupport.await(() -> "连接打印机失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deniedLocationOrBluetoothOff() {
        Robolectric.buildActivity(BluetoothActivity.class).setup();
        // Without location permission the screen only shows a toast and never starts discovery.
        assertEquals("权限未开启", ShadowToast.getTextOfLatestToast());
        assertFalse(mAdapter.isDiscovering());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(mAdapter).setEnabled(false);
        Activity off = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        // With the adapter off, the screen asks for it to be enabled and waits; discovery begins
        // only after RESULT_OK comes back, with a success toast.
        Intent request = shadowOf(off).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertFalse(mAdapter.isDiscovering());
        shadowOf(off).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals("蓝牙打开成功", ShadowToast.getTextOfLatestToast());
        assertTrue(mAdapter.isDiscovering());
    }
}
