/*
 * Callbacks taking a connection result, an integer cause with a flag, or a bundle.
 */
package app.lifecycle;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public interface ResultListener {
    void handleResult(ConnectionResult result);
    void handleCause(int cause, boolean flag);
    void handleBundle(Bundle bundle);
}
