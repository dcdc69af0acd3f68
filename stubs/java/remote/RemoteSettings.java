package remote;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for a Play services remote view-settings binder (obfuscated in play-services-maps):
 * the enabled, muted and visible states set on the remote side.
 */
public interface RemoteSettings extends IInterface {
    void setEnabledState(boolean enabled) throws RemoteException;

    void setMutedState(boolean muted) throws RemoteException;

    void setVisibleState(boolean visible) throws RemoteException;
}
