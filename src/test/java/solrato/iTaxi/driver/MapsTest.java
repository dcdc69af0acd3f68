/*
 * Drives the app's map screens, with PlayServicesMaps taking the place of the map library during
 * each test. ordersMap opens the order list, waits for the offered orders and turns to its map
 * page. The tests compare that page's points with driverState.displayedOrders and tap markers
 * through PlayServicesMaps.tap. They feed fixes through PlayServicesMaps.locate and check where
 * the car marker and the camera land. The last two tests check a taken order's own map and
 * RobotOnMap's stored point, which the screen returns as its result.
 */
package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solrato.iTaxi.driver.OnLineDriver.await;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import app.taxi.OrderInfo;
import app.taxi.OrderListFragment;
import app.taxi.OrderMapFragment;
import app.taxi.OrderPoint;
import app.taxi.OrdersMapFragment;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import solrato.iTaxi.R;
import stubs.host.PlayServicesMaps;
import stubs.server.DispatchServer;
import stubs.host.AndroidDialogs;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidDialogs.class)
public class MapsTest {
    @Rule public final OnLineDriver driver = new OnLineDriver();
    final DispatchServer server = driver.server;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Installed before the activity exists and removed in tearDown, so each test's maps are
        // made through it.
        PlayServicesMaps.install();
        main = driver.start();
    }

    @After
    public void tearDown() throws Exception {
        PlayServicesMaps.uninstall();
    }

    /** Opens the orders' map page once the server has sent the offered orders. */
    OrdersMapFragment ordersMap() throws Exception {
        main.switchFragment(4);
        shadowOf(Looper.getMainLooper()).idle();
        main.sendOrderListRequest("");
        // displayedOrders also holds the sort row, so a size over 1 means at least one order has
        // arrived.
        assertTrue(await(() -> main.driverState.displayedOrders.size() > 1));
        OrderListFragment screen = (OrderListFragment) main.getFragmentManager().findFragmentByTag("ListOrder");
        screen.viewPager.setCurrentItem(1);
        screen.updateTabTitles();
        // Entry 1 of the adapter's fragments is the page selected just above.
        return (OrdersMapFragment) screen.adapter.fragments.get(1);
    }

    @Test
    public void eachOfferedOrderHasAMarkerAndTappingItOpensTheOrder() throws Exception {
        OrdersMapFragment map = ordersMap();
        // The map holds one point for each entry of displayedOrders.
        assertTrue(await(() -> map.orderPoints.size() == main.driverState.displayedOrders.size()));
        assertNotNull(main.callbackListener);
        OrderPoint first = (OrderPoint) map.orderPoints.stream().filter(p -> "1001".equals(((OrderPoint) p).orderId)).findFirst().get();
        // 55.7512 is order 1001's latitude, the southern edge of the frame used in the fix test
        // below.
        assertEquals(55.7512, first.marker.getPosition().latitude, 1e-5);
        assertTrue(PlayServicesMaps.tap(first.markerId));
        assertTrue(await(() -> main.driverState.findOrder("1001") != null));
    }

    @Test
    public void anOrderAnotherDriverTookLeavesTheMap() throws Exception {
        OrdersMapFragment map = ordersMap();
        assertTrue(await(() -> map.orderPoints.size() == main.driverState.displayedOrders.size()));
        // Giving 1002 to another driver at the server drops it from the free orders that the next
        // request returns.
        server.find("Order", "ID", "1002").put("driver", "K3-1B6D-22E8-DEMO");
        main.sendOrderListRequest("");
        assertTrue(await(() -> map.orderPoints.stream().noneMatch(p -> "1002".equals(((OrderPoint) p).orderId))));
        // the orders' markers and the car
        assertEquals(map.orderPoints.size() + 1, PlayServicesMaps.maps.get(PlayServicesMaps.maps.size() - 1).shapes.size());
    }

    @Test
    public void theFirstFixShowsTheCarAndFramesItWithAllTheOffers() throws Exception {
        // the car shows at the fix, and the camera centres on the box of 55.7512-55.81 N, 37.6011-37.70 E (orders 1001-1003 and the car)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        OrdersMapFragment map = ordersMap();
        assertTrue(await(() -> map.orderPoints.size() == main.driverState.displayedOrders.size()));
        // The fix lies north-east of all the orders, so the car sets the frame's upper corner.
        Location fix = new Location("gps");
        fix.setLatitude(55.81);
        fix.setLongitude(37.70);
        PlayServicesMaps.locate(fix);
        assertTrue(map.carMarker.isVisible());
        assertEquals(55.81, map.carMarker.getPosition().latitude, 1e-9);
        assertEquals(37.70, map.carMarker.getPosition().longitude, 1e-9);
        // The camera targets the centre of the box: (55.7512 + 55.81) / 2 = 55.7806 and (37.6011 +
        // 37.70) / 2 = 37.65055.
        assertEquals(55.7806, map.map.getCameraPosition().target.latitude, 1e-5);
        assertEquals(37.65055, map.map.getCameraPosition().target.longitude, 1e-5);
    }

    @Test
    public void theTakenOrdersMapShowsItsPickUpAndFramesItWithTheDriver() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        OrdersMapFragment orders = ordersMap();
        assertTrue(await(() -> orders.orderPoints.size() > 1));
        // Taking follows the same path as in the list: tap the marker, then confirm with the
        // ProgressDialog's positive button.
        PlayServicesMaps.tap(((OrderPoint) orders.orderPoints.stream().filter(p -> "1001".equals(((OrderPoint) p).orderId)).findFirst().get()).markerId);
        assertTrue(await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The order counts as taken once its details carry typeId 2.
        assertTrue(await(() -> main.driverState.findOrder("1001").details.typeId == 2));
        main.switchFragment(1);
        shadowOf(Looper.getMainLooper()).idle();
        TaxoFragment taxo = (TaxoFragment) main.getFragmentManager().findFragmentByTag("Taxo");
        taxo.pager.setCurrentItem(2);
        // Fragment 1 is the Taxo screen, and its page 2 is the taken order's map.
        OrderMapFragment map = (OrderMapFragment) taxo.adapter.mFragments.get(2);
        assertTrue(await(() -> map.driverMark != null));
        OrderInfo order = main.driverState.findOrder("1001");
        // Before any fix, the driver mark sits at the order's pickup point.
        assertEquals(order.details.pickupLat, map.driverMark.getPosition().latitude, 1e-9);
        Location fix = new Location("gps");
        fix.setLatitude(order.details.pickupLat + 0.02);
        fix.setLongitude(order.details.pickupLng);
        PlayServicesMaps.locate(fix);
        // With the fix 0.02° north of the pickup, the camera centres midway, at pickup + 0.01,
        // framing the driver and the pickup together.
        assertEquals(order.details.pickupLat + 0.01, map.map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void theRobotsPointAndRadiusShowAndReturn() throws Exception {
        // RobotID 5 selects the preferences whose keys begin with Robot5_, and the screen reads
        // them back as its point, radius and street.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putFloat("Robot5_lat", 55.75f).putFloat("Robot5_lng", 37.61f)
                .putInt("Robot5_dist", 3).putString("Robot5_s", "Lenina, 1").commit();
        RobotOnMap robot = Robolectric.buildActivity(RobotOnMap.class, new Intent(main, RobotOnMap.class).putExtra("RobotID", 5)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The stored dist of 3 shows as a circle of radius 3000.
        assertEquals(3000, robot.circle.getRadius(), 0);
        assertEquals(55.75f, robot.circle.getCenter().latitude, 1e-5);
        robot.findViewById(R.id.LeftButton).performClick();
        // LeftButton ends the screen with RESULT_FIRST_USER and returns the stored longitude and
        // street as extras.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(robot).getResultCode());
        Intent result = shadowOf(robot).getResultIntent();
        assertEquals(37.61f, result.getFloatExtra("lng", 0), 1e-5);
        assertEquals("Lenina, 1", result.getStringExtra("Street"));
    }
}
