/*
 * Runs FormMainActivate's PIN step against a DispatchServer served through the OnLineDriver rule:
 * each test types a PIN, clicks the button and reads "KEY3" from the "iTaxi" preferences. A known
 * PIN stores the key returned by the server, makes AppConfig.lastKey equal the driver's KEY2 on
 * the server and stores the reply's organisation as the active one. An unknown PIN stores nothing
 * and leaves the field enabled. After activation, MainActivity starts and never sends the user
 * back to FormMainActivate.
 */
package app.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import solrato.iTaxi.R;
import solrato.iTaxi.driver.FormMainActivate;
import solrato.iTaxi.driver.MainActivity;
import solrato.iTaxi.driver.SolratoService;
import solrato.iTaxi.driver.TMainClassApp;
import stubs.server.DispatchServer;
import solrato.iTaxi.driver.OnLineDriver;

/** Activation with the taxi service's PIN (FormMainActivate, step 4) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TMainClassApp.class)
public class ActivateFragmentTest {
    @Rule public final OnLineDriver driver = new OnLineDriver();
    /**
     * Read from the rule at construction, so this is the same DispatchServer that serve() starts.
     */
    final DispatchServer server = driver.server;
    FormMainActivate form;

    @Before
    public void start() throws Exception {
        driver.serve();
        form = Robolectric.buildActivity(FormMainActivate.class).setup().get();
        // Idling runs the tasks that setup posted to the main looper before any test touches the
        // views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 s, idling the main looper each time so the server's
     * reply can be handled. answered tells when the reply has arrived: the field is disabled on
     * success and emptied on refusal. Returns the stored KEY3, or "" when none was stored.
     */
    String sendPin(String pin, BooleanSupplier answered) throws Exception {
        ((EditText) form.findViewById(R.id.pin_code_activate)).setText(pin);
        ((Button) form.findViewById(R.id.button)).performClick();
        for (int i = 0; i < 200 && !answered.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return form.getSharedPreferences("iTaxi", Context.MODE_PRIVATE).getString("KEY3", "");
    }

    @Test
    public void theDriversPinActivatesTheApp() throws Exception {
        EditText pin = form.findViewById(R.id.pin_code_activate);
        assertEquals("K3-7F2A-91C4-DEMO", sendPin("4321", () -> !pin.isEnabled()));
        // The server's record for the driver with PIN 4321 holds under KEY2 the same key that
        // AppConfig.lastKey holds.
        assertEquals(AppConfig.lastKey, server.find("Driver", "PIN", "4321").get("KEY2"));
        // the reply's organisation is stored and active, though MainActivity has not run yet
        String org = server.find("Driver", "PIN", "4321").get("org");
        assertEquals(org, form.getSharedPreferences("iTaxi", Context.MODE_PRIVATE).getString("org_uuid", ""));
        ArrayList<ItemGroup> orgs = new ArrayList<>();
        ((TMainClassApp) form.getApplication()).dbHelper.loadOrganizations(orgs);
        // loadOrganizations fills the list, and its first group must be the reply's organisation
        // with count 1.
        assertEquals(org + " 1", orgs.get(0).groupName + " " + orgs.get(0).count);
    }

    @Test
    public void aWrongPinIsRefused() throws Exception {
        EditText pin = form.findViewById(R.id.pin_code_activate);
        // A refused PIN clears the field, which ends the wait, and stores no key.
        assertEquals("", sendPin("9999", () -> pin.getText().length() == 0));
        assertTrue(pin.isEnabled());
    }

    @Test
    public void theActivatedAppStartsOnTheMainScreen() throws Exception {
        EditText pin = form.findViewById(R.id.pin_code_activate);
        sendPin("4321", () -> !pin.isEnabled());
        form.onBackPressed();
        RuntimeEnvironment.getApplication().onCreate(); // the app started again reads the stored key
        // The service is created directly and registered with the shadow application so that
        // MainActivity's bindService receives its binder.
        SolratoService service = Robolectric.buildService(SolratoService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(form, SolratoService.class), service.onBind(new Intent()));
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertFalse(main.isFinishing());
            // Drains every started intent; none may point back to FormMainActivate.
            for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; )
                assertNotEquals(new ComponentName(form, FormMainActivate.class), next.getComponent());
            // Interrupting MainActivity's worker thread keeps it from running on after the test.
            main.worker.interrupt();
        } finally {
            service.onDestroy();
            // Resetting the static fetch time makes a later test fetch the server list again.
            ServerSessionThread.nextIpFetchTime = 0;
        }
    }
}
