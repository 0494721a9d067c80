package com.onesignal;

/**
 * Stand-in for OneSignal's subscription observer: told when init has registered the local player id.
 */
public interface OSSubscriptionObserver {

    void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges);
}
