package com.velveza.callbreakmultiplayer.ui.activities;

import java.util.TimerTask;

/**
 * Each tick is posted to the UI thread, because it changes views.
 */
class TurnTimerTask extends TimerTask {
    final PlayingScreen screen;
    final int seatNumber;
    final int totalTime;

    /**
     * The first number is the total turn time and the second is the seat number.
     */
    TurnTimerTask(PlayingScreen screen, int totalTime, int seatNumber) {
        this.screen = screen;
        this.totalTime = totalTime;
        this.seatNumber = seatNumber;
    }

    public void run() {
        this.screen.runOnUiThread(new TurnTickRunnable(this));
    }
}
