package stubs.host;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Part of the phone (host) stand-in: the location manager as a device gives it to this app. Android refuses the
 * GpsStatus APIs only to apps that target S (31) or later; this app targets 29, so addGpsStatusListener is accepted
 * and the listener hears the GNSS status (started, first fix, satellites, stopped) as GpsStatus events on the
 * caller's looper. Robolectric's ShadowLocationManager refuses the call on every SDK above 30, whatever the target.
 * Fixes and NMEA sentences are fed as with Robolectric's: simulateLocation, simulateNmeaMessage, simulateGnssStatus*.
 */
@Implements(LocationManager.class)
public class DeviceLocation extends ShadowLocationManager {
    final Map<GpsStatus.Listener, GnssStatus.Callback> gpsStatusListeners = new HashMap<>();

    static boolean refused() {
        return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R;
    }

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        if (refused()) return super.addGpsStatusListener(listener);
        GnssStatus.Callback transport = new GnssStatus.Callback() {
            @Override
            public void onStarted() { listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED); }

            @Override
            public void onStopped() { listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED); }

            @Override
            public void onFirstFix(int ttffMillis) { listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX); }

            @Override
            public void onSatelliteStatusChanged(GnssStatus status) { listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS); }
        };
        synchronized (gpsStatusListeners) {
            if (gpsStatusListeners.containsKey(listener)) return true;
            gpsStatusListeners.put(listener, transport);
        }
        return registerGnssStatusCallback(new Handler()::post, transport);
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        if (refused()) super.removeGpsStatusListener(listener);
        GnssStatus.Callback transport;
        synchronized (gpsStatusListeners) {
            transport = gpsStatusListeners.remove(listener);
        }
        if (transport != null) unregisterGnssStatusCallback(transport);
    }
}
