package solrato.iTaxi.driver;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteException;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import d.i_2;

import app.lifecycle.ByteCodec;

import f1.q_2;
import app.taxi.MainMenuAdapter;
import app.taxi.EquipmentAdapter;
import app.taxi.OrderData;
import app.taxi.HistoryAdapter;
import app.taxi.StringRecord;
import app.taxi.MainMenuAdapter2;
import app.taxi.OrderData2;
import app.taxi.ServiceItem;
import app.taxi.TimeUtil;
import app.taxi.CheckItemAdapter;
import app.taxi.DriverRegistrationTask;
import app.taxi.AppState;
import app.taxi.DbLogger;
import app.taxi.ManagementConfig;
import app.taxi.Clock;
import app.taxi.SoundPlayTask;
import app.taxi.TimeUtil2;
import app.taxi.OrderRecord;
import app.taxi.LabelEntry;
import app.taxi.TimeoutCalculator;
import app.taxi.AppConfig;
import app.taxi.TariffInfo;
import app.taxi.DocumentInfo;
import app.taxi.TariffAdapter;
import app.taxi.OrderInfo;
import app.taxi.TripInfo;
import app.taxi.ItemGroup;
import app.taxi.OrderDatabase;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import logging.ErrorLogger;

import solrato.iTaxi.R;

import util.DurationFormatter;

/* Main Activity for iTaxi driver application
*/
public class MainActivity extends i_2 implements u1.c_2, com.google.android.gms.common.api.c_2.a_2,
		com.google.android.gms.common.api.c_2.b_2 {

	public static Boolean globalFlag = Boolean.FALSE;
	public com.google.android.gms.common.api.c_2 apiClient;
	public ServiceConnection serviceConnection;
	public AppState session;

	public String message = "";
	public ProgressDialog progressDialog2 = null;
	public AlertDialog alertDialog2 = null;
	public int counter = 0;

	public ByteCodec packetBuilder = new ByteCodec(this, 9);
	public OrderManager driverState = null;
	public ManagementConfig carStore = null;
	public OrderDatabase dbHelper = null;

	public ArrayList<Object> pendingItems = new ArrayList<>();
	public ArrayList<Object> cachedItems = new ArrayList<>();

	public ArrayList<DocumentInfo> checkItems = new ArrayList<>();

	/**
	 * Target we publish for clients to send messages to IncomingHandler.
	 */
	public final Messenger returnMessenger = new Messenger(new IncomingHandler());

	public ArrayList<Object> dataList = new ArrayList<>();
	public ArrayList<Object> extraList = new ArrayList<>();

	public TripInfo gpsData = new TripInfo();

	public int selectedIndex = 0;

	public Boolean enabled = Boolean.TRUE;

	public MainMenuAdapter listAdapter = null;
	public EquipmentAdapter equipAdapter = null;

	public ArrayList<Object> menuItems = new ArrayList<>();

	public ArrayList<Object> eventList = new ArrayList<>();

	public ArrayList<ItemGroup> listItems = new ArrayList<>();

	public OrderDatabase dispatchManager = new OrderDatabase(this);

	public long lastUpdateTime = 0L;

	public View primaryView = null;
	public View secondaryView = null;

	public int clickCount = 0;

	public int apiMode = AppConfig.version;

	public Boolean statusFlag;
	public Handler mainHandler;
	public Handler timerHandler;
	public Thread workerThread;
	public AlertDialog checkDialog;
	public Handler checkDialogHandler;
	public int checkShowTime;
	public ProgressDialog printDialog;
	public Handler printDialogHandler;
	public int printShowTime;
	public DialogInterface.OnClickListener payTypeListener;
	public Handler confirmOrderHandler;
	public AdapterView.OnItemClickListener organizationClickListener;
	public AdapterView.OnItemClickListener myOrdersClickListener;

	public NumberPicker dayPicker;
	public NumberPicker hourPicker;
	public NumberPicker minutePicker;
	public SeekBar robotTimeSeekBar;
	public TextView robotTimeInfo;
	public DialogInterface.OnClickListener photoActionListener;
	public DialogInterface.OnClickListener menuItemListener;

	public ArrayList<StringRecord> tariffList;

	public ListView listView;
	public SeekBar.OnSeekBarChangeListener robotTimeChangeListener;
	public DialogInterface.OnClickListener negativeListener;
	public DialogInterface.OnClickListener carSelectListener;
	public int currentScreen;
	public ProgressBar soundProgressBar;

	public SoundPlayTask settingsItem;

	public String captionText;
	public Handler soundHandler;
	public Pattern inputPattern;

	/****************************************************************************************/
	@Override
	public Dialog onCreateDialog(int which, Bundle args) {
		switch (which) {
			case 0: {
				AlertDialog.Builder app_finish = new AlertDialog.Builder(this);
				app_finish.setMessage(getResources().getString(R.string.Finish_the_job));
				app_finish.setTitle(getResources().getString(R.string.Attention));
				app_finish.setPositiveButton(R.string.ButtonYes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
						stopSolratoService();
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
				app_finish.setNeutralButton(R.string.ButtonHide, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						moveTaskToBack(true);
					}
				});
				app_finish.setNegativeButton(R.string.ButtonBack, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				AlertDialog alert = app_finish.create();
				return alert;
			}
			case 2: {
				AlertDialog.Builder cancel = new AlertDialog.Builder(this);
				cancel.setMessage(R.string.ToCancelTheOrder);
				cancel.setTitle(R.string.confirmation);
				cancel.setPositiveButton(R.string.ButtonYes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						long currentTime;
						final String cmdFormat = "xml";
						String strPacket = "";
						// формируем строку запроса
						SimpleDateFormat sdf;

						sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
						String XMLStatusDate = sdf.format(new Date(gpsData.createdAt)).replace(" ", "T");

						sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
						currentTime = System.currentTimeMillis();
						new TimeoutCalculator();
						String XMLCurrTime = sdf.format(currentTime).replace(" ", "T");

						if (AppConfig.format.equals(cmdFormat)) {
							strPacket += "<mdv ver=\"1\" command=\"set_order_status\" " + "orderid=\""
									+ args.getString("ID")
									+ "\" " + "status=\"" + args.getInt("Tag") + "\" " + "lat=\""
									+ gpsData.latitude + "\" " + "lon=\""
									+ gpsData.longitude + "\" " + "teletime=\""
									+ XMLStatusDate + "\" " + "time=\""
									+ XMLCurrTime + "\" " + "from=\"CancelOrder\" />";
						}
						if (AppConfig.format.equals("json")) {
							strPacket = "{ \"cmd\":\"set_order_status\", "
									+ "\"orderid\":\"" + args.getString("ID") + "\", "
									+ "\"status\":\"" + args.getInt("Tag") + "\", "
									+ "\"time\":\"" + XMLCurrTime + "\" "
									+ "}";
						}

						// SEND cancel order
						sendXmlToServer(strPacket, true, true, TimeUtil2.deadlineMillis(360), false);
						driverState.setOrderTimeout(args.getString("ID"), 60);

						dialog.cancel();
					}
				});
				cancel.setNegativeButton(R.string.ButtonNo, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				AlertDialog aCancel = cancel.create();
				return aCancel;
			}
			case 38: {
				AlertDialog.Builder cancel = new AlertDialog.Builder(this);
				cancel.setMessage(args.getString("AlarmText"));
				cancel.setTitle(R.string.confirmation);
				cancel.setPositiveButton(R.string.ButtonYes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String strPacket = "";

						if (AppConfig.format.equals("xml")) {
							strPacket += "<mdv ver=\"1\" command=\"back_order\" orderid=\"" + args.getString("ID")
							+ "\" status=\"" + args.getInt("Tag") + "\" />";
						}

						if (AppConfig.format.equals("json")) {
							strPacket = "{ \"cmd\":\"back_order\", "
									+ "\"orderid\":\"" + args.getString("ID") + "\", "
									+ "\"status\":\"" + args.getInt("Tag") + "\", "
									+ "}";
						}

						sendXmlToServer(strPacket, true, true, TimeUtil2.deadlineMillis(15), false);
						dialog.cancel();
					}
				});
				cancel.setNegativeButton(R.string.ButtonNo, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog aCancel = cancel.create();
				return aCancel;
			}
			case 3: {
				AlertDialog.Builder cancel = new AlertDialog.Builder(this);
				cancel.setMessage(R.string.EndWork);
				cancel.setTitle(R.string.Request);
				cancel.setPositiveButton(R.string.ButtonYes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String strPacket = "";

						if (AppConfig.format.equals("xml")) {
							strPacket += "<mdv ver=\"1\" command=\"set_new_curr_zone\" ID=\"" + args.getInt("ID")
									+ "\" />";
						}
						if (AppConfig.format.equals("json")) {
							strPacket = "{ \"cmd\":\"set_new_curr_zone\", "
									+ " \"ID\":\"" + args.getInt("ID") + "\" "
									+ "}";
						}

						sendXmlToServer(strPacket, true, true,  TimeUtil2.deadlineMillis(15), false);

					}
				});
				cancel.setNegativeButton(R.string.ButtonNo, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						removeDialog(3);
					}
				});
				AlertDialog aCancel = cancel.create();
				return aCancel;
			}
			case 4: {
				AlertDialog.Builder take_order = new AlertDialog.Builder(this);

				take_order.setMessage(R.string.EndWork);
				take_order.setTitle(R.string.Request);
				take_order.setPositiveButton(R.string.ButtonYes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						byte[] id_pomedy= packetBuilder.i(args.getInt("ID"));
						byte[] newPacketToSend = new byte[7];
						System.arraycopy(id_pomedy, 0, newPacketToSend, 0, id_pomedy.length);
						newPacketToSend[5] = (byte) 0;
						sendPacketToServer(32, newPacketToSend, newPacketToSend.length, true, true,  TimeUtil2.deadlineMillis(15), false);
						counter = -1;
						refreshScreen(false);
						removeDialog(4);
					}
				});
				take_order.setNegativeButton(R.string.ButtonNo, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						removeDialog(4);
					}
				});
				AlertDialog a = take_order.create();
				return a;
			}
			case 5: {
				final View passwordInputView = getLayoutInflater().inflate(R.layout.dialog_password, null);
				final EditText passwordInput = (EditText) passwordInputView.findViewById(R.id.PasswordEditText);
				AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
				alertDlg.setView(passwordInputView);

				alertDlg.setMessage(R.string.EndWork);
				alertDlg.setTitle(R.string.Request);
				alertDlg.setPositiveButton(R.string.ButtonYes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String stringPin = passwordInput.getText().toString();

						byte[] Pin = new byte[0];
						try {
							Pin = stringPin.getBytes("ASCII");
						} catch (UnsupportedEncodingException e) {
						}
						byte[] newPacketToSend = new byte[Pin.length + 7];
						newPacketToSend[5] = (byte) Pin.length;
						System.arraycopy(Pin, 0, newPacketToSend, 6, Pin.length);
						byte[] id_pomedy= packetBuilder.i(args.getInt("ID"));
						System.arraycopy(id_pomedy, 0, newPacketToSend, 0, id_pomedy.length);
						sendPacketToServer(32, newPacketToSend, newPacketToSend.length, true, true,  TimeUtil2.deadlineMillis(15), false);
						counter = -1;
						refreshScreen(false);
						counter = -1;
						refreshScreen(false);
						removeDialog(5);
					}
				});
				alertDlg.setNegativeButton(R.string.ButtonNo, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						removeDialog(5);
					}
				});
				AlertDialog aCancelPin = alertDlg.create();
				return aCancelPin;
			}
			case 6: {
				AlertDialog.Builder app_gpsoff = new AlertDialog.Builder(this);
				app_gpsoff.setMessage(R.string.AlertDialogGPSOn);
				app_gpsoff.setTitle(R.string.Attention);
				app_gpsoff.setCancelable(false);
				app_gpsoff.setPositiveButton(R.string.ButtonYes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
						startActivity(intent);
					}
				});
				app_gpsoff.setNegativeButton(R.string.ButtonNo, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						stopSolratoService();
						finish();
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
				AlertDialog dialog = app_gpsoff.create();
				return dialog;
			}
			case 7: {

				Log.d("iTaxi_","Start Dialod CONFOrder");

				progressDialog2 = new ProgressDialog(this);
				progressDialog2.setTitle(R.string.confirmation);
				progressDialog2.setMessage(getResources().getString(R.string.Confirm_the_order_issued_by_the));
				progressDialog2.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

				progressDialog2.setMax(args.getInt("Command"));
				progressDialog2.setButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						dialog.cancel();
						removeDialog(7);
						SimpleDateFormat sdf;
						// формируем строку запроса
						final String cmdFormat = "xml";

						sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
						long currentTime = System.currentTimeMillis();
						new TimeoutCalculator();
						String XMLCurrTime = sdf.format(currentTime).replace(" ", "T");
						String strPacket = "";
						if (AppConfig.format.equals(cmdFormat)) {
							strPacket += "<mdv ver=\"1\" command=\"set_order_status\" " + "orderid=\""
									+ args.getString("ID")
									+ "\" " + "status=\"110\" " + "time=\""
									+ XMLCurrTime + "\" " + "from=\"ConfirmOrder\" />";
						}

						if (AppConfig.format.equals("json")) {
							strPacket = "{ \"cmd\":\"set_order_status\", "
									+ "\"orderid\":\"" + args.getString("ID") + "\", "
									+ "\"status\":\"110\", "
									+ "\"time\":\"" + XMLCurrTime + "\" "
									+ "}";
						}

						sendXmlToServer(strPacket, true, true, TimeUtil2.deadlineMillis(360), false);

					}
				});

				// Set up thread
				progressDialog2.setIndeterminate(true);
				progressDialog2.show();
				Handler progressBarbarHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						progressDialog2.setIndeterminate(false);
						if (progressDialog2.getProgress() < progressDialog2.getMax()) {
							progressDialog2.incrementProgressBy(1);
							progressDialog2.incrementSecondaryProgressBy(1);
							sendEmptyMessageDelayed(0, 1000);
						} else {
							progressDialog2.dismiss();
						}
					}
				};
				progressBarbarHandler.sendEmptyMessageDelayed(0, 2000);

				return progressDialog2;
			}
			case 8: {
				progressDialog2 = new ProgressDialog(this);
				progressDialog2.setTitle(R.string.Attention);
				progressDialog2.setMessage(getResources().getString(R.string.BanChangeStatus));
				progressDialog2.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog2.setMax(10);
				progressDialog2.setButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String OrderID;
						dialog.cancel();
						removeDialog(8);
						Log.d("iTaxi_","bad_pre_end_order SET " + args.getInt("Num") + " Curr:" + driverState.currentOrder.details.orderId );

						// формируем строку запроса
						SimpleDateFormat sdf;

						sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
						long currentTime = System.currentTimeMillis();
						new TimeoutCalculator();
						String XMLCurrTime = sdf.format(currentTime).replace(" ", "T");

						if (AppConfig.format.equals("xml")) {
							StringBuilder sb = new StringBuilder();
							sb.append("<mdv ver=\"1\" command=\"update_request\" type=\"bad_pre_end_order\" orderid=\"")
							.append(args.getString("ID")).append("\" num=\"")
                            .append(args.getInt("Num")).append("\" time=\"")
                            .append(XMLCurrTime).append("\" >").append("</mdv>");
                            OrderID = sb.toString();
						} else {
							OrderID = "";
						}
						if (AppConfig.format.equals("json")) {
							OrderID = "{ \"cmd\":\"update_request\", \"type\":\"bad_pre_end_order\", "
									+ "\"orderid\":\"" + args.getString("ID") + "\", "
									+ "\"num\":\"" + args.getInt("Num") + "\" "
									+ "\"time\":\"" + XMLCurrTime + "\" "
									+ "}";
						}

						sendXmlToServer(OrderID, true, false, TimeUtil2.deadlineMillis(30), false);
					}
				});
				progressDialog2.setIndeterminate(true);
				progressDialog2.show();
				Handler progressBarbarHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						progressDialog2.setIndeterminate(false);
						if (progressDialog2.getProgress() < progressDialog2.getMax()) {
							progressDialog2.incrementProgressBy(1);
							progressDialog2.incrementSecondaryProgressBy(1);
							sendEmptyMessageDelayed(0, 1000);
						} else {
							progressDialog2.dismiss();
							progressDialog2.cancel();
						}
					}
				};
				progressBarbarHandler.sendEmptyMessageDelayed(0, 2000);

				return progressDialog2;
			}
			case 37: {
				progressDialog2 = new ProgressDialog(this);
				progressDialog2.setTitle(R.string.Attention);
				progressDialog2.setMessage(getResources().getString(R.string.BanChangeStatusBadGPS));
				progressDialog2.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog2.setMax(10);
				progressDialog2.setProgress(0);

				progressDialog2.setButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						removeDialog(37);

						// формируем строку запроса
						SimpleDateFormat sdf;

						sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
						long currentTime = System.currentTimeMillis();
						new TimeoutCalculator();
						String XMLCurrTime = sdf.format(currentTime).replace(" ", "T");

						String strPacket = "";
						if (AppConfig.format.equals("xml")) {
							strPacket += "<mdv ver=\"1\" command=\"update_request\" type=\"gps_pre_end_order\" orderid=\""
							+ args.getString("ID") + "\" num=\""
							+ args.getInt("Num") + "\" time=\""
							+ XMLCurrTime + "\" >"
							+ "</mdv>";
						}

						if (AppConfig.format.equals("json")) {
							strPacket = "{ \"cmd\":\"update_request\", \"type\":\"gps_pre_end_order\", "
									+ "\"orderid\":\"" + args.getString("ID") + "\", "
									+ "\"num\":\"" + args.getInt("Num") + "\" "
									+ "\"time\":\"" + XMLCurrTime + "\" "
									+ "}";
						}

						sendXmlToServer(strPacket, true, false, TimeUtil2.deadlineMillis(15), false);
					}
				});
				progressDialog2.setIndeterminate(true);
				progressDialog2.show();

				Handler progressBarbarHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						progressDialog2.setIndeterminate(false);
						if (progressDialog2.getProgress() < progressDialog2.getMax()) {
							progressDialog2.incrementProgressBy(1);
							progressDialog2.incrementSecondaryProgressBy(1);
							sendEmptyMessageDelayed(0, 1000);
						} else {
							removeDialog(37);
							progressDialog2.dismiss();
						}
					}
				};
				progressBarbarHandler.sendEmptyMessageDelayed(0, 2000);

				return progressDialog2;
			}
			case 9: {
				progressDialog2 = new ProgressDialog(this);
				progressDialog2.setTitle(R.string.Attention);
				progressDialog2.setMessage(getResources().getString(R.string.AlertDialogGPSOn));
				progressDialog2.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog2.setMax(20);
				progressDialog2.setCancelable(false);
				progressDialog2.setButton(getResources().getString(R.string.ButtonYes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (Build.VERSION.SDK_INT >= 23) {
							// builds and connects the location API client
							MainActivity activity = MainActivity.this;
							Set scopes = new HashSet<>();
							Set allScopes = new HashSet<>();
							n.a_2 viewDetails = new n.a_2<>();
							Map apis = new n.a_2<>();
							Object availabilityLock = c1.g_2.c;
							c1.g_2 availability = c1.g_2.d;
							com.google.android.gms.common.api.a_2.a_3<y1.f_2, x1.c_2> signInClientBuilder = x1.a_2.a;
							ArrayList connectionCallbacks = new ArrayList<>();
							ArrayList failedListeners = new ArrayList<>();
							Looper mainLooper = activity.getMainLooper();
							String packageName = activity.getPackageName();
							String className = activity.getClass().getName();
							com.google.android.gms.common.api.a_2 locationApi = t1.a_2.a;
							q_2.h(locationApi, "Api must not be null");
							apis.put(locationApi, null);
							Objects.requireNonNull(locationApi.a);
							List impliedScopes = Collections.emptyList();
							allScopes.addAll(impliedScopes);
							scopes.addAll(impliedScopes);
							MainActivity callbacks = MainActivity.this;
							q_2.h(callbacks, "Listener must not be null");
							connectionCallbacks.add(callbacks);
							MainActivity failedListener = MainActivity.this;
							q_2.h(failedListener, "Listener must not be null");
							failedListeners.add(failedListener);
							q_2.b(!apis.isEmpty(), "must call addApi() to add at least one API");
							x1.c_2 defaultOptions = x1.c_2.i;
							com.google.android.gms.common.api.a_2<x1.c_2> signInApi = x1.a_2.b;
							x1.c_2 signInOptions = apis.containsKey(signInApi) ? (x1.c_2) apis.get(signInApi) : defaultOptions;
							f1.d_2 clientSettings = new f1.d_2(null, scopes, viewDetails, 0, null, packageName, className,
									signInOptions);
							Map optionalApis = clientSettings.d;
							n.a_2 isOptionalMap = new n.a_2<>();
							n.a_2 clients = new n.a_2<>();
							ArrayList callbackWrappers = new ArrayList<>();
							com.google.android.gms.common.api.a_2 signInCompatibleApi = null;
							for (com.google.android.gms.common.api.a_2 api : (Set<com.google.android.gms.common.api.a_2>) apis.keySet()) {
								Object options = apis.get(api);
								boolean isOptional = optionalApis.get(api) != null;
								isOptionalMap.put(api, isOptional);
								e1.p0_2 wrapper = new e1.p0_2(api, isOptional);
								callbackWrappers.add(wrapper);
								boolean hasClientBuilder = api.a != null;
								q_2.j(hasClientBuilder, "This API was constructed with a SimpleClientBuilder. Use getSimpleClientBuilder");
								com.google.android.gms.common.api.a_2.e_2 client = api.a.a(activity, mainLooper, clientSettings,
										options, wrapper, wrapper);
								clients.put(api.a(), client);
								if (client.o()) {
									if (signInCompatibleApi != null) {
										String apiName = api.c;
										String otherApiName = signInCompatibleApi.c;
										throw new IllegalStateException(apiName + " cannot be used with " + otherApiName);
									}
									signInCompatibleApi = api;
								}
							}
							if (signInCompatibleApi != null) {
								boolean equals = scopes.equals(allScopes);
								Object[] formatArgs = {signInCompatibleApi.c};
								if (!equals) {
									String error = String.format("Must not set scopes in GoogleApiClient.Builder when using %s. Set account in GoogleSignInOptions.Builder instead.",
											formatArgs);
									throw new IllegalStateException(error);
								}
							}
							int signInMode = com.google.android.gms.common.api.internal.h_2.i(clients.values(), true);
							ReentrantLock lock = new ReentrantLock();
							com.google.android.gms.common.api.internal.h_2 newClient = new com.google.android.gms.common.api.internal.h_2(activity,
									lock, mainLooper, clientSettings, availability, signInClientBuilder, isOptionalMap,
									connectionCallbacks, failedListeners, clients, -1, signInMode, callbackWrappers);
							Set<com.google.android.gms.common.api.c_2> allClients = com.google.android.gms.common.api.c_2.a;
							synchronized (allClients) {
								allClients.add(newClient);
							}
							activity.apiClient = newClient;
							apiClient.d();
						} else {
							Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
							startActivity(intent);
						}
					}
				});

				// Set up thread
				progressDialog2.setIndeterminate(true);
				progressDialog2.show();
				Handler progressBarbarHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						progressDialog2.setIndeterminate(false);
						if (progressDialog2.getProgress() < progressDialog2.getMax()) {
							final LocationManager manager = (LocationManager) getSystemService("location");
							if (!manager.isProviderEnabled("gps")) {
								progressDialog2.incrementProgressBy(1);
								progressDialog2.incrementSecondaryProgressBy(1);
								sendEmptyMessageDelayed(0, 1000);
							} else {
								progressDialog2.cancel();
								removeDialog(9);
							}

						} else {
							stopSolratoService();
                            progressDialog2.dismiss();
                        }
					}
				};
				progressBarbarHandler.sendEmptyMessageDelayed(0, 2000);
				return progressDialog2;
			}

			case 10: {
				// Тарифы:
				View layout;
				ListView item_list;
				layout = getLayoutInflater().inflate(R.layout.board_tarrif_form, (ViewGroup) findViewById(R.id.board_tarrifs_listView));
				item_list = (ListView) layout.findViewById(R.id.board_tarrifs_listView);

				AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
				alertDlg.setView(layout);

				if(!loadBoardTariffs()){
					tariffList.clear();
					driverState.collectFlaggedStages(tariffList);
				}

				item_list.setAdapter(new TariffAdapter(this, tariffList));
				item_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> a, View v, int i, long id) {
						String str;
						String tariffs = tariffList.get(i).code;
						OrderData2 tOrder = new OrderData2();

						tOrder.orderId = "0";
						tOrder.serviceCode = 1;
						tOrder.orderNote = tariffs;
						tOrder.clientId = 1;
						tOrder.statusCode = 1;
						tOrder.stateCode = 0;
						tOrder.pickupLat = 0.0;
						tOrder.pickupLng = 0.0;
						tOrder.destLat = 0.0;
						tOrder.destLng = 0.0;
						tOrder.priority = 0;
						tOrder.createdTime = System.currentTimeMillis();
						tOrder.queueTime = System.currentTimeMillis();
						tOrder.latitude = 0.0;

						tOrder.typeId = 4;

						tOrder.comment = getString(R.string.Withboards);
						tOrder.paid = true;
						tOrder.sortIndex = 0;
						tOrder.groupIndex = 0;
						tOrder.updatedTime = System.currentTimeMillis();
						tOrder.startTime = System.currentTimeMillis();
						tOrder.endTime = System.currentTimeMillis();
						tOrder.waitTime = TimeUtil.now() - 10 * 1000;

						tOrder.history = new ArrayList<>();

						tOrder.extraItems = new ArrayList<>();

						driverState.upsertJob(tOrder);

						// Формируем строку
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
						String sTeleTime = sdf.format(new Date(gpsData.createdAt)).replace(" ", "T");

						if (AppConfig.format.equals("xml")) {
							str ="<mdv ver=\"1\" command=\"add_board_order\" >" +
									"<sat>"+gpsData.satellites+"</sat>"+"<gpstype>"+gpsData.gpsType+"</gpstype>"+
									"<teletime>"+sTeleTime+"</teletime>"+"<course>"+gpsData.course+"</course>"+
									"<speed>"+gpsData.speed+"</speed>"+"<lat>"+gpsData.latitude+"</lat>"+
									"<lon>"+gpsData.longitude+"</lon>"+
									"<tariffs>"+tariffs+"</tariffs>" +
									"</mdv>";
						}else str = "";

						if (AppConfig.format.equals("json")) {
							str = "{ \"cmd\":\"add_board_order\", "
									+ " \"sat\":\"" + gpsData.satellites + "\", "
									+ " \"gpstype\":\"" + gpsData.gpsType + "\", "
									+ " \"teletime\":\"" + sTeleTime + "\", "
									+ " \"course\":\"" + gpsData.course + "\", "
									+ " \"speed\":\"" + gpsData.speed + "\", "
									+ " \"lat\":\"" + gpsData.latitude + "\", "
									+ " \"lon\":\"" + gpsData.longitude + "\", "
									+ " \"tariffs\":\"" + tariffs + "\" "
									+ "}";
						}

						sendXmlToServer(str, true, true, TimeUtil.now() + 60*1000, false);

						counter = -1;
						refreshScreen(false);
						alertDialog2.cancel();
					}
				});

				alertDlg.setNegativeButton(R.string.Close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

				alertDialog2 = alertDlg.create();
				return alertDialog2;
			}

			case 11: {
				AlertDialog.Builder carBuilder = new AlertDialog.Builder(this);
				String[] labels = new String[driverState.history.size()];
				carBuilder.setTitle(getString(R.string.SelectCar));

				for (int n = 0; n < driverState.history.size(); n++) {
					labels[n] = ((LabelEntry) (driverState.history.get(n))).label;
				}
				Log.d("iTaxi_","List for select Car");
				carBuilder.setSingleChoiceItems(labels, 0, null);
				carBuilder.setPositiveButton(R.string.ButtonYes, carSelectListener);
				carBuilder.setNegativeButton(R.string.ButtonNo, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						removeDialog(11);
					}
				});

				AlertDialog carAlert = carBuilder.create();
				return carAlert;
			}

			case 12: {
				AlertDialog.Builder driverBuilder = new AlertDialog.Builder(this);
				String[] labels1 = new String[driverState.history.size()];
				driverBuilder.setTitle(getString(R.string.SelectDriver));

				for (int n = 0; n < driverState.history.size(); n++) {
					labels1[n] = ((LabelEntry) (driverState.history.get(n))).label;
				}
				Log.d("iTaxi_","List for select Driver");
				driverBuilder.setSingleChoiceItems(labels1, 0, null);
				driverBuilder.setPositiveButton(R.string.ButtonYes, negativeListener);
				driverBuilder.setNegativeButton(R.string.ButtonNo, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						removeDialog(12);
					}
				});

				AlertDialog driverAlert = driverBuilder.create();
				return driverAlert;
			}

			case 14: {
				AlertDialog.Builder endShift = new AlertDialog.Builder(this);
				endShift.setMessage(R.string.EndWork);
				endShift.setTitle(R.string.Request);
				endShift.setPositiveButton(R.string.ButtonYes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String strPacket = AppConfig.format.equals("xml") ? "<mdv ver=\"1\" command=\"SetSmenaParam\" Type=\"2\"  />" : "";
						if (AppConfig.format.equals("json")) {
							strPacket = "{ \"cmd\":\"SetSmenaParam\",  \"Type\":\"2\" " + "}";
						}
						sendXmlToServer(strPacket, true, true, TimeUtil2.deadlineMillis(15), false);
						removeDialog(14);
						OrderManager manager = driverState;
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(manager.context).edit();
						editor.putString("last_archive_orders", "0");
						editor.apply();
						SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(manager.context).edit();
						editor2.putString("last_finance_operation", "0");
						editor2.apply();
						if (PreferenceManager.getDefaultSharedPreferences(manager.context)
								.getBoolean("ParamDelTxtMessage", true)) {
							OrderDatabase database = manager.database;
							(database.db = database.helper.getWritableDatabase()).execSQL("DELETE FROM TextMsg WHERE TypeMsg=2 ;");
							database.db.close();
						}
						byte[] shiftPacket = packetBuilder.n(carStore.shiftId);
						sendPacketToServer(19, shiftPacket, shiftPacket.length, true, true, TimeUtil2.deadlineMillis(20), false);
						OrderDatabase tariffDb = dbHelper;
						try {
							(tariffDb.db = tariffDb.helper.getWritableDatabase()).execSQL("DELETE FROM Tariff ;");
							tariffDb.db.close();
						} catch (SQLiteException e) {
							DbLogger.log(e,
									new StringBuilder().append("\u041e\u0448\u0438\u0431\u043a\u0430 \u0443\u0434\u0430\u043b\u0435\u043d\u0438\u044f"),
									"iTaxi_DB");
						}
					}
				});
				endShift.setNegativeButton(R.string.ButtonNo, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						removeDialog(4);
					}
				});
				return endShift.create();
			}

			case 15: {
				final View MilInputView = getLayoutInflater().inflate(R.layout.dialog_car_mileage, null);
				final EditText MilInput = (EditText) MilInputView.findViewById(R.id.MilEdit);
				AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
				alertDlg.setView(MilInputView);
				alertDlg.setTitle(R.string.Request);
				alertDlg.setPositiveButton(R.string.ButtonYes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						String strPacket = "<mdv ver=\"1\" command=\"" +args.getString("command")+"\" "+ "Type=\""
						+args.getString("Type")+"\" "+ "PIN=\""+args.getString("PIN")+"\" Mil=\""+MilInput.getText().toString()+"\" ID=\""
						+args.getString("ID")+"\" />";

						sendXmlToServer(strPacket, true, true,  TimeUtil2.deadlineMillis(15), false);
						removeDialog(15);

					}
				});
				alertDlg.setNegativeButton(R.string.ButtonNo, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						removeDialog(15);
					}
				});
				AlertDialog dilogMIL = alertDlg.create();
				return dilogMIL;
			}

			case 16: {
				AlertDialog.Builder dlg = new AlertDialog.Builder(this);

				if (!args.getString("Title").equals(""))
					dlg.setTitle(Html.fromHtml(args.getString("Title")));
				else
					dlg.setTitle(null);

				dlg.setMessage(Html.fromHtml(args.getString("Message")));
				dlg.setCancelable(false);

				dlg.setPositiveButton(
						Html.fromHtml("<b>" + getString(R.string.Close).toUpperCase() + "</b>"),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						dialog.dismiss();
							try {
								if ((args.getInt("ControlCloseButton") == 1) && (PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getInt("TaximeterMode", 1) == 1)) {
									moveTaskToBack(true);
								}
							} catch (Exception eClose) {
							}

						}
				});

                dlg.setNegativeButton(getString(R.string.BackMsgSend).toUpperCase(), new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.cancel();
		                dialog.dismiss();

		                try{
		                	if (counter != 1) {
		                		counter = 1;
		                		refreshScreen(false);

						        Handler h = new Handler();
						        h.postDelayed(new Runnable() {
						            @Override
						            public void run() {
						                ViewPager myPager = (ViewPager)findViewById(R.id.viewpager);
								                if (myPager != null){
								                	myPager.setCurrentItem(1);
								                }
								                h.removeCallbacks(null);
						            }
						        }, 500);
                			}else{
            					ViewPager myPager = (ViewPager)findViewById(R.id.viewpager);
				                if (myPager != null){
				                	myPager.setCurrentItem(1);
			                	}
                			}
		                }
		                catch(Exception msgCancel){
		                }

					}
				});

				int ev_id=0;
				try {
					ev_id=args.getInt("chat_order_new_msg");
				} catch (Exception eeAl) {
				}

				final AlertDialog dialog = dlg.create();

				if(ev_id==0) {
					// прячем кнопку ответа, если нет нового сообщения в чате
                    Button negc_button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    if(negc_button != null){
                    	negc_button.setVisibility(View.INVISIBLE);
                    }
			    }
				return dialog;
			}

			// QIWI_WALLET
			case 17: {
				final View qiwiWalletInputView = getLayoutInflater().inflate(R.layout.qiwi_bill, null);
				final EditText qiwiPhone = (EditText) qiwiWalletInputView.findViewById(R.id.qiwi_phone);
				final EditText sumToAdd = (EditText) qiwiWalletInputView.findViewById(R.id.add_money);

				AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
				alertDlg.setView(qiwiWalletInputView);

				alertDlg.setMessage(R.string.qiwi_wallet_label);
				alertDlg.setTitle(R.string.qiwi_wallet_caption);
				alertDlg.setPositiveButton(R.string.ButtonYes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String str;
						String PhoneNumber = qiwiPhone.getText().toString();
						String Money = sumToAdd.getText().toString();
						str = "<mdv ver=\"1\" command=\"qiwi_wallet\" Phone=\"" + AppConfig.encodeValue(PhoneNumber)
								+ "\" Money=\"" + AppConfig.encodeValue(Money) + "\" />";

						sendXmlToServer(str, true, true, TimeUtil2.deadlineMillis(15), false);
						removeDialog(17);
					}
				});
				alertDlg.setNegativeButton(R.string.ButtonNo, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						removeDialog(17);
					}
				});
				AlertDialog dilogMIL = alertDlg.create();
				return dilogMIL;
			}

			case 22: {
				final View MilInputView = getLayoutInflater().inflate(R.layout.add_money, null);
				final EditText MilInput = (EditText) MilInputView.findViewById(R.id.add_money);
				AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
				alertDlg.setView(MilInputView);
				alertDlg.setMessage(null);
				alertDlg.setTitle(R.string.add_money_caption);

				alertDlg.setPositiveButton(R.string.ButtonYes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String str;
						String Money = MilInput.getText().toString();
						if (AppConfig.format.equals("xml")) {
							str = "<mdv ver=\"1\" command=\"pay_webmoney_driver\" Money=\"" + Money + "\" />";
						}else str = "";

						if (AppConfig.format.equals("json")) {
							str = "{ \"cmd\":\"pay_webmoney_driver\", " + "\"Money\":\"" + Money + "\" " + "}";
						}
						sendXmlToServer(str, true, true, TimeUtil2.deadlineMillis(15), false);
						removeDialog(22);
					}
				});
				alertDlg.setNegativeButton(R.string.ButtonNo, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						removeDialog(22);
					}
				});
				AlertDialog dilogMIL = alertDlg.create();
				return dilogMIL;
			}

			case 18: {
				final View ActivateInputView = getLayoutInflater().inflate(R.layout.enter_pin_activate, null);

				final EditText PinCodeActivate = (EditText) ActivateInputView.findViewById(R.id.pin_code_activate);
				AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
				alertDlg.setView(ActivateInputView);
				alertDlg.setTitle(R.string.activate_appl);
				alertDlg.setCancelable(false);
				alertDlg.setPositiveButton(getString(R.string.is_active_reader_for_payment).toUpperCase(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String StringPinCodeActivate = PinCodeActivate.getText().toString();
						removeDialog(18);
						showDialog(19);
						new DriverRegistrationTask(MainActivity.this, timerHandler).execute("ActivateApplication", StringPinCodeActivate);
					}
				});

				alertDlg.setNegativeButton(getString(R.string.ButtonExit)
						.toUpperCase(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						removeDialog(18);
						stopSolratoService();
					}
				});
				AlertDialog aActivateCode = alertDlg.create();
				return aActivateCode;
			}
			case 19: {
				progressDialog2 = new ProgressDialog(this);
				progressDialog2.setMessage(getResources().getString(R.string.TitleSendPIN));
				progressDialog2.setCancelable(false);
				return progressDialog2;
			}
			case 20: {
				AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
				progressDialog2.setCancelable(false);
				int ResultCode = args.getInt("Result");
				String strResultMessage = args.getString("MessageText");
				if (ResultCode == 1) {
					alertDlg.setMessage(strResultMessage);
					alertDlg.setTitle(R.string.activate_appl);
					alertDlg.setPositiveButton(R.string.ButtonYes,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(20);
							stopSolratoService();
						}
					});

				} else {
					alertDlg.setMessage(strResultMessage + "\n"
							+ getString(R.string.Tryagain));
					alertDlg.setTitle(R.string.activate_appl);
					alertDlg.setPositiveButton(R.string.ButtonYes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
									showDialog(18);

								}
							});
					alertDlg.setNegativeButton(R.string.ButtonNo,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
									removeDialog(20);
									stopSolratoService();
								}
							});

				}
				AlertDialog aApplicationActivateCode = alertDlg.create();
				return aApplicationActivateCode;
			}

			case 21: {
				View menuView = getLayoutInflater().inflate(R.layout.dialog_main_menu,
						(ViewGroup) findViewById(R.id.main_menu_listView));
				listView = (ListView) menuView.findViewById(R.id.main_menu_listView);
				AlertDialog.Builder menuBuilder = new AlertDialog.Builder(this);
				menuBuilder.setView(menuView);
				carStore.fillMenu(args.getInt("Screen", 0), menuItems);
				listAdapter = new MainMenuAdapter(this, menuItems);
				listView.setAdapter(listAdapter);
				menuBuilder.setPositiveButton(R.string.ButtonBack, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						Message msg = timerHandler.obtainMessage(1, 26, 1);
						timerHandler.sendMessage(msg);
					}
				});
				menuBuilder.setNeutralButton(R.string.Close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				return menuBuilder.create();
			}

			case 24: {
				View equipView = getLayoutInflater().inflate(R.layout.form_equip_list,
						(ViewGroup) findViewById(R.id.archive_orders_listView));
				ListView equipList = (ListView) equipView.findViewById(R.id.archive_orders_listView);
				AlertDialog.Builder equipBuilder = new AlertDialog.Builder(this);
				equipBuilder.setView(equipView);
				extraList.clear();
				OrderManager manager = driverState;
				manager.loadEquipment(extraList, manager.currentOrder.details.orderId);
				equipList.setAdapter(equipAdapter = new EquipmentAdapter(this, extraList));
				equipBuilder.setPositiveButton(R.string.ButtonBack, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				equipBuilder.setNeutralButton(R.string.Apply, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						OrderManager orderManager = driverState;
						orderManager.clearEquipment(orderManager.currentOrder.details.orderId);
						int index = 0;
						String strPacket;
						if (AppConfig.format.equals("xml")) {
							String packet = "<mdv ver=\"1\" command=\"update_request\" type=\"equip\" orderid=\""
									+ driverState.currentOrder.details.orderId + "\" > <equips>";
							for (int i = 0; i < extraList.size(); i++) {
								TariffInfo item = (TariffInfo) extraList.get(i);
								if (item.selected == 1) {
									OrderManager current = driverState;
									current.addEquipment(current.currentOrder.details.orderId, (TariffInfo) extraList.get(i));
									packet = packet + "<equip id=\"" + ((TariffInfo) extraList.get(i)).id
											+ "\" money=\"" + item.money + "\" />";
								}
							}
							strPacket = packet + " </equips></mdv>";
						} else {
							strPacket = "";
						}
						if (AppConfig.format.equals("json")) {
							String packet = "{ \"cmd\":\"update_request\", \"type\":\"equip\", " + "\"orderid\":\""
									+ driverState.currentOrder.details.orderId + "\", ";
							String equips = "";
							for (; index < extraList.size(); index++) {
								TariffInfo item = (TariffInfo) extraList.get(index);
								if (item.selected == 1) {
									OrderManager current = driverState;
									current.addEquipment(current.currentOrder.details.orderId, (TariffInfo) extraList.get(index));
									if (!equips.equals("")) {
										equips = equips + ",";
									}
									equips = equips + "{ \"id\":\"" + ((TariffInfo) extraList.get(index)).id
											+ "\", \"money\":\"" + item.money + "\" }";
								}
							}
							strPacket = packet + "\"equips\":[" + equips + "]" + "}";
						}
						sendXmlToServer(strPacket, true, true, TimeUtil2.deadlineMillis(15), false);
						driverState.saveState();
						refreshOrderInfo();
					}
				});
				return equipBuilder.create();
			}

			case 25: {
				AlertDialog.Builder caption = new AlertDialog.Builder(this);
				OrderManager manager = driverState;
				OrderData orderData = manager.getOrderData(manager.currentOrder.details.orderId);
				caption.setTitle(orderData.title);
				String text = orderData.text;
				caption.setMessage((!orderData.extraText.equals("") ? text + "\r" + orderData.extraText : text)
						.replace("\r", "\n"));
				caption.setPositiveButton(Html.fromHtml("<b>" + getString(R.string.Close).toUpperCase() + "</b>"),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						removeDialog(25);
					}
				});
				caption.setNegativeButton(orderData.payButtonText.toUpperCase(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						removeDialog(25);
						showDialog(36);
					}
				});

				AlertDialog getOrder = caption.create();
				return getOrder;
			}

			case 26: {
				String[] photoActions = {"\u0421\u0434\u0435\u043b\u0430\u0442\u044c \u0444\u043e\u0442\u043e",
						"\u0423\u0434\u0430\u043b\u0438\u0442\u044c"};
				AlertDialog.Builder photoBuilder = new AlertDialog.Builder(this);
				photoBuilder.setAdapter(new ArrayAdapter<>(this, android.R.layout.select_dialog_item, photoActions),
						photoActionListener);
				return photoBuilder.create();
			}

			case 27: {

				AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);

				alertDlg.setTitle(R.string.Attention);
				alertDlg.setMessage(Html.fromHtml(driverState.currentOrder.details.status));

				alertDlg.setPositiveButton(R.string.ButtonYes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String strPacket = "";
								if (AppConfig.format.equals("xml")) {
									strPacket = "<mdv ver=\"1\" command=\"buy_end_adr\" > <orderid>"
											+ driverState.currentOrder.details.orderId + "</orderid> </mdv>";
								}
								if (AppConfig.format.equals("json")) {
									strPacket = "{ \"cmd\":\"buy_end_adr\", " + "\"orderid\":\""
											+ driverState.currentOrder.details.orderId + "\" " + "}";
								}

								sendXmlToServer(strPacket, true, true, TimeUtil2.deadlineMillis(15), false);
								removeDialog(27);
							}
						});

				alertDlg.setNegativeButton(R.string.ButtonNo,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								removeDialog(27);
							}
						});
				AlertDialog aBlok = alertDlg.create();
				return aBlok;
			}

			case 28: {
				View robotView = getLayoutInflater().inflate(R.layout.robot_4_dialog_time, null);
				dayPicker = (NumberPicker) robotView.findViewById(R.id.DayBookingTime);
				hourPicker = (NumberPicker) robotView.findViewById(R.id.HourBookingTime);
				minutePicker = (NumberPicker) robotView.findViewById(R.id.MinuteBookingTime);
				(robotTimeSeekBar = (SeekBar) robotView.findViewById(R.id.robot4_time))
						.setOnSeekBarChangeListener(robotTimeChangeListener);
				robotTimeInfo = (TextView) robotView.findViewById(R.id.robot4_inf_time);
				AlertDialog.Builder robotBuilder = new AlertDialog.Builder(this);
				robotBuilder.setView(robotView);
				robotBuilder.setNegativeButton(getString(R.string.Close).toUpperCase(), null);
				robotBuilder.setPositiveButton(getString(R.string.Apply).toUpperCase(),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							Dialog robotDialog = (Dialog) dialog;
							NumberPicker dayValuePicker = (NumberPicker) robotDialog.getWindow()
									.findViewById(R.id.DayBookingTime);
							Date bookingDate = new Date();
							Calendar.getInstance();
							int currentDay = bookingDate.getDate();
							bookingDate.setDate(dayValuePicker.getValue() + currentDay);
							bookingDate.setSeconds(0);
							NumberPicker hourValuePicker = (NumberPicker) robotDialog.getWindow()
									.findViewById(R.id.HourBookingTime);
							bookingDate.setHours(hourValuePicker.getValue());
							NumberPicker minuteValuePicker = (NumberPicker) robotDialog.getWindow()
									.findViewById(R.id.MinuteBookingTime);
							bookingDate.setMinutes(minuteValuePicker.getValue() * 5);
							String sTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(bookingDate)
									.replace(" ", "T");
							String strPacket = AppConfig.format.equals("xml")
									? "<mdv ver=\"1\" command=\"set_robot_param\" > <robot4 l=\""
									+ robotTimeSeekBar.getProgress() * 5 + "\" t=\"" + sTime + "\" /> </mdv>"
									: "";
							if (AppConfig.format.equals("json")) {
								strPacket = "{ \"cmd\":\"set_robot_param\", "
										+ "\"robot4_l\":\"" + robotTimeSeekBar.getProgress() * 5 + "\", "
										+ "\"robot4_t\":\"" + sTime + "\" "
										+ "}";
							}
							sendXmlToServer(strPacket, true, true, TimeUtil.now() + 15 * 1000, false);
						}
						removeDialog(28);
					}
				});
				return robotBuilder.create();
			}

			case 29: {
				AlertDialog.Builder ordersBuilder = new AlertDialog.Builder(this);
				try {
					View ordersView = getLayoutInflater().inflate(R.layout.dialog_main_menu,
							(ViewGroup) findViewById(R.id.main_menu_listView));
					listView = (ListView) ordersView.findViewById(R.id.main_menu_listView);
					((TextView) ordersView.findViewById(R.id.textView6)).setText(R.string.Orders);
					ordersBuilder.setView(ordersView);
					ArrayList<OrderInfo> orders = driverState.myOrders;
					HistoryAdapter ordersAdapter = new HistoryAdapter(this, orders);
					listView.setAdapter(ordersAdapter);
					listView.setOnItemClickListener(myOrdersClickListener);
					ordersBuilder.setPositiveButton(R.string.ButtonBack, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
				} catch (Exception e) {
					ErrorLogger.log(e, new StringBuilder().append("IDD_ShowMyListOrders:"), "iTaxi_");
				}
				return ordersBuilder.create();
			}

			case 23: {
				AlertDialog.Builder itemsBuilder = new AlertDialog.Builder(this);
				String[] titles = new String[dataList.size()];
				for (int i = 0; i < dataList.size(); i++) {
					titles[i] = ((OrderRecord) dataList.get(i)).title;
				}
				itemsBuilder.setCancelable(false);
				itemsBuilder.setItems(titles, menuItemListener);
				return itemsBuilder.create();
			}

			case 30: {
				View robotMenuView = getLayoutInflater().inflate(R.layout.dialog_main_menu,
						(ViewGroup) findViewById(R.id.main_menu_listView));
				listView = (ListView) robotMenuView.findViewById(R.id.main_menu_listView);
				((TextView) robotMenuView.findViewById(R.id.textView6)).setText("");
				AlertDialog.Builder robotMenuBuilder = new AlertDialog.Builder(this);
				robotMenuBuilder.setView(robotMenuView);
				eventList.clear();
				OrderRecord robotItem = new OrderRecord();
				robotItem.id = 77;
				robotItem.code = 177;
				robotItem.icon = "a6bm";
				robotItem.title = "\u0420\u043e\u0431\u043e\u0442";
				robotItem.command = 177;
				eventList.add(robotItem);
				listAdapter = new MainMenuAdapter(this, eventList);
				listView.setAdapter(listAdapter);
				robotMenuBuilder.setNeutralButton(R.string.Close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				return robotMenuBuilder.create();
			}

			case 31: {
				AlertDialog.Builder mapBuilder = new AlertDialog.Builder(this);
				mapBuilder.setTitle(R.string.ButtonMap);
				mapBuilder.setMessage(getString(R.string.route_on_map_to_adr).replace("@P1", args.getString("Stop")));
				mapBuilder.setPositiveButton(R.string.ButtonYes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						removeDialog(31);
						int mapMode = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
								.getString("UseExtMap", "8"));
						double lat = args.getDouble("lat");
						double lon = args.getDouble("long");
						Log.d("iTaxi_", "!!!! lat:" + lat + " long:" + lon);
						Uri uri = Uri.parse(String.format("geo:" + Double.toString(lat) + ","
								+ Double.toString(lon) + "?z=10"));
						if (mapMode == 0) {
							Intent intent = new Intent("android.intent.action.VIEW", uri);
							startActivity(intent);
						}
						if (mapMode == 1) {
							Intent intent = new Intent("com.shturmann.nav.action.REMOTE_CALL");
							intent.addCategory("android.intent.category.DEFAULT");
							intent.setData(Uri.parse("ipc://com.shturmann.nav/routeto?lat=" + Double.toString(lat)
									+ "&lon=" + Double.toString(lon)));
							sendBroadcast(intent);
						}
						if (mapMode == 2) {
							Intent intent = new Intent();
							intent.setAction("com.cdcom.naviapps.progorod.ROUTE");
							intent.putExtra("points", new double[]{lat, lon});
							sendBroadcast(intent);
						}
						if (mapMode == 3) {
							Intent intent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
							List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, 0);
							if (activities == null || activities.size() == 0) {
								Intent marketIntent = new Intent("android.intent.action.VIEW");
								marketIntent.setData(Uri.parse("market://details?id=ru.yandex.yandexnavi"));
								startActivity(marketIntent);
								return;
							}
							intent.setPackage("ru.yandex.yandexnavi");
							intent.putExtra("lat_to", lat);
							intent.putExtra("lon_to", lon);
							startActivity(intent);
						}
						if (mapMode == 4) {
							Intent intent = new Intent("ru.yandex.yandexmaps.action.BUILD_ROUTE_ON_MAP");
							intent.setPackage("ru.yandex.yandexmaps");
							intent.putExtra("lat_from", gpsData.latitude);
							intent.putExtra("lon_from", gpsData.longitude);
							intent.putExtra("lat_to", lat);
							intent.putExtra("lon_to", lon);
							startActivity(intent);
						}
						if (mapMode == 5) {
							try {
								Intent intent = new Intent();
								intent.setAction("android.intent.action.SEND");
								intent.setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
								intent.putExtra("android.intent.extra.TEXT", "cgcmd setroute 1 " + lat + " " + lon);
								intent.setPackage("net.probki.cityguide.taxi");
								startActivity(intent);
							} catch (Exception e) {
								ErrorLogger.log(e, new StringBuilder().append("\u041e\u0448\u0438\u0431\u043a\u0430 :"),
										"iTaxi_");
							}
						}
						if (mapMode == 6) {
							try {
								Intent intent = new Intent();
								intent.setAction("android.intent.action.SEND");
								intent.setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
								intent.putExtra("android.intent.extra.TEXT", "cgcmd setroute 1 " + lat + " " + lon);
								intent.setPackage("cityguide.probki.net");
								List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, 0);
								if (activities == null || activities.size() == 0) {
									Intent marketIntent = new Intent("android.intent.action.VIEW");
									marketIntent.setData(Uri.parse("market://details?id=cityguide.probki.net"));
									startActivity(marketIntent);
									return;
								}
								startActivity(intent);
							} catch (Exception e) {
								ErrorLogger.log(e, new StringBuilder().append("\u041e\u0448\u0438\u0431\u043a\u0430 :"),
										"iTaxi_");
							}
						}
						if (mapMode == 7) {
							try {
								Intent intent = new Intent();
								intent.setAction("android.intent.action.SEND");
								intent.setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
								intent.putExtra("android.intent.extra.TEXT", "cgcmd setroute 1 " + lat + " " + lon);
								intent.setPackage("net.probki.geonet");
								List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, 0);
								if (activities == null || activities.size() == 0) {
									Intent marketIntent = new Intent("android.intent.action.VIEW");
									marketIntent.setData(Uri.parse("market://details?id=net.probki.geonet"));
									startActivity(marketIntent);
									return;
								}
								startActivity(intent);
							} catch (Exception e) {
								ErrorLogger.log(e, new StringBuilder().append("\u041e\u0448\u0438\u0431\u043a\u0430 :"),
										"iTaxi_");
							}
						}
						if (mapMode == 8) {
							try {
								Intent intent = new Intent();
								intent.setAction("android.intent.action.SEND");
								intent.setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
								intent.putExtra("android.intent.extra.TEXT", "cgcmd setroute 1 " + lat + " " + lon);
								intent.setPackage("net.probki.bgeo");
								List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, 0);
								if (activities == null || activities.size() == 0) {
									Intent marketIntent = new Intent("android.intent.action.VIEW");
									marketIntent.setData(Uri.parse("market://details?id=net.probki.bgeo"));
									startActivity(marketIntent);
									return;
								}
								startActivity(intent);
							} catch (Exception e) {
								ErrorLogger.log(e, new StringBuilder().append("\u041e\u0448\u0438\u0431\u043a\u0430 :"),
										"iTaxi_");
							}
						}
						if (mapMode == 9) {
							try {
								if (getPackageManager().getPackageInfo("com.sygic.aura", 0) == null) {
									Intent intent = new Intent("android.intent.action.VIEW");
									intent.setData(Uri.parse("market://details?id=com.sygic.aura"));
									startActivity(intent);
									return;
								}
								String lonText = "" + lon;
								String latText = "" + lat;
								String sygicUri = "com.sygic.aura://coordinate|" + lonText + "|" + latText + "|drive";
								startActivity(new Intent("android.intent.action.VIEW", Uri.parse(sygicUri)));
								return;
							} catch (Exception e) {
								ErrorLogger.log(e, new StringBuilder().append("\u041e\u0448\u0438\u0431\u043a\u0430 :"),
										"iTaxi_");
							}
						}
						if (mapMode == 10) {
							try {
								Uri navitelUri = Uri.parse("navitelApi:navigate/to/waypoint/Home");
								Intent intent = new Intent("android.intent.action.VIEW", navitelUri);
								intent.setPackage("com.navitel");
								if (intent.resolveActivity(getPackageManager()) == null) {
									Intent marketIntent = new Intent("android.intent.action.VIEW");
									marketIntent.setData(Uri.parse("market://details?id=com.navitel"));
									startActivity(marketIntent);
									return;
								}
								String lonText = "" + lon;
								String latText = "" + lat;
								String navigationUri = "google.navigation:ll=" + latText + "," + lonText;
								startActivity(new Intent("android.intent.action.VIEW", Uri.parse(navigationUri)));
								startActivity(new Intent("android.intent.action.VIEW", Uri.parse(navigationUri))
										.setPackage("com.navitel"));
								return;
							} catch (Exception e) {
								ErrorLogger.log(e, new StringBuilder().append("\u041e\u0448\u0438\u0431\u043a\u0430 :"),
										"iTaxi_");
								return;
							}
						}
					}
				});
				mapBuilder.setNegativeButton(R.string.ButtonNo, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						removeDialog(31);
					}
				});
				return mapBuilder.create();
			}

			case 32: {
				AlertDialog.Builder stopBuilder = new AlertDialog.Builder(this);
				stopBuilder.setTitle(R.string.confirmation);
				stopBuilder.setMessage(getString(R.string.conf_to_adr).replace("@P1", args.getString("Stop")));
				stopBuilder.setPositiveButton(R.string.ButtonYes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						removeDialog(32);
						String strPacket = AppConfig.format.equals("xml")
								? "<mdv ver=\"1\" command=\"update_request\" type=\"pre_end_order\" orderid=\""
								+ args.getString("OrderID") + "\" num=\"" + args.getInt("Num") + "\" >" + "</mdv>"
								: "";
						if (AppConfig.format.equals("json")) {
							strPacket = "{ \"cmd\":\"update_request\", \"type\":\"pre_end_order\", "
									+ "\"orderid\":\"" + args.getString("OrderID") + "\", "
									+ "\"num\":\"" + args.getInt("Num") + "\" "
									+ "}";
						}
						driverState.currentOrder.details.stops.get(args.getInt("Num") - 1).confirmed = 1;
						sendXmlToServer(strPacket, true, true, TimeUtil2.deadlineMillis(15), false);
						driverState.saveState();
					}
				});
				stopBuilder.setNegativeButton(R.string.ButtonNo, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						removeDialog(32);
					}
				});
				return stopBuilder.create();
			}

			case 33: {
				View moneyView = getLayoutInflater().inflate(R.layout.add_money, null);
				final EditText moneyInput = (EditText) moneyView.findViewById(R.id.add_money);
				AlertDialog.Builder moneyBuilder = new AlertDialog.Builder(this);
				moneyBuilder.setView(moneyView);
				moneyBuilder.setMessage(null);
				moneyBuilder.setTitle(args.getString("Name"));
				moneyInput.setText("" + args.getDouble("Money"));
				moneyInput.setHint("");
				moneyBuilder.setPositiveButton(R.string.Apply, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String moneyText = moneyInput.getText().toString();
						int itemId = args.getInt("ID");
						double money = Double.parseDouble(moneyText);
						OrderInfo order = driverState.findOrder(args.getString("OrderID"));
						int index = 0;
						while (true) {
							if (index >= order.details.history.size()) {
								TariffInfo newItem = new TariffInfo();
								newItem.id = itemId;
								newItem.money = money;
								newItem.name = null;
								newItem.amount = 0.0;
								newItem.quantity = 0;
								newItem.modified = 1;
								newItem.locked = 0;
								order.details.history.add(newItem);
								break;
							}
							TariffInfo item = (TariffInfo) order.details.history.get(index);
							if (item.id == itemId) {
								item.money = money;
								break;
							}
							index++;
						}
						driverState.saveState();
						refreshOrderInfo();
						dialog.cancel();
						removeDialog(33);
						extraList.clear();
						driverState.loadEquipment(extraList, args.getString("OrderID"));
						equipAdapter.notifyDataSetChanged();
					}
				});
				moneyBuilder.setNegativeButton(R.string.ButtonNo, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						removeDialog(33);
					}
				});
				return moneyBuilder.create();
			}

			case 34: {
				View soundView = getLayoutInflater().inflate(R.layout.dialog_play_sound,
						(ViewGroup) findViewById(R.id.imageView_play_sound));
				ImageView soundImage = (ImageView) soundView.findViewById(R.id.imageView_play_sound);
				(soundProgressBar = (ProgressBar) soundView.findViewById(R.id.play_sound_ProgressBar))
						.setMax(args.getInt("Param"));
				soundView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				AlertDialog.Builder PlayAlert = new AlertDialog.Builder(this);
				PlayAlert.setView(soundView);
				PlayAlert.setCancelable(false);
				PlayAlert.setTitle(captionText);
				PlayAlert.setNegativeButton(R.string.Close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							settingsItem.player.stop();
							settingsItem = null;
						} catch (Exception e) {
						}
						dialog.cancel();
						removeDialog(34);
					}
				});
				return PlayAlert.create();
			}

			case 35: {
				Log.d("iTaxi_", "Start Dialod CONFOrderN1");
				progressDialog2 = new ProgressDialog(this);
				progressDialog2.setCancelable(false);
				progressDialog2.setTitle(R.string.confirmation);
				progressDialog2.setMessage(args.getString("TxtMsg"));
				progressDialog2.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog2.setMax(args.getInt("WaitTime"));
				progressDialog2.setButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						confirmOrderHandler.removeMessages(0);
						progressDialog2.dismiss();
						dialog.cancel();
						removeDialog(35);
						String strPacket = AppConfig.format.equals("xml")
								? "<mdv ver=\"1\" command=\"conf_order\" > <type_set>driver</type_set> <order>"
								+ args.getString("ID") + "</order> </mdv>"
								: "";
						if (AppConfig.format.equals("json")) {
							strPacket = "{ \"cmd\":\"conf_order\", \"type_set\":\"driver\", "
									+ "\"order\":\"" + args.getString("ID") + "\" "
									+ "}";
						}
						sendXmlToServer(strPacket, true, true, Clock.getInstance().deadlineMillis(args.getInt("WaitTime")), false);
					}
				});
				progressDialog2.setIndeterminate(true);
				progressDialog2.show();
				(confirmOrderHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						progressDialog2.setIndeterminate(false);
						if (progressDialog2.getProgress() < progressDialog2.getMax()) {
							progressDialog2.incrementProgressBy(1);
							progressDialog2.incrementSecondaryProgressBy(1);
							sendEmptyMessageDelayed(0, 1000);
						} else {
							// время на подтверждение истекло
							String strPacket = AppConfig.format.equals("xml")
									? "<mdv ver=\"1\" command=\"conf_order\" > <type_set>time_out</type_set> <order>"
									+ args.getString("ID") + "</order> </mdv>"
									: "";
							if (AppConfig.format.equals("json")) {
								strPacket = "{ \"cmd\":\"conf_order\", \"type_set\":\"time_out\", "
										+ "\"order\":\"" + args.getString("ID") + "\" "
										+ "}";
							}
							sendXmlToServer(strPacket, true, true, Clock.getInstance().deadlineMillis(args.getInt("WaitTime")), false);
							progressDialog2.dismiss();
						}
					}
				}).sendEmptyMessageDelayed(0, 1000);
				return progressDialog2;
			}

			case 36: {
				AlertDialog.Builder payBuilder = new AlertDialog.Builder(this);
				payBuilder.setTitle(R.string.TypePay);
				cachedItems.clear();
				OrderManager manager = driverState;
				manager.loadPayTypes(cachedItems, manager.currentOrder.details.orderId);
				String[] payNames = new String[cachedItems.size()];
				int checkedItem = 0;
				for (int i = 0; i < cachedItems.size(); i++) {
					payNames[i] = ((ServiceItem) cachedItems.get(i)).name;
					if (((ServiceItem) cachedItems.get(i)).isDefault == 1) {
						checkedItem = i;
					}
				}
				payBuilder.setSingleChoiceItems(payNames, checkedItem, payTypeListener);
				payBuilder.setPositiveButton(R.string.ButtonYes, payTypeListener);
				payBuilder.setNegativeButton(R.string.ButtonBack, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						removeDialog(36);
					}
				});
				return payBuilder.create();
			}

			case 40: {
				View orgView = getLayoutInflater().inflate(R.layout.dialog_main_menu,
						(ViewGroup) findViewById(R.id.main_menu_listView));
				listView = (ListView) orgView.findViewById(R.id.main_menu_listView);
				AlertDialog.Builder orgBuilder = new AlertDialog.Builder(this);
				((TextView) orgView.findViewById(R.id.textView6)).setText(R.string.ChangeOrganizationConnect);
				orgBuilder.setView(orgView);
				listItems.clear();
				OrderDatabase database = dbHelper;
				if (database != null) {
					database.loadOrganizations(listItems);
				}
				MainMenuAdapter2 orgAdapter = new MainMenuAdapter2(this, listItems);
				listView.setAdapter(orgAdapter);
				listView.setOnItemClickListener(organizationClickListener);
				orgBuilder.setNeutralButton(R.string.AddOrganization, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						showDialog(18);
					}
				});
				orgBuilder.setPositiveButton(R.string.Close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				return orgBuilder.create();
			}

			case 41: {
				Log.d("iTaxi_", "Start Dialod MessageInPointOrder");
				progressDialog2 = new ProgressDialog(this);
				progressDialog2.setTitle(R.string.confirmation);
				progressDialog2.setMessage(args.getString("TxtMsg"));
				progressDialog2.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog2.setMax(args.getInt("WaitTime"));
				progressDialog2.setProgress(0);
				driverState.notifyUser();
				progressDialog2.setButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						removeDialog(41);
						String strPacket = AppConfig.format.equals("xml")
								? "<mdv ver=\"1\" command=\"update_request\" type=\"pre_end_order\" orderid=\""
								+ args.getString("OrderID") + "\" num=\"" + args.getInt("Num") + "\" >" + "</mdv>"
								: "";
						if (AppConfig.format.equals("json")) {
							strPacket = "{ \"cmd\":\"update_request\", \"type\":\"pre_end_order\", "
									+ "\"orderid\":\"" + args.getString("OrderID") + "\", "
									+ "\"num\":\"" + args.getInt("Num") + "\" "
									+ "}";
						}
						sendXmlToServer(strPacket, true, true, TimeUtil2.deadlineMillis(15), false);
						driverState.currentOrder.details.stops.get(args.getInt("Num") - 1).confirmed = 1;
						driverState.saveState();
					}
				});
				progressDialog2.setIndeterminate(true);
				progressDialog2.show();
				Handler progressBarbarHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						progressDialog2.setIndeterminate(false);
						if (progressDialog2.getProgress() < progressDialog2.getMax()) {
							progressDialog2.incrementProgressBy(1);
							progressDialog2.incrementSecondaryProgressBy(1);
							sendEmptyMessageDelayed(0, 1000);
						} else {
							progressDialog2.dismiss();
						}
					}
				};
				progressBarbarHandler.sendEmptyMessageDelayed(0, 2000);
				return progressDialog2;
			}

			case 42: {
				View feedbackView = getLayoutInflater().inflate(R.layout.dialog_send_feedback, null);
				final EditText feedbackInput = (EditText) feedbackView.findViewById(R.id.FeedBackText);
				AlertDialog.Builder feedbackBuilder = new AlertDialog.Builder(this);
				feedbackBuilder.setView(feedbackView);
				feedbackBuilder.setTitle(getResources().getString(R.string.FeedBackText_caption)
						.replace("@P1", args.getString("numzakaz", "0")));
				feedbackBuilder.setPositiveButton(R.string.SendFeedBack, new DialogInterface.OnClickListener() {
					@Override
					@SuppressLint("NewApi")
					public void onClick(DialogInterface dialog, int which) {
						String feedbackText = feedbackInput.getText().toString();
						Bundle bundle = args;
						String orderUuid = "0";
						if (bundle != null) {
							orderUuid = bundle.getString("order_uuid", "0");
						}
						String strPacket = AppConfig.format.equals("xml")
								? "<mdv ver=\"1\" command=\"send_feedback_order\" order_uuid=\"" + orderUuid + "\" >"
								+ feedbackText + "</mdv>"
								: "";
						if (AppConfig.format.equals("json")) {
							strPacket = "{ \"cmd\":\"send_feedback_order\", "
									+ "\"order_uuid\":\"" + orderUuid + "\", "
									+ "\"msg\":\"" + feedbackText + "\" "
									+ "}";
						}
						sendXmlToServer(strPacket, true, true, TimeUtil2.deadlineMillis(15), false);
						removeDialog(42);
					}
				});
				feedbackBuilder.setNegativeButton(R.string.ButtonNo, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						removeDialog(42);
					}
				});
				return feedbackBuilder.create();
			}

			case 43: {
				ProgressDialog currentPrintDialog = printDialog;
				if (currentPrintDialog != null) {
					currentPrintDialog.dismiss();
					printDialog = null;
				}
				View checkView = getLayoutInflater().inflate(R.layout.form_show_check,
						(ViewGroup) findViewById(R.id.list_check));
				RecyclerView checkList = (RecyclerView) checkView.findViewById(R.id.list_check);
				checkList.setLayoutManager(new LinearLayoutManager(this));
				AlertDialog.Builder checkBuilder = new AlertDialog.Builder(this);
				checkBuilder.setView(checkView);
				checkList.setAdapter(new CheckItemAdapter(checkItems, this));
				checkBuilder.setNegativeButton(R.string.Close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				checkDialog = checkBuilder.create();
				checkShowTime = args.getInt("show_time", 1);
				if (checkDialogHandler == null) {
					// закрывает чек по истечении времени показа
					checkDialogHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							AlertDialog shownDialog = checkDialog;
							if (shownDialog != null && checkShowTime == 0) {
								shownDialog.dismiss();
								checkDialog = null;
							}
							if (--checkShowTime < 0) {
								checkShowTime = 0;
							}
							sendEmptyMessageDelayed(0, 1000);
						}
					};
				}
				checkDialogHandler.removeMessages(0);
				checkDialogHandler.sendEmptyMessageDelayed(0, 1000);
				return checkDialog;
			}

			case 44: {
				(printDialog = new ProgressDialog(this)).setMessage(getResources().getString(R.string.txt_print_check));
				printDialog.setCancelable(true);
				printShowTime = args.getInt("show_time", 1);
				if (printDialogHandler == null) {
					// закрывает окно печати по истечении времени показа
					printDialogHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							ProgressDialog shownDialog = printDialog;
							if (shownDialog != null && printShowTime == 0) {
								shownDialog.dismiss();
								printDialog = null;
							}
							if (--printShowTime < 0) {
								printShowTime = 0;
							}
							sendEmptyMessageDelayed(0, 1000);
						}
					};
				}
				printDialogHandler.removeMessages(0);
				printDialogHandler.sendEmptyMessageDelayed(0, 1000);
				return printDialog;
			}

			case 45: {
				View dispMsgView = getLayoutInflater().inflate(R.layout.dialog_send_feedback, null);
				final EditText dispMsgInput = (EditText) dispMsgView.findViewById(R.id.FeedBackText);
				AlertDialog.Builder dispMsgBuilder = new AlertDialog.Builder(this);
				dispMsgBuilder.setView(dispMsgView);
				dispMsgBuilder.setTitle(getResources().getString(R.string.DispMsgOrderText_caption)
						.replace("@P1", args.getString("numzakaz", "0")));
				dispMsgBuilder.setPositiveButton(R.string.SendFeedBack, new DialogInterface.OnClickListener() {
					@Override
					@SuppressLint("NewApi")
					public void onClick(DialogInterface dialog, int which) {
						String msgText = dispMsgInput.getText().toString();
						Bundle bundle = args;
						String orderUuid = "0";
						if (bundle != null) {
							orderUuid = bundle.getString("order_uuid", "0");
						}
						String strPacket = AppConfig.format.equals("xml")
								? "<mdv ver=\"1\" command=\"send_txt_msg_order_disp\" order_uuid=\"" + orderUuid + "\" >"
								+ msgText + "</mdv>"
								: "";
						if (AppConfig.format.equals("json")) {
							strPacket = "{ \"cmd\":\"send_txt_msg_order_disp\", "
									+ "\"order_uuid\":\"" + orderUuid + "\", "
									+ "\"msg\":\"" + msgText + "\" "
									+ "}";
						}
						sendXmlToServer(strPacket, true, true, TimeUtil2.deadlineMillis(15), false);
						removeDialog(45);
					}
				});
				dispMsgBuilder.setNegativeButton(R.string.ButtonNo, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						removeDialog(45);
					}
				});
				return dispMsgBuilder.create();
			}

			case 46: {
				View offerView = getLayoutInflater().inflate(R.layout.offer_an_order, null);
				AlertDialog.Builder offerBuilder = new AlertDialog.Builder(this);
				offerBuilder.setView(offerView);
				offerBuilder.setTitle(R.string.offer_title);
				offerBuilder.setCancelable(false);
				offerBuilder.setPositiveButton(R.string.offer_get, new DialogInterface.OnClickListener() {
					@Override
					@SuppressLint("NewApi")
					public void onClick(DialogInterface dialog, int which) {
						String strPacket = AppConfig.format.equals("xml")
								? "<mdv ver=\"1\" command=\"confirm_offer_order\" res=\"get\" order_uuid=\""
								+ args.getString("OrderID") + "\" money_offer=\""
								+ args.getString("money_offer") + "\" />"
								: "";
						sendXmlToServer(strPacket, true, true, TimeUtil2.deadlineMillis(15), false);
						dialog.cancel();
						removeDialog(46);
					}
				});
				offerBuilder.setNeutralButton(R.string.offer_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String strPacket = AppConfig.format.equals("xml")
								? "<mdv ver=\"1\" command=\"confirm_offer_order\" res=\"cancel\" order_uuid=\""
								+ args.getString("OrderID") + "\" money_offer=\""
								+ args.getString("money_offer") + "\" />"
								: "";
						sendXmlToServer(strPacket, true, true, TimeUtil2.deadlineMillis(15), false);
						dialog.cancel();
						removeDialog(46);
					}
				});
				try {
					long pickupTime = args.getLong("TimePodachi");
					int pickupDay = new Date(pickupTime).getDay();
					long currentTime = System.currentTimeMillis();
					// сравнение даты подачи с сегодняшней (результат не используется)
					compareDate: {
						if (pickupDay == new Date(currentTime).getDay()) {
							int pickupMonth = new Date(args.getLong("TimePodachi")).getMonth();
							if (pickupMonth == new Date(System.currentTimeMillis()).getMonth()) {
								break compareDate;
							}
						}
						new Date(args.getLong("TimePodachi")).getMonth();
						new Date(System.currentTimeMillis()).getMonth();
					}
					String timeText;
					if (args.getInt("NearestTime") == 1) {
						long timePodachi = args.getLong("TimePodachi ");
						long now = System.currentTimeMillis();
						timeText = new DurationFormatter().format(timePodachi - now) + "(C)";
						if (carStore.timeDisplayMode == 1) {
							SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
							timeText = format.format(new java.sql.Date(args.getLong("TimePodachi "))) + "(C)";
						}
					} else {
						timeText = "";
					}
					if (args.getInt("NearestTime") == 0) {
						long timePodachi = args.getLong("TimePodachi ");
						long now = System.currentTimeMillis();
						timeText = new DurationFormatter().format(timePodachi - now);
						if (carStore.timeDisplayMode == 1) {
							SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
							timeText = format.format(new java.sql.Date(args.getLong("TimePodachi ")));
						}
					}
					if (args.getInt("NearestTime") == 2) {
						timeText = getResources().getString(R.string.urgent);
					}
					((TextView) offerView.findViewById(R.id.short_info_param2)).setText(args.getString("short_info_param1"));
					((TextView) offerView.findViewById(R.id.add_dop_comment1)).setText(args.getString("add_dop_comment1"));
					((TextView) offerView.findViewById(R.id.add_dop_comment2)).setText(args.getString("add_dop_comment2"));
					if (args.getString("add_dop_comment2_1").equals("")) {
						((TextView) offerView.findViewById(R.id.add_dop_comment2_1))
								.setLayoutParams(new LinearLayout.LayoutParams(-1, 0));
					} else {
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
						params.setMargins(3, 3, 3, 3);
						((TextView) offerView.findViewById(R.id.add_dop_comment2_1)).setLayoutParams(params);
						((TextView) offerView.findViewById(R.id.add_dop_comment2_1)).setPadding(3, 3, 3, 3);
						((TextView) offerView.findViewById(R.id.add_dop_comment2_1))
								.setText(args.getString("add_dop_comment2_1"));
					}
					if (args.getString("add_dop_comment2_2").equals("")) {
						((TextView) offerView.findViewById(R.id.add_dop_comment2_2))
								.setLayoutParams(new LinearLayout.LayoutParams(-1, 0));
					} else {
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
						params.setMargins(3, 3, 3, 3);
						((TextView) offerView.findViewById(R.id.add_dop_comment2_2)).setLayoutParams(params);
						((TextView) offerView.findViewById(R.id.add_dop_comment2_2)).setPadding(3, 3, 3, 3);
						((TextView) offerView.findViewById(R.id.add_dop_comment2_2))
								.setText(args.getString("add_dop_comment2_2"));
					}
					((TextView) offerView.findViewById(R.id.end_order)).setText(args.getString("end_order"));
					((TextView) offerView.findViewById(R.id.short_info_param1)).setText(timeText);
					if (args.getInt("NearestTime") == 1) {
						((TextView) offerView.findViewById(R.id.short_info_param1))
								.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_lock_idle_alarm, 0, 0, 0);
					} else {
						((TextView) offerView.findViewById(R.id.short_info_param1))
								.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}
					((TextView) offerView.findViewById(R.id.text_street_info)).setText(args.getString("InfoOrder"));
					((TextView) offerView.findViewById(R.id.text_comment_info)).setText(args.getString("Comment"));
					((TextView) offerView.findViewById(R.id.money_offer)).setText(args.getString("money_offer"));
					if (args.getInt("multi_addr") == 0) {
						((TextView) offerView.findViewById(R.id.image_stop2)).setText("B");
					} else {
						((TextView) offerView.findViewById(R.id.image_stop2)).setText("" + args.getInt("multi_addr"));
					}
					((TextView) offerView.findViewById(R.id.offer_info)).setText(R.string.offer_info);
				} catch (Exception e) {
					Log.e("iTaxi_", e.getMessage());
				}
				AlertDialog offerDialog = offerBuilder.create();
				offerDialog.show();
				offerDialog.getButton(DialogInterface.BUTTON_POSITIVE)
						.setTextColor(getResources().getColor(R.color.offer_get_bkg));
				offerDialog.getButton(DialogInterface.BUTTON_NEUTRAL)
						.setTextColor(getResources().getColor(R.color.offer_cancel_bkg));
				return offerDialog;
			}

			case 47: {
				View newsView = getLayoutInflater().inflate(R.layout.news_item, null);
				AlertDialog.Builder newsBuilder = new AlertDialog.Builder(this);
				newsBuilder.setView(newsView);
				((TextView) newsView.findViewById(R.id.new_label)).setText(Html.fromHtml(args.getString("Title")));
				((TextView) newsView.findViewById(R.id.new_txt)).setText(Html.fromHtml(args.getString("Message")));
				((TextView) newsView.findViewById(R.id.new_txt)).setMovementMethod(LinkMovementMethod.getInstance());
				message = args.getString("ID");
				newsBuilder.setCancelable(false);
				newsBuilder.setPositiveButton(getString(R.string.not_show_new).toUpperCase(),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						dialog.dismiss();
						try {
							Log.d("iTaxi_", "NewsID:" + MainActivity.this.message);
							dispatchManager.markNewsRead(MainActivity.this.message);
							String strPacket = AppConfig.format.equals("xml")
									? "<mdv ver=\"1\" command=\"confirm_read_news\" uuid=\"" + MainActivity.this.message + "\" />"
									: "";
							sendXmlToServer(strPacket, true, true, new TimeoutCalculator().calculate(60), false);
							Message msg = new Message();
							msg.arg1 = 200;
							returnMessenger.send(msg);
						} catch (Exception e) {
						}
					}
				});
				return newsBuilder.create();
			}
			} // switch по номеру диалога
		return null;
	}

}
