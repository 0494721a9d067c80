package com.crashlytics.android.answers;

/**
 * Stand-in for Crashlytics Answers (analytics), which can't run here: it accepts the app's events and sends nothing.
 */
public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
    }
}
