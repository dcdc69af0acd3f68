package solrato.iTaxi.driver;

import android.content.Context;
import android.util.AttributeSet;

import br.com.sapereaude.maskedEditText.MaskedEditText;

/**
 * The questionnaire's text field (layout anket_text, AnketAdapter): a MaskedEditText, where the
 * row's mask may be empty for free text.
 */
public class mEditText extends MaskedEditText {
    public mEditText(Context context) {
        super(context);
    }

    public mEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
