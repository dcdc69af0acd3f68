package app.measurement;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface to the measurement service. Every call can throw RemoteException if the
 * transaction to the remote side fails.
 */
public interface IMeasurementService extends IInterface {
    void disconnectApp(AppMetadata2 data) throws RemoteException;

    List<ConditionalPropertyParcel> getConditionalUserProperties(String prefix, String name, AppMetadata2 data) throws RemoteException;

    List<UserAttribute> getAllUserProperties(AppMetadata2 data, boolean includeInternal) throws RemoteException;

    String getAppInstanceId(AppMetadata2 data) throws RemoteException;

    List<UserAttribute> getUserProperties(String prefix, String name, boolean includeInternal, AppMetadata2 data) throws RemoteException;

    void setCurrentScreen(long timestamp, String first, String second, String third) throws RemoteException;

    void logEvent(EventParcel logEpisodeParcel, AppMetadata2 data) throws RemoteException;

    void resetAnalyticsData(AppMetadata2 data) throws RemoteException;

    void setConditionalUserProperty(ConditionalPropertyParcel eventParcel, AppMetadata2 data) throws RemoteException;

    void setUserProperty(UserAttribute userAttribute, AppMetadata2 data) throws RemoteException;

    void setupApp(AppMetadata2 data) throws RemoteException;

    /**
     * Unlike the calls above, the query variants take an explicit app id instead of AppMetadata2.
     */
    List<ConditionalPropertyParcel> queryConditionalUserProperties(String appId, String prefix, String name) throws RemoteException;

    List<UserAttribute> queryUserProperties(String appId, String prefix, String name, boolean includeInternal) throws RemoteException;
}
