/*
 * Binder interface for a measurement service, so every call may throw RemoteException. Most calls
 * carry an AppMetadataParcel for the calling app alongside events, user properties or conditional
 * properties to set, read, reset or disconnect.
 */
package app.measurement;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IMeasurementService extends IInterface {
    void disconnectApp(AppMetadataParcel data) throws RemoteException;

    List<ConditionalPropertyParcel> getConditionalUserProperties(String prefix, String name, AppMetadataParcel data) throws RemoteException;

    List<UserAttribute> getAllUserProperties(AppMetadataParcel data, boolean includeInternal) throws RemoteException;

    String getAppInstanceId(AppMetadataParcel data) throws RemoteException;

    List<UserAttribute> getUserProperties(String prefix, String name, boolean includeInternal, AppMetadataParcel data) throws RemoteException;

    /**
     * The only call here that takes neither an AppMetadataParcel nor an app id, just a timestamp
     * and three strings.
     */
    void setCurrentScreen(long timestamp, String first, String second, String third) throws RemoteException;

    void logEvent(EventParcel logEpisodeParcel, AppMetadataParcel data) throws RemoteException;

    void resetAnalyticsData(AppMetadataParcel data) throws RemoteException;

    void setConditionalUserProperty(ConditionalPropertyParcel eventParcel, AppMetadataParcel data) throws RemoteException;

    void setUserProperty(UserAttribute userAttribute, AppMetadataParcel data) throws RemoteException;

    /**
     * Takes only the AppMetadataParcel, like disconnectApp and resetAnalyticsData.
     */
    void setupApp(AppMetadataParcel data) throws RemoteException;

    /**
     * Unlike the calls above, the query variants take an explicit app id instead of AppMetadataParcel.
     */
    List<ConditionalPropertyParcel> queryConditionalUserProperties(String appId, String prefix, String name) throws RemoteException;

    List<UserAttribute> queryUserProperties(String appId, String prefix, String name, boolean includeInternal) throws RemoteException;
}
