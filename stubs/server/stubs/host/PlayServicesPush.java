package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.util.UUID;

import org.json.JSONObject;

import solrato.iTaxi.R;

/**
 * Part of the phone (host) stand-in: the push service of Play services (FCM's token registration), which can't be had
 * here. It issues the app a token for the sender of the app's Firebase settings (gcm_defaultSenderId), keeps it where
 * firebase-iid keeps the tokens Play services gave it (its store, the shared preferences com.google.android.gms.appid,
 * for this app version, with its mark), and tells the app of the new token: a broadcast (c2dm RECEIVE, as Play services
 * sends) to the app's FirebaseInstanceIdReceiver with the NEW_TOKEN intent wrapped as firebase-iid wraps it, which the
 * app's messaging service gets (onNewToken).
 * It delivers the messages pushed to the app as Play services does: a c2dm RECEIVE broadcast to the same receiver with
 * the sender, a message id and the message's data as extras, which firebase-messaging hands the messaging service
 * (onMessageReceived).
 */
public class PlayServicesPush {
    public static String newToken(Application app) throws Exception {
        String token = "fcm-" + UUID.randomUUID();
        String sender = app.getString(R.string.gcm_defaultSenderId);
        String version = "" + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        app.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("|T|" + sender + "|*",
                new JSONObject().put("token", token).put("appVersion", version).put("timestamp", System.currentTimeMillis()).toString()).commit();
        // the store's mark in the files kept out of backups (without it firebase-iid takes the store for one restored and clears it)
        new File(app.getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup").createNewFile();
        send(app, new Intent().putExtra("wrapped_intent", new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token)
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)));
        return token;
    }

    /** Pushes a message of these data (key, value, ...) to the app, as from the sender of its Firebase settings. */
    public static void message(Application app, String... data) {
        Intent message = new Intent().putExtra("from", app.getString(R.string.gcm_defaultSenderId))
                .putExtra("google.message_id", "0:" + UUID.randomUUID()).addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        for (int i = 0; i < data.length; i += 2) message.putExtra(data[i], data[i + 1]);
        send(app, message);
    }

    static void send(Application app, Intent extras) {
        // Play services holds the permission the receiver asks of its senders
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        // in the foreground, as Play services sends what is urgent: the receiver then starts the messaging service (a
        // background one it would bind, which this host does not do for a service not yet started)
        app.sendBroadcast(extras.setAction("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()));
    }
}
