/*
 * Checks ConfigFetchTask for three flag indexes against a config whose override lookup answers
 * "42" only for this app's long flag and "x" for any other name. Index 0 yields the Long 42;
 * indexes 4 and 5, whose override "x" does not parse, yield the Integer -2 and the Double -3.0.
 */
package app.measurement;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigFetchTaskTest {
    @Test
    public void testFlagsComeFromTheAppsOverridesElseTheirDefaults() {
        AppMetadata app = new AppMetadata(RuntimeEnvironment.getApplication());
        AppConfig config = new AppConfig(app, (appId, name) ->
                appId.equals(app.packageName) && name.equals("measurement.test.long_flag") ? "42" : "x");
        ClientIdHolder frontend = new ClientIdHolder(config, null);

        AtomicReference<Object> result = new AtomicReference<>();
        // The third argument selects the flag, and with it the boxed type written into result.
        new ConfigFetchTask(frontend, result, 0).run();
        assertEquals(42L, result.get());
        new ConfigFetchTask(frontend, result, 4).run();
        assertEquals(-2, result.get());
        new ConfigFetchTask(frontend, result, 5).run();
        assertEquals(-3.0, result.get());
    }
}
