/*
 * Starts a ServerSessionThread against the DispatchServer that the OnLineDriver rule serves, and
 * queues a set_order_status command through sendPacketXml. Once pendingPackets is empty, it checks
 * three things: the server recorded the order with AppConfig.lastValue as its driver, the
 * database's outgoing queue is empty, and the UI Messenger got an arg1 4 reply whose body contains
 * ret_code 1. The session is told to stop by clearing its running flag in finally.
 */
package app.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import app.lifecycle.ByteCodec;
import java.util.ArrayList;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import solrato.iTaxi.driver.OnLineDriver;
import solrato.iTaxi.driver.OrderManager;
import stubs.server.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class ServerSessionThreadTest {
    @Rule public final OnLineDriver driver = new OnLineDriver();

    @Test
    public void aQueuedCommandIsAnsweredAndLeavesTheQueue() throws Exception {
        DispatchServer server = driver.server;
        driver.serve();
        Context app = RuntimeEnvironment.getApplication();
        // The server's order record is later expected to carry this same string as its driver.
        AppConfig.lastValue = "K3-7F2A-91C4-DEMO";
        ArrayList<Message> replies = new ArrayList<>();
        Messenger ui = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The message is copied because the Looper recycles the original once
                // handleMessage returns.
                if (msg.arg1 == 4) replies.add(Message.obtain(msg));
            }
        });
        OrderDatabase db = new OrderDatabase(app);
        ManagementConfig config = new ManagementConfig(app, db);
        // The session, the ManagementConfig and the OrderManager share one OrderDatabase, so the
        // test can inspect the same outgoing queue.
        ServerSessionThread session = new ServerSessionThread(ui, true, app, config, new OrderManager(config, app, db));
        try {
            session.start();
            // Waits up to about 10 s for connectionState to reach 1 before sending.
            for (int i = 0; i < 100 && session.connectionState != 1; i++) Thread.sleep(100);
            session.sendPacketXml("<mdv ver=\"1\" command=\"set_order_status\" orderid=\"1001\" status=\"2\" time=\"2026-12-16T10:00:00\" from=\"NextStatus\" />",
                    true, false, 0, false);
            // Waits up to about 10 s for the packet to be answered and leave pendingPackets.
            for (int i = 0; i < 100 && !session.pendingPackets.isEmpty(); i++) Thread.sleep(100);

            assertEquals("K3-7F2A-91C4-DEMO", server.find("Order", "ID", "1001").get("driver"));
            ArrayList<Object> queued = new ArrayList<>();
            // The return value is ignored, and the list must stay empty because the answered
            // packet was removed from the database as well.
            db.loadOutcomes(queued, 0);
            assertTrue(queued.isEmpty());
            // Idling delivers the replies that the session posted to the main-looper handler.
            shadowOf(Looper.getMainLooper()).idle();
            Message reply = replies.get(replies.size() - 1);
            assertEquals(0x80000038, reply.arg2);
            byte[] body = reply.getData().getByteArray("BinData");
            // The body is decoded as a string from offset 39 to its end, and that text must
            // contain a ret_code of 1.
            assertTrue(new ByteCodec(app, Base64.URL_SAFE | Base64.NO_PADDING).readString(body, 39, body.length - 39).contains("<ret_code>1</ret_code>"));
        } finally {
            // Clearing running lets the session loop end; the thread is not joined.
            session.running = false;
        }
    }
}
