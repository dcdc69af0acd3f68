/*
 * Card, split and printed-receipt endings of order 1003's trip, built on a TCalcFormTest instance
 * whose setUp, payType, calc, tap and back drive the current order screen and the TCalcForm
 * calculator. Each test registers a pay type on the server's TypePay table, opens the form and
 * types a sum. It then checks the order's pay field after back() returns the form's result, or
 * inspects the printer socket's bytes or the started activities. The print test also goes through
 * TConfigClass and DeviceListActivity to pick a Bluetooth printer before the form connects to it.
 */
package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import solrato.iTaxi.R;
import stubs.host.AndroidDialogs;
import stubs.host.DeviceLocation;

/** The end of the trip paid by card, split between cash and card, with its receipt printed and its cost shown; on
 *  TCalcFormTest's way (order 1003 ended from the current order screen). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidDialogs.class, DeviceLocation.class})
public class TCalcFormTripTest {
    // The rule below is this instance's driver, so JUnit starts and stops the same server that the
    // borrowed helpers use.
    final TCalcFormTest base = new TCalcFormTest();
    @Rule public final OnLineDriver driver = base.driver;

    @Before
    public void setUp() throws Exception {
        base.setUp();
    }

    @Test
    public void anOrderPaidByCardClosesThroughThePaymentDialog() throws Exception {
        // The order card must name pay type 3 before the form opens, or the form would use cash.
        base.card.put("TypePay_ID", "3");
        base.payType("ID", "3", "Name", "Card reader", "ShowCalc", "1", "is_base", "1");
        TCalcForm form = base.calc();
        TCalcFormTest.tap(form, "950");
        form.findViewById(R.id.ButtonMenu2).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // no card reader for this pay type: the plain way first, then the web payment
        assertEquals(2, dialog.getListView().getCount());
        // The positive button confirms the list's plain first way, so the sum closes the order as
        // a single cash-like part.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("0:950.0;0:0.0", base.back(form).get("pay"));
    }

    static double sum(EditText field) {
        // The pay fields may format with a comma as the decimal separator, which parseDouble would
        // reject.
        return Double.parseDouble(field.getText().toString().replace(',', '.'));
    }

    /** The calculator of an order paid by a pay type split between cash and card. */
    TCalcForm split() throws Exception {
        base.card.put("TypePay_ID", "5");
        // Part 1 is paid with pay type 1 and part 2 with pay type 2; with ValuePay_ID1 0, part 1
        // starts at nothing.
        base.payType("ID", "5", "Name", "Cash+Card", "ShowCalc", "1", "is_base", "0", "Pay_ID1", "1", "Pay_ID2", "2",
                "ValueTypePay_ID1", "0", "ValuePay_ID1", "0");
        return base.calc();
    }

    @Test
    public void theSliderSplitsTheTypedSumBetweenCashAndCard() throws Exception {
        TCalcForm form = split();
        EditText cash = form.findViewById(R.id.Pay_ID1), card = form.findViewById(R.id.Pay_ID2);
        SeekBar slider = form.findViewById(R.id.seekBar_money);
        assertEquals("CASH", ((TextView) form.findViewById(R.id.Pay_ID1_Name)).getText().toString());
        TCalcFormTest.tap(form, "1200");
        // the typed sum is what the slider splits: all of it on the card so far
        assertEquals(120000, slider.getMax());
        assertEquals(0.0, sum(cash), 0);
        assertEquals(1200.0, sum(card), 0);

        // 45050 hundredths puts 450.50 in cash and leaves 1200 − 450.5 = 749.5 on the card.
        slider.setProgress(45050);
        assertEquals(450.5, sum(cash), 0);
        assertEquals(749.5, sum(card), 0);
        // a card part over the sum takes all of it
        card.setText("1500");
        assertEquals("1200.00", card.getText().toString());
        assertEquals("0", cash.getText().toString());
        // A card part of 300 leaves 1200 − 300 = 900 in cash, and the slider follows at 900 × 100
        // = 90000.
        card.setText("300");
        assertEquals("900.00", cash.getText().toString());
        assertEquals(90000, slider.getProgress());

        form.findViewById(R.id.ButtonMenu2).performClick();
        // Each part is written as pay type id:amount, separated by a semicolon.
        assertEquals("1:900.0;2:300.0", base.back(form).get("pay"));
    }

    @Test
    public void anEmptiedPayFieldPaysNothing() throws Exception {
        TCalcForm form = split();
        TCalcFormTest.tap(form, "1200");
        ((EditText) form.findViewById(R.id.Pay_ID2)).setText("300");
        ((EditText) form.findViewById(R.id.Pay_ID1)).setText("");
        form.findViewById(R.id.ButtonMenu2).performClick();
        assertEquals("1:0.0;2:300.0", base.back(form).get("pay"));
    }

    @Test
    public void theReceiptIsPrintedOnThePrinterChosenInTheSettings() throws Exception {
        // the printer paired with the phone, Bluetooth on; the driver picks it in the settings
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The one bonded device is the printer that the device list will show at position 0.
        shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice("00:11:22:33:44:55")));
        TConfigClass settings = Robolectric.buildActivity(TConfigClass.class).setup().get();
        // the external printer chosen in its list, as the list's dialog hands the value to the preference
        ListPreference printer = (ListPreference) settings.findPreference("UseExtPrinter");
        // Calls the change listener the way the list dialog does, and stores the value only if the
        // listener accepts it; accepting it starts the device picker.
        if (printer.getOnPreferenceChangeListener().onPreferenceChange(printer, "1")) printer.setValue("1");
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, pick.intent).setup().get();
        ((ListView) devices.findViewById(R.id.devices)).performItemClick(null, 0, 0);
        // The picked device's address goes back to the settings screen as the picker's result.
        shadowOf(settings).receiveResult(pick.intent, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(devices).getResultCode());

        // the order's receipt template, with the line its QR code carries
        base.card.put("PatternCheck", "Total: @Money@<br>QR: t=20261216&s=@Money@&n=1003");
        TCalcForm form = base.calc();
        TCalcFormTest.tap(form, "1350");
        Menu menu = ((Toolbar) form.findViewById(R.id.my_toolbar)).getMenu();
        // Menu item 4 is the print command.
        assertEquals(form.getString(R.string.PrintCheck), menu.findItem(4).getTitle().toString());
        menu.performIdentifierAction(4, 0);
        // The form connects on another thread; polls up to 5 s for its socket.
        for (int i = 0; i < 50 && form.bluetoothSocket == null; i++) Thread.sleep(100);
        assertEquals("00:11:22:33:44:55", form.printerDevice.getAddress());

        InputStream sink = shadowOf(form.bluetoothSocket).getOutputStreamSink();
        for (int i = 0; i < 50 && sink.available() == 0; i++) {
            // Idles the main looper so the connected socket's hand-over is delivered before the
            // bytes are waited on.
            shadowOf(Looper.getMainLooper()).idle(); // the connected socket hands over to PrintReceiptThread
            Thread.sleep(100);
        }
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Reads everything the print thread wrote to the socket until the end of the stream.
        for (int c; (c = sink.read()) != -1; )
            printed.write(c);
        // After a leading escape-coded prefix, the template comes out with @Money@ as 1350.0 and
        // <br> as a newline, followed by four line feeds.
        assertEquals("\u001bK1\u001bRATotal: 1350.0\nQR: t=20261216&s=1350.0&n=1003\n\n\n\n", printed.toString("UTF-8"));
    }

    @Test
    public void printingBeforeAPrinterIsChosenConnectsToNothing() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the external printer is on in the settings, none picked from its list yet
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("UseExtPrinter", "1").commit();
        TCalcForm form = base.calc();
        ((Toolbar) form.findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(4, 0);
        // With no device address saved, no printer is chosen and the form stays open.
        assertNull(form.printerDevice);
        assertFalse(form.isFinishing());
    }

    @Test
    public void theInfoButtonShowsTheCostBreakdown() throws Exception {
        TCalcForm form = base.calc();
        // The left menu button opens the order's cost details.
        form.findViewById(R.id.ButtonMenu1).performClick();
        Intent info = shadowOf(form).getNextStartedActivity();
        assertEquals(TOrderDetailInfo.class.getName(), info.getComponent().getClassName());
        TOrderDetailInfo shown = Robolectric.buildActivity(TOrderDetailInfo.class, info).setup().get();
        // The details name the order's tariff, Airport, which setUp gave the card.
        assertTrue(((TextView) shown.findViewById(R.id.LabelDetailInfo)).getText().toString().contains("Airport"));
    }
}
