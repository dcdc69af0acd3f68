/*
 * Writes an EventParcel into an Android Parcel and reads it back through CREATOR, checking name,
 * origin and timestamp, and that params hold exactly one key with its string value.
 */
package app.measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventParcelCreatorTest {
    @Test
    public void eventSentToTheServiceIsReadBackWithItsParams() {
        Bundle params = new Bundle();
        params.putString("_sn", "Orders");
        Parcel parcel = Parcel.obtain();
        new EventParcel("_e", new EventParams(params), "auto", 1234L).writeToParcel(parcel, 0);
        // Reading has to start from offset 0; without the rewind, createFromParcel would start at
        // the end of the written data.
        parcel.setDataPosition(0);

        EventParcel event = (EventParcel) EventParcel.CREATOR.createFromParcel(parcel);
        assertEquals("_e", event.name);
        assertEquals("auto", event.origin);
        assertEquals(1234L, event.timestamp);
        // One next() followed by hasNext() returning false proves that params hold exactly one
        // key.
        KeyIterator keys = new KeyIterator(event.params);
        assertEquals("_sn", keys.next());
        assertFalse(keys.hasNext());
        assertEquals("Orders", event.params.values.getString("_sn"));
    }
}
