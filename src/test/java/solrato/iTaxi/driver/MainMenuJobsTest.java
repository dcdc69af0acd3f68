package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solrato.iTaxi.driver.OnLineDriver.waitFor;
import static solrato.iTaxi.driver.OnLineDriver.KEY3;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import app.taxi.HistoryFragment;
import app.taxi.RouteInfo;
import app.taxi.ZonesFragment;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import solrato.iTaxi.R;
import stubs.host.AndroidDialogs;
import stubs.server.DispatchServer;

/** Jobs of MainActivity's menu and drawer against the dispatch-server stand-in: zones, money transfer, balance, tariffs, events. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidDialogs.class)
public class MainMenuJobsTest {
    @Rule public final OnLineDriver driver = new OnLineDriver();
    final DispatchServer server = driver.server;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = driver.start();
        driver.configure();
    }

    /** The zone list (the drawer's Zones): the driver stands in a zone, changes it and leaves it through the zone dialog. */
    @Test
    public void theDriverStandsInAZoneChangesItAndLeavesIt() throws Exception {
        driver.tap("Zones");
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("ListZones") != null);
        ZonesFragment zones = (ZonesFragment) activity.getFragmentManager().findFragmentByTag("ListZones");
        waitFor(() -> zones.zonesAdapter.getCount() == 3 && ((RouteInfo) zones.zonesAdapter.getItem(0)).endTime == 1);
        ListView list = zones.rootView.findViewById(R.id.ListViewOrders);
        for (String[] step : new String[][]{{"3", "3"}, {"2", "2"}, {"2", ""}}) { // Airport, then North, then North again: leave
            list.performItemClick(null, Integer.parseInt(step[0]), 0); // after the header
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> step[1].equals(server.find("Driver", "KEY3", KEY3).get("Zone")));
        }
        waitFor(() -> ((RouteInfo) zones.zonesAdapter.getItem(1)).endTime == 0);
        // the zone history (the drawer's Messages and profile, its second page): the data's stay in North, then Airport, North and leaving North
        driver.tap("Messages and profile");
        waitFor(() -> activity.findViewById(R.id.history_viewpager) != null);
        ((ViewPager) activity.findViewById(R.id.history_viewpager)).setCurrentItem(1);
        waitFor(() -> history() != null && history().entries.size() == 4);
        assertEquals("left", history().entries.get(3).who);
        assertEquals("Airport", ((TextView) history().historyAdapter.getView(1, null, null).findViewById(R.id.name)).getText().toString());
    }

    HistoryFragment history() {
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) if (f instanceof HistoryFragment && f.isResumed()) return (HistoryFragment) f;
        return null;
    }

    /** Take a photo (the drawer's item): the camera gets a file of the app's Temp folder to write, through its provider. */
    @Test
    public void thePhotoItemHandsTheCameraAFileToWrite() throws Exception {
        driver.tap("Take a photo");
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", photo.getScheme());
        assertTrue(new File(activity.getAppFolder(), "Temp").isDirectory());
    }

    /** Money transfer from the drawer's button: the recipient found by phone, an amount over the balance refused, then sent. */
    @Test
    public void theTransferNeedsTheServersDone() throws Exception {
        activity.secondaryView.findViewById(R.id.TransferMoney).performClick();
        ActivityController<TransferMoney> controller = Robolectric.buildActivity(TransferMoney.class, shadowOf(activity).getNextStartedActivity()).setup();
        TransferMoney screen = controller.get();
        ((EditText) screen.findViewById(R.id.edit_enter_phone)).setText("+70000000002");
        screen.findViewById(R.id.button_resend_pin).performClick();
        TextView result = screen.findViewById(R.id.text_licence);
        waitFor(() -> result.getText().toString().contains("Petrov Petr"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.edit_enter_pin).getVisibility());
        for (String sum : new String[]{"800", "200"}) {
            ((EditText) screen.findViewById(R.id.edit_enter_pin)).setText(sum);
            screen.findViewById(R.id.button_next).performClick();
            waitFor(() -> result.getText().toString().contains(sum.equals("800") ? "Not enough" : "sent"));
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_resend_pin).getVisibility()); // back at the phone step
        assertEquals("300.0", server.find("Balance", "KEY3", KEY3).get("money"));
        // closed, the screen is no longer among the service's clients
        assertTrue(driver.service.clients.contains(screen.replyMessenger));
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(driver.service.clients.contains(screen.replyMessenger));
    }

    /** Balance (the drawer's item): the server's answer shows in a dialog. */
    @Test
    public void theBalanceShowsTheServersSum() throws Exception {
        server.find("Balance", "KEY3", KEY3).put("money", "425");
        driver.tap("Balance");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && "425".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
    }

    /** Board tariffs (the drawer's My status, Client on board): the dialog lists the server's tariffs; the chosen one makes an
     *  order of this driver at the server, whose ID the app's order takes. */
    @Test
    public void theBoardTariffsComeFromTheServer() throws Exception {
        // tariffs only for a driver whose state the server has sent (the sign-in the screen has seen)
        waitFor(() -> activity.driverStatus == 1);
        driver.tap("My status", "Client on board");
        waitFor(() -> activity.alertDialog2 != null && activity.alertDialog2.isShowing());
        ListView tariffs = activity.alertDialog2.findViewById(R.id.board_tarrifs_listView);
        waitFor(() -> tariffs.getAdapter().getCount() == 2);
        assertEquals("Airport", activity.tariffList.get(1).name);
        tariffs.performItemClick(null, 0, 0); // City
        waitFor(() -> server.find("Order", "driver", KEY3) != null && server.find("Order", "driver", KEY3).get("ID").equals(activity.driverState.getFirstOrderId()));
        assertEquals("1", server.find("Order", "driver", KEY3).get("Tariff"));
    }

    /** A driver event (the drawer's Driver events, Late 5 min): the server keeps it and its answer shows in a bar. */
    @Test
    public void anEventReachesTheDispatcher() throws Exception {
        driver.tap("Driver events", "Late 5 min");
        waitFor(() -> server.table("Event").size() == 1 && shows(activity.getWindow().getDecorView(), "Late 5 min: The dispatcher has it"));
        assertEquals(KEY3, server.table("Event").get(0).get("KEY3"));
    }

    /** The dispatcher's configuration (list_conf_files, asked for at the sign-in whose CheckSumm is not the one kept): each
     *  file is kept once; at the next sign-in a changed menu replaces the old one, the other files stay, the drawer shows it. */
    @Test
    public void aChangedMenuOfTheDispatcherReplacesTheKeptOne() throws Exception {
        assertEquals("Client on board", activity.driverState.getStatusName(4));
        // an order without transitions of its own: the left button of Client on board leads to the final status, Done
        assertTrue(activity.driverState.resolveButton("0", 4, 1));
        assertEquals(1, activity.driverState.buttonCode);
        assertEquals("Done", activity.driverState.buttonCaption);
        ArrayList<String> kept = activity.dbHelper.getConfigUuids();
        assertEquals(4, kept.size());
        assertTrue(driver.row("Flight schedule") > 0);
        server.table("Menu").remove(server.find("Menu", "RC", "8"));
        Object link = server.online.get(KEY3);
        activity.sendReconnect();
        waitFor(() -> server.online.get(KEY3) != link && driver.row("Flight schedule") < 0 && driver.row("Shift") > 0);
        ArrayList<String> now = activity.dbHelper.getConfigUuids();
        assertEquals(4, now.size());
        now.removeAll(kept);
        assertEquals(List.of(server.confFiles().get(2).get("UUID")), now);
    }

    static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
