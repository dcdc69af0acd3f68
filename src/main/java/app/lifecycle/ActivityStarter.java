/*
 * Contract for launching an intent that reports back a result under a request code.
 */
package app.lifecycle;

import android.content.Intent;

public interface ActivityStarter {
    void startActivityForResult(Intent intent, int requestCode);
}
