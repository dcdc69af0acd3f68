package app.lifecycle;

import android.os.Bundle;

import c1.ConnectionResult;

/**
 * Receives a connection result, a cause code with flag, or a bundle.
 */
public interface ResultListener {
    void handleResult(ConnectionResult result);
    void handleCause(int cause, boolean flag);
    void handleBundle(Bundle bundle);
}
