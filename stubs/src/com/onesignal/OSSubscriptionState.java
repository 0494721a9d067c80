package com.onesignal;

/**
 * Stand-in for OneSignal's subscription state: the local player id once init has registered it.
 */
public class OSSubscriptionState {
    private final String userId;

    OSSubscriptionState(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "{userId=" + userId + "}";
    }
}
