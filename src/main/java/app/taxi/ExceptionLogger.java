/*
 * Appends an exception's message to a builder, then logs the builder's full text under a tag.
 */
package app.taxi;

import android.util.Log;

public final class ExceptionLogger {
    public static void appendAndLog(Exception e, StringBuilder sb, String debugTag) {
        sb.append(e.getMessage());
        Log.d(debugTag, sb.toString());
    }
}
