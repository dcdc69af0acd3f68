/*
 * Tests the flight-schedule screen opened from the drawer, against the driver's test server. The
 * first test builds the screen from the intent the main screen started and waits for the tab host
 * to get a tab tagged "1". It then checks that tab's label, and the arrival and departure counts
 * of tab "0". The second test stores a closed port as PortFligthSchedule. It expects an
 * AlertDialog with the sign-in error text to show, and the screen's progress dialog to be hidden.
 */
package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static solrato.iTaxi.driver.OnLineDriver.waitFor;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TabHost;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

import solrato.iTaxi.R;
import stubs.host.AndroidDialogs;

/** The flight schedule from the drawer's item: TFligthSchedule asks the server's flight service (the sign-in's PortFligthSchedule
 *  on the first server) and shows a tab per airport with its arrivals and departures. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidDialogs.class)
public class TFligthScheduleTest {
    @Rule public final OnLineDriver driver = new OnLineDriver();

    @Test
    public void theServersFlightsShowOneTabPerAirport() throws Exception {
        MainActivity main = driver.start();
        driver.configure();
        driver.tap("Flight schedule");
        TFligthSchedule screen = Robolectric.buildActivity(TFligthSchedule.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ShadowTabHost tabs = shadowOf((TabHost) screen.findViewById(android.R.id.tabhost));
        // Tabs only appear once the server's answer is handled, so the test polls until the second
        // one exists; tags are tab positions as strings, "0" being the first airport.
        waitFor(() -> tabs.getSpecByTag("1") != null);
        assertEquals("DME", shadowOf(tabs.getSpecByTag("1")).getIndicatorLabel());
        ListView arrivals = shadowOf(tabs.getSpecByTag("0")).getContentView().findViewById(R.id.arrivals_list);
        // The first airport's tab is expected to list 2 arrivals and, below, 1 departure.
        assertEquals(2, arrivals.getAdapter().getCount());
        ListView departures = shadowOf(tabs.getSpecByTag("0")).getContentView().findViewById(R.id.departure_list);
        assertEquals(1, departures.getAdapter().getCount());
    }

    @Test
    public void anUnreachableFlightServiceEndsTheWaitWithTheError() throws Exception {
        MainActivity main = driver.start();
        driver.configure();
        // A port nothing listens on makes the flight request fail, which is what sends the screen
        // down its error path.
        int closed = OnLineDriver.closedPort();
        // Written before the tap, so the closed port is already stored when the flight screen
        // starts its request.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("PortFligthSchedule", closed).commit();
        driver.tap("Flight schedule");
        TFligthSchedule screen = Robolectric.buildActivity(TFligthSchedule.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        // the main screen's own dialogs may come later: the error is looked for among all shown
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog && d.isShowing()
                && "Ошибка регистрации".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
        // The error has to end the wait: the progress dialog is expected to be dismissed, not left
        // showing over the screen.
        assertFalse(screen.progressDialog.isShowing());
    }
}
