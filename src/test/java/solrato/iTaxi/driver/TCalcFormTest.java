package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.taxi.FileSendThread;
import app.taxi.ManagementConfig;
import app.taxi.OrderData;
import app.taxi.OrderData2;
import app.taxi.OrderDatabase;
import app.taxi.OrderInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import solrato.iTaxi.R;
import stubs.server.DispatchServer;

/** End of the trip: TCalcForm opened as TaxoFragment opens it for order 1004, which the driver Petrov holds. */
@RunWith(RobolectricTestRunner.class)
public class TCalcFormTest {
    @Rule public final OnLineDriver driver = new OnLineDriver();
    final DispatchServer server = driver.server;
    SolratoService service;
    MainActivity main;
    OrderManager orders;
    OrderInfo order;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        driver.serve();
        service = driver.bind("K3-1B6D-22E8-DEMO");
        main = Robolectric.buildActivity(MainActivity.class).get();
        main.serviceMessenger = new Messenger(service.onBind(new Intent()));
        TMainClassApp mca = (TMainClassApp) app;
        OrderDatabase db = new OrderDatabase(app);
        mca.reader = new ManagementConfig(app, db);
        mca.dataCache = orders = main.driverState = new OrderManager(mca.reader, main, db);
        OrderManager.TypePay card = orders.new TypePay();
        card.id = 2;
        card.label = "Card";
        orders.payTypes.add(card);
        // as MainActivity reads a held order (GetMyOrderN1) and hands it to OrderManager
        OrderData2 held = new OrderData2();
        held.history = new ArrayList<>();
        held.extraItems = new ArrayList<>();
        held.orderId = "1004";
        held.clientId = 2;
        held.paid = false;
        held.comment = "";
        orders.upsertJob(held);
        order = orders.currentOrder = orders.findOrder("1004");
        // the taximeter's final record, as SolratoService's message 4000 hands it to TCalcForm
        OrderData meter = new OrderData();
        meter.distance = 1200;
        meter.address = "Airport 1200";
        meter.code = "VER=004|";
        meter.driverName = "Total: @Money@";
        meter.token = "Airport";
        meter.count = 2;
        orders.applyOrderSettings(meter, "1004");
    }

    /** The extras TaxoFragment.handleLeftButton puts for the calculator (request 2). */
    TCalcForm open(int typeEditMoney, double money, double maxLimitPay) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TCalcForm.class)
                .putExtra("ID", "1004").putExtra("TypeEditMoney", typeEditMoney).putExtra("MaxLimitPay", maxLimitPay)
                .putExtra("Tariff_ID", "2").putExtra("TypePay", "Card").putExtra("TypePay_ID", 2)
                .putExtra("DistanceOrder", 31.5).putExtra("MarginDetailInfo", "VER=004|").putExtra("DetailOrderCostInfo", "Airport 1200")
                .putExtra("Money", money).putExtra("Tag", 6);
        TCalcForm form = Robolectric.buildActivity(TCalcForm.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return form;
    }

    /** Taps the keypad keys (digits, '.' = 11, '<' = 12). */
    static void tap(TCalcForm form, String keys) {
        for (char c : keys.toCharArray()) {
            int id = c == '.' ? 11 : c == '<' ? 12 : c - '0';
            assertNotNull(find(form.findViewById(R.id.mainLayout), id));
            find(form.findViewById(R.id.mainLayout), id).performClick();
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

    String shown(TCalcForm form) {
        return ((TextView) form.findViewById(R.id.MainCalcEdit)).getText().toString();
    }

    Map<String, String> waitClosed(String id) throws Exception {
        Map<String, String> o = server.find("Order", "ID", id);
        for (int i = 0; i < 300 && !"1".equals(o.get("final")); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return o;
    }

    @Test
    public void theTypedSumIsPaidAndTheServerClosesTheOrder() throws Exception {
        TCalcForm form = open(1, 1200, 5000);
        tap(form, "1350");
        form.findViewById(R.id.ButtonMenu2).performClick();

        Intent result = shadowOf(form).getResultIntent();
        assertEquals(true, result.getBooleanExtra("Pay", false));
        TaxoFragment taxo = new TaxoFragment();
        taxo.activity = main;
        taxo.onActivityResult(2, shadowOf(form).getResultCode(), result);

        Map<String, String> o = waitClosed("1004");
        assertEquals("1", o.get("final"));
        assertEquals("6", o.get("status"));
        assertEquals("1350.0", o.get("money"));
    }
    @Test
    public void aFixedPriceIsNotLoweredAndTheSumIsCappedAtTheMaximumPay() {
        TCalcForm form = open(3, 1200, 2000);
        tap(form, "900");
        form.findViewById(R.id.ButtonMenu2).performClick();
        assertEquals("1200.0", shown(form));
        assertFalse(form.isFinishing());

        tap(form, "<<<<<<2500");
        assertEquals("2000.0", shown(form));
        form.findViewById(R.id.ButtonMenu2).performClick();
        assertEquals(2000.0, shadowOf(form).getResultIntent().getDoubleExtra("Money", 0), 0);
    }

    @Test
    public void theClientSignsFirstAndTheSignatureIsUploaded() throws Exception {
        order.details.flag = 1; // verification required
        TCalcForm form = open(1, 1200, 5000);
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
        assertTrue(shadowOf(form).getResultIntent().getBooleanExtra("Pay", false));

        // the port the authorization reply gives, as MainActivity stores it
        PreferenceManager.getDefaultSharedPreferences(form).edit()
                .putString("PortSendFile", server.table("Settings").get(0).get("PortSendFile")).commit();
        FileSendThread upload = new FileSendThread(new Messenger(new Handler(Looper.getMainLooper())), true, form, null);
        upload.start();
        for (int i = 0; i < 100 && server.table("File").isEmpty(); i++) Thread.sleep(100);
        upload.running = false;
        Map<String, String> file = server.table("File").get(0);
        assertEquals("sign_user", file.get("Command"));
        assertEquals("1004", file.get("Order_ID"));
        assertEquals(0xFF, Base64.getDecoder().decode(file.get("data"))[0] & 0xFF); // a JPEG
    }

    @Test
    public void theServersPreCloseCheckClosesThePaidOrder() throws Exception {
        order.details.levelCode = 2;
        order.details.mode = 2;
        TCalcForm form = open(1, 1200, 5000);
        tap(form, "500");
        // the check waits 15 s at most: it goes once the session is on line
        for (int i = 0; i < 300 && service.session.connectionState != 1; i++) Thread.sleep(100);
        form.findViewById(R.id.ButtonMenu2).performClick();
        for (int i = 0; i < 300 && form.button1State == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // under the airport tariff's minimum: refused, the repeat button offered, the order stays open
        assertEquals(1, form.button1State);
        assertEquals(0, form.closeFlag);
        assertNull(server.find("Order", "ID", "1004").get("money"));

        tap(form, "<<<1300");
        form.findViewById(R.id.ButtonMenu2).performClick();
        for (int i = 0; i < 300 && form.closeFlag == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("1300.0", server.find("Order", "ID", "1004").get("money"));
        assertEquals(1, form.closeFlag);
    }
}
