package app.lifecycle;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

import c1.ConnectionResult;
import f1.ClientSettings;
import f1.Common;
import x1.SignInApi;
import x1.SignInClient;
import x1.SignInOptions;
import y1.SignInClientBase;
import y1.SignInConnection;

/**
 * Drives a sign-in client for a connection; sign-in results are posted to the handler instead of
 * being handled on the calling thread.
 */
public final class ConnectionManager extends SignInClientBase implements com.google.android.gms.common.api.c_2.a_2,
        com.google.android.gms.common.api.c_2.b_2 {
    /**
     * Builder for the sign-in API; the constructor accepts any builder.
     */
    public static com.google.android.gms.common.api.a_2.a_3<? extends SignInClient, SignInOptions> defaultBuilder = SignInApi.clientBuilder;
    public final Context context;
    public final Handler handler;
    public final com.google.android.gms.common.api.a_2.a_3<? extends SignInClient, SignInOptions> clientBuilder;
    public ConnectionHelper connectionHelper;
    public SignInClient client;
    public ClientSettings settings;
    public Set<Scope> scopes;

    public ConnectionManager(Context context, Handler handler, ClientSettings settings,
            com.google.android.gms.common.api.a_2.a_3<? extends SignInClient, SignInOptions> clientBuilder) {
        this.context = context;
        this.handler = handler;
        // Settings must be non-null; the required scopes come from them.
        Common.checkNotNull(settings, "ClientSettings must not be null");
        this.settings = settings;
        this.scopes = settings.requiredScopes;
        this.clientBuilder = clientBuilder;
    }

    @Override
    public final void a(int cause) {
        // The client is disconnected whatever the cause value; client must be set before a or j is
        // called.
        this.client.disconnect();
    }

    @Override
    public final void handleSignIn(SignInConnection connection) {
        // Handling moves to the handler's thread; the connection is passed along unchanged.
        this.handler.post(new DispatchTask(this, connection));
    }

    @Override
    public final void j(Bundle bundle) {
        // This object receives the sign-in result.
        this.client.startSignIn(this);
    }

    @Override
    public final void o(ConnectionResult connectionResult) {
        ((com.google.android.gms.common.api.internal.c_2.c_3) this.connectionHelper).b(connectionResult);
    }
}
