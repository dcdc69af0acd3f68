/*
 * Appends an SQLite exception's message to the caller's builder, changing it, and logs the result
 * under the tag.
 */
package app.taxi;

import android.database.sqlite.SQLiteException;
import android.util.Log;

public final class DbLogger {
    public static void logError(SQLiteException e, StringBuilder sb, String tag) {
        sb.append(e.getMessage());
        Log.e(tag, sb.toString());
    }
}
