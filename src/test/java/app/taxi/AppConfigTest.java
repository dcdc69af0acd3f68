/*
 * Checks AppConfig.escapeForFormat in both protocol formats, and that saveKey3 writes the key.
 * Because AppConfig.format is static, restoreFormat sets it back to "xml" after each test.
 */
package app.taxi;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    @After
    public void restoreFormat() {
        AppConfig.format = "xml";
    }

    @Test
    public void escapesTextForTheProtocolFormat() {
        AppConfig.format = "xml";
        // In XML, <, & and " become entities.
        assertEquals("a&lt;b &amp;&quot;c&quot;", AppConfig.escapeForFormat("a<b &\"c\""));
        AppConfig.format = "json";
        // In JSON, quotes get a backslash and a carriage return is written as the two escapes
        // \r\n.
        assertEquals("say \\\"hi\\\"\\r\\n", AppConfig.escapeForFormat("say \"hi\"\r"));
    }

    @Test
    public void savesTheActivationKey() {
        Context ctx = RuntimeEnvironment.getApplication();
        AppConfig.saveKey3("K3", ctx);
        // The key is stored under "KEY3" in the "iTaxi" preferences.
        assertEquals("K3", ctx.getSharedPreferences("iTaxi", Context.MODE_PRIVATE).getString("KEY3", ""));
    }
}
