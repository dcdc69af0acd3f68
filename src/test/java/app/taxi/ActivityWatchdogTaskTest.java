/*
 * Runs ActivityWatchdogTask by hand on a MainActivity that OnLineDriver binds to a local server
 * with an activation key, setting counterA directly instead of waiting for it. At 40 the run
 * replaces the driver's server session and moves counterA to 41. At 141 it finishes the activity,
 * stops SolratoService and kills the process.
 */
package app.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import solrato.iTaxi.driver.MainActivity;
import solrato.iTaxi.driver.SolratoService;
import stubs.server.DispatchServer;
import solrato.iTaxi.driver.OnLineDriver;

@RunWith(RobolectricTestRunner.class)
public class ActivityWatchdogTaskTest {
    /**
     * Polls up to 100 times at 100 ms, about 10 s, idling the main looper, until value is non-null
     * and not the very object not. It returns the last value, which may still be null or not on
     * timeout.
     */
    static Object waitFor(java.util.function.Supplier<Object> value, Object not) throws Exception {
        for (int i = 0; i < 100 && (value.get() == null || value.get() == not); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return value.get();
    }

    @Test
    public void withoutLoginTheWatchdogReconnectsAndFinallyStopsTheApp() throws Exception {
        OnLineDriver driver = new OnLineDriver();
        DispatchServer server = driver.server;
        driver.serve();
        Application app = RuntimeEnvironment.getApplication();
        driver.bind("K3-7F2A-91C4-DEMO");
        try {
            MainActivity main = driver.open();
            // server.online, keyed by AppConfig.lastValue, holds the session of the logged-in app.
            Object session = waitFor(() -> server.online.get(AppConfig.lastValue), null);
            // the once-a-second run of the watchdog, at 40 s: a reconnect (a new session on the server)
            ActivityWatchdogTask watchdog = new ActivityWatchdogTask(main);
            main.counterA = 40;
            watchdog.run();
            // assertNotSame demands a different object, so the run made a new session rather than
            // keeping the old one.
            assertNotSame(session, waitFor(() -> server.online.get(AppConfig.lastValue), session));
            // Each run advances counterA by one: 40 becomes 41.
            assertEquals(41, main.counterA);
            // after 140 s: the app ends
            main.counterA = 141;
            watchdog.run();
            assertTrue(main.isFinishing());
            // The first service stopped is SolratoService.
            assertEquals(SolratoService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        } finally {
            // Stopping in finally shuts the server down even when an assertion fails.
            driver.stop();
        }
    }
}
