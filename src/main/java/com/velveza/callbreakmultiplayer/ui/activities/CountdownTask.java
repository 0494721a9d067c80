package com.velveza.callbreakmultiplayer.ui.activities;

import java.util.TimerTask;

/**
 * Runs on the Timer thread and posts each tick to the UI thread, since the tick touches views.
 */
class CountdownTask extends   TimerTask {
    final PlayingScreen screen;
    final int totalMillis;
    final int playerIndex;

    CountdownTask(PlayingScreen activity, int millis, int index) {
        screen = activity;
        totalMillis = millis;
        playerIndex = index;
    }

    @Override
    public void run() {
        screen.runOnUiThread(new CountdownTickRunnable(this));
    }
}
