package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import solrato.iTaxi.R;
import solrato.iTaxi.driver.TMainClassApp;
import stubs.server.DispatchServer;

/**
 * The phone (host) stand-in: runs the app on Robolectric as Android would on a device. It starts the
 * dispatch-server stand-in on 127.0.0.1 (free ports), sets the app's ServerHost setting to it, creates the
 * Application (TMainClassApp, by Robolectric) and the launcher activity (SplashScreenStart), then lets the
 * main looper and the app's threads run, creating each activity the app starts, and prints what each
 * screen shows when it changes. On the activation screen it types a driver's PIN from data.xml as a driver
 * would; once activated it starts the app again (a new launch reads the stored KEY3).
 * Run: mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.host.Phone [-Dexec.args=SECONDS]
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TMainClassApp.class, shadows = {AndroidDialogs.class, DeviceLocation.class, DevicePackages.class})
public class Phone {
    static int seconds = 40;

    public static void main(String[] args) {
        if (args.length > 0) seconds = Integer.parseInt(args[0]);
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("robolectric.bindRealServices", "true");
        Result r = JUnitCore.runClasses(Phone.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    Application app;
    List<ActivityController<?>> running = new ArrayList<>();
    Map<String, Service> services = new HashMap<>();
    Set<ServiceConnection> connected = new HashSet<>();
    String shown = "";

    @Test
    public void run() throws Exception {
        DispatchServer server = new DispatchServer(new File("stubs/server/data.xml"));
        server.start(0, 0);
        System.out.println("Dispatch server stand-in: TCP 127.0.0.1:" + server.tcpPort() + ", HTTP 127.0.0.1:" + server.httpPort());
        app = RuntimeEnvironment.getApplication();
        // An installed package is signed (with the key of the stand-in's updates); the session sends the signature at authorization
        DevicePackages.sign(app);
        // The device's storage is there (the app keeps its update there)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The device has the Maps renderer of Play services (its stand-in)
        PlayServicesMaps.install();
        // The device plays the app's sounds (its raw resources)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Its shared storage is mounted, as a phone's is (the app reads the dispatcher's menu only then)
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Settings: the server address, as a person types it
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ServerHost", "127.0.0.1:" + server.httpPort()).commit();
        String pin = server.table("Driver").get(0).get("PIN");
        // The taxi service offers a newer version of the app (the package in stubs/server/files)
        server.table("Update").get(0).put("ver", "2");
        server.table("Update").get(0).put("url", "http://127.0.0.1:" + server.httpPort() + "/files/iTaxi.zip");
        launch();
        System.out.println("-- Play services gives the app a push token");
        PlayServicesPush.newToken(app);
        String pushed = "";
        boolean typed = false;
        int online = 0;
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) start(next);
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) startService(next);
            connect();
            Activity top = top();
            if (top == null) {
                System.out.println("-- the app has closed; the driver starts it again");
                app.onCreate();
                launch();
                continue;
            }
            show(top);
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE) != null
                    && ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).isShown()) {
                System.out.println("-- the driver taps \"" + ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).getText() + "\"");
                ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            if (server.online.size() != online) System.out.println("-- server: drivers on line " + (online = server.online.size()));
            if (!server.table("Driver").get(0).getOrDefault("token", "").equals(pushed)) System.out.println("-- server: the driver's push token " + (pushed = server.table("Driver").get(0).get("token")));
            EditText pinField = top.findViewById(R.id.pin_code_activate);
            if (!typed && pinField != null && pinField.isShown()) {
                typed = true;
                System.out.println("-- the driver types the PIN " + pin + " and taps the button");
                pinField.setText(pin);
                top.findViewById(R.id.button).performClick();
            } else if (typed && top.getSharedPreferences("iTaxi", 0).getString("KEY3", "").length() > 0) {
                System.out.println("-- activated; the driver goes back");
                typed = false;
                top.onBackPressed();
            }
        }
        for (ActivityController<?> c : running) if (!c.get().isDestroyed()) c.pause().stop().destroy();
        for (Service service : services.values()) service.onDestroy();
        server.stop();
    }

    void launch() {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    void start(Intent intent) {
        if (Intent.ACTION_INSTALL_PACKAGE.equals(intent.getAction())) {
            System.out.println("-- the package installer is asked to install " + intent.getData());
            return;
        }
        if (intent.getComponent() == null) {
            // The permission dialog: the driver allows what the app asks; the screen under it is paused till then
            String[] names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            System.out.println("-- the driver allows " + java.util.Arrays.toString(names));
            running.get(running.size() - 1).pause();
            if (names != null) shadowOf(app).grantPermissions(names);
            running.get(running.size() - 1).resume();
            return;
        }
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            running.add(Robolectric.buildActivity(cls, intent).setup());
            show(running.get(running.size() - 1).get());
        } catch (Exception e) {
            System.out.println("-- could not start " + intent + ": " + e);
        }
    }

    // A started service is created and started; the connections bound to it without BIND_AUTO_CREATE
    // are connected then, as Android does
    void startService(Intent intent) throws Exception {
        String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        if (services.containsKey(name)) {
            services.get(name).onStartCommand(intent, 0, 2);
            return;
        }
        ServiceController<? extends Service> created = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent);
        for (ServiceConnection c : shadowOf(app).getBoundServiceConnections())
            if (connected.add(c)) c.onServiceConnected(intent.getComponent(), created.get().onBind(intent));
        services.put(name, created.create().startCommand(0, 1).get());
        System.out.println("-- service " + name + " started");
    }

    // A screen that binds (without BIND_AUTO_CREATE) once the service runs is connected at once, as Android does:
    // TransferMoney from the drawer, TCalcForm, the shift screen...
    void connect() {
        for (ServiceConnection c : shadowOf(app).getBoundServiceConnections())
            for (Service service : services.values()) if (connected.add(c)) c.onServiceConnected(new ComponentName(app, service.getClass()), service.onBind(new Intent()));
    }

    Activity top() {
        for (int i = running.size() - 1; i >= 0; i--) {
            Activity a = running.get(i).get();
            if (a.isFinishing() || a.isDestroyed()) {
                ActivityController<?> c = running.remove(i);
                if (!a.isDestroyed()) c.pause().stop().destroy();
                // The caller gets the result it asked for
                if (i > 0) try {
                    shadowOf(running.get(i - 1).get()).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                } catch (RuntimeException notForResult) {
                }
                continue;
            }
            return a;
        }
        return null;
    }

    void show(Activity a) {
        StringBuilder s = new StringBuilder("== " + a.getClass().getSimpleName() + " \"" + a.getTitle() + "\"\n   texts:");
        texts(a.getWindow().getDecorView(), s);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing() && d.getWindow() != null) {
            s.append("\n   dialog:");
            texts(d.getWindow().getDecorView(), s);
        }
        Menu menu = shadowOf(a).getOptionsMenu();
        if (menu != null && menu.size() > 0) {
            s.append("\n   menu:");
            for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) s.append(" [").append(menu.getItem(i).getTitle()).append("]");
        }
        // the clock in the top panel ticks every second: a new time alone is no new screen
        String key = s.toString().replaceAll("\"\\d\\d:\\d\\d:\\d\\d\"", "");
        if (!key.equals(shown)) System.out.println(s);
        shown = key;
    }

    void texts(View v, StringBuilder s) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) s.append(" \"").append(((TextView) v).getText()).append("\"");
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() > 0)
            s.append(" [").append(v.getResources().getResourceEntryName(shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId())).append("]");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), s);
    }
}
