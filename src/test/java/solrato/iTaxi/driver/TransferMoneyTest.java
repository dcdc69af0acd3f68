/*
 * Checks the recipient lookup of the money-transfer screen without a real service. A Messenger on
 * the main looper is registered as the binding for SolratoService, and each message the screen
 * sends with arg1 21 is copied into a list. Pressing the button with "+79001234567" must send XML
 * with command transfer_money_find, prefix 7 and the remaining ten digits. After the second
 * country is picked from the list, "+994501234567" must split into prefix 994 and 501234567.
 */
package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import solrato.iTaxi.R;
import stubs.host.AndroidDialogs;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidDialogs.class)
public class TransferMoneyTest {
    @Test
    public void findAsksTheServerForTheRecipientPhone() {
        final List<Message> sent = new ArrayList<Message>();
        // Robolectric hands this binder to a bindService call for SolratoService's component, so
        // the screen's messages reach the handler below.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SolratoService.class),
                new Messenger(new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        // Message.obtain(msg) copies the message because the looper recycles the
                        // original after handleMessage returns; only arg1 21 is kept, so other
                        // messages do not shift the list's indexes.
                        if (msg.arg1 == 21) sent.add(Message.obtain(msg));
                    }
                }).getBinder());
        TransferMoney activity = Robolectric.buildActivity(TransferMoney.class).setup().get();
        ((EditText) activity.findViewById(R.id.edit_enter_phone)).setText("+79001234567");
        activity.findViewById(R.id.button_resend_pin).performClick();
        // Messages are delivered on the main looper, so it is run until idle before the list is
        // counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, sent.size());
        String xml = sent.get(0).getData().getString("XML");
        assertTrue(xml, xml.contains("command=\"transfer_money_find\""));
        assertTrue(xml, xml.contains("<phone_prefix>7</phone_prefix>"));
        assertTrue(xml, xml.contains("<phone>9001234567</phone>"));

        // another country from the flag's list: its whole code is the prefix
        EditText phone = activity.findViewById(R.id.edit_enter_phone);
        // A touch down at (5,5), near the start of the phone field, is expected to open the
        // country list dialog.
        phone.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Item 1 is the second country in the list; with it the whole code 994 becomes the prefix,
        // where the first test gave 7.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.main_menu_listView)).performItemClick(1);
        phone.setText("+994501234567");
        activity.findViewById(R.id.button_resend_pin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 is this second lookup, the first one having been checked above.
        xml = sent.get(1).getData().getString("XML");
        assertTrue(xml, xml.contains("<phone_prefix>994</phone_prefix>") && xml.contains("<phone>501234567</phone>"));
    }
}
