/*
 * Tests the app-update path against the driver's server, with the DevicePackages shadow in place.
 * Each test sets the server's Update row to version 7 with a URL to a zip file on that server,
 * binds the driver key and opens the main screen. A package signed with the app's key must be
 * unpacked to Solrato/iTaxi/Update/iTaxi.apk on external storage and offered through an install
 * intent for a content URI. A package signed by another key must leave no file and no install
 * request, though version 7 is still recorded.
 */
package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solrato.iTaxi.driver.OnLineDriver.waitFor;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import stubs.host.DevicePackages;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DevicePackages.class)
public class UpdateJobTest {
    @Rule public final OnLineDriver driver = new OnLineDriver();
    Application app;
    File unpacked;
    /**
     * Keeps every started-activity intent drained so far, so a later poll still sees intents taken
     * in an earlier one.
     */
    List<Intent> started = new ArrayList<>();

    @Before
    public void storage() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Where the unpacked package is expected on the mounted external storage.
        unpacked = new File(Environment.getExternalStorageDirectory(), "Solrato/iTaxi/Update/iTaxi.apk");
    }

    /** The app starts with a newer version (7) at the server, at the address of that package. */
    MainActivity startWithUpdate(String file) throws Exception {
        driver.serve();
        driver.server.table("Update").get(0).put("ver", "7");
        driver.server.table("Update").get(0).put("url", "http://127.0.0.1:" + driver.server.httpPort() + "/files/" + file);
        driver.bind(OnLineDriver.KEY3);
        return driver.open();
    }

    boolean installAsked() {
        // getNextStartedActivity removes each intent it returns, so they are kept in started;
        // without that, a second call would miss an install intent drained by the first.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) started.add(next);
        return started.stream().anyMatch(i -> Intent.ACTION_INSTALL_PACKAGE.equals(i.getAction()));
    }

    @Test
    public void anUpdateSignedWithTheAppsKeyIsDownloadedUnpackedAndInstalled() throws Exception {
        MainActivity main = startWithUpdate("iTaxi.zip");
        // Waiting until the data source has also stopped, as isAlive reports, keeps the file
        // checks below from racing its work.
        waitFor(() -> installAsked() && !main.dataSource.isAlive());
        Intent install = started.stream().filter(i -> Intent.ACTION_INSTALL_PACKAGE.equals(i.getAction())).findFirst().get();
        // The installer gets a content URI from the app's provider, not a file path.
        assertEquals("content://solrato.iTaxi.provider/update/iTaxi.apk", install.getData().toString());
        assertTrue(unpacked.isFile());
        assertEquals(7, main.dataSource.lastVer);
    }

    @Test
    public void anUpdateSignedByAnotherKeyIsDeletedAndNotOffered() throws Exception {
        MainActivity main = startWithUpdate("iTaxi-other-signer.zip");
        // lastVer 7 shows the newer version was seen, and a stopped source means the rejection is
        // finished before the checks below.
        waitFor(() -> main.dataSource.lastVer == 7 && !main.dataSource.isAlive());
        assertFalse(installAsked());
        assertFalse(unpacked.exists());
    }
}
