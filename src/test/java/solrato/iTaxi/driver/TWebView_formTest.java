/*
 * Checks that the web-view form, started with HTML text and no URL, writes that text to
 * Table/tmp.html under the app's files directory and points its web view at that file. The file's
 * bytes are read back as UTF-8 and must equal the extra exactly.
 */
package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import solrato.iTaxi.R;

@RunWith(RobolectricTestRunner.class)
public class TWebView_formTest {
    @Test
    public void reportHtmlIsSavedAndShown() throws Exception {
        // External storage is reported as mounted before the form starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TWebView_form.class)
                .putExtra("ParamInfo", "")
                .putExtra("HTML_TXT", "<table><tr><td>Shift</td><td>12 orders</td></tr></table>");
        TWebView_form form = Robolectric.buildActivity(TWebView_form.class, i).setup().get();

        File page = new File(form.getFilesDir(), "Table/tmp.html");
        assertEquals("<table><tr><td>Shift</td><td>12 orders</td></tr></table>",
                new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
        assertEquals("file://" + page.getPath(),
                Shadows.shadowOf((WebView) form.findViewById(R.id.WebView_Table)).getLastLoadedUrl());
    }
}
