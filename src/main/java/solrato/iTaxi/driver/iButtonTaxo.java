package solrato.iTaxi.driver;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Tariff button of the taximeter screen: the tariff name over the tariff note, two lines.
 */
public class iButtonTaxo extends Button {

    public iButtonTaxo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextButton(String text) {
        setText(text);
    }
}
