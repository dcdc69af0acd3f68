package solrato.iTaxi.driver;
import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.core.content.FileProvider;

import base.BaseActivity;

import app.lifecycle.ByteCodec;
import app.taxi.MainMenuAdapter;
import app.taxi.StringRecord;
import app.taxi.ServiceItem;
import app.taxi.TimeUtil;
import app.taxi.PaymentItem;
import app.taxi.VersionInfo;
import app.taxi.AppState;
import app.taxi.ManagementConfig;
import app.taxi.SoundPlayTask;
import app.taxi.TimeUtil2;
import app.taxi.OrderRecord;
import app.taxi.LabelEntry;
import app.taxi.TimeoutCalculator;
import app.taxi.BlankView;
import app.taxi.AppConfig;
import app.taxi.OrderInfo;
import app.taxi.TripInfo;
import app.taxi.ItemGroup;
import app.taxi.PhotoControlFragment;
import app.taxi.EmptyStub;
import app.taxi.OrderDatabase;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.regex.Pattern;

import solrato.iTaxi.R;

import callback.ActivityCallback;
import callback.DriverCallback;

/**
 * Main driver screen. It reacts to server replies, timer ticks, dialog clicks and preference
 * changes. The handlers below are created without a Looper, so they bind to the thread that builds
 * the activity (the main thread). That lets the worker thread post to them and have the UI touched
 * safely.
 */
public class MainActivity extends BaseActivity implements ActivityCallback, com.google.android.gms.common.api.c_2.a_2, com.google.android.gms.common.api.c_2.b_2 {
    public int apiMode = AppConfig.defaultApiMode;
    public int counter = 0;
    public Boolean pendingFlag = false;
    public ServiceConnection serviceConnection;
    public AppState session;

    public static Boolean DEFAULT_FLAG = false;
    public ByteCodec packetBuilder = new ByteCodec(this, 9);

    public OrderManager driverState = null;
    public ManagementConfig carStore = null;
    public OrderDatabase dbHelper = null;
    public ArrayList<Object> pendingItems = new ArrayList<>();
    public ArrayList<Object> cachedItems = new ArrayList<>();
    public ArrayList<Object> eventList = new ArrayList<>();
    public TripInfo gpsData = new TripInfo();

    public int selectedIndex = 0;
    public Boolean enabled = true;

    public MainMenuAdapter listAdapter = null;

    public ArrayList<Object> menuItems = new ArrayList<>();
    public ArrayList<ItemGroup> listItems = new ArrayList<>();

    public long lastUpdateTime = 0;
    public View currentView = null;
    /**
     * Only arg1 == 3 carries an API reply, in the "MessageText" bundle key. Empty text is dropped.
     * Text containing "<mdv" goes to the XML path and anything else to handleOtherResponse. A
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
                            handleXmlResponse(str_ext);
                        } else
                            handleOtherResponse(str_ext);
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
                    byte[] buffer = packetBuilder.buildPacket(command);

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
                    apiMode = AppConfig.defaultApiMode;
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
                        BlankView myButton = (BlankView) findViewById(R.id.RigthButton);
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
                long lastfri = new TimeoutCalculator().calculate(-290);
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

    public AlertDialog alertDialog = null;

    public MainActivity() {
        super();

    }

    /**
     * Pay-type choice for the current order. A checked position of -1 means nothing was picked,
     * and then nothing is sent.
     */
    public DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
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
                    driverState.setOrderState(driverState.currentOrder.details.orderId, payType.typeId);

                    String xmlDoc = "";
                    // The XML form also sends fromcalc="0", which the JSON form omits. If
                    // dataFormat is neither value, an empty string is passed on.
                    if (AppConfig.dataFormat.equals("xml")) {
                        xmlDoc = "<mdv ver=\"1\" command=\"update_request\" type=\"type_pay\" orderid=\""
                                + driverState.currentOrder.details.orderId + "\" tp=\"" + payType.typeId
                                + "\" fromcalc=\"" + 0 + "\" >" + "</mdv>";
                    }
                    if (AppConfig.dataFormat.equals("json")) {
                        xmlDoc = "{ \"cmd\":\"update_request\", \"type\":\"type_pay\", " +
                                "\"orderid\":\"" + driverState.currentOrder.details.orderId + "\", " +
                                "\"tp\":\"" + payType.typeId + "\" " +
                                "}";
                    }

                    sendXmlToServer(xmlDoc, true, true, TimeUtil2.deadlineMillis(15), false);

                }

            } else
                Log.d("iTaxi_", "which = " + which);
        }
    };

    public Handler retryHandler = null;
    public int retryCount = 0;

    public ProgressDialog progressDialog = null;
    public Handler dialogHandler = null;
    public int dialogCount = 0;

    public Handler confirmTimeoutHandler = null;

    /**
     * Works like a radio choice: every group's count is reset to 0 and the picked one set to 1.
     * Then the organization is activated by name, a reconnect is started and dialog 40 closes. If
     * any step throws, the dialog stays open.
     */
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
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
    public AdapterView.OnItemClickListener eventItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            try {
                OrderInfo orderInfo = driverState.orders.get(position);
                // найденный таймер заказа переносим в конец списка
                for (int ii = 0; ii < driverState.timers.size(); ii++) {
                    VersionInfo tc = (VersionInfo) driverState.timers.get(ii);
                    if (tc.kind == 1 && tc.orderId.equals(orderInfo.details.orderId)) {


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
    public NumberPicker hourPicker = null;
    public NumberPicker minutePicker = null;
    public NumberPicker secondPicker = null;
    public SeekBar volumeBar = null;
    public TextView label = null;

    public DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Closed first so the camera or a permission prompt is not covered by it.
            dialog.cancel();
            if (which == 0) {
                MainActivity MyActivity = MainActivity.this;


                boolean exit = true;
                // Capture runs only when both checks return PERMISSION_GRANTED. Otherwise code 123
                // is passed with both permissions, and this click takes no photo.
                if ((v.a_2.a(MyActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) || (v.a_2.a(MyActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
                    u.a_2.c(MyActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 123);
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
                    // selectedPosition indexes the fragment's photos list. description holds the
                    // file path.
                    PaymentItem item = (PaymentItem) frgmCont.photos.get(frgmCont.selectedPosition);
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

    public ArrayList<StringRecord> tariffList = new ArrayList<>();
    public ListView listView = null;

    public SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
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
                    label.setText(getString(R.string.RobotConf16).replace("@P1", "" + progress * 5));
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
                startEnterSmenForm("SetSmenaParam", "", "4", (new Integer(tariff.id)).toString());
            } else Log.d("iTaxi_", "which !Drv = " + which);
            dialog.cancel();
            removeDialog(12);

        }
    };


    public DialogInterface.OnClickListener carSelectListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            AlertDialog m = (AlertDialog) dialog;
            ListView mymain = m.getListView();


            if (which == DialogInterface.BUTTON_POSITIVE) {
                int position = mymain.getCheckedItemPosition();
                LabelEntry tariff = (LabelEntry) driverState.history.get(position);
                Log.d("iTaxi_", "which Car = " + which);
                startEnterSmenForm("SetSmenaParam", "", "3", (new Integer(tariff.id)).toString());
            } else Log.d("iTaxi_", "which !Car = " + which);
            dialog.cancel();
            removeDialog(11);

        }
    };

    public DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which indexes eventList. The list is cleared at the end, so it only matches the
            // dialog it was built for.
            OrderRecord tariff = (OrderRecord) eventList.get(which);
            // The ENGLISH locale keeps digits ASCII whatever the device language. Replacing the
            // space gives the form yyyy-MM-ddTHH:mm:ss.
            SimpleDateFormat bufferFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.ENGLISH);
            @SuppressWarnings("deprecation")
            String TeleTime = bufferFormat.format(new Date(gpsData.time)).replace(" ", "T");

            String xmlDoc = "";
            if(AppConfig.dataFormat.equals("xml")) {
                xmlDoc = "<mdv ver=\"1\" command=\"event_message\" Event_ID=\""+tariff.eventId+"\" "+
                "Sat=\""+gpsData.satellites+"\" gpstype=\""+gpsData.gpsType+"\" course=\""+gpsData.course+"\" speed=\""+gpsData.speed+"\" "+
                "lat=\""+gpsData.lat+"\" lon=\""+gpsData.lon+"\" "+
                "teletime=\""+TeleTime+"\" />";
            }

            if(AppConfig.dataFormat.equals("json")) {
                 xmlDoc =
                        "{ "+
                        "\"cmd\":\"event_message\", "+
                        "\"Event_ID\":\""+tariff.eventId+"\","+
                        "\"Sat\":\""+gpsData.satellites+"\","+
                        "\"gpstype\":\""+gpsData.gpsType+"\","+
                        "\"course\":\""+gpsData.course+"\","+
                        "\"speed\":\""+gpsData.speed+"\","+
                        "\"lat\":\""+gpsData.lat+"\","+
                        "\"lon\":\""+gpsData.lon+"\","+
                        "\"teletime\":\""+TeleTime+"\" "+
                        "}";
            }

            sendXmlToServer(xmlDoc, true, true, TimeUtil.now() + 15 * 1000, false);
            removeDialog(23);

            // событие с задержкой сдвигает время текущего заказа
            if (tariff.delayMinutes > 0) {
                OrderInfo order = driverState.currentOrder;
                if (order != null) {
                    // Minutes to milliseconds, for example 5 → 300000 ms added to the deadline.
                    // This is skipped when there is no current order.
                    order.details.deadline += tariff.delayMinutes * 60 * 1000;
                }
            }

            eventList.clear();
        }
    };

    public ProgressBar progressBar = null;

    public SoundPlayTask settingsItem = null;

    public Timer pollTimer = null;
    public int counterA = 0;
    public int counterC = 140;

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

    public DriverCallback callbackListener = null;

    public int accuracyLevel = 0;

    public Boolean enterSmenOpen = false;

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


}
