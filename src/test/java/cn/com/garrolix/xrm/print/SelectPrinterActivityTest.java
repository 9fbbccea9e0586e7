/*
 * Checks that the test button of SelectPrinterActivity tries the printer it connects to on its
 * own, with Bluetooth permissions granted: with the adapter off it shows the connect failure toast
 * and stays open, and after the adapter is enabled a second tap on the same screen finishes it
 * with RESULT_OK, so a failed attempt leaves the button usable for a retry.
 */
package cn.com.garrolix.xrm.print;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.com.garrolix.xrm.AppTestSupport;
import cn.com.garrolix.xrm.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectPrinterActivityTest {

    @Test
    public void testButtonConnectsTheFixedPrinterOrShowsTheFailure() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        Activity activity = Robolectric.buildActivity(SelectPrinterActivity.class).setup().get();
        // Bluetooth off: the port does not open, the failure is shown and the screen stays
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        activity.findViewById(R.id.test).performClick();
        AppTestSupport.awaitToast("连接打印机失败，请重试");
        assertFalse(activity.isFinishing());

        // The same activity is reused, proving a failed attempt does not block a second tap.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity.findViewById(R.id.test).performClick();
        AppTestSupport.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
