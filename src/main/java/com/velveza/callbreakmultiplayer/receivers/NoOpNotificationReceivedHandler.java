package com.velveza.callbreakmultiplayer.receivers;

import com.onesignal.h0;
import com.onesignal.r0;

public class NoOpNotificationReceivedHandler implements r0.w {
    /**
     * Empty body, so received notifications trigger nothing here.
     */
    @Override
    public void a(h0 notification) {
    }
}
