package com.velveza.callbreakmultiplayer.ui.activities;

import java.util.TimerTask;

/**
 * Runs on the timer's background thread, so each tick is posted to the UI thread to touch views.
 */
class CountdownTask extends TimerTask { 
    final int index; 

    final int duration; 

    final PlayingScreen3Deck deck; 

    CountdownTask(PlayingScreen3Deck deckVar, int duration, int index) { 
        this.deck = deckVar; 
        this.duration = duration; 
        this.index = index; 
    }

    @Override
    public void run() {
        deck.runOnUiThread(new CountdownTick(this));
    }
}
