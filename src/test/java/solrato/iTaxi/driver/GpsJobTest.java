package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static solrato.iTaxi.driver.OnLineDriver.waitFor;

import android.app.AlertDialog;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import stubs.host.DeviceLocation;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceLocation.class)
public class GpsJobTest {
    @Rule public final OnLineDriver driver = new OnLineDriver();

    @Test
    public void fixesAndNmeaOfTheDeviceMoveTheOdometerAndReachTheServer() throws Exception {
        driver.start();
        // the service runs before the driver allows location at the main screen's dialog
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        driver.allow();
        SolratoService service = driver.service;
        Map<String, String> row = driver.server.find("Driver", "KEY3", OnLineDriver.KEY3);
        long fix = OnLineDriver.gpsFix();
        waitFor(() -> "55.75".equals(row.get("lat")));
        assertEquals("37.61667", row.get("lon"));
        // five seconds later, 0.1' (about 185 m, over the 150 m the position is sent after) further north
        OnLineDriver.gpsRmc(fix, 5, "5545.1000", "20.0");
        waitFor(() -> "55.75167".equals(row.get("lat")));
        assertEquals(185.6, service.gps.totalDistance, 0.5);
        // standing still (under 3 km/h) the odometer stays
        OnLineDriver.gpsRmc(fix, 6, "5545.1010", "1.0");
        waitFor(() -> service.gps.getSpeed() < 3);
        assertEquals(185.6, service.gps.totalDistance, 0.5);
        // driving on north, the course swinging across 0° (350°, then 10°): the odometer still counts the way
        OnLineDriver.gpsRmc(fix, 7, "5545.1100", "20.0", "350.0");
        OnLineDriver.gpsRmc(fix, 8, "5545.1200", "20.0", "10.0");
        waitFor(() -> service.gps.getCourse() == 10);
        assertEquals(222.7, service.gps.totalDistance, 0.5);
    }
}
