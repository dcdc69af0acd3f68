package solrato.iTaxi.driver;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import com.google.android.gms.maps.MapFragment;

import d.BaseActivity;

import f1.q_2;
import solrato.iTaxi.R;
import taxi.StatusTimerTask;
import app.taxi.TimeUtil2;
import app.taxi.AppConfig;
import app.taxi.DocumentInfo;
import app.taxi.TripInfo;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

import u1.e_2;

public class MainActivity extends  BaseActivity implements  u1.c_2, com.google.android.gms.common.api.c_2.a_2,
        com.google.android.gms.common.api.c_2.b_2 {
    public ArrayList<Object> cachedItems = new ArrayList<>();
    public ArrayList<DocumentInfo>  checkItems = new ArrayList<DocumentInfo>();
    public final Messenger replyMessenger = new Messenger(new IncomingHandler());
    public TripInfo gpsData = new TripInfo();
    public View rootView=null;
    public u1.b_2 callbackListener;
    public int driverStatus = -1;
    public Boolean pendingFlag;
    public Timer pollTimer;
    public int counterA;

    /**
     * Values 0..49 show the shift-on icon and stop the poll timer. Any other value, including the
     * initial -1, shows shift-off and starts it.
     */
    public void setDriverStatus(int stat) {
        driverStatus = stat;
        // With no root view the status is still stored, but neither the icons nor the timer
        // change.
        if(rootView==null)return;
        ImageView im = (ImageView) rootView.findViewById(R.id.stat_stat_button);
        ImageView im2 = (ImageView) rootView.findViewById(R.id.bat_stat);
        try {
            if ((stat >= 0)&&(stat<50)) {
                im2.setImageResource(R.drawable.ic_smena_on);
                if(pollTimer!=null) {
                    try {
                        pollTimer.cancel();
                        pollTimer=null;
                        // The counter restarts from zero, so the next timer run begins counting
                        // afresh.
                        counterA = 0;
                    } catch (Exception ignored) {}
                }
            } else {
                im2.setImageResource(R.drawable.ic_smena_off);
                // Start the once-a-second timer while the status is outside 0..49
                if(pollTimer==null) {
                    try {
                        pollTimer = new Timer();
                        pollTimer.schedule(new StatusTimerTask(this), 0, 1000);
                    } catch (Exception e) {
                        Log.e("iTaxi_", e.getMessage());
                    }
                }
            }
        }
        catch(Exception e){
            Log.e("iTaxi_","SetDriverStatus:"+e.getMessage());
        }
        try {
            if (im!=null) {
                // Only 0..8 have a button image; any other status clears it.
                switch (stat) {
                    case 0:
                        im.setImageResource(R.drawable.a1s);
                        break;
                    case 1:
                        im.setImageResource(R.drawable.a2s);
                        break;
                    case 2:
                        im.setImageResource(R.drawable.a3s);
                        break;
                    case 3:
                        im.setImageResource(R.drawable.ic_a4s);
                        break;
                    case 4:
                        im.setImageResource(R.drawable.ic_a5s);
                        break;
                    case 5:
                        im.setImageResource(R.drawable.a6s);
                        break;
                    case 6:
                        im.setImageResource(R.drawable.a7s);
                        break;
                    case 7:
                        im.setImageResource(R.drawable.a8s);
                        break;
                    case 8:
                        im.setImageResource(R.drawable.a9s);
                        break;
                    default:
                        im.setImageDrawable(null);
                        break;
                }
            }
        }
        catch(Exception e){
            Log.e("iTaxi_","SetDriverStatus2:"+e.getMessage());
        }
    }

    public void sendEventMessage(String docId){
        // The space becomes 'T', so the time reads as yyyy-MM-ddTHH:mm:ss, formatted in the
        // English locale.
        String timeSt=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(gpsData.createdAt)).replace(" ","T");
        final String s1 = AppConfig.format.equals("xml") ?
                "<mdv ver=\"1\" command=\"event_message\" Event_ID=\"59\" OrderID=\"" + docId + "\" "
                        + "Sat=\"" + gpsData.tripId + "\" gpstype=\"" + gpsData.driverId + "\" course=\""
                        + gpsData.fromLat + "\" speed=\""+ gpsData.fromLng+"\" lat=\"" + gpsData.toLat + "\" lon=\"" + gpsData.toLng
                        + "\" teletime=\""+timeSt+"\" />" : "";
        // "json" takes precedence over the XML text. If the format is neither "json" nor "xml", an
        // empty string is sent.
        String s2 = AppConfig.format.equals("json") ?
                "{ \"cmd\":\"event_message\", \"Event_ID\":\"59\",\"Sat\":\"" + gpsData.tripId + "\","
                        +"\"gpstype\":\"" + gpsData.driverId + "\","
                        +"\"course\":\"" + gpsData.fromLat + "\","+"\"speed\":\"" + gpsData.fromLng + "\","+"\"lat\":\"" + gpsData.toLat + "\",\"lon\":\"" + gpsData.toLng
                        +"\",\"teletime\":\""+timeSt+"\" "+"}" : s1;

        sendXmlToServer(s2, true, true, TimeUtil2.deadlineMillis(20), false);
    }


    public u1.b_2 loadMap() {
        e_2 eMapView = (e_2) p().b(R.id.map);
        if (eMapView != null) {
            // Hand this callback to the map delegate, or queue it until the delegate exists
            q_2.d("getMapAsync must be called on the main thread.");
            e_2.b_2 lifecycleHelper = eMapView.X;
            l1.c_2 delegate = lifecycleHelper.a;
            if (delegate != null) {
                e_2.a_2 mapDelegate = (e_2.a_2) delegate;
                try {
                    mapDelegate.b.m(new u1.g_2(this));
                } catch (RemoteException e) {
                    // The remote failure is rethrown unchecked, so callers see no RemoteException.
                    throw new w1.g_2(e);
                }
            } else {
                // The queued callback runs only once the delegate is created.
                lifecycleHelper.h.add(this);
            }
        }
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.a(this);
        }
        try {
            // The pause gives the map callback a chance to set callbackListener, but nothing waits
            // for it to arrive.
            Thread.sleep(200);
        } catch (Exception ignored) {}

        if (this.callbackListener != null) {
            Log.d("iTaxi1", "OK!! GetMainMaps");
        } else {
            Log.e("iTaxi_", "ERRORS GetMainMaps");
        }

        // This may be null if the map is not ready yet, so callers must check.
        return this.callbackListener;
    }
}
