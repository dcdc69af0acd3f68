/*
 * Checks the offered-orders list's pull-to-refresh and the current order's card, its buttons and
 * giving the order back. An OrdersJobTest instance supplies the server, the signed-in MainActivity
 * and the order steps, take and tapInList. Its driver is exposed as this class's rule and its
 * setUp is called from here. After each step the tests read the card's views, the started intents,
 * or the server's Order and Call tables.
 */
package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solrato.iTaxi.driver.OnLineDriver.await;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import app.taxi.OrderListFragment;
import app.taxi.OrderPoint;
import app.taxi.OrdersFragment;
import java.lang.reflect.Field;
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
import stubs.host.AndroidDialogs;

/** The offered list's refresh and the current order's screen, driven as OrdersJobTest drives the app (its set-up and steps). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidDialogs.class)
public class CurrentOrderJobTest {
    final OrdersJobTest app = new OrdersJobTest();
    @Rule public final OnLineDriver driver = app.driver;

    @Before
    public void setUp() throws Exception {
        app.setUp();
    }

    /** The current order's card (tab 0 of the taximeter screen). */
    static View card(TaxoFragment taxo) {
        // Index 0 of mFragments is the order card; rootView is its inflated layout.
        return ((TaxoOrderFragment) taxo.adapter.mFragments.get(0)).rootView;
    }

    String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    boolean listed(String id) {
        // Matches by orderId among displayedOrders, which holds the orders the list now shows;
        // each entry is cast to OrderPoint.
        return app.main.driverState.displayedOrders.stream().anyMatch(p -> id.equals(((OrderPoint) p).orderId));
    }

    @Test
    public void pullingTheListShowsAnOrderTheServerTookMeanwhile() throws Exception {
        // Fragment 4 is the order list tagged "ListOrder"; idling commits it.
        app.main.switchFragment(4);
        shadowOf(Looper.getMainLooper()).idle();
        OrderListFragment screen = (OrderListFragment) app.main.getFragmentManager().findFragmentByTag("ListOrder");
        SwipeRefreshLayout pull = ((OrdersFragment) screen.adapter.fragments.get(0)).refreshLayout;
        // SwipeRefreshLayout keeps its listener in the private field mListener. Reading it by
        // reflection lets the test call onRefresh as a pull would, with no touch events.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        assertTrue(await(() -> listed("1003")));
        // taken by phone without a push: only the next pull shows it
        Map<String, String> phoned = new HashMap<>(app.server.find("Order", "ID", "1003"));
        phoned.put("ID", "1006");
        // The row is added while holding the server object's monitor, which serializes it with any
        // code that synchronizes on the server.
        synchronized (app.server) {
            app.server.table("Order").add(phoned);
        }
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        // No push announces 1006, so it can appear only through this second refresh.
        assertTrue(await(() -> listed("1006")));
    }

    @Test
    public void anOpenedOfferShowsTheOrderOfTheServer() throws Exception {
        app.tapInList("1003");
        // Opening an offer shows a progress dialog whose message is the start and the destination
        // joined by a dash.
        assertEquals("North market - Hospital", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // details.cardNumber and details.address hold the values the server sent for order 1003,
        // checked in these fields as the app stores them.
        assertEquals("Child seat", app.order("1003").details.cardNumber);
        assertEquals("Vera", app.order("1003").details.address);
    }

    @Test
    public void theCurrentOrderScreenShowsTheServersOrder() throws Exception {
        // take accepts order 1001 and returns the taximeter fragment, and card reads that
        // fragment's tab 0.
        View card = card(app.take("1001"));
        assertEquals("Lenina 1 - Railway station", text(card, R.id.Start_textView));
        assertEquals("Two suitcases", text(card, R.id.Comment_textView));
        assertEquals("Anna", text(card, R.id.name_client));
        assertEquals("Comfort", text(card, R.id.TypeExtOrder));
        // endsWith accepts any prefix before the 10:00 pickup time.
        assertTrue(text(card, R.id.timepodachi_textView1).endsWith("10:00"));
        // status 2 is one of the card's SPCMT states: the precalculated sum
        assertEquals(String.format("%.2f", 250.0), text(card, R.id.money_text));
        assertEquals("Return trip offered", text(card, R.id.good_order));
        // the tariff of the card: its button, and the tap shows what the tariff charges
        assertTrue(text(card, R.id.tariff_button).startsWith("e/k/150/2/20/3/5"));
        // The tariff tap opens a dialog describing the charges; only the presence of 150 in its
        // message is checked.
        card.findViewById(R.id.tariff_button).performClick();
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("150"));
        ListView stops = card.findViewById(R.id.addr_order);
        // The order's route has two stops.
        assertEquals(2, stops.getAdapter().getCount());
        // a house address (home_id set) as street and house, a place by its full name
        assertEquals(" Mira", text(stops.getAdapter().getView(0, null, stops), R.id.first_street));
        assertEquals(" 5", text(stops.getAdapter().getView(0, null, stops), R.id.second_street));
        assertEquals("Railway station", text(stops.getAdapter().getView(1, null, stops), R.id.first_street));
    }

    @Test
    public void theClientsButtonDialsThePhoneOfTheCard() throws Exception {
        // For order 1001 the dial button starts an ACTION_VIEW intent with a tel: URI, taken from
        // the shadow's started activities.
        card(app.take("1001")).findViewById(R.id.ButtonDialClient).performClick();
        Intent dial = shadowOf(app.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:+70000000555", dial.getDataString());
    }

    @Test
    public void aClientBehindTheExchangeIsCalledByTheServer() throws Exception {
        // For order 1003 the app asks the server to place the call. The request shows up as a Call
        // row with to and from numbers instead of a started intent.
        card(app.take("1003")).findViewById(R.id.ButtonDialClient).performClick();
        assertTrue(await(() -> !app.server.table("Call").isEmpty()));
        assertEquals("+70000000777", app.server.table("Call").get(0).get("to"));
        assertEquals("+70000000001", app.server.table("Call").get(0).get("from"));
    }

    @Test
    public void theMapButtonOpensTheExternalMapAtThePickUpPoint() throws Exception {
        // UseExtMap "0" selects the external map intent. commit writes synchronously, so the app
        // reads the value when the button is clicked.
        PreferenceManager.getDefaultSharedPreferences(app.main).edit().putString("UseExtMap", "0").commit();
        app.take("1001").rootView.findViewById(R.id.RigthButton).performClick();
        Intent map = shadowOf(app.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The geo URI carries the pickup coordinates with zoom level 10.
        assertEquals("geo:55.7512,37.6184?z=10", map.getDataString());
    }

    @Test
    public void givingTheOrderBackWithoutSurveyItemsAsksOnlyToConfirm() throws Exception {
        iButtonN1 left = app.take("1001").rootView.findViewById(R.id.LeftButton);
        // The GPS target is set 0.0001 degrees from the pickup on each axis before the left button
        // is clicked. The order then moves to type 4, as the wait below checks.
        app.main.gpsData.toLat = 55.7513;
        app.main.gpsData.toLng = 37.6185;
        left.performClick();
        assertTrue(await(() -> app.order("1001").details.typeId == 4));
        TaxoFragment taxo = (TaxoFragment) app.main.getFragmentManager().findFragmentByTag("Taxo");
        iButtonN1 centre = taxo.rootView.findViewById(R.id.CenterButton);
        // The centre button is clicked only once its buttonId reads 111, the state in which its
        // click leads to the give-back confirmation.
        assertTrue(await(() -> centre.buttonId == 111));
        centre.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An empty driver field on the server's order 1001 shows the order was released.
        assertTrue(await(() -> "".equals(app.server.find("Order", "ID", "1001").get("driver"))));
    }
}
