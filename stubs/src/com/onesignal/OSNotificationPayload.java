package com.onesignal;

import org.json.JSONObject;

/**
 * Stand-in for OneSignal's notification payload: the sender's custom data.
 */
public class OSNotificationPayload {
    public JSONObject additionalData;
}
