/*
 * Posts a local notification whose tap brings a game screen to the front. Each call builds a fresh
 * notification and posts it under id 0, so it replaces the previous one rather than stacking. On
 * Android 8 and later it also creates channel "10001" and attaches the notification to it before
 * posting.
 */
package com.velveza.callbreakmultiplayer.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import androidx.core.app.NotificationCompat;

import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.ui.activities.PlayingScreen;
import com.velveza.callbreakmultiplayer.ui.activities.PlayingScreen3Deck;

public class NotificationHelper {

    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    private Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    public void showNotification(String title, String message, int gameMode) {
        Intent intent;
        // Mode 3 opens the three-deck screen; any other value opens PlayingScreen. The running screen
        // comes to the front; a new one would take over the static table handler.
        if (gameMode != 3) {
            intent = new Intent(context, PlayingScreen.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        } else {
            intent = new Intent(context, PlayingScreen3Deck.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses the existing PendingIntent for the same
        // screen and refreshes it. The two target screens are different components, so each gets
        // its own PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.appicon);

        builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.noti_icon);
        builder.setLargeIcon(bitmap);
        builder.setContentTitle(title);
        builder.setContentText(message);

        // The notification stays in the shade after it is tapped and goes only when the user
        // clears it or a later post replaces it.
        builder.setAutoCancel(false);
        builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        builder.setContentIntent(pendingIntent);

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 the channel's settings (high importance, lights, vibration) govern the alert
        // and the builder's sound is ignored. Below that, the builder's default sound is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mNotificationChannel = new NotificationChannel("10001", "NOTIFICATION_CHANNEL_NAME", importance);
            mNotificationChannel.enableLights(true);
            mNotificationChannel.setLightColor(Color.RED);
            mNotificationChannel.enableVibration(true);
            mNotificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            builder.setChannelId("10001");
            // Creating a channel that already exists does not change its settings, so edits to
            // these values reach only installs where the channel has not yet been created.
            notificationManager.createNotificationChannel(mNotificationChannel);
        }
        notificationManager.notify(0, builder.build());
    }
}
