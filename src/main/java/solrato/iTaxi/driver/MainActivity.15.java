package solrato.iTaxi.driver;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import com.google.android.gms.location.LocationRequest;

import base.BaseActivity;
import callback.ActivityCallback;
import compat.SelfPermission;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import solrato.iTaxi.R;
import permissions.PermissionRequester;
import app.taxi.AppConfig;
import app.taxi.HandMoneyOptions;
import app.taxi.MainMenuAdapter;
import app.taxi.ManagementConfig;
import app.taxi.OrderData;
import app.taxi.OrderInfo;
import app.taxi.StringHolder;
import app.taxi.TimeUtil;
import app.taxi.TripInfo;
import app.taxi.UpdateChecker;

public class MainActivity extends BaseActivity implements ActivityCallback,
        com.google.android.gms.common.api.c_2.a_2, com.google.android.gms.common.api.c_2.b_2 {
    public static Boolean DEFAULT_FLAG = Boolean.FALSE;
    public LocationRequest locationRequest;
    public ServiceConnection serviceConnection;
    public Context context;
    public String progressDialog2 = "";
    public ProgressDialog progressDialog = null;
    public int counter = 0;
    public DriverState driverState = null;
    public ManagementConfig carStore = null;
    public UpdateChecker updateChecker = null;
    public ArrayList<Object> pendingItems = new ArrayList<>();
    public ArrayList<Object> extraItems = new ArrayList<>();
    public Messenger serviceMessenger = null;
    public TripInfo gpsData = new TripInfo();
    public MainMenuAdapter listAdapter = null;
    public ArrayList<Object> menuItems = new ArrayList<>();
    public ArrayList<Object> otherMenuItems = new ArrayList<>();
    public long lastUpdateTime = 0L;
    public View mainView = null;
    public View panelView = null;
    public TMainClassApp app = null;
    public long lastActionTime = 0L;
    public int driverStatus = -1;
    public Boolean pendingFlag;
    public Handler handler;
    public Handler uiHandler;
    public Thread workerThread;
    public int selectedValue;
    public int selectedIndex;
    public NumberPicker numberPicker;
    public DialogInterface.OnClickListener dialogClickListener;
    public ListView listView;
    public DialogInterface.OnClickListener secondClickListener;
    public Boolean activeFlag;
    public int selectedPosition;
    public Pattern phonePattern;

    /**
     * Handles messages by arg1, and arg2 carries a value for each kind. The branches are tested in
     * sequence, and several end with return.
     */
    public class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            if (message.arg1 == 2) {
                Bundle data = message.getData();
                MainActivity.this.gpsData.course = data.getDouble("CourseMadeGood", 0.0D);
                MainActivity.this.gpsData.distance = data.getDouble("Distance", 0.0D);
                MainActivity.this.gpsData.gpsType = data.getInt("GPSType", 0);
                MainActivity.this.gpsData.latitude = data.getDouble("Latitude", 0.0D);
                MainActivity.this.gpsData.longitude = data.getDouble("Longitude", 0.0D);
                MainActivity.this.gpsData.satellites = data.getInt("NumberOfSatellites", 0);
                MainActivity.this.gpsData.speed = data.getDouble("Speed", 0.0D);
                MainActivity.this.gpsData.teleTime = data.getLong("TeleTime", 0L);
                // A missing battery value defaults to 100, while every other missing field
                // defaults to zero.
                MainActivity.this.gpsData.battery = data.getInt("BatteryStatistics", 100);
                data.getInt("Cid", 0);
                data.getInt("Lac", 0);
                data.getInt("MCC", 0);
                data.getInt("MNC", 0);
                MainActivity.this.driverState.gpsStatus = MainActivity.this.gpsData.gpsType;
                MainActivity.this.driverState.longitude = MainActivity.this.gpsData.longitude;
                MainActivity.this.driverState.latitude = MainActivity.this.gpsData.latitude;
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
                    MainActivity.setGpsIndicator(MainActivity.this, 0);
                if (message.arg2 >= 1 && message.arg2 <= 3)
                    MainActivity.setGpsIndicator(MainActivity.this, 1);
                if (message.arg2 > 3)
                    MainActivity.setGpsIndicator(MainActivity.this, 2);
                try {
                    // Arrival checks run only when arg2 is at least 1 and the current order has
                    // status 4. Any exception inside, such as a null details or points list, is
                    // swallowed, so the position already stored above stays in effect.
                    if (message.arg2 >= 1 && MainActivity.this.driverState.currentOrder != null && MainActivity.this.driverState.currentOrder.details.status == 4)
                    {
                        for (int i = 0; i < MainActivity.this.driverState.currentOrder.details.points.size(); i++)
                        {
                            if (MainActivity.this.driverState.currentOrder.details.points.get(i).state == 0 && MainActivity.this.driverState.currentOrder.details.points.get(i).awaitConfirm == 1)
                            {
                                if (MainActivity.this.driverState.distance(MainActivity.this.driverState.currentOrder.details.points.get(i).latitude, MainActivity.this.driverState.currentOrder.details.points.get(i).longitude, MainActivity.this.gpsData.latitude, MainActivity.this.gpsData.longitude) <= MainActivity.this.driverState.currentOrder.details.points.get(i).radius)
                                {
                                    // awaitConfirm is cleared before the dialog is shown, so the
                                    // same point cannot raise another confirmation on the next
                                    // location message.
                                    MainActivity.this.driverState.currentOrder.details.points.get(i).awaitConfirm = 0;
                                    MainActivity.this.driverState.refreshOrder();
                                    Bundle bundle = new Bundle();
                                    // addressType 0 uses the free-text address. Any other value
                                    // joins street and house, e.g. street "Main" and house "5"
                                    // replace "@P1" with "Main 5".
                                    if (MainActivity.this.driverState.currentOrder.details.points.get(i).addressType == 0) {
                                        bundle.putString("TxtMsg", MainActivity.this.getString(R.string.confirm_in_adr).replace("@P1", MainActivity.this.driverState.currentOrder.details.points.get(i).address));
                                    } else {
                                        bundle.putString("TxtMsg", MainActivity.this.getString(R.string.confirm_in_adr).replace("@P1", MainActivity.this.driverState.currentOrder.details.points.get(i).street + " " + MainActivity.this.driverState.currentOrder.details.points.get(i).house));
                                    }
                                    bundle.putString("OrderID", MainActivity.this.driverState.currentOrder.details.orderId);
                                    // Num is 1-based, so the point at index 0 is sent as 1.
                                    bundle.putInt("Num", i + 1);
                                    bundle.putInt("WaitTime", MainActivity.this.driverState.currentOrder.details.points.get(i).waitTime);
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
                MainActivity.this.handleStatusCode(message.arg2);
            }
            if (message.arg1 == 4) {
                Bundle binData = message.getData();
                MainActivity.this.handleBinData(message.arg2, binData.getByteArray("BinData"));
            }
            if (message.arg1 == 22) {
                // driverStatus is stored before it is applied, so onSaveInstanceState saves the
                // latest value.
                MainActivity.this.applyDriverStatus(MainActivity.this.driverStatus = message.arg2);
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
                    orderData.detailCostInfo = moneyData.getString("DetailOrderCostInfo");
                    orderData.distanceOrder = moneyData.getDouble("DistanceOrder1");
                    orderData.marginDetailInfo = moneyData.getString("MarginDetailInfo");
                    orderData.money = moneyData.getDouble("Money");
                    orderData.patternCheck = moneyData.getString("PatternCheck");
                    orderData.tariffId = moneyData.getString("Tariff_ID");
                    orderData.tariffName = moneyData.getString("TariffName");
                    orderData.typePay = moneyData.getString("TypePay");
                    orderData.typePayId = moneyData.getInt("TypePay_ID");
                    orderData.timeStop = moneyData.getInt("TimeStop");
                    orderData.distanceEnd = moneyData.getDouble("DistanceEnd");
                    orderData.speed = moneyData.getDouble("Speed");
                    orderData.commentTariffs = moneyData.getString("CommentTarrifs");
                    MainActivity.this.driverState.updateOrderCost(orderData, moneyData.getString("Order_ID"));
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
                    DriverState state = MainActivity.this.driverState;
                    String orderId = handData.getString("Order_ID");
                    // The options go to the first order whose id matches. If no order matches,
                    // they are dropped. A null id in an order's details throws and is logged
                    // below.
                    for (int i = 0; i < state.orders.size(); i++) {
                        OrderInfo orderInfo = state.orders.get(i);
                        if (orderInfo.details.orderId.equals(orderId)) {
                            orderInfo.handMoney = options;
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
                MainActivity.this.driverState.setOrderStatus(statusData.getString("OrderID"), statusData.getInt("StatusID"));
                // Locale.ENGLISH keeps the digits ASCII. The space between date and time is then
                // replaced by 'T', giving the form yyyy-MM-ddTHH:mm:ss.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                long currentTimeMillis = System.currentTimeMillis();
                String time = format.format(Long.valueOf(currentTimeMillis)).replace(" ", "T");
                String command = "";
                // The protocol chooses the XML or the JSON form. If it is neither, the command
                // stays an empty string.
                if (AppConfig.protocol.equals("xml"))
                    command = "<mdv ver=\"1\" command=\"set_order_status\" orderid=\"" + statusData.getString("OrderID") + "\" status=\"" + statusData.getInt("StatusID") + "\" time=\"" + time + "\" from=\"SetAutoStatus\" />";
                if (AppConfig.protocol.equals("json")) {
                    command = "{ \"cmd\":\"set_order_status\", \"orderid\":\"" + statusData.getString("OrderID") + "\", \"status\":\"" + statusData.getInt("StatusID") + "\", \"time\":\"" + time + "\" }";
                }
                // The fourth argument is TimeUtil.currentTime() plus 3600 * 1000 = 3,600,000.
                MainActivity.this.sendCommand(command, Boolean.TRUE, Boolean.TRUE, 3600 * 1000 + TimeUtil.currentTime(), Boolean.FALSE);
                MainActivity activity = MainActivity.this;
                activity.showNotice(activity.getString(R.string.AutoSetNewOrderStatus), 10000);
                MainActivity.this.updateView(Boolean.FALSE);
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
                // off every screen id used in onNewIntent before updateView runs.
                MainActivity.this.counter = -1;
                MainActivity.this.updateView(Boolean.FALSE);
                try {
                    // The menu reload is guarded separately, so a failure there leaves the order
                    // reset above in place.
                    MainActivity.this.carStore.reload();
                    MainActivity.this.carStore.fillItems(0, MainActivity.this.menuItems);
                    MainActivity.this.listAdapter.notifyDataSetChanged();
                    MainActivity.this.refreshMenu();
                } catch (Exception e) {
                    Log.e("iTaxi_", "Ошибка conf_item " + e.getMessage());
                }
                return;
            }
            if (message.arg1 == 201) {
                MainActivity.this.driverState.refreshList();
                MainActivity.this.counter = -1;
                MainActivity.this.updateView(Boolean.FALSE);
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
                    showScreen(14);
                }
                if (Objects.equals(extras.getString("TypeMessage"), "chat_pers")) {
                    this.counter = 14;
                    showScreen(14);
                }
                if (Objects.equals(extras.getString("TypeMessage"), "chat_order")) {
                    this.counter = 1;
                    showScreen(1);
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
        notifyActivityState(1);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 99) {
            // An empty grantResults array means the request was interrupted. A value of 0 means
            // granted.
            if (grantResults.length <= 0 || grantResults[0] != 0) {
                Log.d("iTaxi_", "ErrRez PermissionReq");
            } else if (SelfPermission.check(this, "android.permission.ACCESS_FINE_LOCATION") == 0) {
                Log.d("iTaxi_", "PermissionReq Granted");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ManagementConfig config = this.carStore;
        if (config != null && this.listAdapter != null) {
            config.fillItems(0, this.menuItems);
            this.listAdapter.notifyDataSetChanged();
            notifyActivityState(0);
        }
        refreshMenu();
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
     * serviceMessenger is null, and a failed send calls onServiceError.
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
                onServiceError();
            }
        }
    }

    /**
     * Sent with arg1 4002. Like the other commands, it is skipped when there is no messenger, and
     * a failed send calls onServiceError.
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
                onServiceError();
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
                onServiceError();
            }
        }
    }

    /**
     * Every entry in pendingItems must be a StringHolder, or the cast throws. The first id match
     * returns TRUE, and an empty list returns FALSE.
     */
    public final Boolean hasPendingItem(String id) {
        for (int i = 0; i < this.pendingItems.size(); i++) {
            if (((StringHolder) this.pendingItems.get(i)).id.equals(id)) {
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
        if (SelfPermission.check(this, "android.permission.ACCESS_FINE_LOCATION") != 0) {
            AlertDialog permissionDialog = new AlertDialog.Builder(this).setTitle(R.string.title_location_permission)
                    .setMessage(R.string.text_location_permission)
                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PermissionRequester.request(MainActivity.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION" }, 123);
                        }
                    }).create();
            permissionDialog.setCancelable(false);
            permissionDialog.show();
            return false;
        }
        return true;
    }

    // Removes every pattern match, then turns "nbsp;" into spaces and drops carriage returns
    public String cleanText(String text) {
        // phonePattern must be set before this is called. Each match removes every occurrence of
        // that text, while the matcher keeps scanning the original string. With no matches, "a
        // nbsp;b\r\n" becomes "a  b\n".
        Matcher matcher = this.phonePattern.matcher(text);
        while (matcher.find()) {
            text = text.replace(matcher.group(), "");
        }
        return text.replace("nbsp;", " ").replace("\r", "");
    }
}
