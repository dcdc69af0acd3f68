package solrato.iTaxi.driver;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text line of the zone and street lists; the adapters resize it with setTextSize.
 */
public class ExTextView extends TextView {

    public ExTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
