package app.measurement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for measurement-base's content-provider config loader (obfuscated there): the cached
 * flag values and the listeners told when the provider's content changes.
 */
public final class ConfigWatcher {
    public final Object cacheLock = new Object();
    public volatile Map<String, String> cache;
    public final Object listenerLock = new Object();
    public final List<ConfigListener> listeners = new ArrayList<>();
}
