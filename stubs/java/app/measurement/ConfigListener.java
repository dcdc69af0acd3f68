package app.measurement;

/**
 * Stand-in for measurement-base's config-change listener (obfuscated there).
 */
public interface ConfigListener {
    void onChanged();
}
