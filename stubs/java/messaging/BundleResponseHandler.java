package messaging;

import android.os.Bundle;

import java.io.IOException;

/**
 * Stand-in for firebase-iid's RPC reply handler (obfuscated in firebase-iid): turns a reply Bundle
 * into the caller's result.
 */
public interface BundleResponseHandler {
    Object parseResponse(Bundle reply) throws IOException;
}
