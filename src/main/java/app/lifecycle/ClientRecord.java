package app.lifecycle;

/**
 * Pairs a client with its api and an int state.
 */
public final class ClientRecord {
    public com.google.android.gms.common.api.internal.i_2 client;
    public com.google.android.gms.common.api.b_2<?> api;
    public int state;

}
