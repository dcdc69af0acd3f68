package solrato.iTaxi.driver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.taxi.AppConfig;
import app.taxi.BluetoothLinkThread;
import app.taxi.FileSendThread;
import app.taxi.GpsReceiver;
import app.taxi.ManagementConfig;
import app.taxi.OrderDatabase;
import app.taxi.ServerSessionThread;
import solrato.iTaxi.R;

/**
 * Background link to the dispatch server. Owns the server session, GPS, the file upload and the
 * roof-lantern threads; the screens bind with a Messenger. From the screens (what 1 unless noted):
 * what 65530 / 65531 registers / drops replyTo as a client, arg1 20 binary packet, 21 text command,
 * 2002 active form (arg2), 3000 number of current orders (lantern), 4002 hand margin, 4005 reconnect,
 * 5000 connect after activation. Everything the threads report (arg1 2 GPS, 3 link status, 4 packet, 2000/2001
 * upload, 3000 lantern) goes to every client; the GPS message (once a second) is also the taximeter's tick, and the fix
 * goes to the server when due.
 * 2002 also starts GPS if it is not running (location allowed after the service started).
 */
public class SolratoService extends Service {
    public ArrayList<Messenger> clients = new ArrayList<>();
    public final Messenger messenger = new Messenger(new IncomingHandler());
    // The threads report here, so their arg1 3000 does not mix with the screens' arg1 3000.
    public final Messenger threadMessenger = new Messenger(new ThreadHandler());
    public OrderDatabase database;
    public ManagementConfig config;
    public ServerSessionThread session;
    public FileSendThread fileSender;
    public BluetoothLinkThread lantern;
    public GpsReceiver gps;
    public int activeForm = 0;
    // Last position sent to the server, and the moving/standing state with the time it began
    public double gpsLat, gpsLon, gpsCourse, gpsSpeed;
    public long gpsSendTime = 0, gpsStateTime = 0;
    public boolean gpsMoving = false, gpsStateSent = false;
    // The odometer (GpsReceiver.totalDistance, m) at the taximeter's last tick
    public double odometer = 0;

    /** A screen's last word when it is destroyed: the service drops its reply messenger, and its connection is released. */
    public static void release(Context screen, Messenger service, Messenger replyTo, ServiceConnection connection) {
        if (service != null) {
            Message msg = new Message();
            msg.what = 65531;
            msg.replyTo = replyTo;
            try {
                service.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (connection != null) screen.unbindService(connection);
    }

    public class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            if (msg.what == 65530 && !clients.contains(msg.replyTo)) clients.add(msg.replyTo);
            if (msg.what == 65531) clients.remove(msg.replyTo);
            if (msg.what != 1) return;
            if (msg.arg1 == 20)
                session.sendPacket(b.getInt("TypeCommand"), b.getByteArray("DataSend"), b.getInt("SizeSend"), b.getBoolean("CallBackInfo"), b.getBoolean("ControlTimeSend"), b.getLong("MaxWaitTime"), b.getBoolean("IS_Last_Send_Packets"));
            if (msg.arg1 == 21)
                session.sendPacketXml(b.getString("XML"), b.getBoolean("CallBackInfo"), b.getBoolean("ControlTimeSend"), b.getLong("MaxWaitTime"), b.getBoolean("IS_Last_Send_Packets"));
            if (msg.arg1 == 2002) activeForm = msg.arg2;
            if (msg.arg1 == 2002 && gps.timer == null) gps.initGps(threadMessenger, 0);
            if (msg.arg1 == 3000 && lantern != null) lantern.lanternEnabled = msg.arg2 > 0;
            // A hand margin button of the current order (4002) switches that margin in the orders the screens show
            OrderManager orders = ((TMainClassApp) getApplication()).dataCache;
            if (msg.arg1 == 4002 && orders != null) orders.activateHandMargin(b.getString("OrderID"), b.getInt("ButtonCount"));
            // A new key (activation) is sent with the authorization of a new connection.
            if (msg.arg1 == 4005 || msg.arg1 == 5000 && b.getBoolean("Activate")) session.requestReconnect();
        }
    }

    public class ThreadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 2) {
                tickTaximeter(msg.getData());
                sendGpsIfDue(msg.getData());
            }
            for (int i = clients.size() - 1; i >= 0; i--) {
                try {
                    clients.get(i).send(Message.obtain(msg));
                } catch (RemoteException e) {
                    // The client is gone
                    clients.remove(i);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        database = new OrderDatabase(this);
        config = new ManagementConfig(this, database);
        session = new ServerSessionThread(threadMessenger, true, this, config, new OrderManager(config, this, database));
        session.start();
        fileSender = new FileSendThread(threadMessenger, true, this, config);
        fileSender.start();
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("UseLanterForTaxi", "0").equals("1")) {
            lantern = new BluetoothLinkThread(threadMessenger, true, this);
            lantern.start();
        }
        gps = new GpsReceiver(this);
        gps.initGps(threadMessenger, 0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService on O and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("iTaxi_service", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            startForeground(1, new Notification.Builder(this, "iTaxi_service").setContentTitle(getString(R.string.app_name)).setSmallIcon(android.R.drawable.stat_notify_sync).build());
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        session.running = false;
        fileSender.running = false;
        if (lantern != null) lantern.throughThread = false;
        if (gps.timer != null) gps.timer.cancel();
        if (gps.locationManager != null) gps.locationManager.removeUpdates(gps);
        try {
            unregisterReceiver(gps);
        } catch (IllegalArgumentException e) {
            // registered only with a location permission
        }
        super.onDestroy();
    }

    /** The main screen's settings once it has made them (the dispatcher's timings are read again there), else the service's own. */
    ManagementConfig settings() {
        ManagementConfig reader = ((TMainClassApp) getApplication()).reader;
        return reader != null ? reader : this.config;
    }

    /**
     * The taximeter's tick (OrderManager.updateOrderStates) over the orders the screens keep: the odometer's growth since
     * the last tick is the distance an order on its trip (status 4) adds; moving (1) or standing (0) by the speed the
     * settings' TExcessStop sets (excessStopLimit) chooses the time (TimeMove / TimeStop) and the tariff's records by
     * movement; the position gives their zones; with no fix counted (under 3 satellites, as the odometer) only the records
     * that count without GPS go on; the odometer is kept as the orders' DistanceStart; the GPS type (7: a fix from the
     * network) as sent.
     */
    public final void tickTaximeter(Bundle data) {
        TMainClassApp app = (TMainClassApp) getApplication();
        ManagementConfig config = settings();
        double distance = data.getDouble("Distance");
        int moving = data.getDouble("Speed") >= config.excessStopLimit ? 1 : 0;
        if (app.dataCache != null)
            app.dataCache.updateOrderStates(moving, distance - odometer, data.getDouble("Latitude"), data.getDouble("Longitude"), moving, data.getInt("NumberOfSatellites") < 3, distance, data.getInt("GPSType"));
        odometer = distance;
    }

    /**
     * Sends the fix to the server (text command "gps") when the ManagementConfig thresholds say so:
     * every moveTimeLimit s while moving (speed >= excessStopLimit), every stopTimeLimit s while
     * standing, moveStatusTime / stopStatusTime s after the state changed, and while moving at once
     * after distanceSendLimit m, a turn over deltaAngleLimit degrees or a speed change over
     * speedExcessLimit.
     */
    public final void sendGpsIfDue(Bundle data) {
        ManagementConfig config = settings();
        double lat = data.getDouble("Latitude"), lon = data.getDouble("Longitude");
        double speed = data.getDouble("Speed"), course = data.getDouble("CourseMadeGood");
        if (lat == 0 && lon == 0) return;
        long now = System.currentTimeMillis();
        boolean moving = speed >= config.excessStopLimit;
        if (moving != gpsMoving) {
            gpsMoving = moving;
            gpsStateTime = now;
            gpsStateSent = false;
        }
        float[] distance = new float[1];
        Location.distanceBetween(gpsLat, gpsLon, lat, lon, distance);
        double turn = Math.abs(course - gpsCourse) % 360;
        if (turn > 180) turn = 360 - turn;
        boolean due = now - gpsSendTime >= (moving ? config.moveTimeLimit : config.stopTimeLimit) * 1000L
                || !gpsStateSent && now - gpsStateTime >= (moving ? config.moveStatusTime : config.stopStatusTime) * 1000L
                || moving && (distance[0] > config.distanceSendLimit || turn > config.deltaAngleLimit || Math.abs(speed - gpsSpeed) > config.speedExcessLimit);
        if (!due) return;
        String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(data.getLong("TeleTime", now));
        String text = "";
        if (AppConfig.format.equals("xml"))
            text = "<mdv ver=\"1\" command=\"gps\" lat=\"" + lat + "\" lon=\"" + lon + "\" speed=\"" + speed + "\" course=\"" + course + "\" sat=\"" + data.getInt("NumberOfSatellites") + "\" gps_type=\"" + data.getInt("GPSType") + "\" dist=\"" + data.getDouble("Distance") + "\" time=\"" + time + "\" />";
        if (AppConfig.format.equals("json"))
            text = "{ \"cmd\":\"gps\", \"lat\":\"" + lat + "\", \"lon\":\"" + lon + "\", \"speed\":\"" + speed + "\", \"course\":\"" + course + "\", \"sat\":\"" + data.getInt("NumberOfSatellites") + "\", \"gps_type\":\"" + data.getInt("GPSType") + "\", \"dist\":\"" + data.getDouble("Distance") + "\", \"time\":\"" + time + "\" }";
        // A position older than the longest interval is of no use: dropped if not sent by then
        session.sendPacketXml(text, false, true, now + config.stopTimeLimit * 1000L, false);
        Log.d("iTaxi_GPS", "GPS to server: " + lat + " " + lon);
        gpsLat = lat;
        gpsLon = lon;
        gpsCourse = course;
        gpsSpeed = speed;
        gpsSendTime = now;
        gpsStateSent = true;
    }
}
