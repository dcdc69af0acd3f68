/*
 * Exercises the lantern thread that SolratoService starts, over Robolectric's shadow Bluetooth
 * adapter and socket. The first test turns the lantern on in the default shared preferences and
 * names its device. It then sends order-count messages through the service's Messenger and waits
 * for the lantern thread to open its output stream. It feeds the lantern's reported state into the
 * socket and reads back what the service writes. The second test never names a device and checks
 * that the thread keeps running until onDestroy.
 */
package app.taxi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import java.io.InputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import solrato.iTaxi.driver.SolratoService;
import solrato.iTaxi.driver.OnLineDriver;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkThreadTest {
    /**
     * JUnit wraps each test in this rule, and both tests call its serve() before building the
     * service.
     */
    @Rule public final OnLineDriver driver = new OnLineDriver();

    /** What the lantern received until the wanted letter came (or 5 s passed). */
    static String read(InputStream in, char wanted) throws Exception {
        StringBuilder got = new StringBuilder();
        // Each of up to 50 rounds drains every byte available now and then sleeps 100 ms, so it
        // gives up after about 5 s. It returns whatever arrived even without the wanted char, so a
        // failing assert prints the partial text.
        for (int i = 0; i < 50 && got.indexOf("" + wanted) < 0; i++) {
            while (in.available() > 0) got.append((char) in.read());
            Thread.sleep(100);
        }
        return got.toString();
    }

    @Test
    public void theRoofLanternIsOnWhileTheDriverHasOrders() throws Exception {
        driver.serve();
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the service sees both keys when create() runs below.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("UseLanterForTaxi", "1").putString("LanternDeviceAddress", "00:11:22:33:44:55").commit();
        // The shadow adapter has to report Bluetooth as enabled before the service is created.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SolratoService service = Robolectric.buildService(SolratoService.class).create().get();
        try {
            Messenger toService = new Messenger(service.onBind(new Intent()));
            // MainActivity's order count (what 1, arg1 3000, arg2 = orders on hand)
            toService.send(Message.obtain(null, 1, 3000, 1));
            // Idling the main looper lets the service's handler process the message that was just
            // sent.
            shadowOf(Looper.getMainLooper()).idle();
            // The socket is read only after the lantern thread has set outStream; the wait is
            // capped at 50 × 100 ms.
            for (int i = 0; i < 50 && service.lantern.outStream == null; i++) Thread.sleep(100);
            ShadowBluetoothSocket lantern = shadowOf(service.lantern.mmSocket);
            // The sink yields the bytes the service wrote to the lantern's socket.
            InputStream sent = lantern.getOutputStreamSink();

            lantern.getInputStreamFeeder().write(0); // the lantern reports: off
            String got = read(sent, 'e');
            // The first reply, sent after the lantern reported off, must open with "[" and close
            // with "e".
            assertTrue(got, got.startsWith("[") && got.endsWith("e"));

            // The same message with arg2 0, meaning no orders on hand.
            toService.send(Message.obtain(null, 1, 3000, 0));
            shadowOf(Looper.getMainLooper()).idle();
            lantern.getInputStreamFeeder().write(1); // the lantern reports: on
            got = read(sent, 'o');
            assertTrue(got, got.endsWith("o"));
        } finally {
            // Runs in finally, so the lantern thread is stopped even when an assertion fails.
            service.onDestroy();
        }
    }

    @Test
    public void withoutAChosenLanternTheLinkKeepsTryingUntilTheServiceStops() throws Exception {
        // the lantern turned on in the settings, its device (LanternDeviceAddress) never chosen
        driver.serve();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("UseLanterForTaxi", "1").commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SolratoService service = Robolectric.buildService(SolratoService.class).create().get();
        try {
            // Gives the thread 2.5 s in which it could have ended had it not kept retrying.
            Thread.sleep(2500);
            assertTrue(service.lantern.isAlive());
        } finally {
            service.onDestroy();
        }
        // Allows up to 5 s after onDestroy for the thread to exit before asserting that it has.
        service.lantern.join(5000);
        assertFalse(service.lantern.isAlive());
    }
}
