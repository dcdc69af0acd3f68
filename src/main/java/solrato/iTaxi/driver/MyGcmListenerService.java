/*
 * Turns each incoming Firebase data message into one notification: onMessageReceived reads the
 * "title", "notifcomment" and "command" fields and hands them to showNotification, which picks the
 * screen to open, sets up the channel where needed and posts. The command travels on as the
 * TypeMessage extra of the tap intent. The manager, builder and pending intent are kept in fields
 * and replaced on each call. Every notification is posted under one fixed ID, so a new message
 * replaces the one on screen. New registration tokens are handled by starting
 * MyInstanceIDListenerService.
 */
package solrato.iTaxi.driver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import solrato.iTaxi.R;

import app.taxi.ExceptionLogger;

public class MyGcmListenerService extends FirebaseMessagingService {

    /**
     * Used only on Android 8.0 and later, where channelId is the key the channel is looked up and
     * created under.
     */
    public String channelName = "iSolrato_channel";
    public String channelId = "iSolrato_channel_1";
    public String channelDescription = "My Background Service";

    public NotificationCompat.Builder notificationBuilder;
    public NotificationManager notificationManager;
    public PendingIntent pendingIntent=null;

    /**
     * TypeMessage must not be null: its equals calls would throw, onMessageReceived catches and
     * logs that, and nothing is posted.
     */
    public void showNotification(String title, String body, String TypeMessage) {
        Log.d("iTaxi_Gcm", " ONCREATE");

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Fetched on the first call and kept for later ones.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }


        Intent notificationIntent=null;

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);

            // The channel is created only when absent, so later calls reuse the one already
            // registered.
            if(notificationChannel==null) {
                notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription(channelDescription);
                notificationChannel.setShowBadge(true);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),channelId);

            // For example "worked" or "refuse" opens FormMainActivate, while any other command,
            // such as "", opens MainActivity.
            if (TypeMessage.equals("refine") ||  TypeMessage.equals("worked")) {
                notificationIntent = new Intent(this, FormMainActivate.class);

            }else if (TypeMessage.equals("refuse")) {
                notificationIntent = new Intent(this, FormMainActivate.class);

            }else {
                notificationIntent = new Intent(this, MainActivity.class);
            }

            notificationIntent.putExtra("TypeMessage",TypeMessage);
            // With these flags an instance of the target already in the task is brought forward,
            // the activities above it are cleared, and it gets this intent through onNewIntent
            // instead of being recreated.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse the same
            // PendingIntent and overwrite its extras with the latest TypeMessage.
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        }else {

            // Below Android 8.0 channels do not exist, so the builder takes a null channel ID.
            notificationBuilder = new NotificationCompat.Builder(this,(String) null);

            if (TypeMessage.equals("refine") || TypeMessage.equals("worked")) {
                notificationIntent = new Intent(this, FormMainActivate.class);
            }else if (TypeMessage.equals("refuse") ) {
                notificationIntent = new Intent(this, FormMainActivate.class);
            }else {
                notificationIntent = new Intent(this, MainActivity.class);
            }

            notificationIntent.putExtra("TypeMessage",TypeMessage);
            notificationIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }


        // The current time in milliseconds gives each notification a group of its own.
        final String uniqueTag = "" + System.currentTimeMillis();
        notificationBuilder.setGroup(uniqueTag);

        // DEFAULT_ALL includes the lights, so the builder also sets FLAG_SHOW_LIGHTS.
        notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setContentText(body);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        notificationBuilder.setContentIntent(pendingIntent);
        // Ongoing keeps the notification from being swiped away; auto-cancel removes it when it is
        // tapped.
        notificationBuilder.setOngoing(true);


        Notification notification = notificationBuilder.build();
        // With a fixed ID, each notify call replaces the previous notification.
        int NOTIFCATION_ID = 6468;
        notificationManager.notify(NOTIFCATION_ID, notification);
    }

    /**
     * This Firebase hands a new token here rather than to the legacy listener, so it is passed on
     * to MyInstanceIDListenerService, which has it uploaded.
     */
    @Override
    public void onNewToken(String token) {
        // The token argument is not put on the intent.
        startService(new Intent(this, MyInstanceIDListenerService.class));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try{

            // Missing keys read as null. The notification body is taken from "notifcomment".
            String message = remoteMessage.getData().get("message");
            String title = remoteMessage.getData().get("title");
            String TypeMessage = remoteMessage.getData().get("command");
            String id = remoteMessage.getData().get("id");
            String notifcomment=remoteMessage.getData().get("notifcomment");

            showNotification(title, notifcomment, TypeMessage);
        }catch(Exception exception){
            // Any failure while reading or posting ends here, so one bad message only produces a
            // log entry.
            ExceptionLogger.appendAndLog(exception, new StringBuilder("OnRecive err: "), "iTaxi_Gcm");
        }

    }



}
