package cn.com.garrolix.xrm.print.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import cn.com.garrolix.xrm.R;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

/**
 * Rows of Bluetooth devices: name, address, pairing state and a connect button. A tap on the
 * button reaches the adapter's OnItemChildClickListener with the row's position in the list.
 */
public class DeviceAdapter extends BaseQuickAdapter<BluetoothDevice, BaseViewHolder> {

    public DeviceAdapter(int layoutResId, List<BluetoothDevice> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, BluetoothDevice item) {
        Context context = helper.itemView.getContext();
        int state;
        switch (item.getBondState()) {
            case BluetoothDevice.BOND_BONDED:
                state = R.string.c1_device_bonded;
                break;
            case BluetoothDevice.BOND_BONDING:
                state = R.string.c1_device_bonding;
                break;
            default:
                state = R.string.c1_device_not_bonded;
                break;
        }
        helper.setText(R.id.tv_device_name, item.getName())
                .setText(R.id.tv_device_address, item.getAddress())
                .setText(R.id.tv_device_state, context.getString(state))
                .addOnClickListener(R.id.btn_device_connect);
    }

    /**
     * Called when a device's pairing state changed: the rows are bound again to show it.
     */
    public void changeBondDevice() {
        notifyDataSetChanged();
    }
}
