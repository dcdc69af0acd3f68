package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import solrato.iTaxi.R;
import stubs.host.AndroidDialogs;

/** TCalcForm's cash dialog, the cash+card split and the receipt printed over its own Bluetooth link, on TCalcFormTest's
 *  setup (order 1004 held by Petrov, the stand-in server on line). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidDialogs.class)
public class TCalcFormTripTest {
    final TCalcFormTest base = new TCalcFormTest();
    @Rule public final OnLineDriver driver = base.driver;

    @Before
    public void setUp() throws Exception {
        base.setUp();
        // the pay types as the authorization lists them: cash, and cash+card split with a fixed cash part
        OrderManager.TypePay cash = base.orders.new TypePay();
        cash.id = 3;
        cash.label = "Cash";
        base.orders.payTypes.add(cash);
        OrderManager.TypePay split = base.orders.new TypePay();
        split.id = 5;
        split.label = "Cash+Card";
        split.isBase = 0;
        split.payId1 = 3;
        split.payId2 = 2;
        base.orders.payTypes.add(split);
    }

    /** As TaxoFragment.handleLeftButton opens the calculator for the order paid by the given type. */
    TCalcForm open(int typePayId) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TCalcForm.class)
                .putExtra("ID", "1004").putExtra("TypeEditMoney", 1).putExtra("MaxLimitPay", 5000.0)
                .putExtra("Tariff_ID", "2").putExtra("TypePay_ID", typePayId).putExtra("DistanceOrder", 31.5)
                .putExtra("MarginDetailInfo", "VER=004|").putExtra("DetailOrderCostInfo", "Airport 1200")
                .putExtra("Money", 1200.0).putExtra("Money_PayID1", 500.0).putExtra("Money_PayID2", 700.0).putExtra("Tag", 6);
        TCalcForm form = Robolectric.buildActivity(TCalcForm.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return form;
    }

    /** The paid result goes back to TaxoFragment, which sends endorder; returns the order as the server then holds it. */
    Map<String, String> pay(TCalcForm form) throws Exception {
        Intent result = shadowOf(form).getResultIntent();
        assertTrue(result.getBooleanExtra("Pay", false));
        assertEquals(31.5, result.getDoubleExtra("DistanceOrder", 0), 0); // endorder's dist
        TaxoFragment taxo = new TaxoFragment();
        taxo.activity = base.main;
        taxo.onActivityResult(2, shadowOf(form).getResultCode(), result);
        return base.waitClosed("1004");
    }

    @Test
    public void anOrderPaidInCashClosesThroughThePaymentDialog() throws Exception {
        TCalcForm form = open(3);
        form.findViewById(R.id.ButtonMenu2).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // the order's own pay type (card, no reader) offers the plain way first, then the web payment
        assertEquals(2, dialog.getListView().getCount());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, String> o = pay(form);
        assertEquals("1", o.get("final"));
        assertEquals("1200.0", o.get("money"));
        assertEquals("0:1200.0;0:0.0", o.get("pay"));
    }

    static double sum(EditText field) {
        return Double.parseDouble(field.getText().toString().replace(',', '.'));
    }

    @Test
    public void theSliderSplitsTheSumBetweenCashAndCard() throws Exception {
        TCalcForm form = open(5);
        EditText cash = form.findViewById(R.id.Pay_ID1), card = form.findViewById(R.id.Pay_ID2);
        SeekBar slider = form.findViewById(R.id.seekBar_money);
        assertEquals("CASH", ((TextView) form.findViewById(R.id.Pay_ID1_Name)).getText().toString());
        assertEquals(500.0, sum(cash), 0); // formatted in the app's locale (ru: "500,00")
        assertEquals(120000, slider.getMax());
        assertEquals(50000, slider.getProgress());

        slider.setProgress(45050);
        assertEquals(450.5, sum(cash), 0);
        assertEquals(749.5, sum(card), 0);
        // a card part over the sum takes all of it
        card.setText("1500");
        assertEquals("1200.00", card.getText().toString());
        assertEquals("0", cash.getText().toString());
        card.setText("300");
        assertEquals("900.00", cash.getText().toString());
        assertEquals(90000, slider.getProgress());

        form.findViewById(R.id.ButtonMenu2).performClick();
        assertEquals("3:900.0;2:300.0", pay(form).get("pay"));
    }

    @Test
    public void theReceiptIsPrintedOnTheSavedPrinter() throws Exception {
        // the printer chosen in the settings (TConfigClass), Bluetooth on
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("UseExtPrinter", "1").putString("PrintDeviceAddress", "00:11:22:33:44:55").commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TCalcForm form = open(2);
        TCalcFormTest.tap(form, "1350");
        Menu menu = ((Toolbar) form.findViewById(R.id.my_toolbar)).getMenu();
        assertEquals(form.getString(R.string.PrintCheck), menu.findItem(4).getTitle().toString());
        menu.performIdentifierAction(4, 0);
        for (int i = 0; i < 50 && form.bluetoothSocket == null; i++) Thread.sleep(100);
        assertEquals("00:11:22:33:44:55", form.printerDevice.getAddress());

        InputStream sink = shadowOf(form.bluetoothSocket).getOutputStreamSink();
        for (int i = 0; i < 50 && sink.available() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle(); // the connected socket hands over to PrintReceiptThread
            Thread.sleep(100);
        }
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        for (int c; (c = sink.read()) != -1; )
            printed.write(c);
        // the order's receipt template (PatternCheck of its taximeter record) with the typed sum
        assertEquals("\u001bK1\u001bRATotal: 1350.0\n\n\n\n", printed.toString("UTF-8"));
    }

    @Test
    public void theInfoButtonShowsTheCostBreakdown() {
        TCalcForm form = open(2);
        form.findViewById(R.id.ButtonMenu1).performClick();
        Intent info = shadowOf(form).getNextStartedActivity();
        assertEquals(TOrderDetailInfo.class.getName(), info.getComponent().getClassName());
        TOrderDetailInfo shown = Robolectric.buildActivity(TOrderDetailInfo.class, info).setup().get();
        assertEquals("Airport 1200", ((TextView) shown.findViewById(R.id.LabelDetailInfo)).getText().toString());
    }
}
