/*
 * Shows the licence text from resources as HTML in a padded TextView inside a ScrollView, so long
 * text scrolls.
 */
package solrato.iTaxi.driver;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.ScrollView;
import android.widget.TextView;

import solrato.iTaxi.R;

/** The licence agreement text, opened from the registration and restore steps. */
public class AnketLicence extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.licence_title);
        TextView text = new TextView(this);
        // 16 density-independent pixels in screen pixels, e.g. density 2.0 gives 32 px of padding
        // on each side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        text.setText(Html.fromHtml(getString(R.string.licence_text)));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
