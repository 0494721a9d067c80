package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric, which can't report to its service here: it accepts the app's kits and
 * starts nothing.
 */
public class Fabric {
    private static final Fabric INSTANCE = new Fabric();

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return INSTANCE;
    }
}
