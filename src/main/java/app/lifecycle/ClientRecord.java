/*
 * Mutable holder pairing a client with its API object and an integer state.
 */
package app.lifecycle;

public final class ClientRecord {
    public com.google.android.gms.common.api.internal.zab client;
    public com.google.android.gms.common.api.GoogleApi<?> api;
    public int state;

}
