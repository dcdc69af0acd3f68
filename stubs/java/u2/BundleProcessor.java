package u2;

import android.os.Bundle;

import java.io.IOException;

/**
 * Stand-in for firebase-iid's Rpc holder (obfuscated in firebase-iid): the client that sends a
 * request Bundle to Google Play services and returns its response Bundle.
 */
public final class BundleProcessor {
    public interface Client {
        Bundle request(Bundle args) throws IOException;
    }

    public final Client client;

    public BundleProcessor(Client client) {
        this.client = client;
    }
}
