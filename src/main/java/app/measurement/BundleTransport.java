/*
 * Binder interface with one call that sends a Bundle and returns another.
 */
package app.measurement;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface BundleTransport extends IInterface {
    Bundle transactBundle(Bundle bundle) throws RemoteException;
}
