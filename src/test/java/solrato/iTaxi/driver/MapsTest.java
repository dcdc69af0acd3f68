package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import app.taxi.AppConfig;
import app.taxi.OrderInfo;
import app.taxi.OrderListFragment;
import app.taxi.OrderMapFragment;
import app.taxi.OrderPoint;
import app.taxi.OrdersMapFragment;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import solrato.iTaxi.R;
import stubs.host.PlayServicesMaps;
import stubs.server.DispatchServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapsTest.DialogShadow.class)
public class MapsTest {
    /** The device's showDialog(id, args) reaches onCreateDialog(id, args), as Android's does. */
    @Implements(Activity.class)
    public static class DialogShadow extends ShadowActivity {
        @RealObject Activity real;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            Dialog dialog = ((MainActivity) real).onCreateDialog(id, args);
            if (dialog == null) return false;
            ((MainActivity) real).onPrepareDialog(id, dialog, args);
            dialog.show();
            return true;
        }
    }

    DispatchServer server;
    SolratoService service;
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        PlayServicesMaps.install();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("00")};
        server = new DispatchServer(new File("stubs/server/data.xml"));
        server.start(0, 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ServerHost", "127.0.0.1:" + server.httpPort()).commit();
        AppConfig.lastValue = "K3-7F2A-91C4-DEMO";
        ServerSessionThread.nextIpFetchTime = 0;
        service = Robolectric.buildService(SolratoService.class).create().startCommand(0, 1).get();
        shadowOf((Application) app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SolratoService.class), service.onBind(new Intent()));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        controller.get().worker.interrupt(); // the ticker outlives the activity until the next one starts
        controller.pause().stop().destroy();
        service.onDestroy();
        server.stop();
        AppConfig.lastValue = "";
        PlayServicesMaps.uninstall();
    }

    boolean await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Opens the orders' map page once the server has sent the offered orders. */
    OrdersMapFragment ordersMap() throws Exception {
        main.switchFragment(4);
        shadowOf(Looper.getMainLooper()).idle();
        main.sendOrderListRequest("");
        assertTrue(await(() -> main.driverState.displayedOrders.size() > 1));
        OrderListFragment screen = (OrderListFragment) main.getFragmentManager().findFragmentByTag("ListOrder");
        screen.viewPager.setCurrentItem(1);
        screen.updateTabTitles();
        return (OrdersMapFragment) screen.adapter.fragments.get(1);
    }

    @Test
    public void eachOfferedOrderHasAMarkerAndTappingItOpensTheOrder() throws Exception {
        OrdersMapFragment map = ordersMap();
        assertTrue(await(() -> map.orderPoints.size() == main.driverState.displayedOrders.size()));
        assertNotNull(main.callbackListener);
        OrderPoint first = (OrderPoint) map.orderPoints.stream().filter(p -> "1001".equals(((OrderPoint) p).orderId)).findFirst().get();
        assertEquals(55.7512, first.marker.getPosition().latitude, 1e-5);
        assertTrue(PlayServicesMaps.tap(first.markerId));
        assertTrue(await(() -> main.driverState.findOrder("1001") != null));
    }

    @Test
    public void anOrderAnotherDriverTookLeavesTheMap() throws Exception {
        OrdersMapFragment map = ordersMap();
        assertTrue(await(() -> map.orderPoints.size() == main.driverState.displayedOrders.size()));
        server.find("Order", "ID", "1002").put("driver", "K3-1B6D-22E8-DEMO");
        main.sendOrderListRequest("");
        assertTrue(await(() -> map.orderPoints.stream().noneMatch(p -> "1002".equals(((OrderPoint) p).orderId))));
        // the orders' markers and the car
        assertEquals(map.orderPoints.size() + 1, PlayServicesMaps.maps.get(PlayServicesMaps.maps.size() - 1).shapes.size());
    }

    @Test
    public void theTakenOrdersMapShowsItsPickUpAndFramesItWithTheDriver() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        OrdersMapFragment orders = ordersMap();
        assertTrue(await(() -> orders.orderPoints.size() > 1));
        PlayServicesMaps.tap(((OrderPoint) orders.orderPoints.stream().filter(p -> "1001".equals(((OrderPoint) p).orderId)).findFirst().get()).markerId);
        assertTrue(await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> main.driverState.findOrder("1001").details.typeId == 2));
        main.switchFragment(1);
        shadowOf(Looper.getMainLooper()).idle();
        TaxoFragment taxo = (TaxoFragment) main.getFragmentManager().findFragmentByTag("Taxo");
        taxo.pager.setCurrentItem(2);
        OrderMapFragment map = (OrderMapFragment) taxo.adapter.mFragments.get(2);
        assertTrue(await(() -> map.driverMark != null));
        OrderInfo order = main.driverState.findOrder("1001");
        assertEquals(order.details.pickupLat, map.driverMark.getPosition().latitude, 1e-9);
        Location fix = new Location("gps");
        fix.setLatitude(order.details.pickupLat + 0.02);
        fix.setLongitude(order.details.pickupLng);
        PlayServicesMaps.locate(fix);
        assertEquals(order.details.pickupLat + 0.01, map.map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void theRobotsPointAndRadiusShowAndReturn() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(main).edit().putFloat("Robot5_lat", 55.75f).putFloat("Robot5_lng", 37.61f)
                .putInt("Robot5_dist", 3).putString("Robot5_s", "Lenina, 1").commit();
        RobotOnMap robot = Robolectric.buildActivity(RobotOnMap.class, new Intent(main, RobotOnMap.class).putExtra("RobotID", 5)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3000, robot.circle.getRadius(), 0);
        assertEquals(55.75f, robot.circle.getCenter().latitude, 1e-5);
        robot.findViewById(R.id.LeftButton).performClick();
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(robot).getResultCode());
        Intent result = shadowOf(robot).getResultIntent();
        assertEquals(37.61f, result.getFloatExtra("lng", 0), 1e-5);
        assertEquals("Lenina, 1", result.getStringExtra("Street"));
    }
}
