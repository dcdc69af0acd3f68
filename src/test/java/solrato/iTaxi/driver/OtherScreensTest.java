/*
 * Opens the chat, archive and profile screens through the drawer of a signed-in, configured
 * MainActivity and checks them against the server's tables and stored replies. open taps a drawer
 * item when needed, waits for its pager, selects the tab and returns the view of the resumed
 * fragment of the requested class. Replies arrive asynchronously, so each test waits on adapter
 * counts or saved preferences before asserting.
 */
package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static solrato.iTaxi.driver.OnLineDriver.waitFor;
import static solrato.iTaxi.driver.OnLineDriver.KEY3;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import app.taxi.ArchiveOrdersFragment;
import app.taxi.ChatAllFragment;
import app.taxi.DriverInfoFragment;
import app.taxi.NewsListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import java.util.Map;
import solrato.iTaxi.R;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.server.DispatchServer;

/** The driver's other screens, opened as MainActivity opens them, against the dispatch-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    @Rule public final OnLineDriver driver = new OnLineDriver();
    final DispatchServer server = driver.server;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = driver.start();
        driver.configure();
    }

    /** The views of the screen a drawer's item opens (unless it shows already); page = the pager's tab. */
    View open(String item, int page, Class<?> screen) throws Exception {
        // Chat's pager has the id viewpager; every other item here uses history_viewpager.
        int id = item.equals("Chat") ? R.id.viewpager : R.id.history_viewpager;
        // Items with a history_viewpager are tapped only when it is missing, so asking for another
        // tab of the card already shown just switches the page.
        if (id == R.id.viewpager || activity.findViewById(id) == null) driver.tap(item); // the main screen has a viewpager too
        waitFor(() -> activity.findViewById(id) != null);
        ViewPager pager = activity.findViewById(id);
        pager.setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idle();
        View shown = null;
        // If several resumed fragments match, the last one wins; if none is resumed the result is
        // null.
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) if (screen.isInstance(f) && f.isResumed()) shown = f.getView();
        return shown;
    }

    /**
     * Counts the server's Chat rows sent by the given sender.
     */
    int lines(String from) {
        int n = 0;
        for (Map<String, String> c : server.table("Chat")) if (from.equals(c.get("from"))) n++;
        return n;
    }

    @Test
    public void theChatWithAllDriversShowsTheLinesAndSendsOnlyAText() throws Exception {
        View page = open("Chat", 0, ChatAllFragment.class);
        // The chat starts with the single line the server already holds.
        waitFor(() -> ((RecyclerView) page.findViewById(R.id.ChatlistView)).getAdapter().getItemCount() == 1);
        // The first send has an empty field and must add nothing; only the later send with text
        // reaches the server, so exactly one Chat row comes from the key.
        page.findViewById(R.id.send_message).performClick();
        ((EditText) page.findViewById(R.id.chat_editText)).setText("On my way");
        page.findViewById(R.id.send_message).performClick();
        waitFor(() -> ((RecyclerView) page.findViewById(R.id.ChatlistView)).getAdapter().getItemCount() == 2);
        assertEquals(1, lines(KEY3));
    }

    @Test
    public void theArchiveFiltersByPeriodAndOpensAnOrder() throws Exception {
        View page = open("Messages and profile", 2, ArchiveOrdersFragment.class);
        RecyclerView list = page.findViewById(R.id.archive_orders_listView);
        // Waits until the archive request has been stored; the default period shows no orders.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(activity).getString("last_archive_orders_n2", "").contains("command"));
        assertEquals(0, list.getAdapter().getItemCount());
        Spinner period = page.findViewById(R.id.archive_orders_spinner);
        // Calls the listener directly, as a selection of position 1, the period that includes the
        // one archived order.
        period.getOnItemSelectedListener().onItemSelected(period, null, 1, 0);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        list.measure(0, 0);
        // Layout is needed before the first row's view holder can be fetched and clicked.
        list.layout(0, 0, 320, 400);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The click's intent is only recorded, so the details screen is built from that same
        // intent to check what it carries.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(FormDetailOrderInfo.class.getName(), details.getComponent().getClassName());
        // the details show the car's make and model each in its own field
        FormDetailOrderInfo screen = Robolectric.buildActivity(FormDetailOrderInfo.class, details).setup().get();
        assertEquals("Skoda", ((TextView) screen.findViewById(R.id.marka)).getText().toString());
        assertEquals("Octavia", ((TextView) screen.findViewById(R.id.model)).getText().toString());
    }

    @Test
    public void theProfileShowsTheDriverAndTheCar() throws Exception {
        open("Messages and profile", 3, DriverInfoFragment.class);
        // Waits until the saved profile reply includes the car model.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(activity).getString("get_main_pers_info", "").contains("Octavia"));
        // the tab shows the reply stored when it is made: away and back, it shows the server's answer
        open("Messages and profile", 0, NewsListFragment.class);
        View page = open("Messages and profile", 3, DriverInfoFragment.class);
        assertEquals("Ivanov Ivan", ((TextView) page.findViewById(R.id.pers_info1)).getText().toString());
        assertEquals("Octavia", ((TextView) page.findViewById(R.id.trans_info2)).getText().toString());
    }
}
