package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.taxi.RouteInfo;
import solrato.iTaxi.R;
import stubs.server.DispatchServer;

/** Starting a shift (FormEnterSmen): the shift PIN (ActivatePinFragment), then the zone (ZonesFragment2), over the TCP session. */
@RunWith(RobolectricTestRunner.class)
public class FormEnterSmenTest {
    @Rule public final OnLineDriver driver = new OnLineDriver();

    @Test
    public void theShiftPinOpensTheShiftAndTheChosenZoneQueuesTheDriver() throws Exception {
        DispatchServer server = driver.server;
        driver.serve();
        Context app = RuntimeEnvironment.getApplication();
        driver.bind("K3-55C0-7A13-DEMO");
        Intent shift = new Intent(app, FormEnterSmen.class).putExtra("command", "SetSmenaParam").putExtra("PIN", "").putExtra("Type", "3").putExtra("ID", "7");
        FormEnterSmen form = Robolectric.buildActivity(FormEnterSmen.class, shift).setup().get();
        // the driver types the PIN once on line: a time-controlled request queued before the link is dropped at connect
        FormAnketTest.waitFor(300, () -> form.serviceMessenger != null && server.online.containsKey("K3-55C0-7A13-DEMO"));
        ((EditText) form.findViewById(R.id.pin_code_activate)).setText("1111");
        form.findViewById(R.id.button).performClick();
        FormAnketTest.waitFor(300, () -> form.zones.size() == 3);
        Map<String, String> record = server.find("Driver", "KEY3", "K3-55C0-7A13-DEMO");
        assertEquals("1", record.get("shift"));
        assertEquals("7", record.get("car"));

        ListView zones = form.findViewById(R.id.ListViewOrders);
        assertEquals("Airport", ((RouteInfo) form.zones.get(2)).comment);
        shadowOf(zones).performItemClick(2);
        FormAnketTest.waitFor(300, form::isFinishing);
        assertTrue(form.isFinishing());
        assertEquals("3", record.get("Zone"));
    }
}
