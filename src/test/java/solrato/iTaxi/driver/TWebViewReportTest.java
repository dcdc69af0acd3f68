/*
 * Checks that the web-view form loads the report URL it is given into its web view when HTML text
 * is passed as well. The URL, not the HTML, must be the last page loaded.
 */
package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import solrato.iTaxi.R;

/** TWebView_form as TaxoFragment's centre button (state 3000) opens it: the report URL is loaded, the HTML is not shown. */
@RunWith(RobolectricTestRunner.class)
public class TWebViewReportTest {
    @Test
    public void theReportPageOfTheOrderIsLoaded() {
        // External storage is reported as mounted before the form starts, as in the form's HTML
        // test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The query values only need to come back unchanged, since the assertion compares the
        // whole string.
        String url = "http://127.0.0.1:6532/?Command=200&Order_ID=1004&IDDevice=AB12";
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TWebView_form.class)
                .putExtra("URLOpen", url).putExtra("ParamInfo", "").putExtra("HTML_TXT", "<p>note</p>");
        TWebView_form form = Robolectric.buildActivity(TWebView_form.class, i).setup().get();
        WebView page = form.findViewById(R.id.WebView_Table);
        // Only the last loaded URL is checked, so any earlier load of the HTML would go unnoticed
        // here.
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
    }
}
