/*
 * Walks through the cloud login: FormLogin_iCloud_org searches services by name on a local
 * DispatchServer, then FormLogin_iCloud_pin sends a four-digit PIN typed on its keypad. A
 * successful run leaves the token and the chosen service's uuid in the "iCloud" preferences and
 * starts MainActivity. Against a closed port the keypad shows the connection error, hides its
 * progress and stays open. The keypad is built only after the search screen has finished with its
 * choice.
 */
package solrato.iTaxi.driver;

import app.taxi.ServerSessionThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import solrato.iTaxi.R;
import stubs.server.DispatchServer;

/** Cloud login: the taxi service found by name (FormLogin_iCloud_org), then the driver's PIN on the keypad (FormLogin_iCloud_pin). */
@RunWith(RobolectricTestRunner.class)
@Config(application = TMainClassApp.class)
public class FormLogin_iCloud_pinTest {
    @Test
    public void theServiceFoundByNameAndTheDriversPinOpenTheMainScreen() throws Exception {
        DispatchServer server = new DispatchServer(new File("stubs/server/data.xml"));
        server.start(0, 0);
        ServerSessionThread.nextIpFetchTime = 0; // an earlier test may have fetched the server list just now
        try {
            Context app = RuntimeEnvironment.getApplication();
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ServerHost", "127.0.0.1:" + server.httpPort()).commit();
            FormLogin_iCloud_org find = Robolectric.buildActivity(FormLogin_iCloud_org.class).setup().get();
            ((EditText) find.findViewById(R.id.find_editText)).setText("demo");
            ListView list = find.findViewById(R.id.company_listView);
            FormAnketTest.waitFor(200, () -> list.getAdapter().getCount() == 1);
            // Picking the service finishes the search screen.
            shadowOf(list).performItemClick(0);
            assertTrue(find.isFinishing());

            FormLogin_iCloud_pin keypad = Robolectric.buildActivity(FormLogin_iCloud_pin.class).setup().get();
            // Digits 4, 3, 2 and 1 are pressed in that order, and ButtonMenu3 submits them.
            for (int id : new int[]{R.id.Button4, R.id.Button3, R.id.Button2, R.id.Button1}) keypad.findViewById(id).performClick();
            keypad.findViewById(R.id.ButtonMenu3).performClick();
            FormAnketTest.waitFor(200, keypad::isFinishing);

            SharedPreferences iCloud = keypad.getSharedPreferences("iCloud", Context.MODE_PRIVATE);
            assertEquals("K3-7F2A-91C4-DEMO", iCloud.getString("token", ""));
            // org_uuid must equal the uuid of the first Org row, the service picked from the list.
            assertEquals(server.table("Org").get(0).get("uuid"), iCloud.getString("org_uuid", ""));
            assertEquals(MainActivity.class.getName(), shadowOf(keypad).getNextStartedActivityForResult().intent.getComponent().getClassName());
        } finally {
            server.stop();
        }
    }

    @Test
    public void anUnreachableServiceEndsThePinsWaitWithTheError() throws Exception {
        // closedPort gives a port with nothing listening, so the keypad's request fails to
        // connect.
        int closed = OnLineDriver.closedPort();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("ServerHost", "127.0.0.1:" + closed).commit();
        FormLogin_iCloud_pin keypad = Robolectric.buildActivity(FormLogin_iCloud_pin.class).setup().get();
        for (int id : new int[]{R.id.Button4, R.id.Button3, R.id.Button2, R.id.Button1}) keypad.findViewById(id).performClick();
        keypad.findViewById(R.id.ButtonMenu3).performClick();
        TextView error = keypad.findViewById(R.id.org_name_textView);
        // Waits for the error text in the service-name label; if the wait times out, the assert
        // after it fails.
        FormAnketTest.waitFor(200, () -> "Ошибка подключения".equals(error.getText().toString()));
        assertEquals("Ошибка подключения", error.getText().toString());
        // After the failure the progress indicator is hidden again and the keypad does not finish.
        assertEquals(View.INVISIBLE, keypad.findViewById(R.id.enter_password_progress).getVisibility());
        assertTrue(!keypad.isFinishing());
    }
}
