package app.measurement;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the measurement library's network callback (obfuscated in
 * play-services-measurement): the outcome of one upload request.
 */
public interface ResponseCallback {
    void dispatchResponse(String name, int status, Throwable error, byte[] body, Map<String, List<String>> headers);
}
