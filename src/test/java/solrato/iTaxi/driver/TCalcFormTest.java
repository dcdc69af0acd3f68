package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solrato.iTaxi.driver.OnLineDriver.await;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.Base64;
import java.util.LinkedHashMap;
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
import stubs.host.DeviceLocation;

/** The end of the trip as the driver ends it: order 1003 taken from the list and moved on to its last status on the current
 *  order screen, whose left button starts TCalcForm; the form's result goes back to the screen (TaxoFragment), which closes
 *  the order at the stand-in, with its final status. The dispatcher gives 1003 the data's Airport tariff (landing 700), paid
 *  in cash. The phone's GPS is on: what it hears during the trip (status 4) runs the taximeter. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidDialogs.class, DeviceLocation.class})
public class TCalcFormTest {
    final OrdersJobTest app = new OrdersJobTest();
    @Rule public final OnLineDriver driver = app.driver;
    Map<String, String> card;
    Intent request;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        app.setUp();
        driver.configure();
        card = app.server.find("OrderCard", "order", "1003");
        card.put("Tariff_ID", "2");
        card.put("TypePay_ID", "1");
    }

    /** A pay type of the dispatcher's (Name, ShowCalc and the split's attributes as the tariff lists them). */
    Map<String, String> payType(String... attrs) {
        Map<String, String> pay = new LinkedHashMap<>();
        for (int i = 0; i < attrs.length; i += 2) pay.put(attrs[i], attrs[i + 1]);
        pay.putIfAbsent("ShortName", pay.get("Name"));
        synchronized (app.server) {
            app.server.table("TypePay").add(pay);
        }
        return pay;
    }

    /** What the driver does at a status the order has reached. */
    interface Trip {
        void drive(String status) throws Exception;
    }

    TCalcForm calc() throws Exception {
        return calc(status -> {});
    }

    /** Takes 1003, moves it on to its last status (at the address 3, the trip 4: the trip's steps at each) and taps the left
     *  button: the calculator the screen starts, as Android starts it. */
    TCalcForm calc(Trip trip) throws Exception {
        TaxoFragment taxo = app.take("1003");
        assertTrue(await(() -> app.main.driverState.findGroupById("2") != null)); // the tariff the screen asked for
        // 1003 has no buttons of its own: the dispatcher's transitions lead it on, 4 (client on board, the trip) to 1 (done)
        iButtonN1 left = taxo.rootView.findViewById(R.id.LeftButton);
        for (String next : new String[]{"3", "4"}) {
            assertEquals(next, "" + left.buttonId);
            left.performClick();
            assertTrue(await(() -> next.equals(app.status("1003"))));
            assertTrue(await(() -> next.equals("" + app.order("1003").details.typeId)));
            trip.drive(next);
        }
        assertTrue(await(() -> left.buttonId == 1));
        left.performClick();
        request = shadowOf(app.main).getNextStartedActivityForResult().intent;
        assertEquals(TCalcForm.class.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(TCalcForm.class, request).setup().get();
    }

    /** The form's result back to the screen that started it; the order as the stand-in then holds it, closed. */
    Map<String, String> back(TCalcForm form) throws Exception {
        shadowOf(app.main).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        Map<String, String> o = app.server.find("Order", "ID", "1003");
        assertTrue(await(() -> "1".equals(o.get("final"))));
        return o;
    }

    /** Taps the keypad keys (digits, '.' = 11, '<' = 12). */
    static void tap(TCalcForm form, String keys) {
        for (char c : keys.toCharArray()) {
            View key = find(form.findViewById(R.id.mainLayout), c == '.' ? 11 : c == '<' ? 12 : c - '0');
            assertNotNull(key);
            key.performClick();
        }
    }

    static View find(View v, int buttonId) {
        if (v instanceof iButtonN1 && v.getId() == View.NO_ID && ((iButtonN1) v).buttonId == buttonId) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), buttonId);
                if (found != null) return found;
            }
        return null;
    }

    static String shown(TCalcForm form) {
        return ((TextView) form.findViewById(R.id.MainCalcEdit)).getText().toString();
    }

    @Test
    public void theTypedSumClosesTheOrderFromTheCurrentOrderScreen() throws Exception {
        TCalcForm form = calc(status -> {
            if (status.equals("4")) driveOff();
        });
        assertEquals("704.65", shown(form)); // the tariff's fare: landing 700 and 0.186 km at 25
        tap(form, "<<<<<<820");
        form.findViewById(R.id.ButtonMenu2).performClick();
        Map<String, String> o = back(form);
        assertEquals("820.0", o.get("money"));
        assertEquals("0:820.0;0:0.0", o.get("pay")); // one pay type: all of the sum
        assertEquals("1", o.get("status"));
        assertEquals(0.186, Double.parseDouble(o.get("dist")), 0.001); // km
    }

    @Test
    public void aFixedPriceIsNotLoweredAndTheSumIsCappedAtTheMaximumPay() throws Exception {
        card.put("TypePay_ID", "4");
        payType("ID", "4", "Name", "Fixed", "ShowCalc", "3", "MaxMoneyPay", "2000", "is_base", "1");
        TCalcForm form = calc();
        tap(form, "500");
        form.findViewById(R.id.ButtonMenu2).performClick();
        assertEquals("700.0", shown(form));
        assertFalse(form.isFinishing());

        tap(form, "<<<<<2500");
        assertEquals("2000.0", shown(form));
        // the capped sum is lowered with the keypad
        tap(form, "<<<<<<1800");
        assertEquals("1800", shown(form));
        form.findViewById(R.id.ButtonMenu2).performClick();
        assertEquals("1800.0", back(form).get("money"));
    }

    /** The current order's card on the screen. */
    View card() {
        return CurrentOrderJobTest.card((TaxoFragment) app.main.getFragmentManager().findFragmentByTag("Taxo"));
    }

    /** The car drives off and, five seconds later, is 0.1' (about 185 m) further north: the trip's taximeter counts it. */
    void driveOff() throws Exception {
        OnLineDriver.gpsRmc(OnLineDriver.gpsFix(), 5, "5545.1000", "20.0");
        assertTrue(await(() -> app.main.driverState.buildReceipt("1003").price > 0.18));
    }

    @Test
    public void theCardShowsTheSumUnderThePayTypesMaximumAndTheLimitAtIt() throws Exception {
        card.put("TypePay_ID", "4");
        payType("ID", "4", "Name", "Voucher", "ShowCalc", "1", "MaxMoneyPay", "702", "is_base", "1");
        calc(status -> {
            TextView money = card().findViewById(R.id.money_text);
            if (status.equals("3")) assertTrue(await(() -> String.format("%.2f", 700.0).equals(money.getText().toString())));
            if (!status.equals("4")) return;
            driveOff(); // 704.65: over the voucher's 702
            assertTrue(await(() -> app.main.getString(R.string.Limit).equals(money.getText().toString())));
        });
    }

    @Test
    public void aSumOverThePayTypesMaximumIsSentAfterThePayTypeChanges() throws Exception {
        card.put("TypePay_ID", "4");
        payType("ID", "4", "Name", "Voucher", "ShowCalc", "1", "MaxMoneyPay", "702", "is_base", "1");
        TCalcForm form = calc(status -> {
            if (status.equals("4")) driveOff(); // 704.65: over the voucher's 702
        });
        // the driver pays in cash instead, from the form's menu: the sum is counted again
        ((Toolbar) form.findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(3, 0);
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        types.getListView().setItemChecked(0, true);
        types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(form.getString(R.string.Limit), shown(form));
        form.findViewById(R.id.ButtonMenu2).performClick();
        assertEquals("704.65", back(form).get("money"));
    }

    @Test
    public void theWaitingAtTheAddressRunsOnceTheClientIsToldAndIsPaid() throws Exception {
        // the tariff's time charges join an order that comes after it: the dispatcher takes 1003 back and gives it again
        app.take("1003");
        assertTrue(await(() -> app.main.driverState.findGroupById("2") != null));
        assertTrue(app.server.withdrawOrder("1003"));
        assertTrue(await(() -> app.order("1003") == null));
        TCalcForm form = calc(status -> {
            if (!status.equals("3")) return;
            // the client's button: the exchange calls the client, who is told that the car waits (the stand-in's 9)
            card().findViewById(R.id.ButtonDialClient).performClick();
            assertTrue(await(() -> Boolean.TRUE.equals(app.order("1003").details.paid)));
            OnLineDriver.gpsFix(); // the taximeter's tick starts the waiting
            long minute = System.currentTimeMillis() + 61000; // the main looper runs through it, as the phone's does
            while (System.currentTimeMillis() < minute) await(() -> System.currentTimeMillis() >= minute);
            OnLineDriver.gpsFix(); // a minute later
            assertTrue(await(() -> app.main.driverState.buildReceipt("1003").distance >= 706));
        });
        assertEquals("706.0", shown(form)); // the landing 700 and a minute at 6
        form.findViewById(R.id.ButtonMenu2).performClick();
        assertEquals("706.0", back(form).get("money"));
    }

    @Test
    public void theClientSignsFirstAndTheSignatureIsUploaded() throws Exception {
        card.put("Is_sign_user", "1"); // verification required
        card.put("PatternCheck", "Paid @Money@");
        TCalcForm form = calc();
        form.findViewById(R.id.ButtonMenu2).performClick();
        Intent sign = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(TUserSign.class.getName(), sign.getComponent().getClassName());
        assertNull(shadowOf(form).getResultIntent());

        TUserSign pad = Robolectric.buildActivity(TUserSign.class, sign).setup().get();
        iSignImageView view = pad.findViewById(R.id.iSignImageView1);
        view.layout(0, 0, 200, 100);
        iSignImageView.SerStroke stroke = new iSignImageView.SerStroke();
        stroke.ex = 150;
        stroke.ey = 60;
        view.Strokers.add(stroke);
        pad.findViewById(R.id.ButtonMenu2).performClick();
        shadowOf(form).receiveResult(sign, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        assertEquals("700.0", back(form).get("money"));

        // the service's upload thread sends the queued signature
        assertTrue(await(() -> !app.server.table("File").isEmpty()));
        Map<String, String> file = app.server.table("File").get(0);
        assertEquals("sign_user", file.get("Command"));
        assertEquals("1003", file.get("Order_ID"));
        assertEquals(0xFF, Base64.getDecoder().decode(file.get("data"))[0] & 0xFF); // a JPEG
    }

    @Test
    public void theServersPreCloseCheckClosesThePaidOrder() throws Exception {
        card.put("WhoPayCard", "2");
        card.put("WaitPayCard", "2");
        TCalcForm form = calc();
        form.timeoutSeconds = 1; // the wait's timeout, a second here
        tap(form, "500");
        form.findViewById(R.id.ButtonMenu2).performClick();
        ProgressDialog wait = form.waitDialog;
        // under the airport tariff's minimum: refused, the repeat button offered, the order stays open
        assertTrue(await(() -> form.button1State == 1));
        assertEquals(0, form.closeFlag);
        assertNull(app.server.find("Order", "ID", "1003").get("money"));

        Thread.sleep(1500); // the driver asks again after the wait's timeout, which the phone has run
        shadowOf(Looper.getMainLooper()).idle();
        tap(form, "<<<1300");
        form.findViewById(R.id.ButtonMenu2).performClick();
        assertTrue(await(() -> form.closeFlag == 1));
        assertEquals("1300.0", app.server.find("Order", "ID", "1003").get("money"));
        // the server's answer ends the wait shown again
        assertTrue(await(() -> !wait.isShowing()));
    }
}
