/*
 * Robolectric tests of the auto-accept robots, run against the DispatchServer held by the
 * OnLineDriver rule. setUp starts the main activity, waits until the driver is signed in and grabs
 * the default SharedPreferences. Each test then works the robot menu, the RobotConfigFragment that
 * settings() opens, or the server's tables directly. It checks the outcome on both sides: the
 * Robot, Driver and Order rows the server holds, and the preferences and views on the phone. Every
 * wait goes through waitFor, so server replies arriving on other threads are polled for rather
 * than assumed.
 */
package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solrato.iTaxi.driver.OnLineDriver.waitFor;
import static solrato.iTaxi.driver.OnLineDriver.KEY3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import app.taxi.OrderSource;
import app.taxi.RobotConfigFragment;
import java.text.SimpleDateFormat;
import java.util.Date;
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

/** The auto-accept robots: the robot menu's toggles, the robots' settings and order sources, and what a robot takes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidDialogs.class)
public class RobotsTest {
    /**
     * The rule gives each test a fresh driver and server; the server field below is that rule's
     * server, so both refer to one instance.
     */
    @Rule public final OnLineDriver driver = new OnLineDriver();
    final DispatchServer server = driver.server;
    MainActivity activity;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        activity = driver.start();
        // Every test talks to the server, so none may start before sign-in ends.
        waitFor(driver::signedIn);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /** The driver's robot n as the server keeps it. */
    Map<String, String> robot(int n) {
        // Scans the shared Robot table for the row whose KEY3 is this driver's and whose n is the
        // robot's number as text; other drivers' robots with the same n are skipped, and null
        // means the server holds no such robot yet.
        for (Map<String, String> r : server.table("Robot")) if (KEY3.equals(r.get("KEY3")) && ("" + n).equals(r.get("n"))) return r;
        return null;
    }

    @Test
    public void aRobotSwitchedInTheRobotMenuRunsAtTheServerAndShowsItsCheck() throws Exception {
        activity.topPanel.findViewById(R.id.robot_stat).performClick();
        // The menu's first adapter row holds all the robot toggles; it is rebuilt here rather than
        // looked up in the list, which Robolectric does not lay out.
        View block = activity.listView.getAdapter().getView(0, null, activity.listView);
        block.findViewById(R.id.Robot1_menu).performClick();
        // Both calls to robot(1) are needed: the row may not exist until the server handles the
        // switch.
        waitFor(() -> robot(1) != null && "1".equals(robot(1).get("enable")));
        // The default of 0 makes this wait pass only once the preference has explicitly been
        // written as 1.
        waitFor(() -> prefs.getInt("Robot1_enabled", 0) == 1);
        // The row is fetched again because the check icon is set when the adapter builds a view,
        // not on the old one.
        block = activity.listView.getAdapter().getView(0, null, activity.listView);
        assertEquals(R.drawable.check_on, shadowOf(((ImageView) block.findViewById(R.id.Robot1_check)).getDrawable()).getCreatedFromResId());
        // a checked robot's row asks to switch it off
        block.findViewById(R.id.Robot1_menu).performClick();
        // The default here is 1, so a missing key cannot pass for the switch-off.
        waitFor(() -> prefs.getInt("Robot1_enabled", 1) == 0);
        assertEquals("0", robot(1).get("enable"));
    }

    /** The robot settings screen, opened from the robot menu's settings row. */
    RobotConfigFragment settings() {
        activity.topPanel.findViewById(R.id.robot_stat).performClick();
        activity.listView.getAdapter().getView(0, null, activity.listView).findViewById(R.id.Robot_config).performClick();
        // Runs the fragment transaction the click posted, so findFragmentByTag can see the
        // fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return (RobotConfigFragment) activity.getFragmentManager().findFragmentByTag("RobotConf");
    }

    @Test
    public void aRobotsDistanceAndTimeSetOnItsTabAreKeptByTheServer() throws Exception {
        RobotConfigFragment conf = settings();
        ((SeekBar) conf.robot1View.findViewById(R.id.robot1_dist)).setProgress(7);
        SeekBar time = conf.robot1View.findViewById(R.id.robot1_time);
        time.setProgress(6);
        // A programmatic setProgress never calls onStopTrackingTouch, so the test calls the
        // listener itself to make the fragment save and send the bars.
        conf.seekBarListener.onStopTrackingTouch(time);
        // Distance 7 was set without a stop event of its own, yet it reaches the preferences along
        // with the time bar's stop.
        waitFor(() -> prefs.getInt("Robot1_dist", 0) == 7);
        // the time bar moves in steps of 5 minutes
        assertEquals("30", robot(1).get("t"));
        // robot 4's tab shows the start and length of its search as the server keeps them
        ((TabHost) conf.rootView.findViewById(android.R.id.tabhost)).setCurrentTabByTag("2");
        // The button's text ends with the search length in minutes, as the server's row gives it.
        assertTrue(((Button) conf.robot4View.findViewById(R.id.Robot4_conf_time)).getText().toString().endsWith(", 60 мин."));
    }

    @Test
    public void theDriverTurnsOffAnOrderSourceOnTheSourcesTab() throws Exception {
        RobotConfigFragment conf = settings();
        ((TabHost) conf.rootView.findViewById(android.R.id.tabhost)).setCurrentTabByTag("4");
        // The sources tab loads its list from the server; there are two entries once the load
        // arrives.
        waitFor(() -> conf.OrderSources.size() == 2);
        ListView list = conf.ordersSourcesView.findViewById(R.id.Orders_Sources_listView);
        // Clicks the second source (position 1), which toggles it off.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        waitFor(() -> ((OrderSource) conf.OrderSources.get(1)).enabled == 0);
        // The Driver row keeps the turned-off source in a semicolon-framed list.
        assertEquals(";2;", server.find("Driver", "KEY3", KEY3).get("sources_off"));
    }

    @Test
    public void aRobotSwitchedOnTakesANewOrderNearTheDriverForHim() throws Exception {
        // robot 1 (3 km, 5 minutes ahead) on, the driver's last position near Lenina 1
        server.robot(server.online.get(KEY3), Map.of("TypeRobot_ID", "1", "is_enebled", "1"));
        // Puts the driver's last known position on the server, next to the near order's address.
        server.find("Driver", "KEY3", KEY3).putAll(Map.of("lat", "55.7500", "lon", "37.6200"));
        String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
        // Copies of orders 1001 (near) and 1003 (far), re-keyed as 1005 and 1006 and due now, so
        // the robot's 5-minute window covers both.
        Map<String, String> near = new HashMap<>(server.find("Order", "ID", "1001")), far = new HashMap<>(server.find("Order", "ID", "1003"));
        near.putAll(Map.of("ID", "1005", "TimePodachi", now));
        far.putAll(Map.of("ID", "1006", "TimePodachi", now));
        // The far order is added first, so the robot cannot be taking the nearer one just because
        // it came first.
        server.addOrder(far);
        server.addOrder(near);
        waitFor(() -> activity.driverState.findOrder("1005") != null);
        // A type id of 2 shows the order reached the driver as taken, not merely offered.
        assertEquals(2, activity.driverState.findOrder("1005").details.typeId);
        // An empty driver field means the far order was left to others.
        assertEquals("", server.find("Order", "ID", "1006").get("driver"));
    }

    @Test
    public void robot4sSearchTimeIsSetInItsDialog() throws Exception {
        RobotConfigFragment conf = settings();
        ((TabHost) conf.rootView.findViewById(android.R.id.tabhost)).setCurrentTabByTag("2");
        Button when = conf.robot4View.findViewById(R.id.Robot4_conf_time);
        when.performClick();
        activity.hourPicker.setValue(9);
        activity.minutePicker.setValue(0);
        // The length bar moves in steps of 5 minutes, so 18 gives 90 minutes; the hour and minute
        // pickers give 09:00.
        activity.robotTimeSeekBar.setProgress(18);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> when.getText().toString().endsWith(" 09:00, 90 мин."));
        // The server keeps the length in minutes as the robot's l field.
        assertEquals("90", robot(4).get("l"));
    }

    @Test
    public void robot4sTimeInAnotherFormShowsToday() throws Exception {
        // The Robot table is shared with the server's threads, so it is edited under the server's
        // lock.
        synchronized (server) {
            // Every row for robot 4 gets a full date-time instead of the time the screen itself
            // writes.
            for (Map<String, String> r : server.table("Robot")) if ("4".equals(r.get("n"))) r.put("t", "2026-12-16 08:00:00");
        }
        // the drawer's opening brings the robots as the server keeps them
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The stored preference must hold the server's full value before the settings screen reads
        // it.
        waitFor(() -> prefs.getString("Robot4_t", "").equals("2026-12-16 08:00:00"));
        RobotConfigFragment conf = settings();
        ((TabHost) conf.rootView.findViewById(android.R.id.tabhost)).setCurrentTabByTag("2");
        conf.robot4View.findViewById(R.id.Robot4_conf_time).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The dialog opens with the first day (index 0) selected, rather than failing on the
        // unfamiliar format.
        assertEquals(0, activity.dayPicker.getValue());
    }

    @Test
    public void aPointPickedOnTheMapBecomesRobot5sPoint() throws Exception {
        RobotConfigFragment conf = settings();
        ((TabHost) conf.rootView.findViewById(android.R.id.tabhost)).setCurrentTabByTag("3");
        conf.robot5View.findViewById(R.id.robot5_button_on_map).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        // The map screen is told which robot the point is for.
        assertEquals(5, map.getIntExtra("RobotID", 0));
        // The coordinates are returned as floats together with a street name, under
        // RESULT_FIRST_USER.
        shadowOf(activity).receiveResult(map, Activity.RESULT_FIRST_USER, new Intent().putExtra("lat", 55.75f).putExtra("lng", 37.62f).putExtra("Street", "Lenina"));
        waitFor(() -> "Lenina".equals(((TextView) conf.robot5View.findViewById(R.id.robot5_inf_street)).getText().toString()));
        // The float 55.75f reaches the server as the text "55.75".
        assertEquals("55.75", robot(5).get("lat"));
    }
}
