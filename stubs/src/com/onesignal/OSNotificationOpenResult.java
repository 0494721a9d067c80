package com.onesignal;

/**
 * Stand-in for OneSignal's opened-notification result. Nothing is pushed here, so the stand-in
 * makes none.
 */
public class OSNotificationOpenResult {
    public OSNotification notification;
}
