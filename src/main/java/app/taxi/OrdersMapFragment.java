/*
 * Shows the driver's displayed orders as colored markers on a Google map, plus a car marker that
 * follows the device location, and moves the camera to frame them. orderPoints mirrors
 * driverState.displayedOrders of the hosting MainActivity, matched by orderId, and each entry
 * holds its Marker. refreshMarkers adds markers for new orders, recolors known ones and removes
 * those no longer listed. The map arrives asynchronously: onCreateView requests it, and onMapReady
 * stores it, sets the listeners and builds the first markers; refreshMarkers does nothing until
 * then.
 */
package app.taxi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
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

import java.util.ArrayList;

import solrato.iTaxi.R;
import solrato.iTaxi.driver.MainActivity;
import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.*;

public class OrdersMapFragment extends Fragment implements OnMapReadyCallback {
    /**
     * Set in onAttach and cast to MainActivity throughout, so the host must be a MainActivity.
     */
    public Activity activity = null;
    /**
     * Null until onMapReady. refreshMarkers checks for null, but zoomToOrders and the listeners
     * assume the map is set.
     */
    public GoogleMap map = null;
    /**
     * OrderPoint copies of displayed orders that have a marker on this map.
     */
    public ArrayList<Object> orderPoints = new ArrayList<Object>();
    public MarkerOptions carMarkerOptions = null;
    public Marker carMarker = null;
    /**
     * Null until the first fix, which triggers the one-time zoom. It also enables the location
     * button's zoom.
     */
    public Location lastLocation = null;
    public View rootView = null;

    // Moves the camera so that the last known location and all order points are visible
    static public void zoomToOrders(OrdersMapFragment mapFragment) {
        // 0 means unset for every bound, so a coordinate of exactly 0 counts as missing. A known
        // last location fills the min corner first.
        double minX = 0;
        double minY = 0;
        double maxX = 0;
        double maxY = 0;
        if(mapFragment.lastLocation != null) {
            minX = mapFragment.lastLocation.getLatitude();
            minY = mapFragment.lastLocation.getLongitude();
        }

        for(int i =  0; i < mapFragment.orderPoints.size(); i++) {
            OrderPoint point = (OrderPoint)mapFragment.orderPoints.get(i);
            if(point.latitude == 0)
                continue;

            // The first two usable positions fill min and then max unchanged; sorting and widening
            // start only from the third. Example: location (59.9, 30.1), then orders (59.95, 30.3)
            // and (59.8, 30.2). This gives min (59.9, 30.1) and max (59.95, 30.3); the third order
            // lowers minX to 59.8, and its longitude lies inside the range.
            if(minX == 0) {
                minX = point.latitude;
                minY = point.longitude;
                continue;
            } else if(maxX == 0) {
                maxX = point.latitude;
                maxY = point.longitude;
                continue;
            }

            // Each axis is sorted on its own, so the corners form a box that need not match real
            // points. Once min is not above max, the else-if widening is enough.
            if(minX > maxX) {
                double t = minX;
                minX = maxX;
                maxX = t;
            }
            if(minY > maxY) {
                double temp = maxY;
                maxY = minY;
                minY = temp;
            }

            if(minX > point.latitude) {
                minX = point.latitude;
            } else if(maxX < point.latitude) {
                maxX = point.latitude;
            }

            if(minY > point.longitude) {
                minY = point.longitude;
            } else if(maxY < point.longitude) {
                maxY = point.longitude;
            }
        }

        // With no usable position the camera does not move. A single position centers the camera
        // there at zoom 15.
        if(minX == 0 && maxX == 0) {
        } else if(minX != 0 && maxX == 0) {
			CameraPosition position = new CameraPosition(new LatLng(new Double(minX), new Double(minY)), 15, 0, 0);
			mapFragment.map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
        } else if(minX == 0 && maxX != 0) {
			CameraPosition position = new CameraPosition(new LatLng(new Double(maxX), new Double(maxY)), 15, 0, 0);
			mapFragment.map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
        } else {
            CameraUpdate cameraUpdate = null;

            // The loop can end before its sort step when only two positions were found, so both
            // axes are sorted again here. LatLngBounds rejects a southwest latitude above the
            // northeast one.
            if(minX > maxX) {
                double t = minX;
                minX = maxX;
                maxX = t;
            }

            if(minY > maxY) {
                double temp = maxY;
                maxY = minY;
                minY = temp;
            }

            try {
                LatLngBounds bounds =
                        new LatLngBounds(new LatLng(minX,minY), new LatLng(maxX,maxY));
                // The box gets 100 px of padding. If building the update throws, cameraUpdate
                // stays null and the moveCamera below throws and is logged too.
                int padding = 100;
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            } catch (Exception e) {
                ExceptionLogger.appendAndLog(e, new StringBuilder("CameraUpdateFactory :"), "iTaxi");
            }
            try {
                mapFragment.map.moveCamera(cameraUpdate);
            } catch (Exception ex) {
                ExceptionLogger.appendAndLog(ex, new StringBuilder("CameraUpdateFactory :"), "iTaxi");
            }
        }
    }

    public void refreshMarkers() {
        try {
            if(map == null)
                return;

            MarkerOptions markerOptions = null;
			for(int i = 0; i < ((MainActivity) activity).driverState.displayedOrders.size(); i++) {
                OrderPoint src = (OrderPoint)((MainActivity) activity).driverState.displayedOrders.get(i);

                OrderPoint finded = null;
                String order = src.orderId;
                // This is a linear lookup by orderId, so a full refresh costs displayed orders
                // times order points.
                for(int j = 0; j < orderPoints.size(); j++) {
                    OrderPoint dest = (OrderPoint) (orderPoints).get(j);
                    if (dest.orderId.equals(order)) {
                        finded = dest;
                        break;
                    }
                }

                // For a new order, the marker is blue for any nonzero state. For state 0 it is
                // orange when jamsTime is 0 or less, green when deadline is above warnTime, and
                // red otherwise. Example: state 0, jamsTime 5, deadline 10, warnTime 3 gives
                // green.
                if(finded == null) {
                    markerOptions = new MarkerOptions();
                    markerOptions.position(new LatLng(src.latitude, src.longitude));
                    int color = 0;

                    if(src.state == 0) {
                        if (src.jamsTime <= 0) {
                            color = activity.getResources().getColor(android.R.color.holo_orange_light);
                        } else if (src.deadline > src.warnTime) {
                            color = activity.getResources().getColor(android.R.color.holo_green_light);
                        } else {
                            color = activity.getResources().getColor(android.R.color.holo_red_light);
                        }
                    } else {
                        color = activity.getResources().getColor(android.R.color.holo_blue_light);
                    }

                    markerOptions.icon(makeMarkerIcon("A", color));

                    Marker marker = map.addMarker(markerOptions);
                    src.markerId = marker.getId();

                    // The copy keeps the position and state taken now. Later refreshes only change
                    // its icon, so a moved order keeps its old marker position.
                    OrderPoint dest = new OrderPoint();
                    dest.markerId = marker.getId();
                    dest.marker = marker;
                    dest.orderId = src.orderId;
                    dest.latitude = src.latitude;
                    dest.longitude = src.longitude;
                    dest.state = src.state;
                    orderPoints.add(dest);
                } else {
                    // For a known order the same color rules apply, but only the icon is replaced.
                    // An entry without a marker is skipped.
                    if(src.state == 0) {
                        if (src.jamsTime <= 0) {
                            if (finded.marker == null)
                                continue;
                            finded.marker.setIcon(makeMarkerIcon("A", activity.getResources().getColor(android.R.color.holo_orange_light)));
                        } else if (src.deadline > src.warnTime) {
                            if (finded.marker == null)
                                continue;
                            finded.marker.setIcon(makeMarkerIcon("A", activity.getResources().getColor(android.R.color.holo_green_light)));
                        } else {
                            if (finded.marker == null)
                                continue;
                            finded.marker.setIcon(makeMarkerIcon("A", activity.getResources().getColor(android.R.color.holo_red_light)));

                        }
                    } else {
                        if (finded.marker == null)
                            continue;
                        finded.marker.setIcon(makeMarkerIcon("A", activity.getResources().getColor(android.R.color.holo_blue_light)));
                    }
                }
            }


            // Drop markers of orders that are no longer in the list
            int i = 0;
            // i advances only when nothing was removed, because remove shifts the next entry into
            // slot i.
            while (i < orderPoints.size()) {
                OrderPoint dest = (OrderPoint)(orderPoints).get(i);
                if(!containsOrder(dest.orderId)) {
                    dest.marker.remove();
                    orderPoints.remove(i);
                } else
                    i++;
            }


        } catch (Exception e) {
            ExceptionLogger.appendAndLog(e, new StringBuilder("Ошибка "), "iTaxi");
        }
    }

    @Override
    @SuppressLint("ResourceType")
    public void onMapReady(GoogleMap googleMap) {
        // Storing the map lets refreshMarkers stop returning early; the activity also gets the map
        // as its callbackListener.
        map = googleMap;

        ((MainActivity) activity).callbackListener = googleMap;
        map = googleMap;

        try {
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setCompassEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(true);
            try {
                // This throws SecurityException without location permission. The exception is
                // swallowed so the remaining setup still runs, just without the location layer.
                map.setMyLocationEnabled(true);
            } catch (SecurityException e) {
            }
            map.setIndoorEnabled(true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The handler returns true on every click, so the map's default marker handling never
            // runs. Only a marker whose order has state 0 sends a request.
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
					for (int i = 0; i < orderPoints.size(); i++) {
						OrderPoint orderPoint = (OrderPoint) orderPoints.get(i);
						if (orderPoint.markerId.equals(marker.getId()) && orderPoint.state == 0) {
							String finalCommand = "";

							String xmlCommand = "";
							String JSONCommand = "";

							// The command text depends on AppConfig.format: xml gives an mdv
							// element and json gives an object with cmd and OrderID. Any other
							// format sends an empty string. The request is sent with a deadline 15
							// s from now.
							if (AppConfig.format.equals("xml")) {
								xmlCommand += "<mdv ver=\"1\" command=\"get_info_order\" OrderID=\"" + orderPoint.orderId + "\" from=\"map\" dis=\"" + orderPoint.state + "\" />";
							}

							if (AppConfig.format.equals("json")) {
								JSONCommand += "{ \"cmd\":\"get_info_order\", ";
								JSONCommand += " \"OrderID\":\"" + orderPoint.orderId + "\" ";
								JSONCommand += "}";
							}

							finalCommand = xmlCommand;
							if (AppConfig.format.equals("json")) {
								finalCommand = JSONCommand;
							}

							((MainActivity)activity).sendXmlToServer(finalCommand, true, true, TimeUtil.now() + 15 * 1000, false);
							return true;
						}
					}

					return true;
				}
			});

			// Restores the saved camera center and zoom. Without saved values it falls back to
			// 59.9, 30.15 and zoom 12.
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(activity);

			float f = p.getFloat("LastLat", 59.9F);
			Double my_lat = new Double(f);

			f = p.getFloat("LastLong", 30.15F);
			Double my_lng = new Double(f);

			CameraPosition position = new CameraPosition(new LatLng(my_lat, my_lng), p.getFloat("LastZoom", 12), 0F, 0F);
        	map.moveCamera(CameraUpdateFactory.newCameraPosition(position));

        	// The car marker is created hidden; the location listener moves and shows it.
        	carMarkerOptions = new MarkerOptions();
        	carMarkerOptions.position(new LatLng(59.9, 30.15));
        	BitmapDescriptor carIcon = BitmapDescriptorFactory.fromResource(R.drawable.car);
        	carMarkerOptions.icon(carIcon);
			carMarker = map.addMarker(carMarkerOptions);

            carMarker.setVisible(false);
            map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    carMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
                }
            });

            // The new map has none of the old markers, so old entries are dropped. Every displayed
            // order then gets a fresh marker, using the same color rules as refreshMarkers.
            orderPoints.clear();

			for (int i = 0; i < ((MainActivity) activity).driverState.displayedOrders.size(); i++) {
				OrderPoint src = (OrderPoint) ((MainActivity) activity).driverState.displayedOrders.get(i);
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(new LatLng(src.latitude, src.longitude));
				int color = 0;

				if (src.state == 0) {
					if (src.jamsTime <= 0) {
						color = activity.getResources().getColor(android.R.color.holo_orange_light);
					} else if (src.deadline > src.warnTime) {
						color = activity.getResources().getColor(android.R.color.holo_green_light);
					} else {
						color = activity.getResources().getColor(android.R.color.holo_red_light);
					}
				} else {
					color = activity.getResources().getColor(android.R.color.holo_blue_light);
				}

				markerOptions.icon(makeMarkerIcon("A", color));

				Marker marker = map.addMarker(markerOptions);
				src.markerId = marker.getId();

				OrderPoint dest = new OrderPoint();
				dest.markerId = marker.getId();
				dest.orderId = src.orderId;
				dest.marker = marker;
				dest.latitude = src.latitude;
				dest.longitude = src.longitude;
				dest.state = src.state;

				orderPoints.add(dest);
			}

			// Zoom to the orders as soon as the first location fix arrives
			map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
				@Override
				public void onMyLocationChange(Location location) {
					// The previous fix is read before it is replaced, so the zoom runs only on the
					// first fix. Later fixes only move the car marker, which becomes visible here.
					Location oldLocation = lastLocation;
					lastLocation = location;
					carMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
					carMarker.setVisible(true);
					if (oldLocation == null)
						zoomToOrders(OrdersMapFragment.this);
				}
			});

			// With a fix, the button frames the orders and returns true, replacing the default
			// recentering. Without a fix it returns false, and the map's default handling runs.
			map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
				@Override
				public boolean onMyLocationButtonClick() {
					if (lastLocation != null) {
						zoomToOrders(OrdersMapFragment.this);
						return true;
					}

					return false;
				}
			});
        } catch(Exception e){
        	e.printStackTrace();
        }

        // Every displayed order has an entry by now, so this pass only resets icons and prunes.
        refreshMarkers();
    }

    // Tints the template marker image and draws the label text on it
    public final BitmapDescriptor makeMarkerIcon(String markerText, int color) {
        // The find_point ImageView in the activity's layout serves as the template, so that view
        // must exist there. Measuring with UNSPECIFIED gives its natural size before the drawing
        // cache is built.
        ImageView markerImage = (ImageView) activity.findViewById(R.id.find_point);
        markerImage.setDrawingCacheEnabled(true);
        markerImage.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        markerImage.layout(0, 0, markerImage.getMeasuredWidth(), markerImage.getMeasuredHeight());
        markerImage.buildDrawingCache();

        markerImage.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        Bitmap clearMarkerBitmap = markerImage.getDrawingCache();

        Canvas canvas = new Canvas(clearMarkerBitmap);
        Paint drawingPaint = new Paint();
        drawingPaint.setAntiAlias(true);
        drawingPaint.setColor(Color.BLACK);

        // Text size is 20 scaled by screen density, centered horizontally. The baseline is
        // (height/7)*3.3, with integer division first; for example, a 70 px tall image gives y =
        // 33.
        drawingPaint.setTextSize(20 * this.getResources().getDisplayMetrics().density);

        int x = (canvas.getWidth() / 2);
        int y = (int) ((canvas.getHeight() / 7) * 3.3);
        Rect bounds = new Rect();
        drawingPaint.getTextBounds(markerText, 0, markerText.length(), bounds);
        drawingPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(markerText, x, y, drawingPaint);

        return BitmapDescriptorFactory.fromBitmap(clearMarkerBitmap);
    }

    /**
     * Linear scan of displayedOrders by orderId; the pruning pass of refreshMarkers calls it once
     * per entry.
     */
    public final Boolean containsOrder(String orderId) {
        for(int i = 0; i < ((MainActivity)activity).driverState.displayedOrders.size(); i++)
            if(((OrderPoint)((MainActivity)activity).driverState.displayedOrders.get(i)).orderId.equals(orderId))
                return true;
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
            this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // The layout is inflated with the activity's inflater and no parent, ignoring the
            // given inflater and container. The map fragment is looked up in the activity's
            // FragmentManager; if it is found, getMapAsync later calls onMapReady.
            rootView= activity.getLayoutInflater().inflate(R.layout.fragment_list_orders_on_map, null);
            try {
                MapFragment mapView = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.map);
                if (mapView != null) {
                    mapView.getMapAsync(this);
                }

                ((MainActivity) activity).loadMap();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            ExceptionLogger.appendAndLog(e, new StringBuilder("AddCreateTab "), "iTaxi_OrderMap");
        }

		// This returns at once while map is null, so it does work only when the view is recreated
		// after a map has arrived.
		refreshMarkers();
		return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Re-syncs the markers with the current displayedOrders each time the fragment resumes.
        refreshMarkers();
    }
}
