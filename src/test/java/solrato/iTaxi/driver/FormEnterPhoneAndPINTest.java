/*
 * Restores a driver's key on step 3 of FormMainActivate against a local DispatchServer. The phone
 * is typed and a PIN requested; the PIN is then read from the server's Sms row and typed back, and
 * the restored key appears in the "iTaxi" preferences. A second press of the next button, once it
 * reads RestartApp, finishes the form and starts MainActivity. The finally block clears the step's
 * timer flag and stops the server even when an assert fails.
 */
package solrato.iTaxi.driver;

import app.taxi.ServerSessionThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import solrato.iTaxi.R;
import stubs.server.DispatchServer;

/** Restoring a driver's account by his phone and the SMS PIN (FormMainActivate, step 3) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TMainClassApp.class)
public class FormEnterPhoneAndPINTest {
    @Test
    public void theDriversPhoneAndSmsPinRestoreHisKey() throws Exception {
        DispatchServer server = new DispatchServer(new File("stubs/server/data.xml"));
        server.start(0, 0);
        ServerSessionThread.nextIpFetchTime = 0; // an earlier test may have fetched the server list just now
        FormEnterPhoneAndPIN step = null;
        try {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("ServerHost", "127.0.0.1:" + server.httpPort()).commit();
            FormMainActivate form = Robolectric.buildActivity(FormMainActivate.class).setup().get();
            form.showStep(3);
            shadowOf(Looper.getMainLooper()).idle();
            step = (FormEnterPhoneAndPIN) form.getFragmentManager().findFragmentByTag("Restore");
            ((EditText) form.findViewById(R.id.edit_enter_phone)).setText("+70000000001");
            // The resend click asks the server for a PIN. The PIN field becomes visible only when
            // the app gets the answer.
            form.findViewById(R.id.button_resend_pin).performClick();
            EditText pin = form.findViewById(R.id.edit_enter_pin);
            FormAnketTest.waitFor(200, () -> pin.getVisibility() == View.VISIBLE);

            // The Sms row is looked up by the phone without its plus sign, and its PIN is typed
            // exactly as the server issued it.
            pin.setText(server.find("Sms", "phone", "70000000001").get("PIN"));
            Button next = form.findViewById(R.id.button_next);
            next.performClick();
            // The next button's label switching to RestartApp marks the restore as finished.
            FormAnketTest.waitFor(200, () -> next.getText().toString().equals(form.getString(R.string.RestartApp)));
            assertEquals("K3-7F2A-91C4-DEMO", form.getSharedPreferences("iTaxi", Context.MODE_PRIVATE).getString("KEY3", ""));

            next.performClick();
            assertTrue(form.isFinishing());
            assertEquals(MainActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Setting timerActive to false stops the step's repeating timer so that it does not
            // outlive the test.
            if (step != null) step.timerActive = false;
            server.stop();
        }
    }
}
