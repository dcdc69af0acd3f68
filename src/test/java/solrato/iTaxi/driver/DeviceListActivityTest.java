package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.ListView;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import solrato.iTaxi.R;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    @Test
    public void pickedPairedDeviceIsReturnedByAddress() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new LinkedHashSet<BluetoothDevice>();
        bonded.add(adapter.getRemoteDevice("00:11:22:33:44:55"));
        bonded.add(adapter.getRemoteDevice("66:77:88:99:AA:BB"));
        shadowOf(adapter).setBondedDevices(bonded);

        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.devices);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("66:77:88:99:AA:BB", shadowOf(activity).getResultIntent().getStringExtra("DeviceAddress"));
    }
}
