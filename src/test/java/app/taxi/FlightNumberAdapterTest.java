/*
 * Checks that FlightNumberAdapter.getView inflates a row for one AddressHolder and places line1
 * through line4 in the city, number, time and comment views, in that order.
 */
package app.taxi;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import solrato.iTaxi.R;

@RunWith(RobolectricTestRunner.class)
public class FlightNumberAdapterTest {
    @Test
    public void flightRowShowsCityNumberTimeAndComment() {
        AddressHolder f = new AddressHolder();
        f.line1 = "Baku";
        f.line2 = "J2 8021";
        f.line3 = "14:35";
        f.line4 = "Landed";
        ArrayList<AddressHolder> flights = new ArrayList<AddressHolder>();
        flights.add(f);

        // A null convertView forces a fresh inflation, and a FrameLayout serves as the parent.
        View row = new FlightNumberAdapter(RuntimeEnvironment.getApplication(), flights)
                .getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        // Each lineN field has its own view, so swapping two fields in the adapter makes one of
        // these asserts fail.
        assertEquals("Baku", ((TextView) row.findViewById(R.id.FligthCity)).getText().toString());
        assertEquals("J2 8021", ((TextView) row.findViewById(R.id.FligthNumber)).getText().toString());
        assertEquals("14:35", ((TextView) row.findViewById(R.id.TimeFligth)).getText().toString());
        assertEquals("Landed", ((TextView) row.findViewById(R.id.FligthComment)).getText().toString());
    }
}
