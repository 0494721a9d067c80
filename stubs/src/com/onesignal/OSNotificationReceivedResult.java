package com.onesignal;

/**
 * Stand-in for OneSignal's notification as handed to a NotificationExtenderService.
 */
public class OSNotificationReceivedResult {
    public OSNotificationPayload payload;
}
