/*
 * Runs step 1 of FormMainActivate, where a phone number receives an SMS PIN from a local
 * DispatchServer and that PIN opens the questionnaire. start() starts the server, points the
 * "ServerHost" preference at its HTTP port and looks up the step's fragment by the tag
 * "ActivateAnket". The correct PIN leads to the "Anket" fragment and stores a "UUIDAnket" that
 * names the server's questionnaire record for the phone. A wrong PIN disables resending, shows a
 * countdown of 50 to 60 and stores no UUID.
 */
package app.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import solrato.iTaxi.R;
import solrato.iTaxi.driver.FormMainActivate;
import solrato.iTaxi.driver.TMainClassApp;
import stubs.server.DispatchServer;

/** A new driver's registration by phone and SMS PIN (FormMainActivate, step 1) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TMainClassApp.class)
public class ActivationFragmentTest {
    DispatchServer server;
    FormMainActivate form;
    ActivationFragment step;

    @Before
    public void start() throws Exception {
        server = new DispatchServer(new File("stubs/server/data.xml"));
        server.start(0, 0);
        ServerSessionThread.nextIpFetchTime = 0; // an earlier test may have fetched the server list just now
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ServerHost", "127.0.0.1:" + server.httpPort()).commit();
        form = Robolectric.buildActivity(FormMainActivate.class).setup().get();
        form.showStep(1);
        shadowOf(Looper.getMainLooper()).idle();
        step = (ActivationFragment) form.getFragmentManager().findFragmentByTag("ActivateAnket");
    }

    @After
    public void stop() throws Exception {
        // The fragment's running flag is cleared before the server goes away.
        step.running = false;
        server.stop();
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 s, idling the main looper so replies posted to it
     * are handled; it returns on timeout without failing.
     */
    void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Types the phone, asks for the SMS and returns the PIN the stand-in "sent". */
    String askPin() throws Exception {
        ((EditText) form.findViewById(R.id.edit_enter_phone)).setText("+79123456789");
        Button resend = form.findViewById(R.id.button_resend_pin);
        // Resending is enabled before any request has been made.
        assertTrue(resend.isEnabled());
        resend.performClick();
        waitFor(() -> form.findViewById(R.id.edit_enter_pin).getVisibility() == View.VISIBLE);
        // The phone is typed as "+79123456789" but looked up as "79123456789", so the SMS record
        // holds it without the plus sign.
        return server.find("Sms", "phone", "79123456789").get("PIN");
    }

    void enterPin(String pin) {
        ((EditText) form.findViewById(R.id.edit_enter_pin)).setText(pin);
        form.findViewById(R.id.button_next).performClick();
    }

    @Test
    public void theSmsPinOpensTheQuestionnaire() throws Exception {
        enterPin(askPin());
        // The next step shows up as the fragment tagged "Anket".
        waitFor(() -> form.getFragmentManager().findFragmentByTag("Anket") != null);
        String uuid = PreferenceManager.getDefaultSharedPreferences(form).getString("UUIDAnket", "");
        assertEquals("79123456789", server.find("Anket", "uuid", uuid).get("phone"));
    }

    @Test
    public void aWrongPinLocksTheResendForAMinute() throws Exception {
        String pin = askPin();
        // Only the first digit is changed, 1 becoming 2 and any other digit becoming 1, so "1234"
        // turns into "2234" and can never equal the real PIN.
        enterPin((pin.charAt(0) == '1' ? "2" : "1") + pin.substring(1));
        Button resend = form.findViewById(R.id.button_resend_pin);
        TextView wait = form.findViewById(R.id.text_resend);
        waitFor(() -> resend.getVisibility() == View.VISIBLE && wait.getVisibility() == View.VISIBLE);
        assertFalse(resend.isEnabled());
        // The countdown text must hold 50 to 59 or 60 as its only digits; the text itself is the
        // failure message.
        assertTrue(wait.getText().toString(), wait.getText().toString().matches("\\D*(5\\d|60)\\D*"));
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(form).getString("UUIDAnket", ""));
    }
}
