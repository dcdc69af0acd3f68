/*
 * Shows the device's paired Bluetooth devices at once; while the screen is open, devices found by
 * discovery are appended. Names and MAC addresses are kept in two parallel lists filled together
 * by addDevice, so a tapped row's index picks its address. The result is cancelled until a row is
 * tapped.
 */
package solrato.iTaxi.driver;

import android.app.Activity;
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

import java.util.ArrayList;

import solrato.iTaxi.R;

/**
 * Bluetooth device chooser of the settings (printer: request 1, roof lantern: request 3). Lists
 * the paired devices; the search button adds the ones discovery finds. A tap returns the device's
 * MAC address in extra "DeviceAddress" with RESULT_OK.
 */
public class DeviceListActivity extends Activity {

    public BluetoothAdapter bluetoothAdapter;
    public ArrayAdapter<String> names;
    /**
     * Same order as the names adapter: index i in both lists is one device, which onItemClick
     * relies on.
     */
    public ArrayList<String> addresses = new ArrayList<String>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Devices already listed are skipped by address, e.g. a paired device that discovery
            // finds again.
            if (device != null && !addresses.contains(device.getAddress()))
                addDevice(device);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        setTitle(R.string.views_select_device);
        // Leaving with Back returns this cancelled result, since only a tap replaces it.
        setResult(RESULT_CANCELED);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        names = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.devices);
        list.setAdapter(names);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Discovery runs on its own until stopped, so it is cancelled before returning.
                bluetoothAdapter.cancelDiscovery();
                setResult(RESULT_OK, new Intent().putExtra("DeviceAddress", addresses.get(position)));
                finish();
            }
        });

        // Paired devices go in first and head the list; discovered ones follow.
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices())
            addDevice(device);

        // Registered here and unregistered in onDestroy, so found devices are only added while the
        // screen exists.
        registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bluetoothAdapter.startDiscovery();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bluetoothAdapter.cancelDiscovery();
        unregisterReceiver(receiver);
    }

    /**
     * Both lists grow together here; adding to only one would shift every later address off its
     * row.
     */
    private void addDevice(BluetoothDevice device) {
        addresses.add(device.getAddress());
        names.add(device.getName() + "\n" + device.getAddress());
    }
}
