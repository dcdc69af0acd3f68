package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TConfigClassTest {
    @Test
    public void printerPickedInDeviceListIsStoredForPrinting() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TConfigClass activity = Robolectric.buildActivity(TConfigClass.class).setup().get();

        Preference printer = activity.findPreference("UseExtPrinter");
        printer.getOnPreferenceChangeListener().onPreferenceChange(printer, "1");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DeviceListActivity.class.getName(), pick.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("DeviceAddress", "00:11:22:33:44:55"));

        assertEquals("00:11:22:33:44:55",
                PreferenceManager.getDefaultSharedPreferences(activity).getString("PrintDeviceAddress", "0"));
    }
}
