package solrato.iTaxi.driver;

import static org.junit.Assert.assertArrayEquals;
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
import app.taxi.ServerSessionThread;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SolratoServiceTest {
    ServiceController<SolratoService> controller;
    SolratoService service;

    @Before
    public void setUp() {
        // A device's package always has a signature (the session sends it at authorization)
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("00")};
        controller = Robolectric.buildService(SolratoService.class).create();
        service = controller.get();
        // An unstarted session of the same kind: its queue is not touched by a connect loop
        service.session.running = false;
        service.session = new ServerSessionThread(service.threadMessenger, false, service, service.config, service.session.tariffInfo);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    Messenger client(final ArrayList<Message> received) {
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == 4) received.add(Message.obtain(msg));
            }
        });
    }

    int queued(String text) {
        int n = 0;
        for (Object item : service.session.pendingPackets)
            if (new String(((ReceiptSettings) item).receiptBytes).contains(text)) n++;
        return n;
    }

    @Test
    public void commandGoesToTheSessionAndRepliesToRegisteredClients() throws Exception {
        Messenger toService = new Messenger(service.onBind(new Intent()));
        ArrayList<Message> first = new ArrayList<>(), second = new ArrayList<>();
        Messenger one = client(first), two = client(second);
        for (Messenger m : new Messenger[]{one, two}) {
            Message register = Message.obtain(null, 65530);
            register.replyTo = m;
            toService.send(register);
        }
        Message drop = Message.obtain(null, 65531);
        drop.replyTo = two;
        toService.send(drop);
        Message command = Message.obtain(null, 1, 21, 0);
        Bundle data = new Bundle();
        data.putString("XML", "<mdv ver=\"1\" command=\"list_zones\" />");
        data.putBoolean("CallBackInfo", true);
        command.setData(data);
        toService.send(command);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, queued("command=\"list_zones\""));

        service.session.sendToHandler(0x80000038, new byte[]{7, 8});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, first.size());
        assertEquals(0x80000038, first.get(0).arg2);
        assertArrayEquals(new byte[]{7, 8}, first.get(0).getData().getByteArray("BinData"));
        assertEquals(0, second.size());
    }

    Bundle fix(double lat, double lon, double speed) {
        Bundle b = new Bundle();
        b.putDouble("Latitude", lat);
        b.putDouble("Longitude", lon);
        b.putDouble("Speed", speed);
        return b;
    }

    @Test
    public void positionGoesToTheServerByTheThresholds() {
        service.sendGpsIfDue(fix(55.75, 37.61, 0));
        service.sendGpsIfDue(fix(55.75, 37.61, 0));
        assertEquals(1, queued("command=\"gps\""));
        // moving: 50 m is below distanceSendLimit (150 m), 300 m is over it
        service.sendGpsIfDue(fix(55.7505, 37.61, 40));
        assertEquals(1, queued("command=\"gps\""));
        service.sendGpsIfDue(fix(55.753, 37.61, 40));
        assertEquals(2, queued("command=\"gps\""));
    }
}
