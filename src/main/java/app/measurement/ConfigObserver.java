/*
 * Clears the watcher's cached value under its cache lock when the observed content changes, then
 * calls onChanged on each registered ConfigListener under the listener lock. Because the cache is
 * cleared first, a listener that reads it again gets a fresh value.
 */
package app.measurement;

import android.database.ContentObserver;

import java.util.Iterator;

public final class ConfigObserver extends ContentObserver {
    public final ConfigWatcher manager;

    @Override
    public final void onChange(boolean selfChange) {
        ConfigWatcher watcher = this.manager;
        synchronized (watcher.cacheLock) {
            watcher.cache = null;
        }

        watcher = this.manager;
        synchronized (watcher.listenerLock) {
            Iterator iterator = watcher.listeners.iterator();

            for (; iterator.hasNext(); ) {
                ((ConfigListener) iterator.next()).onChanged();
            }

        }
    }

    public ConfigObserver(ConfigWatcher watcher) {
        super(null);
        this.manager = watcher;
    }
}
