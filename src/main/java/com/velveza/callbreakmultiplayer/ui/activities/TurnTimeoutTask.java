/*
 * A Timer runs this off the UI thread, so each tick only posts a TurnProgressUpdater for this seat
 * to the activity's UI thread.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import java.util.TimerTask;

class TurnTimeoutTask extends TimerTask {
    final PlayingScreen3Deck deck;
    final int totalTime;
    final int seatIndex;

    TurnTimeoutTask(PlayingScreen3Deck deck, int totalTime, int seatIndex) {
        this.deck = deck;
        this.totalTime = totalTime;
        this.seatIndex = seatIndex;
    }

    @Override
    public void run() {
        deck.runOnUiThread(new TurnProgressUpdater(this));
    }
}
