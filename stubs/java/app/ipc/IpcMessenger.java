package app.ipc;

import u2.IntentHandler;

/**
 * Stand-in for firebase-iid's EnhancedIntentService binder (obfuscated in firebase-iid): the
 * service that handles the intents sent to it.
 */
public final class IpcMessenger {
    public final IntentHandler service;

    public IpcMessenger(IntentHandler service) {
        this.service = service;
    }
}
