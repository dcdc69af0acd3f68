/*
 * Covers the news history, the profile's phone, payment and photo views, the settings language and
 * theme, and the order-details route map, each against a signed-in MainActivity from the
 * OnLineDriver rule. tab configures the app, opens the Messages and profile card through the
 * drawer when it is not shown, and returns the view of the resumed fragment for a tab index.
 * tearDown resets MainActivity.DEFAULT_FLAG to false and restores the locale captured when the
 * test object was built, process-wide state that outlives a single test.
 */
package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solrato.iTaxi.driver.OnLineDriver.waitFor;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;
import app.taxi.DriverInfoFragment;
import app.taxi.NewsListFragment;
import java.util.Arrays;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import solrato.iTaxi.R;
import stubs.host.AndroidDialogs;
import stubs.server.DispatchServer;

/** The remaining screens: message history, profile phones/payments/photo, settings language, the route map. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidDialogs.class)
public class RemainingScreensTest {
    @Rule public final OnLineDriver driver = new OnLineDriver();
    final DispatchServer server = driver.server;
    MainActivity activity;
    /**
     * Captured when the test object is built, before any test sets another default.
     */
    Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        activity = driver.start();
        waitFor(driver::signedIn);
    }

    @After
    public void tearDown() throws Exception {
        MainActivity.DEFAULT_FLAG = false;
        Locale.setDefault(locale);
    }

    /** The views of a tab of the driver's card (the drawer's Messages and profile, MessageHistoryFragment, unless it shows). */
    View tab(int page, Class<?> screen) throws Exception {
        // Configures on every call, before the drawer is used.
        driver.configure();
        if (activity.findViewById(R.id.history_viewpager) == null) driver.tap("Messages and profile");
        waitFor(() -> activity.findViewById(R.id.history_viewpager) != null);
        ((ViewPager) activity.findViewById(R.id.history_viewpager)).setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idle();
        View shown = null;
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) if (screen.isInstance(f) && f.isResumed()) shown = f.getView();
        return shown;
    }

    @Test
    public void aNewsOfTheHistoryOpensInFull() throws Exception {
        View page = tab(0, NewsListFragment.class);
        server.addNews("Road works", "Mira street is closed");
        ListView rows = page.findViewById(R.id.news_listView);
        // The list holds the existing item plus the added one; position 1 is the added news, whose
        // click shows an alert with its full text.
        waitFor(() -> rows.getAdapter().getCount() == 2);
        rows.performItemClick(null, 1, 0);
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Mira street is closed", ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theProfileShowsThePhonesThePaymentsAndTheServersPhoto() throws Exception {
        // opening the menu asks for the driver's info; its photo mark makes the app fetch the photo
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opens the drawer without animation; a non-empty PhotoDriver preference is taken as the
        // sign that the photo was fetched.
        drawer.openDrawer(Gravity.LEFT, false);
        waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(activity).getString("PhotoDriver", "").isEmpty());
        tab(3, DriverInfoFragment.class);
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(activity).getString("get_main_pers_info", "").contains("royalties"));
        // Switching to tab 0 and back to 3 rebuilds the profile tab from the saved reply.
        tab(0, NewsListFragment.class);
        View page = tab(3, DriverInfoFragment.class);
        ListView phones = page.findViewById(R.id.phones_listView), payments = page.findViewById(R.id.royalties_ListView);
        // getView with a null convertView builds the first row directly, with no layout needed.
        assertEquals("+70000000100", ((TextView) phones.getAdapter().getView(0, null, phones).findViewById(R.id.phone)).getText().toString());
        assertEquals("10% of each order", ((TextView) payments.getAdapter().getView(0, null, payments).findViewById(R.id.text_comment)).getText().toString());
        BitmapDrawable photo = (BitmapDrawable) ((ImageView) page.findViewById(R.id.foto_driver)).getDrawable();
        // The bitmap's 96 by 120 size shows the server's photo was decoded into the view.
        assertEquals(96, photo.getBitmap().getWidth());
        assertEquals(120, photo.getBitmap().getHeight());
    }

    @Test
    public void theSettingsLanguageRestartsTheMainScreenInItAndASettingIsReadBack() throws Exception {
        driver.configure();
        driver.tap("Settings");
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // Settings are started for result with request code 3.
        assertEquals(3, settings.requestCode);
        TConfigClass config = Robolectric.buildActivity(TConfigClass.class, settings.intent).setup().get();
        ((ListPreference) config.findPreference("lang")).setValue("en");
        // another setting: silent list refreshes off, read back where the order list's sounds read it
        ((android.preference.CheckBoxPreference) config.findPreference("SilentRefresh")).setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        // Unchecking SilentRefresh reads back as 0 in carStore.silentRefresh once the main looper
        // has run.
        assertEquals(0, activity.carStore.silentRefresh);
        // Even a cancelled result finishes the activity and starts MainActivity again.
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        Intent again = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        // a screen opened now shows in the chosen language
        TConfigClass next = Robolectric.buildActivity(TConfigClass.class).setup().get();
        // An activity created after the change resolves its resources in the chosen language.
        assertEquals("en", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void withEachThemeTheSettingsAndTheMainScreenOpen() throws Exception {
        for (String theme : new String[] {"Тёмная", "Светлая"}) {
            // handleMenuItem(5) starts the settings for result, as the drawer's Settings does.
            activity.handleMenuItem(5);
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            TConfigClass config = Robolectric.buildActivity(TConfigClass.class, settings.intent).setup().get();
            ListPreference themes = (ListPreference) config.findPreference("UseInthernalTheme");
            // Picks the entry value by the entry's visible name, so the test does not depend on
            // the value strings.
            themes.setValue(themes.getEntryValues()[Arrays.asList(themes.getEntries()).indexOf(theme)].toString());
            shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);
            Intent again = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
            // the settings screen opened again in the theme shows its menu in the framework's action bar
            TConfigClass next = Robolectric.buildActivity(TConfigClass.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(next.getActionBar().isShowing());
            assertTrue((next.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
            // the main screen restarted in the theme shows its toolbar
            driver.main.worker.interrupt();
            driver.controller.pause().stop().destroy();
            driver.controller = Robolectric.buildActivity(MainActivity.class, again).setup();
            activity = driver.main = driver.controller.get();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.getSupportActionBar().isShowing());
            // and in the theme picked by its name in the list: light only for the light one
            TypedValue light = new TypedValue();
            activity.getTheme().resolveAttribute(android.R.attr.isLightTheme, light, true);
            // The theme name is the assertion message; only the entry named Светлая must resolve
            // isLightTheme as true.
            assertEquals(theme, theme.equals("Светлая"), light.data != 0);
        }
    }

    @Test
    public void theOrderDetailsShowTheRouteMapFromTheServerHost() throws Exception {
        // The route is a string of lat,lng points separated by |, beginning with an empty segment.
        Intent details = new Intent(activity, FormDetailOrderInfo.class).putExtra("numzakaz", "1207").putExtra("teo", "")
                .putExtra("route", "|55.75,37.61|55.76,37.62|55.77,37.60");
        FormDetailOrderInfo screen = Robolectric.buildActivity(FormDetailOrderInfo.class, details).setup().get();
        ImageView map = screen.findViewById(R.id.route_map);
        // The map is loaded asynchronously, so the test waits until the view holds a bitmap.
        waitFor(() -> map.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) map.getDrawable()).getBitmap() != null);
        assertEquals(640, ((BitmapDrawable) map.getDrawable()).getBitmap().getWidth());
        // The bitmap is 640 wide and its height keeps the view's aspect ratio in integer
        // arithmetic: a 320 by 240 view would give 240 * 640 / 320 = 480.
        assertEquals(map.getHeight() * 640 / map.getWidth(), ((BitmapDrawable) map.getDrawable()).getBitmap().getHeight());
    }
}
