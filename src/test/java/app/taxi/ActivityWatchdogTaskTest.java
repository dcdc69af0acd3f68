package app.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.PreferenceManager;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import solrato.iTaxi.driver.MainActivity;
import solrato.iTaxi.driver.SolratoService;
import stubs.server.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityWatchdogTaskTest {
    static Object waitFor(java.util.function.Supplier<Object> value, Object not) throws Exception {
        for (int i = 0; i < 100 && (value.get() == null || value.get() == not); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return value.get();
    }

    @Test
    public void withoutLoginTheWatchdogReconnectsAndFinallyStopsTheApp() throws Exception {
        DispatchServer server = new DispatchServer(new File("stubs/server/data.xml"));
        server.start(0, 0);
        ServerSessionThread.nextIpFetchTime = 0; // an earlier test may have fetched the server list just now
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("00")};
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ServerHost", "127.0.0.1:" + server.httpPort()).commit();
        AppConfig.lastValue = "K3-7F2A-91C4-DEMO";
        SolratoService service = Robolectric.buildService(SolratoService.class).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SolratoService.class), service.onBind(new Intent()));
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Object session = waitFor(() -> server.online.get(AppConfig.lastValue), null);
            // the once-a-second run of the watchdog, at 40 s: a reconnect (a new session on the server)
            ActivityWatchdogTask watchdog = new ActivityWatchdogTask(main);
            main.counterA = 40;
            watchdog.run();
            assertNotSame(session, waitFor(() -> server.online.get(AppConfig.lastValue), session));
            assertEquals(41, main.counterA);
            // after 140 s: the app ends
            main.counterA = 141;
            watchdog.run();
            assertTrue(main.isFinishing());
            assertEquals(SolratoService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
            main.worker.interrupt();
        } finally {
            service.onDestroy();
            server.stop();
            AppConfig.lastValue = "";
        }
    }
}
