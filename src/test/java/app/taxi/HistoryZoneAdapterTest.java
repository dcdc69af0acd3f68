/*
 * Checks that HistoryZoneAdapter.getView renders one HistoryEntry, joining timeFrom and timeTo
 * with " - " and showing the length, who and zone name in separate views.
 */
package app.taxi;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import solrato.iTaxi.R;

@RunWith(RobolectricTestRunner.class)
public class HistoryZoneAdapterTest {
    @Test
    public void rowShowsTheStayInTheZone() {
        HistoryEntry e = new HistoryEntry();
        e.timeFrom = "10:00";
        e.timeTo = "10:15";
        e.timeLength = "15 min";
        e.who = "dispatcher";
        e.zoneName = "Airport";
        ArrayList<HistoryEntry> list = new ArrayList<HistoryEntry>();
        list.add(e);

        // The convertView and parent are both null, so the row is inflated fresh with no parent.
        View row = new HistoryZoneAdapter(RuntimeEnvironment.getApplication(), list).getView(0, null, null);
        // For example, "10:00" and "10:15" are joined into "10:00 - 10:15".
        assertEquals("10:00 - 10:15", ((TextView) row.findViewById(R.id.time_zones)).getText().toString());
        assertEquals("15 min", ((TextView) row.findViewById(R.id.time_len)).getText().toString());
        assertEquals("dispatcher", ((TextView) row.findViewById(R.id.who)).getText().toString());
        assertEquals("Airport", ((TextView) row.findViewById(R.id.name)).getText().toString());
    }
}
