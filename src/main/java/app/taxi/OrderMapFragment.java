/*
 * Shows the current order on a Google map with one lettered marker and frames the camera around
 * that marker and the driver's own location. onCreateView asks the activity's MapFragment for the
 * map. onMapReady then restores the last saved camera, adds the marker drawn by createMarkerIcon
 * and registers location listeners. moveCamera does the framing on the first location fix and on
 * each press of the my-location button, with lastLocation and firstFixDone carrying state between
 * those listener calls.
 */
package app.taxi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import androidx.fragment.app.Fragment;
import solrato.iTaxi.R;
import solrato.iTaxi.driver.MainActivity;
import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.*;

public class OrderMapFragment extends Fragment implements OnMapReadyCallback {
    public View view = null;
    public Activity activity = null;
    public GoogleMap map = null;

    public MarkerOptions markerOptions = null;
    public Marker driverMark = null;
    /**
     * False until the first location fix; only that fix moves the camera on its own, while later
     * fixes just update lastLocation.
     */
    public Boolean firstFixDone = false;

    public Location lastLocation = null;

    // Centers the map on the only known point, or fits both points into the view
    static public void moveCamera(OrderMapFragment obj, double fLat,
                                  double fLong, double lat, double lng) {
        // A latitude of exactly 0 is read as no point at all; longitude is never checked.
        if (fLat == 0 && lat == 0)
            return;
        if (fLat == 0 && lat != 0) {
            LatLng point = new LatLng(new Double(lat), new Double(lng));
            CameraPosition position = new CameraPosition(point, 15.0f, 0, 0);
            obj.map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
        } else if (lat == 0 && fLat != 0) {
            LatLng point = new LatLng(new Double(fLat), new Double(fLong));
            CameraPosition position = new CameraPosition(point, 15.0f, 0, 0);
            obj.map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
        } else {
            // Latitudes and longitudes are ordered separately so the first corner is south-west
            // and the second north-east, as LatLngBounds expects. Example: marker (59.95, 30.40)
            // and driver (59.90, 30.30) become bounds from (59.90, 30.30) to (59.95, 30.40),
            // framed with 100 px of padding.
            if (fLat > lat) {
                double k = fLat;
                fLat = lat;
                lat = k;
            }
            if (fLong > lng) {
                double k = lng;
                lng = fLong;
                fLong = k;
            }
            CameraUpdate update = null;
            try {
                final LatLngBounds AUSTRALIA = new LatLngBounds(new LatLng(fLat, fLong), new LatLng(lat, lng));
                update = CameraUpdateFactory.newLatLngBounds(AUSTRALIA, 100);
            } catch (Exception e) {
                ExceptionLogger.appendAndLog(e, new StringBuilder("JSON :"), "iTaxi");
            }
            try {
                obj.map.moveCamera(update);
            } catch (Exception e) {
                ExceptionLogger.appendAndLog(e, new StringBuilder("JSON :"), "iTaxi");
            }
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    ;


    @SuppressLint("ResourceType")
    public void onMapReady(GoogleMap map) {


        this.map = map;
        this.map.getUiSettings().setZoomControlsEnabled(false);
        this.map.getUiSettings().setCompassEnabled(false);
        this.map.getUiSettings().setMyLocationButtonEnabled(true);

        // Without location permission this throws SecurityException, which is ignored: the map
        // still works but the location layer stays off, so the listeners below receive no fixes.
        try {
            this.map.setMyLocationEnabled(true);
        } catch (SecurityException se) {
        }
        OrderInfo order = ((MainActivity) activity).driverState.currentOrder;
        // With no current order the map stays bare: no saved camera, marker or listeners.
        if (order == null) return;
        this.map.setBuildingsEnabled(true);
        // Returning true consumes marker taps, so the map neither opens an info window nor
        // recenters on the marker.
        this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            public boolean onMarkerClick(Marker marker) {
                return true;
            }
        });

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        // Restores the last saved camera from preferences, falling back to fixed coordinates and
        // zoom 12 when none are stored.
        float tempLat = sp.getFloat("LastLat", (float) 59.9);
        float tempLong = sp.getFloat("LastLong", (float) 30.15);
        LatLng point = new LatLng(new Double(tempLat), new Double(tempLong));
        float zoom = sp.getFloat("LastZoom", 12f);
        CameraPosition position = new CameraPosition(point, zoom, 0, 0);
        this.map.moveCamera(CameraUpdateFactory.newCameraPosition(position));

        markerOptions = new MarkerOptions();

        // States 8, 11 and 2 show the pickup point as A; every other state shows the destination
        // as B.
        if (order.state == 8 || order.state == 11 || order.state == 2) {
            markerOptions.position(new LatLng(order.details.pickupLat, order.details.pickupLng));
            markerOptions.icon(createMarkerIcon("A"));
        } else {
            markerOptions.position(new LatLng(order.details.destLat, order.details.destLng));
            markerOptions.icon(createMarkerIcon("B"));
        }
        driverMark = this.map.addMarker(markerOptions);
        this.map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                if (!firstFixDone) {
                    moveCamera(OrderMapFragment.this, driverMark.getPosition().latitude, driverMark.getPosition().longitude,
                            location.getLatitude(), location.getLongitude());
                }
                lastLocation = location;
                firstFixDone = true;
            }
        });
        this.map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                // Returning false when no fix has arrived lets the map run its default my-location
                // behaviour.
                if (lastLocation != null)
                    moveCamera(OrderMapFragment.this, driverMark.getPosition().latitude, driverMark.getPosition().longitude,
                            lastLocation.getLatitude(), lastLocation.getLongitude());
                else
                    return false;
                return true;
            }

        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        try {
            view = activity.getLayoutInflater().inflate(R.layout.fragment_list_orders_on_map, null);
            // The map is looked up in the activity's platform fragment manager, not this
            // fragment's, and onMapReady runs later once getMapAsync delivers it; if the fragment
            // is not found, map stays null.
            MapFragment mapFragment = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.map);
            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            }

        } catch (Exception e) {
            ExceptionLogger.appendAndLog(e, new StringBuilder("AddCreateTab "), "iTaxi");
        }
        return view;
    }

    // Draws the label onto the point image and turns it into a marker icon
    @SuppressWarnings("deprecation")
    public final BitmapDescriptor createMarkerIcon(String title) {
        // The activity's find_point image serves as the template; without it the method returns
        // null.
        ImageView img = (ImageView) activity.findViewById(R.id.find_point);
        if (img == null) return null;
        img.setDrawingCacheEnabled(true);
        // Measuring with UNSPECIFIED lets the image take its natural size, which then sets the
        // size of the cached bitmap the letter is drawn on.
        img.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        img.layout(0, 0, img.getMeasuredWidth(), img.getMeasuredHeight());
        img.buildDrawingCache();
        Bitmap myBitmap = img.getDrawingCache();


        Canvas canvas = new Canvas(myBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        float scale = getResources().getDisplayMetrics().density;
        // Text size scales with screen density, for example 40 px at density 2.
        paint.setTextSize(20 * scale);


        int x = (canvas.getWidth()) / 2;
        // Integer division runs before the multiply: a 100 px tall bitmap gives 100 / 7 = 14, then
        // 14 × 3.3 = 46.2, so the baseline sits at y = 46.
        int y = (int) ((canvas.getHeight() / 7) * 3.3);


        Rect bounds = new Rect();
        paint.getTextBounds(title, 0, title.length(), bounds);

        // Center alignment makes x the horizontal middle of the text rather than its left edge.
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(title, x, y, paint);
        return BitmapDescriptorFactory.fromBitmap(myBitmap);
    }


}
