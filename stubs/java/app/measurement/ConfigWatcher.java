package app.measurement;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for measurement-base's content-provider config loader (obfuscated there): the cached
 * flag values, the listeners told when the provider's content changes, and the provider read.
 */
public final class ConfigWatcher {
    public final Object cacheLock = new Object();
    public volatile Map<String, String> cache;
    public final Object listenerLock = new Object();
    public final List<ConfigListener> listeners = new ArrayList<>();

    /** The provider's key/value rows; empty when it has none or can't be read. */
    public static Map<String, String> load(ContentResolver resolver, Uri uri) {
        Map<String, String> values = new HashMap<>();
        try (Cursor cursor = resolver.query(uri, new String[] {"key", "value"}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) values.put(cursor.getString(0), cursor.getString(1));
        } catch (SecurityException | IllegalArgumentException e) {
            values.clear();
        }
        return values;
    }
}
