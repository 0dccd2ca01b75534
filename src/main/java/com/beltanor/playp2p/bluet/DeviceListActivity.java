/*
 * Shows a device picker that another activity starts for a result. When the screen is created,
 * bonded devices fill one list. The scan button starts discovery, and the ACTION_FOUND broadcasts
 * that follow add unbonded devices to a second list. Both lists share one click listener, which
 * stops any scan, cuts the address off the clicked row and finishes with RESULT_OK. Leaving any
 * other way keeps the RESULT_CANCELED that onCreate sets. The receiver is registered in onCreate
 * and unregistered in onDestroy, which also cancels a running scan.
 */
package com.beltanor.playp2p.bluet;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.beltanor.playp2p.R;

/**
 * Lists the paired devices, and the ones found by a scan; the chosen one's address goes back as
 * the extra device_address.
 */
public class DeviceListActivity extends AppCompatActivity {
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mNewDevices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        // Set before anything else, so backing out or closing before a device is chosen reports a
        // cancel to the caller.
        setResult(RESULT_CANCELED);

        // The button hides itself once pressed, so this screen can start a scan only once from it.
        findViewById(R.id.button_scan).setOnClickListener(v -> {
            doDiscovery();
            v.setVisibility(View.GONE);
        });

        // Rows hold the name, a newline, then the address; the click listener depends on the
        // address ending the row.
        ArrayAdapter<String> paired = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        mNewDevices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView pairedList = findViewById(R.id.paired_devices);
        pairedList.setAdapter(paired);
        pairedList.setOnItemClickListener(mDeviceClick);
        ListView newList = findViewById(R.id.new_devices);
        newList.setAdapter(mNewDevices);
        newList.setOnItemClickListener(mDeviceClick);

        // Registered before a scan can be started, so no found device is missed.
        registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        try {
            // If the platform refuses access, the paired list stays empty and only a toast is
            // shown.
            for (BluetoothDevice device : mBtAdapter.getBondedDevices())
                paired.add(device.getName() + "\n" + device.getAddress());
        } catch (SecurityException e) {
            Toast.makeText(this, R.string.bt_notavail, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Discovery runs on the shared adapter, so a scan started here is stopped before the
        // screen goes away.
        cancelDiscovery();
        unregisterReceiver(mReceiver);
    }

    private void cancelDiscovery() {
        try {
            // The null check lets this run even when no adapter was obtained.
            if (mBtAdapter != null) mBtAdapter.cancelDiscovery();
        } catch (SecurityException e) {
            Toast.makeText(this, R.string.bt_notavail, Toast.LENGTH_LONG).show();
        }
    }

    private void doDiscovery() {
        setTitle(R.string.scanning);
        // Any scan already running is stopped before a new one is asked for.
        cancelDiscovery();
        try {
            mBtAdapter.startDiscovery();
        } catch (SecurityException e) {
            Toast.makeText(this, R.string.bt_notavail, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shared by the paired list and the new-devices list; it stops the scan first, because
     * discovery slows a connection the caller will make next.
     */
    private final AdapterView.OnItemClickListener mDeviceClick = (parent, v, position, id) -> {
        cancelDiscovery();
        // the address is the last 17 characters of the line
        String info = ((TextView) v).getText().toString();
        Intent intent = new Intent();
        // For the row "Table\n00:11:22:33:44:00", the last 17 characters are "00:11:22:33:44:00".
        intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.length() - 17));
        setResult(RESULT_OK, intent);
        finish();
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            try {
                // Bonded devices are skipped because they already appear in the paired list.
                if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED)
                    mNewDevices.add(device.getName() + "\n" + device.getAddress());
            } catch (SecurityException e) {
                // If reading the name is refused, the row is the address alone, which still ends
                // in the 17 characters the click listener cuts off.
                mNewDevices.add(device.getAddress());
            }
        }
    };
}
