package app.ipc;

/**
 * Stand-in for firebase-iid's MessengerIpcClient request failure (obfuscated in firebase-iid):
 * an error code (3 = timed out) and its message.
 */
public final class RequestError extends Exception {
    public final int code;

    public RequestError(int code, String message) {
        super(message);
        this.code = code;
    }
}
