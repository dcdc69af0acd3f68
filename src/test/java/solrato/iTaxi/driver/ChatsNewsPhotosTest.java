/*
 * Drives the signed-in app's main screen under Robolectric against a local DispatchServer and
 * checks the dispatcher chats, the news and the photo control from end to end. The OnLineDriver
 * rule owns the server and launches MainActivity. setUp blocks until the rule reports sign-in, so
 * each test starts with a live session. Tests act on views, drain the main looper, then poll the
 * server's Chat, News, File and PhotoControl tables with waitFor until the app's network work
 * shows there. The helpers read and type chat lines and count the driver's own lines of one kind.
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
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import app.taxi.CabinetFragment;
import app.taxi.MessageHistoryFragment;
import app.taxi.PhotoControlFragment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import solrato.iTaxi.R;
import stubs.server.DispatchServer;
import stubs.host.AndroidDialogs;

/** Chats with the dispatcher, news and photo control, from the main screen against the dispatch-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidDialogs.class)
public class ChatsNewsPhotosTest {
    /**
     * JUnit runs this rule around each test; server is read from it when the field is initialized,
     * so the test and the rule share one server.
     */
    @Rule public final OnLineDriver driver = new OnLineDriver();
    final DispatchServer server = driver.server;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // start returns the launched MainActivity. The chats, news and photo requests all need an
        // authorized session, hence the wait for sign-in.
        activity = driver.start();
        waitFor(driver::signedIn);
    }

    /** The text of chat line i as the list shows it. */
    static String line(RecyclerView list, int i) {
        // RecyclerView binds view holders only during layout. Measuring it and laying it out 4000
        // pixels tall gets the asked row bound; otherwise findViewHolderForAdapterPosition returns
        // null and the next line throws.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return ((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.singleMessage)).getText().toString();
    }

    /** Types a line into the chat page and sends it. */
    static void send(android.view.View page, String text) {
        ((EditText) page.findViewById(R.id.chat_editText)).setText(text);
        // The click passes the text to the app's send handler. Callers then wait for the list to
        // grow and check the server's Chat table.
        page.findViewById(R.id.send_message).performClick();
    }

    /**
     * Counts the Chat rows whose from is this driver's KEY3 and whose kind matches, such as
     * "order" or "pers". The dispatcher's rows carry another from value and are skipped, so one
     * driver line gives 1.
     */
    int lines(String kind) {
        int n = 0;
        for (Map<String, String> c : server.table("Chat")) if (KEY3.equals(c.get("from")) && kind.equals(c.get("kind"))) n++;
        return n;
    }

    @Test
    public void theOrderChatShowsTheDispatchersLineAndSendsTheDriversLine() throws Exception {
        // assignOrder returns whether the server accepted the assignment. The app learns of order
        // 1004 asynchronously, hence the wait on findOrder.
        assertTrue(server.assignOrder("1004", KEY3));
        waitFor(() -> activity.driverState.findOrder("1004") != null);
        activity.refreshStatus(); // the redraw tick: the order's timer makes it the current order
        assertEquals("1004", activity.driverState.currentOrder.details.orderId);
        // Fragment 1 is the taximeter screen tagged "Taxo". Idling the looper commits the
        // transaction so that its view and pager exist.
        activity.switchFragment(1);
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.getFragmentManager().findFragmentByTag("Taxo").getView().findViewById(R.id.viewpager);
        // Pager tab 1 is the order chat. The second idle lets the adapter create that page before
        // its view is read.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View page = ((TaxoFragment.TabsAdapter) pager.getAdapter()).fragmentArray.get(1).getView();
        RecyclerView list = page.findViewById(R.id.ChatlistView);
        // The dispatcher's line loads asynchronously, so the test polls until exactly one row is
        // listed.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("The client waits at the exit 3.", line(list, 0));
        send(page, "I am at the exit 3");
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("I am at the exit 3", line(list, 1));
        // Exactly one "order" row from the driver shows that the send reached the server once.
        assertEquals(1, lines("order"));
    }

    @Test
    public void thePersonalChatShowsTheDispatchersLineAndSendsTheDriversLine() throws Exception {
        // configure readies the drawer so that tap can find the "Chat" item by its label.
        driver.configure();
        driver.tap("Chat");
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("Chat") != null);
        CabinetFragment cabinet = (CabinetFragment) activity.getFragmentManager().findFragmentByTag("Chat");
        // Page 1 of the cabinet pager is the personal chat. pageCache holds the page fragments by
        // index and is read only after the idle creates them.
        cabinet.viewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View page = cabinet.pagerAdapter.pageCache.get(1).getView();
        RecyclerView list = page.findViewById(R.id.ChatlistView);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Please check your documents.", line(list, 0));
        send(page, "All in order");
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("All in order", line(list, 1));
        // The personal chat stores the driver's line with kind "pers", apart from the order chat's
        // lines.
        assertEquals(1, lines("pers"));
    }

    @Test
    public void theNewsAreListedAndAReadOneIsConfirmedToTheServer() throws Exception {
        driver.configure();
        driver.tap("Messages and profile");
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("MessageHistoryLog") != null);
        // The second news item is added only once the history screen exists. The list later holds
        // it together with the news already in the server data, two rows.
        server.addNews("Road works", "Mira street is closed");
        // The news popup is the dialog holding new_txt. Polling for it waits until the app has
        // fetched the unread news.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.new_txt) != null);
        MessageHistoryFragment history = (MessageHistoryFragment) activity.getFragmentManager().findFragmentByTag("MessageHistoryLog");
        ListView rows = history.pagerAdapter.pageCache.get(0).getView().findViewById(R.id.news_listView);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Mira street is closed",
                ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.text_message)).getText().toString());
        // the first unread news opens; the driver confirms it
        AlertDialog news = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The demo dispatch server is on line.", ((TextView) news.findViewById(R.id.new_txt)).getText().toString());
        // The positive button confirms the shown news. The server then appends the driver's KEY3
        // and a semicolon to the read field of news 1, while news 2 still has no read field.
        news.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.find("News", "ID", "1").getOrDefault("read", "").equals(KEY3 + ";"));
        assertEquals(null, server.find("News", "ID", "2").get("read"));
        // the confirmed news is read on the phone too: the next unread one opens now
        activity.showPendingMessageDialog();
        assertEquals("Mira street is closed", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.new_txt)).getText().toString());
    }

    @Test
    public void thePhotosTheServerAsksForAreTakenAndUploaded() throws Exception {
        // the app authorizes again now that the screen is bound: it keeps the upload port
        activity.sendReconnect();
        // PortSendFile is stored during authorization. Waiting until it equals the server's HTTP
        // port makes the later uploads go to this server.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(activity).getString("PortSendFile", "").equals("" + server.httpPort()));
        // Granting the camera and storage permissions up front lets the capture flow run without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // askPhotos returns whether the server queued a photo request for this driver. The app
        // answers it by opening the screen tagged "FotoControl".
        assertTrue(server.askPhotos(KEY3));
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("FotoControl") != null);
        PhotoControlFragment screen = (PhotoControlFragment) activity.getFragmentManager().findFragmentByTag("FotoControl");
        ListView rows = screen.getView().findViewById(R.id.listView_foto_control);
        // The request asks for two photos, one row each, and the loop below takes both.
        assertEquals(2, rows.getAdapter().getCount());
        ShadowActivity device = shadowOf(activity);
        for (int i = 0; i < 2; i++) {
            // Clicking a row opens a chooser. Item 0 of the chooser starts the camera through
            // startActivityForResult, which the shadow records.
            rows.performItemClick(null, i, 0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            Intent camera = device.getNextStartedActivityForResult().intent;
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            // the camera writes its picture where the app asked
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg",
                    new File(PreferenceManager.getDefaultSharedPreferences(activity).getString("FotoURL", "")));
            // By this point a real 64x48 JPEG sits at the FotoURL path the app stored. RESULT_OK
            // is delivered as the camera would, so the app finds a readable picture.
            device.receiveResult(camera, Activity.RESULT_OK, new Intent());
        }
        // LeftButton uploads the taken photos, and the server adds one File row per picture.
        screen.getView().findViewById(R.id.LeftButton).performClick();
        waitFor(() -> server.table("File").size() == 2);
        for (Map<String, String> f : server.table("File")) {
            assertEquals("photo_control", f.get("Command"));
            // Each upload carries the photo_control command and the UUID of the server's one photo
            // request, which ties both files to it.
            assertEquals(server.table("PhotoControl").get(0).get("UUID"), f.get("UUID"));
        }
    }
}
