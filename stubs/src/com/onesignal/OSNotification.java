package com.onesignal;

/**
 * Stand-in for OneSignal's received notification. Nothing is pushed here, so the stand-in makes none.
 */
public class OSNotification {
    public OSNotificationPayload payload;
}
