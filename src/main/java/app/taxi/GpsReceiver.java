/*
 * Tracks the device position from raw NMEA sentences and keeps a running total of distance driven.
 * NMEA text from either NMEA listener goes to onNmeaSentence, which splits GGA and RMC sentences
 * into one shared sentenceFields array, so the latest sentence of each kind supplies different
 * fields. accumulateDistance then reads position, speed, course, time, fix type and satellites
 * through the getters. Once loadTrackFile has filled track, those getters return the point at
 * index instead of the live sentence. initGps must run first: it loads the track, registers the
 * location, NMEA, status and broadcast listeners, and starts a one-second timer running
 * GpsSendTask.
 */
package app.taxi;

import android.util.Base64;
import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.lifecycle.ByteCodec;
import androidx.core.content.ContextCompat;

/**
 * Acts as location listener, GPS status listener and broadcast receiver at once, so initGps
 * registers this one object in all three roles and every callback shares its fields.
 */
public class GpsReceiver extends BroadcastReceiver  implements android.location.LocationListener, GpsStatus.Listener {
    /**
     * Built in the constructor with URL-safe, unpadded Base64 flags; here it is used only to turn
     * the fix-type and satellite-count fields into ints.
     */
    public ByteCodec byteCodec = null;
    public final Context context;
    /**
     * Multiplier for the NMEA speed field, which RMC gives in knots; 1.852 turns knots into km/h,
     * so 10 knots reads as 18.52.
     */
    public double speedFactor = 1.852;
    /**
     * Last Location from the GPS provider, stored only while enabled is true; the getters and the
     * distance read the NMEA fields, not this.
     */
    public Location location;
    public LocationManager locationManager;
    /**
     * Set from the enabled extra of a GPS_FIX_CHANGE broadcast; until one arrives,
     * onLocationChanged ignores every update.
     */
    public boolean enabled = false;
    /**
     * The pattern matches the getGpsDate and getTimeString strings joined by a space, and parses
     * them in the default time zone.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    /**
     * Points read from the track file; while it is non-empty every getter returns the point at
     * index. loadTrackFile only appends, so each initGps call adds the file's points again.
     */
    public ArrayList<Object> track=new ArrayList<>();
    /**
     * Position in track read by the getters; this class only reads it, so it has to stay below
     * track.size().
     */
    public int index = 0;
    /**
     * Seconds per track step, taken from the DeltaTimeTick attribute of the track file; defaults
     * to 5.
     */
    public int deltaTimeTick = 5;
    /**
     * Set by loadTrackFile to the current time plus deltaTimeTick seconds.
     */
    public long expireTime = 0;
    /**
     * Filled by networkListener with the network position, fix type 7 and three satellites; the
     * NMEA getters never read it.
     */
    public TrackPoint currentFix = new TrackPoint();
    /**
     * Runs GpsSendTask; initGps cancels the old timer before making a new one.
     */
    public Timer timer;
    /**
     * Kept so that a later initGps call can remove the previous listener before adding a new one.
     */
    private OnNmeaMessageListener mMessageListener;

    /**
     * Used below API 24; it forwards to the same onNmeaSentence as the newer listener, so parsing
     * is the same on both paths.
     */
    public GpsStatus.NmeaListener nmeaListener = new GpsStatus.NmeaListener() {
        @Override
        public void onNmeaReceived(long timestamp, String nmeaSentence) {
           onNmeaSentence(timestamp, nmeaSentence);
        }
    };



    /**
     * Stored by initGps and not read in this file.
     */
    public Messenger messenger = null;
    /**
     * Previous stored position, course and GPS time; a latitude or longitude of zero means no
     * earlier point, so the first fix adds no distance.
     */
    public double lastLatitude = 0;
    public double lastLongitude = 0;
    public double lastCourse = 0;
    /**
     * Running sum of accepted segment lengths, in the units of the radii in accumulateDistance;
     * nothing here resets it.
     */
    public double totalDistance=0;

    /**
     * Seeds lastTime with the wall clock so the first elapsed-time division in accumulateDistance
     * has a base before any GPS time is known.
     */
    public GpsReceiver(Context mContext) {
        super();
        long t1 = System.currentTimeMillis();

        lastTime=t1;

        context = mContext;
        byteCodec = new ByteCodec(context, Base64.URL_SAFE | Base64.NO_PADDING);
    }

    /**
     * Shared slots: a GGA sentence fills 1 upward (time, latitude, N/S, longitude, E/W, fix type
     * in 6, satellites in 7); RMC fills 1 to 5 and 16 to 22 (speed 17, course 18, date 19).
     * Neither parser clears the other's slots, so speed and date persist from the last RMC while
     * fix type and satellites persist from the last GGA.
     */
    public String[] sentenceFields = new String[23];
    /**
     * Scratch array for one RMC sentence; only indices 1 to 12 are filled, and characters after
     * the twelfth field are dropped.
     */
    public String[] rmcFields = new String[13];
    /**
     * Set true by each incoming sentence and false when the GPS engine stops; while false the
     * getters give 0, empty text or fix type 6.
     */
    public Boolean fixValid = false;

    /**
     * Tries GGA first, then RMC; any other sentence type returns without touching the distance.
     * Parse and getter exceptions are logged and not rethrown, so a malformed sentence stays
     * inside this method.
     */
    public void onNmeaSentence(long timestamp, String nmeaSentence) {

        try {

            // Set before parsing, so even a sentence of another type makes the getters usable
            // again after a GPS stop event.
            fixValid = true;

              if (parseGga(nmeaSentence)) {

                  // accumulateDistance only tests both arguments for being nonzero, so their order
                  // does not change the result.
                  accumulateDistance(getLongitude(),getLatitude());
            } else if (parseRmc(nmeaSentence)) {
                accumulateDistance(getLongitude(),getLatitude());
            } else {
                return;
            }



        } catch (Exception e) {
            ExceptionLogger.appendAndLog(e, new StringBuilder("mListener: "), "iTaxi_GPS");
        }
    }


    @Override
    public void onLocationChanged(Location location) {
        if (location == null) return;
        if (!enabled) return;

        if (location != null && this.location != null) {
            location.getSpeed();
        }
        this.location = location;
    }

    /**
     * Adds the distance from the previous stored point to the current fix. It returns early,
     * without moving the previous point, when fix type is 0 or 6, fewer than 3 satellites are
     * reported, or speed is below 3.0, so standing still adds no GPS jitter.
     */
    public final void accumulateDistance(double oldPosLat, double oldPosLong) {
        if (getGpsType() == 0) return;
        if (getGpsType() == 6) return;
        if (getSatelliteCount() < 3) return;
        if (getSpeed() < 3.0) return;

        // Needs both a current and a previous nonzero position; a coordinate of exactly 0 degrees
        // counts as missing.
        if (oldPosLat != 0.0 && oldPosLong != 0.0 && lastLatitude != 0.0 && lastLongitude != 0.0) {
            Double delta = 0.0;
            double lat2 = getLatitude();
            double lon2 = getLongitude();
            double lat1 = lastLatitude;
            double lon1 = lastLongitude;

            // Equal coordinates give zero distance and also avoid dividing by sin(0) in the
            // azimuth below.
            if (lat2 == lat1 && lon2 == lon1) {
                delta = 0.0;
            } else {
                double dlon = (lon2 - lon1) * 0.017453;
                double dlat = (lat2 - lat1) * 0.017453;

                if (dlon == 0.0 && dlat == 0.0) {
                    delta = 0.0;
                } else {
                    // mean latitude of both points in radians
                    double lat_avg = ((lat2 + lat1) / 2.0) * 0.017453;

                    // Radius of curvature of the meridian
                    double Rm = 6.335151566466321E06 / Math.pow(1.0 - Math.pow(Math.sin(lat_avg), 2.0) * 0.006739496742337, 1.5);

                    // Radius of curvature in the prime vertical
                    double Rn = 6.378137E06 / Math.sqrt(1.0 - Math.sin(lat_avg) * Math.sin(lat_avg) * 0.006739496742337);

                    // central angle between the points (haversine)
                    double angle = Math.asin(Math.sqrt(Math.pow(Math.sin(dlon / 2.0), 2.0) * (Math.cos(lat2 * 0.017453) * Math.cos(lat1 * 0.017453)) + Math.pow(Math.sin(dlat / 2.0), 2.0))) * 2.0;

                    // azimuth of the path between the points
                    double Lhi = Math.asin(Math.sin(dlon) * Math.cos(lat1 * 0.017453) * 1.0 / Math.sin(angle));

                    // radius of curvature along the azimuth
                    double R = (Rm * Rn) / (Math.pow(Math.cos(Lhi), 2.0) * Rn + Math.pow(Math.sin(Lhi), 2.0) * Rm);
                    // Arc length: the central angle in radians times the radius along the path.
                    double S = R * angle;
                    delta = S;
                }
            }
            // Whole GPS seconds since the last stored point; with 0 seconds the double divisions
            // give Infinity or NaN, both fail the comparisons, and nothing is added.
            int seconds = (int) ((getGpsTimeMillis() - lastTime) / 1000L);
            // distance and course change per second are bounded to skip outliers
            if (delta / seconds < 70 && Math.min(Math.abs(getCourse() - lastCourse), 360 - Math.abs(getCourse() - lastCourse)) / seconds < 100) {
                // The course test takes the shorter way round, so courses of 350 and 10 degrees
                // differ by 20, not 340.
                totalDistance = totalDistance + delta;
            }
        }

        // The previous point moves here even when the outlier test rejected this fix, so the next
        // segment starts from it; fixes stopped by the early returns leave it unchanged.
        if (getLatitude()!=0 && getLongitude()!=0) {
            lastTime = getGpsTimeMillis();
            lastLongitude = getLongitude();
            lastLatitude = getLatitude();
            lastCourse = getCourse();
        }
    }

    /**
     * GPS time in milliseconds of the last stored point; starts at the wall-clock time set in the
     * constructor.
     */
    public long lastTime;


    /**
     * Live mode turns NMEA dddmm.mmmm into decimal degrees: 12158.3416 / 100 = 121.583416, and the
     * 0.583416 fraction / 0.6 = 0.97236, giving 121.97236 after rounding to five decimals. A comma
     * decimal separator is accepted; any parse error yields 0.
     */
    public final double getLongitude() {
        if (track.size()>0) {
            return ((TrackPoint) track.get(index)).longitude;
        }else
            try{
                if (!fixValid || sentenceFields[4].equals(""))
                    return 0;
                double longitude = Double.parseDouble(sentenceFields[4].replace(",", ".")) / 100;
                double deg = Math.floor(longitude);
                double min = (longitude - deg) / 0.6;
                longitude = deg + min;

                String hemisphere = (fixValid ? sentenceFields[5] : "");
                // Negated for S or W in slot 5, so a western longitude comes out negative.
                if (hemisphere.equals("S") || (fixValid ? sentenceFields[5] : "").equals("W"))
                    longitude *= -1;
                return (double) Math.round(longitude * 100000) / 100000;
            } catch (Exception exc) {
                return 0;
            }
    }


    /**
     * Same conversion as getLongitude on slot 2, with the hemisphere in slot 3: 3723.2475 becomes
     * 37 + 0.232475 / 0.6 = 37.38746 after rounding.
     */
    public final double getLatitude() {
        if (track.size()>0) {
            return ((TrackPoint) track.get(index)).latitude;
        }else
        if (fixValid && !sentenceFields[2].equals("")) {
            try{
                double latitude = Double.parseDouble(sentenceFields[2].replace(",", ".")) / 100;
                double deg = Math.floor(latitude);
                double min = (latitude - deg) / 0.6;
                latitude = deg + min;

                String hemisphere = (fixValid ? sentenceFields[3] : "");
                if (hemisphere.equals("S") || (fixValid ? sentenceFields[3] : "").equals("W"))
                    latitude *= -1;

                return (double) Math.round(latitude * 100000) / 100000;
            } catch (Exception exc) {
                return 0;
            }
        } else
            return 0;
    }

    /**
     * Parses the GPS date and time as text in the default time zone, then adds that zone's raw
     * offset. If either part is empty or malformed the parse fails and the current wall-clock time
     * is returned instead.
     */
    public final long getGpsTimeMillis() {
        long ms=System.currentTimeMillis();
        try {

            String sDate = getGpsDate();
            String sTime = getTimeString();
            Date localTime = dateFormat.parse(sDate + " " + sTime);
            // shifted by the raw offset of the default time zone
            long msg = localTime.getTime() + TimeZone.getDefault().getRawOffset();
            ms=msg;
        }catch (ParseException e) {
        }
        return ms;
    }

    /**
     * Turns hhmmss into hh:mm:ss and drops any fractional seconds, so 123519.00 becomes 12:35:19;
     * text shorter than six characters gives an empty string.
     */
    public final String getTimeString() {
        if (fixValid && !"".equals(sentenceFields[1])) {
            try{
                String s = ("".equals(sentenceFields[1]) ? "" : (sentenceFields[1].substring(0, 2) + ":" + sentenceFields[1].substring(2, 4) + ":" + sentenceFields[1].substring(4, 6)));
                return s;
            } catch (Exception exc) {
                return "";
            }
        } else
            return "";
    }

    /**
     * Turns the RMC date in slot 19 from ddmmyy into dd.mm.20yy to match dateFormat; a missing,
     * empty or short field gives an empty string.
     */
    public final String getGpsDate() {
        if (!fixValid)
            return "";
        else
            try{
                return (sentenceFields[19].equals("") ? "" : (sentenceFields[19].substring(0, 2) + "." + sentenceFields[19].substring(2, 4) + ".20" + sentenceFields[19].charAt(4) + sentenceFields[19].charAt(5)));
                } catch (Exception exc) {
                return "";
            }
   }

    /**
     * Slot 17 times speedFactor, rounded to two decimals: 10.0 becomes 18.52. Gives 0 without a
     * valid fix, before any RMC sentence, or on a parse error.
     */
    public final double getSpeed() {
        if (track.size()>0) {
            return ((TrackPoint)track.get(index)).speed;
        }else
            try{
                if (!fixValid || sentenceFields[17].equals(""))
                    return 0;
                double speed = Double.parseDouble(sentenceFields[17].replace(",", ".")) * speedFactor;
                return Math.round(speed * 100) / 100.0;
            } catch (Exception exc) {
                return 0;
            }
    }

    /**
     * Course over ground in degrees from slot 18, as written in the sentence; 0 when missing or
     * unreadable.
     */
    public final double getCourse() {
        if (track.size() > 0) {
            return ((TrackPoint) track.get(index)).direction;
        } else
            try{
                if (fixValid && !sentenceFields[18].equals(""))
                    return Double.parseDouble(sentenceFields[18].replace(",", "."));
                return 0;
            } catch (Exception exc) {
                return 0;
            }
    }
    /**
     * Satellite count from GGA slot 7; 0 without a valid fix or when the time slot is empty.
     */
    public final int getSatelliteCount() {
        if (track.size()>0) {
            return ((TrackPoint)track.get(index)).satellites;
        }else
            if (!fixValid)
                return 0;
            else
                return ("".equals(sentenceFields[1]) ? 0 : byteCodec.toInt(sentenceFields[7]));
    }
    /**
     * Fix type from GGA slot 6. Gives 6 when fixValid is false and 0 when the time slot is empty,
     * and accumulateDistance treats both as no usable fix.
     */
    public final int getGpsType() {
        if (track.size() > 0) {
            return ((TrackPoint) track.get(index)).gpsType;
        } else
        if (!fixValid)
            return 6;
        else
            return ("".equals(sentenceFields[1]) ? 0 : byteCodec.toInt(sentenceFields[6]));
    }


    // copies the RMC fields into the slots used for GGA data
    public final Boolean parseRmc(String nmeaSentence) {

        // Accepts only GPRMC or GNRMC headers and rejects text shorter than the 7-character
        // header; slot 0 is set to the GPRMC form either way.
        if (nmeaSentence.length() < 7)
            return false;
        if (!nmeaSentence.substring(0, 7).equals("$GPRMC,"))
            if (!nmeaSentence.substring(0, 7).equals("$GNRMC,"))
                return false;

        // Cleared first because fields are built by appending characters; an empty field between
        // two commas stays empty.
        for (int i = 0; i < rmcFields.length; ++i) {
            rmcFields[i] = "";
        }
        sentenceFields[0] = "$GPRMC,";
        int fieldNo = 1;
        // Each comma moves to the next field; the checksum stays attached to the last field and is
        // copied with it.
        for (int i = 7; i < nmeaSentence.length(); ++i) {
            if (fieldNo < rmcFields.length) {
                if (nmeaSentence.charAt(i) == ',')
                    fieldNo++;
                else
                    rmcFields[fieldNo] = rmcFields[fieldNo] + nmeaSentence.charAt(i);
            }
        }
        // Time and position overwrite the GGA slots 1 to 5; the status letter goes to 16, and
        // speed, course and date go to 17 to 19.
        sentenceFields[1] = rmcFields[1];
        sentenceFields[16] = rmcFields[2];
        sentenceFields[2] = rmcFields[3];
        sentenceFields[3] = rmcFields[4];
        sentenceFields[4] = rmcFields[5];
        sentenceFields[5] = rmcFields[6];
        sentenceFields[17] = rmcFields[7];
        sentenceFields[18] = rmcFields[8];
        sentenceFields[19] = rmcFields[9];
        sentenceFields[20] = rmcFields[10];
        sentenceFields[21] = rmcFields[11];
        sentenceFields[22] = rmcFields[12];
        return true;
    }

    // splits a GGA sentence into fields after its 7-character header
    public final Boolean parseGga(String nmeaSentence) {
        // Accepts GPGGA or GNGGA headers; slot 0 is set to the GPGGA form either way.
        if (nmeaSentence.length() < 7)
            return false;
        if ( !nmeaSentence.substring(0, 7).equals("$GPGGA,") )
            if ( !nmeaSentence.substring(0, 7).equals("$GNGGA,") )
            return false;

        sentenceFields[0] = "$GPGGA,";
        // Only slot 1 is cleared up front; each later slot is cleared when its comma is seen, so
        // slots past the sentence's last field, including the RMC slots 16 to 22, keep earlier
        // values.
        sentenceFields[1] = "";
        int fieldNo = 1;
        for (int i = 7; i < nmeaSentence.length(); ++i) {
            if (fieldNo < sentenceFields.length) {
                if (nmeaSentence.charAt(i) == ',')
                    sentenceFields[++fieldNo] = "";
                else
                    sentenceFields[fieldNo] = sentenceFields[fieldNo] +nmeaSentence .charAt(i);
            }
        }
        return true;
    }

    @Override
    public void onGpsStatusChanged(int event) {
        // Only a stop event matters: it marks the fix invalid until the next NMEA sentence
        // arrives.
        switch (event) {
            case GpsStatus.GPS_EVENT_STOPPED:
                fixValid = false;
                break;
        }
    }
    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent != null) {
            // Only a GPS_FIX_CHANGE action that carries an enabled extra changes state; other
            // intents are ignored.
            if ("android.location.GPS_FIX_CHANGE".equals(intent.getAction())) {
                if (intent.hasExtra("enabled")) {
                    enabled = intent.getBooleanExtra("enabled", false);
                }
            }
        }

    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }


    /**
     * Loads a recorded track from track_gps.xml in the external storage root. Returns without
     * changes when storage is not mounted or the file cannot be read or parsed. The root element
     * must carry DeltaTimeTick, and each child element becomes one TrackPoint built from its
     * attributes.
     */
    public final void loadTrackFile() {
        DocumentBuilderFactory fact = null;
        DocumentBuilder db = null;
        Document doc = null;
        String mediaState = Environment.getExternalStorageState();

        if (!mediaState.equals(Environment.MEDIA_MOUNTED))
            return;

        File sdCard = Environment.getExternalStorageDirectory();
        File fLogs = new File(sdCard, "track_gps.xml");

        try {
            fact = DocumentBuilderFactory.newInstance();
            // entity references in the track file are not expanded
            fact.setExpandEntityReferences(false);
            db = fact.newDocumentBuilder();
            doc = db.parse(fLogs);

            doc.getDocumentElement().normalize();
        } catch (SAXException e1) {
            e1.printStackTrace();
            return;
        } catch (IOException e2) {
            return;
        } catch (ParserConfigurationException e3) {
            return;
        }

        Element root = doc.getDocumentElement();
        NodeList allNodes = root.getChildNodes();
        NamedNodeMap attrs = null;
        String startTrack = "";
        attrs = root.getAttributes();
        // A missing DeltaTimeTick attribute throws here, outside the try blocks, so the exception
        // reaches initGps, which logs it.
        startTrack = attrs.getNamedItem("DeltaTimeTick").getNodeValue();
        deltaTimeTick = Integer.parseInt(startTrack);


            for (int i = 0; i < allNodes.getLength(); i++) {

                Node n = allNodes.item(i);
                String nodeName = n.getNodeName();
                String txt = "";
                // Whitespace between elements arrives as #text nodes and is skipped; every other
                // child node becomes a point.
                if (nodeName.equals("#text")) continue;

                TrackPoint point=new TrackPoint();
                try {

                    attrs = n.getAttributes();
                    txt = attrs.getNamedItem("Direction").getNodeValue();
                    point.direction = Double.parseDouble(txt);

                    txt = attrs.getNamedItem("GPSType").getNodeValue();
                    point.gpsType = Integer.parseInt(txt);


                    txt = attrs.getNamedItem("ID").getNodeValue();
                    // ID has to parse as an integer but is not stored; a bad ID leaves latitude,
                    // longitude, satellites and speed at 0.
                    Integer.parseInt(txt);

                    txt = attrs.getNamedItem("Lat").getNodeValue();
                    point.latitude = Double.parseDouble(txt);

                    txt = attrs.getNamedItem("Long").getNodeValue();
                    point.longitude = Double.parseDouble(txt);

                    txt = attrs.getNamedItem("Satellite").getNodeValue();
                    point.satellites = Integer.parseInt(txt);


                    txt = attrs.getNamedItem("Speed").getNodeValue();
                    point.speed = Double.parseDouble(txt);

                } catch (Exception ex) {
                    ExceptionLogger.appendAndLog(ex, new StringBuilder("ОшибкаLFT: "), "iTaxi_GPS");
                }
                // Attributes are read in order, so the first missing or unparseable one leaves it
                // and all later fields at 0, yet the point is still added.
                track.add(point);
            }

            // deltaTimeTick * 1000 is computed in int before it is widened to long.
            expireTime = System.currentTimeMillis() + deltaTimeTick * 1000;
    }


    /**
     * Sets up or restarts all inputs; the old manager's listeners are removed first so a repeat
     * call does not register twice. loadTrackFile runs inside the first try, so an exception from
     * it skips assigning messenger and locationManager. The second parameter is only logged.
     */
    public void initGps(Messenger messenger,int d) {

        try {
            Log.d("iTaxi_GPS","initGps: "+d);
            loadTrackFile();
            this.messenger = messenger;
            if (locationManager != null)
            {
                locationManager.removeUpdates(this);
                locationManager.removeGpsStatusListener(this);
            }

            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        } catch (Exception exc) {
            ExceptionLogger.appendAndLog(exc, new StringBuilder("initGps: "), "iTaxi_GPS");
        }

        try {
            // This return leaves initGps itself, so with neither fine nor coarse location
            // permission the broadcast receiver and the timer are not started either.
            if ((ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ) return;

            // GPS updates every 500 ms with no minimum distance go to this object; network updates
            // go to networkListener.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, this);

            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, networkListener);

            locationManager.addGpsStatusListener(this);
            // API 24 and up use OnNmeaMessageListener and replace any listener from an earlier
            // call; older platforms use the GpsStatus listener. Both reach onNmeaSentence.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
                if (mMessageListener != null) {
                    locationManager.removeNmeaListener(mMessageListener);
                }
                mMessageListener = new OnNmeaMessageListener() {
                    @Override
                    public void onNmeaMessage(String message, long timestamp) {
                        onNmeaSentence(timestamp, message);
                    }
                };
                locationManager.addNmeaListener(mMessageListener);
            } else {
                Log.e("iTaxi", "OLD API Ошибка:!!!!!!!!!!!!!!!!!!!");
                locationManager.addNmeaListener( nmeaListener );
            }
        } catch (Exception exc) {
            ExceptionLogger.appendAndLog(exc, new StringBuilder("initGps2: "), "iTaxi_GPS");
        }

        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.location.GPS_FIX_CHANGE");
            // Registered on the stored context on each call; it feeds onReceive and so the enabled
            // flag.
            context.registerReceiver(this, filter);
        } catch (Exception exc) {
            ExceptionLogger.appendAndLog(exc, new StringBuilder("initGps3: "), "iTaxi_GPS");
        }

        try {
            // Cancelling first keeps a repeat call from leaving two timers running.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            // Starts at once, then runs every 1000 ms at a fixed rate; the task gets this
            // receiver.
            timer.scheduleAtFixedRate(new GpsSendTask(this), 0L, 1000L);
        } catch (Exception exc) {
            ExceptionLogger.appendAndLog(exc, new StringBuilder("initGps4: "), "iTaxi_GPS");
        }
    }


    /**
     * Network positions only update currentFix and never touch the NMEA fields, so they have no
     * effect on the distance.
     */
    public LocationListener networkListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location networkLocation) {
            if (networkLocation != null) {

                currentFix.gpsType=7;
                currentFix.latitude=networkLocation.getLatitude();
                currentFix.longitude=networkLocation.getLongitude();
                currentFix.satellites=3; // если по сети - считаем что 3 спутника всего.
            }

        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Status changes are only logged.
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                Log.d("iTaxi_GPS", "Status: " + String.valueOf(status));
            } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                Log.d("iTaxi_GPS", "Status: " + String.valueOf(status));
            }
        }

    };

    /**
     * One recorded sample; every field defaults to 0 until loadTrackFile sets it from the
     * attributes.
     */
    public class TrackPoint {
        public double longitude=0;
        public double latitude=0;
        public double speed=0;
        public double direction=0;
        public int gpsType=0;
        public int satellites=0;
    }

}
