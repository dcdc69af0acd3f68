/*
 * Appends a double from the form's intent extras and a suffix, returning the builder's text.
 */
package app.taxi;

import solrato.iTaxi.driver.TCalcForm;

public final class ExtrasFormatter {
    public static String appendExtraDouble(TCalcForm form, final String key, final StringBuilder sb, final String formatChar) {
        final double x = form.getIntent().getExtras().getDouble(key);
        sb.append(x).append(formatChar);
        return sb.toString();
    }
}
