/*
 * Tests of SolratoService as its screens and GPS feed use it. The first test binds to the running
 * service, registers client Messengers by sending them as replyTo, and sends an XML command. It
 * then polls the main looper until the server's reply has reached the first client and not the
 * second. The second test swaps the service's session for an unstarted one. It checks how many gps
 * packets sendGpsIfDue queues in session.pendingPackets as positions change.
 */
package solrato.iTaxi.driver;

import app.taxi.ServerSessionThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import app.taxi.ReceiptSettings;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SolratoServiceTest {
    @Rule public final OnLineDriver driver = new OnLineDriver();

    Context app;

    @Before
    public void setUp() {
        // A device's package always has a signature (the session sends it at authorization)
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("00")};
    }

    Messenger client(final ArrayList<Message> received) {
        // Replies come in on the main looper, which the test idles by hand.
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only arg1 4 messages are kept, each copied with Message.obtain because the
                // looper recycles the original once handleMessage returns.
                if (msg.arg1 == 4) received.add(Message.obtain(msg));
            }
        });
    }

    void send(Messenger to, int what, Messenger replyTo) throws Exception {
        Message msg = Message.obtain(null, what);
        msg.replyTo = replyTo;
        to.send(msg);
    }

    @Test
    public void aScreenCommandReachesTheServerAndItsReplyTheRegisteredScreens() throws Exception {
        driver.serve();
        // driver.serve() has to run first, so the bound service has a server to talk to.
        SolratoService service = driver.bind("K3-7F2A-91C4-DEMO");
        // onBind returns the service's binder; wrapping it as a Messenger lets the test send
        // Messages to the service.
        Messenger toService = new Messenger(service.onBind(new Intent()));
        ArrayList<Message> first = new ArrayList<>(), second = new ArrayList<>();
        Messenger two = client(second);
        send(toService, 65530, client(first));
        send(toService, 65530, two);
        send(toService, 65531, two);
        Message command = Message.obtain(null, 1, 21, 0);
        Bundle data = new Bundle();
        data.putString("XML", "<mdv ver=\"1\" command=\"list_zones\" />");
        data.putBoolean("CallBackInfo", true);
        command.setData(data);
        toService.send(command);

        String reply = null;
        // Polls for up to 300 × 100 ms = 30 s, idling the main looper each time so the client
        // handlers run.
        for (int i = 0; i < 300 && reply == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : first)
                if (m.arg2 == 0x80000038) reply = new String(m.getData().getByteArray("BinData"));
        }
        assertTrue(reply, reply.contains("command=\"list_zones\"><Zone ID=\"1\" Z_Name=\"Centre\""));
        // Two registered without 65531 would both receive it; only the first may receive anything
        // here.
        assertEquals(0, second.size());
    }

    Bundle fix(double lat, double lon, double speed) {
        Bundle b = new Bundle();
        b.putDouble("Latitude", lat);
        b.putDouble("Longitude", lon);
        b.putDouble("Speed", speed);
        return b;
    }

    /**
     * Counts the queued packets whose bytes contain the text; every queued item is read as a
     * ReceiptSettings.
     */
    int queued(SolratoService service, String text) {
        int n = 0;
        for (Object item : service.session.pendingPackets)
            if (new String(((ReceiptSettings) item).receiptBytes).contains(text)) n++;
        return n;
    }

    @Test
    public void thePositionGoesToTheServerByTheThresholds() {
        SolratoService service = Robolectric.buildService(SolratoService.class).create().get();
        // An unstarted session of the same kind: no connect loop touches its queue
        service.session.running = false;
        // The new session reuses the service's messenger, config and tariff info, so only the
        // thread's running state differs.
        service.session = new app.taxi.ServerSessionThread(service.threadMessenger, false, service, service.config, service.session.tariffInfo);
        service.sendGpsIfDue(fix(55.75, 37.61, 0));
        // A second fix at the same place while standing still is not sent again, so the count
        // stays at 1.
        service.sendGpsIfDue(fix(55.75, 37.61, 0));
        assertEquals(1, queued(service, "command=\"gps\""));
        // moving: 50 m is below distanceSendLimit (150 m), 300 m is over it
        service.sendGpsIfDue(fix(55.7505, 37.61, 40));
        assertEquals(1, queued(service, "command=\"gps\""));
        service.sendGpsIfDue(fix(55.753, 37.61, 40));
        assertEquals(2, queued(service, "command=\"gps\""));
        // Ends the service so its threads do not outlive the test.
        service.onDestroy();
    }
}
