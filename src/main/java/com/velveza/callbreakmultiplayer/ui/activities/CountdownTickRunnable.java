/*
 * Handles one countdown tick for PlayingScreen on the UI thread. Each run subtracts 50 from the
 * screen's shared turnTimeLeft, redraws the bar and indicator of the seat found by mapping the
 * task's playerIndex through seatPositions, and then handles timeout and the 10000 threshold.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import android.graphics.Color;
import android.view.View;

import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

class CountdownTickRunnable implements Runnable {
    final CountdownTask task;

    CountdownTickRunnable(CountdownTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.screen.turnTimeLeft -= 50;

        // The percentage is computed in int and truncated before it becomes a float. For example,
        // 14950 left of 30000 gives 1495000 / 30000 = 49, which rotates the indicator to -(360 *
        // 49 / 100) = -176.4 degrees.
        int r = (task.screen.turnTimeLeft * 100);
        float n = r / task.totalMillis;
        float progressDegree = (360 * n) / 100;

        // A drawing failure is printed and swallowed, so the timeout and color steps below still
        // run.
        try {
            task.screen.progressBars[task.screen.seatPositions[task.playerIndex]].setProgress((int) n);
            task.screen.timerIndicators[task.screen.seatPositions[task.playerIndex]].setRotation(-progressDegree);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // cancelling the timer when time out
        if (task.screen.turnTimeLeft <= 0) {
            try {
                // The null check lets a timer that is already cleared pass without error, and
                // nulling it afterwards leaves the screen with no running turn timer.
                if (task.screen.turnTimer != null) {
                    task.screen.turnTimer.cancel();
                    task.screen.turnTimer = null;
                    System.out.println(">>>> turn is cancelled......" + task.screen.seatPositions[task.playerIndex]);
                }

                if (task.screen.turnActionView.getVisibility() == View.VISIBLE) {
                    task.screen.turnActionView.setVisibility(View.GONE);
                }

                try {
                    PreferenceManager.soundPlayer.stopSound();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // the local player's own turn timed out
                if (task.screen.seatPositions[task.playerIndex] == 0) {
                    task.screen.onOwnTurnTimeout();
                    task.screen.analytics.logEvent("1 time timeout", "Playing Screen Timeout", "Timeout");
                }

                // This runs for every seat, after the own-turn handling when seat 0 timed out.
                task.screen.onTurnTimeout();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The exact match fires only on a tick that lands on 10000. It plays sound 2 for the local
        // seat only and recolors the bar for any seat.
        if (task.screen.turnTimeLeft == 10000) {
            if (task.screen.seatPositions[task.playerIndex] == 0) {
                try {
                    PreferenceManager.soundPlayer.playSound(2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            task.screen.progressBars[task.screen.seatPositions[task.playerIndex]].setProgressEndColor(Color.parseColor("#90AA071D"));
            task.screen.progressBars[task.screen.seatPositions[task.playerIndex]].setProgressStartColor(Color.parseColor("#90AA071D"));
        } else if (task.screen.turnTimeLeft > 10000) {
            task.screen.progressBars[task.screen.seatPositions[task.playerIndex]].setProgressEndColor(Color.parseColor("#90FFBA00"));
            task.screen.progressBars[task.screen.seatPositions[task.playerIndex]].setProgressStartColor(Color.parseColor("#90FFBA00"));
        }
    }
}
