package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solrato.iTaxi.driver.OnLineDriver.await;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import app.taxi.HandMoneyOptions;
import java.util.Map;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import solrato.iTaxi.R;
import stubs.host.AndroidDialogs;
import stubs.host.DeviceLocation;

/** The current order's tariff: asked by the order's screen, kept and read back by the app; its extras, hand
 *  margins and pay types on the screen. Driven as OrdersJobTest drives the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidDialogs.class)
public class TariffsJobTest {
    final OrdersJobTest app = new OrdersJobTest();
    @Rule public final OnLineDriver driver = app.driver;

    @Before
    public void setUp() throws Exception {
        app.setUp();
        // the dispatcher gives order 1001 the data's tariff 1, paid by card; without a tariff text (with one the sum is the
        // manager's) and the states of the precalculated sum (the least it shows)
        Map<String, String> card = app.server.find("OrderCard", "order", "1001");
        card.put("Tariff_ID", "1");
        card.put("TypePay_ID", "2");
        card.remove("TextTrf");
        card.remove("SPCMT");
    }

    /** Takes order 1001 and waits until the tariff its screen asked for is on the phone; its card. */
    View takeWithTariff() throws Exception {
        TaxoFragment taxo = app.take("1001");
        assertTrue(await(() -> app.main.driverState.findGroupById("1") != null));
        app.main.refreshFragments();
        shadowOf(Looper.getMainLooper()).idle();
        return ((TaxoOrderFragment) taxo.adapter.mFragments.get(0)).rootView;
    }

    AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void thePickedExtraOfTheTariffRaisesTheOrdersSum() throws Exception {
        View card = takeWithTariff();
        double before = app.main.driverState.buildReceipt("1001").distance;
        assertEquals(150.0, before, 0.001); // the tariff's landing
        card.findViewById(R.id.equip_button).performClick();
        ListView extras = dialog().findViewById(R.id.archive_orders_listView);
        assertEquals(2, extras.getAdapter().getCount());
        View seat = extras.getAdapter().getView(0, null, extras);
        assertEquals("Child seat", ((TextView) seat.findViewById(R.id.textEquip)).getText().toString());
        assertEquals("50.0", ((TextView) seat.findViewById(R.id.moneyEquipText)).getText().toString());
        ((CheckBox) seat.findViewById(R.id.enableEquip)).setChecked(true);
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 50, app.main.driverState.buildReceipt("1001").distance, 0.001);
    }

    @Test
    public void aHandMarginShowsAndItsButtonSwitchesItOn() throws Exception {
        takeWithTariff();
        // the tariff's margins join an order that comes after it: the dispatcher takes 1001 back and gives it again
        assertTrue(app.server.withdrawOrder("1001"));
        assertTrue(await(() -> app.order("1001") == null));
        View card = ((TaxoOrderFragment) app.take("1001").adapter.mFragments.get(0)).rootView;
        app.main.refreshFragments();
        shadowOf(Looper.getMainLooper()).idle();
        TextView waiting = card.findViewById(R.id.DopActive1);
        assertEquals(View.VISIBLE, waiting.getVisibility());
        assertTrue(waiting.getText().toString().startsWith("Waiting"));
        HandMoneyOptions options = new HandMoneyOptions();
        app.main.driverState.fillOrderInfo("1001", options);
        assertFalse(options.onOff1);
        waiting.performClick();
        assertTrue(await(() -> app.main.driverState.fillOrderInfo("1001", options) && options.onOff1));
    }

    @Test
    public void thePayTypesComeWithTheTariff() throws Exception {
        View card = takeWithTariff();
        assertEquals("Card", ((TextView) card.findViewById(R.id.type_pay1)).getText().toString());
        card.findViewById(R.id.tariff_button).performClick();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ListView pays = dialog().getListView();
        assertEquals(2, pays.getAdapter().getCount());
        assertEquals("Cash", pays.getAdapter().getItem(0).toString());
        assertEquals("Card", pays.getAdapter().getItem(1).toString());
        assertEquals(1, pays.getCheckedItemPosition());
    }

    @Test
    @Config(shadows = DeviceLocation.class)
    public void theMileageTariffTextChargesTheKilometresPastTheIncludedOnes() throws Exception {
        // the card's tariff text of the data (2 km included, 20 a km past them) and a trip of 1.2' (about 2.2 km) north
        app.server.find("OrderCard", "order", "1001").put("TextTrf", "e/k/150/2/20/3/5");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        driver.allow();
        iButtonN1 left = app.take("1001").rootView.findViewById(R.id.LeftButton);
        app.main.gpsData.toLat = 55.7513;
        app.main.gpsData.toLng = 37.6185;
        left.performClick();
        assertTrue(await(() -> app.order("1001").details.typeId == 4));
        OnLineDriver.gpsRmc(OnLineDriver.gpsFix(), 40, "5546.2000", "20.0");
        assertTrue(await(() -> app.main.driverState.buildReceipt("1001").price > 2.2));
        String receipt = app.main.driverState.buildReceipt("1001").address;
        assertTrue(receipt, receipt.contains("Платный пробег : 0.227 км\r"));
    }
}
