/*
 * Performs one countdown tick on the UI thread: each run takes 50 off the screen's shared
 * turnTimeLeft, then sets the seat's progress bar and chip frame rotation from the time remaining
 * against totalTime. At zero or below it ends the turn, and reaching 10000 switches the bar
 * colour.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import android.view.View;

import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

class TurnTickRunnable implements Runnable {
    final TurnTimerTask task;

    TurnTickRunnable(TurnTimerTask task) {
        this.task = task;
    }

    public void run() {
        PlayingScreen playingScreen = task.screen;
        playingScreen.turnTimeLeft = playingScreen.turnTimeLeft - 50;
        // Example: 7500 left of 15000 gives progress 50 and rotation -180; a full turn reads -360,
        // so the frame unwinds toward 0.
        float progress = (float) ((task.screen.turnTimeLeft * 100) / task.totalTime);
        float rotation = ((360.0f * progress) / 100.0f) * -1.0f;
        try {
            // The seat number is mapped through seatMap to a screen position. A bad index is only
            // logged.
            task.screen.turnProgressBars[task.screen.seatMap[task.seatNumber]].setProgress((int) progress);
            task.screen.seatChipsFrames[task.screen.seatMap[task.seatNumber]].setRotation(rotation);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The timer is nulled after cancel so later checks see no running turn; the outer catch
        // only logs, so a failure skips the remaining cleanup.
        if (task.screen.turnTimeLeft <= 0) {
            try {
                if (task.screen.turnTimer != null) {
                    task.screen.turnTimer.cancel();
                    task.screen.turnTimer = null;
                    System.out.println(">>>> turn is cancelled......" + task.screen.seatMap[task.seatNumber]);
                }
                if (task.screen.bidSelectionLayout.getVisibility() == View.VISIBLE) {
                    task.screen.bidSelectionLayout.setVisibility(View.GONE);
                }
                try {
                    PreferenceManager.soundPlayer.stop();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                // Only the seat shown at position 0 gets the timeout icon, the logged event, and
                // the warning sound below.
                if (task.screen.seatMap[task.seatNumber] == 0) {
                    task.screen.animateTimeOutIcon();
                    task.screen.appData.logEvent("1 time timeout", "Playing Screen Timeout", "Timeout");
                }
                task.screen.clearTurnAnimations();
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
        // Equality means the warning fires on one tick only; above 10000 the other colour is
        // reapplied each tick, and below it colours are left as set.
        if (task.screen.turnTimeLeft == 10000) {
            if (task.screen.seatMap[task.seatNumber] == 0) {
                try {
                    PreferenceManager.soundPlayer.play(2);
                } catch (Exception e4) {
                    e4.printStackTrace();
                }
            }
            task.screen.turnProgressBars[task.screen.seatMap[task.seatNumber]].setProgressEndColor(-1867905251);
            task.screen.turnProgressBars[task.screen.seatMap[task.seatNumber]].setProgressStartColor(-1867905251);
        } else if (task.screen.turnTimeLeft > 10000) {
            task.screen.turnProgressBars[task.screen.seatMap[task.seatNumber]].setProgressEndColor(-1862288896);
            task.screen.turnProgressBars[task.screen.seatMap[task.seatNumber]].setProgressStartColor(-1862288896);
        }
    }
}
