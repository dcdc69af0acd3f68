/*
 * Starts a GpsReceiver with a Messenger whose handler keeps the data Bundle of every message whose
 * arg1 is 2. It then simulates a network-provider fix through the shadow LocationManager. The main
 * looper is pumped until a bundle with a nonzero latitude arrives. That bundle's GPSType must be 7
 * and its coordinates must equal the fix.
 */
package app.taxi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpsReceiverTest {
    @Test
    public void withoutSatellitesTheNetworkFixIsSentAsType7() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        final ArrayList<Bundle> sent = new ArrayList<>();
        GpsReceiver gps = new GpsReceiver(app);
        gps.initGps(new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only messages with arg1 2 are recorded; every other message is ignored.
                if (msg.arg1 == 2) sent.add(msg.getData());
            }
        }), 0);
        Location cell = new Location(LocationManager.NETWORK_PROVIDER);
        cell.setLatitude(55.76);
        cell.setLongitude(37.62);
        cell.setTime(System.currentTimeMillis());
        // Delivers the fix through the shadow LocationManager, with no satellite fix present.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(cell);
        // Runs up to 30 rounds of a 100 ms sleep followed by a looper idle, so posted messages get
        // delivered. It stops once the latest bundle has a nonzero latitude, because bundles with
        // latitude 0 are treated as not carrying the fix yet.
        for (int i = 0; i < 30 && (sent.isEmpty() || sent.get(sent.size() - 1).getDouble("Latitude") == 0); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Cancelling the receiver's timer stops it from posting further messages after the test.
        gps.timer.cancel();
        Bundle last = sent.get(sent.size() - 1);
        // Per the test name, 7 is the type given to a fix obtained without satellites.
        assertEquals(7, last.getInt("GPSType"));
        assertEquals(55.76, last.getDouble("Latitude"), 1e-9);
        assertEquals(37.62, last.getDouble("Longitude"), 1e-9);
    }
}
