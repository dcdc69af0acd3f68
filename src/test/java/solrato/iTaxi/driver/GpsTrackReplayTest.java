package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import app.taxi.AppConfig;
import java.io.File;
import java.io.FileWriter;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import stubs.server.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class GpsTrackReplayTest {
    @Rule public final OnLineDriver driver = new OnLineDriver();

    @Test
    public void theReplayedTrackReachesTheServerThroughTheService() throws Exception {
        DispatchServer server = driver.server;
        driver.serve();
        Application app = RuntimeEnvironment.getApplication();
        AppConfig.lastValue = "K3-7F2A-91C4-DEMO";
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // the track file the GPS simulator replays, on the device's storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (FileWriter track = new FileWriter(new File(Environment.getExternalStorageDirectory(), "track_gps.xml"))) {
            track.write("<Track DeltaTimeTick=\"1\"><Point ID=\"1\" Lat=\"55.7512\" Long=\"37.6184\" Speed=\"30\" Direction=\"90\" GPSType=\"1\" Satellite=\"8\"/>"
                    + "<Point ID=\"2\" Lat=\"55.7530\" Long=\"37.6200\" Speed=\"30\" Direction=\"90\" GPSType=\"1\" Satellite=\"8\"/></Track>");
        }
        SolratoService service = Robolectric.buildService(SolratoService.class).create().get();
        try {
            Map<String, String> driver = server.find("Driver", "KEY3", AppConfig.lastValue);
            // each point for DeltaTimeTick s; moving 200 m (over distanceSendLimit) sends the next at once
            for (int i = 0; i < 150 && !"55.753".equals(driver.get("lat")); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("55.753", driver.get("lat"));
            assertEquals("37.62", driver.get("lon"));
            assertEquals(2, service.gps.track.size());
        } finally {
            service.onDestroy();
        }
    }
}
