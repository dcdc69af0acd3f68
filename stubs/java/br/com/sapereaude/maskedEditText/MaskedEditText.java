/*
 * Stand-in for the MaskedEditText of the "edittext-mask" library (package
 * br.com.sapereaude.maskedEditText), which no served Maven repository has. Only what the app calls:
 * a phone field whose text is kept in the shape of a mask, '#' being a digit and any other
 * character written as is; an empty mask leaves the text alone.
 */
package br.com.sapereaude.maskedEditText;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class MaskedEditText extends AppCompatEditText implements TextWatcher {
    private String mask = "";
    private boolean formatting;

    public MaskedEditText(Context context) {
        super(context);
        addTextChangedListener(this);
    }

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(this);
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask == null ? "" : mask;
        if (getText() != null) afterTextChanged(getText());
    }

    /** Lays the typed digits into the mask; literals typed where the mask has them are taken over. */
    public static String format(String mask, String text) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        for (int m = 0; m < mask.length() && i < text.length(); m++) {
            char c = mask.charAt(m);
            if (c == '#') {
                while (i < text.length() && !Character.isDigit(text.charAt(i))) i++;
                if (i == text.length()) break;
                out.append(text.charAt(i++));
            } else {
                out.append(c);
                if (text.charAt(i) == c) i++;
            }
        }
        return out.toString();
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting || mask == null || mask.length() == 0) return;
        String shaped = format(mask, s.toString());
        if (shaped.equals(s.toString())) return;
        formatting = true;
        s.replace(0, s.length(), shaped);
        formatting = false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
