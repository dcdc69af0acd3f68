package app.measurement;

import android.os.Parcel;

import java.util.concurrent.Callable;

/**
 * Stand-in for the measurement library's log-and-bundle callable (obfuscated in
 * play-services-measurement): logs the event in the backend and returns it as parcel bytes.
 */
public final class LogAndBundleCallable implements Callable<byte[]> {
    public final MeasurementServiceImpl service;
    public final EventParcel event;
    public final String appId;

    public LogAndBundleCallable(MeasurementServiceImpl service, EventParcel event, String appId) {
        this.service = service;
        this.event = event;
        this.appId = appId;
    }

    @Override
    public byte[] call() {
        service.host.logEvent(event, null);
        Parcel parcel = Parcel.obtain();
        try {
            event.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }
}
