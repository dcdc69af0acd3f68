/*
 * Opens a web page in a WebView on the table_client_info layout, with JavaScript, saved form data,
 * zoom controls and a wide viewport enabled. Before loading, it requires mounted external storage
 * and creates the Company/iTaxi/Table directory there if missing. It also reads the ParamInfo
 * extra from the launching intent.
 */
package solrato.iTaxi.driver;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.taxi.LocaleContextWrapper;

import java.io.File;

import solrato.iTaxi.R;

public class FormLogin_iCloud_work extends Activity {

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(newBase));
    }


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The theme setting is stored as a string and must parse as an integer, or onCreate throws
        // NumberFormatException.
        int Device_Theme = Integer.parseInt( prefs.getString("UseInthernalTheme", "1"));


        setContentView(R.layout.table_client_info);


        WebView wvTable = findViewById(R.id.WebView_Table);

        // проверяем доступность SD
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // Without mounted external storage the method stops here, so the WebView stays blank
            // and no page is requested.
            return;
        }

        // получаем путь к SD
        File sdPath = Environment.getExternalStorageDirectory();

        // добавляем свой каталог к пути
        sdPath = new File(sdPath, "/Company/iTaxi/Table/");

        // создаем каталог
        if(!sdPath.exists())
        {
            // mkdirs also creates any missing parent folders along the path.
            sdPath.mkdirs();
        }


        // The launching intent must carry extras with a ParamInfo string, because the lines below
        // dereference both.
        String content_html =   getIntent().getExtras().getString("ParamInfo");
        getIntent().getExtras().getString("HTML_TXT");
        getIntent().getExtras().getString("URLOpen", "");

        content_html.equals("");

        // JavaScript is switched on before loadUrl so scripts run from the first load.
        wvTable.getSettings().setJavaScriptEnabled(true);

        WebViewClient w = new WebViewClient() {
            @Override public void onPageFinished(WebView wb, String pageURL) {
            }
        };
        wvTable.setWebViewClient(w);
        wvTable.loadUrl("https://taxi-service.example");

        wvTable.getSettings().setJavaScriptEnabled(true);
        wvTable.getSettings().setSaveFormData(true);
        wvTable.getSettings().setBuiltInZoomControls(true);
        wvTable.getSettings().setUseWideViewPort(true);
        wvTable.setInitialScale(1);
    }
}
