/*
 * Timer job that, on each run, moves the tracker's current point through its track list once that
 * point's time is up. It then packs position, course, speed, distance and satellite data into a
 * Message and sends it through the tracker's Messenger.
 */
package app.taxi;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import java.util.TimerTask;


public class GpsSendTask extends TimerTask {
    public final GpsReceiver tracker;

    public GpsSendTask(GpsReceiver tracker) {
        this.tracker = tracker;
    }


    @Override
    public void run() {
        // Step to the next track point once the current one has expired
        if(tracker.track.size() > 0) {
            if(tracker.expireTime <= System.currentTimeMillis()) {
                // The index wraps to the start after the last point: with 3 points, index 2 goes
                // to 0. expireTime then moves deltaTimeTick seconds ahead.
                if (tracker.index >= tracker.track.size() - 1)
                    tracker.index = 0;
                else
                    tracker.index = tracker.index + 1;

                tracker.expireTime = System.currentTimeMillis() + tracker.deltaTimeTick * 1000;
            }
        }

        Bundle bundle = new Bundle();
        int g = tracker.getGpsType();
        Message msg = new Message();
        msg.what = 1;
        msg.arg1 = 2;
        // If a getter throws partway through, the bundle stays partly filled; the error is logged
        // and the message is still sent.
        try {
            msg.arg2 = tracker.getSatelliteCount();
            bundle.putInt("LastLocation", 1);
            bundle.putDouble("CourseMadeGood", tracker.getCourse());
            bundle.putDouble("Distance", tracker.totalDistance);
            bundle.putInt("GPSType", tracker.getGpsType());
            bundle.putDouble("Latitude", tracker.getLatitude());
            bundle.putDouble("Longitude", tracker.getLongitude());
            bundle.putInt("NumberOfSatellites", tracker.getSatelliteCount());
            bundle.putDouble("Speed", tracker.getSpeed());
            bundle.putLong("TeleTime", System.currentTimeMillis());


            // A GPS type outside 1 to 5 is reported as 7, and the coordinates then come from
            // currentFix instead of the getters.
            if(g <= 0 || g >= 6) {
                bundle.putInt("GPSType",7);
                bundle.putDouble("Latitude", tracker.currentFix.latitude);
                bundle.putDouble("Longitude", tracker.currentFix.longitude);
            }
        } catch (Exception e) {
            ExceptionLogger.appendAndLog(e, new StringBuilder("Ошибка "), "iTaxi_GPS");
        }

        try {
            msg.setData(bundle);
            tracker.messenger.send(msg);
        } catch (RemoteException ignored) {
        }
    }
}
