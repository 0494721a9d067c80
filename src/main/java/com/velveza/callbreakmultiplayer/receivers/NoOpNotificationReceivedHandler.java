/*
 * Handles OneSignal's notification-received callback with an empty body, so a received
 * notification triggers nothing here.
 */
package com.velveza.callbreakmultiplayer.receivers;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

public class NoOpNotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {
    @Override
    public void notificationReceived(OSNotification notification) {
    }
}
