/*
 * Drives a signed-in MainActivity through the order life cycle against the DispatchServer the
 * OnLineDriver rule holds: listing free orders, taking one, advancing its status, dropping or
 * cancelling it, bidding and route lengths. The helpers chain: tapInList opens screen 4, asks for
 * the list and clicks the order's row, and take then confirms the offer and opens screen 1,
 * returning the TaxoFragment whose buttons the tests press. Replies arrive asynchronously, so each
 * check polls with await, and the server's tables are read directly to see what the app sent.
 */
package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solrato.iTaxi.driver.OnLineDriver.await;
import static solrato.iTaxi.driver.OnLineDriver.waitFor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.taxi.CancelOrderDialog;
import app.taxi.OrderInfo;
import app.taxi.OrderListFragment;
import app.taxi.OrderPoint;
import app.taxi.OrdersFragment;
import java.util.HashMap;
import java.util.Map;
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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidDialogs.class)
public class OrdersJobTest {
    /**
     * The server field is read from this rule when the test object is built, so it is the same
     * server the rule starts the app against.
     */
    @Rule public final OnLineDriver driver = new OnLineDriver();
    final DispatchServer server = driver.server;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = driver.start();
    }

    /**
     * Looks the order up in the app's driver state; it is null until the app has fetched the order
     * and again after the app drops it, which several tests wait for.
     */
    OrderInfo order(String id) {
        return main.driverState.findOrder(id);
    }

    /** Opens the orders screen, refreshes the list as its pull does and taps the row of the order. */
    void tapInList(String id) throws Exception {
        main.switchFragment(4);
        shadowOf(Looper.getMainLooper()).idle();
        // Asks for the list as a pull-to-refresh would; the size check waits until something
        // besides the sort row is shown.
        main.sendOrderListRequest("");
        assertTrue(await(() -> main.driverState.displayedOrders.size() > 1));
        OrderListFragment screen = (OrderListFragment) main.getFragmentManager().findFragmentByTag("ListOrder");
        OrdersFragment list = (OrdersFragment) screen.adapter.fragments.get(0);
        RecyclerView rows = list.rootView.findViewById(R.id.ListViewOrders);
        // A RecyclerView creates view holders only after measure and layout, so a tall 480 by 4000
        // area is laid out before rows are looked up.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 4000);
        // The loop relies on row i showing entry i of displayedOrders; the tap makes the app fetch
        // that order, which the following wait checks.
        for (int i = 0; i < list.adapter.getItemCount(); i++)
            if (id.equals(((OrderPoint) main.driverState.displayedOrders.get(i)).orderId)) rows.findViewHolderForAdapterPosition(i).itemView.performClick();
        assertTrue(await(() -> order(id) != null));
    }

    /** Takes the order from the list (confirming the offer) and opens the current-order screen. */
    TaxoFragment take(String id) throws Exception {
        tapInList(id);
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> order(id).details.typeId == 2));
        main.switchFragment(1);
        shadowOf(Looper.getMainLooper()).idle();
        return (TaxoFragment) main.getFragmentManager().findFragmentByTag("Taxo");
    }

    String status(String id) {
        return server.find("Order", "ID", id).get("status");
    }

    @Test
    public void theListShowsTheFreeOrdersAndConfirmingTheOfferTakesOne() throws Exception {
        take("1001");
        assertEquals("K3-7F2A-91C4-DEMO", server.find("Order", "ID", "1001").get("driver"));
        // the sort row and the three free orders (1004 is another driver's)
        assertEquals(4, main.driverState.displayedOrders.size());
        assertEquals(2, order("1001").details.stops.size());
    }

    @Test
    public void noOrderSoundRingsWhileNoOrderIsOffered() throws Exception {
        waitFor(driver::signedIn);
        // Waits five seconds of wall-clock time rather than a condition, since the check is that
        // something does not happen.
        long later = System.currentTimeMillis() + 5000; // the screen's ticker looks at the timers meanwhile
        await(() -> System.currentTimeMillis() >= later);
        // alertRingtone is still null only if no ticker pass started the no-order sound.
        assertNull(main.driverState.alertRingtone);
    }

    @Test
    public void theNextStatusWaitsForTheControlPoint() throws Exception {
        iButtonN1 left = take("1001").rootView.findViewById(R.id.LeftButton);
        // Right after taking the order, the left button offers status 4.
        assertEquals(4, left.buttonId);
        // A position away from the pick-up point: the tap is held at a progress dialog and the
        // server status stays 2.
        main.gpsData.toLat = 55.80;
        main.gpsData.toLng = 37.70;
        left.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("2", status("1001"));
        // within 300 m of the pick-up point
        main.gpsData.toLat = 55.7513;
        main.gpsData.toLng = 37.6185;
        left.performClick();
        // The second tap, now near the pick-up point, moves both the app's typeId and the server's
        // status to 4.
        assertTrue(await(() -> order("1001").details.typeId == 4 && "4".equals(status("1001"))));
    }

    @Test
    public void droppingTheOrderSendsTheChosenCause() throws Exception {
        TaxoFragment taxo = take("1001");
        iButtonN1 centre = taxo.rootView.findViewById(R.id.CenterButton);
        // Button 110 opens the cancel dialog, found by its fragment tag send_anket.
        assertEquals(110, centre.buttonId);
        centre.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CancelOrderDialog dialog = (CancelOrderDialog) main.getSupportFragmentManager().findFragmentByTag("send_anket");
        // Spinner position 1 is sent as reasonid 22 in the server's Cause table, together with the
        // typed comment.
        dialog.reasonSpinner.setSelection(1);
        dialog.commentsView.setText("flat tyre");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> !server.table("Cause").isEmpty()));
        assertEquals("22", server.table("Cause").get(0).get("reasonid"));
        // Dropping the order clears the driver field of the server's row.
        assertEquals("", server.find("Order", "ID", "1001").get("driver"));
        // the dispatcher withdraws it: the phone drops it and shows the list again
        assertTrue(await(() -> order("1001") == null && "ListOrder".equals(main.getFragmentManager().findFragmentById(R.id.container).getTag())));
    }

    @Test
    public void cancellingAnOrderOnTheDispatchersTransitionsTakesTheScreenBackToTheList() throws Exception {
        // Configuring before take makes the dispatcher's transitions available when the order
        // screen builds its buttons.
        driver.configure();
        iButtonN1 centre = take("1003").rootView.findViewById(R.id.CenterButton);
        assertEquals(100, centre.buttonId); // 1003 has no buttons of its own: the configuration's cancel
        centre.performClick();
        // Status 100 reaches the server, the app forgets the order, and the container shows the
        // ListOrder fragment again.
        assertTrue(await(() -> "100".equals(status("1003")) && order("1003") == null
                && "ListOrder".equals(main.getFragmentManager().findFragmentById(R.id.container).getTag())));
    }

    @Test
    public void theServersOrderEventsReachTheScreens() throws Exception {
        take("1001");
        // Server-initiated events follow: a dispatcher status change, a new order and a
        // withdrawal, each awaited in the app's state.
        server.dispatcherStatus("1001", "3");
        assertTrue(await(() -> order("1001").details.typeId == 3));
        // The row is copied into a new map, so changing its ID to 1005 leaves the server's row for
        // 1003 untouched.
        Map<String, String> phoned = new HashMap<>(server.find("Order", "ID", "1003"));
        phoned.put("ID", "1005");
        server.addOrder(phoned);
        assertTrue(await(() -> main.driverState.displayedOrders.stream().anyMatch(p -> "1005".equals(((OrderPoint) p).orderId))));
        server.withdrawOrder("1001");
        assertTrue(await(() -> order("1001") == null));
    }

    @Test
    public void aBidIsLoweredNoFurtherThanTheMinimum() throws Exception {
        tapInList("1002");
        // Tapping 1002 gives typeId 8, an auction instead of a plain offer.
        assertTrue(await(() -> order("1002").details.typeId == 8));
        main.switchFragment(1);
        shadowOf(Looper.getMainLooper()).idle();
        TaxoFragment taxo = (TaxoFragment) main.getFragmentManager().findFragmentByTag("Taxo");
        // The pager's first page holds the order card with the bid controls.
        View card = ((TaxoOrderFragment) taxo.adapter.mFragments.get(0)).rootView;
        // 900 lowered by the step 50 three times stops at MinMoney 800
        for (int i = 0; i < 3; i++) card.findViewById(R.id.dec_bid).performClick();
        card.findViewById(R.id.bid).performClick();
        // The server stores the bid as the text of a double, so 800 appears as 800.0.
        assertTrue(await(() -> "800.0".equals(server.find("Auction", "order", "1002").get("Auction_money"))));
    }

    @Test
    public void theOrderDoesNotEndBeforeItsMiddleStop() throws Exception {
        iButtonN1 left = take("1001").rootView.findViewById(R.id.LeftButton);
        main.gpsData.toLat = 55.7513;
        main.gpsData.toLng = 37.6185;
        left.performClick();
        // At the pick-up point the left button becomes 1 and the status becomes 4; pressing it
        // again does not end the order, because the route's middle stop, Mira 5, is not reached.
        assertTrue(await(() -> left.buttonId == 1 && "4".equals(status("1001"))));
        left.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("Mira 5"));
        assertEquals("4", status("1001"));
    }

    @Test
    public void theRouteToAnOfferedOrderComesFromTheRouteService() throws Exception {
        // the app reconnects and authorizes again, now with the screen bound: it keeps the route service's address
        main.sendReconnect();
        // The SITE_CALC_ROUTE preference ending with the server's HTTP port shows that the route
        // address came from the new authorization reply.
        assertTrue(await(() -> PreferenceManager.getDefaultSharedPreferences(main).getString("SITE_CALC_ROUTE", "").endsWith(":" + server.httpPort())));
        main.switchFragment(4);
        shadowOf(Looper.getMainLooper()).idle();
        main.sendOrderListRequest("");
        assertTrue(await(() -> main.driverState.displayedOrders.size() > 1));
        OrderPoint first = (OrderPoint) main.driverState.displayedOrders.stream().filter(p -> "1001".equals(((OrderPoint) p).orderId)).findFirst().get();
        // Puts the driver 0.00760964 degrees of latitude south of order 1001 on the same
        // longitude, about 846 m away, and sets gpsStatus to 1 before asking for nearby orders.
        main.driverState.latitude = first.latitude - 0.00760964;
        main.driverState.longitude = first.longitude;
        main.driverState.gpsStatus = 1;
        main.driverState.requestNearbyOrders();
        // 846 m as the crow flies: 1100 m by road, 132 s at 30 km/h; order 1001's card shows 1.1 km
        assertTrue(await(() -> main.driverState.displayedOrders.stream().anyMatch(p -> "1001".equals(((OrderPoint) p).orderId) && ((OrderPoint) p).length == 1100)));
        int row = 0;
        while (!"1001".equals(((OrderPoint) main.driverState.displayedOrders.get(row)).orderId)) row++;
        assertEquals(132, ((OrderPoint) main.driverState.displayedOrders.get(row)).jamsTime, 0.001);
        OrderListFragment screen = (OrderListFragment) main.getFragmentManager().findFragmentByTag("ListOrder");
        OrdersFragment list = (OrdersFragment) screen.adapter.fragments.get(0);
        RecyclerView rows = list.rootView.findViewById(R.id.ListViewOrders);
        rows.measure(0, 0);
        // The holder for that index exists only after measure and layout.
        rows.layout(0, 0, 480, 4000);
        assertEquals("1.1 km", ((TextView) rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.text_dist_info)).getText().toString());
    }
}
