package com.crashlytics.android.answers;

/**
 * Stand-in for Crashlytics Answers' custom event: the app names it and adds its attributes; the
 * stand-in Answers sends nothing, so nothing of it is kept.
 */
public class CustomEvent {

    public CustomEvent(String name) {
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        return this;
    }
}
