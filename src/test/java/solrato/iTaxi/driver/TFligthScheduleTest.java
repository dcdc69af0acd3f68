package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static solrato.iTaxi.driver.OnLineDriver.waitFor;

import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

import solrato.iTaxi.R;

/** The flight schedule from the drawer's item: TFligthSchedule asks the server's flight service (the sign-in's PortFligthSchedule
 *  on the first server) and shows a tab per airport with its arrivals and departures. */
@RunWith(RobolectricTestRunner.class)
public class TFligthScheduleTest {
    @Rule public final OnLineDriver driver = new OnLineDriver();

    @Test
    public void theServersFlightsShowOneTabPerAirport() throws Exception {
        MainActivity main = driver.start();
        driver.configure();
        driver.tap("Flight schedule");
        TFligthSchedule screen = Robolectric.buildActivity(TFligthSchedule.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ShadowTabHost tabs = shadowOf((TabHost) screen.findViewById(android.R.id.tabhost));
        waitFor(() -> tabs.getSpecByTag("1") != null);
        assertEquals("DME", shadowOf(tabs.getSpecByTag("1")).getIndicatorLabel());
        ListView arrivals = shadowOf(tabs.getSpecByTag("0")).getContentView().findViewById(R.id.arrivals_list);
        assertEquals(2, arrivals.getAdapter().getCount());
        ListView departures = shadowOf(tabs.getSpecByTag("0")).getContentView().findViewById(R.id.departure_list);
        assertEquals(1, departures.getAdapter().getCount());
    }
}
