package solrato.iTaxi.driver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.navigation.NavigationView;

import d.i_2;

import app.lifecycle.ByteCodec;
import app.taxi.AppConfig;
import app.taxi.AppState;
import app.taxi.ManagementConfig;
import app.taxi.MainMenuAdapter;
import app.taxi.OrderDatabase;
import app.taxi.OrderRecord;
import app.taxi.TimeUtil;
import app.taxi.TimeUtil2;
import app.taxi.TimeoutCalculator;
import app.taxi.UpdateChecker;

import solrato.iTaxi.R;

import java.io.File;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends i_2
        implements u1.c_2, com.google.android.gms.common.api.c_2.a_2, com.google.android.gms.common.api.c_2.b_2 {

    public String message = "";
    public ByteCodec packetBuilder = new ByteCodec(this, 9);

    public AppState session;
    public Context context;
    public int retryCount;
    public int stateIndex;

    public ServiceConnection serviceConnection;
    public OrderManager driverState = null;
    public ManagementConfig carStore = null;
    public OrderDatabase dbHelper = null;
    public UpdateChecker dataSource = null;
    public Messenger serviceMessenger = null;
    public final Messenger replyMessenger = new Messenger(new IncomingHandler());
    public MainMenuAdapter listAdapter = null;
    public ArrayList<Object> menuItems = new ArrayList<>();

    public long lastUpdateTime = 0L;
    public View topPanel = null;
    public View secondaryView = null;
    public TMainClassApp appInstance = null;
    public long lastUpdateTime2 = 0L;
    public int clickCount = 0;

    public Boolean pendingFlag;
    public Boolean formActive;
    public int driverStatus = -1;
    public int apiMode = AppConfig.version;

    public Handler mainHandler;
    public Handler timerHandler;
    public Thread worker;
    public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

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
            prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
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
            this.session = new AppState();

            //Установка темы для формы.
            int UseInthernalTheme = Integer.parseInt(prefs.getString("UseInthernalTheme", "0"));
            if (UseInthernalTheme == 1) setTheme(R.style.BlackTheme);
            if (UseInthernalTheme == 2) setTheme(R.style.WhiteTheme);

            this.appInstance = (TMainClassApp) this.getApplication();
            long currTime = System.currentTimeMillis();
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
                        new TimeoutCalculator();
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
        this.v(toolbar);

        LayoutInflater inflater = this.getLayoutInflater();
        this.topPanel = inflater.inflate(R.layout.item_top_pannel, null, false);
        d.a_2.a_3 lp = new d.a_2.a_3(Gravity.RIGHT);
        toolbar.addView(this.topPanel, 0, lp);
        DrawerLayout drawer = (DrawerLayout) this.findViewById(R.id.drawer_layout);

        d.c_2 toggle = new d.c_2(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void c(View drawerView) {
                // On drawer open: refresh the user info and ask the server for the main driver
                // info, with a time 15,000 ms from now.
                e(1.0f);
                if (e) a.a(g);
                updateUserInfo();
                String xmlPackage = "";
                // If the format is neither xml nor json, an empty payload is sent.
                if (AppConfig.format.equals("xml"))  xmlPackage = "<mdv ver=\"1\" command=\"get_main_driver_info\" />";
                if (AppConfig.format.equals("json")) xmlPackage = "{ \"cmd\":\"get_main_driver_info\" }";

                sendXmlToServer(xmlPackage, true, true, TimeUtil.now() + 15 * 1000, false);
                MainActivity.this.invalidateOptionsMenu();
            }
            @Override
            public void d(View drawerView) {
                e(0.0f);
                if (e) a.a(f);
                MainActivity.this.invalidateOptionsMenu();

                // On drawer close, group 0 buttons are reloaded into the same list the adapter
                // holds, then the adapter is notified.
                MainActivity.this.carStore.getButtonsForGroup(0, MainActivity.this.menuItems);
                ListView m = (ListView) MainActivity.this.findViewById(R.id.main_menu_list_view);
                MainActivity.this.listAdapter.notifyDataSetChanged();
            }
        };
        drawer.setDrawerListener(toggle);

        toggle.e(toggle.b.m(8388611) ? 1.0f : 0.0f);
        if (toggle.e) {
            f.e_2 drawerIcon = toggle.c;
            int descriptionRes = toggle.b.m(8388611) ? toggle.g : toggle.f;
            if (!toggle.h && !toggle.a.b()) {
                Log.w("ActionBarDrawerToggle", "DrawerToggle may not show up because NavigationIcon is not visible. You may need to call actionbar.setDisplayHomeAsUpEnabled(true);");
                toggle.h = true;
            }
            toggle.a.c(drawerIcon, descriptionRes);
        }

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
                        mDrawer.c(false);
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
            mDrawer.c(false);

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
                mDrawer.c(false);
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
                SharedPreferences prefs = MainActivity.this.getSharedPreferences("iTaxi", 4);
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
                byte[] tmpPacket = MainActivity.this.packetBuilder.buildPacket(20);
                // Refreshes the counter data from the server, then shows the order dialog only if
                // orders are already held. An empty list gets a 3000 ms message instead.
                MainActivity.this.sendPacketToServer(19, tmpPacket, tmpPacket.length, true, Boolean.TRUE, TimeUtil2.deadlineMillis(20), Boolean.FALSE);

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
                MainActivity.this.sendXmlToServer(xmlPackage, true, true, TimeUtil2.deadlineMillis(15), false);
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
                        SharedPreferences prefs = MainActivity.this.getSharedPreferences("solrato.iTaxi", 4);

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

}
