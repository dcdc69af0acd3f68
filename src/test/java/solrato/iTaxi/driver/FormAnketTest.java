/*
 * Fills in and sends the new driver's questionnaire on step 2 of FormMainActivate against a local
 * DispatchServer. An Anket row in state "done" is seeded first, and its uuid and the server
 * address are stored in preferences before the activity is built, so the form loads that
 * questionnaire. A send with fields missing leaves the row unchanged. Once every field is filled
 * and a date is picked, the row reaches "check" with the values written into it.
 */
package solrato.iTaxi.driver;

import app.taxi.ServerSessionThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.DatePicker;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.taxi.AnketItem;
import solrato.iTaxi.R;
import stubs.server.DispatchServer;

/** The new driver's questionnaire (FormMainActivate, step 2) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TMainClassApp.class)
public class FormAnketTest {
    /**
     * Set inside the test and stopped in stop after every test.
     */
    DispatchServer server;

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /**
     * Polls at most tries times, sleeping 50 ms and draining the main looper on each pass. It
     * returns silently on timeout, so callers assert afterwards; with done always false, 25 tries
     * give about 1.25 s for the form's timers.
     */
    static void waitFor(int tries, BooleanSupplier done) throws Exception {
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void anIncompleteQuestionnaireIsNotSent() throws Exception {
        server = new DispatchServer(new File("stubs/server/data.xml"));
        server.start(0, 0);
        ServerSessionThread.nextIpFetchTime = 0; // an earlier test may have fetched the server list just now
        Map<String, String> anket = new LinkedHashMap<>();
        anket.put("uuid", "a-1");
        anket.put("phone", "79001234567");
        anket.put("state", "done");
        // The test keeps this map, so later asserts see the server's edits to the same row.
        server.table("Anket").add(anket);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ServerHost", "127.0.0.1:" + server.httpPort()).putString("UUIDAnket", "a-1").commit();
        FormMainActivate activity = Robolectric.buildActivity(FormMainActivate.class).setup().get();
        activity.showStep(2);
        shadowOf(Looper.getMainLooper()).idle();
        FormAnket form = (FormAnket) activity.getFragmentManager().findFragmentByTag("Anket");
        // Six items loaded from the server mark the form as ready.
        waitFor(200, () -> form.app.items.size() == 6);
        RecyclerView list = form.RootView.findViewById(R.id.AnketListView);
        // Scrolling to row 5 binds the send button's row so that findViewById can reach it.
        list.scrollToPosition(5);
        waitFor(25, () -> false); // the form's once-a-second tick sets the send button

        Button send = list.findViewById(R.id.send_anket);
        assertFalse(send.isEnabled());
        send.performClick();
        waitFor(20, () -> false);
        // The state is still "done", so nothing was sent while fields were missing.
        assertEquals("done", anket.get("state"));

        // fio gets a name and every list-type item gets "2", which leaves only the date unset.
        for (AnketItem item : form.app.items)
            if (item.nameField.equals("fio")) item.value = "Orlov Oleg";
            else if (item.typeItem.equals("list")) item.value = "2";
        // the date of birth is picked on the row's date view, as the driver does
        list.scrollToPosition(2);
        waitFor(1, () -> false);
        ((DatePicker) list.findViewById(R.id.anket_datetime)).updateDate(1990, 1, 1);
        list.scrollToPosition(5);
        waitFor(25, () -> false);
        send.performClick();
        waitFor(200, () -> anket.get("state").equals("check"));
        // DatePicker months count from zero, so updateDate(1990, 1, 1) is 1 February, stored as
        // 01.02.1990 at midnight.
        assertEquals("01.02.1990T00:00:00", anket.get("f_birthday"));
        assertEquals("Orlov Oleg", anket.get("f_fio"));
    }
}
