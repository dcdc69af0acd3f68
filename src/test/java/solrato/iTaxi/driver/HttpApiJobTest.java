/*
 * Checks that with UseHTTPApi set to 1 in the server's Settings row, the app reads its order lists
 * through HTTP requests, while taking an order still changes the state the TCP session shares with
 * the server. setUp sets the flag, starts the app and forces one reconnect, so the authorization
 * that carries the flag reaches a bound screen. Each test then asks for a list, either through
 * sendOrderListRequest or ApiRequestTask, and polls the shared driverState with await until the
 * server's change shows.
 */
package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solrato.iTaxi.driver.OnLineDriver.await;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import androidx.recyclerview.widget.RecyclerView;
import app.taxi.ApiRequestTask;
import app.taxi.OrderInfo;
import app.taxi.OrderListFragment;
import app.taxi.OrderPoint;
import app.taxi.OrdersFragment;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import solrato.iTaxi.R;
import stubs.server.DispatchServer;
import stubs.host.AndroidDialogs;

/** HTTP API mode: the stand-in's authorization says UseHTTPApi 1 and the app asks its lists through ApiRequestTask. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidDialogs.class)
public class HttpApiJobTest {
    @Rule public final OnLineDriver driver = new OnLineDriver();
    final DispatchServer server = driver.server;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The server reads its tables when the driver signs in, so the flag must be set before
        // start().
        server.table("Settings").get(0).put("UseHTTPApi", "1");
        main = driver.start();
        // the authorization that carries UseHTTPApi reaches the screen once it is bound: a new link after the first
        assertTrue(await(() -> server.online.containsKey(OnLineDriver.KEY3)));
        // The first session's link object is kept, so the check below can tell a new session from
        // it by identity.
        Object link = server.online.get(OnLineDriver.KEY3);
        main.sendReconnect();
        // apiMode alone could already be 1 from an earlier answer; also requiring a different link
        // object proves the reconnect finished.
        assertTrue(await(() -> main.apiMode == 1 && server.online.get(OnLineDriver.KEY3) != null && server.online.get(OnLineDriver.KEY3) != link));
    }

    OrderInfo order(String id) {
        return main.driverState.findOrder(id);
    }

    boolean offered(String id) {
        // id.equals is called on the argument, so an entry whose orderId is null never matches.
        return main.driverState.displayedOrders.stream().anyMatch(p -> id.equals(((OrderPoint) p).orderId));
    }

    @Test
    public void theOfferedOrdersComeOverHttpAndATakenOneLeavesThem() throws Exception {
        main.switchFragment(4);
        // Running the main looper lets the fragment switch complete before the list is requested.
        shadowOf(Looper.getMainLooper()).idle();
        main.sendOrderListRequest("");
        assertTrue(await(() -> offered("1001")));
        // the sort row and the three free orders
        assertEquals(4, main.driverState.displayedOrders.size());
        OrdersFragment list = (OrdersFragment) ((OrderListFragment) main.getFragmentManager().findFragmentByTag("ListOrder")).adapter.fragments.get(0);
        RecyclerView rows = list.rootView.findViewById(R.id.ListViewOrders);
        // Robolectric lays nothing out by itself; measuring and laying out at 480 by 4000 creates
        // a view holder for each row, so the lookup below finds one.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 4000);
        rows.findViewHolderForAdapterPosition(main.driverState.displayedOrders.indexOf(
                main.driverState.displayedOrders.stream().filter(p -> "1001".equals(((OrderPoint) p).orderId)).findFirst().get())).itemView.performClick();
        // Tapping a free order opens a ProgressDialog, and its positive button confirms taking the
        // order.
        assertTrue(await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> order("1001") != null && order("1001").details.typeId == 2));
        // The server row now names this driver's KEY3.
        assertEquals("K3-7F2A-91C4-DEMO", server.find("Order", "ID", "1001").get("driver"));
        // the API reads the state the TCP session changed
        main.sendOrderListRequest("");
        assertTrue(await(() -> !offered("1001")));
        // The count was 4: the sort row plus three free orders. Taking 1001 leaves 3.
        assertEquals(3, main.driverState.displayedOrders.size());
    }

    @Test
    public void myOrdersListDropsWhatTheServerNoLongerGivesAndFetchesWhatItAdds() throws Exception {
        // the dispatcher moves 1004 from Petrov to this driver without a word
        server.find("Order", "ID", "1004").put("driver", "K3-7F2A-91C4-DEMO");
        // The list of this driver's orders is asked for directly, not through the screen.
        new ApiRequestTask(main, main.uiHandler).execute("get_my_orders_list", "");
        assertTrue(await(() -> order("1004") != null && order("1004").details.typeId == 2));
        server.find("Order", "ID", "1004").put("driver", "K3-1B6D-22E8-DEMO");
        new ApiRequestTask(main, main.uiHandler).execute("get_my_orders_list", "");
        // Once the server gives 1004 to another driver, the next list removes it from driverState
        // entirely.
        assertTrue(await(() -> order("1004") == null));
    }
}
