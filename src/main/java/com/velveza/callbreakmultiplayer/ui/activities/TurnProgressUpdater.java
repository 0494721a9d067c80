/*
 * Advances one tick of a seat's turn countdown on the UI thread. It takes 50 ms off the deck's
 * shared turnTimeLeft and redraws that seat's progress ring and pointer. Once time runs out, it
 * cancels the timer and reports the timeout to the deck. At exactly 10000 ms left, it plays a
 * warning sound for view slot 0 and switches the ring colour, which then stays until the turn
 * ends.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import android.view.View;

import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

class TurnProgressUpdater implements Runnable {
    final TurnTimeoutTask timeoutTask;

    TurnProgressUpdater(TurnTimeoutTask task) {
        this.timeoutTask = task;
    }

    @Override
    public void run() {
        PlayingScreen3Deck deck = this.timeoutTask.deck;
        deck.turnTimeLeft -= 50;

        // This is an integer percentage of time left: 15000 of 30000 gives 50, which becomes 180
        // degrees. The pointer is turned by the negative value, so it sweeps back as time drains.
        int progressPercentage = ((timeoutTask.deck.turnTimeLeft * 100) / this.timeoutTask.totalTime);
        float rotation = ((360.0f * progressPercentage) / 100.0f);
        // Drawing failures are printed and swallowed so the timeout handling below still runs.
        try {
            this.timeoutTask.deck.turnProgressViews[this.timeoutTask.deck.seatViewIndex[this.timeoutTask.seatIndex]].setProgress(progressPercentage);
            this.timeoutTask.deck.turnTimerPointers[this.timeoutTask.deck.seatViewIndex[this.timeoutTask.seatIndex]].setRotation(-rotation);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (this.timeoutTask.deck.turnTimeLeft <= 0) {
            try {
                // Cancelling and nulling the timer stops further scheduled ticks for this turn.
                if (this.timeoutTask.deck.turnTimer != null) {
                    this.timeoutTask.deck.turnTimer.cancel();
                    this.timeoutTask.deck.turnTimer = null;
                    System.out.println(">>>> turn is cancelled......" + this.timeoutTask.deck.seatViewIndex[this.timeoutTask.seatIndex]);
                }
                if (this.timeoutTask.deck.turnHintView.getVisibility() == View.VISIBLE) {
                    this.timeoutTask.deck.turnHintView.setVisibility(View.GONE);
                }
                try {
                    PreferenceManager.soundPlayer.stopSound();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                // Only the seat mapped to view slot 0 triggers onUserTimeout and the analytics
                // event, while onTurnTimeout runs for every seat.
                if (this.timeoutTask.deck.seatViewIndex[this.timeoutTask.seatIndex] == 0) {
                    this.timeoutTask.deck.onUserTimeout();
                    this.timeoutTask.deck.analytics.logEvent("3Deck 1 time timeout", "Playing Screen Timeout", "Timeout");
                }
                this.timeoutTask.deck.onTurnTimeout();
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
        // last ten seconds of the turn
        if (this.timeoutTask.deck.turnTimeLeft == 10000) {
            if (this.timeoutTask.deck.seatViewIndex[this.timeoutTask.seatIndex] == 0) {
                try {
                    PreferenceManager.soundPlayer.playSound(2);
                } catch (Exception e22) {
                    e22.printStackTrace();
                }
            }
            this.timeoutTask.deck.turnProgressViews[this.timeoutTask.deck.seatViewIndex[this.timeoutTask.seatIndex]].setProgressEndColor(-1867905251);
            this.timeoutTask.deck.turnProgressViews[this.timeoutTask.deck.seatViewIndex[this.timeoutTask.seatIndex]].setProgressStartColor(-1867905251);
            return;
        }
        // Below 10000 ms no colour is set, so the colour applied at exactly 10000 remains.
        if (this.timeoutTask.deck.turnTimeLeft > 10000) {
            this.timeoutTask.deck.turnProgressViews[this.timeoutTask.deck.seatViewIndex[this.timeoutTask.seatIndex]].setProgressEndColor(-1862288896);
            this.timeoutTask.deck.turnProgressViews[this.timeoutTask.deck.seatViewIndex[this.timeoutTask.seatIndex]].setProgressStartColor(-1862288896);
        }
    }
}
