/*
 * Turns a OneSignal push whose additional data has "name" and "roomId" into a local challenge
 * notification. Tapping the notification or its "Join Table" button opens SplashScreen with the
 * room id. onNotificationProcessing stores the application context in a field and then calls
 * showChallengeNotification, which builds and posts the notification with that context, so the
 * field must be set first. Returning true tells the OneSignal SDK not to show its own notification
 * for this push.
 */
package com.velveza.callbreakmultiplayer.receivers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.Settings;
import androidx.core.app.NotificationCompat;

import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.ui.activities.SplashScreen;
import com.onesignal.OSNotificationReceivedResult;
import com.onesignal.NotificationExtenderService;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends NotificationExtenderService {
    private Context context;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult notification) {
        System.out.println(">>>> got notification...." + notification.payload.additionalData);
        // showChallengeNotification reads this field, so it has to be assigned before that call.
        context = getApplicationContext();

        JSONObject notificationData = notification.payload.additionalData;
        // If either key is missing, getString throws and no notification is posted, but the method
        // still returns true.
        try {
            String senderName = notificationData.getString("name");
            String roomId = notificationData.getString("roomId");

            showChallengeNotification("Callbreak Multiplayer",
                    senderName + " challenged you to play callbreak.", roomId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Depends on the context field set in onNotificationProcessing; it has no context of its own.
     */
    public void showChallengeNotification(String title, String msg, String roomId) {
        Intent notificationIntent = new Intent(context, SplashScreen.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("roomId", roomId);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its
        // extras, so the latest challenge's roomId is the one delivered.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.appicon);

        notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setSmallIcon(R.drawable.noti_icon);
        notificationBuilder.setLargeIcon(largeIcon);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(msg);

        // The notification stays in the shade after it is tapped.
        notificationBuilder.setAutoCancel(false);

        notificationBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

        // The action button and a tap on the body share one intent, so both open the same room.
        notificationBuilder.addAction(0, "Join Table", pendingIntent);
        notificationBuilder.setContentIntent(pendingIntent);

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O onward; older builds post without a
        // channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            String NOTIFICATION_CHANNEL_ID = "10001";

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500,
                    400, 300, 200, 400});

            notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);

            notificationManager.createNotificationChannel(notificationChannel);

        }

        // The fixed id 0 makes each new challenge replace the one already shown, rather than stack
        // beside it.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
