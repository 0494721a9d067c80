package com.velveza.callbreakmultiplayer.ui.activities;

import java.util.TimerTask;

/**
 * Runs on the Timer thread and posts each tick to the UI thread, since the tick touches views.
 * For the 3-deck table:
 * Runs on the timer's background thread, so each tick is posted to the UI thread to touch views.
 */
class CountdownTask extends   TimerTask {
    final PlayingScreen screen;
    final int totalMillis;
    final int playerIndex;
    final int index; 

    final int duration; 

    final PlayingScreen3Deck deck; 

    CountdownTask(PlayingScreen activity, int millis, int index) {
        screen = activity;
        totalMillis = millis;
        playerIndex = index;
        this.deck = null;
        this.duration = millis;
        this.index = index;
    }

    CountdownTask(PlayingScreen3Deck deckVar, int duration, int index) { 
        this.deck = deckVar; 
        this.duration = duration; 
        this.index = index; 
        screen = null;
        totalMillis = duration;
        playerIndex = index;
    }

    @Override
    public void run() {
        if (deck != null) {
        deck.runOnUiThread(new CountdownTick(this));
            return;
        }
        screen.runOnUiThread(new CountdownTickRunnable(this));
    }
}
