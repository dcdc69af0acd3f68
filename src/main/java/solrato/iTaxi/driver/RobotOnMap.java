/*
 * Shows a map screen for picking a point for robot 4 or 5. The saved position and radius for that
 * robot are drawn as a marker and a translucent red circle; the confirm button returns the marker
 * position and the street label as the activity result, and the back button cancels. At the same
 * time the activity binds to SolratoService through Messengers, registers replyMessenger and sends
 * a request. Replies land in IncomingHandler, which parses geocoding-style JSON into the street
 * label. Two fields link these paths: serviceMessenger is set once the service connects and
 * robotMarker once the map is ready, and sendMessage and the confirm button check them for null.
 */
package solrato.iTaxi.driver;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import app.taxi.LocaleContextWrapper;
import app.taxi.TextPair;

import solrato.iTaxi.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.taxi.ExceptionLogger;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class RobotOnMap extends AppCompatActivity {

	public MarkerOptions robotMarkerOptions = null;
	public Marker robotMarker = null;
	public CameraPosition cameraPosition = null;
	public Circle circle = null;
	public MapView mapView = null;

	public GoogleMap googleMap =null;
	/**
	 * Read from the "RobotID" extra; only 4 and 5 choose a title and a saved position, and any
	 * other value keeps the defaults.
	 */
	public int robotId = 0;
	public SharedPreferences preferences = null;
	/**
	 * Null until onServiceConnected; sendMessage does nothing while it is null.
	 */
	public Messenger serviceMessenger=null;

	/**
	 * Builds a marker icon from the find_point ImageView: the view is measured at its natural size
	 * and laid out, then the text is drawn onto its drawing-cache bitmap, centered horizontally.
	 * The baseline is height / 7 * 3.3 with the integer division done first, so a view 100 px tall
	 * gives 14 * 3.3 = 46.2, truncated to 46. The text size is 20 times the screen density, for
	 * example 40 px at density 2. The layout must already be set, because the view is looked up in
	 * it.
	 */
	public static BitmapDescriptor createLabelIcon(RobotOnMap context, String text) {

		ImageView viewToDraw = (ImageView) context.findViewById(R.id.find_point);
		viewToDraw.setDrawingCacheEnabled(true);

		int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		viewToDraw.measure(widthSpec, heightSpec);
		viewToDraw.layout(0, 0, viewToDraw.getMeasuredWidth(), viewToDraw.getMeasuredHeight());
		viewToDraw.buildDrawingCache();
		Bitmap bitmap = viewToDraw.getDrawingCache();

		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		int color = Color.BLACK;
		paint.setColor(color);
		float scale = context.getResources().getDisplayMetrics().density;
		paint.setTextSize(20 * scale);
		int x = (bitmap.getWidth() / 2);
		int y = (int) (bitmap.getHeight() / 7 * 3.3);

		Rect rect = new Rect();
		paint.getTextBounds(text, 0, text.length(), rect);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(text, x, y, paint);

		return BitmapDescriptorFactory.fromBitmap(bitmap);
	}

	/**
	 * Passed to SolratoService as replyTo so that its replies reach IncomingHandler; the handler
	 * uses the looper of the thread that constructs the activity.
	 */
	public final Messenger replyMessenger = new Messenger(new IncomingHandler());

	/**
	 * Handles replies from SolratoService. Only arg1 3 with ActionName "FindNearStreet" changes the
	 * street label.
	 */
	public class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();

			try {

				// Only arg1 3 is handled; other messages are ignored.
				switch (msg.arg1) {

					case 3:
						String NameAction = bundle.getString("ActionName");
						// A missing ActionName makes this throw; the outer catch logs it and the
						// label stays unchanged.
						if (NameAction.equals("FindNearStreet")) {
							String StringResponse = bundle.getString("MessageText");

							TextPair newStreet = null;

							try {

								JSONObject jsonRootObject = new JSONObject(StringResponse);

								JSONArray jsonArray = null;
								JSONObject jsonObject = null;
								// The reply must hold a "results" array; without it the
								// JSONException is caught below and newStreet stays null.
								jsonArray = jsonRootObject.getJSONArray("results");

								for (int i = 0; i < jsonArray.length(); i++) {

									jsonObject = jsonArray.getJSONObject(i);

									// getString on an array field returns its JSON text, so
									// ["route","street_address"] becomes that string, and indexOf
									// finds the name after the leading bracket, which is why > 0
									// is enough. When several results match, the last one wins,
									// because newStreet is replaced each time.
									if (jsonObject.getString("types").indexOf("street_address") > 0) {

										newStreet = new TextPair();

										JSONArray jsonArray_Adress = jsonObject.getJSONArray("address_components");
										for (int j = 0; j < jsonArray_Adress.length(); j++) {

											JSONObject jsonObjectAdress = jsonArray_Adress.getJSONObject(j);
											// In the same way, a component typed street_number
											// fills second and one typed route fills first.
											if (jsonObjectAdress.getString("types").indexOf("street_number") > 0)
												newStreet.second = jsonObjectAdress.getString("short_name");

											if (jsonObjectAdress.getString("types").indexOf("route") > 0)
												newStreet.first = jsonObjectAdress.getString("short_name");

											if (jsonObjectAdress.getString("types").indexOf("locality") > 0) {
												String city = jsonObjectAdress.getString("short_name");
											}

											if (jsonObjectAdress.getString("types").indexOf("country") > 0) {
												String country = jsonObjectAdress.getString("long_name");
											}
										}

										// A result without geometry.location throws here after
										// newStreet was already created, so the label can still
										// show the parts read before the error.
										JSONObject jsonObjectLocation = jsonObject.getJSONObject("geometry").getJSONObject("location");

										String lat = jsonObjectLocation.getString("lat");
										String lng = jsonObjectLocation.getString("lng");
									}
								}
							} catch (JSONException e) {
								// After a parse error, execution goes on with whatever newStreet
								// holds.
								Log.d("iTaxi", "Ошибка " + e.getMessage());
								Log.e("iTaxi", StringResponse);
							}

							TextView streetText;
							if (newStreet!=null)
							{
								streetText = (TextView)findViewById(R.id.street_find_on_map);
								streetText.setText("...");

								streetText = (TextView)findViewById(R.id.street_find_on_map);
								if (streetText==null ) return;

								// The label becomes the route and the number joined by a comma,
								// for example "Main St,12".
								streetText.setText( newStreet.first +","+newStreet.second);

							}else {
								streetText = (TextView)findViewById(R.id.street_find_on_map);
								// When no result matched, or parsing failed before one was found,
								// the RobotConf11 text is shown.
								streetText.setText(getResources().getString(R.string.RobotConf11));
							}


						}
				}

			} catch (Exception exception) {
				Log.e("iTaxi", exception.getMessage());
			}
		}
	}

	/**
	 * The body is empty, so camera moves trigger nothing.
	 */
	public GoogleMap.OnCameraMoveListener mapListener = new GoogleMap.OnCameraMoveListener() {
		@Override
		public void onCameraMove() {
		}
	};

	/**
	 * Sends a message with what 1, arg1 2002 and arg2 set to data through the bound service;
	 * nothing is sent before the connection exists. onServiceConnected calls it with 0 right after
	 * registering replyMessenger.
	 */
	public static void sendMessage(RobotOnMap context,int data){

		if (context.serviceMessenger != null) {
			Message msg = new Message();
			msg.what = 1;
			msg.arg1 = 2002;

			msg.arg2 = data;

			try {
				// A RemoteException only prints its stack trace; any other exception goes to
				// ExceptionLogger.
				try {
					context.serviceMessenger.send(msg);

				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} catch (Exception exception) {
				ExceptionLogger.appendAndLog(exception, new StringBuilder("Ошибка:"), "iTaxi1");
			}
		}
	}


	/**
	 * Dispatches the bottom buttons by the buttonId set in onCreate: 1 confirms and 2 cancels. The
	 * center button has -1 and no click listener.
	 */
	public  void MenuAllClick(View view) {
		final iButtonN1 AIB = (iButtonN1) view;

		Intent resultIntent;

		switch (AIB.buttonId){

			case 1:
				resultIntent = new Intent();
				Bundle b = new Bundle();
				// robotMarker is assigned only in onMapReady: until the map is ready the tap does
				// nothing. The coordinates are narrowed to float.
				if (robotMarker == null) break;
				b.putFloat("lng",(float) robotMarker.getPosition().longitude);
				b.putFloat("lat",(float) robotMarker.getPosition().latitude);
				b.putString("Street",((TextView)findViewById(R.id.street_find_on_map)).getText().toString());

				resultIntent.putExtras(b);
				// The caller receives RESULT_FIRST_USER with the lat, lng and Street extras.
				setResult(RESULT_FIRST_USER, resultIntent);
				finish();
				break;

			case 2:
				resultIntent = new Intent();
				// Cancel returns RESULT_CANCELED with an empty intent.
				setResult(RESULT_CANCELED, resultIntent);
				finish();
				break;


		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The theme preference is stored as a string: "1" selects BlackTheme, "2" selects
		// WhiteTheme, and anything else keeps the default. setTheme has to come before
		// setContentView to affect the inflated views.
		int themeSelected=Integer.parseInt(preferences.getString("UseInthernalTheme", "0"));
		if (themeSelected==1) setTheme(R.style.BlackTheme);
		if (themeSelected==2) setTheme(R.style.WhiteTheme);

		setContentView(R.layout.robot_map);

		try{
			Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
			setSupportActionBar(myToolbar);

		}catch (Exception exception){
		}

		final TMainClassApp mainClass = (TMainClassApp) getApplication();

		Bundle extras = getIntent().getExtras();
		// Defaults to 0 when the key is absent, but the intent must carry extras or this line
		// throws.
		robotId = extras.getInt("RobotID", 0);

		if (robotId == 5) setTitle(R.string.RobotInfo6);
		if (robotId == 4) setTitle(R.string.RobotInfo4);

		iButtonN1 findButtonLeft = (iButtonN1) findViewById(R.id.LeftButton);
		findButtonLeft.setIconAndText(R.drawable.a7b,getResources().getString(R.string.AlarmFoto4));
		findButtonLeft.buttonId=1;
		findButtonLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MenuAllClick(v);
			}
		});

		iButtonN1 findButtonCenter = (iButtonN1) findViewById(R.id.CenterButton);
		findButtonCenter.setIconAndText(0,"");
		findButtonCenter.buttonId=-1;

		iButtonN1 findButtonRigth = (iButtonN1) findViewById(R.id.RigthButton);
		findButtonRigth.setIconAndText(R.drawable.a1bm,getResources().getString(R.string.ButtonBack));
		findButtonRigth.buttonId=2;
		findButtonRigth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MenuAllClick(v);
			}
		});


		mapView = (MapView) findViewById(R.id.map);

		// Without Google Play services the view shows the unavailable message instead of a map.
		mapView.onCreate(savedInstanceState);
		mapView.onResume();

		try {
			MapsInitializer.initialize(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}

		OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {

			@Override
			public void onMapReady(GoogleMap map) {

				googleMap = map;

				//Карта
				googleMap.getUiSettings().setZoomControlsEnabled(false);
				googleMap.getUiSettings().setCompassEnabled(false);
				googleMap.getUiSettings().setMyLocationButtonEnabled(false);

				try {
					// Without location permission this throws a SecurityException, which is
					// ignored; the map then works without the own-location layer.
					googleMap.setMyLocationEnabled(true);
				} catch (SecurityException se) {
				}


				LatLng robotPosition;
				float distanceRobotAll = 0;
				float longitudeGPS = 0,latitudeGPS = 0;

				// Each robot has saved state: floats for the coordinates, an int distance
				// multiplied by 1000 for the circle radius in meters (for example Robot5_dist 3
				// gives 3000 m), and a string for the street label.
				if (robotId == 5) {
					longitudeGPS = preferences.getFloat("Robot5_lng", 0);
					latitudeGPS = preferences.getFloat("Robot5_lat", 0);
					distanceRobotAll = preferences.getInt("Robot5_dist", 0) * 1000;
					TextView streetText = (TextView)findViewById(R.id.street_find_on_map);
					streetText.setText(preferences.getString("Robot5_s", "..."));
				}

				if (robotId == 4) {
					longitudeGPS = preferences.getFloat("Robot4_lng", 0);
					latitudeGPS = preferences.getFloat("Robot4_lat", 0);
					distanceRobotAll = preferences.getInt("Robot4_dist", 0) * 1000;
					TextView streetText = (TextView)findViewById(R.id.street_find_on_map);
					streetText.setText(preferences.getString("Robot4_s", "..."));
				}
				// A latitude of exactly 0 switches to the fixed fallback 55, 37. This also happens
				// when nothing is saved or robotId is neither 4 nor 5.
				if (latitudeGPS == 0) {
					latitudeGPS = (float) 55.;
					longitudeGPS = (float) 37.;
				}
				robotPosition = new LatLng(latitudeGPS, longitudeGPS);

				robotMarkerOptions = new MarkerOptions();
				robotMarkerOptions.position(robotPosition);
				robotMarkerOptions.icon(createLabelIcon(RobotOnMap.this, ""));
				// From here on, the confirm button can read the marker position.
				robotMarker = googleMap.addMarker(robotMarkerOptions);
				robotMarker.setVisible(true);


				CircleOptions circleOptions = new CircleOptions();
				circleOptions.center(new LatLng(latitudeGPS, longitudeGPS));
				circleOptions.radius(distanceRobotAll);
				circleOptions.strokeWidth(0);
				// ARGB color: alpha 0x35 out of 0xff gives red at about 21% opacity.
				circleOptions.fillColor(0x35ff0000);
				circle = googleMap.addCircle(circleOptions);


				//Устанавливаем центр
				cameraPosition = new CameraPosition(new LatLng(latitudeGPS, longitudeGPS), 15, 0, 0);
				googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));


				MarkerOptions m = new MarkerOptions();
				m.position(new LatLng(latitudeGPS, longitudeGPS));
				m.icon(createLabelIcon(RobotOnMap.this, ""));

				GoogleMap.OnCameraMoveListener listener = mapListener;
				// A null listener detaches any camera-move listener.
				googleMap.setOnCameraMoveListener(listener);

			}

		};

		// the callback is handed to the map, or queued until the map exists
		mapView.getMapAsync(mapReadyCallback);

		try {

			// On connect, the binder is wrapped, replyMessenger is registered in a message with
			// what 65530, and only after that does sendMessage send its request with data 0.
			serviceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					serviceMessenger = new Messenger(service);

					try {
						Message msg = new Message();
						msg.what = 65530;
						msg.replyTo = replyMessenger;
						serviceMessenger.send(msg);
						sendMessage(RobotOnMap.this,0);

					} catch (RemoteException e) {
						Log.e("iTaxi", e.getMessage());
					}

				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
				}
			};

			// Flags 0 omit BIND_AUTO_CREATE, so binding does not create the service; startService
			// below creates it, and the connection is delivered once it runs. When binding fails,
			// the service is not started.
			boolean bindingServiceResult = bindService(new Intent(this, SolratoService.class).setPackage(getPackageName()),
					serviceConnection, 0);

			if (bindingServiceResult) {
				Intent intent = new Intent(this, SolratoService.class).setPackage(getPackageName());
				startService(intent);
			}

		} catch (Exception exception) {
			Log.e("iTaxi", exception.getMessage());
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// getActionBar returns the framework action bar, and if it is null nothing is configured.
		// Returning true still lets the menu be displayed, though no items are added.
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.ButtonAnket);
		}
		return true;
	}



	@Override
	public void attachBaseContext(Context newBase) {
		// Every resource lookup in this activity goes through the context returned by
		// LocaleContextWrapper.wrapWithLocale.
		super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(newBase));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		// The home button finishes the activity, and the item is still passed to the superclass.
		if (id == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Assigned in onCreate; it stays null if building it throws, and onDestroy passes whatever it
	 * holds to SolratoService.release.
	 */
	public ServiceConnection serviceConnection = null;

	@Override
	public void onDestroy() {
		// the service drops this screen's messenger, and the connection is released
		SolratoService.release(this, serviceMessenger, replyMessenger, serviceConnection);
		super.onDestroy();
	}
}
