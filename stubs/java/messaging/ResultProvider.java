package messaging;

import java.io.IOException;

/**
 * Stand-in for firebase-iid's token result interface (obfuscated in firebase-iid): a result that
 * may fail with an IOException.
 */
public interface ResultProvider {
    String getTaskResult() throws IOException;
}
