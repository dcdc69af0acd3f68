// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService, the token-refresh listener base
// of the legacy firebase-iid; no served firebase-iid has it. Each start of the service (intent
// com.google.firebase.INSTANCE_ID_EVENT) calls onTokenRefresh() and then stops the service.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
