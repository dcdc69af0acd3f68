package app.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import java.io.File;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import stubs.server.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    @Test
    public void theUpdateCheckOffersOnlyANewerVersion() throws Exception {
        DispatchServer server = new DispatchServer(new File("stubs/server/data.xml"));
        server.start(0, 0);
        ServerSessionThread.nextIpFetchTime = 0; // an earlier test may have fetched the server list just now
        try {
            // the app runs it with its activity, whose display it reports
            Activity ctx = Robolectric.buildActivity(Activity.class).setup().get();
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("ServerHost", "127.0.0.1:" + server.httpPort()).commit();
            AppConfig.lastValue = "K3-7F2A-91C4-DEMO";
            UpdateChecker checker = new UpdateChecker(new Handler(Looper.getMainLooper()), ctx);
            assertTrue(checker.requestUpdateInfo());
            assertEquals(0, checker.retCode);

            Map<String, String> update = server.table("Update").get(0);
            update.put("ver", "7");
            update.put("url", "http://127.0.0.1:" + server.httpPort() + "/iTaxi.zip");
            checker.requestUpdateInfo();
            assertEquals(1, checker.retCode);
            assertEquals(update.get("url"), checker.updateUrl);
            assertEquals(7, checker.lastVerUpdate);
        } finally {
            server.stop();
        }
    }

    @Test
    public void anOfferedUpdateIsDownloadedUnpackedAndInstalledOnlyWhenSignedAlike() throws Exception {
        DispatchServer server = new DispatchServer(new File("stubs/server/data.xml"));
        server.start(0, 0);
        ServerSessionThread.nextIpFetchTime = 0; // an earlier test may have fetched the server list just now
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            Activity ctx = Robolectric.buildActivity(Activity.class).setup().get();
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("ServerHost", "127.0.0.1:" + server.httpPort()).commit();
            AppConfig.lastValue = "K3-7F2A-91C4-DEMO";
            Map<String, String> update = server.table("Update").get(0);
            update.put("ver", "7");
            update.put("url", "http://127.0.0.1:" + server.httpPort() + "/files/iTaxi.zip");
            update.put("TimeSendChangeIp", "1");
            UpdateChecker checker = new UpdateChecker(new Handler(Looper.getMainLooper()), ctx);
            // the steps of run(): update info, then the server list, then the offered package
            assertTrue(checker.requestUpdateInfo());
            shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
            assertTrue(checker.fetchServerIps());
            assertEquals(server.tcpPort(), ((IpAddress) checker.ipServers.get(0)).port);

            // the device reads the unpacked package: the installed app's name, a newer version; signed by another key first
            Signature key = new Signature("0a0b");
            shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).signatures = new Signature[]{key};
            PackageInfo apk = new PackageInfo();
            apk.packageName = ctx.getPackageName();
            apk.versionName = "1.1";
            apk.signatures = new Signature[]{new Signature("0c0d")};
            File unpacked = new File(Environment.getExternalStorageDirectory(), "Solrato/iTaxi/Update/iTaxi.apk");
            shadowOf(ctx.getPackageManager()).setPackageArchiveInfo(unpacked.getPath(), apk);
            assertTrue(checker.downloadApk(checker.updateUrl));
            assertFalse(unpacked.exists());
            assertNull(shadowOf(ctx).getNextStartedActivity());

            apk.signatures = new Signature[]{key};
            assertTrue(checker.downloadApk(checker.updateUrl));

            assertTrue(unpacked.isFile());
            Intent install = shadowOf(ctx).getNextStartedActivity();
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
            assertEquals("content://solrato.iTaxi.provider/update/iTaxi.apk", install.getData().toString());
            assertEquals(7, checker.lastVer);
        } finally {
            server.stop();
            AppConfig.lastValue = "";
        }
    }
}
