package app.measurement;

import android.content.Context;
import android.net.Uri;

/**
 * Stand-in for measurement-base's content-provider flag (obfuscated there): the provider a flag
 * is read from, and the context all flags read through.
 */
public final class ConfigFlag {
    public static Context context;
    public final Uri uri;

    public ConfigFlag(Uri uri) {
        this.uri = uri;
    }
}
