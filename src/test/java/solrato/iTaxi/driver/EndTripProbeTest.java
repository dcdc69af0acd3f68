package solrato.iTaxi.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static solrato.iTaxi.driver.OnLineDriver.await;

import android.content.Intent;
import android.os.Looper;
import java.util.Map;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import solrato.iTaxi.R;
import stubs.host.AndroidDialogs;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidDialogs.class)
public class EndTripProbeTest {
    final OrdersJobTest app = new OrdersJobTest();
    @Rule public final OnLineDriver driver = app.driver;

    @Test
    public void probe() throws Exception {
        app.setUp();
        Map<String, String> card = app.server.find("OrderCard", "order", "1003");
        card.put("Tariff_ID", "2");
        card.put("TypePay_ID", "1");
        TaxoFragment taxo = app.take("1003");
        assertTrue(await(() -> app.main.driverState.findGroupById("2") != null));
        iButtonN1 left = taxo.rootView.findViewById(R.id.LeftButton);
        System.out.println("PROBE left " + left.buttonId);
        left.performClick();
        assertTrue(await(() -> left.buttonId == 1 && "4".equals(app.status("1003"))));
        left.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(app.main).getNextStartedActivityForResult();
        System.out.println("PROBE started " + started.intent + " " + started.intent.getExtras());
        TCalcForm form = Robolectric.buildActivity(TCalcForm.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TCalcFormTest.tap(form, "820");
        System.out.println("PROBE shown " + ((android.widget.TextView) form.findViewById(R.id.MainCalcEdit)).getText() + " amount " + form.amountText);
        form.findViewById(R.id.ButtonMenu2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent res = shadowOf(form).getResultIntent();
        System.out.println("PROBE result " + (res == null ? null : res.getExtras()));
        shadowOf(app.main).receiveResult(started.intent, shadowOf(form).getResultCode(), res);
        await(() -> "1".equals(app.server.find("Order", "ID", "1003").get("final")));
        System.out.println("PROBE order " + app.server.find("Order", "ID", "1003"));
    }
}
