package app.measurement;

/**
 * Stand-in for the measurement library's flag definition (obfuscated in
 * play-services-measurement): a flag name and the value used when no override is set.
 */
public final class MeasurementFlag<V> {
    public final String name;
    public final V defaultValue;

    public MeasurementFlag(String name, V defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public V getDefault() {
        return defaultValue;
    }

    /** A parsed override, or the default when there is none. */
    public V wrap(V value) {
        return value != null ? value : defaultValue;
    }
}
