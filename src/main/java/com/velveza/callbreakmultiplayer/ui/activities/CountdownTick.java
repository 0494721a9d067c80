/*
 * Advances a per-seat turn countdown by one 50 ms tick. It updates that seat's progress bar and
 * rotation view and ends the turn once time runs out. Each run lowers the deck's shared
 * remainingMillis. It turns what is left into a percentage of task.duration and an angle, and
 * draws both on the views for seatIndexes[task.index]. At zero it cancels and drops the turn
 * timer, hides the turn indicator and stops sound. It auto-plays and logs the timeout only when
 * the seat is 0, then moves to the next turn.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import android.view.View;

import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

class CountdownTick implements Runnable { 
    final CountdownTask task; 

    CountdownTick(CountdownTask countdown) { 
        this.task = countdown; 
    }    

    @Override
    public void run() {
        task.deck.remainingMillis -= 50;
        float pc = (100 * task.deck.remainingMillis) / task.duration;
        float angleDegree = (360 * pc) / 100;

        try {
            task.deck.progressBars[task.deck.seatIndexes[task.index]].setProgress((int) pc);
            // The rotation is negative, so the view turns the opposite way as time runs down.
            task.deck.rotationViews[task.deck.seatIndexes[task.index]].setRotation(-angleDegree);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Using <= rather than == still ends the turn if remainingMillis steps past zero instead
        // of landing on it.
        if (task.deck.remainingMillis <= 0) {
            try {
                if (task.deck.turnTimer != null) {
                    task.deck.turnTimer.cancel();
                    // The field is set to null so a later tick finds no timer to cancel again.
                    task.deck.turnTimer = null;
                    System.out.println(">>>> turn is cancelled......" + task.deck.seatIndexes[task.index]);
                }
                if (task.deck.turnIndicator.getVisibility() == View.VISIBLE) {
                    task.deck.turnIndicator.setVisibility(View.GONE);
                }
                try {
                    PreferenceManager.soundPlayer.stopSound();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Seat 0 is the local player: play the turn for them and log the timeout
                if (task.deck.seatIndexes[task.index] == 0) {
                    task.deck.autoPlayTurn();
                    task.deck.appData.logEvent("3Deck 1 time timeout",
                            "Playing Screen Timeout", "Timeout");
                }
                task.deck.nextTurn();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Ten seconds left: warn and switch the progress ring colour
        if (task.deck.remainingMillis == 10000) {
            if (task.deck.seatIndexes[task.index] == 0) {
                try {
                    PreferenceManager.soundPlayer.playSound(2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            task.deck.progressBars[task.deck.seatIndexes[task.index]].setProgressEndColor(0x90AA071D);
            task.deck.progressBars[task.deck.seatIndexes[task.index]].setProgressStartColor(0x90AA071D);
        } else if (task.deck.remainingMillis > 10000) {
            task.deck.progressBars[task.deck.seatIndexes[task.index]].setProgressEndColor(0x90FFBA00);
            task.deck.progressBars[task.deck.seatIndexes[task.index]].setProgressStartColor(0x90FFBA00);
        }
    }
}
