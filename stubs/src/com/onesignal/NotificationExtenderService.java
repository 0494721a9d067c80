package com.onesignal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for OneSignal's notification extender service, the app's hook for processing a push
 * before it is displayed. Nothing is pushed here, so the stand-in never calls it on its own.
 */
public abstract class NotificationExtenderService extends Service {

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult notification);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
