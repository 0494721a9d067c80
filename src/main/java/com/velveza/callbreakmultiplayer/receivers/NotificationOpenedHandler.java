/*
 * Handles OneSignal's notification-opened callback by reading the opened notification's additional
 * data from the result payload.
 */
package com.velveza.callbreakmultiplayer.receivers;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

public class NotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        JSONObject data = result.notification.payload.additionalData;
    }
}
