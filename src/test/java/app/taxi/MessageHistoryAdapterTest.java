/*
 * Checks the row that MessageHistoryAdapter builds for a StatusInfo: the timestamp formatted in
 * the default time zone as day.month hour:minute, and the title with its HTML tags rendered away.
 */
package app.taxi;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import solrato.iTaxi.R;

@RunWith(RobolectricTestRunner.class)
public class MessageHistoryAdapterTest {
    /**
     * Captured when the test instance is built, so that restoreZone can reset the process-wide
     * default after each test changes it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void newsRowShowsShortTimeAndRenderedText() {
        // Fixing the zone to UTC makes the expected time text independent of the machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        StatusInfo news = new StatusInfo();
        news.timestamp = 1772719620000L; // 2026-03-05 14:07 UTC
        news.title = "<b>Airport</b> queue is open";
        ArrayList<Object> items = new ArrayList<Object>();
        items.add(news);

        View row = new MessageHistoryAdapter(RuntimeEnvironment.getApplication(), items).getView(0, null, null);
        assertEquals("05.03 14:07", ((TextView) row.findViewById(R.id.time_message)).getText().toString());
        // Rendering drops the bold tags, leaving only the plain words.
        assertEquals("Airport queue is open", ((TextView) row.findViewById(R.id.text_message)).getText().toString());
    }
}
