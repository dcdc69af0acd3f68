/*
 * Serves as the connection and sign-in callback target for a sign-in client described by the given
 * client settings. The constructor captures the settings and their required scopes. The public
 * client and connectionHelper fields must be assigned before callbacks arrive, because the
 * callbacks dereference them. Success hands this object back to the client, failure goes to
 * connectionHelper, suspension disconnects, and a sign-in response is re-posted to the handler.
 */
package app.lifecycle;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.internal.zach;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.signin.SignInOptions;
import com.google.android.gms.signin.internal.zac;
import com.google.android.gms.signin.internal.zaj;
import com.google.android.gms.signin.zad;

import java.util.Set;

public final class ConnectionManager extends zac implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Static default builder; each instance still uses the clientBuilder passed to its
     * constructor.
     */
    public static Api.AbstractClientBuilder<? extends zad, SignInOptions> defaultBuilder = com.google.android.gms.signin.zaa.zaph;
    public final Context context;
    public final Handler handler;
    public final Api.AbstractClientBuilder<? extends zad, SignInOptions> clientBuilder;
    public zach connectionHelper;
    public zad client;
    public ClientSettings settings;
    public Set<Scope> scopes;

    public ConnectionManager(Context context, Handler handler, ClientSettings settings,
            Api.AbstractClientBuilder<? extends zad, SignInOptions> clientBuilder) {
        this.context = context;
        this.handler = handler;
        Preconditions.checkNotNull(settings, "ClientSettings must not be null");
        this.settings = settings;
        // Scopes are read once here, so replacing settings later does not refresh them.
        this.scopes = settings.getRequiredScopes();
        this.clientBuilder = clientBuilder;
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        // The client is disconnected whatever the cause value; client must be set before
        // onConnectionSuspended or onConnected is called.
        this.client.disconnect();
    }

    @Override
    public final void zab(zaj connection) {
        // The response is not handled on the calling thread; a DispatchTask holding this manager
        // and the response is queued on the handler's looper.
        this.handler.post(new DispatchTask(this, connection));
    }

    @Override
    public final void onConnected(Bundle bundle) {
        this.client.zaa(this);
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        // The failure result is forwarded unchanged.
        this.connectionHelper.zag(connectionResult);
    }
}
