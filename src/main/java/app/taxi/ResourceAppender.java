/*
 * Looks up a string resource by id and appends it to a builder, followed by the given trailing
 * text.
 */
package app.taxi;

import android.content.Context;

public final class ResourceAppender {
    public static void appendResourceString(Context ctxt, int resId, StringBuilder sb, String trailing) {
        String text = ctxt.getResources().getString(resId);
        sb.append(text);
        sb.append(trailing);
    }
}
