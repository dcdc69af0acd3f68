package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import app.taxi.ApiRequestTask;
import app.taxi.AppConfig;
import app.taxi.OrderInfo;
import app.taxi.OrderListFragment;
import app.taxi.OrderPoint;
import app.taxi.OrdersFragment;
import app.taxi.ServerSessionThread;
import java.io.File;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import solrato.iTaxi.R;
import stubs.server.DispatchServer;

/** HTTP API mode (issue 6): the stand-in's authorization says UseHTTPApi 1 and the app asks its lists through ApiRequestTask. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OrdersJobTest.DialogShadow.class)
public class HttpApiJobTest {
    DispatchServer server;
    SolratoService service;
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("00")};
        server = new DispatchServer(new File("stubs/server/data.xml"));
        server.table("Settings").get(0).put("UseHTTPApi", "1");
        server.start(0, 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ServerHost", "127.0.0.1:" + server.httpPort()).commit();
        AppConfig.lastValue = "K3-7F2A-91C4-DEMO";
        ServerSessionThread.nextIpFetchTime = 0;
        service = Robolectric.buildService(SolratoService.class).create().startCommand(0, 1).get();
        shadowOf((Application) app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SolratoService.class), service.onBind(new Intent()));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // the authorization that carries UseHTTPApi reaches the screen once it is bound
        main.sendReconnect();
        assertTrue(await(() -> main.apiMode == 1));
    }

    @After
    public void tearDown() throws Exception {
        controller.get().worker.interrupt(); // the ticker outlives the activity until the next one starts
        controller.pause().stop().destroy();
        service.onDestroy();
        server.stop();
        AppConfig.lastValue = "";
        AppConfig.version = 0;
    }

    boolean await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    OrderInfo order(String id) {
        return main.driverState.findOrder(id);
    }

    boolean offered(String id) {
        return main.driverState.displayedOrders.stream().anyMatch(p -> id.equals(((OrderPoint) p).orderId));
    }

    @Test
    public void theOfferedOrdersComeOverHttpAndATakenOneLeavesThem() throws Exception {
        main.switchFragment(4);
        shadowOf(Looper.getMainLooper()).idle();
        main.sendOrderListRequest("");
        assertTrue(await(() -> offered("1001")));
        // the sort row and the three free orders
        assertEquals(4, main.driverState.displayedOrders.size());
        OrdersFragment list = (OrdersFragment) ((OrderListFragment) main.getFragmentManager().findFragmentByTag("ListOrder")).adapter.fragments.get(0);
        RecyclerView rows = list.rootView.findViewById(R.id.ListViewOrders);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 4000);
        rows.findViewHolderForAdapterPosition(main.driverState.displayedOrders.indexOf(
                main.driverState.displayedOrders.stream().filter(p -> "1001".equals(((OrderPoint) p).orderId)).findFirst().get())).itemView.performClick();
        assertTrue(await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> order("1001") != null && order("1001").details.typeId == 2));
        assertEquals("K3-7F2A-91C4-DEMO", server.find("Order", "ID", "1001").get("driver"));
        // the API reads the state the TCP session changed
        main.sendOrderListRequest("");
        assertTrue(await(() -> !offered("1001")));
        assertEquals(3, main.driverState.displayedOrders.size());
    }

    @Test
    public void myOrdersListDropsWhatTheServerNoLongerGivesAndFetchesWhatItAdds() throws Exception {
        // the dispatcher moves 1004 from Petrov to this driver without a word
        server.find("Order", "ID", "1004").put("driver", "K3-7F2A-91C4-DEMO");
        new ApiRequestTask(main, main.uiHandler).execute("get_my_orders_list", "");
        assertTrue(await(() -> order("1004") != null && order("1004").details.typeId == 2));
        server.find("Order", "ID", "1004").put("driver", "K3-1B6D-22E8-DEMO");
        new ApiRequestTask(main, main.uiHandler).execute("get_my_orders_list", "");
        assertTrue(await(() -> order("1004") == null));
    }
}
