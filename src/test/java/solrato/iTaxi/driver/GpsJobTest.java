package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static solrato.iTaxi.driver.OnLineDriver.waitFor;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import stubs.host.DeviceLocation;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceLocation.class)
public class GpsJobTest {
    @Rule public final OnLineDriver driver = new OnLineDriver();

    @Test
    public void fixesAndNmeaOfTheDeviceMoveTheOdometerAndReachTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        driver.serve();
        SolratoService service = driver.bind(OnLineDriver.KEY3);
        Map<String, String> row = driver.server.find("Driver", "KEY3", OnLineDriver.KEY3);
        ShadowLocationManager device = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.61667);
        fix.setTime(System.currentTimeMillis());
        device.simulateLocation(fix);
        device.simulateNmeaMessage("$GPRMC,120000,A,5545.0000,N,03737.0000,E,20.0,0.0,161226,,,A*00", fix.getTime());
        device.simulateNmeaMessage("$GPGGA,120000,5545.0000,N,03737.0000,E,1,08,0.9,150.0,M,14.0,M,,*00", fix.getTime());
        waitFor(() -> "55.75".equals(row.get("lat")));
        assertEquals("37.61667", row.get("lon"));
        // five seconds later, 0.1' (about 185 m, over the 150 m the position is sent after) further north
        device.simulateNmeaMessage("$GPRMC,120005,A,5545.1000,N,03737.0000,E,20.0,0.0,161226,,,A*00", fix.getTime() + 5000);
        waitFor(() -> "55.75167".equals(row.get("lat")));
        assertEquals(185.6, service.gps.totalDistance, 0.5);
        // standing still (under 3 km/h) the odometer stays
        device.simulateNmeaMessage("$GPRMC,120006,A,5545.1010,N,03737.0000,E,1.0,0.0,161226,,,A*00", fix.getTime() + 6000);
        waitFor(() -> service.gps.getSpeed() < 3);
        assertEquals(185.6, service.gps.totalDistance, 0.5);
    }
}
