package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solrato.iTaxi.driver.OnLineDriver.KEY3;
import static solrato.iTaxi.driver.OnLineDriver.waitFor;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.taxi.RouteInfo;
import solrato.iTaxi.R;
import stubs.host.AndroidDialogs;
import stubs.server.DispatchServer;

/** The shift from the drawer's item (GetSmenaParam -> SmenaParam): the open shift is closed; then the driver's cars are offered,
 *  the chosen one opens the shift form (FormEnterSmen: the shift PIN, ActivatePinFragment), and the zone (ShiftZonesFragment) queues him. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidDialogs.class)
public class FormEnterSmenTest {
    @Rule public final OnLineDriver driver = new OnLineDriver();

    /** The status bar's shift icon. */
    static int shiftIcon(MainActivity main) {
        return shadowOf(((ImageView) main.topPanel.findViewById(R.id.bat_stat)).getDrawable()).getCreatedFromResId();
    }

    /** The shift's car as the server sent it, in the dialog that asks to end the shift. */
    static boolean askedToEnd() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && "Skoda Octavia\nA123BC, White".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
    }

    @Test
    public void noKeepsTheShiftAndTheNextEndIsAskedWithTheNextShiftsData() throws Exception {
        driver.start();
        driver.configure();
        driver.tap("Shift");
        waitFor(FormEnterSmenTest::askedToEnd);
        AlertDialog end = (AlertDialog) ShadowDialog.getLatestDialog();
        end.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        driver.tap("Shift");
        waitFor(() -> ShadowDialog.getLatestDialog() != end && askedToEnd());
        assertEquals("1", driver.server.find("Driver", "KEY3", KEY3).get("shift"));
    }

    @Test
    public void theShiftItemClosesTheShiftThenOpensItWithTheChosenCarAndZone() throws Exception {
        DispatchServer server = driver.server;
        MainActivity main = driver.start();
        driver.configure();
        Map<String, String> record = server.find("Driver", "KEY3", KEY3);
        driver.tap("Shift");
        // the shift's car as the server sent it: ending the shift is asked with it
        waitFor(FormEnterSmenTest::askedToEnd);
        AlertDialog end = (AlertDialog) ShadowDialog.getLatestDialog();
        end.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "0".equals(record.get("shift")));
        waitFor(() -> shiftIcon(main) == R.drawable.ic_smena_off);

        driver.tap("Shift");
        waitFor(() -> ShadowDialog.getLatestDialog() != end && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog cars = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, cars.getListView().getAdapter().getCount());
        assertEquals("Kia Rio\nB456CD, Grey", cars.getListView().getAdapter().getItem(1).toString());
        cars.getListView().setItemChecked(1, true);
        cars.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent shift = shadowOf(main).getNextStartedActivityForResult().intent;
        FormEnterSmen form = Robolectric.buildActivity(FormEnterSmen.class, shift).setup().get();
        waitFor(() -> form.serviceMessenger != null);
        ((EditText) form.findViewById(R.id.pin_code_activate)).setText("4321");
        form.findViewById(R.id.button).performClick();
        // the server's answer stays on the PIN screen for two seconds before the zones come
        waitFor(() -> form.findViewById(R.id.dialog_message_textView1) != null
                && "The shift is open: choose your zone".equals(((TextView) form.findViewById(R.id.dialog_message_textView1)).getText().toString()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> form.zones.size() == 3);
        assertEquals("1", record.get("shift"));
        assertEquals("8", record.get("car"));
        waitFor(() -> shiftIcon(main) == R.drawable.ic_smena_on);

        ListView zones = form.findViewById(R.id.ListViewOrders);
        assertEquals("Airport", ((RouteInfo) form.zones.get(2)).comment);
        shadowOf(zones).performItemClick(2);
        // the zone is asked for only once the driver confirms it
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(shadowOf(confirm).getMessage()).endsWith("Airport"));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", record.get("Zone"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(form::isFinishing);
        assertEquals("3", record.get("Zone"));
    }
}
