package u2;

import android.content.Intent;

/**
 * Stand-in for firebase-iid's intent handler (obfuscated in firebase-iid): handles a received
 * intent, then passes a follow-up intent on.
 */
public interface IntentHandler {
    void handleIntent(Intent intent);

    void dispatchIntent(Intent intent);
}
