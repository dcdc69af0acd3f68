/*
 * On a token refresh callback, logs and starts RegistrationIntentService, which reads the current
 * token and uploads it.
 */
package solrato.iTaxi.driver;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIDListenerService  extends FirebaseInstanceIdService {

        @Override
        public void onTokenRefresh() {
            Log.d("iTaxi_InstanceID", "onTokenRefreshToken!!!");

            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
}
