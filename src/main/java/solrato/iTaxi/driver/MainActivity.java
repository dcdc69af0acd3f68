package solrato.iTaxi.driver;
import android.util.Base64;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.SettingsApi;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import app.lifecycle.ByteCodec;
import app.taxi.AccountInfo;
import app.taxi.ActivityWatchdogTask;
import app.taxi.AddressPoint;
import app.taxi.ApiRequestTask;
import app.taxi.AppConfig;
import app.taxi.BlankView;
import app.taxi.CabinetFragment;
import app.taxi.CheckItemAdapter;
import app.taxi.DbLogger;
import app.taxi.DocumentInfo;
import app.taxi.DriverRegistrationTask;
import app.taxi.EmptyStub;
import app.taxi.EquipmentAdapter;
import app.taxi.ExceptionLogger;
import app.taxi.GeoPoint;
import app.taxi.HandMoneyOptions;
import app.taxi.HistoryAdapter;
import app.taxi.ItemGroup;
import app.taxi.KeyValue;
import app.taxi.LabelEntry;
import app.taxi.LabelInfo;
import app.taxi.LocaleContextWrapper;
import app.taxi.MainMenuAdapter;
import app.taxi.OrgSwitchAdapter;
import app.taxi.ManagementConfig;
import app.taxi.MenuNode;
import app.taxi.MessageHistoryFragment;
import app.taxi.OrderData;
import app.taxi.OrderDetails;
import app.taxi.OrderDatabase;
import app.taxi.OrderInfo;
import app.taxi.OrderListFragment;
import app.taxi.OrderPoint;
import app.taxi.OrderRecord;
import app.taxi.PaymentItem;
import app.taxi.PhotoControlFragment;
import app.taxi.RobotConfigFragment;
import app.taxi.RouteInfo;
import app.taxi.ServiceItem;
import app.taxi.SoundPlayTask;
import app.taxi.StatusHolder;
import app.taxi.StatusInfo;
import app.taxi.StringHolder;
import app.taxi.StringRecord;
import app.taxi.TariffAdapter;
import app.taxi.TariffData;
import app.taxi.TariffInfo;
import app.taxi.TimeUtil;
import app.taxi.TimeoutCalculator;
import app.taxi.TripInfo;
import app.taxi.UpdateChecker;
import app.taxi.VersionInfo;
import app.taxi.XmlParamReader;
import app.taxi.ZonesFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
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
import java.util.TimeZone;
import java.util.Timer;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import solrato.iTaxi.R;

/**
 * The activity is its own listener for Google API client connection results and for the callbacks
 * of OnMapReadyCallback.
 *
 * Main driver screen. It reacts to server replies, timer ticks, dialog clicks and preference
 * changes. The handlers below are created without a Looper, so they bind to the thread that builds
 * the activity (the main thread). That lets the worker thread post to them and have the UI touched
 * safely.
 *
 * Main driver screen. It receives server replies, keeps the order and shift state in OrderManager,
 * and reacts to Google API connection events.
 *
 * Main driver screen. It hosts the menu fragments, builds order list and photo requests for the
 * server, and dispatches results from started activities by request code.
 *
 * Main driver screen: binds to SolratoService, sends packets and messages to it, stores preferences,
 * loads tariffs and refreshes the open fragments.
 */
public class MainActivity extends AppCompatActivity
        implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {


    /**
     * Static, so one value is shared by every instance of this activity and outlives any single
     * one.
     */
    public static Boolean DEFAULT_FLAG = Boolean.FALSE;
    public LocationRequest locationRequest;
    public ServiceConnection serviceConnection;
    public EmptyStub session;
    public Context context;
    public String message = "";
    public ProgressDialog progressDialog = null;
    public AlertDialog alertDialog2 = null;
    public int counter = 0;
    /**
     * Starts as the string "0" rather than null, so it can be compared before any status arrives.
     */
    public String lastStatus = "0";
    public String lastOrderId = "0";
    /**
     * Built during field initialization, before the constructor body and onCreate run, so at this
     * point the activity passed in is only a reference.
     */
    public ByteCodec byteCodec = new ByteCodec(this, Base64.URL_SAFE | Base64.NO_PADDING);
    public OrderManager driverState = null;
    public ManagementConfig carStore = null;
    public OrderDatabase dbHelper = null;
    public UpdateChecker dataSource = null;
    public ArrayList<Object> pendingItems = new ArrayList<>();
    public ArrayList<Object> cachedItems = new ArrayList<>();
    public ArrayList<DocumentInfo> checkItems = new ArrayList<>();
    public Messenger serviceMessenger = null;
    /**
     * Final, so the service always replies through this same messenger for the life of the
     * instance.
     */
    public final Messenger replyMessenger = new Messenger(new IncomingHandler());
    public ArrayList<Object> eventList = new ArrayList<>();
    public ArrayList<Object> extraList = new ArrayList<>();
    public TripInfo gpsData = new TripInfo();
    public int selectedIndex = 0;
    public Boolean enabled = Boolean.TRUE;
    public MainMenuAdapter listAdapter = null;
    public EquipmentAdapter equipAdapter = null;
    public ArrayList<Object> menuItems = new ArrayList<>();
    public ArrayList<Object> alertItems = new ArrayList<>();
    public ArrayList<ItemGroup> listItems = new ArrayList<>();
    /**
     * Also built during field initialization, before onCreate, with the same not-yet-started
     * activity.
     */
    public OrderDatabase dispatchManager = new OrderDatabase(this);
    public long lastUpdateTime = 0L;
    public View topPanel = null;
    public View secondaryView = null;
    public TMainClassApp appInstance = null;
    public long lastUpdateTime2 = 0L;
    public int clickCount = 0;
    public int driverStatus = -1;
    public Boolean pendingFlag = false;
    /**
     * Only arg1 == 3 carries an API reply, in the "MessageText" bundle key. Empty text is dropped.
     * Text containing "<mdv" goes to the XML path and anything else to handleServerResponse. A
     * missing key makes equals throw, and that exception is logged and the message dropped.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {

                Bundle bun = msg.getData();
                if (msg.arg1 == 3) {

                    String str_ext = bun.getString("MessageText");
                    if (str_ext.equals("")) {
                        return;
                    } else {
                        Log.d("iTaxi_", "GetAPIResponce=> " + str_ext);
                        if (str_ext.indexOf("<mdv") != -1) {
                            runXml(str_ext);
                        } else
                            handleServerResponse(str_ext);
                    }
                }
            } catch (Exception e) {
                Log.e("iTaxi_", "Api Response Err:" + e.getMessage());

            }
        }
    };

    /**
     * The arg1 checks are separate ifs, not a chain, but a message has one arg1, so at most one
     * branch runs. Every message first raises selectedIndex by one, up to 120. Some branches lower
     * it again, so for them the net change is zero while the value is below 120.
     */
    public Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            try {

                if (selectedIndex < 120)
                    selectedIndex++;

                if (msg.arg1 == 3) {                    //выводит значок на верху
                    final int status = msg.arg2;
                    setNetStatus(status);
                }
                if (msg.arg1 == 6) {
                    final int time = msg.arg2;
                    counter = time;
                    refreshScreen(false);
                }


                if (msg.arg1 == 7) {

                    Bundle b2 = new Bundle();
                    EmptyStub scr = (EmptyStub) (msg.obj);

                    b2.putString("Label", "");
                    b2.putInt("ID", 0);
                    b2.putInt("Command", 0);

                    showDialog(1, b2);

                }
                // Builds a command packet and queues it as type 54, expecting a reply and
                // resending. The last timing argument is an absolute time 15 s ahead (now + 15000
                // ms), not a duration.
                if (msg.arg1 == 8) {            //отправка служебного пакета на сервер

                    int command = msg.arg2;
                    byte[] buffer = byteCodec.intToBytes(command);

                    int lenbuffer = buffer.length;
                    Boolean NeedResponce = true;
                    Boolean Robust = true;
                    long ResendInterval = 15 * 1000 + System.currentTimeMillis();
                    sendPacketToServer(54, buffer, lenbuffer, NeedResponce, Robust, ResendInterval, false);

                }
                if (msg.arg1 == 9) {
                    Bundle b3 = new Bundle();
                    EmptyStub scr = (EmptyStub) (msg.obj);

                    b3.putString("Label", "");
                    b3.putInt("ID", 0);
                    b3.putInt("Command", 0);

                    showDialog(3, b3);

                }
                if (msg.arg1 == 10) {

                    Bundle b3 = new Bundle();
                    EmptyStub scr = (EmptyStub) (msg.obj);

                    b3.putString("Label", "");
                    b3.putInt("ID", 0);
                    b3.putInt("Command", 0);

                    showDialog(4, b3);

                }
                if (msg.arg1 == 11) {

                    Bundle b4 = new Bundle();
                    EmptyStub scr = (EmptyStub) (msg.obj);

                    b4.putString("Label", "");
                    b4.putInt("ID", 0);
                    b4.putInt("Command", 0);

                    showDialog(5, b4);

                }
                if (msg.arg1 == 12) {
                    apiMode = AppConfig.version;
                    MainActivity.pollListsForRefresh(MainActivity.this);         //фоновое обновление
                    MainActivity.sendCurrentOrderCount(MainActivity.this);
                }
                // The increment at the top has already run, so this tests the value the counter
                // had before the message. For example, 110 becomes 111 and then 110, which is
                // above 102, so the icon updates.
                if (msg.arg1 == 14) {
                    if (--selectedIndex > 102) {
                        MainActivity.setUpdateStatusIcon(MainActivity.this, msg.arg2);
                    }
                }
                if (msg.arg1 == 15) {
                    selectedIndex--;

                }

                if (msg.arg1 == 16) {
                    selectedIndex--;
                    worker.start();
                }
                if (msg.arg1 == 17) {
                    selectedIndex--;
                    TextView myText = (TextView) findViewById(R.id.text_comment_info);
                    if (myText != null) {
                    	synchronized(this)
                    	{
                    	}
                    }
                }
                if (msg.arg1 == 18) {
                    return;
                }
                if (msg.arg1 == 22) {
                    refreshFragments();
                    return;
                }

                // Dialog 19 is removed before dialog 20 opens, so the result replaces the waiting
                // dialog instead of stacking on it.
                if (msg.arg1 == 24) {         //результат потока активации приложения
                    Log.d("iTaxi_", "Собщения от потока активации приложения");
                    removeDialog(19);
                    Bundle b3 = new Bundle();
                    b3.putInt("Result", msg.arg2);
                    b3.putString("MessageText", msg.getData().getString("MessageText"));
                    showDialog(20, b3);
                }
                if (msg.arg1 == 25) {

                    Log.d("iTaxi_", "Открыте окна с вводом PIN кода");
                    showDialog(18);
                    return;
                }
                if (msg.arg1 == 26) {
                    carStore.getButtonsForGroup(0, menuItems);
                    listAdapter.notifyDataSetChanged();
                    Bundle b3 = new Bundle();
                    b3.putInt("Screen", 0);
                    showDialog(21, b3);
                    return;
                }
                // Redraw tick from the worker.
                if (msg.arg1 == 1) {          //перерисовать экран

                    // The counter only climbs, by one per message and capped at 120. With five
                    // redraws and one background tick per second, it reaches 101 after roughly 17
                    // s, so this refresh runs once per climb.
                    if (selectedIndex == 101) {
                        iButtonN1 myButton = (iButtonN1) findViewById(R.id.RigthButton);
                        refreshFragments();
                        enabled.booleanValue();
                    }

                    refreshScreen(false);

                }

            } catch (Exception e) {
            }
        }
    };


    /**
     * Ticker thread. After a 2 s start delay it posts a redraw every 200 ms, a background update
     * (arg1 12) at most once per second, and arg1 19 about every 300000 ms (5 min). Interrupting
     * it ends the loop. If the interrupt lands during sleep, it is logged instead.
     */
    public Thread worker = new Thread() {
        @Override
        public void run() {
            try {
                Thread.sleep(2000);
                long last = System.currentTimeMillis();
                // The five-minute clock starts from the TimeoutCalculator value, not from now, and
                // that sets when the first arg1 19 goes out.
                long lastfri = new TimeoutCalculator().timeoutAfter(-290);
                while (!Thread.interrupted()) {

                    Thread.sleep(200);
                    Message msg = timerHandler.obtainMessage(1, 1, 1);
                    timerHandler.sendMessage(msg);

                    // раз в секунду - фоновое обновление
                    if ((System.currentTimeMillis() - last) > 1000) {
                        Message msg1 = timerHandler.obtainMessage(1, 12, 12);
                        timerHandler.sendMessage(msg1);
                        last = System.currentTimeMillis();
                    }
                    // раз в 5 минут
                    if ((System.currentTimeMillis() - lastfri) > 300000) {
                        Message msg1 = timerHandler.obtainMessage(1, 19, 19);
                        timerHandler.sendMessage(msg1);
                        lastfri = System.currentTimeMillis();
                    }

                }
            } catch (InterruptedException e) {
                Log.e("iTaxi_", "Ошибка :" + e.getMessage());
            }
        }
    };
    public AlertDialog checkDialog;
    public Handler checkDialogHandler;
    public int checkShowTime = 0;
    public ProgressDialog printDialog;
    public Handler printDialogHandler;
    public int printShowTime = 0;

    /**
     * Pay-type choice for the current order. A checked position of -1 means nothing was picked,
     * and then nothing is sent.
     */
    public DialogInterface.OnClickListener payTypeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            AlertDialog m = (AlertDialog) dialog;
            ListView mymain = m.getListView();

            if (which == DialogInterface.BUTTON_POSITIVE) {
                int position = mymain.getCheckedItemPosition();
                if (position != -1) {
                    // Positions index cachedItems, so the list shown must be built from it in the
                    // same order.
                    ServiceItem payType = (ServiceItem) cachedItems.get(position);

                    // The local order state is updated before the request is sent, so the screen
                    // shows the new type even if the send later fails.
                    driverState.setOrderState(driverState.currentOrder.details.orderId, payType.serviceId);

                    String xmlDoc = "";
                    // The XML form also sends fromcalc="0", which the JSON form omits. If
                    // format is neither value, an empty string is passed on.
                    if (AppConfig.format.equals("xml")) {
                        xmlDoc = "<mdv ver=\"1\" command=\"update_request\" type=\"type_pay\" orderid=\""
                                + driverState.currentOrder.details.orderId + "\" tp=\"" + payType.serviceId
                                + "\" fromcalc=\"" + 0 + "\" >" + "</mdv>";
                    }
                    if (AppConfig.format.equals("json")) {
                        xmlDoc = "{ \"cmd\":\"update_request\", \"type\":\"type_pay\", " +
                                "\"orderid\":\"" + driverState.currentOrder.details.orderId + "\", " +
                                "\"tp\":\"" + payType.serviceId + "\" " +
                                "}";
                    }

                    sendXmlToServer(xmlDoc, true, true, TimeUtil.deadlineMillis(15), false);

                }

            } else
                Log.d("iTaxi_", "which = " + which);
        }
    };
    public Handler confirmOrderHandler;

    /**
     * Works like a radio choice: every group's count is reset to 0 and the picked one set to 1.
     * Then the organization is activated by name, a reconnect is started and dialog 40 closes. If
     * any step throws, the dialog stays open.
     */
    public AdapterView.OnItemClickListener organizationClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            try {
                for (int i = 0; i < listItems.size(); i++)
                    listItems.get(i).count = 0;
                ItemGroup item = listItems.get(position);
                item.count = 1;

                dbHelper.activateOrganization(item.groupName);
                sendReconnect();
                removeDialog(40);
            } catch (Exception ex) {
            }
        }

    };

    /**
     * Position indexes driverState.orders, so the dialog rows must follow that list's order.
     */
    public AdapterView.OnItemClickListener myOrdersClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            try {
                OrderInfo orderInfo = driverState.orders.get(position);
                // найденный таймер заказа переносим в конец списка
                for (int ii = 0; ii < driverState.timers.size(); ii++) {
                    VersionInfo tc = (VersionInfo) driverState.timers.get(ii);
                    if (tc.code == 1 && tc.text.equals(orderInfo.details.orderId)) {


                        // This is a swap, not a move. The matched timer takes the last slot and
                        // the former last timer takes its old slot. Only the first timer with kind
                        // 1 and a matching order id is moved.
                        if (ii < driverState.timers.size()) {
                            VersionInfo ti = (VersionInfo) driverState.timers.get(driverState.timers.size() - 1);
                            driverState.timers.set((driverState.timers.size() - 1), driverState.timers.get(ii));
                            driverState.timers.set(ii, ti);
                        }

                        break;
                    }
                }

                // Counter reset so the screen redraws at once for the newly chosen order.
                counter = 0;
                refreshScreen(false);
                removeDialog(29);
            } catch (Exception ex) {
            }

        }
    };
    public NumberPicker dayPicker;
    public NumberPicker hourPicker;
    public NumberPicker minutePicker;
    public SeekBar robotTimeSeekBar;
    public TextView robotTimeInfo;

    public DialogInterface.OnClickListener photoActionListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Closed first so the camera or a permission prompt is not covered by it.
            dialog.cancel();
            if (which == 0) {
                MainActivity MyActivity = MainActivity.this;


                boolean exit = true;
                // Capture runs only when both checks return PERMISSION_GRANTED. Otherwise code 123
                // is passed with both permissions, and this click takes no photo.
                if ((ContextCompat.checkSelfPermission(MyActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(MyActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions(MyActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 123);
                    exit = false;
                }


                if (exit) {
                    File photoFile = null;
                    Boolean exphoto = false;

                    try {
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                        String fileName = formatter.format(new Date());
                        try {
                            photoFile = MainActivity.createPhotoFile(MainActivity.this);
                        } catch (Exception e) {
                            exphoto = true;
                            Log.e("iTaxi_", "Фото-ошибка " + e.getMessage());
                        }
                        // Second attempt at a file only if the first one threw. Any failure after
                        // that, including the FileProvider lookup, is caught below and no camera
                        // starts.
                        if (exphoto)
                            photoFile = MainActivity.createPhotoFileIfMounted(MainActivity.this);

                        // The authority string must equal the FileProvider authority declared for
                        // the app, or getUriForFile throws.
                        Uri photoURI = FileProvider.getUriForFile(MainActivity.this, "solrato.iTaxi.provider", photoFile);

                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        // Request code 5 tells the capture result apart in onActivityResult.
                        startActivityForResult(takePictureIntent, 5);

                    } catch (Exception e) {
                        Log.e("iTaxi_", "Фото-ошибка " + e.getMessage());
                    }


                }


            }

            if (which == 1) {                               //удаляем фотку
                try {


                    PhotoControlFragment frgmCont = (PhotoControlFragment) getFragmentManager().findFragmentByTag("FotoControl");
                    // selPhoto indexes the fragment's photos list. description holds the
                    // file path.
                    PaymentItem item = (PaymentItem) frgmCont.photos.get(frgmCont.selPhoto);
                    if (item.description != null) {
                        File prnFile = new File(item.description);
                        prnFile.delete();
                    }
                    // Set to "" even when it was null, so a deleted slot always reads as empty
                    // rather than missing.
                    item.description = "";                              //очищаем имя
                    frgmCont.adapter.notifyDataSetChanged();

                } catch (Exception e) {
                    Log.e("iTaxi_", e.getMessage());
                }


            }
        }
    };

    public DialogInterface.OnClickListener menuItemListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which indexes eventList. The list is cleared at the end, so it only matches the
            // dialog it was built for.
            OrderRecord tariff = (OrderRecord) eventList.get(which);
            // The ENGLISH locale keeps digits ASCII whatever the device language. Replacing the
            // space gives the form yyyy-MM-ddTHH:mm:ss.
            SimpleDateFormat bufferFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.ENGLISH);
            @SuppressWarnings("deprecation")
            String TeleTime = bufferFormat.format(new Date(gpsData.createdAt)).replace(" ", "T");

            String xmlDoc = "";
            if(AppConfig.format.equals("xml")) {
                xmlDoc = "<mdv ver=\"1\" command=\"event_message\" Event_ID=\""+tariff.limit+"\" "+
                "Sat=\""+gpsData.tripId+"\" gpstype=\""+gpsData.driverId+"\" course=\""+gpsData.fromLat+"\" speed=\""+gpsData.fromLng+"\" "+
                "lat=\""+gpsData.toLat+"\" lon=\""+gpsData.toLng+"\" "+
                "teletime=\""+TeleTime+"\" />";
            }

            if(AppConfig.format.equals("json")) {
                 xmlDoc =
                        "{ "+
                        "\"cmd\":\"event_message\", "+
                        "\"Event_ID\":\""+tariff.limit+"\","+
                        "\"Sat\":\""+gpsData.tripId+"\","+
                        "\"gpstype\":\""+gpsData.driverId+"\","+
                        "\"course\":\""+gpsData.fromLat+"\","+
                        "\"speed\":\""+gpsData.fromLng+"\","+
                        "\"lat\":\""+gpsData.toLat+"\","+
                        "\"lon\":\""+gpsData.toLng+"\","+
                        "\"teletime\":\""+TeleTime+"\" "+
                        "}";
            }

            sendXmlToServer(xmlDoc, true, true, TimeUtil.now() + 15 * 1000, false);
            removeDialog(23);

            // событие с задержкой сдвигает время текущего заказа
            if (tariff.count > 0) {
                OrderInfo order = driverState.currentOrder;
                if (order != null) {
                    // Minutes to milliseconds, for example 5 → 300000 ms added to the deadline.
                    // This is skipped when there is no current order.
                    order.details.deadline += tariff.count * 60 * 1000;
                }
            }

            eventList.clear();
        }
    };

    public ArrayList<StringRecord> tariffList = new ArrayList<>();
    public ListView listView;

    public SeekBar.OnSeekBarChangeListener robotTimeChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar arg0) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            switch (seekBar.getId()) {
                case R.id.robot4_time:
                    // The bar moves in steps of 5, so progress 3 shows 15.
                    robotTimeInfo.setText(getString(R.string.RobotConf16).replace("@P1", "" + progress * 5));
                    break;
            }
        }
    };

    /**
     * Driver choice: parameter "4". The car listener below is identical except it uses "3".
     * Positions index driverState.history, so the list must be built from it in order.
     */
    public DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            AlertDialog m = (AlertDialog) dialog;
            ListView mymain = m.getListView();


            if (which == DialogInterface.BUTTON_POSITIVE) {

                int position = mymain.getCheckedItemPosition();
                LabelEntry tariff = (LabelEntry) driverState.history.get(position);
                Log.d("iTaxi_", "which Drv = " + which);
                showEnterShiftForm("SetSmenaParam", "", "4", (new Integer(tariff.code)).toString());
            } else Log.d("iTaxi_", "which !Drv = " + which);
            dialog.cancel();
            removeDialog(12);

        }
    };

    public Boolean enterSmenOpen = false;


    public DialogInterface.OnClickListener carSelectListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            AlertDialog m = (AlertDialog) dialog;
            ListView mymain = m.getListView();


            if (which == DialogInterface.BUTTON_POSITIVE) {
                int position = mymain.getCheckedItemPosition();
                LabelEntry tariff = (LabelEntry) driverState.history.get(position);
                Log.d("iTaxi_", "which Car = " + which);
                showEnterShiftForm("SetSmenaParam", "", "3", (new Integer(tariff.code)).toString());
            } else Log.d("iTaxi_", "which !Car = " + which);
            dialog.cancel();
            removeDialog(11);

        }
    };
    public Timer pollTimer;
    public int counterA = 0;
    public int counterC = 140;
    public ProgressBar progressBar;
    public SoundPlayTask settingsItem;

    public String captionText = "";

    /**
     * Sound playback progress arrives in three stages: "start" opens dialog 34, "progress" moves
     * the bar and "finish" closes the dialog. progressBar must be assigned before the first
     * "progress" message. There is no try block here.
     */
    public Handler networkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Bundle bun = msg.getData();
            if (bun.getString("ActionName").equals("play_sound")) {

                if (bun.getString("MessageText").equals("start")) {
                    Bundle b3 = new Bundle();
                    b3.putInt("Param", bun.getInt("Param"));
                    showDialog(34, b3);
                }

                if (bun.getString("MessageText").equals("progress")) {
                    progressBar.setProgress(bun.getInt("Param"));
                }
                if (bun.getString("MessageText").equals("finish")) {
                    removeDialog(34);
                }
            }
        }
    };

    public int accuracyLevel = 0;

    /**
     * Matches one tag, shortest form, across line breaks. In "<b>x</b>" it matches "<b>" and
     * "</b>" separately.
     */
    public Pattern phonePattern = Pattern.compile ("<[^>]*?>" , Pattern.CASE_INSENSITIVE | Pattern.DOTALL );


    public SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            try {
                Log.d("iTaxi_", "Изменили настройки " + key);

                // The map button label is refreshed on every preference change, whatever the key.
                iButtonN1 myButton2 = (iButtonN1) findViewById(R.id.RigthButton);
                if (myButton2 != null)
                    myButton2.setIconAndText(R.drawable.map_bm, getExternalMapName());


                // The locale is reapplied only for these two keys, defaulting to "ru".
                // DEFAULT_FLAG is static, so the true value outlives this activity instance within
                // the process.
                if (key.equals("lang") || key.equals("UseInthernalTheme")) {
                    String languageToLoad = sharedPreferences.getString("lang", "ru");
                    Locale locale = new Locale(languageToLoad);
                    Locale.setDefault(locale);
                    Configuration config = new Configuration();
                    config.locale = locale;
                    getBaseContext().getResources().updateConfiguration(config, null);
                    DEFAULT_FLAG = true;
                }
            } catch (Exception e) {
                Log.e("iTaxi_", "Ошибка " + e.getMessage());
            }

        }

    };

    /** Current api mode */
    public int apiMode = AppConfig.version;

    public GoogleMap callbackListener = null;
    public GoogleApiClient apiClient;    public MainActivity() {
        super();

    }

    /**
     * Counts orders whose status is 2, 3, 4 or 9 and sends the count to the bound service. Needs
     * driverState to be set. If no messenger is bound, the count is worked out but not sent.
     */
    public static void sendCurrentOrderCount(MainActivity mainActivity) {
        int nOrders = 0;
        OrderManager OsM = mainActivity.driverState;
        int nr= OsM.orders.size();

        for (int i = 0; i < nr; i++) {
            OrderInfo oc = OsM.orders.get(i);
            int sOrder = oc.details.typeId;
            if ((sOrder == 3) || (sOrder == 4) || (sOrder == 2) || (sOrder==9)) {
                nOrders++;
            }
        }
        if (mainActivity.serviceMessenger != null) {

            Message msg = new Message();
            msg.what = 1;

            // The count always goes in arg2. what and arg1 stay fixed for this message.
            msg.arg1 = 3000;
            msg.arg2 = nOrders;

            try {
                mainActivity.serviceMessenger.send(msg);
            } catch (Exception e) {

                Log.e("iTaxi_", "SetCountCurOrder2 " + e.getMessage());
                // A failed send is taken as a lost binding, so the service is bound again. The
                // count is not resent here.
                mainActivity.reBindService();

            }

        }
    }

    /**
     * Meant to be called repeatedly. accuracyLevel counts calls, and types 4 and 7 share it. A
     * refresh runs on the call after the counter passes refreshInterval. With refreshInterval 3
     * the counter goes 0,1,2,3,4, so the fifth call refreshes.
     */
    public static void pollListsForRefresh(MainActivity mainActivity) {

        int currentType = mainActivity.getActiveFormId();
        switch (currentType){
            case 4:

                if (mainActivity.accuracyLevel > mainActivity.carStore.refreshInterval) {

                    mainActivity.accuracyLevel =0;
                    try {
                        mainActivity.sendOrderListRequest("");
                    } catch (Exception e) {
                        Log.e("iTaxi_", "Update Orders List :" + e.getMessage());
                    }//try
                } else {
                    mainActivity.accuracyLevel++;
                }

                break;

            case 7:

                if (mainActivity.accuracyLevel > mainActivity.carStore.refreshInterval) {

                    mainActivity.accuracyLevel =0;
                    try {
                        mainActivity.requestZonesList();
                    } catch (Exception e) {
                        Log.e("iTaxi_", "Update Zones List :" + e.getMessage());
                    }//try
                } else {
                    mainActivity.accuracyLevel++;
                }
                break;

            default:
                // Any other screen resets the counter, so coming back to a list starts a full wait
                // again.
                mainActivity.accuracyLevel =0;
                break;
        }
    }

    public static void setGpsStatusIcon(MainActivity mainActivity, int status) {
        // Returns quietly if the status bar or icon is not there. An unknown status leaves the
        // icon as it was.
        if (mainActivity.topPanel == null) return;

        ImageView IMV = (ImageView) mainActivity.topPanel.findViewById(R.id.gps_stat);

        if (IMV == null) return;

        try {
            switch (status) {
                case 0:
                    IMV.setImageResource(R.drawable.ic_a1gps);
                    break;

                case 1:
                    IMV.setImageResource(R.drawable.ic_a2gps);
                    break;

                case 2:
                    IMV.setImageResource(R.drawable.ic_a3gps);
                    break;

                default:
            }
        } catch (Exception e) {
            Log.e("iTaxi_", "SetGPSStatus:" + e.getMessage());
        }

    }

    public static File createPhotoFile(MainActivity mainActivity) throws IOException {
        String timeStamp = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        File storageDir = mainActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile makes a new, unique name, so two photos in the same second do not clash.
        File photoFile = File.createTempFile(timeStamp, ".jpg", storageDir);
        // This path is stored without the "file:" prefix that createPhotoFileIfMounted adds.
        // Readers of "FotoURL" get either form.
        mainActivity.saveStringPref("FotoURL", photoFile.getAbsolutePath());
        return photoFile;
    }

    /**
     * Returns null if the file cannot be created or external storage is not mounted.
     */
    public static File createPhotoFileIfMounted(MainActivity mainActivity)  {
        File storageDir = mainActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        String timeStamp = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";

        File photoFile = null;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            try {
                photoFile = File.createTempFile(timeStamp, ".jpg", storageDir);
             } catch (Exception e) {
                return null;
            }

            try {
                if (photoFile != null) {
                    mainActivity.saveStringPref("FotoURL", "file:" + photoFile.getAbsolutePath());
                }
            } catch (Exception e) {
                // the file is returned even if its path could not be saved
            }
        }
        return photoFile;
    }

    public static void setUpdateStatusIcon(MainActivity mainActivity, int status) {
        if (mainActivity.topPanel == null) return;

        ImageView IMV = (ImageView) mainActivity.topPanel.findViewById(R.id.update_stat);

        if (IMV == null) return;

        try {
            switch (status) {

                case 0:
                     IMV.setImageResource(R.drawable.a1p);
                    break;
                case 3:

                     IMV.setImageResource(R.drawable.a3p);
                    break;

                // Statuses 1 and 2 share one icon.
                case 1:
                case 2:
                    IMV.setImageResource(R.drawable.a2p);
                    break;
                case 4:

                    IMV.setImageResource(R.drawable.a4p);
                    break;

                case 5:

                    IMV.setImageResource(R.drawable.a5p);

                    break;

                case 6:
                    IMV.setImageResource(R.drawable.a6p);

                    break;

                case 7:
                    IMV.setImageResource(R.drawable.a7p);

                    break;

                case 8:
                    IMV.setImageResource(R.drawable.a8p);

                    break;


                default:
                    // Unlike the GPS icon, an unknown status clears the image.
                    IMV.setImageDrawable(null);

                    break;

            }
        } catch (Exception e) {
            Log.e("iTaxi_", "SetUpdateStatus:" + e.getMessage());
        }

    }

    public final void processPacket(int command, byte[] data) {
        // Server command in XML: text message or authorization reply
        if (command == -2147483389) {
            String xml = this.byteCodec.readString(data, 103, data.length - 103);
            String textMessage = "";
            int carActive = 0;
            try {
                InputSource inputSource = new InputSource();
                inputSource.setCharacterStream(new StringReader(xml));
                Document document;
                try {
                    document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputSource);
                } catch (SAXException e) {
                    e.printStackTrace();
                    document = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    document = null;
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                    document = null;
                }

                Element documentElement = document.getDocumentElement();
                NodeList nodeList = documentElement.getChildNodes();
                String commandName = documentElement.getAttribute("command");
                Log.d("iTaxi_", "Income Command from Serv: " + commandName);
                int index = 0;
                if (commandName.equals("txt_msg")) {
                    StatusInfo statusInfo = new StatusInfo();
                    statusInfo.text = "" + (int) System.currentTimeMillis();
                    for (; index < nodeList.getLength(); index++) {
                        Node item = nodeList.item(index);
                        if (item.getNodeName().equals("CloseSmena")) {
                            try {
                                stopService(new Intent(this, SolratoService.class));
                            } catch (Exception e) {
                                Log.e("iTaxi_", "Error3->" + e.toString());
                            }
                            SharedPreferences.Editor edit = getSharedPreferences("iCloud", Context.MODE_MULTI_PROCESS).edit();
                            edit.putString("token", "");
                            edit.apply();
                            finish();
                            startActivity(new Intent(this, MainActivity.class));
                        }
                        if (item.getNodeName().equals("chat_order_new_msg") && Integer.parseInt(item.getTextContent()) == 1) {
                            try {
                                if (this.driverState.currentOrder != null) {
                                    String request = AppConfig.format.equals("xml")
                                            ? "<mdv ver=\"1\" command=\"chat_get_msg\" orderid=\""
                                            + this.driverState.currentOrder.details.orderId + "\"> </mdv>" : "";
                                    if (AppConfig.format.equals("json")) {
                                        request = "{ \"cmd\":\"chat_get_msg\",  \"orderid\":\""
                                                + this.driverState.currentOrder.details.orderId + "\" " + "}";
                                    }
                                    sendXmlToServer(request, Boolean.TRUE, Boolean.TRUE, System.currentTimeMillis() + 15 * 1000, Boolean.FALSE);
                                }
                            } catch (Exception e) {
                                Log.e("iTaxi_", "JSON :" + e.getMessage());
                            }
                        }
                        if (item.getNodeName().equals("ShowTime")) {
                            statusInfo.type = Integer.parseInt(item.getTextContent());
                        }
                        if (item.getNodeName().equals("SoundTime")) {
                            statusInfo.state = Integer.parseInt(item.getTextContent());
                        }
                        if (item.getNodeName().equals("TXTMessage")) {
                            statusInfo.title = item.getTextContent();
                        }
                        if (item.getNodeName().equals("StatusTaP_ID")) {
                            this.driverStatus = Integer.parseInt(item.getTextContent());
                            setDriverStatus(this.driverStatus);
                        }
                        if (item.getNodeName().equals("disconnect")) {
                            SharedPreferences sharedPreferences = getSharedPreferences("iCloud", Context.MODE_MULTI_PROCESS);
                            sharedPreferences.edit().putString("token", "").commit();
                            sharedPreferences.edit().putString("iCloudSrv", "").commit();
                            Intent intent = new Intent(this, FormLogin_iCloud1.class);
                            intent.putExtra("ParamInfo", "");
                            intent.putExtra("HTML_TXT", "");
                            startActivityForResult(intent, 50);
                        }
                    }
                    this.counter = -1;
                    this.driverState.removeOrder("" + statusInfo.text);
                    this.driverState.deleteCanceledOrder(statusInfo.text);
                    this.driverState.queueMessage(statusInfo);
                    refreshStatus();
                }

                if (commandName.equals("authorization")) {
                    String portSendFile = "0";
                    try {
                        for (; index < nodeList.getLength(); index++) {
                            Node item2 = nodeList.item(index);
                            if (item2.getNodeName().equals("Status")) {
                                Integer.parseInt(item2.getTextContent());
                            }
                            if (item2.getNodeName().equals("StatusDriver")) {
                                this.driverStatus = Integer.parseInt(item2.getTextContent());
                            }
                            if (item2.getNodeName().equals("CheckSumm")) {
                                Long.parseLong(item2.getTextContent());
                                // another sum than that of the configuration files kept: the dispatcher's list of them is asked for
                                if (!item2.getTextContent().equals(PreferenceManager.getDefaultSharedPreferences(this).getString("CheckSumm", "")))
                                    sendXmlToServer("<mdv ver=\"1\" command=\"list_conf_files\" />", Boolean.TRUE, Boolean.TRUE, System.currentTimeMillis() + 15 * 1000, Boolean.FALSE);
                            }
                            if (item2.getNodeName().equals("FlagActiveCar")) {
                                carActive = Integer.parseInt(item2.getTextContent());
                            }
                            if (item2.getNodeName().equals("TXTMessage")) {
                                textMessage = item2.getTextContent();
                            }
                            if (item2.getNodeName().equals("PortSendFile")) {
                                portSendFile = item2.getTextContent();
                            }
                            if (item2.getNodeName().equals("PortFligthSchedule")) {
                                saveIntPref("PortFligthSchedule", Integer.parseInt(item2.getTextContent()));
                            }
                            if (item2.getNodeName().equals("TaximeterMode")) {
                                saveIntPref("TaximeterMode", Integer.parseInt(item2.getTextContent()));
                            }
                            if (item2.getNodeName().equals("ProtocolLang")) {
                                AppConfig.format = item2.getTextContent();
                            }
                            if (item2.getNodeName().equals("is_NotShowCarsCounter")) {
                                saveIntPref("is_NotShowCarsCounter", Integer.parseInt(item2.getTextContent()));
                            }
                            if (item2.getNodeName().equals("is_NotShowOrdersCounter")) {
                                saveIntPref("is_NotShowOrdersCounter", Integer.parseInt(item2.getTextContent()));
                            }
                            if (item2.getNodeName().equals("UseHTTPApi")) {
                                int useHttpApi = Integer.parseInt(item2.getTextContent());
                                this.apiMode = useHttpApi;
                                AppConfig.version = useHttpApi;
                                saveIntPref("UseHTTPApi", useHttpApi);
                            }
                            if (item2.getNodeName().equals("RobotActive")) {
                                saveIntPref("RobotActive", Integer.parseInt(item2.getTextContent()));
                            }
                            if (item2.getNodeName().equals("SITE_CALC_ROUTE")) {
                                saveStringPref("SITE_CALC_ROUTE", item2.getTextContent());
                            }
                            if (item2.getNodeName().equals("Share")) {
                                saveIntPref("Share_enable", Integer.parseInt(item2.getAttributes().getNamedItem("enable").getNodeValue()));
                                saveStringPref("Share_topic", item2.getAttributes().getNamedItem("topic").getNodeValue());
                                saveStringPref("Share_msg", item2.getAttributes().getNamedItem("msg").getNodeValue());
                            }
                        }
                        saveStringPref("PortSendFile", portSendFile);
                    } catch (Exception e) {
                        Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                    }
                }
            } catch (Exception e) {
                carActive = 0;
                textMessage = "";
                Log.e("iTaxi_", "Ошибка:" + e.getMessage());
            }

            setDriverStatus(this.driverStatus);
            if (!textMessage.equals("")) {
                StatusInfo statusInfo = new StatusInfo();
                statusInfo.text = "0";
                statusInfo.type = 15;
                statusInfo.state = 2;
                statusInfo.title = textMessage;
                this.driverState.queueMessage(statusInfo);
                this.counter = 0;
            }

            if (carActive == 0) {
                Log.d("iTaxi_", "Car NOT Active 1");
                if (!this.enterSmenOpen) {
                    String xmlRequest = AppConfig.format.equals("xml") ? "<mdv ver=\"1\" command=\"GetSmenaParam\" />" : "";
                    String request = AppConfig.format.equals("json") ? "{ \"cmd\":\"GetSmenaParam\" " + "}" : xmlRequest;
                    sendXmlToServer(request, Boolean.TRUE, Boolean.TRUE, System.currentTimeMillis() + 15 * 1000, Boolean.FALSE);
                } else {
                    Log.d("iTaxi_", "Form Enter Smen Already ACTIVE");
                }
            }
        }

        if (command == -2147483643 && data.length > 0) {
            String orderId = "" + this.byteCodec.readInt(data, 0);
            if (data.length > 17) {
                this.counter = 0;
                showSuccessMessage(this.byteCodec.readString(data, 16, data.length - 16), 25000);
            }
            int state = this.byteCodec.readInt(data, 4);
            this.driverState.setOrderTimeout(orderId, -10);
            if (state == 1) {
                int orderState = this.byteCodec.readInt(data, 8);
                this.driverState.updateOrderState(orderId, orderState);
                this.counter = -1;
            }
        }

        if (command == -2147483628) {
            int offset = this.byteCodec.readInt(data, 1);
            this.driverState.loadTariffs();
            int length = this.byteCodec.readCount(data, offset + 9);
            if (length > 0) {
                StatusInfo statusInfo = new StatusInfo();
                statusInfo.text = (int) System.currentTimeMillis() + "";
                offset += 5;
                statusInfo.type = this.byteCodec.readShort(data, offset);
                statusInfo.state = this.byteCodec.readShort(data, offset + 2);
                length--;
                statusInfo.title = this.byteCodec.readString(data, offset + 6, length);
                statusInfo.timestamp = System.currentTimeMillis();
                this.driverState.queueMessage(statusInfo);
                this.counter = 0;
            }
        }

        if (command == -2147483627) {
            this.driverState.parseRecords(data);
            this.counter = 6;
        }

        if (command == 39) {
            setDriverStatus(data[0]);
            if (this.byteCodec.readShort(data, 54) > 0) {
                short showTime = this.byteCodec.readShort(data, 50);
                this.byteCodec.readShort(data, 52);
                String text = this.byteCodec.readString(data, 56, this.byteCodec.readShort(data, 54));
                showTitledSuccessMessage(text, "", showTime * 10000);
                this.driverState.playOnChangeStatusSound();
                Log.d("iTaxi_", "Выведено сообщение " + text);
            }
        }

        if (command == -2147483623) {
            if (this.byteCodec.readShort(data, 25) > 0) {
                this.byteCodec.readShort(data, 21);
                this.byteCodec.readShort(data, 23);
                showTitledSuccessMessage(this.byteCodec.readString(data, 27, this.byteCodec.readShort(data, 25)), "", 5000);
            } else {
                try {
                    updateZonesList();
                } catch (Exception e) {
                    Log.e("iTaxi_", "Update Zones List :" + e.getMessage());
                }
            }
        }

        if (command == 35) {
            KeyValue keyValue = new KeyValue();
            keyValue.label = "" + this.byteCodec.readInt(data, 0);
            keyValue.value = this.byteCodec.readInt(data, 4);
            this.byteCodec.readLong(data, 8);
            int value = keyValue.value;
            if (value != 5 && value != 6 && value != 7 && value != 12) {
                this.driverState.handleEvent(keyValue);
            } else {
                this.driverState.deleteOrder(keyValue.label);
                StatusInfo statusInfo = new StatusInfo();
                statusInfo.text = "0";
                statusInfo.type = 0;
                statusInfo.state = 10;
                statusInfo.title = getString(solrato.iTaxi.R.string.AlarmOrderInfo);
                this.driverState.queueMessage(statusInfo);
                this.counter = -1;
                refreshStatus();
                showTitledSuccessMessage(getString(solrato.iTaxi.R.string.AlarmOrderInfo), getString(solrato.iTaxi.R.string.AlarmOrderTitle),
                        10000);
            }
            refreshStatus();
        }

        if (command == -2147483639) {
            setDriverStatus(data[0]);
            if (data[4] == 1) {
                this.counter = 0;
                StatusInfo statusInfo = new StatusInfo();
                statusInfo.text = "" + this.byteCodec.readInt(data, 5);
                statusInfo.type = this.byteCodec.readShort(data, 9);
                statusInfo.state = this.byteCodec.readShort(data, 11);
                statusInfo.title = this.byteCodec.readString(data, 13, data.length - 13);
                this.driverState.queueMessage(statusInfo);
            }
        }

        // Order info in XML
        if (command == -2147483593) {
            InputSource inputSource = new InputSource();
            String xml = this.byteCodec.readString(data, 39, data.length - 39);
            inputSource.setCharacterStream(new StringReader(xml));
            Document document;
            try {
                document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputSource);
            } catch (SAXException e) {
                Log.e("iTaxi_", "GetMyOrderN1 err1: " + e.getMessage());
                return;
            } catch (IOException e) {
                Log.e("iTaxi_", "GetMyOrderN1 err2: " + e.getMessage());
                return;
            } catch (ParserConfigurationException e) {
                Log.e("iTaxi_", "GetMyOrderN1 err3: " + e.getMessage());
                return;
            }
            Element documentElement = document.getDocumentElement();
            NodeList childNodes = documentElement.getChildNodes();
            String orderId = documentElement.getAttribute("ID");
            int result = Integer.parseInt(documentElement.getAttribute("Result"));
            OrderDetails order = null;
            if (result == 0) {
                order = new OrderDetails();
                order.history = new ArrayList<>();
                order.extraItems = new ArrayList<>();
                order.orderId = orderId;
            }
            StatusInfo statusInfo = null;
            if (result == 1) {
                statusInfo = new StatusInfo();
                statusInfo.text = orderId;
            }
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node item = childNodes.item(i);
                if (item.getNodeName().equals("ShowTime")) {
                    if (result == 0) {
                        order.statusCode = Integer.parseInt(item.getTextContent());
                    }
                    if (result == 1) {
                        statusInfo.type = Integer.parseInt(item.getTextContent());
                    }
                }
                if (item.getNodeName().equals("SoundTime")) {
                    if (result == 0) {
                        order.stateCode = Integer.parseInt(item.getTextContent());
                    }
                    if (result == 1) {
                        statusInfo.state = Integer.parseInt(item.getTextContent());
                    }
                }
                if (item.getNodeName().equals("TXTMessage")) {
                    if (result == 0) {
                        order.comment = item.getTextContent();
                    }
                    if (result == 1) {
                        statusInfo.title = item.getTextContent();
                    }
                }
                if (item.getNodeName().equals("Start")) {
                    order.payType = item.getTextContent();
                }
                if (item.getNodeName().equals("start_region")) {
                    order.carClass = item.getTextContent();
                }
                if (item.getNodeName().equals("start_admin_region")) {
                    order.startAdminRegion = item.getTextContent();
                }
                if (item.getNodeName().equals("Stop")) {
                    order.comments = item.getTextContent();
                    try {
                        order.rating = Integer.parseInt(item.getAttributes().getNamedItem("BuyStopAddr").getNodeValue());
                        order.status = item.getAttributes().getNamedItem("BuyStopAddrInfo").getNodeValue();
                    } catch (Exception e) {
                        order.rating = 0;
                    }
                }
                if (item.getNodeName().equals("Comment")) {
                    order.cardNumber = item.getTextContent();
                }
                if (item.getNodeName().equals("Tariff_ID")) {
                    order.orderNote = item.getTextContent();
                }
                if (item.getNodeName().equals("TypePay_ID")) {
                    order.clientId = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("MixTypePay")) {
                    order.totalDistance = Double.parseDouble(item.getAttributes().getNamedItem("Money_PayID1").getNodeValue());
                    order.totalTime = Double.parseDouble(item.getAttributes().getNamedItem("Money_PayID2").getNodeValue());
                    order.passengerCount = XmlParamReader.getIntAttribute(item, "TypePayID1");
                    order.childCount = XmlParamReader.getIntAttribute(item, "TypePayID2");
                }
                if (item.getNodeName().equals("PlanNumFlights")) {
                    order.planNumFlights = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("WhoPayCard")) {
                    order.mode = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("WaitPayCard")) {
                    order.levelCode = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("ShowTaxometr")) {
                    order.serviceCode = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("LatStart")) {
                    order.pickupLat = Double.parseDouble(item.getTextContent());
                }
                if (item.getNodeName().equals("PatternCheck")) {
                    order.statusText = item.getTextContent();
                }
                if (item.getNodeName().equals("Auction")) {
                    order.stopCount = XmlParamReader.getIntAttribute(item, "enable");
                    order.sumA = Float.parseFloat(item.getAttributes().getNamedItem("Step").getNodeValue());
                    order.sumB = Float.parseFloat(item.getAttributes().getNamedItem("MinMoney").getNodeValue());
                    order.cost = Float.parseFloat(item.getAttributes().getNamedItem("Auction_money").getNodeValue());
                }
                if (item.getNodeName().equals("Chat")) {
                    order.flagCount = XmlParamReader.getIntAttribute(item, "enable");
                }
                if (item.getNodeName().equals("Subvention")) {
                    order.weight = Double.parseDouble(item.getAttributes().getNamedItem("money").getNodeValue());
                    order.selectedIndex = XmlParamReader.getIntAttribute(item, "color");
                }
                if (item.getNodeName().equals("add_money_client")) {
                    order.tip = Double.parseDouble(item.getAttributes().getNamedItem("money").getNodeValue());
                    order.routeIndex = XmlParamReader.getIntAttribute(item, "color");
                }
                if (item.getNodeName().equals("LongStart")) {
                    order.pickupLng = Double.parseDouble(item.getTextContent());
                }
                if (item.getNodeName().equals("LatStop")) {
                    order.destLat = Double.parseDouble(item.getTextContent());
                }
                if (item.getNodeName().equals("LongStop")) {
                    order.destLng = Double.parseDouble(item.getTextContent());
                }
                if (item.getNodeName().equals("Is_sign_user")) {
                    order.flag = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("Is_sign_user_header")) {
                    order.tag = item.getTextContent();
                }
                if (item.getNodeName().equals("ClientPayViaMobileAppl")) {
                    order.rateIndex = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("HideLastTimePodachi")) {
                    order.rateCode = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("TextTrf")) {
                    order.label = item.getTextContent();
                }
                if (item.getNodeName().equals("PhoneClient")) {
                    order.remark = item.getTextContent();
                }
                if (item.getNodeName().equals("PhoneDisp")) {
                    order.extraNote = item.getTextContent();
                }
                if (item.getNodeName().equals("End_adrs")) {
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        Node child = item.getChildNodes().item(k);
                        try {
                            AddressPoint point = new AddressPoint();
                            point.id = Integer.parseInt(child.getAttributes().getNamedItem("id").getNodeValue());
                            point.orderNum = Integer.parseInt(child.getAttributes().getNamedItem("ord").getNodeValue());
                            point.isControlAdr = Integer.parseInt(child.getAttributes().getNamedItem("is_control_adr").getNodeValue());
                            point.timeAlert = Integer.parseInt(child.getAttributes().getNamedItem("time_alert").getNodeValue());
                            point.stopEnd = Integer.parseInt(child.getAttributes().getNamedItem("stop_end").getNodeValue());
                            point.homeId = Integer.parseInt(child.getAttributes().getNamedItem("home_id").getNodeValue());
                            point.latitude = Double.parseDouble(child.getAttributes().getNamedItem("lat").getNodeValue());
                            point.longitude = Double.parseDouble(child.getAttributes().getNamedItem("long").getNodeValue());
                            point.radiusControl = Double.parseDouble(child.getAttributes().getNamedItem("radius_control").getNodeValue());
                            point.region = child.getAttributes().getNamedItem("region").getNodeValue();
                            point.adminRegion = child.getAttributes().getNamedItem("admin_region").getNodeValue();
                            point.street = child.getAttributes().getNamedItem("street").getNodeValue();
                            point.home = child.getAttributes().getNamedItem("home").getNodeValue();
                            point.fullAdr = child.getAttributes().getNamedItem("full_adr").getNodeValue();
                            point.comment = child.getTextContent();
                            order.stops.add(point);
                        } catch (Exception e) {
                            Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                        }
                    }
                }
                if (item.getNodeName().equals("EQP_Active")) {
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        Node child = item.getChildNodes().item(k);
                        try {
                            TariffInfo tariffInfo = new TariffInfo();
                            tariffInfo.id = Integer.parseInt(child.getAttributes().getNamedItem("ID").getNodeValue());
                            tariffInfo.title = child.getAttributes().getNamedItem("Name").getNodeValue();
                            tariffInfo.rate = Double.parseDouble(child.getAttributes().getNamedItem("Money").getNodeValue());
                            tariffInfo.code = child.getAttributes().getNamedItem("TableInfo").getNodeValue();
                            tariffInfo.count = 1;
                            tariffInfo.kind = Integer.parseInt(child.getAttributes().getNamedItem("is_TableClientInfo").getNodeValue());
                            order.history.add(tariffInfo);
                        } catch (Exception e) {
                            Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                        }
                    }
                }
                if (item.getNodeName().equals("Accounts")) {
                    order.extraItems.clear();
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        Node child = item.getChildNodes().item(k);
                        try {
                            AccountInfo account = new AccountInfo();
                            account.typePayId = Integer.parseInt(child.getAttributes().getNamedItem("TypePay_ID").getNodeValue());
                            account.balance = Double.parseDouble(child.getAttributes().getNamedItem("Balance").getNodeValue());
                            account.limitBalance = Double.parseDouble(child.getAttributes().getNamedItem("LimitBalance").getNodeValue());
                            account.comment = child.getAttributes().getNamedItem("Comment").getNodeValue();
                            account.id = child.getAttributes().getNamedItem("ID").getNodeValue();
                            order.extraItems.add(account);
                        } catch (Exception e) {
                            Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                        }
                    }
                }
                if (item.getNodeName().equals("OrderCalcAddButtonList")) {
                    order.services.clear();
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        Node child = item.getChildNodes().item(k);
                        try {
                            LabelInfo labelInfo = new LabelInfo();
                            labelInfo.label = child.getAttributes().getNamedItem("Name").getNodeValue();
                            labelInfo.value = child.getAttributes().getNamedItem("IconName").getNodeValue();
                            labelInfo.hint = child.getTextContent();
                            order.services.add(labelInfo);
                        } catch (Exception e) {
                            Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                        }
                    }
                }
                if (item.getNodeName().equals("Events")) {
                    try {
                        this.eventList.clear();
                        for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                            Node child = item.getChildNodes().item(k);
                            try {
                                OrderRecord orderRecord = new OrderRecord();
                                orderRecord.title = child.getAttributes().getNamedItem("Name").getNodeValue();
                                orderRecord.address = child.getAttributes().getNamedItem("NameIcon").getNodeValue();
                                orderRecord.limit = Integer.parseInt(child.getAttributes().getNamedItem("ResultCode").getNodeValue());
                                try {
                                    orderRecord.count = Integer.parseInt(child.getAttributes().getNamedItem("Val").getNodeValue());
                                } catch (Exception e) {
                                }
                                this.eventList.add(orderRecord);
                            } catch (Exception e) {
                                Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                            }
                        }
                    } catch (Exception e) {
                        Log.e("iTaxi_", "ошибка списка:" + e.getMessage());
                    }
                }
                if (item.getNodeName().equals("DSC_Active")) {
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        item.getChildNodes().item(k);
                    }
                }
                if (item.getNodeName().equals("TimePodachi")) {
                    try {
                        long time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
                                .parse(item.getTextContent()).getTime();
                        order.createdTime = time;
                        order.startTime = time;
                        order.endTime = time;
                    } catch (DOMException e) {
                        Log.e("iTaxi_", "Error:" + e.getMessage());
                    } catch (ParseException e) {
                        Log.e("iTaxi_", "Error2:" + e.getMessage());
                    }
                }
                if (item.getNodeName().equals("Is_NearOrder")) {
                    order.priority = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("MinMoney")) {
                    order.latitude = Double.parseDouble(item.getTextContent());
                }
                if (item.getNodeName().equals("PreCalcMoney")) {
                    order.longitude = Double.parseDouble(item.getTextContent());
                    order.rate = Double.parseDouble(item.getTextContent());
                }
                if (item.getNodeName().equals("Status")) {
                    order.typeId = Integer.parseInt(item.getTextContent());
                    // Status 9 is stored as status 3 with the dial time set to now
                    if (order.typeId == 9) {
                        order.paid = Boolean.TRUE;
                        order.updatedTime = System.currentTimeMillis();
                        order.typeId = 3;
                    } else {
                        order.paid = Boolean.FALSE;
                    }
                    this.counter = -1;
                }
                if (item.getNodeName().equals("TimeDial")) {
                    try {
                        order.updatedTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
                                .parse(item.getTextContent()).getTime();
                        order.paid = Boolean.TRUE;
                    } catch (DOMException e) {
                        Log.e("iTaxi_", "Error TimeDial:" + e.getMessage());
                    } catch (ParseException e) {
                        Log.e("iTaxi_", "Error2 TimeDial:" + e.getMessage());
                    }
                }
            }
            if (result == 0) {
                this.counter = -1;
                try {
                    if (!this.driverState.upsertJob(order)) {
                        sendPacketToServer(19, new byte[0], 0, Boolean.TRUE, Boolean.TRUE, System.currentTimeMillis() + 15 * 1000, Boolean.FALSE);
                    }
                } catch (Exception e) {
                    Log.e("iTaxi_", "Ошибка1:" + e.getMessage());
                }
                if (this.eventList.size() > 0) {
                    showDialog(23);
                }
            }
            if (result == 1) {
                this.counter = -1;
                this.driverState.removeOrder("" + statusInfo.text);
                this.driverState.deleteCanceledOrder(statusInfo.text);
                this.counter = -1;
                refreshStatus();
                showTitledSuccessMessage(statusInfo.title, statusInfo.description, statusInfo.type * 1000);
            }
        }

        // List of active order ids: drop missing orders and request unknown ones
        if (command == -2147483629 || command == 19) {
            this.pendingItems.clear();
            if (data != null) {
                for (int i = 0; i < data.length / 6; i++) {
                    StringHolder holder = new StringHolder();
                    holder.value = "" + this.byteCodec.readInt(data, i * 6);
                    this.byteCodec.readShort(data, i * 6 + 4);
                    this.pendingItems.add(holder);
                }
            }
            int size = this.driverState.orders.size();
            while (size > 0) {
                size--;
                OrderInfo orderInfo = this.driverState.orders.get(size);
                if (!hasPendingItem(orderInfo.details.orderId) && !orderInfo.details.orderId.equals("0")) {
                    if (orderInfo.details.typeId != 8) {
                        this.driverState.deleteOrder(orderInfo.details.orderId);
                    }
                }
            }
            for (int i = 0; i < this.pendingItems.size(); i++) {
                StringHolder holder = (StringHolder) this.pendingItems.get(i);
                OrderInfo orderInfo = this.driverState.findOrder(holder.value);
                if (orderInfo != null && orderInfo.details.typeId == 8) {
                    this.driverState.deleteOrder(orderInfo.details.orderId);
                    orderInfo = null;
                }
                if (orderInfo == null) {
                    String request = AppConfig.format.equals("xml")
                            ? "<mdv ver=\"1\" command=\"get_info_order\" OrderID=\"" + holder.value + "\" />" : "";
                    if (AppConfig.format.equals("json")) {
                        request = "{ \"cmd\":\"get_info_order\",  \"OrderID\":\"" + holder.value + "\" " + "}";
                    }
                    sendXmlToServer(request, Boolean.TRUE, Boolean.TRUE, System.currentTimeMillis() + 15 * 1000, Boolean.FALSE);
                }
                this.pendingItems.set(i, null);
            }
            for (int i = 0; i < this.driverState.orders.size(); i++) {
                OrderInfo orderInfo = this.driverState.orders.get(i);
                if (orderInfo.details.orderId.equals("0")) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    String teleTime = format.format(new Date(this.gpsData.createdAt)).replace(" ", "T");
                    String xmlRequest = AppConfig.format.equals("xml")
                            ? "<mdv ver=\"1\" command=\"add_board_order\" ><sat>" + this.gpsData.tripId + "</sat><gpstype>"
                            + this.gpsData.driverId + "</gpstype><teletime>" + teleTime + "</teletime><course>"
                            + this.gpsData.fromLat + "</course><speed>" + this.gpsData.fromLng + "</speed><lat>"
                            + this.gpsData.toLat + "</lat><lon>" + this.gpsData.toLng + "</lon><tariffs>"
                            + orderInfo.details.orderNote + "</tariffs></mdv>" : "";
                    String request = AppConfig.format.equals("json")
                            ? "{ \"cmd\":\"add_board_order\",  \"sat\":\"" + this.gpsData.tripId + "\", "
                            + " \"gpstype\":\"" + this.gpsData.driverId + "\", "
                            + " \"teletime\":\"" + teleTime + "\", "
                            + " \"course\":\"" + this.gpsData.fromLat + "\", "
                            + " \"speed\":\"" + this.gpsData.fromLng + "\", "
                            + " \"lat\":\"" + this.gpsData.toLat + "\", "
                            + " \"lon\":\"" + this.gpsData.toLng + "\", "
                            + " \"tariffs\":\"" + orderInfo.details.orderNote + "\" " + "}" : xmlRequest;
                    sendXmlToServer(request, Boolean.TRUE, Boolean.TRUE, System.currentTimeMillis() + 15 * 1000, Boolean.FALSE);
                }
            }
            this.pendingItems.clear();
        }

        // Order ids followed by the order points list
        if (command == -2147483617) {
            try {
                this.pendingItems.clear();
                if (data != null) {
                    short count = this.byteCodec.readShort(data, 0);
                    for (int i = 0; i < count; i++) {
                        StringHolder holder = new StringHolder();
                        holder.value = this.byteCodec.readInt(data, i * 6 + 2) + "";
                        this.byteCodec.readShort(data, i * 6 + 6);
                        this.pendingItems.add(holder);
                    }
                }
                int size = this.driverState.orders.size();
                while (size > 0) {
                    size--;
                    OrderInfo orderInfo = this.driverState.orders.get(size);
                    if (!hasPendingItem(orderInfo.details.orderId) && !orderInfo.details.orderId.equals("0")) {
                        this.driverState.deleteOrder(orderInfo.details.orderId);
                    }
                }
                for (int i = 0; i < this.pendingItems.size(); i++) {
                    StringHolder holder = (StringHolder) this.pendingItems.get(i);
                    if (!this.driverState.hasOrder(holder.value)) {
                        String request;
                        if (AppConfig.format.equals("xml")) {
                            request = "<mdv ver=\"1\" command=\"get_info_order\" OrderID=\"" + holder.value + "\" />";
                        } else {
                            request = "";
                        }
                        if (AppConfig.format.equals("json")) {
                            String jsonHead = "{ \"cmd\":\"get_info_order\",  \"OrderID\":\"" + holder.value + "\" ";
                            request = jsonHead + "}";
                        }
                        sendXmlToServer(request, Boolean.TRUE, Boolean.TRUE, System.currentTimeMillis() + 15 * 1000, Boolean.FALSE);
                    }
                    this.pendingItems.set(i, null);
                }
                for (int i = 0; i < this.driverState.orders.size(); i++) {
                    OrderInfo orderInfo = this.driverState.orders.get(i);
                    if (orderInfo.details.orderId.equals("0")) {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                        String teleTime = format.format(new Date(this.gpsData.createdAt)).replace(" ", "T");
                        String request;
                        if (AppConfig.format.equals("xml")) {
                            request = "<mdv ver=\"1\" command=\"add_board_order\" ><sat>" + this.gpsData.tripId + "</sat><gpstype>" + this.gpsData.driverId
                                    + "</gpstype><teletime>" + teleTime + "</teletime><course>" + this.gpsData.fromLat + "</course><speed>"
                                    + this.gpsData.fromLng + "</speed><lat>" + this.gpsData.toLat + "</lat><lon>" + this.gpsData.toLng + "</lon><tariffs>" + orderInfo.details.orderNote
                                    + "</tariffs></mdv>";
                        } else {
                            request = "";
                        }
                        if (AppConfig.format.equals("json")) {
                            String json = "{ \"cmd\":\"add_board_order\",  \"sat\":\"" + this.gpsData.tripId + "\", ";
                            json = json + " \"gpstype\":\"" + this.gpsData.driverId + "\", ";
                            json = json + " \"teletime\":\"" + teleTime + "\", ";
                            json = json + " \"course\":\"" + this.gpsData.fromLat + "\", ";
                            json = json + " \"speed\":\"" + this.gpsData.fromLng + "\", ";
                            json = json + " \"lat\":\"" + this.gpsData.toLat + "\", ";
                            json = json + " \"lon\":\"" + this.gpsData.toLng + "\", ";
                            json = json + " \"tariffs\":\"" + orderInfo.details.orderNote + "\" ";
                            request = json + "}";
                        }
                        sendXmlToServer(request, Boolean.TRUE, Boolean.TRUE, System.currentTimeMillis() + 15 * 1000, Boolean.FALSE);
                    }
                }
                int offset = this.byteCodec.readShort(data, 0) * 6 + 2;
                short pointCount = this.byteCodec.readShort(data, offset);
                int position = offset + 2;
                this.driverState.archive.clear();
                for (int i = 0; i < pointCount; i++) {
                    OrderPoint orderPoint = new OrderPoint();
                    orderPoint.id = this.byteCodec.readInt(data, position) + "";
                    position += 4;
                    // The text holds three lines separated by '\r'
                    String[] lines = (orderPoint.thirdLine = this.byteCodec.readString(data, position + 2, this.byteCodec.readShort(data, position))).split("\r");
                    orderPoint.thirdLine = lines[2];
                    orderPoint.firstLine = lines[0];
                    orderPoint.secondLine = lines[1];
                    position += this.byteCodec.readShort(data, position) + 2;
                    this.driverState.archive.add(orderPoint);
                }
                refreshFragments();
            } catch (Exception e) {
                Log.e("iTaxi_", "Ошибка:" + e.getMessage());
            }
            this.pendingItems.clear();
        }

        // Full order info in XML
        if (command == -2147483594 || command == 54) {
            InputSource inputSource = new InputSource();
            try {
                String xml = this.byteCodec.readString(data, 39, data.length - 39);
                inputSource.setCharacterStream(new StringReader(xml));
            } catch (Exception e) {
                Log.e("iTaxi_", "Err=>" + e.getMessage());
            }
            Document document;
            try {
                document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputSource);
            } catch (SAXException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
                return;
            }
            Element documentElement = document.getDocumentElement();
            NodeList childNodes = documentElement.getChildNodes();
            String orderId = documentElement.getAttribute("ID");
            int result = Integer.parseInt(documentElement.getAttribute("Result"));
            Log.d("iTaxi_", "GetOrderN4=> Ord: " + orderId + " with Result: " + result);
            OrderDetails order = null;
            if (result == 0) {
                order = new OrderDetails();
                order.history = new ArrayList<>();
                order.extraItems = new ArrayList<>();
                order.orderId = orderId;
            }
            StatusInfo statusInfo = null;
            if (result == 1) {
                statusInfo = new StatusInfo();
                statusInfo.text = orderId;
            }
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node item = childNodes.item(i);
                if (item.getNodeName().equals("ShowTime")) {
                    if (result == 0) {
                        order.statusCode = Integer.parseInt(item.getTextContent());
                    }
                    if (result == 1) {
                        statusInfo.type = Integer.parseInt(item.getTextContent());
                    }
                }
                if (item.getNodeName().equals("SoundTime")) {
                    if (result == 0) {
                        order.stateCode = Integer.parseInt(item.getTextContent());
                    }
                    if (result == 1) {
                        statusInfo.state = Integer.parseInt(item.getTextContent());
                    }
                }
                if (item.getNodeName().equals("TXTMessage")) {
                    if (result == 0) {
                        order.comment = item.getTextContent();
                    }
                    if (result == 1) {
                        statusInfo.title = item.getTextContent();
                    }
                }
                if (item.getNodeName().equals("Start")) {
                    order.payType = item.getTextContent();
                }
                if (item.getNodeName().equals("trf_info")) {
                    this.driverState.reloadTariffs();
                }
                if (item.getNodeName().equals("start_region")) {
                    order.carClass = item.getTextContent();
                }
                if (item.getNodeName().equals("start_admin_region")) {
                    order.startAdminRegion = item.getTextContent();
                }
                if (item.getNodeName().equals("Stop")) {
                    order.comments = item.getTextContent();
                    try {
                        order.rating = Integer.parseInt(item.getAttributes().getNamedItem("BuyStopAddr").getNodeValue());
                        order.status = item.getAttributes().getNamedItem("BuyStopAddrInfo").getNodeValue();
                    } catch (Exception e) {
                        order.rating = 0;
                    }
                }
                if (item.getNodeName().equals("Comment")) {
                    order.cardNumber = item.getTextContent();
                }
                if (item.getNodeName().equals("TypeExtOrder")) {
                    order.phone = item.getTextContent();
                }
                if (item.getNodeName().equals("PatternCheck")) {
                    order.statusText = item.getTextContent();
                }
                if (item.getNodeName().equals("Auction")) {
                    order.stopCount = XmlParamReader.getIntAttribute(item, "enable");
                    order.sumA = Float.parseFloat(item.getAttributes().getNamedItem("Step").getNodeValue());
                    order.sumB = Float.parseFloat(item.getAttributes().getNamedItem("MinMoney").getNodeValue());
                    order.cost = Float.parseFloat(item.getAttributes().getNamedItem("Auction_money").getNodeValue());
                }
                if (item.getNodeName().equals("Chat")) {
                    order.flagCount = XmlParamReader.getIntAttribute(item, "enable");
                }
                if (item.getNodeName().equals("Subvention")) {
                    order.weight = Double.parseDouble(item.getAttributes().getNamedItem("money").getNodeValue());
                    order.selectedIndex = XmlParamReader.getIntAttribute(item, "color");
                }
                if (item.getNodeName().equals("add_money_client")) {
                    order.tip = Double.parseDouble(item.getAttributes().getNamedItem("money").getNodeValue());
                    order.routeIndex = XmlParamReader.getIntAttribute(item, "color");
                }
                if (item.getNodeName().equals("DistOrder")) {
                    order.speed = Double.parseDouble(item.getTextContent());
                }
                if (item.getNodeName().equals("check_print")) {
                    order.adultCount = XmlParamReader.getIntAttribute(item, "print");
                    order.luggageCount = XmlParamReader.getIntAttribute(item, "time_wait");
                }
                if (item.getNodeName().equals("Tariff_ID")) {
                    order.orderNote = item.getTextContent();
                }
                if (item.getNodeName().equals("TypePay_ID")) {
                    order.clientId = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("MixTypePay")) {
                    order.totalDistance = Double.parseDouble(item.getAttributes().getNamedItem("Money_PayID1").getNodeValue());
                    order.totalTime = Double.parseDouble(item.getAttributes().getNamedItem("Money_PayID2").getNodeValue());
                    order.passengerCount = XmlParamReader.getIntAttribute(item, "TypePayID1");
                    order.childCount = XmlParamReader.getIntAttribute(item, "TypePayID2");
                }
                if (item.getNodeName().equals("LatStart")) {
                    order.pickupLat = Double.parseDouble(item.getTextContent());
                }
                if (item.getNodeName().equals("Is_sign_user")) {
                    order.flag = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("Is_sign_user_header")) {
                    order.tag = item.getTextContent();
                }
                if (item.getNodeName().equals("ClientPayViaMobileAppl")) {
                    order.rateIndex = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("HideLastTimePodachi")) {
                    order.rateCode = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("WhoPayCard")) {
                    order.mode = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("WaitPayCard")) {
                    order.levelCode = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("TextTrf")) {
                    order.label = item.getTextContent();
                }
                if (item.getNodeName().equals("PhoneClient")) {
                    order.remark = item.getTextContent();
                }
                if (item.getNodeName().equals("PhoneDisp")) {
                    order.extraNote = item.getTextContent();
                }
                if (item.getNodeName().equals("PlanNumFlights")) {
                    order.planNumFlights = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("ShowTaxometr")) {
                    order.serviceCode = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("LongStart")) {
                    order.pickupLng = Double.parseDouble(item.getTextContent());
                }
                if (item.getNodeName().equals("LatStop")) {
                    order.destLat = Double.parseDouble(item.getTextContent());
                }
                if (item.getNodeName().equals("LongStop")) {
                    order.destLng = Double.parseDouble(item.getTextContent());
                }
                if (item.getNodeName().equals("End_adrs")) {
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        Node child = item.getChildNodes().item(k);
                        try {
                            AddressPoint point = new AddressPoint();
                            point.id = Integer.parseInt(child.getAttributes().getNamedItem("id").getNodeValue());
                            point.orderNum = Integer.parseInt(child.getAttributes().getNamedItem("ord").getNodeValue());
                            point.isControlAdr = Integer.parseInt(child.getAttributes().getNamedItem("is_control_adr").getNodeValue());
                            point.timeAlert = Integer.parseInt(child.getAttributes().getNamedItem("time_alert").getNodeValue());
                            point.stopEnd = Integer.parseInt(child.getAttributes().getNamedItem("stop_end").getNodeValue());
                            point.homeId = Integer.parseInt(child.getAttributes().getNamedItem("home_id").getNodeValue());
                            point.latitude = Double.parseDouble(child.getAttributes().getNamedItem("lat").getNodeValue());
                            point.longitude = Double.parseDouble(child.getAttributes().getNamedItem("long").getNodeValue());
                            point.radiusControl = Double.parseDouble(child.getAttributes().getNamedItem("radius_control").getNodeValue());
                            point.region = child.getAttributes().getNamedItem("region").getNodeValue();
                            point.adminRegion = child.getAttributes().getNamedItem("admin_region").getNodeValue();
                            point.street = child.getAttributes().getNamedItem("street").getNodeValue();
                            point.home = child.getAttributes().getNamedItem("home").getNodeValue();
                            point.fullAdr = child.getAttributes().getNamedItem("full_adr").getNodeValue();
                            point.comment = child.getTextContent();
                            order.stops.add(point);
                        } catch (Exception e) {
                            Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                        }
                    }
                }
                if (item.getNodeName().equals("EQP_Active")) {
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        Node child = item.getChildNodes().item(k);
                        try {
                            TariffInfo tariffInfo = new TariffInfo();
                            tariffInfo.id = Integer.parseInt(child.getAttributes().getNamedItem("ID").getNodeValue());
                            tariffInfo.title = child.getAttributes().getNamedItem("Name").getNodeValue();
                            tariffInfo.rate = Double.parseDouble(child.getAttributes().getNamedItem("Money").getNodeValue());
                            tariffInfo.code = child.getAttributes().getNamedItem("TableInfo").getNodeValue();
                            tariffInfo.index = 1;
                            tariffInfo.count = 1;
                            tariffInfo.kind = Integer.parseInt(child.getAttributes().getNamedItem("is_TableClientInfo").getNodeValue());
                            order.history.add(tariffInfo);
                        } catch (Exception e) {
                            Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                        }
                    }
                }
                if (item.getNodeName().equals("Accounts")) {
                    order.extraItems.clear();
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        Node child = item.getChildNodes().item(k);
                        try {
                            AccountInfo account = new AccountInfo();
                            account.typePayId = Integer.parseInt(child.getAttributes().getNamedItem("TypePay_ID").getNodeValue());
                            account.balance = Double.parseDouble(child.getAttributes().getNamedItem("Balance").getNodeValue());
                            account.limitBalance = Double.parseDouble(child.getAttributes().getNamedItem("LimitBalance").getNodeValue());
                            account.comment = child.getAttributes().getNamedItem("Comment").getNodeValue();
                            account.id = child.getAttributes().getNamedItem("ID").getNodeValue();
                            order.extraItems.add(account);
                        } catch (Exception e) {
                            Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                        }
                    }
                }
                if (item.getNodeName().equals("OrderCalcAddButtonList")) {
                    order.services.clear();
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        Node child = item.getChildNodes().item(k);
                        try {
                            LabelInfo labelInfo = new LabelInfo();
                            labelInfo.label = child.getAttributes().getNamedItem("Name").getNodeValue();
                            labelInfo.value = child.getAttributes().getNamedItem("IconName").getNodeValue();
                            labelInfo.hint = child.getTextContent();
                            order.services.add(labelInfo);
                        } catch (Exception e) {
                            Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                        }
                    }
                }
                if (item.getNodeName().equals("Events")) {
                    this.eventList.clear();
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        Node child = item.getChildNodes().item(k);
                        try {
                            OrderRecord orderRecord = new OrderRecord();
                            orderRecord.title = child.getAttributes().getNamedItem("Name").getNodeValue();
                            orderRecord.address = child.getAttributes().getNamedItem("NameIcon").getNodeValue();
                            orderRecord.limit = Integer.parseInt(child.getAttributes().getNamedItem("ResultCode").getNodeValue());
                            try {
                                orderRecord.count = Integer.parseInt(child.getAttributes().getNamedItem("Val").getNodeValue());
                            } catch (Exception e) {
                            }
                            this.eventList.add(orderRecord);
                        } catch (Exception e) {
                            Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                        }
                    }
                }
                if (item.getNodeName().equals("ControlStatus")) {
                    order.options.clear();
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        Node child = item.getChildNodes().item(k);
                        try {
                            TariffData controlPoint = new TariffData();
                            controlPoint.zoneId = Integer.parseInt(child.getAttributes().getNamedItem("s").getNodeValue());
                            controlPoint.basePrice = Double.parseDouble(child.getAttributes().getNamedItem("lat").getNodeValue());
                            controlPoint.pricePerKm = Double.parseDouble(child.getAttributes().getNamedItem("lng").getNodeValue());
                            controlPoint.pricePerMinute = Double.parseDouble(child.getAttributes().getNamedItem("r").getNodeValue());
                            controlPoint.minFare = Integer.parseInt(child.getAttributes().getNamedItem("ContolExit").getNodeValue());
                            order.options.add(controlPoint);
                        } catch (Exception e) {
                            Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                        }
                    }
                }
                if (item.getNodeName().equals("ISMTS")) {
                    order.reviews.clear();
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        Node child = item.getChildNodes().item(k);
                        try {
                            MenuNode statusButton = new MenuNode();
                            statusButton.kind = Integer.parseInt(child.getAttributes().getNamedItem("ID").getNodeValue());
                            statusButton.state = Integer.parseInt(child.getAttributes().getNamedItem("StatusID").getNodeValue());
                            statusButton.count = Integer.parseInt(child.getAttributes().getNamedItem("ToStatusID").getNodeValue());
                            statusButton.index = Integer.parseInt(child.getAttributes().getNamedItem("ButtonPos").getNodeValue());
                            statusButton.label = item.getChildNodes().item(k).getTextContent();
                            for (int m = 0; m < child.getChildNodes().getLength(); m++) {
                                MenuNode menuNode = new MenuNode();
                                menuNode.kind = Integer.parseInt(child.getChildNodes().item(m).getAttributes()
                                        .getNamedItem("ID").getNodeValue());
                                menuNode.state = Integer.parseInt(child.getChildNodes().item(m).getAttributes()
                                        .getNamedItem("StatusID").getNodeValue());
                                menuNode.count = Integer.parseInt(child.getChildNodes().item(m).getAttributes()
                                        .getNamedItem("ToStatusID").getNodeValue());
                                menuNode.index = Integer.parseInt(child.getChildNodes().item(m).getAttributes()
                                        .getNamedItem("ButtonPos").getNodeValue());
                                menuNode.label = child.getChildNodes().item(m).getTextContent();
                                statusButton.children.add(menuNode);
                            }
                            order.reviews.add(statusButton);
                        } catch (Exception e) {
                            Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                        }
                    }
                }
                if (item.getNodeName().equals("DSC_Active")) {
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        item.getChildNodes().item(k);
                    }
                }
                if (item.getNodeName().equals("DCBS")) {
                    order.tariffIds.clear();
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        try {
                            Node child = item.getChildNodes().item(k);
                            order.tariffIds.add(Integer.parseInt(child.getTextContent()));
                        } catch (Exception e) {
                            Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                        }
                    }
                }
                if (item.getNodeName().equals("HTPBS")) {
                    order.zoneIds.clear();
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        try {
                            Node child = item.getChildNodes().item(k);
                            order.zoneIds.add(Integer.parseInt(child.getTextContent()));
                        } catch (Exception e) {
                            Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                        }
                    }
                }
                if (item.getNodeName().equals("HMPTS")) {
                    order.routeIds.clear();
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        try {
                            Node child = item.getChildNodes().item(k);
                            order.routeIds.add(Integer.parseInt(child.getTextContent()));
                        } catch (Exception e) {
                            Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                        }
                    }
                }
                if (item.getNodeName().equals("HEATS")) {
                    order.stopIds.clear();
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        try {
                            Node child = item.getChildNodes().item(k);
                            order.stopIds.add(Integer.parseInt(child.getTextContent()));
                        } catch (Exception e) {
                            Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                        }
                    }
                }
                if (item.getNodeName().equals("SPCMT")) {
                    order.pointIds.clear();
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        try {
                            Node child = item.getChildNodes().item(k);
                            order.pointIds.add(Integer.parseInt(child.getTextContent()));
                        } catch (Exception e) {
                            Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                        }
                    }
                }
                if (item.getNodeName().equals("TimePodachi")) {
                    try {
                        long time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
                                .parse(item.getTextContent()).getTime();
                        order.createdTime = time;
                        order.startTime = time;
                        order.endTime = time;
                    } catch (DOMException e) {
                        Log.e("iTaxi_", "Error:" + e.getMessage());
                    } catch (ParseException e) {
                        Log.e("iTaxi_", "Error2:" + e.getMessage());
                    }
                }
                if (item.getNodeName().equals("Is_NearOrder")) {
                    order.priority = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("MinMoney")) {
                    order.latitude = Double.parseDouble(item.getTextContent());
                }
                if (item.getNodeName().equals("PreCalcMoney")) {
                    order.longitude = Double.parseDouble(item.getTextContent());
                    order.rate = Double.parseDouble(item.getTextContent());
                }
                if (item.getNodeName().equals("name_client")) {
                    order.address = item.getTextContent();
                }
                if (item.getNodeName().equals("good_order")) {
                    order.zone = item.getTextContent();
                }
                if (item.getNodeName().equals("bad_order")) {
                    order.zoneExtra = item.getTextContent();
                }
                if (item.getNodeName().equals("url")) {
                    order.addressExtra = item.getTextContent();
                }
                if (item.getNodeName().equals("FixMoney")) {
                    order.pointIndex = 1;
                    order.latitude = Double.parseDouble(item.getTextContent());
                }
                if (item.getNodeName().equals("Status")) {
                    order.typeId = Integer.parseInt(item.getTextContent());
                    // Status 9 is stored as status 3 with the dial time set to now
                    if (order.typeId == 9) {
                        order.paid = Boolean.TRUE;
                        order.updatedTime = System.currentTimeMillis();
                        order.typeId = 3;
                    } else {
                        order.paid = Boolean.FALSE;
                    }
                    this.counter = -1;
                }
                if (item.getNodeName().equals("TimeDial")) {
                    try {
                        order.updatedTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
                                .parse(item.getTextContent()).getTime();
                        order.paid = Boolean.TRUE;
                    } catch (DOMException e) {
                        Log.e("iTaxi_", "Error TimeDial:" + e.getMessage());
                    } catch (ParseException e) {
                        Log.e("iTaxi_", "Error2 TimeDial:" + e.getMessage());
                    }
                }
                if (item.getNodeName().equals("conf")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("TxtMsg", item.getTextContent());
                    bundle.putString("ID", order.orderId);
                    bundle.putInt("WaitTime", Integer.parseInt(item.getAttributes().getNamedItem("time").getNodeValue()));
                    showDialog(35, bundle);
                }
            }
            if (result == 0) {
                this.counter = -1;
                this.driverState.upsertJob(order);
                refreshStatus();
                int shiftCommand = this.driverState.getOrderTagInt("<SHF ", order.orderId);
                if (shiftCommand > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("Label", "");
                    bundle.putString("ID", order.orderId);
                    bundle.putInt("Command", shiftCommand);
                    showDialog(7, bundle);
                }
                if (this.eventList.size() > 0) {
                    showDialog(23);
                }
                bringTaskToFront();
            }
            if (result == 1) {
                this.counter = -1;
                this.driverState.removeOrder("" + statusInfo.text);
                this.driverState.queueMessage(statusInfo);
                showTitledSuccessMessage(statusInfo.title, statusInfo.description, statusInfo.type * 1000);
                return;
            }
        }

        if (command != 56 && command != -2147483592 && command != 57) {
            return;
        }
        String xml = this.byteCodec.readString(data, 39, data.length - 39);
        if (xml.equals("")) {
            return;
        }
        Log.d("iTaxi_", "GetXML=> " + xml);
        if (xml.indexOf("<mdv") != -1) {
            runXml(xml);
        } else {
            handleServerResponse(xml);
        }
    }

    /**
     * Values 0..49 show the shift-on icon and stop the poll timer. Any other value, including the
     * initial -1, shows shift-off and starts it.
     */
    public void setDriverStatus(int stat) {
        driverStatus = stat;
        // With no root view the status is still stored, but neither the icons nor the timer
        // change.
        if(topPanel==null)return;
        ImageView im = (ImageView) topPanel.findViewById(R.id.stat_stat_button);
        ImageView im2 = (ImageView) topPanel.findViewById(R.id.bat_stat);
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
                        pollTimer.schedule(new ActivityWatchdogTask(this), 0, 1000);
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

        sendXmlToServer(s2, true, true, TimeUtil.deadlineMillis(20), false);
    }


    public GoogleMap loadMap() {
        SupportMapFragment eMapView = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (eMapView != null) {
            // Hand this callback to the map; it is queued until the map delegate exists
            // (a remote failure is rethrown unchecked).
            eMapView.getMapAsync(this);
        }
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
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

    /**
     * Dispatches one menu action code. Only the two regrouping codes (-2, and 2000 or more) return
     * true; every other code, unknown ones included, returns false. The code ranges do not
     * overlap, so at most one branch runs even where a branch has no return.
     */
    public Boolean handleMenuItem(int item) {

        if (item == -2) {

            /*
             * Get actual menu items
             */
            carStore.getButtonsForGroup(0, menuItems);

            ListView lv;
            lv = (ListView) MainActivity.this
                    .findViewById(R.id.main_menu_list_view);
            // menuItems is refilled in place, and the adapter is then told that its data changed.
            listAdapter.notifyDataSetChanged();

            return true;

        }

        /* Handle groups */
        if (item >= 2000) {

            /*
             * Get actual menu items
             */
            carStore.getButtonsForGroup(item - 2000, menuItems);

            ListView lv;
            lv = (ListView) MainActivity.this
                    .findViewById(R.id.main_menu_list_view);

            listAdapter.notifyDataSetChanged();
            return true;

        }

        /* Open external map or navigator */
        if (item == 1) {

            SharedPreferences sharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
            // The map choice is stored as a string preference and parsed here. With no stored
            // value branch 8 runs, and a non-numeric value throws NumberFormatException out of
            // this method.
            int apiMap = Integer.parseInt(sharedPrefs.getString("UseExtMap",
                    "8"));
            GeoPoint rtPoint = driverState.getCurrentCharge();
            // This fallback view is used only by branch 0 when there is no current target.
            Uri loc = Uri.parse("geo:59.9502,30.3170?z=10");

            if (rtPoint != null) {
                loc = Uri.parse("geo:" + Double.valueOf(rtPoint.latitude).toString()
                        + "," + Double.valueOf(rtPoint.longitude).toString() + "?z=10");
            }

            if (apiMap == 0) {

                startActivity(new Intent(Intent.ACTION_VIEW, loc));

            }

            // A broadcast does not fail when no receiver is registered, so a missing navigator
            // goes unnoticed here. This branch does nothing without a target.
            if ((apiMap == 1) && (rtPoint != null)) {

                // navigate only to valid point

                final String INTEGRATION_ACTION =
                        "com.shturmann.nav.action.REMOTE_CALL";

                final String PARAM_ROUTETO =
                        "ipc://com.shturmann.nav/routeto";

                Intent nav = new Intent(INTEGRATION_ACTION);
                nav.addCategory(Intent.CATEGORY_DEFAULT);
                nav.setData(Uri.parse(new String(PARAM_ROUTETO
                        + "?lat=" + Double.valueOf(rtPoint.latitude).toString()
                        + "&lon=" + Double.valueOf(rtPoint.longitude).toString())));
                sendBroadcast(nav);

            }

            // Without a target, the view action is sent with fixed coordinates instead of a route.
            if (apiMap == 2) {

                String BROADCAST_ACTION = "com.cdcom.naviapps.progorod.VIEW";
                Intent intent = new Intent();
                if (rtPoint != null) {
                    intent
                            .setAction("com.cdcom.naviapps.progorod.ROUTE");
                    intent.putExtra("points", new double[]{
                            rtPoint.latitude,
                            rtPoint.longitude
                    });
                } else {
                    intent.setAction(BROADCAST_ACTION);
                    intent
                            .putExtra("points", new double[]{55.35563, 37.424264});
                }
                sendBroadcast(intent);

            }

            if (apiMap == 3) {

                Intent intent = new Intent(
                        "ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");

                // проверим, что приложение может быть вызвано с
                // указанными параметрами
                PackageManager packageManager = this.getPackageManager();
                // Resolution is checked before setPackage, so any handler of this action counts as
                // installed.
                List<ResolveInfo> activities = packageManager
                        .queryIntentActivities(intent, 0);
                boolean isIntentSafe = activities != null && activities.size() > 0;

                // если нет, то отправляем на скачивание и завершаем
                // процесс
                if (!isIntentSafe) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri
                            .parse("market://details?id=ru.yandex.yandexnavi"));
                    startActivity(intent);
                    return false;
                }

                // заполним параметры приложения
                intent.setPackage("ru.yandex.yandexnavi");

                if (rtPoint != null) {
                    // укажем "назначение"

                    intent.putExtra("lat_to", rtPoint.latitude);

                    intent.putExtra("lon_to", rtPoint.longitude);

                }

                startActivity(intent);

            }

            /* Yandex Maps */
            if (apiMap == 4) {
                // This branch has no install check and no catch, so a missing package makes
                // startActivity throw ActivityNotFoundException to the caller.
                Intent intent = new Intent(
                        "ru.yandex.yandexmaps.action.BUILD_ROUTE_ON_MAP");

                intent.setPackage("ru.yandex.yandexmaps");
                if (rtPoint != null) {
                    // With a target the route runs from the last GPS fix to it. Without one, the
                    // last fix itself becomes the destination.
                    intent.putExtra("lat_from", gpsData.toLat);
                    intent.putExtra("lon_from", gpsData.toLng);
                    intent.putExtra("lat_to", rtPoint.latitude);
                    intent.putExtra("lon_to", rtPoint.longitude);
                } else {
                    intent.putExtra("lat_to", gpsData.toLat);
                    intent.putExtra("lon_to", gpsData.toLng);

                }
                startActivity(intent);
            }

            if (apiMap == 5) {

                // Any failure to start is only logged, so the user sees nothing.
                try {
                    Intent cgIntent;
                    if (rtPoint != null) {
                        cgIntent = new Intent();
                        cgIntent.setAction(android.content.Intent.ACTION_SEND);
                        cgIntent
                                .setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
                        // Coordinates use Double's default toString, separated by spaces: "cgcmd
                        // setroute 1 <lat> <lon>".
                        cgIntent.putExtra("android.intent.extra.TEXT", "cgcmd setroute 1 "
                                + rtPoint.latitude + " " + rtPoint.longitude);
                        cgIntent.setPackage("net.probki.cityguide.taxi");
                    } else {
                        cgIntent = new Intent();
                        cgIntent.setAction(android.content.Intent.ACTION_SEND);
                        cgIntent
                                .setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
                        cgIntent.putExtra("android.intent.extra.TEXT", "cgcmd view 0 0");
                        cgIntent.setPackage("net.probki.cityguide.taxi");
                    }
                    startActivity(cgIntent);
                } catch (Exception e) {
                    Log.d("iTaxi_", "Ошибка :" + e.getMessage());
                }
            }

            if (apiMap == 6) {
                // выбран CG probki

                try {
                    Intent cgIntent;
                    if (rtPoint != null) {
                        cgIntent = new Intent();
                        cgIntent.setAction(android.content.Intent.ACTION_SEND);
                        cgIntent
                                .setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
                        cgIntent.putExtra("android.intent.extra.TEXT", "cgcmd setroute 1 "
                                + rtPoint.latitude + " " + rtPoint.longitude);
                        cgIntent.setPackage("cityguide.probki.net");
                        PackageManager packageManager = this
                                .getPackageManager();
                        // Resolution is checked after setPackage, so only the named package
                        // counts. When it is missing, the store page opens and the method returns
                        // false without sending the command.
                        List<ResolveInfo> activities = packageManager
                                .queryIntentActivities(cgIntent, 0);
                        boolean isIntentSafe = activities != null && activities.size() > 0;
                        if (!isIntentSafe) {
                            // app not installed
                            cgIntent = new Intent(Intent.ACTION_VIEW);
                            cgIntent
                                    .setData(Uri
                                            .parse("market://details?id=cityguide.probki.net"));
                            startActivity(cgIntent);
                            return false;
                        }
                    } else {
                        cgIntent = new Intent();
                        cgIntent.setAction(android.content.Intent.ACTION_SEND);
                        cgIntent
                                .setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
                        // Without a target the existing route is cleared rather than a plain view
                        // being opened.
                        cgIntent.putExtra("android.intent.extra.TEXT", "cgcmd delroute");
                        cgIntent.setPackage("cityguide.probki.net");

                        PackageManager packageManager = this
                                .getPackageManager();
                        List<ResolveInfo> activities = packageManager
                                .queryIntentActivities(cgIntent, 0);
                        boolean isIntentSafe = activities != null && activities.size() > 0;
                        if (!isIntentSafe) {
                            // app not installed
                            cgIntent = new Intent(Intent.ACTION_VIEW);
                            cgIntent
                                    .setData(Uri
                                            .parse("market://details?id=cityguide.probki.net"));
                            startActivity(cgIntent);
                            return false;
                        }

                    }
                    startActivity(cgIntent);
                } catch (Exception e) {
                    Log.d("iTaxi_", "Ошибка :" + e.getMessage());
                }

            }

            if (apiMap == 7) {
                // выбран probkiNET

                try {
                    Intent cgIntent;
                    if (rtPoint != null) {
                        cgIntent = new Intent();
                        cgIntent.setAction(android.content.Intent.ACTION_SEND);
                        cgIntent
                                .setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
                        cgIntent.putExtra("android.intent.extra.TEXT", "cgcmd setroute 1 "
                                + rtPoint.latitude + " " + rtPoint.longitude);
                        cgIntent.setPackage("net.probki.geonet");
                        PackageManager packageManager = this
                                .getPackageManager();
                        List<ResolveInfo> activities = packageManager
                                .queryIntentActivities(cgIntent, 0);
                        boolean isIntentSafe = activities != null && activities.size() > 0;
                        if (!isIntentSafe) {
                            // app not installed
                            cgIntent = new Intent(Intent.ACTION_VIEW);
                            cgIntent
                                    .setData(Uri.parse("market://details?id=net.probki.geonet"));
                            startActivity(cgIntent);
                            return false;
                        }
                    } else {
                        cgIntent = new Intent();
                        cgIntent.setAction(android.content.Intent.ACTION_SEND);
                        cgIntent
                                .setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
                        cgIntent.putExtra("android.intent.extra.TEXT", "cgcmd delroute");
                        cgIntent.setPackage("net.probki.geonet");

                        PackageManager packageManager = this
                                .getPackageManager();
                        List<ResolveInfo> activities = packageManager
                                .queryIntentActivities(cgIntent, 0);
                        boolean isIntentSafe = activities != null && activities.size() > 0;
                        if (!isIntentSafe) {
                            // app not installed
                            cgIntent = new Intent(Intent.ACTION_VIEW);
                            cgIntent
                                    .setData(Uri.parse("market://details?id=net.probki.geonet"));
                            startActivity(cgIntent);
                            return false;
                        }

                    }
                    startActivity(cgIntent);
                } catch (Exception e) {
                    Log.d("iTaxi_", "Ошибка :" + e.getMessage());
                }

            }

            if (apiMap == 8) {
                // выбран ProbkiBGEO
                try {
                    Intent cgIntent;
                    if (rtPoint != null) {
                        cgIntent = new Intent();
                        cgIntent.setAction(android.content.Intent.ACTION_SEND);
                        cgIntent
                                .setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
                        cgIntent.putExtra("android.intent.extra.TEXT", "cgcmd setroute 1 "
                                + rtPoint.latitude + " " + rtPoint.longitude);
                        cgIntent.setPackage("net.probki.bgeo");
                        PackageManager packageManager = this
                                .getPackageManager();
                        List<ResolveInfo> activities = packageManager
                                .queryIntentActivities(cgIntent, 0);
                        boolean isIntentSafe = activities != null && activities.size() > 0;
                        if (!isIntentSafe) {
                            // app not installed
                            cgIntent = new Intent(Intent.ACTION_VIEW);
                            cgIntent
                                    .setData(Uri.parse("market://details?id=net.probki.bgeo"));
                            startActivity(cgIntent);
                            return false;
                        }
                    } else {
                        cgIntent = new Intent();
                        cgIntent.setAction(android.content.Intent.ACTION_SEND);
                        cgIntent
                                .setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
                        cgIntent.putExtra("android.intent.extra.TEXT", "cgcmd delroute");
                        cgIntent.setPackage("net.probki.bgeo");

                        PackageManager packageManager = this
                                .getPackageManager();
                        List<ResolveInfo> activities = packageManager
                                .queryIntentActivities(cgIntent, 0);
                        boolean isIntentSafe = activities != null && activities.size() > 0;
                        if (!isIntentSafe) {
                            // app not installed
                            cgIntent = new Intent(Intent.ACTION_VIEW);
                            cgIntent
                                    .setData(Uri.parse("market://details?id=net.probki.bgeo"));
                            startActivity(cgIntent);
                            return false;
                        }

                    }
                    startActivity(cgIntent);
                } catch (Exception e) {
                    Log.d("iTaxi_", "Ошибка :" + e.getMessage());
                }
            }

            if (apiMap == 9) {
                // выбран навигатор Sygic Navigator
                try {
                    try {
                        // getPackageInfo throws NameNotFoundException when the package is absent.
                        // That opens the store listing and ends the method with false.
                        getPackageManager().getPackageInfo("com.sygic.aura", 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        // app not installed
                        Intent cidirect = new Intent(Intent.ACTION_VIEW);
                        cidirect
                                .setData(Uri.parse("market://details?id=com.sygic.aura"));
                        startActivity(cidirect);
                        return false;
                    }
                    if (rtPoint != null) {
                        String lon = "" + rtPoint.longitude;
                        String lat = "" + rtPoint.latitude;
                        // Sygic expects longitude first
                        String url = "com.sygic.aura://coordinate|" + lon + "|"
                                + lat + "|drive";
                        Intent cgIntent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse(url));
                        startActivity(cgIntent);

                        // Every outcome of this branch returns false.
                        return false;
                    } else {
                        Intent cgIntent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse("com.sygic.aura://"));
                        startActivity(cgIntent);
                        return false;
                    }
                } catch (Exception e) {
                    Log.d("iTaxi_", "Ошибка :" + e.getMessage());
                }

            }

            if (apiMap == 10) {
                // выбран навигатор Navitel Navigator

                try {

                    Uri gmmIntentUri_ = Uri.parse("navitelApi:navigate/to/waypoint/Home");
                    Intent mapIntent_ = new Intent(Intent.ACTION_VIEW, gmmIntentUri_);
                    mapIntent_.setPackage("com.navitel");

                    // This probe intent only tests whether the package is installed and is never
                    // started itself.
                    if (mapIntent_.resolveActivity(getPackageManager()) == null) {
                        Intent navitelDirect = new Intent(Intent.ACTION_VIEW);
                        navitelDirect.setData(Uri.parse("market://details?id=com.navitel"));
                        startActivity(navitelDirect);
                        return false;
                    }
                    // With a target this starts two activities: first the plain navigation URI,
                    // which the system may hand to any matching app, then the same URI pinned to
                    // the package.
                    if (rtPoint != null) {
                        String lon = "" + rtPoint.longitude;
                        String lat = "" + rtPoint.latitude;
                        String url = "google.navigation:ll=" + lat + "," + lon;
                        Intent cgIntent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse(url));
                        startActivity(cgIntent);

                        // Ссылка для навигации по адресу в Navitel Navigator
                        cgIntent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse(url))
                                .setPackage("com.navitel");
                        startActivity(cgIntent);
                        return false;
                    } else {
                        Intent cgIntent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse("navitelApi:"))
                                .setPackage("com.navitel");
                        startActivity(cgIntent);
                        return false;
                    }
                } catch (Exception e) {
                    Log.d("iTaxi_", "Ошибка :" + e.getMessage());
                }

            }

        }

        /* Zvonok */
        if (item == 2) {
            showDialog(0);
        }

        if (item == 4) {
            final String orderID = driverState.getFirstOrderId();
            // "0" is treated as the no-order value from getFirstOrderId.
            if (orderID.equals("0")) {
                showTitledErrorMessage(getResources().getString(R.string.Orderno),
                        getResources().getString(R.string.Callcustomer), 5000);

            } else {
                // The result of findOrder is used without a null check, so the id above must be
                // present among the orders.
                OrderInfo ci = driverState.findOrder(orderID);

                if (!ci.details.phone.equals("")) {
                    Uri loc = Uri.parse(String.format("tel:" + ci.details.phone));
                    startActivity(new Intent(Intent.ACTION_VIEW, loc));

                } else {
                    showTitledErrorMessage(getResources().getString(R.string.Callcustomer),
                            getResources().getString(R.string.InOrderNoPhone),
                            5000);

                }

            }
        }

        /* Driver events  */
        if ((item >= 50) && (item <= 69)) {

            // This is the time of the last GPS fix, not the send time. It is formatted in the
            // device's default time zone with no offset. Replacing the space gives the pattern
            // yyyy-MM-ddTHH:mm:ss.
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            String dateStr1 = dt.format(new Date(gpsData.createdAt));
            dateStr1 = dateStr1.replace(" ", "T");
            String outMsg = "";

            /* Events message */

            if (AppConfig.format.equals("xml")) {
                outMsg = "<mdv ver=\"1\" command=\"event_message\" Event_ID=\""
                        + Integer.toString(item) + "\" " + "Sat=\""
                        + gpsData.tripId + "\" " + "gpstype=\""
                        + gpsData.driverId + "\" " + "course=\""
                        + gpsData.fromLat + "\" " + "speed=\""
                        + gpsData.fromLng + "\" " + "lat=\""
                        + gpsData.toLat + "\" " + "lon=\""
                        + gpsData.toLng + "\" " + "teletime=\""
                        + dateStr1 + "\" " + "/>";
            }

            // All values go out as JSON strings, numbers included. If AppConfig.format is neither
            // "xml" nor "json", outMsg stays empty and the empty string is still sent.
            if (AppConfig.format.equals("json")) {

                final StringBuilder sb;
                // JSON format
                sb = new StringBuilder();

                sb.append("{ \"cmd\":\"event_message\", ");
                sb.append("\"Event_ID\":\"" + Integer.toString(item) + "\",");
                sb.append("\"Sat\":\"" + gpsData.tripId + "\",");
                sb.append("\"gpstype\":\"" + gpsData.driverId + "\",");
                sb.append("\"course\":\"" + gpsData.fromLat + "\",");
                sb.append("\"speed\":\"" + gpsData.fromLng + "\",");
                sb.append("\"lat\":\"" + gpsData.toLat + "\",");
                sb.append("\"lon\":\"" + gpsData.toLng + "\",");
                sb.append("\"teletime\":\"" + dateStr1 + "\" ");
                sb.append("}");
                outMsg = sb.toString();
            }

            sendXmlToServer(outMsg, true, true, TimeUtil.deadlineMillis(15), false);

        }

        /* Driver status  */
        if ((item >= 70) && (item <= 89)) {

            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            String dateStr3 = dt.format(new Date(gpsData.createdAt));
            dateStr3 = dateStr3.replace(" ", "T");
            String outMsg = "";
            if (AppConfig.format.equals("xml")) {
                outMsg = "<mdv ver=\"1\" command=\"driver_status\" Status_ID=\""
                        + Integer.toString(item) + "\" "
                        + "lat=\"" + gpsData.toLat + "\" "
                        + "lon=\"" + gpsData.toLng + "\" "
                        + "teletime=\"" + dateStr3 + "\" " + "/>";
            }

            // The JSON form carries only Status_ID, while the XML form also carries the position
            // and fix time.
            if (AppConfig.format.equals("json")) {

                final StringBuilder sb;
                // JSON format
                sb = new StringBuilder();
                sb.append("{ \"cmd\":\"driver_status\", ");
                sb.append(" \"Status_ID\":\"" + Integer.toString(item) + "\" ");

                sb.append("}");
                outMsg = sb.toString();
            }

            sendXmlToServer(outMsg, true, true, TimeUtil.deadlineMillis(15), false);

        }

        /* Get Tarrif  */
        if (item == 90) {

            // Tariffs are allowed only for a known status from 0 to 49. The initial driverStatus
            // of -1 is denied.
            if ((driverStatus >= 0) && (driverStatus < 50)) {

                String outMsg = "";
                if (AppConfig.format.equals("xml")) {
                    outMsg = "<mdv ver=\"1\" command=\"get_board_tarrifs\" />";
                }

                if (AppConfig.format.equals("json")) {

                    final StringBuilder sb;
                    // JSON format
                    sb = new StringBuilder();
                    sb.append("{ \"cmd\":\"get_board_tarrifs\" }");
                    outMsg = sb.toString();
                }
                sendXmlToServer(outMsg, true, true, TimeUtil.deadlineMillis(15), false);
                // Dialog 10 opens as soon as the request is queued, without waiting for the reply.
                showDialog(10);
            } else {
                showSuccessMessage(getString(R.string.AccessDenied), 6000);
            }
        }

        /**
         * Bookable orders
         */
        if (item == 20) {

            sendOrderListRequest("");
            // counter is set to the same number passed to switchFragment. The order-list request
            // is sent before the switch.
            counter = 4;
            switchFragment(4);
            return false;

        }

        /**
         * Dispatch card
         */
        if (item == 21) {

            counter = 11;
            switchFragment(11);
            return false;

        }

        /**
         * Dispatch priors
         */
        if (item == 25) {

            // These codes set counter and call refreshStatus without switching fragment; counter
            // is assigned before the call.
            counter = 14;
            this.refreshStatus();
            return false;

        }

        /**
         * Dispatch priors
         */
        if (item == 26) {

            counter = 10;
            this.refreshStatus();
            return false;

        }

        /**
         * Dispatch zones
         */
        if (item == 23) {

            this.updateZonesList();
            return false;

        }

        /**
         * Dispatcher message
         */
        if (item == 24) {

            counter = 12;

            // Command 53 is sent with an empty payload and a length of 0.
            byte[] payload = new byte[0];
            sendPacketToServer(53, payload, 0,
                    true, true, TimeUtil.deadlineMillis(15), false);
            return false;

        }

        /**
         * Driver balance
         */
        if (item == 22) {

            String outMsg = "";
            if (AppConfig.format.equals("xml")) {
                outMsg = "<mdv ver=\"1\" command=\"get_balance\" />";
            }

            if (AppConfig.format.equals("json")) {

                final StringBuilder sb;
                // JSON format
                sb = new StringBuilder();
                sb.append("{ \"cmd\":\"get_balance\" }");
                outMsg = sb.toString();
            }
            sendXmlToServer(outMsg, true, true, TimeUtil.deadlineMillis(15), false);

        }

        /* Настройки */
        if (item == 5) {
            Intent intent = new Intent(MainActivity.this,
                    TConfigClass.class);
            // The request code comes back with the activity result, so it must stay distinct from
            // the other codes used here (14, 8 and 5).
            startActivityForResult(intent, 3);
            return false;
        }

        /* Запросить параметры смены */
        if (item == 6) {
            Log.d("iTaxi_", "Start GetSmenaParam OnClick Menu");

            String outMsg = "";
            if (AppConfig.format.equals("xml")) {
                outMsg = "<mdv ver=\"1\" command=\"GetSmenaParam\" />";
            }

            if (AppConfig.format.equals("json")) {

                final StringBuilder sb;
                // JSON format
                sb = new StringBuilder();
                sb.append("{ \"cmd\":\"GetSmenaParam\" }");
                outMsg = sb.toString();
            }
            sendXmlToServer(outMsg, true, true, TimeUtil.deadlineMillis(15), false);

        }

        /* Свяжитесь с диспетчером приложения */
        if (item == 7) {
            Intent intent = new Intent(MainActivity.this,
                    TFeedBack.class);
            startActivityForResult(intent, 14);
            return false;
        }

        /* Расписание рейсов */
        if (item == 8) {
            Intent intent = new Intent(MainActivity.this,
                    TFligthSchedule.class);
            startActivityForResult(intent, 8);
            return false;
        }

        if (item == 9) {
            showDialog(17);
            return false;
        }

        if (item == 10) {
            showDialog(22);
            return false;
        }

        /* Take a photo into the Temp folder */
        if (item == 200) {

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
            // The file name is the capture time to the second (pattern yyyyMMddHHmmss.jpg) in the
            // Temp subfolder. Two captures within the same second get the same name.
            String caldate = dateFormatLocal.format(new Date());

            // with the storage unmounted there is no folder to take the photo into
            File appFolder = getAppFolder();
            if (appFolder == null)
                return false;
            File tempFolder = new File(appFolder, "Temp");
            tempFolder.mkdirs();
            // the camera is another app: it gets the file through the app's FileProvider
            Uri imgURI = FileProvider.getUriForFile(this, "solrato.iTaxi.provider", new File(tempFolder, caldate + ".jpg"));
            String filePath = imgURI.toString();

            intent.putExtra(MediaStore.EXTRA_OUTPUT, imgURI);
            startActivityForResult(intent, 5);
        }

        if (item == 201) {

            // The URL carries the first order id, which is "0" when there is no order, together
            // with AppConfig.getLastValue as the device value.
            Uri loc = Uri.parse("http://" + getServerIp() + ":6532/?Command=2&Order_ID=" + driverState.getFirstOrderId() + "&IDDevice=" + AppConfig.getLastValue());
            startActivity(new Intent(Intent.ACTION_VIEW, loc));

        }

        if (item == 202) {

            showDialog(40);
            return false;

        }

        /**
         * Share the application
         */
        if (item == 95) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            SharedPreferences sharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
            String def_msg_text = "Таксометр "
                    + getResources().getString(R.string.app_name) + " "
                    + getResources().getString(R.string.AboutCreate);
            // Stored preferences, when present, replace the default share text and subject.
            String text = sharedPrefs.getString("Share_msg", def_msg_text);
            String subj = sharedPrefs.getString("Share_topic",
                    "Приложение таксометр!");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subj);
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(sendIntent, "Share via"));
            return false;
        }

        if (item == 177) {

            counter = 12;
            switchFragment(12);
            return false;

        }

        return false;
    }

  public void refreshScreen(Boolean butonPressed_) {
    // Each step has its own try block, so a failure in the robot icon does not stop the fragment
    // and status refresh.
    try {
      ImageView robotStat = (ImageView) topPanel.findViewById(R.id.robot_stat);
      if (robotStat.getVisibility() == View.VISIBLE) {
        SharedPreferences mPrefs = PreferenceManager
            .getDefaultSharedPreferences(this);
        // Missing keys read as 0, so the icon shows "off" only when none of the four robots is
        // enabled.
        if (mPrefs.getInt("Robot1_enabled", 0) == 0 &&
                mPrefs.getInt("Robot2_enabled", 0) == 0 &&
                mPrefs.getInt("Robot4_enabled", 0) == 0 &&
                mPrefs.getInt("Robot5_enabled", 0) == 0) {
          robotStat.setImageResource(R.drawable.robot_off);
        } else {
          robotStat.setImageResource(R.drawable.robot_on);
        }
      }
    } catch (Exception e_) {
      android.util.Log.e("iTaxi_", "-2 " + e_.toString());
    }
    int activeFragment;
    try {
      activeFragment = getActiveFormId();
    } catch (Exception e_) {
      android.util.Log.e("iTaxi_", "-2 " + e_.toString());
      // -2 matches none of the counter states, so a failed lookup always forces the fragment
      // switch below.
      activeFragment = -2;
    }
    try {
      // A driver left in the idle (0) or -1 state is moved to state 1 as soon as a trip is active.
      if ((counter == 0) || (counter == -1)) {
        if (driverState.refreshTimerState() == 1) {
          counter = 1;
        }
      }
      if (activeFragment != counter) {
        switchFragment(counter);
      }
      int mTripOrderStatus = driverState.refreshTimerState();
      String txt = "" + driverState.orders.size();
      Button counterButton = (Button) topPanel.findViewById(R.id.Counter_stat_button);
      if (counterButton != null) {
        counterButton.setText(txt);
      }


      if (counter == 0) {
        if (butonPressed_) {
          setTimeStatus(new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
                  .format(new Date()), Color.BLACK);
        }
      }
      // The idle state (0) falls through to the regular status refresh below.
      if (counter == 11) {
        setTimeStatus(new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
                .format(new Date()), Color.BLACK);
      } else if ((counter == 6) || (counter == 10)) {
        setTimeStatus(new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
                .format(new Date()), Color.BLACK);
      } else if (counter == 7) {
        setTimeStatus(new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
                .format(new Date()), Color.BLACK);
      } else if ((counter == 12) || (counter == 14)) {
        setTimeStatus(new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
                .format(new Date()), Color.BLACK);
      } else if (counter == 5) {
        lastOrderId = "0";
        setTimeStatus(new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
                .format(new Date()), Color.BLACK);
      } else if (counter == 4) {
        lastOrderId = "0";
        setTimeStatus(new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
                .format(new Date()), Color.BLACK);
      } else {
        setTimeStatus(driverState.currentOrderCode, driverState.count);

        if (mTripOrderStatus == 1) {
          OrderInfo currentOrder = driverState.currentOrder;
          if (currentOrder != null) {
            refreshFragments();
          } else {
            lastOrderId = "0";
          }
        }

        if (mTripOrderStatus == 2) {
          StatusHolder bholder = driverState.currentTariff;
          if (counter == mTripOrderStatus) {
            if (!lastOrderId.equals(bholder.statusInfo.text)) {
              lastOrderId = bholder.statusInfo.text;
            }
          } else {
            lastOrderId = bholder.statusInfo.text;
          }
        }
        // From here on, counter follows the trip status reported by driverState.
        counter = mTripOrderStatus;
        if (mTripOrderStatus == 0) {
          // If carStore is null this throws, and the catch below only logs it, so no order list is
          // requested and counter stays 0.
          Objects.requireNonNull(carStore);
          sendOrderListRequest("");
          // After requesting the order list, the screen moves to state 4 instead of staying idle.
          counter = 4;
          // Recursion ends after one level: with counter now 4, the nested call takes the
          // counter-4 branch, which never reaches this block.
          refreshScreen(true);
        }
      }


    } catch (Exception e_) {
      android.util.Log.e("iTaxi_", "RefreshButton:" + e_.toString());
    }
  }

  public Boolean openNavigation(int servicefunction_,
                                String strDriverCmd_) {
    // strDriverCmd_ must not be null. An empty command is handled as a menu item, and anything
    // else is opened as a view intent with the GPS position appended.
    if (strDriverCmd_.equals(""))
      return handleMenuItem(servicefunction_);
    else {

      String _url = strDriverCmd_ + "&key3=" + AppConfig.lastValue +
              "&lon=" + gpsData.toLng +
              "&lat=" + gpsData.toLat;

      Uri gmmIntentUri = Uri.parse(_url);
      Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
      startActivity(mapIntent);
      return false;
    }
  }    /**
     * Dispatches one server reply by its "cmd" value. "result", "err_txt" and "cmd" must be
     * present, or nothing is handled. Each command is checked with its own if, so a cmd that
     * matches two blocks runs both, as get_photo_profile does.
     */
    public final void handleServerResponse(String response){
        String result;
        String cmd;
        String txt;
        JSONObject jsonObj;

        try {
            // Создаем JSON объект из строки
            jsonObj = new JSONObject(response);

            // Получаем значение свойства
            result = (String) jsonObj.get("result");
            // A non-string value here throws ClassCastException. That reaches the generic catch at
            // the end instead of the JSONException branch.
            txt = (String) jsonObj.get("err_txt");
            cmd = (String) jsonObj.get("cmd");
            int TypeStartSmena;
            int SetMil;
            int GetMil;


            if (cmd.equals("chat_get_msg")){
                driverState.refreshChat(response);
                notifyChatFragment();
            }

            if (cmd.equals("chat_all_get_msg")){
                saveStringPreference("chat_all_get_msg",response);
                notifyChatFragment();
            }


            if (cmd.equals("chat_pers_get_msg")){
                saveStringPreference("chat_pers_get_msg",response);
                notifyChatFragment();
            }

            if (cmd.equals("smena_param")){
                // TypeStartSmena is required. SetMil and GetMil are read only to check them, and
                // their values are discarded.
                TypeStartSmena = jsonObj.getInt("TypeStartSmena");
                try {
                    SetMil = jsonObj.getInt("SetMil");
                } catch (Exception e) {

                }
                try {
                    GetMil = jsonObj.getInt("GetMil");
                } catch (Exception e) {

                }

                // The history is cleared before any shift form or dialog opens, so none of them
                // sees entries from an earlier shift.
                driverState.history.clear();

                if (TypeStartSmena == 1){
                    showEnterShiftForm("1","","1","0");
                }

                if (TypeStartSmena ==2){
                    // Type 2 asks for confirmation through dialog 14 with the car info, the ID and
                    // Command 1.
                    Bundle b = new Bundle();
                    b.putString("Label", jsonObj.getString("InfoCar"));
                    b.putInt("ID", jsonObj.getInt("ID"));
                    b.putInt("Command", 1);
                    showDialog(14,b);
                }

                if (TypeStartSmena==3 || TypeStartSmena==4){
                    new Bundle();
                    // types 3 and 4 always end here with an exception that the outer handler logs
                    throw new NullPointerException();
                }
            }

            if (cmd.equals("txt_msg")){

                StatusInfo t = new StatusInfo();
                // The millisecond clock is cast to int, which keeps only its low 32 bits, and the
                // result is used as this message's key. For example, 1700000000000 ms becomes
                // -807049216, so the key can be negative and repeats about every 49.7 days.
                t.text = ((int) System.currentTimeMillis())+"";
                int closeSmena;

                try {
                    // CloseSmena and chat_order_new_msg default to 0 when they are absent.
                    closeSmena =jsonObj.getInt("CloseSmena");
                } catch (Exception e) {
                    closeSmena =0;
                }


                int newOrderChat;

                try {
                    newOrderChat = jsonObj.getInt("chat_order_new_msg");
                } catch (Exception e) {
                    newOrderChat =0;
                }


                int showTime =0;
                int soundTime =0;
                String msg = "";

                // Reading stops at the first missing key. When that happens, showTime and msg are
                // reset but soundTime, t.title and t.visibility keep whatever was read before the
                // failure.
                try {
                    showTime=jsonObj.getInt("ShowTime");
                    soundTime=jsonObj.getInt("SoundTime");
                    msg = jsonObj.getString("TXTMessage");
                    t.title = msg;
                    t.visibility =jsonObj.getString("MessageMode");
                    t.description =jsonObj.getString("Title");
                } catch (Exception e) {
                    showTime = 0;
                    msg = "";
                }
                int StatusTaP_ID;

                try {
                    StatusTaP_ID=jsonObj.getInt("StatusTaP_ID");
                } catch (Exception e) {

                }


                // finish() does not stop this method. The rest of the txt_msg block still runs on
                // the finishing activity after the restart intent is sent.
                if (closeSmena==1){

                    try {
                        stopService(new Intent(this, SolratoService.class));
                    } catch (Exception e) {
                        Log.e("iTaxi_","Error3->"+e.toString());

                    }


                    // Emptying the token in the "iCloud" preferences ends the shift.
                    // MODE_MULTI_PROCESS is used so that other processes reading this file do not
                    // keep the old token.
                    SharedPreferences prefs = getSharedPreferences("iCloud", android.content.Context.MODE_MULTI_PROCESS);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("token", "");

                    editor.apply();
                    finish();
                    startActivity(new Intent(this, MainActivity.class));


                }


                counter = -1;


                driverState.removeOrder(""+ t.text);
                driverState.deleteCanceledOrder(t.text);
                driverState.queueMessage(t);
                driverState.saveTextMsg(t);


                // "hide" shows a timed banner and "dialog" shows dialog 16. The dialog case
                // returns early, so neither the status sound nor refreshStatus runs for it.
                if (t.visibility.equals("hide")) {
                    // ShowTime arrives in seconds and the banner takes milliseconds, so 5 becomes
                    // 5000.
                    showTitledSuccessMessage(msg, t.description, showTime * 1000);
                }


                if (t.visibility.equals("dialog")){
                    Bundle b = new Bundle();
                    b.putString("Message", t.title);
                    b.putString("Title", t.description);
                    b.putInt("ControlCloseButton", 1);
                    b.putInt("chat_order_new_msg", newOrderChat);
                    showDialog(16,b);
                    String message = "Завершение вывода сообщения"+ t.title;


                    Log.d("iTaxi_",message);
                    return;
                }


                driverState.playOnChangeStatusSound();
                refreshStatus();
            }


            if (cmd.equals("driver_status")) {

                int StatusTaP_ID;

                try {
                    // A missing StatusTaP_ID is passed on as status 0.
                    StatusTaP_ID =jsonObj.getInt("StatusTaP_ID");
                } catch (Exception e) {
                    StatusTaP_ID =0;
                }

                setDriverStatus(StatusTaP_ID);
            }

            if (cmd.equals("list_order")) {

                if (result.equals("done")) {

                    String items = "";
                    // A missing "items" key leaves an empty string, and that empty string is what
                    // parseOrdersJson receives.
                    try {

                        items = jsonObj.getString("items");
                    } catch (Exception e) {

                    }

                    try {
                        Boolean bool2 = false;

                        accuracyLevel = 0;
                        // A true result from parseOrdersJson plays the new-order sound. Otherwise
                        // the status sound plays, unless silentRefresh is non-zero.
                        if (driverState.parseOrdersJson(items)) {
                            driverState.playNewOrderSound();
                            bool2 = true;

                        }
                        // silentRefresh 0 means every refresh is announced by a sound.
                        if (carStore.silentRefresh == 0) {
                            if (!bool2)
                                driverState.playOnChangeStatusSound();
                        }
                        refreshFragments();

                        accuracyLevel = 0;
                    } catch (Exception e) {
                        Log.e("iTaxi_", "Ошибка " + e.getMessage());
                    }
                }
            }

            if (cmd.equals("get_main_driver_info")) {
                if (result.equals("done")) {

                    // Every key in this block is required. The first missing one jumps to the
                    // outer catch, so the preferences saved before it stay, and updateUserInfo and
                    // the refresh below are skipped.
                    saveStringPref("MainInfoParam1", jsonObj.getString("MainInfoParam1"));
                    saveStringPref("MainInfoParam2", jsonObj.getString("MainInfoParam2"));
                    saveStringPref("MainInfoParam3", jsonObj.getString("MainInfoParam3"));

                    saveStringPref("Company", jsonObj.getString("Company"));
                    saveStringPref("GaragNum", jsonObj.getString("GaragNum"));

                    saveStringPref("Robot1_info",jsonObj.getString("r1_txt"));
                    saveIntPref("Robot1_enabled",jsonObj.getInt("r1_enable"));

                    saveIntPref("Robot1_time",jsonObj.getInt("r1_t"));
                    saveIntPref("Robot1_dist",jsonObj.getInt("r1_d"));

                    saveStringPref("Robot2_info",jsonObj.getString("r2_txt"));
                    saveIntPref("Robot2_enabled",jsonObj.getInt("r2_enable"));
                    saveIntPref("Robot2_time",jsonObj.getInt("r2_t"));
                    saveIntPref("Robot2_dist",jsonObj.getInt("r2_d"));

                    saveStringPref("Robot3_info",jsonObj.getString("r3_txt"));
                    saveIntPref("Robot3_enabled",jsonObj.getInt("r3_enable"));

                    saveStringPref("Robot4_info",jsonObj.getString("r4_txt"));
                    saveIntPref("Robot4_enabled",jsonObj.getInt("r4_enable"));
                    saveIntPref("Robot4_dist",jsonObj.getInt("r4_d"));
                    saveStringPref("Robot4_s",jsonObj.getString("r4_s"));
                    saveFloatPref("Robot4_lng",(float)jsonObj.getDouble("r4_lng"));
                    saveFloatPref("Robot4_lat",(float)jsonObj.getDouble("r4_lat"));
                    saveIntPref("Robot4_len",jsonObj.getInt("r4_l"));
                    saveStringPref("Robot4_t",jsonObj.getString("r4_t"));


                    saveStringPref("Robot5_info",jsonObj.getString("r5_txt"));
                    saveIntPref("Robot5_enabled",jsonObj.getInt("r5_enable"));
                    saveIntPref("Robot5_dist",jsonObj.getInt("r5_d"));
                    saveStringPref("Robot5_s",jsonObj.getString("r5_s"));
                    saveFloatPref("Robot5_lng",(float)jsonObj.getDouble("r5_lng"));
                    saveFloatPref("Robot5_lat",(float)jsonObj.getDouble("r5_lat"));

                    // Фото водителя
                    final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);


                    saveStringPref("DisEdit",jsonObj.getInt("DisEdit")+"");


                    // The photo is fetched again only when it belongs to the same person but
                    // PhotoLastCh changed, or when the UUID differs. An empty PhotoLastCh or UUID
                    // clears the cached photo instead of fetching.
                    if (sharedPref.getString("PersUUID","").equals(jsonObj.getString("UUID"))) {
                        // фото уже получено, если PhotoLastCh совпадает
                        if (!sharedPref.getString("PhotoLastCh","").equals(jsonObj.getString("PhotoLastCh"))) {

                            if (!jsonObj.getString("PhotoLastCh").equals("")) {
                                String command = "";
                                String sJSON = "";
                                if (AppConfig.format.equals("xml"))
                                    command = "<mdv ver=\"1\" command=\"get_photo_profile\" />";


                                if (AppConfig.format.equals("json"))
                                    sJSON = "{ \"cmd\":\"get_photo_profile\" }";

                                if (AppConfig.format.equals("json")) {
                                    sendXmlToServer(sJSON, true, true, new TimeoutCalculator().timeoutAfter(15), false);
                                }
                                else {
                                    sendXmlToServer(command, true, true, new TimeoutCalculator().timeoutAfter(15), false);
                                }

                            }
                            else {
                                saveStringPref("PersUUID", "");
                                saveStringPref("PhotoLastCh", "");
                                saveStringPref("PhotoDriver", "");
                            }
                        }
                    }
                    else {

                        if (!jsonObj.getString("UUID").equals("")) {
                            String command = "";
                            String sJSON = "";
                            if (AppConfig.format.equals("xml"))
                                command = "<mdv ver=\"1\" command=\"get_photo_profile\" />";


                            if (AppConfig.format.equals("json"))
                                sJSON = "{ \"cmd\":\"get_photo_profile\" }";

                            if (AppConfig.format.equals("json")) {
                                sendXmlToServer(sJSON, true, true, new TimeoutCalculator().timeoutAfter(15), false);
                            }
                            else {
                                sendXmlToServer(command, true, true, new TimeoutCalculator().timeoutAfter(15), false);
                            }

                        }
                        else {
                            saveStringPref("PersUUID", "");
                            saveStringPref("PhotoLastCh", "");
                            saveStringPref("PhotoDriver", "");
                        }
                    }
                }

                // This runs even when result is not "done", so the user info and lists are redrawn
                // from the preferences already stored.
                updateUserInfo();
                refreshFragments();
                if (listAdapter != null)
                    listAdapter.notifyDataSetChanged();

            }

            if (cmd.equals("get_photo_profile")) {

                saveStringPref("PersUUID", jsonObj.getString("UUID"));
                saveStringPref("PhotoLastCh", jsonObj.getString("PhotoLastCh"));
                saveStringPref("PhotoDriver", jsonObj.getString("photo"));
                updateUserInfo();
            }
            if (cmd.equals("info_order")) {

                OrderDetails x;
                x = new OrderDetails();
                x.history = new ArrayList<>();
                x.extraItems = new ArrayList<>();

                try {
                    x.orderId = jsonObj.getString( "ID");
                    x.statusCode = jsonObj.getInt( "ShowTime");
                    x.stateCode = jsonObj.getInt( "SoundTime");
                    x.payType = jsonObj.getString( "Start");
                    x.carClass = jsonObj.getString( "start_region");
                    x.startAdminRegion = jsonObj.getString(  "start_admin_region");
                    x.phone = jsonObj.getString( "TypeExtOrder");
                    x.cardNumber = jsonObj.getString( "Comment");
                    try {
                        x.statusText = jsonObj.getString( "PatternCheck");
                    } catch (Exception e) {
                    }

                    x.stopCount = jsonObj.getInt( "Auction_enable");
                    x.sumA = jsonObj.getDouble( "Auction_Step");
                    x.sumB = jsonObj.getDouble( "Auction_MinMoney");
                    x.cost = jsonObj.getDouble( "Auction_money");

                    try {
                        x.weight = jsonObj.getDouble( "Subvention_money");
                        x.selectedIndex = jsonObj.getInt( "Subvention_color");
                    }
                    catch (Exception e){
                    }
                    try {
                        x.tip = jsonObj.getDouble( "add_money_client");
                        x.routeIndex = jsonObj.getInt( "add_money_client_Color");
                    }
                    catch (Exception e){
                    }


                    x.orderNote = jsonObj.getString( "Tariff_ID");
                    x.clientId = jsonObj.getInt( "TypePay_ID");
                    x.totalDistance = jsonObj.getDouble( "Money_PayID1");
                    x.totalTime = jsonObj.getDouble( "Money_PayID2");
                    x.passengerCount = jsonObj.getInt( "TypePayID1");
                    x.childCount = jsonObj.getInt( "TypePayID2");
                    x.pickupLat = jsonObj.getDouble( "LatStart");
                    x.pickupLng = jsonObj.getDouble( "LongStart");

                    x.flag = jsonObj.getInt( "Is_sign_user");

                    try {
                        x.tag = jsonObj.getString( "Is_sign_user_header");
                    } catch (Exception e) {
                    }
                    try {
                        x.rateCode = jsonObj.getInt( "HideLastTimePodachi");
                    } catch (Exception e) {
                    }
                    x.mode= jsonObj.getInt( "WhoPayCard");
                    x.levelCode = jsonObj.getInt( "WaitPayCard");
                    x.label = jsonObj.getString( "TextTrf");

                    try {
                        x.remark = jsonObj.getString( "PhoneClient");
                    } catch (Exception e) {
                    }

                    try {
                        x.extraNote = jsonObj.getString( "PhoneDisp");
                    } catch (Exception e) {
                    }

                    x.address = jsonObj.getString( "name_client");
                    x.zone = jsonObj.getString( "good_order");
                    x.zoneExtra = jsonObj.getString( "bad_order");
                    x.addressExtra = jsonObj.getString( "url");

                    x.destLat = jsonObj.getDouble( "LatStop");
                    x.destLng = jsonObj.getDouble( "LongStop");


                    JSONArray jsonArray;

                    jsonArray = null;


                    try {
                        jsonArray = new JSONArray(jsonObj.getString("End_adrs"));
                    }
                    catch (Exception e) {
                    }

                    // jsonArray stays null when End_adrs cannot be parsed. The loop then throws
                    // into the catch below, so End_adrs acts as a required key here, while
                    // get_order treats it as optional.
                    for(int i=0; i< jsonArray.length(); i++){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        AddressPoint address1 = new AddressPoint();
                        address1.id = jsonObject.getInt("id");
                        address1.orderNum = jsonObject.getInt("ord");
                        address1.isControlAdr = jsonObject.getInt("is_control_adr");
                        address1.timeAlert = jsonObject.getInt("time_alert");
                        address1.stopEnd = jsonObject.getInt("stop_end");
                        address1.homeId = jsonObject.getInt("home_id");
                        address1.latitude = jsonObject.getDouble("lat");
                        address1.longitude = jsonObject.getDouble("long");
                        address1.radiusControl = jsonObject.getDouble("radius_control");
                        address1.region = jsonObject.getString("region");
                        address1.adminRegion =  jsonObject.getString("admin_region");
                        address1.street = jsonObject.getString( "street");
                        address1.home = jsonObject.getString( "home");
                        address1.fullAdr = jsonObject.getString( "full_adr");
                        address1.comment = jsonObject.getString( "comment");
                        x.stops.add(address1);
                    }

                    // Each optional array is parsed in its own try, so a bad array affects only
                    // itself. Entries added before a bad element stay in the list.
                    try {
                        JSONArray equipment = new JSONArray(jsonObj.getString("EQP_Active"));


                        for (int i = 0; i < equipment.length(); i++) {
                            JSONObject jsonObject = equipment.getJSONObject(i);
                            TariffInfo ev = new TariffInfo();

                            ev.id = jsonObject.getInt("ID");
                            ev.title = jsonObject.getString("Name");
                            ev.rate = jsonObject.getDouble("Money");

                            ev.code = jsonObject.getString("TableInfo");

                            ev.index = 1;
                            ev.count = 1;

                            ev.kind = jsonObject.getInt("is_TableClientInfo");


                            x.history.add(ev);
                        }

                    } catch (Exception e) {
                    }


                    try {
                        JSONArray equipment = new JSONArray(jsonObj.getString("Accounts"));


                        for (int i = 0; i < equipment.length(); i++) {
                            JSONObject jsonObject = equipment.getJSONObject(i);
                            AccountInfo ev = new AccountInfo();

                            ev.typePayId = jsonObject.getInt("TypePay_ID");
                            ev.balance = jsonObject.getDouble("Balance");
                            ev.limitBalance = jsonObject.getDouble("LimitBalance");
                            ev.comment = jsonObject.getString("Comment");
                            ev.id = jsonObject.getString("ID");

                            x.extraItems.add(ev);

                        }

                    } catch (Exception e) {
                    }

                    // eventList is cleared only after "Events" parses as an array. If the key is
                    // missing or malformed, the previous order's events remain and can still
                    // trigger dialog 23 below.
                    try {
                        JSONArray equipment = new JSONArray(jsonObj.getString("Events"));

                        eventList.clear();
                        for (int i = 0; i < equipment.length(); i++) {
                            JSONObject jsonObject = equipment.getJSONObject(i);
                            OrderRecord ev = new OrderRecord();

                            ev.title = jsonObject.getString("Name");
                            ev.address = jsonObject.getString("NameIcon");
                            ev.limit = jsonObject.getInt("ResultCode");
                            ev.count = jsonObject.getInt("Val");

                            eventList.add(ev);
                        }

                    } catch (Exception e) {
                    }

                    try {
                        JSONArray controlZones = new JSONArray(jsonObj.getString("ControlStatus"));

                        x.options.clear();
                        for (int i = 0; i < controlZones.length(); i++) {
                            JSONObject jsonObject = controlZones.getJSONObject(i);
                            TariffData point = new TariffData();


                            point.zoneId = jsonObject.getInt("s");
                            point.basePrice = jsonObject.getDouble("lat");
                            point.pricePerKm = jsonObject.getDouble("lng");
                            point.pricePerMinute = jsonObject.getDouble("r");
                            point.minFare = jsonObject.getInt("ContolExit");

                            x.options.add(point);

                        }

                    } catch (Exception e) {
                    }

                    try {
                        JSONArray menuIds = new JSONArray(jsonObj.getString("ISMTS"));

                        x.reviews.clear();
                        for (int i = 0; i < menuIds.length(); i++) {
                            JSONObject jsonObject = menuIds.getJSONObject(i);
                            MenuNode node = new MenuNode();

                            node.kind = jsonObject.getInt("ID");
                            node.state =jsonObject.getInt("StatusID");
                            node.count =  jsonObject.getInt("ToStatusID");
                            node.index =  jsonObject.getInt("ButtonPos");
                            node.label = jsonObject.getString("AlarmMessage");

                            x.reviews.add(node);

                        }

                    } catch (Exception e) {
                    }

                    try {
                        JSONArray frames = new JSONArray(jsonObj.getString("DCBS"));

                        x.tariffIds.clear();
                        for (int i = 0; i < frames.length(); i++) {
                            JSONObject jsonObject = frames.getJSONObject(i);
                            int rateId;

                            rateId = jsonObject.getInt("ID");

                            x.tariffIds.add(rateId);
                        }

                    } catch (Exception e) {
                    }
                    try {
                        JSONArray frames = new JSONArray(jsonObj.getString("HTPBS"));

                        x.zoneIds.clear();
                        for (int i = 0; i < frames.length(); i++) {
                            JSONObject jsonObject = frames.getJSONObject(i);
                            int rateId;

                            rateId = jsonObject.getInt("ID");

                            x.zoneIds.add(rateId);
                        }

                    } catch (Exception e) {
                    }
                    try {
                        JSONArray frames = new JSONArray(jsonObj.getString("HMPTS"));

                        x.routeIds.clear();
                        for (int i = 0; i < frames.length(); i++) {
                            JSONObject jsonObject = frames.getJSONObject(i);
                            int rateId;

                            rateId = jsonObject.getInt("ID");

                            x.routeIds.add(rateId);
                        }

                    } catch (Exception e) {
                    }



                    // The pattern carries no zone and none is set on the formatter, so the time is
                    // read in the device's default time zone. A missing TimePodachi throws
                    // JSONException, which these two catches do not handle. It falls through to
                    // the outer catch and stops reading the remaining fields.
                    try {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                        Date date = simpleDateFormat.parse(jsonObj.getString("TimePodachi"));
                        x.createdTime = date.getTime();
                        x.startTime = date.getTime();
                        x.endTime = date.getTime();
                    } catch (DOMException e) {
                        Log.e("iTaxi_", "Error:" + e.getMessage());
                    } catch (ParseException e) {
                        Log.e("iTaxi_", "Error2:" + e.getMessage());
                    }

                    x.priority =jsonObj.getInt("Is_NearOrder");
                    x.latitude = jsonObj.getDouble("MinMoney");

                    x.longitude = jsonObj.getDouble("PreCalcMoney");
                    x.rate = jsonObj.getDouble("PreCalcMoney");


                    // фиксированная сумма заменяет минимальную
                    try{
                        x.latitude = jsonObj.getDouble("FixMoney");
                        x.pointIndex = 1;
                    } catch (Exception e) {
                    }


                    x.typeId = jsonObj.getInt("Status");

                    // Status 9 is stored as typeId 3 with paid set and the current time as
                    // updatedTime. Nothing else in this method keeps the original 9.
                    if (x.typeId==9)
                    {
                        x.paid = true;
                        x.updatedTime = (System.currentTimeMillis());
                        x.typeId = 3;

                    }
                    else
                    {
                        x.paid = false;
                    }

                    // This second parse overwrites updatedTime and paid. The status 9 branch above
                    // therefore only decides paid and updatedTime when TimePodachi cannot be
                    // parsed; otherwise paid is true whenever the parsed time is after the epoch.
                    try {
                        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                        Date date2 = simpleDateFormat2.parse(jsonObj.getString("TimePodachi"));
                        x.updatedTime = date2.getTime();
                        x.paid = x.updatedTime>0 ? true : false;
                    } catch (DOMException e) {
                        Log.e("iTaxi_", "Error TimeDial:" + e.getMessage());
                    } catch (ParseException e) {
                        Log.e("iTaxi_", "Error2 TimeDial:" + e.getMessage());
                    }

                    counter = -1;
                } catch (Exception e) {
                    Log.e("iTaxi_", "InfoOrder: " + e.getMessage());
                }



                counter = -1;

                // The order is stored even when reading fields stopped early: the catch above only
                // logs, so a missing required key leaves x partly filled. Every field after the
                // failing key keeps its default, and the partial order is upserted anyway.
                driverState.upsertJob(x);
                refreshStatus();

                // A positive "<SHF " tag on the order opens dialog 7, with the tag value passed as
                // Command.
                int Freq = driverState.getOrderTagInt("<SHF ", x.orderId);
                if (Freq>0) {

                    Bundle b = new Bundle();
                    b.putString("Label", "");
                    b.putString("ID", x.orderId);

                    b.putInt("Command", Freq);
                    showDialog(7, b);

                }

                if (eventList.size()>0) {
                    showDialog(23);

                }
            }


            if (cmd.equals("set_order_status")) {

                String orderId = jsonObj.getString("orderid");
                int RetCode = jsonObj.getInt("RetCode");
                int sign = jsonObj.getInt("status");
                // The timeout is set to -10 for every reply, but the order state changes only when
                // RetCode is 1.
                driverState.setOrderTimeout(orderId,-10);

                if (RetCode==1){

                    driverState.updateOrderState(orderId,sign);
                    counter =-1;

                }


            }

            if (cmd.equals("get_order")) {

                OrderDetails x = null;
                StatusInfo t = null;

                String ID = jsonObj.getString("ID");
                int ResStatus = jsonObj.getInt("ResStatus");

                // ResStatus 0 fills a new order, and ResStatus 1 only removes the order whose id
                // is given. Unlike info_order, almost every field is read in its own try, so one
                // missing key does not stop the rest.
                if (ResStatus == 0)
                {
                    x = new OrderDetails();
                    x.history = new ArrayList<>();
                    x.extraItems = new ArrayList<>();

                    x.orderId = ID;

                }

                if (ResStatus == 1)
                {
                    t = new StatusInfo();
                    t.text = ID;
                }
                else {
                    try {
                        x.orderId = jsonObj.getString("ID");
                        x.statusCode = jsonObj.getInt("ShowTime");
                        x.stateCode = jsonObj.getInt("SoundTime");

                        try {
                            x.payType = jsonObj.getString("Start");
                        } catch (Exception e) {
                        }
                        x.phone = jsonObj.getString("TypeExtOrder");

                        try {
                            x.cardNumber = jsonObj.getString("Comment");
                        }
                        catch (Exception e) {
                        }

                        try {
                            x.statusText = jsonObj.getString("PatternCheck");
                        }
                        catch (Exception e) {
                        }

                        try {
                            x.stopCount = jsonObj.getInt("Auction_enable");
                            x.sumA = jsonObj.getDouble("Auction_Step");
                            x.sumB = jsonObj.getDouble("Auction_MinMoney");
                            x.cost = jsonObj.getDouble("Auction_money");
                        }
                        catch (Exception e) {
                        }

                        try {
                            x.weight = jsonObj.getDouble( "Subvention_money");
                            x.selectedIndex = jsonObj.getInt( "Subvention_color");
                        }
                        catch (Exception e){
                        }
                        try {
                            x.tip = jsonObj.getDouble( "add_money_client");
                            x.routeIndex = jsonObj.getInt( "add_money_client_Color");
                        }
                        catch (Exception e){
                        }

                        try {
                            x.orderNote = jsonObj.getString("Tariff_ID");
                        }
                        catch (Exception e) {
                        }
                        try {
                            x.clientId = jsonObj.getInt("TypePay_ID");
                        }
                        catch (Exception e) {
                        }
                        try {
                            x.totalDistance = jsonObj.getDouble("Money_PayID1");
                            x.totalTime = jsonObj.getDouble("Money_PayID2");
                            x.passengerCount = jsonObj.getInt("TypePayID1");
                            x.childCount = jsonObj.getInt("TypePayID2");
                        }
                        catch (Exception e) {
                        }
                        try {
                            x.pickupLat = jsonObj.getDouble("LatStart");
                            x.pickupLng = jsonObj.getDouble("LongStart");
                            x.flag = jsonObj.getInt("Is_sign_user");
                        }
                        catch (Exception e) {
                        }
                        try {
                            x.tag = jsonObj.getString("Is_sign_user_header");
                        }
                        catch (Exception e){
                        }
                        try {
                            x.rateCode = jsonObj.getInt("HideLastTimePodachi");
                        }
                        catch (Exception e){
                        }
                        try {
                            x.mode = jsonObj.getInt("WhoPayCard");
                            x.levelCode = jsonObj.getInt("WaitPayCard");
                            x.label = jsonObj.getString("TextTrf");
                        }
                        catch (Exception e) {
                        }

                        try {
                            x.remark = jsonObj.getString("PhoneClient");
                        }
                        catch (Exception e) {
                        }

                        try {
                            x.extraNote = jsonObj.getString("PhoneDisp");
                        }
                        catch (Exception e) {
                        }

                        try {
                            x.address = jsonObj.getString("name_client");
                            x.zone = jsonObj.getString("good_order");
                            x.zoneExtra = jsonObj.getString("bad_order");
                            x.addressExtra = jsonObj.getString("url");
                        }
                        catch (Exception e) {
                        }

                        try {
                            JSONArray jsonArray = new JSONArray(jsonObj.getString("End_adrs"));

                            for(int i=0; i< jsonArray.length(); i++){
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                AddressPoint address1 = new AddressPoint();
                                address1.id = jsonObject.getInt("id");
                                address1.orderNum = jsonObject.getInt("ord");
                                address1.isControlAdr = jsonObject.getInt("is_control_adr");
                                address1.timeAlert = jsonObject.getInt("time_alert");
                                address1.stopEnd = jsonObject.getInt("stop_end");
                                address1.homeId = jsonObject.getInt("home_id");
                                address1.latitude = jsonObject.getDouble("lat");
                                address1.longitude = jsonObject.getDouble("long");
                                address1.radiusControl = jsonObject.getDouble("radius_control");
                                address1.region = jsonObject.getString("region");
                                address1.adminRegion =  jsonObject.getString("admin_region");
                                address1.street = jsonObject.getString( "street");
                                address1.home = jsonObject.getString( "home");
                                address1.fullAdr = jsonObject.getString( "full_adr");
                                address1.comment = jsonObject.getString( "comment");
                                x.stops.add(address1);
                            }
                        } catch (Exception e) {
                        }

                        try {
                            JSONArray equipment = new JSONArray(jsonObj.getString("EQP_Active"));


                            for (int i = 0; i < equipment.length(); i++) {
                                JSONObject jsonObject = equipment.getJSONObject(i);
                                TariffInfo ev = new TariffInfo();

                                ev.id = jsonObject.getInt("ID");
                                ev.title = jsonObject.getString("Name");
                                ev.rate = jsonObject.getDouble("Money");

                                ev.code = jsonObject.getString("TableInfo");

                                ev.index = 1;
                                ev.count = 1;

                                ev.kind = jsonObject.getInt("is_TableClientInfo");

                                x.history.add(ev);
                            }

                        } catch (Exception e) {
                        }

                        try {
                            JSONArray equipment = new JSONArray(jsonObj.getString("Accounts"));


                            for (int i = 0; i < equipment.length(); i++) {
                                JSONObject jsonObject = equipment.getJSONObject(i);
                                AccountInfo ev = new AccountInfo();

                                ev.typePayId = jsonObject.getInt("TypePay_ID");
                                ev.balance = jsonObject.getDouble("Balance");
                                ev.limitBalance = jsonObject.getDouble("LimitBalance");
                                ev.comment = jsonObject.getString("Comment");
                                ev.id = jsonObject.getString("ID");

                                x.extraItems.add(ev);

                            }
                        } catch (Exception e) {
                        }

                        try {
                            JSONArray equipment = new JSONArray(jsonObj.getString("Events"));

                            eventList.clear();
                            for (int i = 0; i < equipment.length(); i++) {
                                JSONObject jsonObject = equipment.getJSONObject(i);
                                OrderRecord ev = new OrderRecord();

                                ev.title = jsonObject.getString("Name");
                                ev.address = jsonObject.getString("NameIcon");
                                ev.limit = jsonObject.getInt("ResultCode");
                                ev.count = jsonObject.getInt("Val");

                                eventList.add(ev);
                            }

                        } catch (Exception e) {
                        }

                        try {
                            JSONArray controlZones = new JSONArray(jsonObj.getString("ControlStatus"));

                            x.options.clear();
                            for (int i = 0; i < controlZones.length(); i++) {
                                JSONObject jsonObject = controlZones.getJSONObject(i);
                                TariffData point = new TariffData();


                                point.zoneId = jsonObject.getInt("s");
                                point.basePrice = jsonObject.getDouble("lat");
                                point.pricePerKm = jsonObject.getDouble("lng");
                                point.pricePerMinute = jsonObject.getDouble("r");
                                point.minFare = jsonObject.getInt("ContolExit");

                                x.options.add(point);

                            }

                        } catch (Exception e) {
                        }

                        try {
                            JSONArray menuIds = new JSONArray(jsonObj.getString("ISMTS"));

                            x.reviews.clear();
                            for (int i = 0; i < menuIds.length(); i++) {
                                JSONObject jsonObject = menuIds.getJSONObject(i);
                                MenuNode node = new MenuNode();

                                node.kind = jsonObject.getInt("ID");
                                node.state =jsonObject.getInt("StatusID");
                                node.count =  jsonObject.getInt("ToStatusID");
                                node.index =  jsonObject.getInt("ButtonPos");
                                node.label = jsonObject.getString("AlarmMessage");

                                x.reviews.add(node);

                            }

                        } catch (Exception e) {
                        }

                        try {
                            JSONArray frames = new JSONArray(jsonObj.getString("DCBS"));

                            x.tariffIds.clear();
                            for (int i = 0; i < frames.length(); i++) {
                                JSONObject jsonObject = frames.getJSONObject(i);
                                int rateId;

                                rateId = jsonObject.getInt("ID");

                                x.tariffIds.add(rateId);
                            }

                        } catch (Exception e) {
                        }
                        try {
                            JSONArray frames = new JSONArray(jsonObj.getString("HTPBS"));

                            x.zoneIds.clear();
                            for (int i = 0; i < frames.length(); i++) {
                                JSONObject jsonObject = frames.getJSONObject(i);
                                int rateId;

                                rateId = jsonObject.getInt("ID");

                                x.zoneIds.add(rateId);
                            }

                        } catch (Exception e) {
                        }
                        try {
                            JSONArray frames = new JSONArray(jsonObj.getString("HMPTS"));

                            x.routeIds.clear();
                            for (int i = 0; i < frames.length(); i++) {
                                JSONObject jsonObject = frames.getJSONObject(i);
                                int rateId;

                                rateId = jsonObject.getInt("ID");

                                x.routeIds.add(rateId);
                            }

                        } catch (Exception e) {
                        }


                        try {
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                            Date date = simpleDateFormat.parse(jsonObj.getString("TimePodachi"));

                            x.createdTime = date.getTime();
                            x.startTime = date.getTime();
                            x.endTime = date.getTime();
                        } catch (Exception e) {
                        }

                        try
                        {
                            x.priority =jsonObj.getInt("Is_NearOrder");
                            x.latitude = jsonObj.getDouble("MinMoney");

                            x.longitude = jsonObj.getDouble("PreCalcMoney");
                            x.rate = jsonObj.getDouble("PreCalcMoney");
                        }
                        catch (Exception e)
                        {
                        }

                        // фиксированная сумма заменяет минимальную
                        try{
                            x.latitude = jsonObj.getDouble("FixMoney");
                            x.pointIndex =1;
                        } catch (Exception e) {
                        }


                        x.typeId = jsonObj.getInt("Status");

                        if (x.typeId==9)
                        {
                            x.paid = true;
                            x.updatedTime = (System.currentTimeMillis());
                            x.typeId = 3;

                        }
                        else
                        {
                            x.paid = false;
                        }

                        try {
                            SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                            Date date2 = simpleDateFormat2.parse(jsonObj.getString("TimePodachi"));
                            x.updatedTime = date2.getTime();
                            x.paid = x.updatedTime>0 ? true : false;
                        } catch (Exception e) {
                        }

                        counter = -1;
                    }
                    catch (Exception e)
                    {
                        Log.e("iTaxi_", "InfoOrder:" + e.getMessage());
                    }
                }


                if (ResStatus == 0) {
                    counter = -1;

                    try {
                        // When onStatusChanged returns false, the full list is requested again
                        // through get_my_orders_list. That reply reconciles local orders with the
                        // server.
                        if (!driverState.onStatusChanged(x)) {
                            new ApiRequestTask(this,uiHandler).execute("get_my_orders_list", "");
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("iTaxi_", "Ошибка1:" + e.getMessage());

                    }

                    if (eventList.size()>0) {
                        showDialog(23);

                    }
                }


                if (ResStatus == 1) {
                    counter = -1;

                    driverState.removeOrder(""+ t.text);
                    driverState.deleteCanceledOrder(t.text);

                    counter = -1;

                    refreshStatus();

                    showTitledErrorMessage(t.title,  t.description, t.type *1000);

                }
            }

            if (cmd.equals("get_my_orders_list")) {

                pendingItems.clear();

                // If "items" fails part way, only the earlier entries reach pendingItems. Every
                // local order after that point then counts as absent and is removed by the loop
                // below. A missing status_id is enough to stop parsing, even though its value is
                // discarded.
                try {
                    JSONArray jsonArray = new JSONArray(jsonObj.getString("items"));

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        StringHolder x = new StringHolder();
                        x.value = jsonObject.getString("order_id");
                        jsonObject.getInt("status_id");

                        pendingItems.add(x);
                    }
                }
                catch (Exception e) {
                }

                // удаляем заказы, которых больше нет в списке, кроме завершенных
                for (int index = driverState.orders.size(); index > 0; --index) {
                    OrderInfo entry = driverState.orders.get(index-1);

                    if (!hasPendingItem(entry.details.orderId) && !entry.details.orderId.equals("0")) {
                        if (entry.details.typeId != 8)
                        {
                            driverState.deleteOrder(entry.details.orderId);
                        }
                    }
                }

                for (int k = 0; k < pendingItems.size(); ++k) {

                    StringHolder y = (StringHolder) pendingItems.get(k);
                    OrderInfo t = driverState.findOrder(y.value);

                    // A local order with typeId 8 that the server still lists is dropped and
                    // fetched again. Only orders unknown locally, or dropped this way, trigger a
                    // get_info_order request.
                    if (t != null) {
                        if (t.details.typeId == 8) {
                            driverState.deleteOrder(t.details.orderId);
                            t = null;
                        }
                    }
                    if (t == null) {
                        String command="";
                        String sJSON = "";
                        if (AppConfig.format.equals("xml"))
                            command = "<mdv ver=\"1\" command=\"get_info_order\" OrderID=\""+y.value+ "\" />";

                        if (AppConfig.format.equals("json"))
                        {
                            // The request matches the protocol selected by AppConfig.format, and
                            // both requests use the same 15 timeout.
                            sJSON = "{ \"cmd\":\"get_info_order\",  \"OrderID\":\""+y.value+ "\" ";
                            sJSON  = sJSON+ "}";
                        }


                        if (AppConfig.format.equals("json")) {
                            sendXmlToServer(sJSON, true, true, new TimeoutCalculator().timeoutAfter(15), false);
                        }
                        else{
                            sendXmlToServer(command, true, true, new TimeoutCalculator().timeoutAfter(15), false);
                        }

                    }
                    // Each slot is nulled after use and the list is cleared afterwards, so
                    // pendingItems is empty between responses.
                    pendingItems.set(k,null);

                }
                pendingItems.clear();

            }

            if (cmd.equals("get_photo_profile")) {

                saveStringPref("PersUUID", jsonObj.getString("UUID"));
                saveStringPref("PhotoLastCh", jsonObj.getString("PhotoLastCh"));
                saveStringPref("PhotoDriver", jsonObj.getString("photo"));
                updateUserInfo();
            }

            if (cmd.equals("list_zones")) {

                accuracyLevel = 0;
                try {
                    driverState.lastTick =(new TimeoutCalculator()).startTime;
                    driverState.spareOrders.clear();

                    // The zone list is cleared before parsing, so a parse failure leaves it empty
                    // or holding only the zones read before the bad entry. ID and ActivCar are
                    // required for each zone.
                    JSONArray zoneArray = new JSONArray(jsonObj.getString("Zone"));

                    for (int i = 0; i < zoneArray.length(); i++) {
                        JSONObject jsonObject = zoneArray.getJSONObject(i);
                        RouteInfo x = new RouteInfo();
                        x.startTime = Integer.parseInt(jsonObject.getString("ID"));

                        try {
                            x.status = Integer.parseInt(jsonObject.getString("NumQueue"));
                        } catch (Exception e) {
                        }
                        try {
                            // The Orders value is parsed but never stored.
                            Integer.parseInt(jsonObject.getString("Orders"));
                        } catch (Exception e) {
                        }

                        x.endTime = Integer.parseInt(jsonObject.getString("ActivCar"));

                        x.fromAddress = jsonObject.getString("item1");
                        x.toAddress = jsonObject.getString("item2");

                        x.comment = jsonObject.getString("Z_Name");

                        driverState.spareOrders.add(x);

                    }
                }
                catch (Exception e) {
                }

                if (carStore.silentRefresh==0) {

                    driverState.playOnChangeStatusSound();


                }
                refreshFragments();
                accuracyLevel = 0;

            }

            if (cmd.equals("pay_webmoney_driver")) {

                String sUrl = jsonObj.getString("URL");

                Uri url = Uri.parse(sUrl);

                // If no installed app can view the URL, startActivity throws, and the outer catch
                // logs the exception.
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                startActivity(intent);
            }


            if (cmd.equals("get_board_tarrifs")) {

                // The raw response is saved first because loadBoardTariffs reads it back from
                // preferences.
                saveStringPreference("get_board_tarrifs",response);

                loadBoardTariffs();

                return;
            }


            if (cmd.equals("add_board_order")) {

                // The board order receives the id that the server assigned, together with its
                // start address as display text.
                String orderId = jsonObj.getString("OrderID");
                String orderText = jsonObj.getString("StartAddress");

                driverState.assignOrderId(orderId, orderText);

                counter = -1;

                refreshStatus();
                return;
            }


        } catch (JSONException e) {
            Log.e("iTaxi_", "JSON2:" + e.getMessage());
            return;
        } catch (Exception e) {
            ExceptionLogger.appendAndLog(e, new StringBuilder("JSON1:"), "iTaxi_");
        }

    }

    // Parses an XML packet received from the server and dispatches it by its "command" attribute.
    public final void runXml(String xmlSource) {

        try {
            ParserConfigurationException ep;
            SAXException es;
            IOException eio;
            Document xmlDoc;

            InputSource input = new InputSource();
            input.setCharacterStream(new StringReader(xmlSource));

            try {
                xmlDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input);
            } catch (SAXException e) {
                es = e;
                es.printStackTrace();
                Log.e("iTaxi_", "Err RunXML1 " + xmlSource);
                return;
            } catch (IOException e) {
                eio = e;
                eio.printStackTrace();
                Log.e("iTaxi_", "ErrRunXML_IO1 " + xmlSource);
                return;
            } catch (ParserConfigurationException e) {
                ep = e;
                ep.printStackTrace();
                Log.e("iTaxi_", "Err RunXMLParse1 " + xmlSource);
                return;
            }


            Element rootElement = xmlDoc.getDocumentElement();
            NodeList rootNodes = rootElement.getChildNodes();
            String command = rootElement.getAttribute("command");

            if (command.equals("chat_get_msg")) {
                driverState.refreshChat(xmlSource);
                notifyChatFragment();
            }

            if (command.equals("chat_all_get_msg")) {
                saveStringPreference("chat_all_get_msg", xmlSource);
                notifyChatFragment();
            }

            if (command.equals("chat_pers_get_msg")) {
                saveStringPreference("chat_pers_get_msg", xmlSource);
                notifyChatFragment();
            }

            // the server's news: new ones are kept, ones it no longer sends are dropped, the first unread is shown
            if (command.equals("list_news")) {
                ArrayList<String> newsIds = new ArrayList<>();
                for (int i = 0; i < rootNodes.getLength(); i++) {
                    StatusInfo news = new StatusInfo();
                    news.text = ((Element) rootNodes.item(i)).getAttribute("ID");
                    news.description = ((Element) rootNodes.item(i)).getAttribute("Title");
                    news.title = rootNodes.item(i).getTextContent();
                    newsIds.add(news.text);
                    if (!driverState.hasMessage(news.text)) driverState.saveNewsMsg(news);
                }
                driverState.removeUnlistedAssignedOrders(newsIds);
                driverState.reloadMessages();
                refreshFragments();
                showPendingMessageDialog();
            }

            // the dispatcher's configuration files (ConfFile by type: 1 statuses, 2 transitions, 3 menu, 4 timings): a new
            // UUID is kept, a kept one it no longer lists is dropped, and what they set is read again
            if (command.equals("list_conf_files")) {
                ArrayList<String> uuids = new ArrayList<>();
                for (int i = 0; i < rootNodes.getLength(); i++) {
                    Element file = (Element) rootNodes.item(i);
                    uuids.add(file.getAttribute("UUID"));
                    if (!driverState.containsCachedName(file.getAttribute("UUID")))
                        driverState.saveConfFile(file.getAttribute("UUID"), Integer.parseInt(file.getAttribute("Type")), file.getTextContent());
                }
                driverState.removeUnlistedOrderIds(uuids);
                driverState.loadStatuses();
                driverState.loadTransitions();
                carStore.loadTimings();
                carStore.loadButtons();
                carStore.getButtonsForGroup(0, menuItems);
                listAdapter.notifyDataSetChanged();
                saveStringPref("CheckSumm", rootElement.getAttribute("CheckSumm"));
                return;
            }

            if (command.equals("apply_tariff")) {
                driverState.database.saveTariff(rootElement.getAttribute("tariff_uuid"), xmlSource); // the answer to get_tariff is the tariff reloadTariffs reads
                driverState.reloadTariffs();
            }

            int itemIndex = 0;
            StatusInfo statusData = null;

            if (command.equals("txt_msg")) {
                statusData = new StatusInfo();
                statusData.text = "" + (int) System.currentTimeMillis();
                statusData.visibility = "";
                int chatNewMsg = 0;
                itemIndex = 0;
                while (itemIndex < rootNodes.getLength()) {
                    Node attr = rootNodes.item(itemIndex);

                    if (attr.getNodeName().equals("CloseSmena")) {
                        try {
                            stopService(new Intent(this, SolratoService.class));
                        } catch (Exception e) {
                            Log.e("iTaxi_", "Error3->" + e.toString());
                        }
                        SharedPreferences.Editor preferencesEditor = getSharedPreferences("iCloud", Context.MODE_MULTI_PROCESS).edit();
                        preferencesEditor.putString("token", "");
                        preferencesEditor.apply();
                        finish();
                        Intent intent = new Intent(this, MainActivity.class);
                        startActivity(intent);
                    }

                    if (attr.getNodeName().equals("chat_order_new_msg")) {
                        chatNewMsg = Integer.parseInt(attr.getTextContent());
                        int messageId = Integer.parseInt(attr.getTextContent());
                        try {
                            if (messageId == 1 && driverState.currentOrder != null) {
                                String a = "";
                                if (AppConfig.format.equals("xml")) {
                                    a = "<mdv ver=\"1\" command=\"chat_get_msg\" orderid=\"" + driverState.currentOrder.details.orderId + "\"> </mdv>";
                                }
                                if (AppConfig.format.equals("json")) {
                                    a = "{ \"cmd\":\"chat_get_msg\",  \"orderid\":\"" + driverState.currentOrder.details.orderId + "\" ";
                                    a += "}";
                                }

                                Boolean asyncA = true;
                                Boolean syncA = true;
                                sendXmlToServer(a, asyncA, syncA, System.currentTimeMillis() + 15 * 1000, false);
                            }
                        } catch (Exception e) {
                            Log.e("iTaxi_", "JSON :" + e.getMessage());
                        }

                    }

                    if (attr.getNodeName().equals("ShowTime")) {
                        statusData.type = Integer.parseInt(attr.getTextContent());
                    }
                    if (attr.getNodeName().equals("SoundTime")) {
                        statusData.state = Integer.parseInt(attr.getTextContent());
                    }
                    if (attr.getNodeName().equals("TXTMessage")) {
                        String msgText = attr.getTextContent();
                        statusData.title = msgText;
                    }
                    if (attr.getNodeName().equals("MessageMode")) {
                        statusData.visibility = attr.getTextContent();
                    }
                    if (attr.getNodeName().equals("Title")) {
                        String titleText = attr.getTextContent();
                        statusData.description = titleText;
                    }
                    if (attr.getNodeName().equals("StatusTaP_ID")) {
                        driverStatus = Integer.parseInt(attr.getTextContent());
                        setDriverStatus(driverStatus);
                    }
                    if (attr.getNodeName().equals("TaximeterMode")) {
                        saveIntPref("TaximeterMode", Integer.parseInt(attr.getTextContent()));
                    }
                    if (attr.getNodeName().equals("disconnect")) {

                        SharedPreferences settings = this.getSharedPreferences("iCloud", Context.MODE_MULTI_PROCESS);
                        SharedPreferences.Editor preferencesEditor = settings.edit();
                        preferencesEditor.putString("token", "");
                        preferencesEditor.apply();

                        preferencesEditor = settings.edit();
                        preferencesEditor.putString("iCloudSrv", "");
                        preferencesEditor.apply();

                        Intent intent2 = new Intent(MainActivity.this, FormLogin_iCloud1.class);

                        intent2.putExtra("ParamInfo", "");
                        intent2.putExtra("HTML_TXT", "");

                        startActivityForResult(intent2, 50);

                    }

                    itemIndex++;
                }

                driverState.removeOrder("" + statusData.text);

                driverState.deleteCanceledOrder(statusData.text);


                if (statusData.visibility.equals("dialog")) {
                    Bundle extras = new Bundle();
                    extras.putString("Message", statusData.title);
                    extras.putString("Title", statusData.description);
                    extras.putInt("ControlCloseButton", 1);
                    extras.putInt("chat_order_new_msg", chatNewMsg);
                    showDialog(16, extras);
                    return;
                }

                if (statusData.visibility.equals("hide")) {
                    showTitledSuccessMessage(statusData.title, statusData.description, statusData.type * 1000);
                } else {
                    driverState.queueMessage(statusData);
                }

                refreshStatus();

            }

            if (command.equals("auction_order_change")) {

                statusData = new StatusInfo();
                statusData.text = "" + (int) System.currentTimeMillis();
                statusData.visibility = "";
                itemIndex = 0;
                while (itemIndex < rootNodes.getLength()) {
                    Node attr = rootNodes.item(itemIndex);
                    if (attr.getNodeName().equals("ShowTime")) {
                        statusData.type = Integer.parseInt(attr.getTextContent());
                    }
                    if (attr.getNodeName().equals("SoundTime")) {
                        statusData.state = Integer.parseInt(attr.getTextContent());
                    }
                    if (attr.getNodeName().equals("TXTMessage")) {
                        String msgText = attr.getTextContent();
                        statusData.title = msgText;
                    }
                    if (attr.getNodeName().equals("MessageMode")) {
                        statusData.visibility = attr.getTextContent();
                    }
                    if (attr.getNodeName().equals("Title")) {
                        String titleText = attr.getTextContent();
                        statusData.description = titleText;
                    }
                    if (attr.getNodeName().equals("StatusTaP_ID")) {
                        driverStatus = Integer.parseInt(attr.getTextContent());
                        setDriverStatus(driverStatus);
                    }

                    itemIndex++;
                }
                if (!statusData.title.equals("")) {
                    if (statusData.visibility.equals("hide")) {
                        showErrorMessage(statusData.title);
                    } else {
                        driverState.queueMessage(statusData);
                    }

                }

                refreshStatus();

                int fragmentType;
                try {
                    fragmentType = getActiveFormId();
                } catch (Exception e) {
                    Log.e("iTaxi_", "-2 " + e.getMessage());
                    fragmentType = 0;
                }

                if (fragmentType == 1) {
                    if (driverState.currentOrder != null)
                        if (driverState.currentOrder.details.orderId.equals(rootElement.getAttribute("order_id"))) {
                            String a = "";
                            if (AppConfig.format.equals("xml")) {
                                a = "<mdv ver=\"1\" command=\"get_info_order\" OrderID=\"" + rootElement.getAttribute("order_id") + "\" />";
                            }
                            if (AppConfig.format.equals("json")) {
                                a = "{ \"cmd\":\"get_info_order\",  \"OrderID\":\"" + rootElement.getAttribute("order_id") + "\" ";
                                a += "}";
                            }

                            Boolean bool = true;
                            Boolean bool2 = true;
                            sendXmlToServer(a, bool, bool2, System.currentTimeMillis() + 15 * 1000, false);
                            driverState.playOnChangeStatusSound();
                        }
                    Log.d("iTaxi_", "SYep Auction MSG: " + rootElement.getAttribute("order_id") + " " + rootElement.getAttribute("money_taxo") + " " + rootElement.getAttribute("step_auction") + " " + rootElement.getAttribute("add_disp_money") + " " + rootElement.getAttribute("order_id"));
                }

                if (fragmentType == 4) {
                    int orderIndex = 0;
                    while (orderIndex < driverState.displayedOrders.size()) {
                        OrderPoint orderPoint = (OrderPoint) driverState.displayedOrders.get(orderIndex);
                        if (orderPoint.orderId.equals(rootElement.getAttribute("order_id"))) {
                            orderPoint.comment2Color = ContextCompat.getColor(this, solrato.iTaxi.R.color.colorAccent);
                            orderPoint.dopComment2 = rootElement.getAttribute("money_short_info");
                            driverState.playOnChangeStatusSound();
                            refreshFragments();
                        }

                        orderIndex++;
                    }
                }

            }


            String nodeValue = "0";

            if (command.equals("add_board_order")) {
                itemIndex = 0;
                String address = "";

                while (itemIndex < rootNodes.getLength()) {
                    Node attr = rootNodes.item(itemIndex);
                    if (attr.getNodeName().equals("OrderID")) {
                        nodeValue = attr.getTextContent();
                    }
                    if (attr.getNodeName().equals("StartAddress")) {
                        address = attr.getTextContent();
                    }
                    itemIndex++;
                }

                driverState.assignOrderId(nodeValue, address);

                counter = -1;
                refreshStatus();

                return;
            }

            if (command.equals("payment")) {
                itemIndex = 0;
                String message = "";
                String title = "";

                while (itemIndex < rootNodes.getLength()) {
                    Node attr = rootNodes.item(itemIndex);
                    if (attr.getNodeName().equals("OrderID")) {
                        Integer.parseInt(attr.getTextContent());
                    }

                    if (attr.getNodeName().equals("TXTMessage")) {
                        message = attr.getTextContent();
                    }
                    if (attr.getNodeName().equals("Title")) {
                        title = attr.getTextContent();
                    }

                    itemIndex++;
                }

                if (statusData != null) {
                    driverState.removeOrder("" + statusData.text);

                    driverState.deleteCanceledOrder(statusData.text);
                }

                showTitledErrorMessage(message, title, 10000);

                return;
            }

            if (command.equals("last_archive_orders")) {
                saveStringPreference("last_archive_orders", xmlSource);
                refreshFragments();

                return;
            }

            if (command.equals("last_archive_orders_n1")) {
                saveStringPreference("last_archive_orders_n1", xmlSource);
                refreshFragments();

                return;
            }

            if (command.equals("last_archive_orders_n2")) {
                saveStringPreference("last_archive_orders_n2", xmlSource);
                refreshFragments();

                return;
            }

            if (command.equals("history_zone_change")) {
                saveStringPreference("history_zone_change", xmlSource);
                refreshFragments();

                return;
            }

            if (command.equals("get_robot_orders_sources")) {
                saveStringPreference("robot_orders_sources", xmlSource);
                refreshFragments();

                return;
            }

            if (command.equals("get_main_pers_info")) {
                saveStringPreference("get_main_pers_info", xmlSource);
                refreshFragments();

                return;
            }

            if (command.equals("last_finance_operation")) {
                saveStringPreference("last_finance_operation", xmlSource);
                refreshFragments();

                return;
            }

            if (command.equals("check_order")) {

                checkItems.clear();

                for (itemIndex = 0; itemIndex < rootNodes.getLength(); itemIndex++) {
                    Node attr = rootNodes.item(itemIndex);
                    DocumentInfo docInfo = new DocumentInfo();
                    docInfo.name = attr.getAttributes().getNamedItem("type").getNodeValue();
                    docInfo.subtitle = attr.getAttributes().getNamedItem("val1").getNodeValue();
                    docInfo.text = attr.getAttributes().getNamedItem("val2").getNodeValue();

                    checkItems.add(docInfo);
                }

                Bundle args = new Bundle();
                args.putInt("show_time", Integer.parseInt(rootElement.getAttribute("show_time")));

                showDialog(43, args);

                return;
            }


            if (command.equals("get_board_tarrifs")) {

                saveStringPreference("get_board_tarrifs", xmlSource);

                loadBoardTariffs();

                return;
            }

            if (command.equals("fotocontrol")) {
                saveStringPref("TaskFotoControl", xmlSource);
                counter = 10;
                refreshStatus();
                driverState.playOnChangeStatusSound();
                return;
            }

            if (command.equals("pay_webmoney_driver")) {
                itemIndex = 0;
                String url = "";

                while (itemIndex < rootNodes.getLength()) {
                    Node node = rootNodes.item(itemIndex);
                    if (node.getNodeName().equals("URL")) {
                        url = node.getTextContent();
                    }
                    itemIndex++;
                }

                Uri webpage = Uri.parse(url);
                Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(myIntent);
            }

            if (command.equals("play_sound_dialog")) {
                Log.d("iTaxi_", "Проиграть звуковой файл");
                itemIndex = 0;
                String a = "";
                String b = "";
                String c = "0";

                while (itemIndex < rootNodes.getLength()) {
                    Node node = rootNodes.item(itemIndex);
                    if (node.getNodeName().equals("url")) {
                        b = node.getTextContent();
                    }
                    if (node.getNodeName().equals("fname")) {
                        a = node.getTextContent();
                    }
                    if (node.getNodeName().equals("load")) {
                        c = node.getTextContent();
                    }
                    if (node.getNodeName().equals("caption")) {
                        captionText = node.getTextContent();
                    }

                    itemIndex++;
                }

                settingsItem = new SoundPlayTask(this, networkHandler);
                settingsItem.execute("play_sound_dialog", b, a, c);

            }


            if (command.equals("GetRobotParam")) {
                itemIndex = 0;

                while (itemIndex < rootNodes.getLength()) {
                    Node node = rootNodes.item(itemIndex);
                    if (node.getNodeName().equals("MaxRadNearOrders")) {
                        node.getTextContent();
                    }
                    if (node.getNodeName().equals("MaxTimeNearOrders")) {
                        node.getTextContent();
                    }

                    if (node.getNodeName().equals("MaxRadNotNearOrders")) {
                        node.getTextContent();
                    }
                    if (node.getNodeName().equals("MaxTimeNotNearOrders")) {
                        node.getTextContent();
                    }
                    if (node.getNodeName().equals("MinTimeNotNearOrders")) {
                        node.getTextContent();
                    }

                    itemIndex++;
                }
            }

            if (command.equals("get_main_driver_info")) {
                itemIndex = 0;

                while (itemIndex < rootNodes.getLength()) {
                    Node node = rootNodes.item(itemIndex);

                    if (node.getNodeName().equals("MainInfoParam1")) {
                        saveStringPref("MainInfoParam1", node.getTextContent());
                    }

                    if (node.getNodeName().equals("MainInfoParam2")) {
                        saveStringPref("MainInfoParam2", node.getTextContent());
                    }

                    if (node.getNodeName().equals("MainInfoParam3")) {
                        saveStringPref("MainInfoParam3", node.getTextContent());
                    }

                    if (node.getNodeName().equals("MainInfoParam3")) {
                        saveStringPref("MainInfoParam3", node.getTextContent());
                    }

                    if (node.getNodeName().equals("TransferMoney_enabled")) {
                        saveStringPref("TransferMoney_enabled", node.getTextContent());
                    }

                    if (node.getNodeName().equals("Company")) {
                        saveStringPref("Company", node.getTextContent());
                    }

                    if (node.getNodeName().equals("Robot1")) {
                        saveStringPref("Robot1_info", node.getTextContent());
                        saveIntPref("Robot1_enabled", Integer.parseInt(node.getAttributes().getNamedItem("enable").getNodeValue()));
                        saveIntPref("Robot1_time", Integer.parseInt(node.getAttributes().getNamedItem("t").getNodeValue()));
                        saveIntPref("Robot1_dist", Integer.parseInt(node.getAttributes().getNamedItem("d").getNodeValue()));
                    }

                    if (node.getNodeName().equals("Robot2")) {
                        saveStringPref("Robot2_info", node.getTextContent());
                        saveIntPref("Robot2_enabled", Integer.parseInt(node.getAttributes().getNamedItem("enable").getNodeValue()));
                        saveIntPref("Robot2_time", Integer.parseInt(node.getAttributes().getNamedItem("t").getNodeValue()));
                        saveIntPref("Robot2_dist", Integer.parseInt(node.getAttributes().getNamedItem("d").getNodeValue()));
                    }

                    if (node.getNodeName().equals("Robot3")) {
                        saveStringPref("Robot3_info", node.getTextContent());
                        saveIntPref("Robot3_enabled", Integer.parseInt(node.getAttributes().getNamedItem("enable").getNodeValue()));
                    }

                    if (node.getNodeName().equals("Robot4")) {
                        saveStringPref("Robot4_info", node.getTextContent());
                        saveIntPref("Robot4_enabled", Integer.parseInt(node.getAttributes().getNamedItem("enable").getNodeValue()));
                        saveIntPref("Robot4_dist", Integer.parseInt(node.getAttributes().getNamedItem("d").getNodeValue()));
                        saveStringPref("Robot4_s", node.getAttributes().getNamedItem("s").getNodeValue());

                        saveFloatPref("Robot4_lng", Float.parseFloat(node.getAttributes().getNamedItem("lng").getNodeValue()));
                        saveFloatPref("Robot4_lat", Float.parseFloat(node.getAttributes().getNamedItem("lat").getNodeValue()));

                        saveIntPref("Robot4_len", Integer.parseInt(node.getAttributes().getNamedItem("l").getNodeValue()));
                        saveStringPref("Robot4_t", node.getAttributes().getNamedItem("t").getNodeValue());
                    }

                    if (node.getNodeName().equals("Robot5")) {
                        saveStringPref("Robot5_info", node.getTextContent());
                        saveIntPref("Robot5_enabled", Integer.parseInt(node.getAttributes().getNamedItem("enable").getNodeValue()));
                        saveIntPref("Robot5_dist", Integer.parseInt(node.getAttributes().getNamedItem("d").getNodeValue()));
                        saveStringPref("Robot5_s", node.getAttributes().getNamedItem("s").getNodeValue());

                        saveFloatPref("Robot5_lng", Float.parseFloat(node.getAttributes().getNamedItem("lng").getNodeValue()));
                        saveFloatPref("Robot5_lat", Float.parseFloat(node.getAttributes().getNamedItem("lat").getNodeValue()));
                    }

                    if (node.getNodeName().equals("Pers")) {
                        String a = "";

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

                        saveStringPref("DisEdit", "" + node.getAttributes().getNamedItem("DisEdit").getNodeValue());

                        if (!prefs.getString("PersUUID", "").equals(node.getAttributes().getNamedItem("UUID").getNodeValue())) {
                            if (node.getAttributes().getNamedItem("UUID").getNodeValue().equals("")) {
                                saveStringPref("PersUUID", "");
                                saveStringPref("PhotoLastCh", "");
                                saveStringPref("PhotoDriver", "");
                            } else {
                                if (AppConfig.format.equals("xml")) {
                                    a = "<mdv ver=\"1\" command=\"get_photo_profile\" />";
                                }
                                if (AppConfig.format.equals("json")) {
                                    a = "{ \"cmd\":\"get_photo_profile\" }";
                                }
                                Boolean bool = true;
                                Boolean bool2 = true;
                                sendXmlToServer(a, bool, bool2, System.currentTimeMillis() + 15 * 1000, false);
                            }
                        } else {
                            if (!prefs.getString("PhotoLastCh", "").equals(node.getAttributes().getNamedItem("PhotoLastCh").getNodeValue())) {
                                if (node.getAttributes().getNamedItem("PhotoLastCh").getNodeValue().equals("")) {
                                    saveStringPref("PersUUID", "");
                                    saveStringPref("PhotoLastCh", "");
                                    saveStringPref("PhotoDriver", "");
                                } else {
                                    if (AppConfig.format.equals("xml")) {
                                        a = "<mdv ver=\"1\" command=\"get_photo_profile\" />";
                                    }
                                    if (AppConfig.format.equals("json")) {
                                        a = "{ \"cmd\":\"get_photo_profile\" }";
                                    }
                                    Boolean bool = true;
                                    Boolean bool2 = true;
                                    sendXmlToServer(a, bool, bool2, System.currentTimeMillis() + 15 * 1000, false);
                                }
                            }
                        }

                    }

                    itemIndex++;
                }

                updateUserInfo();
                refreshFragments();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }

            if (command.equals("get_photo_profile")) {
                int photoIndex = 0;

                while (photoIndex < rootNodes.getLength()) {
                    Node attr = rootNodes.item(photoIndex);

                    saveStringPref("PersUUID", "" + attr.getAttributes().getNamedItem("UUID").getNodeValue());
                    saveStringPref("PhotoLastCh", "" + attr.getAttributes().getNamedItem("PhotoLastCh").getNodeValue());
                    saveStringPref("PhotoDriver", attr.getTextContent());
                    updateUserInfo();

                    photoIndex++;
                }
            }

            if (command.equals("list_order")) {
                try {
                    Boolean hasNewItems = false;
                    accuracyLevel = 0;
                    if (driverState.parseOrdersXml(rootElement)) {
                        driverState.playNewOrderSound();
                        hasNewItems = true;
                    }
                    if (carStore.silentRefresh == 0 && !hasNewItems) {
                        driverState.playOnChangeStatusSound();
                    }
                    refreshFragments();
                    accuracyLevel = 0;
                } catch (Exception e) {
                    Log.e("iTaxi_", "Ошибка ListOrder " + e.getMessage());
                }
            }

            if (command.equals("list_zones")) {
                accuracyLevel = 0;
                driverState.parseZones(rootElement);

                if (carStore.silentRefresh == 0) {
                    driverState.playOnChangeStatusSound();
                }

                refreshFragments();
                accuracyLevel = 0;
            }

            if (command.equals("photo_control")) {
            }

            if (command.equals("update_request")) {

                if (rootElement.getAttribute("type").equals("pre_end_order")) {
                    OrderInfo order = driverState.findOrder(rootElement.getAttribute("orderid"));
                    if (order != null) {
                        driverState.playOnChangeStatusSound();
                        order.details.stops.get(Integer.parseInt(rootElement.getAttribute("num")) - 1).stopEnd = 1;

                        driverState.refresh();
                    }
                }

            }

            if (command.equals("info_order")) {
                Log.d("iTaxi_", "Income packet - InfoOrder");
                OrderDetails jobInfo = new OrderDetails();
                jobInfo.history = new ArrayList<>();
                jobInfo.extraItems = new ArrayList<>();

                String tag = "";
                for (itemIndex = 0; itemIndex < rootNodes.getLength(); itemIndex++) {
                    try {
                        Node attr = rootNodes.item(itemIndex);
                        tag = attr.getNodeName();
                        if (attr.getNodeName().equals("Order")) {
                            jobInfo.orderId = attr.getAttributes().getNamedItem("ID").getNodeValue();
                        }

                        if (attr.getNodeName().equals("ShowTime")) {
                            jobInfo.statusCode = Integer.parseInt(attr.getTextContent());
                        }

                        if (attr.getNodeName().equals("SoundTime")) {
                            jobInfo.stateCode = Integer.parseInt(attr.getTextContent());
                        }

                        if (attr.getNodeName().equals("TXTMessage")) {
                            jobInfo.comment = attr.getTextContent();
                        }

                        if (attr.getNodeName().equals("trf_info")) {
                            driverState.reloadTariffs();
                        }

                        if (attr.getNodeName().equals("Start")) {
                            jobInfo.payType = attr.getTextContent();
                        }

                        if (attr.getNodeName().equals("start_region")) {
                            jobInfo.carClass = attr.getTextContent();
                        }

                        if (attr.getNodeName().equals("start_admin_region")) {
                            jobInfo.startAdminRegion = attr.getTextContent();
                        }

                        if (attr.getNodeName().equals("TypeExtOrder")) {
                            jobInfo.phone = attr.getTextContent();
                        }

                        if (attr.getNodeName().equals("Stop")) {
                            jobInfo.comments = attr.getTextContent();
                            try {
                                jobInfo.rating = Integer.parseInt(attr.getAttributes().getNamedItem("BuyStopAddr").getNodeValue());
                                jobInfo.status = attr.getAttributes().getNamedItem("BuyStopAddrInfo").getNodeValue();
                            } catch (Exception e) {
                                jobInfo.rating = 0;
                            }
                        }

                        if (attr.getNodeName().equals("Comment")) {
                            jobInfo.cardNumber = attr.getTextContent();
                        }
                        if (attr.getNodeName().equals("PatternCheck")) {
                            jobInfo.statusText = attr.getTextContent();
                        }
                        if (attr.getNodeName().equals("Auction")) {
                            jobInfo.stopCount = Integer.parseInt(attr.getAttributes().getNamedItem("enable").getNodeValue());
                            jobInfo.sumA = Float.parseFloat(attr.getAttributes().getNamedItem("Step").getNodeValue());
                            jobInfo.sumB = Float.parseFloat(attr.getAttributes().getNamedItem("MinMoney").getNodeValue());
                            jobInfo.cost = Float.parseFloat(attr.getAttributes().getNamedItem("Auction_money").getNodeValue());
                        }

                        if (attr.getNodeName().equals("Chat")) {
                            jobInfo.flagCount = Integer.parseInt(attr.getAttributes().getNamedItem("enable").getNodeValue());
                        }

                        if (attr.getNodeName().equals("Subvention")) {
                            jobInfo.weight = Double.parseDouble(attr.getAttributes().getNamedItem("money").getNodeValue());
                            jobInfo.selectedIndex = Integer.parseInt(attr.getAttributes().getNamedItem("color").getNodeValue());
                        }


                        if (attr.getNodeName().equals("add_money_client")) {
                            jobInfo.tip = Double.parseDouble(attr.getAttributes().getNamedItem("money").getNodeValue());
                            jobInfo.routeIndex = Integer.parseInt(attr.getAttributes().getNamedItem("color").getNodeValue());
                        }

                        if (attr.getNodeName().equals("DistOrder")) {
                            jobInfo.speed = Double.parseDouble(attr.getTextContent());
                        }

                        if (attr.getNodeName().equals("check_print")) {
                            jobInfo.adultCount = Integer.parseInt(attr.getAttributes().getNamedItem("print").getNodeValue());
                            jobInfo.luggageCount = Integer.parseInt(attr.getAttributes().getNamedItem("time_wait").getNodeValue());

                        }

                        if (attr.getNodeName().equals("Tariff_ID")) {
                            jobInfo.orderNote = attr.getTextContent();
                        }

                        if (attr.getNodeName().equals("TypePay_ID")) {
                            jobInfo.clientId = Integer.parseInt(attr.getTextContent());
                        }

                        if (attr.getNodeName().equals("MixTypePay")) {
                            jobInfo.totalDistance = Double.parseDouble(attr.getAttributes().getNamedItem("Money_PayID1").getNodeValue());
                            jobInfo.totalTime = Double.parseDouble(attr.getAttributes().getNamedItem("Money_PayID2").getNodeValue());
                            jobInfo.passengerCount = Integer.parseInt(attr.getAttributes().getNamedItem("TypePayID1").getNodeValue());
                            jobInfo.childCount = Integer.parseInt(attr.getAttributes().getNamedItem("TypePayID2").getNodeValue());
                        }

                        if (attr.getNodeName().equals("LatStart")) {
                            jobInfo.pickupLat = Double.parseDouble(attr.getTextContent());
                        }

                        if (attr.getNodeName().equals("Is_sign_user")) {
                            jobInfo.flag = Integer.parseInt(attr.getTextContent());
                        }

                        if (attr.getNodeName().equals("Is_sign_user_header")) {
                            jobInfo.tag = attr.getTextContent();
                        }

                        if (attr.getNodeName().equals("ClientPayViaMobileAppl")) {
                            jobInfo.rateIndex = Integer.parseInt(attr.getTextContent());
                        }

                        if (attr.getNodeName().equals("HideLastTimePodachi")) {
                            jobInfo.rateCode = Integer.parseInt(attr.getTextContent());
                        }

                        if (attr.getNodeName().equals("WhoPayCard")) {
                            jobInfo.mode = Integer.parseInt(attr.getTextContent());
                        }

                        if (attr.getNodeName().equals("WaitPayCard")) {
                            jobInfo.levelCode = Integer.parseInt(attr.getTextContent());
                        }

                        if (attr.getNodeName().equals("TextTrf")) {
                            jobInfo.label = attr.getTextContent();
                        }

                        if (attr.getNodeName().equals("PhoneClient")) {
                            jobInfo.remark = attr.getTextContent();
                        }

                        if (attr.getNodeName().equals("PhoneDisp")) {
                            jobInfo.extraNote = attr.getTextContent();
                        }

                        if (attr.getNodeName().equals("PlanNumFlights")) {
                            jobInfo.planNumFlights = Integer.parseInt(attr.getTextContent());
                        }

                        if (attr.getNodeName().equals("ShowTaxometr")) {
                            jobInfo.showTaxometr = Integer.parseInt(attr.getTextContent());
                        }
                        if (attr.getNodeName().equals("LongStart")) {
                            jobInfo.pickupLng = Double.parseDouble(attr.getTextContent());
                        }

                        if (attr.getNodeName().equals("name_client")) {
                            jobInfo.address = attr.getTextContent();
                        }

                        if (attr.getNodeName().equals("good_order")) {
                            jobInfo.zone = attr.getTextContent();
                        }

                        if (attr.getNodeName().equals("bad_order")) {
                            jobInfo.zoneExtra = attr.getTextContent();
                        }

                        if (attr.getNodeName().equals("url")) {
                            jobInfo.addressExtra = attr.getTextContent();
                        }

                        if (attr.getNodeName().equals("LatStop")) {
                            jobInfo.destLat = Double.parseDouble(attr.getTextContent());
                        }
                        if (attr.getNodeName().equals("LongStop")) {
                            jobInfo.destLng = Double.parseDouble(attr.getTextContent());
                        }

                        if (attr.getNodeName().equals("End_adrs")) {
                            for (int i = 0; i < attr.getChildNodes().getLength(); i++) {
                                Node attr2 = attr.getChildNodes().item(i);
                                try {
                                    AddressPoint adr = new AddressPoint();
                                    adr.id = Integer.parseInt(attr2.getAttributes().getNamedItem("id").getNodeValue());
                                    adr.orderNum = Integer.parseInt(attr2.getAttributes().getNamedItem("ord").getNodeValue());

                                    adr.isControlAdr = Integer.parseInt(attr2.getAttributes().getNamedItem("is_control_adr").getNodeValue());
                                    adr.timeAlert = Integer.parseInt(attr2.getAttributes().getNamedItem("time_alert").getNodeValue());
                                    adr.stopEnd = Integer.parseInt(attr2.getAttributes().getNamedItem("stop_end").getNodeValue());
                                    adr.homeId = Integer.parseInt(attr2.getAttributes().getNamedItem("home_id").getNodeValue());

                                    adr.latitude = Double.parseDouble(attr2.getAttributes().getNamedItem("lat").getNodeValue());
                                    adr.longitude = Double.parseDouble(attr2.getAttributes().getNamedItem("long").getNodeValue());
                                    adr.radiusControl = Double.parseDouble(attr2.getAttributes().getNamedItem("radius_control").getNodeValue());

                                    adr.region = attr2.getAttributes().getNamedItem("region").getNodeValue();
                                    adr.adminRegion = attr2.getAttributes().getNamedItem("admin_region").getNodeValue();
                                    adr.street = attr2.getAttributes().getNamedItem("street").getNodeValue();
                                    adr.home = attr2.getAttributes().getNamedItem("home").getNodeValue();
                                    adr.fullAdr = attr2.getAttributes().getNamedItem("full_adr").getNodeValue();
                                    adr.comment = attr2.getTextContent();
                                    jobInfo.stops.add(adr);
                                } catch (Exception e) {
                                    Log.e("iTaxi_", "Ошибка load End_adrs: " + e.getMessage());
                                }
                            }
                        }

                        if (attr.getNodeName().equals("EQP_Active")) {
                            for (int i = 0; i < attr.getChildNodes().getLength(); i++) {
                                Node attr2 = attr.getChildNodes().item(i);
                                try {
                                    TariffInfo tariffInfo = new TariffInfo();
                                    tariffInfo.id = Integer.parseInt(attr2.getAttributes().getNamedItem("ID").getNodeValue());
                                    tariffInfo.title = attr2.getAttributes().getNamedItem("Name").getNodeValue();
                                    tariffInfo.rate = Double.parseDouble(attr2.getAttributes().getNamedItem("Money").getNodeValue());
                                    tariffInfo.code = attr2.getAttributes().getNamedItem("TableInfo").getNodeValue();
                                    tariffInfo.index = 1;
                                    tariffInfo.count = 1;
                                    tariffInfo.kind = Integer.parseInt(attr2.getAttributes().getNamedItem("is_TableClientInfo").getNodeValue());
                                    jobInfo.history.add(tariffInfo);
                                } catch (Exception e) {
                                    Log.e("iTaxi_", "Ошибка load EQP_Active: " + e.getMessage());
                                }
                            }
                        }

                        if (attr.getNodeName().equals("Accounts")) {
                            jobInfo.extraItems.clear();
                            for (int i = 0; i < attr.getChildNodes().getLength(); i++) {
                                Node attr2 = attr.getChildNodes().item(i);

                                try {
                                    AccountInfo accountInfo = new AccountInfo();
                                    accountInfo.typePayId = Integer.parseInt(attr2.getAttributes().getNamedItem("TypePay_ID").getNodeValue());
                                    accountInfo.balance = Double.parseDouble(attr2.getAttributes().getNamedItem("Balance").getNodeValue());
                                    accountInfo.limitBalance = Double.parseDouble(attr2.getAttributes().getNamedItem("LimitBalance").getNodeValue());
                                    accountInfo.comment = attr2.getAttributes().getNamedItem("Comment").getNodeValue();
                                    accountInfo.id = attr2.getAttributes().getNamedItem("ID").getNodeValue();
                                    jobInfo.extraItems.add(accountInfo);
                                } catch (Exception e) {
                                    Log.e("iTaxi_", "Ошибка load Accounts: " + e.getMessage());
                                }
                            }
                        }

                        if (attr.getNodeName().equals("OrderCalcAddButtonList")) {
                            jobInfo.services.clear();
                            for (int i = 0; i < attr.getChildNodes().getLength(); i++) {
                                Node attr2 = attr.getChildNodes().item(i);

                                try {
                                    LabelInfo labelInfo = new LabelInfo();
                                    labelInfo.label = attr2.getAttributes().getNamedItem("Name").getNodeValue();
                                    labelInfo.value = attr2.getAttributes().getNamedItem("IconName").getNodeValue();
                                    labelInfo.hint = attr2.getTextContent();

                                    jobInfo.services.add(labelInfo);
                                } catch (Exception e) {
                                    Log.e("iTaxi_", "Ошибка load OrderCalcAddButtonList: " + e.getMessage());
                                }
                            }
                        }

                        if (attr.getNodeName().equals("Events")) {
                            eventList.clear();
                            for (int i = 0; i < attr.getChildNodes().getLength(); i++) {
                                Node attr2 = attr.getChildNodes().item(i);

                                try {
                                    OrderRecord orderRecord = new OrderRecord();
                                    orderRecord.title = attr2.getAttributes().getNamedItem("Name").getNodeValue();
                                    orderRecord.address = attr2.getAttributes().getNamedItem("NameIcon").getNodeValue();
                                    orderRecord.limit = Integer.parseInt(attr2.getAttributes().getNamedItem("ResultCode").getNodeValue());
                                    try {
                                        orderRecord.count = Integer.parseInt(attr2.getAttributes().getNamedItem("Val").getNodeValue());
                                    } catch (Exception ex) {
                                    }

                                    eventList.add(orderRecord);
                                } catch (Exception e) {
                                    Log.e("iTaxi_", "Ошибка load Events: " + e.getMessage());
                                }
                            }
                        }

                        if (attr.getNodeName().equals("ControlStatus")) {
                            jobInfo.options.clear();
                            for (int i = 0; i < attr.getChildNodes().getLength(); i++) {
                                Node attr2 = attr.getChildNodes().item(i);

                                try {
                                    TariffData tariffData = new TariffData();

                                    tariffData.zoneId = Integer.parseInt(attr2.getAttributes().getNamedItem("s").getNodeValue());
                                    tariffData.basePrice = Double.parseDouble(attr2.getAttributes().getNamedItem("lat").getNodeValue());
                                    tariffData.pricePerKm = Double.parseDouble(attr2.getAttributes().getNamedItem("lng").getNodeValue());
                                    tariffData.pricePerMinute = Double.parseDouble(attr2.getAttributes().getNamedItem("r").getNodeValue());
                                    tariffData.minFare = Integer.parseInt(attr2.getAttributes().getNamedItem("ContolExit").getNodeValue());


                                    jobInfo.options.add(tariffData);
                                } catch (Exception e) {
                                    Log.e("iTaxi_", "Ошибка load ControlStatus: " + e.getMessage());
                                }
                            }
                        }

                        if (attr.getNodeName().equals("ISMTS")) {
                            jobInfo.reviews.clear();
                            for (int i = 0; i < attr.getChildNodes().getLength(); i++) {
                                Node attr2 = attr.getChildNodes().item(i);

                                try {
                                    MenuNode menuNode = new MenuNode();

                                    menuNode.kind = Integer.parseInt(attr2.getAttributes().getNamedItem("ID").getNodeValue());
                                    menuNode.state = Integer.parseInt(attr2.getAttributes().getNamedItem("StatusID").getNodeValue());
                                    menuNode.count = Integer.parseInt(attr2.getAttributes().getNamedItem("ToStatusID").getNodeValue());
                                    menuNode.index = Integer.parseInt(attr2.getAttributes().getNamedItem("ButtonPos").getNodeValue());
                                    menuNode.label = attr.getChildNodes().item(i).getTextContent();

                                    for (int j = 0; j < attr2.getChildNodes().getLength(); j++) {
                                        MenuNode menuNodeChild = new MenuNode();

                                        menuNodeChild.kind = Integer.parseInt(attr2.getChildNodes().item(j).getAttributes().getNamedItem("ID").getNodeValue());
                                        menuNodeChild.state = Integer.parseInt(attr2.getChildNodes().item(j).getAttributes().getNamedItem("StatusID").getNodeValue());
                                        menuNodeChild.count = Integer.parseInt(attr2.getChildNodes().item(j).getAttributes().getNamedItem("ToStatusID").getNodeValue());
                                        menuNodeChild.index = Integer.parseInt(attr2.getChildNodes().item(j).getAttributes().getNamedItem("ButtonPos").getNodeValue());
                                        menuNodeChild.label = attr2.getChildNodes().item(j).getTextContent();

                                        menuNode.children.add(menuNodeChild);
                                    }

                                    jobInfo.reviews.add(menuNode);
                                } catch (Exception e) {
                                    Log.e("iTaxi_", "Ошибка load ISMTS: " + e.getMessage());
                                }
                            }
                        }

                        if (attr.getNodeName().equals("DSC_Active")) {
                            for (int i = 0; i < attr.getChildNodes().getLength(); i++) {
                                attr.getChildNodes().item(i);
                            }
                        }

                        if (attr.getNodeName().equals("DCBS")) {
                            jobInfo.tariffIds.clear();
                            for (int i = 0; i < attr.getChildNodes().getLength(); i++) {
                                try {
                                    Node attr2 = attr.getChildNodes().item(i);
                                    jobInfo.tariffIds.add(Integer.parseInt(attr2.getTextContent()));
                                } catch (Exception e) {
                                    Log.e("iTaxi_", "Ошибка load DCBS: " + e.getMessage());
                                }
                            }
                        }

                        if (attr.getNodeName().equals("HTPBS")) {
                            jobInfo.zoneIds.clear();
                            for (int i = 0; i < attr.getChildNodes().getLength(); i++) {
                                try {
                                    Node attr2 = attr.getChildNodes().item(i);
                                    jobInfo.zoneIds.add(Integer.parseInt(attr2.getTextContent()));
                                } catch (Exception e) {
                                    Log.e("iTaxi_", "Ошибка load HTPBS: " + e.getMessage());
                                }
                            }
                        }

                        if (attr.getNodeName().equals("HMPTS")) {
                            jobInfo.routeIds.clear();
                            for (int i = 0; i < attr.getChildNodes().getLength(); i++) {
                                try {
                                    Node attr2 = attr.getChildNodes().item(i);
                                    jobInfo.routeIds.add(Integer.parseInt(attr2.getTextContent()));
                                } catch (Exception e) {
                                    Log.e("iTaxi_", "Ошибка load HMPTS: " + e.getMessage());
                                }
                            }
                        }

                        if (attr.getNodeName().equals("HEATS")) {
                            jobInfo.stopIds.clear();
                            for (int i = 0; i < attr.getChildNodes().getLength(); i++) {
                                try {
                                    Node attr2 = attr.getChildNodes().item(i);
                                    jobInfo.stopIds.add(Integer.parseInt(attr2.getTextContent()));
                                } catch (Exception e) {
                                    Log.e("iTaxi_", "Ошибка load HEATS: " + e.getMessage());
                                }
                            }
                        }

                        if (attr.getNodeName().equals("SPCMT")) {
                            jobInfo.pointIds.clear();
                            for (int i = 0; i < attr.getChildNodes().getLength(); i++) {
                                try {
                                    Node attr2 = attr.getChildNodes().item(i);
                                    jobInfo.pointIds.add(Integer.parseInt(attr2.getTextContent()));
                                } catch (Exception e) {
                                    Log.e("iTaxi_", "Ошибка load SPCMT: " + e.getMessage());
                                }
                            }
                        }

                        if (attr.getNodeName().equals("TimePodachi")) {
                            try {
                                jobInfo.createdTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).parse(attr.getTextContent()).getTime();

                                jobInfo.startTime = jobInfo.createdTime;
                                jobInfo.endTime = jobInfo.createdTime;
                            } catch (DOMException e) {
                                Log.e("iTaxi_", "Error TimePodachi:" + e.getMessage());
                            } catch (ParseException e) {
                                Log.e("iTaxi_", "Error2 TimePodachi:" + e.getMessage());
                            }
                        }

                        if (attr.getNodeName().equals("Is_NearOrder")) {
                            jobInfo.priority = Integer.parseInt(attr.getTextContent());
                        }

                        if (attr.getNodeName().equals("MinMoney")) {
                            jobInfo.latitude = Double.parseDouble(attr.getTextContent());
                        }

                        if (attr.getNodeName().equals("PreCalcMoney")) {
                            jobInfo.longitude = Double.parseDouble(attr.getTextContent());
                            jobInfo.rate = Double.parseDouble(attr.getTextContent());
                        }

                        if (attr.getNodeName().equals("FixMoney")) {
                            jobInfo.pointIndex = 1;
                            jobInfo.latitude = Double.parseDouble(attr.getTextContent());
                        }

                        if (attr.getNodeName().equals("Status")) {
                            jobInfo.typeId = Integer.parseInt(attr.getTextContent());
                            if (jobInfo.typeId == 9) {
                                jobInfo.paid = true;
                                jobInfo.updatedTime = System.currentTimeMillis();
                                jobInfo.typeId = 3;
                            } else {
                                jobInfo.paid = false;
                            }
                            counter = -1;
                        }

                        if (attr.getNodeName().equals("TimeDial")) {
                            try {
                                jobInfo.updatedTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).parse(attr.getTextContent()).getTime();

                                jobInfo.paid = true;
                            } catch (DOMException e) {
                                Log.e("iTaxi_", "Error TimeDial:" + e.getMessage());
                            } catch (ParseException e) {
                                Log.e("iTaxi_", "Error2 TimeDial:" + e.getMessage());
                            }
                        }

                        if (attr.getNodeName().equals("conf")) {
                            Bundle args = new Bundle();

                            args.putString("TxtMsg", attr.getTextContent());
                            args.putString("ID", jobInfo.orderId);
                            args.putInt("WaitTime", Integer.parseInt(attr.getAttributes().getNamedItem("time").getNodeValue()));

                            showDialog(35, args);
                        }
                    } catch (Exception e) {
                        Log.e("iTaxi_", "InfoOrder: " + tag + " " + e.getMessage());
                    }
                }


                counter = -1;

                driverState.upsertJob(jobInfo);

                bringTaskToFront();
                refreshStatus();

                Log.d("iTaxi_", "InfoOrder is loaded");

                int shfIndex = driverState.getOrderTagInt("<SHF ", jobInfo.orderId);
                if (shfIndex > 0) {
                    Bundle args = new Bundle();

                    args.putString("Label", "");
                    args.putString("ID", jobInfo.orderId);
                    args.putInt("Command", shfIndex);
                    showDialog(7, args);
                }

                Log.d("iTaxi_", "InfoOrder is loaded2");

                if (eventList.size() > 0) {
                    showDialog(23);
                }

                Log.d("iTaxi_", "InfoOrder is loaded3");

            }

            if (command.equals("SmenaParam")) {
                itemIndex = 0;
                int reason = Integer.parseInt(rootElement.getAttributes().getNamedItem("TypeStartSmena").getNodeValue());
                try {
                    Integer.parseInt(rootElement.getAttributes().getNamedItem("SetMil").getNodeValue());
                } catch (Exception e) {

                }

                try {
                    Integer.parseInt(rootElement.getAttributes().getNamedItem("GetMil").getNodeValue());
                } catch (Exception e) {

                }
                LabelEntry smenaInfo = null;
                try {
                    driverState.history.clear();

                    while (itemIndex < rootNodes.getLength()) {
                        Node attr = rootNodes.item(itemIndex);
                        if (attr.getNodeName().equals("Smena")) {
                            smenaInfo = new LabelEntry();
                            smenaInfo.code = Integer.parseInt(attr.getAttributes().getNamedItem("ID").getNodeValue());
                            Integer.parseInt(attr.getAttributes().getNamedItem("Active").getNodeValue());

                            smenaInfo.label = attr.getAttributes().getNamedItem("InfoCar").getNodeValue().replace("\\n", "\n");

                            driverState.history.add(smenaInfo);
                        }
                        itemIndex++;
                    }

                    if (reason == 1) {
                        showEnterShiftForm("1", "", "1", "0");
                    }


                    if (reason == 2) {
                        Bundle bundle = new Bundle();
                        bundle.putString("Label", smenaInfo.label);
                        bundle.putInt("ID", smenaInfo.code);
                        bundle.putInt("Command", 1);

                        showDialog(14, bundle);
                    }

                    if (reason == 3) {
                        Bundle bundle = new Bundle();
                        bundle.putString("Label", smenaInfo.label);
                        bundle.putInt("ID", 0);
                        bundle.putInt("Command", 1);

                        showDialog(11, bundle);
                    }

                    if (reason == 4) {
                        Bundle bundle = new Bundle();
                        bundle.putString("Label", smenaInfo.label);
                        bundle.putInt("ID", 0);
                        bundle.putInt("Command", 1);

                        showDialog(12, bundle);
                    }
                } catch (Exception e) {
                    ExceptionLogger.appendAndLog(e, new StringBuilder("Ошибка RunXML>: "), "iTaxi_");
                }

                return;
            }

            if (command.equals("set_order_status")) {
                itemIndex = 0;
                String orderId = "0";
                String message = "";
                String errorTitle = "";
                int statusInt = 0;
                int returnCode = 0;
                int timeoutSeconds = 0;

                while (itemIndex < rootNodes.getLength()) {
                    Node attr = rootNodes.item(itemIndex);
                    if (attr.getNodeName().equals("order_id")) {
                        orderId = attr.getTextContent();
                    }

                    if (attr.getNodeName().equals("status")) {
                        nodeValue = attr.getTextContent();
                        statusInt = Integer.parseInt(nodeValue);
                    }

                    if (attr.getNodeName().equals("ret_code")) {
                        nodeValue = attr.getTextContent();
                        returnCode = Integer.parseInt(nodeValue);
                    }

                    if (attr.getNodeName().equals("ShowTime")) {
                        nodeValue = attr.getTextContent();
                        timeoutSeconds = Integer.parseInt(nodeValue);
                    }

                    if (attr.getNodeName().equals("SoundTime")) {
                        nodeValue = attr.getTextContent();
                        Integer.parseInt(nodeValue);
                    }

                    if (attr.getNodeName().equals("TXTMessage")) {
                        message = attr.getTextContent();
                    }

                    if (attr.getNodeName().equals("Title")) {
                        errorTitle = attr.getTextContent();
                    }

                    itemIndex++;
                }

                if (!message.equals("")) {
                    counter = 0;
                    showTitledErrorMessage(message, errorTitle, timeoutSeconds * 1000);
                }

                driverState.setOrderTimeout(orderId, -10);
                if (returnCode == 1) {
                    driverState.updateOrderState(orderId, statusInt);

                    counter = -1;
                }

                return;
            }

            if (command.equals("confirm_offer_order")) {
                try {
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    itemIndex = 0;

                    NodeList rootNodes4 = rootElement.getChildNodes();
                    OrderPoint orderPoint = null;
                    while (itemIndex < rootNodes4.getLength()) {
                        Node attr = rootNodes4.item(itemIndex);

                        if (attr.getNodeName().equals("Order")) {
                            OrderPoint order = new OrderPoint();
                            orderPoint = order;
                            orderPoint.orderId = attr.getAttributes().getNamedItem("ID").getNodeValue();
                            orderPoint.street = attr.getAttributes().getNamedItem("OrderInfo").getNodeValue();

                            try {
                                orderPoint.commentText = attr.getAttributes().getNamedItem("Comment").getNodeValue();
                            } catch (Exception e) {
                            }

                            orderPoint.nearestTime = Integer.parseInt(attr.getAttributes().getNamedItem("NearestTime").getNodeValue());

                            try {
                                orderPoint.deadline = dateFormatter.parse(attr.getAttributes().getNamedItem("TimePodachi").getNodeValue()).getTime();
                            } catch (DOMException e) {
                                e.printStackTrace();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            orderPoint.latitude = Float.parseFloat(attr.getAttributes().getNamedItem("Lat").getNodeValue());
                            orderPoint.longitude = Float.parseFloat(attr.getAttributes().getNamedItem("Long").getNodeValue());
                            orderPoint.deadlineMs = 0L;

                            try {
                                orderPoint.param1 = attr.getAttributes().getNamedItem("short_info_param1").getNodeValue();
                            } catch (Exception e) {
                            }
                            try {
                                orderPoint.param2 = attr.getAttributes().getNamedItem("short_info_param2").getNodeValue();
                            } catch (Exception e) {
                            }
                            try {
                                orderPoint.param3 = attr.getAttributes().getNamedItem("short_info_param3").getNodeValue();
                            } catch (Exception e) {
                            }

                            try {
                                orderPoint.clientName = attr.getAttributes().getNamedItem("name_client").getNodeValue();
                            } catch (Exception e) {
                            }

                            try {
                                orderPoint.photoUrl = attr.getAttributes().getNamedItem("url").getNodeValue();
                            } catch (Exception e) {
                            }

                            try {
                                orderPoint.goodOrderText = attr.getAttributes().getNamedItem("good_order").getNodeValue();
                            } catch (Exception e) {
                            }
                            try {
                                orderPoint.badOrderText = attr.getAttributes().getNamedItem("bad_order").getNodeValue();
                            } catch (Exception e) {
                            }

                            try {
                                orderPoint.endText = attr.getAttributes().getNamedItem("end_order").getNodeValue();
                            } catch (Exception e) {
                            }

                            try {
                                attr.getAttributes().getNamedItem("sys_name_pay").getNodeValue();
                            } catch (Exception e) {
                            }
                            try {
                                orderPoint.bgColor1 = Integer.parseInt(attr.getAttributes().getNamedItem("backcolor_param1").getNodeValue());
                            } catch (Exception e) {
                            }
                            try {
                                orderPoint.bgColor2 = Integer.parseInt(attr.getAttributes().getNamedItem("backcolor_param2").getNodeValue());
                            } catch (Exception e) {
                            }
                            try {
                                orderPoint.bgColor3 = Integer.parseInt(attr.getAttributes().getNamedItem("backcolor_param3").getNodeValue());
                            } catch (Exception e) {
                            }

                            try {
                                orderPoint.commentColor = Integer.parseInt(attr.getAttributes().getNamedItem("backcolor_dop_comment1").getNodeValue());
                            } catch (Exception e) {
                            }

                            try {
                                orderPoint.comment2Color = Integer.parseInt(attr.getAttributes().getNamedItem("backcolor_dop_comment2").getNodeValue());
                            } catch (Exception e) {
                            }

                            try {
                                orderPoint.dopComment1 = attr.getAttributes().getNamedItem("add_dop_comment1").getNodeValue();
                            } catch (Exception e) {
                            }
                            try {
                                orderPoint.dopComment2 = attr.getAttributes().getNamedItem("add_dop_comment2").getNodeValue();
                            } catch (Exception e) {
                            }

                            try {
                                orderPoint.cardColor = Integer.parseInt(attr.getAttributes().getNamedItem("bkg_color").getNodeValue());
                            } catch (Exception e) {
                            }

                            try {
                                orderPoint.multiAddr = Integer.parseInt(attr.getAttributes().getNamedItem("multi_addr").getNodeValue());
                            } catch (Exception e) {
                            }

                            try {
                                orderPoint.state = Integer.parseInt(attr.getAttributes().getNamedItem("is_disable").getNodeValue());
                            } catch (Exception e) {
                                orderPoint.state = 1;
                            }

                            try {
                                orderPoint.dopComment2_1 = attr.getAttributes().getNamedItem("add_dop_comment2_1").getNodeValue();
                            } catch (Exception e) {
                            }

                            try {
                                orderPoint.dopComment2_2 = attr.getAttributes().getNamedItem("add_dop_comment2_2").getNodeValue();
                            } catch (Exception e) {
                            }

                            try {
                                orderPoint.moneyOffer = attr.getAttributes().getNamedItem("money_offer").getNodeValue();
                            } catch (Exception e) {
                            }

                        }
                        itemIndex++;
                    }

                    if (orderPoint != null) {
                        Bundle args = new Bundle();
                        args.putString("OrderID", orderPoint.orderId);
                        args.putLong("TimePodachi", orderPoint.deadline);
                        args.putInt("NearestTime", orderPoint.nearestTime);
                        args.putInt("TypePay", 0);
                        args.putString("ShortTypePay", "");
                        args.putString("TimeInfo", orderPoint.timeInfo);
                        args.putString("Status", String.valueOf(orderPoint.status));
                        args.putString("InfoOrder", orderPoint.street);
                        args.putString("Comment", orderPoint.commentText);
                        args.putString("short_info_param1", orderPoint.param1);
                        args.putInt("backcolor_param1", orderPoint.bgColor1);
                        args.putString("short_info_param2", orderPoint.param2);
                        args.putInt("backcolor_param2", orderPoint.bgColor2);
                        args.putString("short_info_param3", orderPoint.param3);
                        args.putInt("backcolor_param3", orderPoint.bgColor3);

                        args.putInt("multi_addr", orderPoint.multiAddr);
                        args.putString("money_offer", orderPoint.moneyOffer);
                        args.putString("add_dop_comment1", orderPoint.dopComment1);
                        args.putString("add_dop_comment2", orderPoint.dopComment2);
                        args.putString("add_dop_comment2_1", orderPoint.dopComment2_1);
                        args.putString("add_dop_comment2_2", orderPoint.dopComment2_2);
                        args.putString("TimeInfo", orderPoint.timeInfo);
                        args.putString("end_order", orderPoint.endText);
                        showDialog(46, args);

                        driverState.playNewOrderSound();
                    }
                } catch (Exception e) {
                    Log.e("iTaxi_", "Ошибка confirm_offer_order: " + e.getMessage());
                }
                return;
            }
        } catch (Exception e) {
            ExceptionLogger.appendAndLog(e, new StringBuilder("Ошибка RunXML>: "), "iTaxi_");
        }
    }

    /**
     * Removes any map fragment from both the support and the framework manager, then puts the
     * screen for position into the container. Positions other than 1, 4, 7, 10, 11, 12 and 14 only
     * remove the map. Removal errors are logged and ignored so the switch still goes ahead.
     */
    public synchronized void switchFragment(int position) {

        FragmentManager fragmentManager = getFragmentManager();
		try{
            if (getSupportFragmentManager().findFragmentById(solrato.iTaxi.R.id.map) != null) {

                androidx.fragment.app.FragmentManager supportManager = getSupportFragmentManager();
                Objects.requireNonNull(supportManager);
                androidx.fragment.app.FragmentTransaction fragmentTransactionBuilder = supportManager.beginTransaction();
                fragmentTransactionBuilder.remove(getSupportFragmentManager().findFragmentById(solrato.iTaxi.R.id.map));
                fragmentTransactionBuilder.commit();


            }
            if (getFragmentManager().findFragmentById(solrato.iTaxi.R.id.map) != null) {
                fragmentManager.beginTransaction().remove(getFragmentManager().findFragmentById(solrato.iTaxi.R.id.map)).commit();
            }
		}catch(Exception e) {
			Log.e("iTaxi_", "++" + e.getMessage());		}


        if (position == 4) {
            OrderListFragment fragment = new OrderListFragment();
            fragmentManager.beginTransaction()
                    .replace(solrato.iTaxi.R.id.container, fragment, "ListOrder")
                    .commit();
        }
        if (position == 1) {
            TaxoFragment fragment = new TaxoFragment();
            fragmentManager.beginTransaction()
                    .replace(solrato.iTaxi.R.id.container, fragment, "Taxo")
                    .commit();
        }
        if (position == 7)
        {
            ZonesFragment fragment  = new ZonesFragment();
            fragmentManager.beginTransaction()
                    .replace(solrato.iTaxi.R.id.container, fragment, "ListZones")
                    .commit();
        }
        if (position == 10)
        {
            PhotoControlFragment fragment  = new PhotoControlFragment();
            fragmentManager.beginTransaction()
                    .replace(solrato.iTaxi.R.id.container, fragment, "FotoControl")
                    .commit();
        }
        if (position == 11)
        {
            MessageHistoryFragment fragment  = new MessageHistoryFragment();
            fragmentManager.beginTransaction()
                    .replace(solrato.iTaxi.R.id.container, fragment, "MessageHistoryLog")
                    .commit();
        }
        if (position == 12)
        {
            RobotConfigFragment fragment  = new RobotConfigFragment();
            fragmentManager.beginTransaction()
                    .replace(solrato.iTaxi.R.id.container, fragment, "RobotConf")
                    .commit();
        }
        if (position == 14)
        {
            CabinetFragment fragment = new CabinetFragment();
            fragmentManager.beginTransaction()
                    .replace(solrato.iTaxi.R.id.container, fragment, "Chat")
                    .commit();
        }


    }



    /** Resets the sound timers of all orders on any touch. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent)
    {

        // Every timer is zeroed before stopRingtones runs, and the touch is always passed on.
        // driverState must be set before the first touch.
        for (int i = 0; i < driverState.timers.size(); i++) {
            ((VersionInfo) driverState.timers.get(i)).soundTimer = 0L;
        }
        driverState.stopRingtones();
        return super.dispatchTouchEvent(motionEvent);
    }

    public void showErrorMessage(String errorMessage)
    {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), errorMessage, Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(Color.RED);
        snackbar.setDuration(3000);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor( Color.DKGRAY );

        TextView snackbarTextView = (TextView) snackbarView.findViewById(solrato.iTaxi.R.id.snackbar_text);
        snackbarTextView.setTextColor( Color.YELLOW );
        snackbarTextView.setTextSize(16);
        snackbar.show();
    }

    public void showSuccessMessage(String successMessage, int duration)
    {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), successMessage, Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(Color.GREEN);
        snackbar.setDuration(duration);

        snackbar.setAction("OK", new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor( Color.GRAY );

        TextView snackbarTextView = (TextView) snackbarView.findViewById(solrato.iTaxi.R.id.snackbar_text);
        snackbarTextView.setTextColor( Color.YELLOW );
        snackbarTextView.setTextSize(12);
        snackbar.show();
    }


    public void showTitledSuccessMessage(String successMessage, String title, int duration)
    {
        String messageShow = successMessage;
        // title must not be null. An empty title shows the message alone; otherwise the text is
        // "title: message".
        if (!title.equals("")){
            messageShow = title + ": " + successMessage;
        }

        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), messageShow, Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(Color.GREEN);
        snackbar.setDuration(duration);

        snackbar.setAction("OK", new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor( Color.GRAY );

        TextView snackbarTextView = (TextView) snackbarView.findViewById(solrato.iTaxi.R.id.snackbar_text);
        snackbarTextView.setTextColor( Color.YELLOW );
        snackbarTextView.setTextSize(10);
        snackbar.show();


    }

    public void showTitledErrorMessage(String errorMessage, String title, int duration)
    {
        String messageShow = errorMessage;
        // title must not be null. An empty title shows the message alone; otherwise the text is
        // "title: message".
        if (!title.equals("")){
            messageShow = title + ": " + errorMessage;
        }

        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), messageShow, Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(Color.RED);
        snackbar.setDuration(duration);

        snackbar.setAction("OK", new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor( Color.GRAY );

        TextView snackbarTextView = (TextView) snackbarView.findViewById(solrato.iTaxi.R.id.snackbar_text);
        snackbarTextView.setTextColor( Color.YELLOW );
        snackbarTextView.setTextSize(12);
        snackbar.show();


    }


    /** Shows the first unread text message as dialog 47. */
    public void showPendingMessageDialog() {

        ArrayList<Object> messages = new ArrayList<>();
        StatusInfo statusInfo;
        messages.clear();

        if (dbHelper == null)
        	return;

        dbHelper.loadTextMessages(messages);


        // Only the first message whose flag is 0 is shown, and the rest wait for a later call. An
        // empty list shows nothing, and a null dbHelper above returns without a dialog.
        for (int i = 0; i < messages.size(); i++) {
            statusInfo = (StatusInfo) messages.get(i);
            if (statusInfo.flag == 0) {
                // The keys are filled crosswise: "Message" takes title, "ID" takes text and
                // "Title" takes description. Keep this mapping in step with the handler of dialog
                // 47.
                Bundle args = new Bundle();
                args.putString("Message", statusInfo.title);
                args.putString("ID", statusInfo.text);
                args.putString("Title", statusInfo.description);
                if (statusInfo.state > 0)
                	driverState.playNewOrderSound();
                showDialog(47, args);
                return;
            }
        }
    }

    /** Sets up location updates and asks the user to fix the location settings when needed. */
    @Override
    public void onConnected(Bundle bundle) {
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Updates every 30 s, never faster than every 5 s.
        locationRequest.setInterval(30000L);
        locationRequest.setFastestInterval(5000L);


        ArrayList<LocationRequest> arrayList = new ArrayList<>();
        LocationRequest locationRequest;
        if ((locationRequest = this.locationRequest) != null) {
            arrayList.add(locationRequest);
        }
        SettingsApi settingsClient = LocationServices.SettingsApi;
        GoogleApiClient apiClient = this.apiClient;
        LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder().addAllLocationRequests(arrayList).setAlwaysShow(true).build();
        Objects.requireNonNull(settingsClient);
        // Only status code 6 with a PendingIntent opens the resolution screen; every other status
        // is ignored.
        settingsClient.checkLocationSettings(apiClient, settingsRequest).setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult callResult) {
                Status status = callResult.getStatus();
                switch (status.getStatusCode()) {
                    case 6: // resolution required
                        try {
                            FragmentActivity host = MainActivity.this;
                            PendingIntent pendingIntent = status.getResolution();
                            Boolean enterFlag = false;
                            if (pendingIntent!=null) enterFlag = true;
                            if (enterFlag) {
                                // Request code 199 has no branch of its own in onActivityResult; a
                                // result other than 0 is only passed on to the visible fragment. A
                                // SendIntentException is dropped and nothing retries.
                                host.startIntentSenderForResult(pendingIntent.getIntentSender(), 199, null, 0, 0, 0);
							}
                        } catch (IntentSender.SendIntentException unused) {
                        }
                        return;
                    default:
                        return;
                }
            }
        });

    }




    public void sendOrderListRequest(String text) {
        Log.d("iTaxi_", "Update OrderList Protocol: " + apiMode);

        String xmlRequest = "";
        // createdAt milliseconds are formatted in the device time zone as yyyy-MM-dd HH:mm:ss, and
        // the space then becomes T to give an ISO-style local timestamp.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                .format(new Date(gpsData.createdAt))
                .replace(" ", "T");
        TMainClassApp app = (TMainClassApp) getApplicationContext();
        String request;

        if(apiMode==1){
            ApiRequestTask apiRequest = new ApiRequestTask(this,uiHandler);
            request =  "{";
            request = request + " \"sort\":\"" + app.mode + "\"";
            request = request + ", \"driver_status\":\"" + driverStatus + "\"";
            request = request + ", \"lat\":\"" + gpsData.toLat + "\"";
            request = request + ", \"lon\":\"" + gpsData.toLng + "\"";
            request = request + ", \"teletime\":\"" + date + "\"";
            // Non-empty text is spliced in raw after a comma, so it must already be one or more
            // complete JSON members such as "key":"value". text must not be null, and the other
            // branch ignores it.
            if (!text.equals("")) request = request + ", " + text;
            request = request + "}";
            // Network status is set to 1 before either kind of request starts.
            setNetStatus(1);
            apiRequest.execute(new String[]{"list_order",request});

        } else {
            // The two format checks are independent; if AppConfig.format is neither "xml" nor
            // "json", an empty string is sent.
            if(AppConfig.format.equals("xml"))
            {
                request = "<mdv ver=\"1\" command=\"list_order\" >";
                request = request + "<sort>" + app.mode + "</sort>";
                request = request + "<telemetry driver_status=\"" + driverStatus + "\"";
                request = request + " lat=\"" + gpsData.toLat + "\"";
                request = request + " lon=\"" + gpsData.toLng + "\"";
                request = request + " teletime=\"" + date + "\"";
                request = request + " /></mdv>";
                xmlRequest = request;
            }

            if(AppConfig.format.equals("json"))
            {
                request =  "{ \"cmd\":\"list_order\" ,";
                request = request + " \"sort\":\"" + app.mode + "\" ";
                request = request + ", \"driver_status\":\"" + driverStatus + "\"";
                request = request + ", \"lat\":\"" + gpsData.toLat + "\"";
                request = request + ", \"lon\":\"" + gpsData.toLng + "\"";
                request = request + ", \"teletime\":\"" + date + "\"";
                request = request + "}";
                xmlRequest = request;
            }
            setNetStatus(1);
            // The fourth argument is now plus 7 * 1000 = 7000 ms; other requests in this class use
            // 150000 and 125000 ms.
            sendXmlToServer(xmlRequest, true, true, TimeUtil.now() + 7 * 1000, false);

        }



    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d("iTaxi_", "MAIN:onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
        String simpleName = "";
        try {

            /** Need to restart the activity. */
            if (requestCode == 3 && DEFAULT_FLAG) {
                DEFAULT_FLAG = false;
                Log.d("iTaxi_", "Restart");
                finish();
                startActivity(new Intent(this, MainActivity.class));
            }
            if (requestCode == 2) {
                enterSmenOpen = false;
                Log.d("iTaxi_", "Stop Activity Form Enter Smen");
            }
            // Code 50 is settled before the cancel check. RESULT_OK (-1) connects; any other
            // result, cancel included, finishes the activity, stops the service and kills the
            // process.
            if (requestCode == 50) {
                if (resultCode == -1) {
                    activateNataxiConnect(true);
                    return;
                } else {
                    finish();
                    stopSolratoService();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    return;
                }
            }
            // RESULT_CANCELED ends handling here, so codes 14, 12 and 8 below
            // run only for other results, and only after the visible fragment has already received
            // them.
            if (resultCode == RESULT_CANCELED) return;
            Fragment fragment = getVisibleFragment();
            if (fragment != null) try {
                fragment.onActivityResult(requestCode, resultCode, intent);

            } catch (Exception e) {
                simpleName = e.getMessage();
                Objects.requireNonNull(simpleName);
                Log.e("iTaxi_", simpleName);
            }
        } catch (Exception e) {
            simpleName = e.getMessage();
            Objects.requireNonNull(simpleName);
            Log.e("iTaxi_", simpleName);
        }

        /**
         * Send the XML returned under "SetXML" to the server.
         */
        if ((requestCode == 14)
                && (resultCode == RESULT_OK)) {
            if ((intent != null)) {
                Bundle extras = intent.getExtras();
                Objects.requireNonNull(extras);
                // The extras must be present. The "SetXML" string goes out as is, with now plus
                // 150 * 1000 = 150000 ms.
                String string = extras.getString("SetXML");
                Boolean aBoolean = true;
                sendXmlToServer(string, aBoolean, aBoolean, TimeUtil.now() + 150 * 1000, false);
            }
        }

        /*
         * Send the driver's photo (Base64) to the server.
		 */
        if ((requestCode == 12)
                && (resultCode == RESULT_OK)) {
            // Expects the result to carry a Bitmap under "data". It is compressed to JPEG at
            // quality 100, and the payload is byteCodec.encode of those bytes, sent with now
            // plus 125 * 1000 = 125000 ms.
            Bitmap photo = (Bitmap) intent.getExtras().get("data");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            Log.d("iTaxi_", "SizePic:" + bytes.size());
            byte[] imageBytes = bytes.toByteArray();
            BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

            String xml ="";
            if(AppConfig.format.equals("xml"))
                xml = "<mdv ver=\"1\" command=\"photo_driver\"> <photo>" + this.byteCodec.encode(imageBytes) + "</photo></mdv>";
            if(AppConfig.format.equals("json"))
                xml =  "{ \"cmd\":\"photo_driver\",  \"photo\":\""+ this.byteCodec.encode(imageBytes) + "\" }";
            Boolean aBoolean = true;
            sendXmlToServer(xml, aBoolean, aBoolean, TimeUtil.now() + 125 * 1000, false);
            Toast.makeText(this, solrato.iTaxi.R.string.UpdateDriverPhoto,
                    Toast.LENGTH_SHORT).show();
        }



        if ((requestCode == 8)
                && (resultCode == RESULT_OK)) {
            if ((intent != null)) {
                // Every branch below reads the "Tab" extra, which must be present. For News, the
                // int ID indexes assignedOrders; a bad index or wrong type is swallowed and no
                // dialog appears.
                if (intent.getExtras().getString("Tab").equals("News")) {
                    try {
                        StatusInfo statusInfo = (StatusInfo) driverState.assignedOrders
                                .get( intent.getExtras().getInt("ID"));

                        Bundle args = new Bundle();
                        args.putString("Message", statusInfo.title);
                        args.putString("Title", "");
                        showDialog(16, args);

                    } catch (Exception ignored) {
                    }
                }
                if (intent.getExtras().getString("Tab").equals("Orders")) {

                    try {
                        VersionInfo item;
                        for (int j = 0; j < driverState.timers.size(); j++) {
                            item = (VersionInfo) driverState.timers.get(j);
                            // A type 1 timer whose id matches the ID extra is swapped with the
                            // last entry, which moves it to the end. Only the first match moves.
                            if ((item.code == 1)
                                    && (item.text.equals(intent.getExtras()
                                    .getString("ID")))) {
                                if (j < driverState.timers.size()) {
                                    VersionInfo lastItem = (VersionInfo) driverState.timers
                                            .get(driverState.timers.size() - 1);
                                    driverState.timers.set(
                                            driverState.timers.size() - 1,
                                            driverState.timers.get(j));
                                    driverState.timers.set(j, lastItem);
                                    break;
                                }
                            }
                        }
                        // counter is reset and the screen redrawn even when no timer matched.
                        counter = 0;
                        refreshScreen(false);
                    } catch (Exception ignored) {
                    }
                }
                // This if starts a separate chain from the News and Orders checks above. Archives
                // always sends XML, whatever AppConfig.format says.
                if (intent.getExtras().getString("Tab").equals("Messages")) {
                    Bundle args = new Bundle();
                    args.putString("Message", intent.getExtras()
                            .getString("HtmlText"));
                    args.putString("Title", "");
                    showDialog(16, args);

                } else if (intent.getExtras().getString("Tab").equals("Archives")) {
                    String xml = "";
                    xml = "<mdv ver=\"1\" command=\"get_archive_order\" " + "ID=\""
                            + intent.getExtras().getInt("ID") + "\""
                            + "  />";
                    Boolean aBoolean = true;
                    sendXmlToServer(xml, aBoolean, aBoolean, TimeUtil.now()+ 7 * 1000, false);
                } else if (intent.getExtras().getString("Tab").equals("ChangeBalance"))
                {

                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity: with no drawer, or when m(START) is false, the task
        // moves to the back. In group 0, c(false) is called; in any other group, the group 0
        // buttons are loaded into menuItems and the adapter is refreshed.
        DrawerLayout drawer = (DrawerLayout) findViewById(solrato.iTaxi.R.id.drawer_layout);

        if (drawer != null) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                if(carStore.group == 0 ) {drawer.closeDrawers();}
                else {
                    carStore.getButtonsForGroup(0, menuItems);
                    ListView listMain = (ListView) findViewById(solrato.iTaxi.R.id.main_menu_list_view);
                    listAdapter.notifyDataSetChanged();
                }
            }
            else moveTaskToBack(true);} else moveTaskToBack(true);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content is set, so this precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        Log.d("iTaxi_", "onCreate> 1");
        this.context = this;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        //отследка активации!
        if (AppConfig.lastValue.equals("")) {
            // Without activation, onCreate stops here. The service is not bound, no worker is
            // started and no UI is built. The result comes back with request code 50.
            startActivityForResult(new Intent(this, FormMainActivate.class), 50);
            return;
        }

        String vn = "";
        // If the package lookup fails, vn stays empty. That empty value is then stored as the
        // version and shown in the footer.
        try {
            prefs.registerOnSharedPreferenceChangeListener(prefListener);
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            final String version = pInfo.versionName;

            vn = version;

        } catch (PackageManager.NameNotFoundException e) {}

        //при обновление программы очистка кешей!!!!!!!!!!!!!!!!
        try {
            // Runs whenever the stored versionName differs from the installed one, including a
            // downgrade. The new version is stored even if the cleanup inside threw, so a failed
            // cleanup is not retried.
            if (!prefs.getString("VerProg", "").equals(vn)) {
                try {
                    Log.d("iTaxi_", "Очистка начало");
                    // The database file is removed before step 3 creates OrderDatabase, so the
                    // helper opens a new file.
                    context.getDatabasePath("iTaxi").delete();
                    context.getCacheDir().delete();
                    context.getExternalCacheDir().delete();
                    String sdState = android.os.Environment.getExternalStorageState();
                    if (sdState.equals(android.os.Environment.MEDIA_MOUNTED)) {
                        File sdDir = android.os.Environment.getExternalStorageDirectory();
                        File WorkFile = new File(sdDir, ("/Solrato/iTaxi/Config/"));
                        File del = new File(WorkFile, "Tariff_.xml");
                        del.delete();
                    }
                    Log.d("iTaxi_", "Очистка завершена");
                } catch (Exception ex) {
                    Log.e("iTaxi_", "Err DelFile: " + ex.getMessage());
                }
                SharedPreferences.Editor e = prefs.edit();
                e.putString("VerProg", vn).apply();
            }
        } catch (Exception ex2) {
            Log.e("iTaxi_", "Err DelFile2: " + ex2.getMessage());
        }

        //Общие рабочии узлы!
        Log.d("iTaxi_", "onCreate> 2");
        try {
            this.session = new EmptyStub();

            //Установка темы для формы.
            int UseInthernalTheme = Integer.parseInt(prefs.getString("UseInthernalTheme", "0"));
            if (UseInthernalTheme == 1) setTheme(R.style.BlackTheme);
            if (UseInthernalTheme == 2) setTheme(R.style.WhiteTheme);

            this.appInstance = (TMainClassApp) this.getApplication();
            TimeoutCalculator timeoutCalculator = new TimeoutCalculator();
            this.lastUpdateTime = timeoutCalculator.timeoutAfter(2);

        } catch (Exception ex) {
            Log.e("iTaxi_", "" + ex.getMessage());
        }

        //Рабоие узлы
        Log.d("iTaxi_", "onCreate> 3");
        try {
            // On recreation, the objects kept on the Application are reused, so they survive a
            // configuration change. On a fresh start they are created and published there.
            if (savedInstanceState != null) {
                this.dbHelper = this.appInstance.dbHelper;
                this.carStore = this.appInstance.reader;
            } else {
                this.dbHelper = new OrderDatabase(this.context);
                this.appInstance.dbHelper = this.dbHelper;

                this.carStore = new ManagementConfig(this);
                this.appInstance.reader = this.carStore;

                // Fills menuItems before the adapter is built on them further down.
                this.carStore.getButtonsForGroup(0, this.menuItems);
                this.dbHelper.database = this.dbHelper.dbHelper.getWritableDatabase();
                // Only on a fresh start: these messages are marked unread again. The connection is
                // closed right after.
                this.dbHelper.database.execSQL("UPDATE TextMsg SET is_read=0 WHERE TypeMsg=1 AND Status=2;");
                this.dbHelper.database.close();
            }
        } catch (Exception ex) {
            Log.e("iTaxi_", "" + ex.getMessage());
        }

        //Восстановка формы
        Log.d("iTaxi_", "onCreate> 4");
        try {
            this.setContentView(R.layout.activity_main);

            checkLocationPermission();
            checkLocationPermission();

        } catch (Exception ex) {
            Log.e("iTaxi_", "" + ex.getMessage());
        }

        //Доп узлы
        Log.d("iTaxi_", "onCreate> 5");
        try {
            // Same pattern as above. The UpdateChecker is started only on a fresh start, so
            // recreating the activity does not start a second one.
            if (savedInstanceState != null) {
                this.driverState = appInstance.dataCache;
                this.dataSource = appInstance.manager;
            } else {
                this.driverState = new OrderManager(this.carStore, this);
                appInstance.dataCache = this.driverState;

                this.dataSource = new UpdateChecker(this.timerHandler, this);
                this.dataSource.start();
                appInstance.manager = this.dataSource;
            }
        } catch (Exception ex) {
            Log.e("iTaxi_", "" + ex.getMessage());
        }

        //Сервис
        Log.d("iTaxi_", "onCreate> 6");
        try {
            this.serviceConnection = new ServiceConnection() {
                // The reply messenger is sent to the service before anything else, so replies to
                // the packet sent next already have somewhere to go.
                public void onServiceConnected(ComponentName className, IBinder service) {

                    serviceMessenger = new Messenger(service);

                    try {
                        Message msg = new Message();
                        msg.what = 65530;
                        msg.replyTo = replyMessenger;
                        serviceMessenger.send(msg);
                        byte[] tmpP = new byte[0];
                        // The time argument is now plus twice the zone's raw offset, which ignores
                        // daylight saving. At UTC+3 the offset is 10,800,000 ms, so 21,600,000 ms
                        // (6 h) is added.
                        sendPacketToServer(19, tmpP, tmpP.length, true, Boolean.FALSE, System.currentTimeMillis() + TimeZone.getDefault().getRawOffset() * 2, true);

                            //сообщаем главному классу!
                            if (appInstance.messenger != null) {
                                Message msg2 = new Message();
                                msg2.what = 65531;
                                msg2.replyTo = appInstance.messenger;
                                try {
                                    if (serviceMessenger != null) {
                                        serviceMessenger.send(msg2);
                                    }
                                } catch (RemoteException e) {
                                    Log.e("iTaxi_", "onServiceConnected Err: " + e.getMessage());
                                }
                            }
                            appInstance.messenger = replyMessenger;
                    } catch (RemoteException ex2) {
                        Log.e("iTaxi_", "onServiceConnected Err2: " + ex2.getMessage());
                    }
                }
                public void onServiceDisconnected(ComponentName className) {
                    //event disconnected
                }
            };
            Log.d("iTaxi_", "PackageName: " + this.getPackageName());
            // Flags 0 do not create the service, so it is only started after the bind call
            // succeeds. From Android O on, a service started with startForegroundService must call
            // startForeground within a few seconds.
            if (this.bindService(new Intent(this, SolratoService.class).setPackage(this.getPackageName()), this.serviceConnection, 0)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    startService(new Intent(this, SolratoService.class).setPackage(this.getPackageName()));
                } else {
                    this.startForegroundService(new Intent(this, SolratoService.class).setPackage(this.getPackageName()));
                }
            }
        } catch (Exception ex) {
            Log.e("iTaxi_", "onCreate> 6 Err: " + ex.getMessage());
        }

        Log.d("iTaxi_", "onCreate> 7");
        try {
            // A worker left by an earlier activity instance is interrupted before this one takes
            // its place, so only one worker is kept on the application.
            if (appInstance.workerThread != null) {
                appInstance.workerThread.interrupt();
                appInstance.workerThread = null;
            }
        } catch (Exception ex) {
            Log.e("iTaxi_", "Load err " + ex.getMessage());
        }
        try {
            appInstance.workerThread = worker;
        } catch (Exception ex) {
            Log.e("iTaxi_", "Load err " + ex.getMessage());
        }

        if (AppConfig.lastValue.length()!=0)
        worker.start();


        Log.d("iTaxi_", "onCreate> 8");
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        LayoutInflater inflater = this.getLayoutInflater();
        this.topPanel = inflater.inflate(R.layout.item_top_pannel, null, false);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(Gravity.RIGHT);
        toolbar.addView(this.topPanel, 0, lp);
        DrawerLayout drawer = (DrawerLayout) this.findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                // On drawer open: refresh the user info and ask the server for the main driver
                // info, with a time 15,000 ms from now.
                super.onDrawerOpened(drawerView);
                updateUserInfo();
                String xmlPackage = "";
                // If the format is neither xml nor json, an empty payload is sent.
                if (AppConfig.format.equals("xml"))  xmlPackage = "<mdv ver=\"1\" command=\"get_main_driver_info\" />";
                if (AppConfig.format.equals("json")) xmlPackage = "{ \"cmd\":\"get_main_driver_info\" }";

                sendXmlToServer(xmlPackage, true, true, TimeUtil.now() + 15 * 1000, false);
                MainActivity.this.invalidateOptionsMenu();
            }
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                MainActivity.this.invalidateOptionsMenu();

                // On drawer close, group 0 buttons are reloaded into the same list the adapter
                // holds, then the adapter is notified.
                MainActivity.this.carStore.getButtonsForGroup(0, MainActivity.this.menuItems);
                ListView m = (ListView) MainActivity.this.findViewById(R.id.main_menu_list_view);
                MainActivity.this.listAdapter.notifyDataSetChanged();
            }
        };
        drawer.setDrawerListener(toggle);

        toggle.syncState();

        NavigationView navigationView = (NavigationView) this.findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        menu.close();

        this.listAdapter = new MainMenuAdapter(this, this.menuItems);
        ListView lvMain = (ListView) this.findViewById(R.id.main_menu_list_view);
        lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    int hcv = 0;
                    try {
                        ListView lvMain = (ListView)MainActivity.this.findViewById(R.id.main_menu_list_view);
                        // The header view added below shifts list positions by one. Tapping the
                        // first menu row gives position 1, which maps to menuItems index 0.
                        if (lvMain.getHeaderViewsCount() != 0) hcv=1;
                    } catch (Exception ex) { }

                    OrderRecord MenuItem = (OrderRecord) ((hcv == 1) ? MainActivity.this.menuItems.get(position - 1) : MainActivity.this.menuItems.get(position));
                    // The drawer is closed only when openNavigation returns false.
                    if (!MainActivity.this.openNavigation(MenuItem.limit, MenuItem.note)) {
                        DrawerLayout mDrawer = (DrawerLayout)MainActivity.this.findViewById(R.id.drawer_layout);
                        mDrawer.closeDrawers();
                    }
                } catch (Exception ex) {
                    Log.e("iTaxi_", "onItemClick" + ex.getMessage());
                }
            }
        });

        lvMain.setAdapter(this.listAdapter);

        this.secondaryView = inflater.inflate(R.layout.item_main_menu_header, null);

        TextView orgInfo = (TextView) this.secondaryView.findViewById(R.id.org_info);
        final ImageButton TransferMoney = (ImageButton) (this.secondaryView.findViewById(R.id.TransferMoney));
        TransferMoney.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            DrawerLayout mDrawer = (DrawerLayout)MainActivity.this.findViewById(R.id.drawer_layout);
            mDrawer.closeDrawers();

            Intent intent = new Intent(MainActivity.this, TransferMoney.class);
            startActivityForResult(intent, 16);
            }
        });
        try {

            // Header and footer are added as not selectable, so tapping them never reaches
            // onItemClick. Adding a header after setAdapter throws on old Android versions, which
            // is why this is wrapped in a try.
            lvMain.addHeaderView(this.secondaryView, (Object)null, false);

            this.secondaryView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                Log.d("iTaxi_", "Create Header Main Menu !!!!!!!!!!!!!!!!!!!!");
                DrawerLayout mDrawer = (DrawerLayout)MainActivity.this.findViewById(R.id.drawer_layout);
                mDrawer.closeDrawers();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                }
            });
        } catch (Exception ex) {
            Log.e("iTaxi_", "addHeaderView:" + ex.getMessage());
        }
        Log.d("iTaxi_", "onCreate> 9");
        View footerView = inflater.inflate(R.layout.item_footer, null);
        try {
            lvMain.addFooterView(footerView, (Object)null, false);
        } catch (Exception ex) {
            Log.e("iTaxi_", "addFooterView :" + ex.getMessage());
        }

        TextView AboutTop = (TextView) footerView.findViewById(R.id.AboutTop);
        TextView AboutButtom = (TextView) footerView.findViewById(R.id.AboutCreate);
        if (AboutButtom != null) AboutButtom.setText(Html.fromHtml(getString(R.string.AboutCreate)));
        if (AboutTop != null)
            AboutTop.setText(getString(R.string.AboutTop) + " [" + vn + "ru" + "]");

        updateUserInfo();
        this.setCurrFormActiveFlag(0);

        ImageView bat_stat = (ImageView) this.topPanel.findViewById(R.id.stat_stat_button);
        bat_stat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences prefs = MainActivity.this.getSharedPreferences("iTaxi", Context.MODE_MULTI_PROCESS);
                // The stored status is read only while the field is still -1. After that the
                // field's value is used. Status 3 sends one status ID and every other status sends
                // the other.
                if (MainActivity.this.driverStatus == -1)
                    MainActivity.this.driverStatus = prefs.getInt("DriverSetStatus", -1);
                String xmlSetDrStat = "";
                if (MainActivity.this.driverStatus == 3) {

                    if (AppConfig.format.equals("xml"))  xmlSetDrStat = "<mdv ver=\"1\" command=\"driver_status\" Status_ID=\"74\" />";
                    if (AppConfig.format.equals("json")) xmlSetDrStat = "{ \"cmd\":\"driver_status\",  \"Status_ID\":\"74\" " + "}";
                } else {

                if (AppConfig.format.equals("xml"))  xmlSetDrStat = "<mdv ver=\"1\" command=\"driver_status\" Status_ID=\"73\" />";
                if (AppConfig.format.equals("json")) xmlSetDrStat = "{ \"cmd\":\"driver_status\",  \"Status_ID\":\"73\" " + "}";
                }
                MainActivity.this.sendXmlToServer(xmlSetDrStat, true, true, TimeUtil.now() + 15 * 1000, false);
            }
        });


        Log.d("iTaxi_", "onCreate> 10");

        Button Counter_stat_button = (Button) this.topPanel.findViewById(R.id.Counter_stat_button);

                Counter_stat_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                byte[] tmpPacket = MainActivity.this.byteCodec.intToBytes(20);
                // Refreshes the counter data from the server, then shows the order dialog only if
                // orders are already held. An empty list gets a 3000 ms message instead.
                MainActivity.this.sendPacketToServer(19, tmpPacket, tmpPacket.length, true, Boolean.TRUE, TimeUtil.deadlineMillis(20), Boolean.FALSE);

                try {
                       if (MainActivity.this.driverState.orders.size()>0) showDialog(29);
                       else MainActivity.this.showSuccessMessage(getString(R.string.ListEmpty), 3000);

                } catch (Exception ex) {
                    Log.e("iTaxi_", "Ошибка Counter_stat_button:" + ex.getMessage());
                }
            }
        });





        ImageView bat_stat2 = (ImageView) this.topPanel.findViewById(R.id.bat_stat);
        bat_stat2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("iTaxi_", "Start GetSmenaParam OnClick StatusBar");
                String xmlPackage = "";
                if (AppConfig.format.equals("xml")) xmlPackage = "<mdv ver=\"1\" command=\"GetSmenaParam\" />";
                if (AppConfig.format.equals("json")) xmlPackage = "{ \"cmd\":\"GetSmenaParam\" }";
                // The request is sent with a deadline 15 seconds ahead.
                MainActivity.this.sendXmlToServer(xmlPackage, true, true, TimeUtil.deadlineMillis(15), false);
            }
        });

        ImageView netwStatus = (ImageView) this.topPanel.findViewById(R.id.net_stat);
        netwStatus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hidden gesture: a tap counts only when it comes less than 2000 ms after the
                // previous one, and a slower tap resets the count. The server list shows on the
                // fifth quick tap in a row. The first tap only arms the timer, and the count must
                // then exceed 3. Showing the list also resets the count.
                long currTime = MainActivity.this.lastUpdateTime2 + 2000;
                long currTime2 = System.currentTimeMillis();

                if (currTime > currTime2) {
                    MainActivity.this.clickCount++;
                    if (MainActivity.this.clickCount > 3) {
                        MainActivity.this.lastUpdateTime2 = 0;
                        MainActivity.this.clickCount = 0;
                        SharedPreferences prefs = MainActivity.this.getSharedPreferences("solrato.iTaxi", Context.MODE_MULTI_PROCESS);

                        String srvIP = prefs.getString("Server_IP", "");
                        String text = "IP адреса серверов для подключения отсутствуют";
                        if (!srvIP.equals("")) {

                            try {
                                // Server_IP holds a JSON array of objects with IP and Port fields.
                                // A parse error is shown to the user in place of the address.
                                JSONArray jArr = new JSONArray(srvIP);
                                try {
                                    int i = 0;
                                    while (i < jArr.length()) {
                                        // only the last server of the list is shown
                                        text = jArr.getJSONObject(i).getString("IP") + ":" + jArr.getJSONObject(i).getString("Port");
                                        i++;
                                    }
                                } catch (Exception ex) {
                                    text = ex.getMessage();
                                }
                            } catch (JSONException e) {
                                text = e.getMessage();
                            }
                        }
                        MainActivity.this.showSuccessMessage(text, 3000);
                    }
                } else {
                    MainActivity.this.lastUpdateTime2 = 0;
                    MainActivity.this.clickCount = 0;
                }
                MainActivity.this.lastUpdateTime2 = System.currentTimeMillis();
            }
        });

        //Если робот не активирован, то убираем иконку!!!
        boolean AktMiniTaxo = prefs.getInt("RobotActive", 0) == 0;
        // When RobotActive is 0, the icon is made invisible and also zero-sized, so it takes no
        // room in the top panel. Its click listener is still set.
        ImageView robot_stat = (ImageView)this.topPanel.findViewById(R.id.robot_stat);

        if (AktMiniTaxo) {
            robot_stat.setVisibility(View.INVISIBLE);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, 0, 0);
            robot_stat.setLayoutParams(param);
        } else robot_stat.setVisibility(View.VISIBLE);

        robot_stat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(30);
            }
        });

        Log.d("iTaxi_", "onCreate> 11");
        this.refreshScreen(Boolean.FALSE);
        Log.d("iTaxi_", "onCreate> 12");

        //отсюда контроль для активации плавающей кнопки!
        if (!AppConfig.lastValue.equals("") && getSharedPreferences("iTaxi", 4).getInt("HideMiniTaxo",1)==0 && Build.VERSION.SDK_INT >= 23)
        {
            // Runs only when activated, when HideMiniTaxo is 0 and on API 23 or later, where
            // canDrawOverlays exists. The result returns with request code 20000.
            try {
                if (!Settings.canDrawOverlays(this)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 20000);
                }
            }catch (Exception ex) {}

        }

        // Called last, after the whole UI is built.
        showPendingMessageDialog();

    }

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
						String XMLCurrTime = sdf.format(currentTime).replace(" ", "T");

						if (AppConfig.format.equals(cmdFormat)) {
							strPacket += "<mdv ver=\"1\" command=\"set_order_status\" " + "orderid=\""
									+ args.getString("ID")
									+ "\" " + "status=\"" + args.getInt("Tag") + "\" " + "lat=\""
									+ gpsData.toLat + "\" " + "lon=\""
									+ gpsData.toLng + "\" " + "teletime=\""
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
						sendXmlToServer(strPacket, true, true, TimeUtil.deadlineMillis(360), false);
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
									+ "\"status\":\"" + args.getInt("Tag") + "\" "
									+ "}";
						}

						sendXmlToServer(strPacket, true, true, TimeUtil.deadlineMillis(15), false);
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

						sendXmlToServer(strPacket, true, true,  TimeUtil.deadlineMillis(15), false);
						removeDialog(3);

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

						byte[] id_pomedy= byteCodec.intToBytes(args.getInt("ID"));
						byte[] newPacketToSend = new byte[7];
						System.arraycopy(id_pomedy, 0, newPacketToSend, 0, id_pomedy.length);
						newPacketToSend[5] = (byte) 0;
						sendPacketToServer(32, newPacketToSend, newPacketToSend.length, true, true,  TimeUtil.deadlineMillis(15), false);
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
						byte[] id_pomedy= byteCodec.intToBytes(args.getInt("ID"));
						System.arraycopy(id_pomedy, 0, newPacketToSend, 0, id_pomedy.length);
						sendPacketToServer(32, newPacketToSend, newPacketToSend.length, true, true,  TimeUtil.deadlineMillis(15), false);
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

				progressDialog = new ProgressDialog(this);
				progressDialog.setTitle(R.string.confirmation);
				progressDialog.setMessage(getResources().getString(R.string.Confirm_the_order_issued_by_the));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

				progressDialog.setMax(args.getInt("Command"));
				progressDialog.setButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						dialog.cancel();
						removeDialog(7);
						SimpleDateFormat sdf;
						// формируем строку запроса
						final String cmdFormat = "xml";

						sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
						long currentTime = System.currentTimeMillis();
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

						sendXmlToServer(strPacket, true, true, TimeUtil.deadlineMillis(360), false);

					}
				});

				// Set up thread
				progressDialog.setIndeterminate(true);
				progressDialog.show();
				Handler progressBarbarHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						progressDialog.setIndeterminate(false);
						if (progressDialog.getProgress() < progressDialog.getMax()) {
							progressDialog.incrementProgressBy(1);
							progressDialog.incrementSecondaryProgressBy(1);
							sendEmptyMessageDelayed(0, 1000);
						} else {
							progressDialog.dismiss();
						}
					}
				};
				progressBarbarHandler.sendEmptyMessageDelayed(0, 2000);

				return progressDialog;
			}
			case 8: {
				progressDialog = new ProgressDialog(this);
				progressDialog.setTitle(R.string.Attention);
				progressDialog.setMessage(getResources().getString(R.string.BanChangeStatus));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMax(10);
				progressDialog.setButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String OrderID;
						dialog.cancel();
						removeDialog(8);
						Log.d("iTaxi_","bad_pre_end_order SET " + args.getInt("Num") + " Curr:" + driverState.currentOrder.details.orderId );

						// формируем строку запроса
						SimpleDateFormat sdf;

						sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
						long currentTime = System.currentTimeMillis();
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
									+ "\"num\":\"" + args.getInt("Num") + "\", "
									+ "\"time\":\"" + XMLCurrTime + "\" "
									+ "}";
						}

						sendXmlToServer(OrderID, true, false, TimeUtil.deadlineMillis(30), false);
					}
				});
				progressDialog.setIndeterminate(true);
				progressDialog.show();
				Handler progressBarbarHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						progressDialog.setIndeterminate(false);
						if (progressDialog.getProgress() < progressDialog.getMax()) {
							progressDialog.incrementProgressBy(1);
							progressDialog.incrementSecondaryProgressBy(1);
							sendEmptyMessageDelayed(0, 1000);
						} else {
							progressDialog.dismiss();
							progressDialog.cancel();
						}
					}
				};
				progressBarbarHandler.sendEmptyMessageDelayed(0, 2000);

				return progressDialog;
			}
			case 37: {
				progressDialog = new ProgressDialog(this);
				progressDialog.setTitle(R.string.Attention);
				progressDialog.setMessage(getResources().getString(R.string.BanChangeStatusBadGPS));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMax(10);
				progressDialog.setProgress(0);

				progressDialog.setButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						removeDialog(37);

						// формируем строку запроса
						SimpleDateFormat sdf;

						sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
						long currentTime = System.currentTimeMillis();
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
									+ "\"num\":\"" + args.getInt("Num") + "\", "
									+ "\"time\":\"" + XMLCurrTime + "\" "
									+ "}";
						}

						sendXmlToServer(strPacket, true, false, TimeUtil.deadlineMillis(15), false);
					}
				});
				progressDialog.setIndeterminate(true);
				progressDialog.show();

				Handler progressBarbarHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						progressDialog.setIndeterminate(false);
						if (progressDialog.getProgress() < progressDialog.getMax()) {
							progressDialog.incrementProgressBy(1);
							progressDialog.incrementSecondaryProgressBy(1);
							sendEmptyMessageDelayed(0, 1000);
						} else {
							removeDialog(37);
							progressDialog.dismiss();
						}
					}
				};
				progressBarbarHandler.sendEmptyMessageDelayed(0, 2000);

				return progressDialog;
			}
			case 9: {
				progressDialog = new ProgressDialog(this);
				progressDialog.setTitle(R.string.Attention);
				progressDialog.setMessage(getResources().getString(R.string.AlertDialogGPSOn));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMax(20);
				progressDialog.setCancelable(false);
				progressDialog.setButton(getResources().getString(R.string.ButtonYes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (Build.VERSION.SDK_INT >= 23) {
							// builds and connects the location API client
							MainActivity activity = MainActivity.this;
							activity.apiClient = new GoogleApiClient.Builder(activity).addApi(LocationServices.API)
									.addConnectionCallbacks(MainActivity.this).addOnConnectionFailedListener(MainActivity.this).build();
							apiClient.connect();
						} else {
							Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
							startActivity(intent);
						}
					}
				});

				// Set up thread
				progressDialog.setIndeterminate(true);
				progressDialog.show();
				Handler progressBarbarHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						progressDialog.setIndeterminate(false);
						if (progressDialog.getProgress() < progressDialog.getMax()) {
							final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
							if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
								progressDialog.incrementProgressBy(1);
								progressDialog.incrementSecondaryProgressBy(1);
								sendEmptyMessageDelayed(0, 1000);
							} else {
								progressDialog.cancel();
								removeDialog(9);
							}

						} else {
							stopSolratoService();
                            progressDialog.dismiss();
                        }
					}
				};
				progressBarbarHandler.sendEmptyMessageDelayed(0, 2000);
				return progressDialog;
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
						OrderDetails tOrder = new OrderDetails();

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
									"<sat>"+gpsData.tripId+"</sat>"+"<gpstype>"+gpsData.driverId+"</gpstype>"+
									"<teletime>"+sTeleTime+"</teletime>"+"<course>"+gpsData.fromLat+"</course>"+
									"<speed>"+gpsData.fromLng+"</speed>"+"<lat>"+gpsData.toLat+"</lat>"+
									"<lon>"+gpsData.toLng+"</lon>"+
									"<tariffs>"+tariffs+"</tariffs>" +
									"</mdv>";
						}else str = "";

						if (AppConfig.format.equals("json")) {
							str = "{ \"cmd\":\"add_board_order\", "
									+ " \"sat\":\"" + gpsData.tripId + "\", "
									+ " \"gpstype\":\"" + gpsData.driverId + "\", "
									+ " \"teletime\":\"" + sTeleTime + "\", "
									+ " \"course\":\"" + gpsData.fromLat + "\", "
									+ " \"speed\":\"" + gpsData.fromLng + "\", "
									+ " \"lat\":\"" + gpsData.toLat + "\", "
									+ " \"lon\":\"" + gpsData.toLng + "\", "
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
						sendXmlToServer(strPacket, true, true, TimeUtil.deadlineMillis(15), false);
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
							(database.database = database.dbHelper.getWritableDatabase()).execSQL("DELETE FROM TextMsg WHERE TypeMsg=2 ;");
							database.database.close();
						}
						byte[] shiftPacket = byteCodec.intToBytes(args.getInt("ID"));
						sendPacketToServer(19, shiftPacket, shiftPacket.length, true, true, TimeUtil.deadlineMillis(20), false);
						OrderDatabase tariffDb = dbHelper;
						try {
							(tariffDb.database = tariffDb.dbHelper.getWritableDatabase()).execSQL("DELETE FROM Tariff ;");
							tariffDb.database.close();
						} catch (SQLiteException e) {
							DbLogger.logError(e,
									new StringBuilder().append("\u041e\u0448\u0438\u0431\u043a\u0430 \u0443\u0434\u0430\u043b\u0435\u043d\u0438\u044f"),
									"iTaxi_DB");
						}
					}
				});
				endShift.setNegativeButton(R.string.ButtonNo, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						removeDialog(14);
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

						sendXmlToServer(strPacket, true, true,  TimeUtil.deadlineMillis(15), false);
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
						str = "<mdv ver=\"1\" command=\"qiwi_wallet\" Phone=\"" + AppConfig.escapeForFormat(PhoneNumber)
								+ "\" Money=\"" + AppConfig.escapeForFormat(Money) + "\" />";

						sendXmlToServer(str, true, true, TimeUtil.deadlineMillis(15), false);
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
						sendXmlToServer(str, true, true, TimeUtil.deadlineMillis(15), false);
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
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getResources().getString(R.string.TitleSendPIN));
				progressDialog.setCancelable(false);
				return progressDialog;
			}
			case 20: {
				AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
				progressDialog.setCancelable(false);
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
									removeDialog(20);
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
				carStore.getButtonsForGroup(args.getInt("Screen", 0), menuItems);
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
				manager.applyRouteStates(extraList, manager.currentOrder.details.orderId);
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
								if (item.count == 1) {
									OrderManager current = driverState;
									current.updateOrderParam(current.currentOrder.details.orderId, (TariffInfo) extraList.get(i));
									packet = packet + "<equip id=\"" + ((TariffInfo) extraList.get(i)).id
											+ "\" money=\"" + item.rate + "\" />";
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
								if (item.count == 1) {
									OrderManager current = driverState;
									current.updateOrderParam(current.currentOrder.details.orderId, (TariffInfo) extraList.get(index));
									if (!equips.equals("")) {
										equips = equips + ",";
									}
									equips = equips + "{ \"id\":\"" + ((TariffInfo) extraList.get(index)).id
											+ "\", \"money\":\"" + item.rate + "\" }";
								}
							}
							strPacket = packet + "\"equips\":[" + equips + "]" + "}";
						}
						sendXmlToServer(strPacket, true, true, TimeUtil.deadlineMillis(15), false);
						driverState.refresh();
						refreshFragments();
					}
				});
				return equipBuilder.create();
			}

			case 25: {
				AlertDialog.Builder caption = new AlertDialog.Builder(this);
				OrderManager manager = driverState;
				OrderData orderData = manager.buildReceipt(manager.currentOrder.details.orderId);
				caption.setTitle(orderData.token);
				String text = orderData.address;
				caption.setMessage((!orderData.label.equals("") ? text + "\r" + orderData.label : text)
						.replace("\r", "\n"));
				caption.setPositiveButton(Html.fromHtml("<b>" + getString(R.string.Close).toUpperCase() + "</b>"),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						removeDialog(25);
					}
				});
				caption.setNegativeButton(orderData.comment.toUpperCase(), new DialogInterface.OnClickListener() {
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

								sendXmlToServer(strPacket, true, true, TimeUtil.deadlineMillis(15), false);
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
					ArrayList<OrderInfo> orders = driverState.orders;
					HistoryAdapter ordersAdapter = new HistoryAdapter(this, orders);
					listView.setAdapter(ordersAdapter);
					listView.setOnItemClickListener(myOrdersClickListener);
					ordersBuilder.setPositiveButton(R.string.ButtonBack, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
				} catch (Exception e) {
					ExceptionLogger.appendAndLog(e, new StringBuilder().append("IDD_ShowMyListOrders:"), "iTaxi_");
				}
				return ordersBuilder.create();
			}

			case 23: {
				AlertDialog.Builder itemsBuilder = new AlertDialog.Builder(this);
				String[] titles = new String[eventList.size()];
				for (int i = 0; i < eventList.size(); i++) {
					titles[i] = ((OrderRecord) eventList.get(i)).title;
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
				alertItems.clear();
				OrderRecord robotItem = new OrderRecord();
				robotItem.kind = 77;
				robotItem.count = 177;
				robotItem.address = "a6bm";
				robotItem.title = "\u0420\u043e\u0431\u043e\u0442";
				robotItem.limit = 177;
				alertItems.add(robotItem);
				listAdapter = new MainMenuAdapter(this, alertItems);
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
							intent.putExtra("lat_from", gpsData.toLat);
							intent.putExtra("lon_from", gpsData.toLng);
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
								ExceptionLogger.appendAndLog(e, new StringBuilder().append("\u041e\u0448\u0438\u0431\u043a\u0430 :"),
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
								ExceptionLogger.appendAndLog(e, new StringBuilder().append("\u041e\u0448\u0438\u0431\u043a\u0430 :"),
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
								ExceptionLogger.appendAndLog(e, new StringBuilder().append("\u041e\u0448\u0438\u0431\u043a\u0430 :"),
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
								ExceptionLogger.appendAndLog(e, new StringBuilder().append("\u041e\u0448\u0438\u0431\u043a\u0430 :"),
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
								ExceptionLogger.appendAndLog(e, new StringBuilder().append("\u041e\u0448\u0438\u0431\u043a\u0430 :"),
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
								ExceptionLogger.appendAndLog(e, new StringBuilder().append("\u041e\u0448\u0438\u0431\u043a\u0430 :"),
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
						driverState.currentOrder.details.stops.get(args.getInt("Num") - 1).stopEnd = 1;
						sendXmlToServer(strPacket, true, true, TimeUtil.deadlineMillis(15), false);
						driverState.refresh();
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
								newItem.rate = money;
								newItem.title = null;
								newItem.limit = 0.0;
								newItem.index = 0;
								newItem.level = 1;
								newItem.flag = 0;
								order.details.history.add(newItem);
								break;
							}
							TariffInfo item = (TariffInfo) order.details.history.get(index);
							if (item.id == itemId) {
								item.rate = money;
								break;
							}
							index++;
						}
						driverState.refresh();
						refreshFragments();
						dialog.cancel();
						removeDialog(33);
						extraList.clear();
						driverState.applyRouteStates(extraList, args.getString("OrderID"));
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
				(progressBar = (ProgressBar) soundView.findViewById(R.id.play_sound_ProgressBar))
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
				progressDialog = new ProgressDialog(this);
				progressDialog.setCancelable(false);
				progressDialog.setTitle(R.string.confirmation);
				progressDialog.setMessage(args.getString("TxtMsg"));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMax(args.getInt("WaitTime"));
				progressDialog.setButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						confirmOrderHandler.removeMessages(0);
						progressDialog.dismiss();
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
						sendXmlToServer(strPacket, true, true, TimeUtil.deadlineMillis(args.getInt("WaitTime")), false);
					}
				});
				progressDialog.setIndeterminate(true);
				progressDialog.show();
				(confirmOrderHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						progressDialog.setIndeterminate(false);
						if (progressDialog.getProgress() < progressDialog.getMax()) {
							progressDialog.incrementProgressBy(1);
							progressDialog.incrementSecondaryProgressBy(1);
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
							sendXmlToServer(strPacket, true, true, TimeUtil.deadlineMillis(args.getInt("WaitTime")), false);
							progressDialog.dismiss();
						}
					}
				}).sendEmptyMessageDelayed(0, 1000);
				return progressDialog;
			}

			case 36: {
				AlertDialog.Builder payBuilder = new AlertDialog.Builder(this);
				payBuilder.setTitle(R.string.TypePay);
				cachedItems.clear();
				OrderManager manager = driverState;
				manager.fillGroupItems(cachedItems, manager.currentOrder.details.orderId);
				String[] payNames = new String[cachedItems.size()];
				int checkedItem = 0;
				for (int i = 0; i < cachedItems.size(); i++) {
					payNames[i] = ((ServiceItem) cachedItems.get(i)).serviceName;
					if (((ServiceItem) cachedItems.get(i)).serviceCost == 1) {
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
				OrgSwitchAdapter orgAdapter = new OrgSwitchAdapter(this, listItems);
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
				progressDialog = new ProgressDialog(this);
				progressDialog.setTitle(R.string.confirmation);
				progressDialog.setMessage(args.getString("TxtMsg"));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMax(args.getInt("WaitTime"));
				progressDialog.setProgress(0);
				driverState.notifyUser();
				progressDialog.setButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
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
						sendXmlToServer(strPacket, true, true, TimeUtil.deadlineMillis(15), false);
						driverState.currentOrder.details.stops.get(args.getInt("Num") - 1).stopEnd = 1;
						driverState.refresh();
					}
				});
				progressDialog.setIndeterminate(true);
				progressDialog.show();
				Handler progressBarbarHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						progressDialog.setIndeterminate(false);
						if (progressDialog.getProgress() < progressDialog.getMax()) {
							progressDialog.incrementProgressBy(1);
							progressDialog.incrementSecondaryProgressBy(1);
							sendEmptyMessageDelayed(0, 1000);
						} else {
							progressDialog.dismiss();
						}
					}
				};
				progressBarbarHandler.sendEmptyMessageDelayed(0, 2000);
				return progressDialog;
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
						String orderUuid = "0";
						if (args != null) {
							orderUuid = args.getString("order_uuid", "0");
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
						sendXmlToServer(strPacket, true, true, TimeUtil.deadlineMillis(15), false);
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
						String orderUuid = "0";
						if (args != null) {
							orderUuid = args.getString("order_uuid", "0");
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
						sendXmlToServer(strPacket, true, true, TimeUtil.deadlineMillis(15), false);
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
						sendXmlToServer(strPacket, true, true, TimeUtil.deadlineMillis(15), false);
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
						sendXmlToServer(strPacket, true, true, TimeUtil.deadlineMillis(15), false);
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
						long timePodachi = args.getLong("TimePodachi");
						long now = System.currentTimeMillis();
						timeText = driverState.formatElapsed(timePodachi - now) + "(C)";
						if (carStore.showTimeOrder == 1) {
							SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
							timeText = format.format(new java.sql.Date(args.getLong("TimePodachi"))) + "(C)";
						}
					} else {
						timeText = "";
					}
					if (args.getInt("NearestTime") == 0) {
						long timePodachi = args.getLong("TimePodachi");
						long now = System.currentTimeMillis();
						timeText = driverState.formatElapsed(timePodachi - now);
						if (carStore.showTimeOrder == 1) {
							SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
							timeText = format.format(new java.sql.Date(args.getLong("TimePodachi")));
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
								.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
					} else {
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						params.setMargins(3, 3, 3, 3);
						((TextView) offerView.findViewById(R.id.add_dop_comment2_1)).setLayoutParams(params);
						((TextView) offerView.findViewById(R.id.add_dop_comment2_1)).setPadding(3, 3, 3, 3);
						((TextView) offerView.findViewById(R.id.add_dop_comment2_1))
								.setText(args.getString("add_dop_comment2_1"));
					}
					if (args.getString("add_dop_comment2_2").equals("")) {
						((TextView) offerView.findViewById(R.id.add_dop_comment2_2))
								.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
					} else {
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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
							dispatchManager.markTextMsgRead(MainActivity.this.message);
							String strPacket = AppConfig.format.equals("xml")
									? "<mdv ver=\"1\" command=\"confirm_read_news\" uuid=\"" + MainActivity.this.message + "\" />"
									: "";
							sendXmlToServer(strPacket, true, true, new TimeoutCalculator().timeoutAfter(60), false);
							Message msg = new Message();
							msg.arg1 = 200;
							replyMessenger.send(msg);
						} catch (Exception e) {
						}
					}
				});
				return newsBuilder.create();
			}
			} // switch по номеру диалога
		return null;
	}

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the status before redrawing, so refreshScreen runs after setDriverStatus has
        // applied the saved value.
        this.counter = savedInstanceState.getInt("TypeVisible");
        this.driverStatus = savedInstanceState.getInt("DriverStatus");
        Log.d("iTaxi_", "Restore TV:" + this.counter);
        setDriverStatus(this.driverStatus);
        refreshScreen(false);
    }
    
    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        if (id == 1 && args != null) {
            ((AlertDialog)dialog).setMessage(args.getString("Label"));
        }
        if (id == 3 && args != null) {
            ((AlertDialog)dialog).setMessage(args.getString("Label"));
        }
        if (id == 4 && args != null) {
            ((AlertDialog)dialog).setMessage(args.getString("Label"));
        }
        if (id == 5 && args != null) {
            ((AlertDialog)dialog).setMessage(args.getString("Label"));
        }
        if (id == 7 && args != null) {
            ((ProgressDialog)dialog).setProgress(0);
            ((ProgressDialog)dialog).setMax(args.getInt("Command"));
        }
        if (id == 8) {
            ((ProgressDialog)dialog).setProgress(0);
        }
        if (id == 37) {
            ((ProgressDialog)dialog).setProgress(0);
        }
        if (id == 9) {
            ((ProgressDialog)dialog).setProgress(0);
        }
        if (id == 13 && args != null) {
            ((AlertDialog)dialog).setMessage(getResources().getString(R.string.Enter_a_password));
        }
        if (id == 14 && args != null) {
            ((AlertDialog)dialog).setMessage(args.getString("Label"));
        }
        if (id == 16 && args != null) {
            int chat_order_id = 0;
            ((AlertDialog)dialog).setMessage(Html.fromHtml(args.getString("Message")));
            ((AlertDialog)dialog).setTitle(!args.getString("Title").equals("") ? Html.fromHtml(args.getString("Title")) : "...");
            try {
                chat_order_id = args.getInt("chat_order_new_msg");
            }
            catch (Exception e) {
                chat_order_id = 0;
            }
            // The negative button is kept only when the message carries a
            // non-zero chat order id, so a plain message offers no way into a chat.
            Button bt1 = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
            if (chat_order_id == 0) {
                if (bt1 != null) {bt1.setVisibility(View.INVISIBLE);}
            } else {
                if (bt1 != null) {bt1.setVisibility(View.VISIBLE);}
            }
        }
        if (id == 21) {
            this.listAdapter.notifyDataSetChanged();
        }
        if (id == 24) {
            // Cleared before refilling, so reopening the dialog does not add the route states a
            // second time.
            this.extraList.clear();
            this.driverState.applyRouteStates(this.extraList, this.driverState.currentOrder.details.orderId);
            this.equipAdapter.notifyDataSetChanged();
        }
        if (id == 25) {
            OrderData order = this.driverState.buildReceipt(this.driverState.currentOrder.details.orderId);
            ((AlertDialog)dialog).setTitle(order.token);
            ((AlertDialog)dialog).setMessage((!order.label.equals("") ? order.address + "\r" + order.label : order.address).replace("\r", "\n"));
            ((AlertDialog)dialog).setButton2(order.comment.toUpperCase(), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // removeDialog drops the managed instance, so a later showDialog(25) builds it
                    // anew and its button is attached again.
                    MainActivity.this.removeDialog(25);
                    MainActivity.this.showDialog(36);
                }
            });
        }
        if (id == 28) {
            final String[] arrtime = new String[]{"00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"};
            String[] arrmin = new String[]{"00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"};
            NumberPicker day = (NumberPicker)dialog.getWindow().findViewById(R.id.DayBookingTime);
            day.setMinValue(0);
            day.setMaxValue(6);
            // No locale is given, so weekday and month names follow the device language.
            SimpleDateFormat sdf = new SimpleDateFormat("EE dd MMMM");
            Date day2 = new Date();
            // Today followed by the next six days
            String[] tempStrings = new String[7];
            tempStrings[0] = "\u0421\u0435\u0433\u043e\u0434\u043d\u044f";
            // Date normalises overflowing days, so Jan 31 + 1 gives Feb 1 and the labels roll
            // across month ends.
            day2.setDate(day2.getDate() + 1);
            tempStrings[1] = sdf.format(day2);
            day2.setDate(day2.getDate() + 1);
            tempStrings[2] = sdf.format(day2);
            day2.setDate(day2.getDate() + 1);
            tempStrings[3] = sdf.format(day2);
            day2.setDate(day2.getDate() + 1);
            tempStrings[4] = sdf.format(day2);
            day2.setDate(day2.getDate() + 1);
            tempStrings[5] = sdf.format(day2);
            day2.setDate(day2.getDate() + 1);
            tempStrings[6] = sdf.format(day2);
            day.setDisplayedValues(tempStrings);
            day.setWrapSelectorWheel(false);
            // FOCUS_BLOCK_DESCENDANTS keeps the picker's inner text field
            // from taking focus and opening the keyboard.
            day.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            NumberPicker hour = (NumberPicker)dialog.getWindow().findViewById(R.id.HourBookingTime);
            hour.setMinValue(0);
            hour.setMaxValue(23);
            hour.setDisplayedValues(arrtime);
            hour.setWrapSelectorWheel(false);
            hour.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            NumberPicker minute = (NumberPicker)dialog.getWindow().findViewById(R.id.MinuteBookingTime);
            minute.setMinValue(0);
            minute.setMaxValue(11);
            minute.setDisplayedValues(arrmin);
            minute.setWrapSelectorWheel(false);
            minute.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // A fixed English locale keeps the stored timestamp parseable whatever the device
            // language is.
            SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            // Falls back to now when nothing was stored, so a first opening preselects today and
            // the current time.
            String ss = ft.format(new Date());
            ft = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            Date date = null;
            try {
                date = ft.parse(prefs.getString("Robot4_t", ss));
            }
            catch (ParseException e) {
                e.printStackTrace();
                date = new Date(); // a time in another form: now, as when none is stored
            }
            // Count the days from today up to the stored booking day
            Date d = new Date();
            int idx = 0;
            // Weekdays repeat every 7 days, so the loop ends within six steps and idx stays in
            // 0..6, the same range as the day picker.
            while (d.getDay() != date.getDay()) {
                d.setDate(d.getDate() + 1);
                ++idx;
            }
            this.dayPicker.setValue(idx);
            this.hourPicker.setValue(date.getHours());
            // The minute picker moves in 5-minute steps. 37 minutes gives 37 / 5 = 7, which
            // selects "35".
            this.minutePicker.setValue(date.getMinutes() / 5);
            // The stored length is also scaled by 5. A value of 30 puts the bar at 6.
            this.robotTimeSeekBar.setProgress(prefs.getInt("Robot4_len", 0) / 5);
        }
        if (id == 31 && args != null) {
            String msg = this.getString(R.string.route_on_map_to_adr).replace("@P1", args.getString("Stop"));
            ((AlertDialog)dialog).setMessage(msg);
        }
        if (id == 32 && args != null) {
            String msg = this.getString(R.string.conf_to_adr).replace("@P1", args.getString("Stop"));
            ((AlertDialog)dialog).setMessage(msg);
        }
        if (id == 35 && args != null) {
            ((ProgressDialog)dialog).setProgress(0);
            ((ProgressDialog)dialog).setMax(args.getInt("WaitTime"));
            ((ProgressDialog)dialog).setMessage(args.getString("TxtMsg"));
        }
        if (id == 41 && args != null) {
            ((ProgressDialog)dialog).setProgress(0);
            ((ProgressDialog)dialog).setMax(args.getInt("WaitTime"));
            ((ProgressDialog)dialog).setMessage(args.getString("TxtMsg"));
        }
        if (id == 43) {
            // Any open progress dialog is closed first so it does not stay on top of this list.
            if (printDialog != null) {
                printDialog.dismiss();
                printDialog = null;
            }
            checkDialog = (AlertDialog)dialog;
            RecyclerView listView = (RecyclerView) checkDialog.findViewById(R.id.list_check);
            // Pending ticks are dropped before a new countdown starts, so showing the dialog again
            // does not run two timers at once. The count starts at show_time (1 if absent) and
            // ticks once a second.
            checkDialogHandler.removeMessages(0);
            checkShowTime = args.getInt("show_time", 1);
            checkDialogHandler.sendEmptyMessageDelayed(0, 1000);
            listView.getAdapter().notifyDataSetChanged();
        }
        if (id == 44) {
            // Same countdown pattern as dialog 43: clear old ticks, then start again from
            // show_time.
            printDialogHandler.removeMessages(0);
            printShowTime = args.getInt("show_time", 1);
            printDialogHandler.sendEmptyMessageDelayed(0, 1000);
        }
        if (id == 42) {
            String cap = getResources().getString(R.string.FeedBackText_caption).replace("@P1", args.getString("numzakaz", "0"));
            dialog.setTitle(cap);
        }
        if (id == 10) {
            // When loadBoardTariffs returns false, the list is rebuilt from the flagged stages of
            // the current driver state.
            if (!loadBoardTariffs()) {
                this.tariffList.clear();
                this.driverState.collectFlaggedStages(this.tariffList);
            }
            TariffAdapter tAdapter = (TariffAdapter) ((ListView)dialog.getWindow().findViewById(R.id.board_tarrifs_listView)).getAdapter();
            tAdapter.notifyDataSetChanged();
        }
        if (id == 45) {
            String cap = getResources().getString(R.string.DispMsgOrderText_caption).replace("@P1", args.getString("numzakaz", "0"));
            dialog.setTitle(cap);
        }
        if (id == 47 && args != null) {
            ((TextView)((AlertDialog)dialog).findViewById(R.id.new_label)).setText(Html.fromHtml(args.getString("Title")));
            ((TextView)((AlertDialog)dialog).findViewById(R.id.new_txt)).setText(Html.fromHtml(args.getString("Message")));
            // Keeps the shown message's id for later handling of this dialog.
            this.message = args.getString("ID");
        }
    }
    
    public void updateUserInfo() {
        if (this.secondaryView != null) {
            SharedPreferences prefs = null;
            String order_info = "";
            try {
                prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // The list is cleared before loading, so repeated calls do not pile up groups.
                this.listItems.clear();
                if (this.dbHelper != null) {
                    this.dbHelper.loadOrganizations(this.listItems);
                }
                // There is no break, so when several groups have count 1 the last one's title is
                // shown.
                for (int ii = 0; ii < this.listItems.size(); ++ii) {
                    if ((this.listItems.get(ii)).count != 1) continue;
                    order_info = (this.listItems.get(ii)).title;
                }
            }
            catch (Exception e) {
                // Errors while loading groups are logged and the view still updates with whatever
                // was gathered.
                ExceptionLogger.appendAndLog(e, new StringBuilder("UpdateUserInfo:"), "iTaxi_");
            }
            try {
                TextView Param1 = (TextView)this.secondaryView.findViewById(R.id.MainInfoParam1);
                TextView Param2 = (TextView)this.secondaryView.findViewById(R.id.MainInfoParam2);
                TextView Param3 = (TextView)this.secondaryView.findViewById(R.id.MainInfoParam3);
                ImageButton transfer_money = (ImageButton)this.secondaryView.findViewById(R.id.TransferMoney);
                TextView order_info_tv = (TextView)this.secondaryView.findViewById(R.id.org_info);
                TextView namecompany = (TextView)this.secondaryView.findViewById(R.id.company);
                // The default "1" shows the transfer button unless the setting turns it off.
                String res = prefs.getString("TransferMoney_enabled", "1");
                if (Objects.equals(res, "1")) {
                    transfer_money.setVisibility(View.VISIBLE);
                } else {
                    transfer_money.setVisibility(View.INVISIBLE);
                }
                Param1.setText(Html.fromHtml(prefs.getString("MainInfoParam1", "")));
                Param2.setText(Html.fromHtml(prefs.getString("MainInfoParam2", "")));
                Param3.setText(Html.fromHtml(prefs.getString("MainInfoParam3", "")));
                order_info_tv.setText(order_info);
                namecompany.setText(prefs.getString("Company", ""));
                this.listAdapter.notifyDataSetChanged();
                byte[] raw = null;
                String photo_txt = prefs.getString("PhotoDriver", "");
                Bitmap bitmap = null;
                // With no stored photo, the bundled profile image is shown. Otherwise the stored
                // text is decoded to image bytes.
                if (photo_txt.equals("")) {
                    bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.profile);
                    ImageView reply = (ImageView)this.secondaryView.findViewById(R.id.foto_driver);
                    // A missing image view ends the method. The photo is the last step, so nothing
                    // else is skipped.
                    if (reply == null) return;
                    reply.setImageBitmap(bitmap);
                } else {
                    raw = this.byteCodec.decodeBase64(photo_txt);
                    // BitmapFactory returns null for bytes it cannot decode, and setting a null
                    // bitmap leaves the view empty.
                    bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length);
                    ImageView reply = (ImageView)this.secondaryView.findViewById(R.id.foto_driver);
                    if (reply == null) return;
                    reply.setImageBitmap(bitmap);
                }
            }
            catch (Exception e) {
                ExceptionLogger.appendAndLog(e, new StringBuilder("Ошибка UpdateUserInfo 2: "), "iTaxi_");
            }
        }
    }
    
    public void requestZonesList() {
        Log.d("iTaxi_", "Update Zones List Protocol: " + this.apiMode);
        // Mode 1 sends the request through an ApiRequestTask. Other modes send a raw command in
        // the configured data format.
        if (this.apiMode == 1) {
            this.setNetStatus(1);
            new ApiRequestTask(this, this.uiHandler).execute(new String[]{"list_zones", ""});
            return;
        }
        String command = "";
        String tmp = "";
        if (AppConfig.format.equals("xml")) {
            tmp = "<mdv ver=\"1\" command=\"list_zones\" />";
        }
        command = tmp;
        // A "json" format replaces the XML command. An "xml" format keeps the value set above.
        if (AppConfig.format.equals("json")) {
            command = "{ \"cmd\":\"list_zones\" }";
        }
        this.setNetStatus(1);
        this.sendXmlToServer(command, true, true, TimeUtil.deadlineMillis(5), false);
    }

    // Returns the first visible fragment among the known screens, or null
    public Fragment getVisibleFragment() {
        // The first visible match in this order wins when more than one tagged fragment is
        // visible.
        Fragment taxo = getFragmentManager().findFragmentByTag("Taxo");
        if (taxo != null && taxo.isVisible()) {
            return taxo;
        }
        Fragment listOrder = getFragmentManager().findFragmentByTag("ListOrder");
        if (listOrder != null && listOrder.isVisible()) {
            return listOrder;
        }
        Fragment listZones = getFragmentManager().findFragmentByTag("ListZones");
        if (listZones != null && listZones.isVisible()) {
            return listZones;
        }
        Fragment fotoControl = getFragmentManager().findFragmentByTag("FotoControl");
        if (fotoControl != null && fotoControl.isVisible()) {
            return fotoControl;
        }
        Fragment messageHistory = getFragmentManager().findFragmentByTag("MessageHistoryLog");
        if (messageHistory != null && messageHistory.isVisible()) {
            return messageHistory;
        }
        Fragment robotConf = getFragmentManager().findFragmentByTag("RobotConf");
        if (robotConf != null && robotConf.isVisible()) {
            return robotConf;
        }
        Fragment chat = getFragmentManager().findFragmentByTag("Chat");
        if (chat != null && chat.isVisible()) {
            return chat;
        }
        return null;
    }

    public String getExternalMapName() {
        // The default "8" has no case of its own, so it falls to the default label, as does any
        // other unlisted number.
        String maplabel = PreferenceManager.getDefaultSharedPreferences(this).getString("UseExtMap", "8");
        Objects.requireNonNull(maplabel);
        String maplabel2;
        // A stored value that is not a number makes parseInt throw NumberFormatException.
        switch (Integer.parseInt(maplabel)) {
            case 0: {
                maplabel2 = this.getResources().getString(R.string.OpenAnyMap);
                break;
            }
            case 1: {
                maplabel2 = this.getResources().getString(R.string.Shturmann);
                break;
            }
            case 2: {
                maplabel2 = this.getResources().getString(R.string.Progorod);
                break;
            }
            case 3: {
                maplabel2 = this.getResources().getString(R.string.YandexNavigator);
                break;
            }
            case 4: {
                maplabel2 = this.getResources().getString(R.string.YandexMap);
                break;
            }
            case 5: {
                maplabel2 = this.getResources().getString(R.string.CityGuideMapTaxi);
                break;
            }
            case 6: {
                maplabel2 = this.getResources().getString(R.string.CityGuideMap);
                break;
            }
            case 7: {
                maplabel2 = this.getResources().getString(R.string.GeoNet);
                break;
            }
            case 9: {
                maplabel2 = this.getResources().getString(R.string.Sygic);
                break;
            }
            case 10: {
                maplabel2 = this.getResources().getString(R.string.Navitel);
                break;
            }
            default: {
                maplabel2 = this.getResources().getString(R.string.bGeo);
            }
        }
        return maplabel2;
    }

    public File getAppFolder() {
        File apppath = null;
        String state = Environment.getExternalStorageState();
        // "mounted" is Environment.MEDIA_MOUNTED. In any other storage state the method returns
        // null, so callers must handle null.
        if (state.equals("mounted")) {
            File extPath = Environment.getExternalStorageDirectory();
            apppath = new File(extPath, "/Solrato/iTaxi/");
            // The folder is created on first use. The result of mkdirs is not checked.
            if (!apppath.exists()) {
                apppath.mkdirs();
            }
        }
        if (apppath == null) return null;
        return apppath;
    }

    // Returns the id of the visible screen fragment, or -1 if none of them is visible.
    public int getActiveFormId() {
        Fragment taxoFragment = getFragmentManager().findFragmentByTag("Taxo");
        if (taxoFragment != null && taxoFragment.isVisible()) return 1;
        Fragment orderFragment = getFragmentManager().findFragmentByTag("ListOrder");
        if (orderFragment != null && orderFragment.isVisible()) return 4;
        Fragment zonesFragment = getFragmentManager().findFragmentByTag("ListZones");
        if (zonesFragment != null && zonesFragment.isVisible()) return 7;
        Fragment fotoFragment = getFragmentManager().findFragmentByTag("FotoControl");
        if (fotoFragment != null && fotoFragment.isVisible()) return 10;
        Fragment historyFragment = getFragmentManager().findFragmentByTag("MessageHistoryLog");
        if (historyFragment != null && historyFragment.isVisible()) return 11;
        Fragment robotFragment = getFragmentManager().findFragmentByTag("RobotConf");
        if (robotFragment != null && robotFragment.isVisible()) return 12;
        Fragment chatFragment = getFragmentManager().findFragmentByTag("Chat");
        if (chatFragment != null && chatFragment.isVisible()) return 14;
        return -1;
    }

    /**
     * Only the first array entry's "IP" is used. An empty value, bad JSON, an empty array or a
     * missing key all give the loopback address.
     */
    public String getServerIp() {
        // This file is separate from the default preferences
        // written by the save methods.
        SharedPreferences pref2 = getSharedPreferences("solrato.iTaxi", Context.MODE_MULTI_PROCESS);
        String servers = pref2.getString("Server_IP", "");
        if (servers.equals("")) return "127.0.0.1";
        JSONArray jsonIn;
        try {
            jsonIn = new JSONArray(servers);
        } catch (JSONException e) {
            Log.e("iTaxi_", "JSON :" + e.getMessage());
            return "127.0.0.1";
        }
        try {
            if (jsonIn.length() > 0) {
                JSONObject jsonInObject = jsonIn.getJSONObject(0);
                String ip = jsonInObject.getString("IP");
                return ip;
            }
        } catch (Exception e) {
            ExceptionLogger.appendAndLog(e, new StringBuilder("JSON :"), "iTaxi_");
        }
        return "127.0.0.1";
    }

    public final void bringTaskToFront() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.moveTaskToFront(getTaskId(), 0);
    }

    public void showEnterShiftForm(String command, String pin, String type, String id) {
        // The flag is set only here (onActivityResult clears it); until it is cleared, later
        // calls just log.
        if (!enterSmenOpen) {
            enterSmenOpen = true;
            Intent intent = new Intent(this, FormEnterSmen.class);
            intent.putExtra("command", command);
            intent.putExtra("PIN", pin);
            intent.putExtra("Type", type);
            intent.putExtra("ID", id);
            // Request code 2 identifies this form's result.
            startActivityForResult(intent, 2);
        } else {
            Log.d("iTaxi_", "FormEnterSmen already Active ");
        }
    }

    public void reBindService() {
        Log.d("iTaxi_", "ReBindService");
        try {
            // Cleared first, so sends made while rebinding return 0 instead of using the old
            // messenger.
            serviceMessenger = null;
            stopService(new Intent(MainActivity.this, SolratoService.class));
        } catch (Exception e) {
            Log.e("iTaxi_", "Error3->" + e.toString());
        }

        try {
            serviceConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder service) {
                    serviceMessenger = new Messenger(service);
                    try {
                        Log.d("iTaxi_", "Пересоздание");
                        Message msg = new Message();
                        // The reply messenger is registered first, so the service knows where to
                        // answer the packet sent next.
                        msg.what = 65530;
                        msg.replyTo = replyMessenger;
                        serviceMessenger.send(msg);
                        byte[] Value = new byte[0];
                        // session must be set before the service connects. A NullPointerException
                        // here is not caught by the RemoteException handler.
                        Objects.requireNonNull(session);
                        // The deadline adds twice the raw zone offset to the current epoch millis.
                        // At UTC+3 the offset is 10,800,000 ms, so the value is 21,600,000 ms (six
                        // hours) past now. At UTC it is exactly now.
                        sendPacketToServer(19, Value, Value.length, true, false, System.currentTimeMillis() + 2 * (TimeZone.getDefault().getRawOffset()), true);

                        // The messenger registered earlier is sent with code 65531 before
                        // appInstance.messenger is overwritten below. Reordering would hand the service
                        // this activity's messenger instead. appInstance must be non-null here.
                        if (appInstance.messenger != null) {
                            Message msg2 = new Message();
                            msg2.what = 65531;
                            msg2.replyTo = appInstance.messenger;
                            try {
                                if (serviceMessenger != null)
                                    serviceMessenger.send(msg2);
                            } catch (RemoteException e) {
                                Log.e("iTaxi_", "ReBind Err1:" + e.getMessage());
                            }
                        }
                        appInstance.messenger = replyMessenger;
                    } catch (RemoteException e) {
                        Log.e("iTaxi_", "ReBind Err2:" + e.getMessage());
                    }

                }

                // serviceMessenger is kept here. A later failed send in sendReconnect or
                // setCurrFormActiveFlag calls reBindService.
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            // Flags 0 do not create the service, so the bind completes only once the start below
            // brings it up. Nothing is started if the bind call returns false.
            if (bindService((new Intent(MainActivity.this, SolratoService.class)).setPackage(getPackageName()), serviceConnection, 0)) {
                // API 26 and later use startForegroundService; older levels use startService.
                if (Build.VERSION.SDK_INT > 25)
                    startForegroundService(new Intent(MainActivity.this, SolratoService.class).setPackage(getPackageName()));
                else
                    startService(new Intent(MainActivity.this, SolratoService.class).setPackage(getPackageName()));
            }
        } catch (Exception e) {
            ExceptionLogger.appendAndLog(e, new StringBuilder("ReBind Err3:"), "iTaxi_");
        }
        Log.d("iTaxi_", "ReBindServiceEND");
    }

    public void sendReconnect() {
        if (serviceMessenger == null) return;
        Message msg = new Message();
        msg.what = 1;
        // Carries its command in the bundle. A failed send triggers a full rebind, unlike
        // sendPacketToServer.
        msg.arg1 = 4005;
        msg.arg2 = 0;
        Bundle b = new Bundle();
        b.putString("Command", "Reconnect");
        msg.setData(b);
        try {
            serviceMessenger.send(msg);
        } catch (Exception e) {
            Log.e("iTaxi_", "UpdateStatusOrder2 " + e.getMessage());
            reBindService();
        }
    }

    public void refreshStatus() {
        Boolean callbackFlag = false;
        // Always refreshes with the callback flag false.
        refreshScreen(callbackFlag);
    }

    /**
     * The value is unboxed, so null throws. All save methods write the default preferences
     * asynchronously.
     */
    public final void saveFloatPref(String key, Float value) {
        SharedPreferences mySPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = mySPrefs.edit();
        editor.putFloat(key, value).apply();
        editor.apply();
    }

    public final void saveIntPref(String key, int value) {
        SharedPreferences mySPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = mySPrefs.edit();
        editor.putInt(key, value).apply();
        editor.apply();
    }

    public final void saveStringPref(String key, String value) {
        SharedPreferences mySPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = mySPrefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Same behaviour as saveStringPref.
     */
    public final void saveStringPreference(String key, String value) {
        SharedPreferences mySPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = mySPrefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public int sendPacket(int typePack, byte[] packetData, int PackSize, Boolean set, Boolean controlTimeSend, long maxWaitTime) {
        // Always sends with isLastSendPackets false, and returns 0 whatever happens.
        sendPacketToServer(typePack, packetData, PackSize, set, controlTimeSend, maxWaitTime, false);
        return 0;
    }

    /**
     * Does nothing and returns 0 when unbound; otherwise it always returns 0. A RemoteException is
     * only logged, with no rebind. The three Boolean arguments are unboxed before the try, so null
     * throws out of this method.
     */
    public int sendPacketToServer(int typePack, byte[] packetData, int PackSize, Boolean callBackInfo, Boolean controlTimeSend, long maxWaitTime, Boolean isLastSendPackets) {
        if (serviceMessenger == null) return 0;
        Message msg = new Message();
        msg.what = 1;
        // arg1 20 carries a binary packet in the bundle; sendXmlToServer uses 21 with an XML
        // string.
        msg.arg1 = 20;
        msg.arg2 = 0;
        Bundle b = new Bundle();
        b.putInt("TypeCommand", typePack);
        b.putByteArray("DataSend", packetData);
        b.putInt("SizeSend", PackSize);
        b.putBoolean("CallBackInfo", callBackInfo);
        b.putBoolean("ControlTimeSend", controlTimeSend);
        b.putLong("MaxWaitTime", maxWaitTime);
        b.putBoolean("IS_Last_Send_Packets", isLastSendPackets);
        msg.setData(b);
        try {
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e("iTaxi_", "SendPacketToServer1 " + e.getMessage());
            }
        } catch (Exception e) {
            ExceptionLogger.appendAndLog(e, new StringBuilder("SendPacketToServer2 "), "iTaxi_");
        }

        return 0;
    }

    public int sendXmlToServer(String xmlData, Boolean callBackInfo, Boolean controlTimeSend, long maxWaitTime, Boolean isLastSendPackets) {
        if (serviceMessenger == null) return 0;
        Message msg = new Message();
        msg.what = 1;
        msg.arg1 = 21;
        msg.arg2 = 0;
        Bundle b = new Bundle();
        b.putString("XML", xmlData);
        b.putBoolean("CallBackInfo", callBackInfo);
        b.putBoolean("ControlTimeSend", controlTimeSend);
        b.putLong("MaxWaitTime", maxWaitTime);
        b.putBoolean("IS_Last_Send_Packets", isLastSendPackets);
        msg.setData(b);
        try {
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e("iTaxi_", "SendPacketToServerXML " + e.getMessage());
            }
        } catch (Exception e) {
            ExceptionLogger.appendAndLog(e, new StringBuilder("SendPacketToServerXML1 "), "iTaxi_");
        }
        return 0;
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    public final void setCurrFormActiveFlag(int iForm) {
        if (serviceMessenger == null) return;
        Message msg = new Message();
        msg.what = 1;
        msg.arg1 = 2002;
        // The form id, as returned by getActiveFormId, travels in arg2 with no bundle.
        msg.arg2 = iForm;
        try {
            serviceMessenger.send(msg);
        } catch (Exception e) {
            Log.e("iTaxi_", "SetFlagCurrFormActiveExt :" + e.getMessage());
            reBindService();
        }
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // The locale wrapper must be applied before super, so resources resolve through the
        // wrapped context.
        super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(newBase));
    }

    public final void setNetStatus(int iStat) {
        if (this.topPanel == null) return;
        ImageView net_stat = (ImageView) this.topPanel.findViewById(R.id.net_stat);
        if (net_stat == null) return;
        // Values other than 0, 1 and 2 leave the icon unchanged.
        switch (iStat) {
            case 0:
                try {
                    net_stat.setImageResource(R.drawable.ic_a1n);
                } catch (Exception e) {
                    ExceptionLogger.appendAndLog(e, new StringBuilder("SetNetStatus:"), "iTaxi_");
                }
                break;
            case 1:
                try {
                    net_stat.setImageResource(R.drawable.ic_a2n);
                } catch (Exception e) {
                    ExceptionLogger.appendAndLog(e, new StringBuilder("SetNetStatus:"), "iTaxi_");
                }
                break;
            case 2:
                try {
                    net_stat.setImageResource(R.drawable.ic_a3n);
                } catch (Exception e) {
                    ExceptionLogger.appendAndLog(e, new StringBuilder("SetNetStatus:"), "iTaxi_");
                }
                break;
        }
    }

    public final void updateZonesList() {
        // Set before the update, so it holds 7 even if requestZonesList throws.
        counter = 7;
        try {
            this.requestZonesList();
        } catch (Exception e) {
            ExceptionLogger.appendAndLog(e, new StringBuilder("Update Zones List :"), "iTaxi_");
        }

        // Throws if driverState is null, even after requestZonesList succeeded.
        Objects.requireNonNull(driverState);
    }

    @Override
    public void onMapReady(GoogleMap listener) {
        // Replaces any listener set before.
        this.callbackListener = listener;
    }

    public final void stopSolratoService() {
        try {
            this.stopService(new Intent(this, SolratoService.class));
        } catch (Exception e) {
            Log.e("iTaxi_", "Error3->" + e.toString());
        }
    }

    public final void setTimeStatus(String text, int iStat) {
        // -65536 is 0xFFFF0000, opaque red as an ARGB int; only that value wraps the text in bold
        // red.
        if (iStat == -65536) text = "<font color='#FF0000'><b>" + text + "</b></font>";

        // Unlike setNetStatus, there is no null check on topPanel here.
        TextView time_stat = (TextView) this.topPanel.findViewById(R.id.time_stat);
        if (time_stat != null) {
            time_stat.setText(Html.fromHtml(text));
        }
    }

    public final Boolean loadBoardTariffs() {
        SharedPreferences sharedPref;
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String xmlin = sharedPref.getString("get_board_tarrifs", "");
        // An empty stored value returns false and leaves the list untouched. Past this point the
        // list is cleared, and the method returns true unless XML parsing fails. tariffs must
        // already be non-null.
        if (xmlin.equals("")) return false;
        tariffList.clear();
        try {
            tariffList.clear();
            if (xmlin.indexOf("<mdv") != -1) {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db2;
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(xmlin));
                Document doc;
                try {
                    db2 = dbf.newDocumentBuilder();
                    doc = db2.parse(is);
                } catch (SAXException e) {
                    e.printStackTrace();
                    return false;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                    return false;
                }

                Node mdvNode = doc.getDocumentElement();
                NodeList mdvChilds = mdvNode.getChildNodes();

                // Every child of the root needs ID, Name and Comment attributes. An exception
                // stops the loop, keeping the records added so far.
                for (int mdv0 = 0; mdv0 < mdvChilds.getLength(); ++mdv0) {
                    Node n = mdvChilds.item(mdv0);
                    StringRecord r = new StringRecord();
                    r.code = n.getAttributes().getNamedItem("ID").getNodeValue();
                    r.name = n.getAttributes().getNamedItem("Name").getNodeValue();
                    r.comment = n.getAttributes().getNamedItem("Comment").getNodeValue();
                    tariffList.add(r);
                }
            } else {
                // A malformed JSON answer is ignored; the list dialog is still refreshed.
                try {
                    JSONObject jsonObj = new JSONObject(xmlin);
                    // result, err_txt and cmd must exist as strings or no item is read; their
                    // values are not used. items is read as a string and parsed again.
                    String cres = (String) jsonObj.get("result");
                    String err_text = (String) jsonObj.get("err_txt");
                    String cmd = (String) jsonObj.get("cmd");

                    JSONArray items = new JSONArray(jsonObj.getString("items"));
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject C = items.getJSONObject(i);
                        StringRecord r = new StringRecord();
                        r.code = C.getString("ID");
                        r.name = C.getString("Name");
                        r.comment = C.getString("Comment");
                        tariffList.add(r);
                    }
                } catch (Exception ignored) {
                }
            }
            // Only the open tariff dialog is refreshed. Its list view must already hold a
            // TariffAdapter.
            if (alertDialog2 != null) {
                ListView listView = (ListView) alertDialog2.getWindow().findViewById(R.id.board_tarrifs_listView);
                TariffAdapter adapter = (TariffAdapter) listView.getAdapter();

                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            ExceptionLogger.appendAndLog(e, new StringBuilder("Ошибка:"), "iTaxi_");
        }
        return true;
    }

    public void notifyChatFragment() {
        TaxoFragment tv;
        CabinetFragment ord;
        try {
            Fragment torgFragment = getFragmentManager().findFragmentByTag("Taxo");
            if (torgFragment != null) {
                tv = (TaxoFragment) torgFragment;
                tv.refresh();
            }
            // The "Chat" tag is expected to hold a CabinetFragment.
            Fragment currentFragment = getFragmentManager().findFragmentByTag("Chat");
            if (currentFragment != null) {
                ord = (CabinetFragment) currentFragment;
                ord.refreshCurrentPage();
            }
        } catch (Exception e) {
            ExceptionLogger.appendAndLog(e, new StringBuilder("++"), "iTaxi_");
        }
    }

    public void refreshFragments() {
        TaxoFragment tv;
        try {
            // Each tag is cast to its fragment class. Any exception stops the refreshes after it.
            Fragment currentTorgFragment = getFragmentManager().findFragmentByTag("ListOrder");
            if (currentTorgFragment != null) {
                OrderListFragment tb = (OrderListFragment) currentTorgFragment;
                tb.updateTabTitles();
            }
            Fragment torgFragment = getFragmentManager().findFragmentByTag("Taxo");
            if (torgFragment != null) {
                tv = (TaxoFragment) torgFragment;
                tv.refresh();
            }
            torgFragment = getFragmentManager().findFragmentByTag("ListZones");
            if (torgFragment != null) {
                ZonesFragment tb = (ZonesFragment) torgFragment;
                tb.updateHeader();
            }
            torgFragment = getFragmentManager().findFragmentByTag("MessageHistoryLog");
            if (torgFragment != null) {
                MessageHistoryFragment tb = (MessageHistoryFragment) torgFragment;
                tb.refresh();
            }
            torgFragment = getFragmentManager().findFragmentByTag("RobotConf");
            if (torgFragment != null) {
                RobotConfigFragment tb = (RobotConfigFragment) torgFragment;
                tb.refreshTab();
            }
        } catch (Exception e) {
            ExceptionLogger.appendAndLog(e, new StringBuilder("++"), "iTaxi_");
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles messages by arg1, and arg2 carries a value for each kind. The branches are tested in
     * sequence, and several end with return.
     */
    public class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            if (message.arg1 == 2) {
                Bundle data = message.getData();
                MainActivity.this.gpsData.fromLat = data.getDouble("CourseMadeGood", 0.0D);
                MainActivity.this.gpsData.distance = data.getDouble("Distance", 0.0D);
                MainActivity.this.gpsData.driverId = data.getInt("GPSType", 0);
                MainActivity.this.gpsData.toLat = data.getDouble("Latitude", 0.0D);
                MainActivity.this.gpsData.toLng = data.getDouble("Longitude", 0.0D);
                MainActivity.this.gpsData.tripId = data.getInt("NumberOfSatellites", 0);
                MainActivity.this.gpsData.fromLng = data.getDouble("Speed", 0.0D);
                MainActivity.this.gpsData.createdAt = data.getLong("TeleTime", 0L);
                // A missing battery value defaults to 100, while every other missing field
                // defaults to zero.
                MainActivity.this.gpsData.status = data.getInt("BatteryStatistics", 100);
                data.getInt("Cid", 0);
                data.getInt("Lac", 0);
                data.getInt("MCC", 0);
                data.getInt("MNC", 0);
                MainActivity.this.driverState.gpsStatus = MainActivity.this.gpsData.driverId;
                MainActivity.this.driverState.longitude = MainActivity.this.gpsData.toLng;
                MainActivity.this.driverState.latitude = MainActivity.this.gpsData.toLat;
                LocationManager locationManager = (LocationManager) MainActivity.this.getSystemService(Context.LOCATION_SERVICE);
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // Dialog 9 appears once per period with the GPS provider off. pendingFlag
                    // blocks repeats until the provider is enabled again, and lastUpdateTime must
                    // already be in the past.
                    if (!MainActivity.this.pendingFlag && MainActivity.this.lastUpdateTime < System.currentTimeMillis()) {
                        MainActivity.this.showDialog(9, null);
                        MainActivity.this.pendingFlag = Boolean.TRUE;
                    }
                } else {
                    MainActivity.this.pendingFlag = Boolean.FALSE;
                }

                // Maps arg2 to indicator levels: 0 gives 0, 1 to 3 give 1, above 3 gives 2. A
                // negative arg2 leaves the indicator unchanged.
                if (message.arg2 == 0)
                    MainActivity.setGpsStatusIcon(MainActivity.this, 0);
                if (message.arg2 >= 1 && message.arg2 <= 3)
                    MainActivity.setGpsStatusIcon(MainActivity.this, 1);
                if (message.arg2 > 3)
                    MainActivity.setGpsStatusIcon(MainActivity.this, 2);
                try {
                    // Arrival checks run only when arg2 is at least 1 and the current order has
                    // status 4. Any exception inside, such as a null details or stops list, is
                    // swallowed, so the position already stored above stays in effect.
                    if (message.arg2 >= 1 && MainActivity.this.driverState.currentOrder != null && MainActivity.this.driverState.currentOrder.details.typeId == 4)
                    {
                        for (int i = 0; i < MainActivity.this.driverState.currentOrder.details.stops.size(); i++)
                        {
                            if (MainActivity.this.driverState.currentOrder.details.stops.get(i).stopEnd == 0 && MainActivity.this.driverState.currentOrder.details.stops.get(i).isControlAdr == 1)
                            {
                                if (MainActivity.this.driverState.distanceMeters(MainActivity.this.driverState.currentOrder.details.stops.get(i).latitude, MainActivity.this.driverState.currentOrder.details.stops.get(i).longitude, MainActivity.this.gpsData.toLat, MainActivity.this.gpsData.toLng) <= MainActivity.this.driverState.currentOrder.details.stops.get(i).radiusControl)
                                {
                                    // awaitConfirm is cleared before the dialog is shown, so the
                                    // same point cannot raise another confirmation on the next
                                    // location message.
                                    MainActivity.this.driverState.currentOrder.details.stops.get(i).isControlAdr = 0;
                                    MainActivity.this.driverState.refresh();
                                    Bundle bundle = new Bundle();
                                    // addressType 0 uses the free-text address. Any other value
                                    // joins street and house, e.g. street "Main" and house "5"
                                    // replace "@P1" with "Main 5".
                                    if (MainActivity.this.driverState.currentOrder.details.stops.get(i).homeId == 0) {
                                        bundle.putString("TxtMsg", MainActivity.this.getString(R.string.confirm_in_adr).replace("@P1", MainActivity.this.driverState.currentOrder.details.stops.get(i).fullAdr));
                                    } else {
                                        bundle.putString("TxtMsg", MainActivity.this.getString(R.string.confirm_in_adr).replace("@P1", MainActivity.this.driverState.currentOrder.details.stops.get(i).street + " " + MainActivity.this.driverState.currentOrder.details.stops.get(i).home));
                                    }
                                    bundle.putString("OrderID", MainActivity.this.driverState.currentOrder.details.orderId);
                                    // Num is 1-based, so the point at index 0 is sent as 1.
                                    bundle.putInt("Num", i + 1);
                                    bundle.putInt("WaitTime", MainActivity.this.driverState.currentOrder.details.stops.get(i).timeAlert);
                                    MainActivity.this.showDialog(41, bundle);
                                    // Only the first point in range gets a dialog per message.
                                    // Points still awaiting confirmation are checked on later
                                    // messages.
                                    return;
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {}
            }

            if (message.arg1 == 3) {
                message.getData();
                MainActivity.this.setNetStatus(message.arg2);
            }
            if (message.arg1 == 4) {
                Bundle binData = message.getData();
                MainActivity.this.processPacket(message.arg2, binData.getByteArray("BinData"));
            }
            if (message.arg1 == 22) {
                // driverStatus is stored before it is applied, so onSaveInstanceState saves the
                // latest value.
                MainActivity.this.setDriverStatus(MainActivity.this.driverStatus = message.arg2);
                Log.d("iTaxi_", "DriverStatus:" + MainActivity.this.driverStatus);
            }
            if (message.arg1 == 2000) {
                // Not handled
            }
            // Only arg1 3000 together with arg2 100 asks the user to enable Bluetooth. The result
            // returns under request code 7.
            if (message.arg1 == 3000 && message.arg2 == 100) {
                Intent enableIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                MainActivity.this.startActivityForResult(enableIntent, 7);
            }

            // Bundle getters yield 0 or null for missing keys, so absent fields arrive as defaults
            // rather than errors. In every case the message ends here.
            if (message.arg1 == 4000) {
                try {
                    Bundle moneyData = message.getData();
                    OrderData orderData = new OrderData();
                    orderData.address = moneyData.getString("DetailOrderCostInfo");
                    orderData.price = moneyData.getDouble("DistanceOrder1");
                    orderData.code = moneyData.getString("MarginDetailInfo");
                    orderData.distance = moneyData.getDouble("Money");
                    orderData.driverName = moneyData.getString("PatternCheck");
                    orderData.state = moneyData.getString("Tariff_ID");
                    orderData.token = moneyData.getString("TariffName");
                    orderData.comment = moneyData.getString("TypePay");
                    orderData.count = moneyData.getInt("TypePay_ID");
                    orderData.seats = moneyData.getInt("TimeStop");
                    orderData.latitude = moneyData.getDouble("DistanceEnd");
                    orderData.longitude = moneyData.getDouble("Speed");
                    orderData.label = moneyData.getString("CommentTarrifs");
                    MainActivity.this.driverState.applyOrderSettings(orderData, moneyData.getString("Order_ID"));
                } catch (Exception e) {
                    Log.e("iTaxi_", "Ошибка UpdateGetMoneyOrderGet " + e.getMessage());
                }
                return;
            }
            if (message.arg1 == 4001) {
                Bundle handData = message.getData();
                try {
                    HandMoneyOptions options = new HandMoneyOptions();
                    options.enable1 = handData.getBoolean("Enable1");
                    options.enable2 = handData.getBoolean("Enable2");
                    options.enable3 = handData.getBoolean("Enable3");
                    options.name1 = handData.getString("Name1");
                    options.name2 = handData.getString("Name2");
                    options.name3 = handData.getString("Name3");
                    options.onOff1 = handData.getBoolean("ONOFF1");
                    options.onOff2 = handData.getBoolean("ONOFF2");
                    options.onOff3 = handData.getBoolean("ONOFF3");
                    options.valName1 = handData.getString("ValName1");
                    options.valName2 = handData.getString("ValName2");
                    options.valName3 = handData.getString("ValName3");
                    OrderManager state = MainActivity.this.driverState;
                    String orderId = handData.getString("Order_ID");
                    // The options go to the first order whose id matches. If no order matches,
                    // they are dropped. A null id in an order's details throws and is logged
                    // below.
                    for (int i = 0; i < state.orders.size(); i++) {
                        OrderInfo orderInfo = state.orders.get(i);
                        if (orderInfo.details.orderId.equals(orderId)) {
                            orderInfo.route = options;
                            return;
                        }
                    }
                    return;
                } catch (Exception e) {
                    Log.e("iTaxi_", "Ошибка UpdateHandMoneyOrderGet " + e.getMessage());
                }
                return;
            }
            if (message.arg1 == 4003) {
                Bundle statusData = message.getData();
                Log.d("iTaxi_", "SetAutoStatus OrderID:" + statusData.getString("OrderID") + " StatusID:" + statusData.getInt("StatusID"));
                MainActivity.this.driverState.updateOrderState(statusData.getString("OrderID"), statusData.getInt("StatusID"));
                // Locale.ENGLISH keeps the digits ASCII. The space between date and time is then
                // replaced by 'T', giving the form yyyy-MM-ddTHH:mm:ss.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                long currentTimeMillis = System.currentTimeMillis();
                String time = format.format(Long.valueOf(currentTimeMillis)).replace(" ", "T");
                String command = "";
                // The protocol chooses the XML or the JSON form. If it is neither, the command
                // stays an empty string.
                if (AppConfig.format.equals("xml"))
                    command = "<mdv ver=\"1\" command=\"set_order_status\" orderid=\"" + statusData.getString("OrderID") + "\" status=\"" + statusData.getInt("StatusID") + "\" time=\"" + time + "\" from=\"SetAutoStatus\" />";
                if (AppConfig.format.equals("json")) {
                    command = "{ \"cmd\":\"set_order_status\", \"orderid\":\"" + statusData.getString("OrderID") + "\", \"status\":\"" + statusData.getInt("StatusID") + "\", \"time\":\"" + time + "\" }";
                }
                // The fourth argument is TimeUtil.now() plus 3600 * 1000 = 3,600,000.
                MainActivity.this.sendXmlToServer(command, Boolean.TRUE, Boolean.TRUE, 3600 * 1000 + TimeUtil.now(), Boolean.FALSE);
                MainActivity activity = MainActivity.this;
                activity.showSuccessMessage(activity.getString(R.string.AutoSetNewOrderStatus), 10000);
                MainActivity.this.refreshScreen(Boolean.FALSE);
                return;
            }
            if (message.arg1 == 5001) {
                Log.d("iTaxi_", "Восстановить приложение на экране");
                MainActivity.this.startActivity(new Intent(MainActivity.this, MainActivity.class));
                return;
            }
            // Code 200 clears the orders before refreshing. Code 201 below only refreshes the
            // list.
            if (message.arg1 == 200) {
                MainActivity.this.driverState.resetOrders();
                MainActivity.this.driverState.refreshList();
                // counter holds the screen number saved as TypeVisible. Setting it to -1 moves it
                // off every screen id used in onNewIntent before refreshScreen runs.
                MainActivity.this.counter = -1;
                MainActivity.this.refreshScreen(Boolean.FALSE);
                try {
                    // The menu reload is guarded separately, so a failure there leaves the order
                    // reset above in place.
                    MainActivity.this.carStore.loadButtons();
                    MainActivity.this.carStore.getButtonsForGroup(0, MainActivity.this.menuItems);
                    MainActivity.this.listAdapter.notifyDataSetChanged();
                    MainActivity.this.invalidateOptionsMenu();
                } catch (Exception e) {
                    Log.e("iTaxi_", "Ошибка conf_item " + e.getMessage());
                }
                return;
            }
            if (message.arg1 == 201) {
                MainActivity.this.driverState.refreshList();
                MainActivity.this.counter = -1;
                MainActivity.this.refreshScreen(Boolean.FALSE);
                return;
            }
            if (message.arg1 == 202) {
                MainActivity.this.driverState.reload();
                MainActivity.this.driverState.refreshList();
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                getFragmentManager();
                // chat_all and chat_pers both open screen 14, and chat_order opens screen 1.
                // counter is set first, so a saved state matches the screen shown.
                if (Objects.equals(extras.getString("TypeMessage"), "chat_all")) {
                    this.counter = 14;
                    switchFragment(14);
                }
                if (Objects.equals(extras.getString("TypeMessage"), "chat_pers")) {
                    this.counter = 14;
                    switchFragment(14);
                }
                if (Objects.equals(extras.getString("TypeMessage"), "chat_order")) {
                    this.counter = 1;
                    switchFragment(1);
                }
            }
        }
        catch (Exception ignored) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        menuItem.getItemId();
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        // Sends state 1 before the superclass pause. onResume sends 0 only when carStore and
        // listAdapter both exist.
        setCurrFormActiveFlag(1);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 99) {
            // An empty grantResults array means the request was interrupted.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Log.d("iTaxi_", "ErrRez PermissionReq");
            } else if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                Log.d("iTaxi_", "PermissionReq Granted");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ManagementConfig config = this.carStore;
        if (config != null && this.listAdapter != null) {
            config.getButtonsForGroup(0, this.menuItems);
            this.listAdapter.notifyDataSetChanged();
            setCurrFormActiveFlag(0);
        }
        invalidateOptionsMenu();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // These two values are written under the keys TypeVisible and DriverStatus.
        bundle.putInt("TypeVisible", this.counter);
        bundle.putInt("DriverStatus", this.driverStatus);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Commands to the service use what 1, and arg1 selects the command. Nothing is sent while
     * serviceMessenger is null, and a failed send calls reBindService.
     */
    public void requestOrderListUpdate() {
        if (this.serviceMessenger != null) {
            Message message = new Message();
            message.what = 1;
            message.arg1 = 4000;
            message.arg2 = 0;
            Bundle bundle = new Bundle();
            bundle.putString("Command", "UpdateListOrders");
            message.setData(bundle);
            try {
                this.serviceMessenger.send(message);
            } catch (Exception e) {
                Log.e("iTaxi_", "UpdateStatusOrder2 " + e.getMessage());
                reBindService();
            }
        }
    }

    /**
     * Sent with arg1 4002. Like the other commands, it is skipped when there is no messenger, and
     * a failed send calls reBindService.
     */
    public void activateHandMargin(String orderId, int buttonCount) {
        if (this.serviceMessenger != null) {
            Log.d("iTaxi_", "ActivateHandMargin =>:" + orderId + " ButtonCount:" + buttonCount);
            Message message = new Message();
            message.what = 1;
            message.arg1 = 4002;
            Bundle bundle = new Bundle();
            bundle.putString("OrderID", orderId);
            bundle.putInt("ButtonCount", buttonCount);
            message.setData(bundle);
            try {
                this.serviceMessenger.send(message);
            } catch (Exception e) {
                Log.e("iTaxi_", "ActivateHandMargin :" + e.getMessage());
                reBindService();
                e.printStackTrace();
            }
        }
    }

    /**
     * Sent with arg1 5000. The Activate flag carries the requested on or off state.
     */
    public void activateNataxiConnect(boolean activate) {
        if (this.serviceMessenger != null) {
            Message message = new Message();
            message.what = 1;
            message.arg1 = 5000;
            Bundle bundle = new Bundle();
            bundle.putBoolean("Activate", activate);
            message.setData(bundle);
            try {
                this.serviceMessenger.send(message);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("iTaxi_", "ActivateNataxiConnect:" + e.getMessage());
                reBindService();
            }
        }
    }

    /**
     * Every entry in pendingItems must be a StringHolder, or the cast throws. The first id match
     * returns TRUE, and an empty list returns FALSE.
     */
    public final Boolean hasPendingItem(String id) {
        for (int i = 0; i < this.pendingItems.size(); i++) {
            if (((StringHolder) this.pendingItems.get(i)).value.equals(id)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Returns true only when fine location is already granted. Otherwise it shows a dialog that
     * cannot be cancelled and returns false at once. The request is made with code 123 after the
     * user presses ok.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            AlertDialog permissionDialog = new AlertDialog.Builder(this).setTitle(R.string.title_location_permission)
                    .setMessage(R.string.text_location_permission)
                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION" }, 123);
                        }
                    }).create();
            permissionDialog.setCancelable(false);
            permissionDialog.show();
            return false;
        }
        return true;
    }

    // Removes every pattern match, then turns "&nbsp;" into spaces and drops carriage returns
    public String cleanText(String text) {
        // phonePattern must be set before this is called. Each match removes every occurrence of
        // that text, while the matcher keeps scanning the original string. With no matches,
        // "a&nbsp;b\r\n" becomes "a b\n".
        Matcher matcher = this.phonePattern.matcher(text);
        while (matcher.find()) {
            text = text.replace(matcher.group(), "");
        }
        return text.replace("&nbsp;", " ").replace("\r", "");
    }
}
