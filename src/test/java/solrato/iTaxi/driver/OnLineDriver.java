package solrato.iTaxi.driver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import androidx.core.content.FileProvider;
import app.taxi.AppConfig;
import app.taxi.OrderRecord;
import app.taxi.ServerSessionThread;
import java.io.File;
import java.net.ServerSocket;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import solrato.iTaxi.R;
import stubs.host.DevicePackages;
import stubs.server.DispatchServer;

/**
 * Test fixture of the job tests: the dispatch-server stand-in (stubs/server/data.xml) on free ports and the app on line
 * with it as the driver KEY3. Use:
 * {@code @Rule public final OnLineDriver driver = new OnLineDriver();} (server loaded here: change its tables before start;
 * after each test the rule stops all it started; without the rule call stop()),
 * {@code @Before: main = driver.start();} (service bound, MainActivity set up), then {@code waitFor(driver::signedIn)}
 * if the test needs the sign-in done, or {@code configure()} for the dispatcher's configuration too (the drawer's items:
 * {@code tap(caption)}). Static {@code await(condition)} runs the main looper until the condition holds (false
 * after 30 s); {@code waitFor(condition)} asserts it. Managed dialogs: {@code @Config(shadows = AndroidDialogs.class)}.
 * start() = the device's sounds + serve() (server, package signature (the update key's), ServerHost) + bind(key3) (SolratoService started
 * and bound) + open() (MainActivity set up); call the parts alone for other set-ups.
 */
public class OnLineDriver extends ExternalResource {
    /** Ivanov, a driver of data.xml. */
    static final String KEY3 = "K3-7F2A-91C4-DEMO";
    public final DispatchServer server;
    public SolratoService service;
    public ActivityController<MainActivity> controller;
    public MainActivity main;
    boolean served;

    public OnLineDriver() {
        try {
            server = new DispatchServer(new File("stubs/server/data.xml"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public MainActivity start() throws Exception {
        // the device plays the order sounds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // its shared storage is mounted, as a phone's is (the app reads the dispatcher's menu only then)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        serve();
        bind(KEY3);
        return open();
    }

    /** The driver is on line: the server has the session and the activity shows its order list, as after the sign-in. */
    public boolean signedIn() {
        return server.online.containsKey(AppConfig.lastValue) && main.getFragmentManager().findFragmentByTag("ListOrder") != null;
    }

    /** The dispatcher's configuration is on the phone (the CheckSumm of the files it keeps). The sign-in that brings it
     *  reaches the screen only if the screen is bound by then (here the service starts first): else the app signs in again,
     *  as after a lost link. */
    public void configure() throws Exception {
        if (configured()) return;
        waitFor(this::signedIn);
        if (!configured()) {
            Object link = server.online.get(AppConfig.lastValue);
            main.sendReconnect();
            waitFor(() -> server.online.get(AppConfig.lastValue) != null && server.online.get(AppConfig.lastValue) != link);
        }
        waitFor(this::configured);
    }

    boolean configured() {
        return !PreferenceManager.getDefaultSharedPreferences(main).getString("CheckSumm", "").isEmpty();
    }

    /** The position of the drawer's row with that caption (after its header), -1 if it has none. */
    public int row(String caption) {
        for (int i = 0; i < main.menuItems.size(); i++) if (caption.equals(((OrderRecord) main.menuItems.get(i)).title)) return i + 1;
        return -1;
    }

    /** Taps the drawer's rows of these captions in turn (a group's row, then one of its rows), as the driver does. */
    public void tap(String... captions) {
        ListView rows = main.findViewById(R.id.main_menu_list_view);
        for (String caption : captions) {
            assertTrue(caption, row(caption) > 0);
            rows.performItemClick(null, row(caption), 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public void serve() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DevicePackages.sign(app);
        server.start(0, 0);
        served = true;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ServerHost", "127.0.0.1:" + server.httpPort()).commit();
        // each test has a new server: its address is fetched again at once
        ServerSessionThread.nextIpFetchTime = 0;
    }

    public SolratoService bind(String key3) {
        AppConfig.lastValue = key3;
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(SolratoService.class).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SolratoService.class), service.onBind(new Intent()));
        return service;
    }

    public MainActivity open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return main = controller.get();
    }

    /** The system's permission dialog over the screen: the driver allows what the screen asked; as on a device, the
     *  screen is paused under the dialog and resumed after it. */
    public void allow() {
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(shadowOf(main).getLastRequestedPermission().requestedPermissions);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As a JUnit rule it stops what was started after each test. */
    @Override
    protected void after() {
        try {
            stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() throws Exception {
        if (main != null) {
            main.worker.interrupt(); // the ticker outlives the activity until the next one starts
            controller.pause().stop().destroy();
        }
        if (service != null) service.onDestroy();
        if (served) server.stop();
        AppConfig.lastValue = "";
        AppConfig.version = 0; // set by an authorization with UseHTTPApi
        // FileProvider keeps the paths of the install it first saw; the next test is another install
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** The phone's GPS (the host's location manager) at 55.75 N 37.61667 E, 20 knots: a fix with its RMC and GGA
     *  sentences at 12:00:00; returns the fix's time. */
    public static long gpsFix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.61667);
        fix.setTime(System.currentTimeMillis());
        gps().simulateLocation(fix);
        gpsRmc(fix.getTime(), 0, "5545.0000", "20.0");
        gps().simulateNmeaMessage("$GPGGA,120000,5545.0000,N,03737.0000,E,1,08,0.9,150.0,M,14.0,M,,*00", fix.getTime());
        return fix.getTime();
    }

    /** An RMC sentence of the phone's GPS, seconds after the fix of fixTime: latitude (ddmm.mmmm N), 37.61667 E, speed. */
    public static void gpsRmc(long fixTime, int seconds, String latitude, String knots) {
        gpsRmc(fixTime, seconds, latitude, knots, "0.0");
    }

    /** The same with the course (degrees). */
    public static void gpsRmc(long fixTime, int seconds, String latitude, String knots, String course) {
        gps().simulateNmeaMessage(String.format("$GPRMC,1200%02d,A,%s,N,03737.0000,E,%s,%s,161226,,,A*00", seconds, latitude, knots, course),
                fixTime + seconds * 1000L);
    }

    static ShadowLocationManager gps() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /** A port of this machine that nothing listens on: a service there is unreachable. */
    public static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs the main looper until the condition holds (the session thread answers in the background). */
    public static boolean await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Asserts that the condition holds within 30 s, running the main looper while it does not. */
    public static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
