package com.velveza.callbreakmultiplayer.receivers;

import com.onesignal.e0;
import com.onesignal.r0;

import org.json.JSONObject;

public class NotificationOpenedHandler implements r0.x {
    /**
     * Opening a notification triggers no further action here.
     */
    @Override
    public void a(e0 result) {
        JSONObject data = result.a.e;
    }
}
