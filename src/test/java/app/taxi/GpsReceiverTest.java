package app.taxi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpsReceiverTest {
    @Test
    public void theOdometerAddsTheDistanceBetweenFixesInMotion() {
        GpsReceiver gps = new GpsReceiver(RuntimeEnvironment.getApplication());
        gps.onNmeaSentence(0, "$GPRMC,120000,A,5545.0000,N,03737.0000,E,20.0,0.0,161226,,,A*00");
        gps.onNmeaSentence(0, "$GPGGA,120000,5545.0000,N,03737.0000,E,1,08,0.9,150.0,M,14.0,M,,*00");
        assertEquals(8, gps.getSatelliteCount());
        assertEquals(55.75, gps.lastLatitude, 1e-9);
        assertEquals(37.61667, gps.lastLongitude, 1e-9);
        // one second later, 0.01' (about 19 m) further north
        gps.onNmeaSentence(0, "$GPRMC,120001,A,5545.0100,N,03737.0000,E,20.0,0.0,161226,,,A*00");
        assertEquals(18.9, gps.totalDistance, 0.2);
        // standing still (speed under 3 km/h) adds nothing
        gps.onNmeaSentence(0, "$GPRMC,120002,A,5545.0200,N,03737.0000,E,1.0,0.0,161226,,,A*00");
        assertEquals(18.9, gps.totalDistance, 0.2);
    }
}
