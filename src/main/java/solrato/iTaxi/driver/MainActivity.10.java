package solrato.iTaxi.driver;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.material.snackbar.Snackbar;

import apis.LocationSettingsApi;

import base.BaseActivity;

import callbacks.ActivityCallback;

import calls.SettingsCheckCall;

import app.lifecycle.ByteCodec;

import fragments.FragmentHostActivity;
import fragments.FragmentTransactionBuilder;
import fragments.SupportFragmentManager;

import locationsettings.LocationApis;
import locationsettings.SettingsRequest;
import locationsettings.SettingsResult;

import results.CallResult;
import results.ResultListener;

import app.taxi.AppConfig;
import app.taxi.ApiRequestTask;
import app.taxi.Base64Codec;
import app.taxi.CabinetFragment;
import app.taxi.ManagementConfig;
import app.taxi.MainMenuAdapter;
import app.taxi.MessageHistoryFragment;
import app.taxi.OrderDatabase;
import app.taxi.OrderListFragment;
import app.taxi.PhotoControlFragment;
import app.taxi.RobotConfigFragment;
import app.taxi.StatusInfo;
import app.taxi.TimeUtil;
import app.taxi.TripInfo;
import app.taxi.UpdateChecker;
import app.taxi.VersionInfo;
import app.taxi.ZonesFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Main driver screen. It hosts the menu fragments, builds order list and photo requests for the
 * server, and dispatches results from started activities by request code.
 */
public class MainActivity extends BaseActivity  implements ActivityCallback,
        com.google.android.gms.common.api.c_2.a_2,
        com.google.android.gms.common.api.c_2.b_2
{


    /** Is it necessary to restart the activity. */
    public static Boolean DEFAULT_FLAG = false;

    public LocationRequest locationRequest;
    public com.google.android.gms.common.api.c_2 apiClient;
    public ByteCodec packetBuilder = new ByteCodec(this, 9);

    public OrderManager driverState = null;
    public ManagementConfig carStore = null;
    public OrderDatabase dbHelper = null;
    public UpdateChecker dataSource  = null;
    public Messenger serviceMessenger = null;
    public TripInfo gpsData = new TripInfo();
    public MainMenuAdapter listAdapter = null;
    public ArrayList<Object> menuItems = new ArrayList<>();
    public long lastUpdateTime = 0;
    public View placeholderView = null;

    /**
     * Stays -1 until a status is assigned. The value is sent as driver_status in every order list
     * request.
     */
    public int driverStatus = -1;

    /**
     * Starts from AppConfig.version. A value of 1 sends order list requests through
     * ApiRequestTask; any other value uses sendXmlToServer.
     */
    public int apiMode = AppConfig.version;
    public Boolean pendingFlag;
    public Handler uiHandler;
    public Handler timerHandler;
    public Boolean enterSmenOpen;
    public Thread worker;
    public Handler dialogHandler;
    public int dialogCount;
    public Handler retryHandler;
    public int retryCount;
    public ProgressDialog progressDialog;

    public DialogInterface.OnClickListener clickListener;
    public NumberPicker minutePicker;
    public int counter = 0;


    /**
     * Removes any map fragment from both the support and the framework manager, then puts the
     * screen for position into the container. Positions other than 1, 4, 7, 10, 11, 12 and 14 only
     * remove the map. Removal errors are logged and ignored so the switch still goes ahead.
     */
    public synchronized void switchFragment(int position) {

        FragmentManager fragmentManager = getFragmentManager();
		try{
            if (getSupportFragmentManager().findFragmentById(solrato.iTaxi.R.id.map) != null) {

                SupportFragmentManager supportManager = (SupportFragmentManager) getSupportFragmentManager();
                Objects.requireNonNull(supportManager);
                FragmentTransactionBuilder fragmentTransactionBuilder = new FragmentTransactionBuilder(supportManager);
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
            TaximeterFragment fragment = new TaximeterFragment();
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

        // Every timer is zeroed before updateSoundTimers runs, and the touch is always passed on.
        // driverState must be set before the first touch.
        for (int i = 0; i < driverState.timers.size(); i++) {
            ((VersionInfo) driverState.timers.get(i)).soundTimer = 0L;
        }
        driverState.updateSoundTimers();
        return super.dispatchTouchEvent(motionEvent);
    }

    public void showErrorMessage(String errorMessage)
    {
        Snackbar snackbar = Snackbar.i(findViewById(android.R.id.content), errorMessage, Snackbar.LENGTH_LONG);
        snackbar.k(Color.RED);
        snackbar.e = 3000;
        View snackbarView = snackbar.c;
        snackbarView.setBackgroundColor( Color.DKGRAY );

        TextView snackbarTextView = (TextView) snackbarView.findViewById(solrato.iTaxi.R.id.snackbar_text);
        snackbarTextView.setTextColor( Color.YELLOW );
        snackbarTextView.setTextSize(16);
        snackbar.l();
    }

    public void showSuccessMessage(String successMessage, int duration)
    {
        Snackbar snackbar = Snackbar.i(findViewById(android.R.id.content), successMessage, Snackbar.LENGTH_LONG);
        snackbar.k(Color.GREEN);
        snackbar.e = duration;

        snackbar.j("OK", new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        View snackbarView = snackbar.c;
        snackbarView.setBackgroundColor( Color.GRAY );

        TextView snackbarTextView = (TextView) snackbarView.findViewById(solrato.iTaxi.R.id.snackbar_text);
        snackbarTextView.setTextColor( Color.YELLOW );
        snackbarTextView.setTextSize(12);
        snackbar.l();
    }


    public void showTitledSuccessMessage(String successMessage, String title, int duration)
    {
        String messageShow = successMessage;
        // title must not be null. An empty title shows the message alone; otherwise the text is
        // "title: message".
        if (!title.equals("")){
            messageShow = title + ": " + successMessage;
        }

        Snackbar snackbar = Snackbar.i(findViewById(android.R.id.content), messageShow, Snackbar.LENGTH_LONG);
        snackbar.k(Color.GREEN);
        snackbar.e = duration;

        snackbar.j("OK", new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        View snackbarView = snackbar.c;
        snackbarView.setBackgroundColor( Color.GRAY );

        TextView snackbarTextView = (TextView) snackbarView.findViewById(solrato.iTaxi.R.id.snackbar_text);
        snackbarTextView.setTextColor( Color.YELLOW );
        snackbarTextView.setTextSize(10);
        snackbar.l();


    }

    public void showTitledErrorMessage(String errorMessage, String title, int duration)
    {
        String messageShow = errorMessage;
        // title must not be null. An empty title shows the message alone; otherwise the text is
        // "title: message".
        if (!title.equals("")){
            messageShow = title + ": " + errorMessage;
        }

        Snackbar snackbar = Snackbar.i(findViewById(android.R.id.content), messageShow, Snackbar.LENGTH_LONG);
        snackbar.k(Color.RED);
        snackbar.e = duration;

        snackbar.j("OK", new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        View snackbarView = snackbar.c;
        snackbarView.setBackgroundColor( Color.GRAY );

        TextView snackbarTextView = (TextView) snackbarView.findViewById(solrato.iTaxi.R.id.snackbar_text);
        snackbarTextView.setTextColor( Color.YELLOW );
        snackbarTextView.setTextSize(12);
        snackbar.l();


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
    public void j(Bundle bundle) {
        locationRequest = new LocationRequest();
        locationRequest.b = LocationRequest.PRIORITY_HIGH_ACCURACY ;
        Objects.requireNonNull(locationRequest);
        LocationRequest.b(30000L);
        locationRequest.c = 30000L;
        if (!locationRequest.e) {
            // With the interval at 30000 ms this gives 30000 / 6.0 = 5000 ms, but only while e is
            // still false.
            locationRequest.d = (long)((double) 30000L / 6.0);
        }

        Objects.requireNonNull(locationRequest);
        LocationRequest.b(5000L);
        // These lines run unconditionally, so d always ends at 5000 ms and e at true, whichever
        // way the block above went.
        locationRequest.e = true;
        locationRequest.d = 5000L;


        ArrayList<LocationRequest> arrayList = new ArrayList<>();
        LocationRequest locationRequest;
        if ((locationRequest = this.locationRequest) != null) {
            arrayList.add(locationRequest);
        }
        LocationSettingsApi settingsClient = LocationApis.settingsApi;
        com.google.android.gms.common.api.c_2 apiClient = this.apiClient;
        SettingsRequest settingsRequest = new SettingsRequest(arrayList, true, false, null);
        Objects.requireNonNull(settingsClient);
        // Only status code 6 with a PendingIntent opens the resolution screen; every other status
        // is ignored.
        apiClient.e(new SettingsCheckCall(apiClient, settingsRequest)).e(new ResultListener() {
            @Override
            public void onResult(CallResult callResult) {
                Status status = ((SettingsResult) callResult).status;
                switch (status.c) {
                    case 6: // resolution required
                        try {
                            FragmentHostActivity host = MainActivity.this;
                            PendingIntent pendingIntent = status.e;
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
                    setNataxiConnect(true);
                    return;
                } else {
                    finish();
                    stopSolratoService();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    return;
                }
            }
            // A result code of 0 (RESULT_CANCELED) ends handling here, so codes 14, 12 and 8 below
            // run only for other results, and only after the visible fragment has already received
            // them.
            if (resultCode == 0) return;
            Fragment fragment = findVisibleFragment();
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
            // quality 100, and the payload is packetBuilder.encode of those bytes, sent with now
            // plus 125 * 1000 = 125000 ms.
            Bitmap photo = (Bitmap) intent.getExtras().get("data");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            Log.d("iTaxi_", "SizePic:" + bytes.size());
            byte[] imageBytes = bytes.toByteArray();
            BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

            try {
                Base64Codec.encodeBytes(imageBytes, 0, imageBytes.length, 0);
            } catch (IOException ignored) {
            }

            String xml ="";
            if(AppConfig.format.equals("xml"))
                xml = "<mdv ver=\"1\" command=\"photo_driver\"> <photo>" + this.packetBuilder.encode(imageBytes) + "</photo></mdv>";
            if(AppConfig.format.equals("json"))
                xml =  "{ \"cmd\":\"photo_driver\",  \"photo\":\""+ this.packetBuilder.encode(imageBytes) + "\" }";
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
                            if ((item.type == 1)
                                    && (item.id.equals(intent.getExtras()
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
            if (drawer.m(GravityCompat.START)) {
                if(carStore.group == 0 ) {drawer.c(false);}
                else {
                    carStore.getButtonsForGroup(0, menuItems);
                    ListView listMain = (ListView) findViewById(solrato.iTaxi.R.id.main_menu_list_view);
                    listAdapter.notifyDataSetChanged();
                }
            }
            else moveTaskToBack(true);} else moveTaskToBack(true);

    }


}
