/*
 * Turns incoming Firebase Cloud Messaging messages that carry a notification payload into system
 * notifications that open MainActivity when tapped. onMessageReceived ignores messages without
 * that payload and swaps a missing title or body for an empty string. It then passes both to
 * sendNotification, which builds and posts the notification.
 */
package com.alvimex.alvimex.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alvimex.alvimex.MainActivity;
import com.alvimex.alvimex.R;

import java.util.Random;

public class FCMMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Data-only messages carry no notification payload
        if (remoteMessage.getNotification() == null) {
            return;
        }
        sendNotification(remoteMessage.getNotification().getTitle() != null ? remoteMessage.getNotification().getTitle() : "",
                remoteMessage.getNotification().getBody() != null ? remoteMessage.getNotification().getBody() : "");
    }

    private void sendNotification(String title, String messageBody) {
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity to the top instead of stacking
        // another copy above it.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent fire only once, and the random request code keeps
        // it apart from earlier notifications' intents.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, getRequestCode(), intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_info)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A second random value is drawn here as the notification id, apart from the request code,
        // so each message normally adds a notification instead of replacing one.
        notificationManager.notify(getRequestCode(), notificationBuilder.build());
    }

    /**
     * Yields 100 to 900099: nextInt(900000) gives 0 to 899999, plus 100.
     */
    private static int getRequestCode() {
        Random rnd = new Random();
        return 100 + rnd.nextInt(900000);
    }
}
