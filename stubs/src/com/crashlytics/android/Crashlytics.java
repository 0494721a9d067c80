package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics crash reporting, which can't report to its service here: it accepts the
 * app's log lines and sends nothing.
 */
public class Crashlytics extends Kit {

    public static void log(String message) {
    }
}
