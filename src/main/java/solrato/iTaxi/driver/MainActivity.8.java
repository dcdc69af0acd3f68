package solrato.iTaxi.driver;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;

import callback.ActivityCallback;
import callback.DriverCallback;
import app.taxi.AccountInfo;
import app.taxi.AddressPoint;
import app.taxi.ApiRequestTask;
import app.taxi.AppConfig;
import app.taxi.AppState;
import app.taxi.DocumentInfo;
import app.taxi.EquipmentAdapter;
import app.taxi.MainMenuAdapter;
import app.taxi.ManagementConfig;
import app.taxi.MenuNode;
import app.taxi.OrderData2;
import app.taxi.OrderDatabase;
import app.taxi.OrderInfo;
import app.taxi.OrderRecord;
import app.taxi.RouteInfo;
import app.taxi.StatusInfo;
import app.taxi.StringHolder;
import app.taxi.StringRecord;
import app.taxi.TariffData;
import app.taxi.TariffInfo;
import app.taxi.TimeoutCalculator;
import app.taxi.TripInfo;
import app.taxi.UpdateChecker;
import ui.BaseActivity;
import util.ErrorLogger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;

/**
 * Main driver screen. It receives server replies, keeps the order and shift state in OrderManager,
 * and reacts to Google API connection events.
 */
public class MainActivity extends BaseActivity implements ActivityCallback, GoogleApiClient.ConnectionCallbacks , GoogleApiClient.OnConnectionFailedListener {

    public LocationRequest locationRequest;
    public GoogleApiClient apiClient;
    public ServiceConnection serviceConnection;
    public AppState session;
    public Context context;
    public String message = "";
    public ProgressDialog progressDialog2 = null;
    public AlertDialog alertDialog2 = null;
    public int counter = 0;

    /**
     * "0" is the starting value until a real status or order arrives.
     */
    public String lastStatus = "0";
    public String lastOrderId = "0";

    public OrderManager driverState = null;

    public ManagementConfig carStore = null;

    public UpdateChecker dataSource = null;

    public ArrayList<Object> pendingItems = new ArrayList<>();
    public ArrayList<Object> cachedItems = new ArrayList<Object>();
    public ArrayList<DocumentInfo> checkItems = new ArrayList<DocumentInfo>();

    public Messenger serviceMessenger = null;

    /**
     * Replies from the service arrive through this messenger. It is built together with the
     * activity, so it exists before any service binding.
     */
    public final Messenger replyMessenger  = new Messenger(new IncomingHandler());

    public ArrayList<Object> eventList = new ArrayList<Object>();

    public ArrayList<Object> extraList = new ArrayList<Object>();

    public TripInfo gpsData = new TripInfo();

    public int selectedIndex = 0 ;

    public Boolean enabled = Boolean.TRUE;

    public MainMenuAdapter listAdapter = null;
    public EquipmentAdapter equipAdapter = null;

    public ArrayList<Object> menuItems = new ArrayList<Object>();
    public ArrayList<Object> alertItems = new ArrayList<Object>();

    /**
     * This is created with the activity instance during construction, before onCreate has run.
     */
    public OrderDatabase dispatchManager = new OrderDatabase(this);

    public long lastUpdateTime = 0L;

    public View mainView = null;
    public View secondaryView = null;

    public TMainClassApp appInstance = null;

    public long lastUpdateTime2 = 0L;

    public int clickCount = 0;
    public int driverStatus = -1;

    public Boolean enterSmenOpen;

    public Handler uiHandler;
    public Handler timerHandler;
    public Thread worker;
    public AlertDialog alertDialog;
    public ProgressDialog progressDialog;
    public Handler dialogHandler;

    public AdapterView.OnItemClickListener itemClickListener;
    public AdapterView.OnItemClickListener eventItemClickListener;

    public NumberPicker hourPicker;
    public NumberPicker secondPicker;

    public ArrayList<StringRecord> tariffList;
    public ListView listView;
    public SeekBar.OnSeekBarChangeListener seekListener;
    public DialogInterface.OnClickListener negativeListener;

    public Boolean pendingFlag;
    public Timer pollTimer;
    public int counterC;

    public ProgressBar progressBar;
    public String captionText;

    public Handler networkHandler;
    public DriverCallback callbackListener;
    public int accuracyLevel;

    public Pattern phonePattern;

    public SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    /**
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
                driverState.parseChatMessages(response);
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
                    startEnterSmenForm("1","","1","0");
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
                TimeoutCalculator tm = new TimeoutCalculator();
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
                driverState.removeCompletedOrder(t.text);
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

                OrderData2 x;
                x = new OrderData2();
                x.history = new ArrayList<TariffInfo>();
                x.extraItems = new ArrayList<AccountInfo>();

                try {
                    x.orderId = jsonObj.getString( "ID");
                    x.statusCode = jsonObj.getInt( "ShowTime");
                    x.stateCode = jsonObj.getInt( "SoundTime");
                    x.payType = jsonObj.getString( "Start");
                    x.startRegion = jsonObj.getString( "start_region");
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
                        address1.order = jsonObject.getInt("ord");
                        address1.isControlAddress = jsonObject.getInt("is_control_adr");
                        address1.alertTime = jsonObject.getInt("time_alert");
                        address1.stopEnd = jsonObject.getInt("stop_end");
                        address1.homeId = jsonObject.getInt("home_id");
                        address1.lat = jsonObject.getDouble("lat");
                        address1.lng = jsonObject.getDouble("long");
                        address1.controlRadius = jsonObject.getDouble("radius_control");
                        address1.region = jsonObject.getString("region");
                        address1.adminRegion =  jsonObject.getString("admin_region");
                        address1.street = jsonObject.getString( "street");
                        address1.home = jsonObject.getString( "home");
                        address1.fullAddress = jsonObject.getString( "full_adr");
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
                            ev.name = jsonObject.getString("Name");
                            ev.money = jsonObject.getDouble("Money");

                            ev.tableInfo = jsonObject.getString("TableInfo");

                            ev.active = 1;
                            ev.count = 1;

                            ev.isTableClientInfo = jsonObject.getInt("is_TableClientInfo");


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

                            ev.name = jsonObject.getString("Name");
                            ev.iconName = jsonObject.getString("NameIcon");
                            ev.resultCode = jsonObject.getInt("ResultCode");
                            ev.value = jsonObject.getInt("Val");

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


                            point.status = jsonObject.getInt("s");
                            point.lat = jsonObject.getDouble("lat");
                            point.lng = jsonObject.getDouble("lng");
                            point.radius = jsonObject.getDouble("r");
                            point.controlExit = jsonObject.getInt("ContolExit");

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

                            node.id = jsonObject.getInt("ID");
                            node.statusId =jsonObject.getInt("StatusID");
                            node.toStatusId =  jsonObject.getInt("ToStatusID");
                            node.buttonPos =  jsonObject.getInt("ButtonPos");
                            node.alarmMessage = jsonObject.getString("AlarmMessage");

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
                        TimeoutCalculator tm = new TimeoutCalculator();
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

                OrderData2 x = null;
                StatusInfo t = null;

                String ID = jsonObj.getString("ID");
                int ResStatus = jsonObj.getInt("ResStatus");

                // ResStatus 0 fills a new order, and ResStatus 1 only removes the order whose id
                // is given. Unlike info_order, almost every field is read in its own try, so one
                // missing key does not stop the rest.
                if (ResStatus == 0)
                {
                    x = new OrderData2();
                    x.history = new ArrayList<TariffInfo>();
                    x.extraItems = new ArrayList<AccountInfo>();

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
                                address1.order = jsonObject.getInt("ord");
                                address1.isControlAddress = jsonObject.getInt("is_control_adr");
                                address1.alertTime = jsonObject.getInt("time_alert");
                                address1.stopEnd = jsonObject.getInt("stop_end");
                                address1.homeId = jsonObject.getInt("home_id");
                                address1.lat = jsonObject.getDouble("lat");
                                address1.lng = jsonObject.getDouble("long");
                                address1.controlRadius = jsonObject.getDouble("radius_control");
                                address1.region = jsonObject.getString("region");
                                address1.adminRegion =  jsonObject.getString("admin_region");
                                address1.street = jsonObject.getString( "street");
                                address1.home = jsonObject.getString( "home");
                                address1.fullAddress = jsonObject.getString( "full_adr");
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
                                ev.name = jsonObject.getString("Name");
                                ev.money = jsonObject.getDouble("Money");

                                ev.tableInfo = jsonObject.getString("TableInfo");

                                ev.active = 1;
                                ev.count = 1;

                                ev.isTableClientInfo = jsonObject.getInt("is_TableClientInfo");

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

                                ev.name = jsonObject.getString("Name");
                                ev.iconName = jsonObject.getString("NameIcon");
                                ev.resultCode = jsonObject.getInt("ResultCode");
                                ev.value = jsonObject.getInt("Val");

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


                                point.status = jsonObject.getInt("s");
                                point.lat = jsonObject.getDouble("lat");
                                point.lng = jsonObject.getDouble("lng");
                                point.radius = jsonObject.getDouble("r");
                                point.controlExit = jsonObject.getInt("ContolExit");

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

                                node.id = jsonObject.getInt("ID");
                                node.statusId =jsonObject.getInt("StatusID");
                                node.toStatusId =  jsonObject.getInt("ToStatusID");
                                node.buttonPos =  jsonObject.getInt("ButtonPos");
                                node.alarmMessage = jsonObject.getString("AlarmMessage");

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
                            TimeoutCalculator tm = new TimeoutCalculator();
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
                    driverState.removeCompletedOrder(t.text);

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
                        x.orderId = jsonObject.getString("order_id");
                        jsonObject.getInt("status_id");

                        pendingItems.add(x);
                    }
                }
                catch (Exception e) {
                }

                // удаляем заказы, которых больше нет в списке, кроме завершенных
                for (int index = driverState.orders.size(); index > 0; --index) {
                    OrderInfo entry = driverState.orders.get(index-1);

                    if (!hasItem(entry.details.orderId) && !entry.details.orderId.equals("0")) {
                        if (entry.details.typeId != 8)
                        {
                            driverState.removeOrderEverywhere(entry.details.orderId);
                        }
                    }
                }

                for (int k = 0; k < pendingItems.size(); ++k) {

                    StringHolder y = (StringHolder) pendingItems.get(k);
                    OrderInfo t = driverState.findOrder(y.orderId);

                    // A local order with typeId 8 that the server still lists is dropped and
                    // fetched again. Only orders unknown locally, or dropped this way, trigger a
                    // get_info_order request.
                    if (t != null) {
                        if (t.details.typeId == 8) {
                            driverState.removeOrderEverywhere(t.details.orderId);
                            t = null;
                        }
                    }
                    if (t == null) {
                        String command="";
                        String sJSON = "";
                        if (AppConfig.format.equals("xml"))
                            command = "<mdv ver=\"1\" command=\"get_info_order\" OrderID=\""+y.orderId+ "\" />";

                        if (AppConfig.format.equals("json"))
                        {
                            // The request matches the protocol selected by AppConfig.format, and
                            // both requests use the same 15 timeout.
                            sJSON = "{ \"cmd\":\"get_info_order\",  \"OrderID\":\""+y.orderId+ "\" ";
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
                        x.id = Integer.parseInt(jsonObject.getString("ID"));

                        try {
                            x.queueNumber = Integer.parseInt(jsonObject.getString("NumQueue"));
                        } catch (Exception e) {
                        }
                        try {
                            // The Orders value is parsed but never stored.
                            Integer.parseInt(jsonObject.getString("Orders"));
                        } catch (Exception e) {
                        }

                        x.activeCars = Integer.parseInt(jsonObject.getString("ActivCar"));

                        x.item1 = jsonObject.getString("item1");
                        x.item2 = jsonObject.getString("item2");

                        x.name = jsonObject.getString("Z_Name");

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
            ErrorLogger.logException(e, android.support.v4.media.b_2.a("JSON1:"), "iTaxi_");
        }

    }

}
