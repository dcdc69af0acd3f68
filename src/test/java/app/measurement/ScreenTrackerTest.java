/*
 * Checks how ScreenTracker.putScreenParams fills a Bundle with a screen's name under "_sn", class
 * under "_sc" and id under "_si". It covers when values already in the bundle are kept, and shows
 * that null data with replace set leaves the bundle empty.
 */
package app.measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTrackerTest {
    @Test
    public void screenViewParamsNameClassAndIdOfTheScreen() {
        Bundle params = new Bundle();
        // getSimpleClassName drops the package and gives "MainActivity"; the null screen name adds
        // no "_sn" key.
        ScreenTracker.putScreenParams(new ScreenEventData(null, ScreenTracker.getSimpleClassName("solrato.iTaxi.driver.MainActivity"), 7L), params, false);
        assertFalse(params.containsKey("_sn"));
        assertEquals("MainActivity", params.getString("_sc"));
        assertEquals(7L, params.getLong("_si"));

        // A bundle that already names its screen keeps it unless told to replace it.
        ScreenTracker.putScreenParams(new ScreenEventData("Orders", "OrdersFragment", 8L), params, false);
        // With replace false, the "_sc" already present is kept even though the new data names
        // another class.
        assertEquals("MainActivity", params.getString("_sc"));
        ScreenTracker.putScreenParams(new ScreenEventData("Orders", "OrdersFragment", 8L), params, true);
        // With replace true, all three keys take the new data's values.
        assertEquals("Orders", params.getString("_sn"));
        assertEquals(8L, params.getLong("_si"));

        ScreenTracker.putScreenParams(null, params, true);
        // Null data with replace true removes the screen keys, and these were the bundle's only
        // entries.
        assertEquals(0, params.size());
    }
}
