package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TabHost;

import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;

import solrato.iTaxi.R;

@RunWith(RobolectricTestRunner.class)
public class TFligthScheduleTest {
    @Test
    public void cachedScheduleShowsOneTabPerAirport() {
        String flight = "{\"City\":\"Сочи\",\"FligthNumber\":\"SU1120\",\"Time\":\"10:40\",\"Comment\":\"\",\"Date\":\"\"}";
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("JSONAir",
                "{\"Result\":\"Done\",\"ErrTXT\":\"\",\"airoport\":["
                + "{\"Name\":\"SVO\",\"direction_in\":[" + flight + "," + flight + "],\"direction_out\":[]},"
                + "{\"Name\":\"DME\",\"direction_in\":[],\"direction_out\":[" + flight + "]}]}").commit();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SolratoService.class),
                new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        TFligthSchedule activity = Robolectric.buildActivity(TFligthSchedule.class).setup().get();

        ShadowTabHost tabs = shadowOf((TabHost) activity.findViewById(android.R.id.tabhost));
        assertEquals("DME", shadowOf(tabs.getSpecByTag("1")).getIndicatorLabel());
        ListView arrivals = shadowOf(tabs.getSpecByTag("0")).getContentView().findViewById(R.id.arrivals_list);
        assertEquals(2, arrivals.getAdapter().getCount());
    }
}
