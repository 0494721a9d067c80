package com.velveza.callbreakmultiplayer.ui.activities;

import android.view.View;

import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

/**
 * One turn-timer tick: it counts the remaining time down, redraws the seat ring and handles the
 * timeout.
 */
class TurnTickRunnable implements Runnable {
    final /* synthetic */ TurnTimerTask this$1;

    TurnTickRunnable(TurnTimerTask this$1) {
        this.this$1 = this$1;
    }

    public void run() {
        PlayingScreen playingScreen = this.this$1.this$0;
        // Each tick takes 50 off, so the timer has to fire every 50 ms for turnTimeLeft to track
        // milliseconds.
        playingScreen.turnTimeLeft = playingScreen.turnTimeLeft - 50;
        // Example: 12000 left of 15000 gives progress 80, and the next line turns that into a
        // rotation of -288 degrees.
        float progress = (float) ((this.this$1.this$0.turnTimeLeft * 100) / this.this$1.val$totalTime);
        float rotation = ((360.0f * progress) / 100.0f) * -1.0f;
        try {
            // The player index is mapped through playerPosAsPerLocal to a local seat. A bad index
            // is only logged.
            this.this$1.this$0.turnProgressBars[this.this$1.this$0.playerPosAsPerLocal[this.this$1.val$playerPosIndex]].setProgress((int) progress);
            this.this$1.this$0.seatChipsFrames[this.this$1.this$0.playerPosAsPerLocal[this.this$1.val$playerPosIndex]].setRotation(rotation);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The timer is nulled after cancel, so the cancel and log happen once even if a queued
        // tick still runs.
        if (this.this$1.this$0.turnTimeLeft <= 0) {
            try {
                if (this.this$1.this$0.turnTimer != null) {
                    this.this$1.this$0.turnTimer.cancel();
                    this.this$1.this$0.turnTimer = null;
                    System.out.println(">>>> turn is cancelled......" + this.this$1.this$0.playerPosAsPerLocal[this.this$1.val$playerPosIndex]);
                }
                if (this.this$1.this$0.bidSelectionLayout.getVisibility() == 0) {
                    this.this$1.this$0.bidSelectionLayout.setVisibility(View.GONE);
                }
                try {
                    PreferenceManager.soundPlayer.stop();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                // The timeout icon and the analytics event happen only for local seat 0.
                if (this.this$1.this$0.playerPosAsPerLocal[this.this$1.val$playerPosIndex] == 0) {
                    this.this$1.this$0.animateTimeOutIcon();
                    this.this$1.this$0.appData.logEvent("1 time timeout", "Playing Screen Timeout", "Timeout");
                }
                this.this$1.this$0.clearTurnAnimations();
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
        // This exact match needs a start time that is a multiple of 50. The color set here is not
        // changed again below 10000.
        if (this.this$1.this$0.turnTimeLeft == 10000) {
            if (this.this$1.this$0.playerPosAsPerLocal[this.this$1.val$playerPosIndex] == 0) {
                try {
                    PreferenceManager.soundPlayer.play(2);
                } catch (Exception e4) {
                    e4.printStackTrace();
                }
            }
            this.this$1.this$0.turnProgressBars[this.this$1.this$0.playerPosAsPerLocal[this.this$1.val$playerPosIndex]].setProgressEndColor(-1867905251);
            this.this$1.this$0.turnProgressBars[this.this$1.this$0.playerPosAsPerLocal[this.this$1.val$playerPosIndex]].setProgressStartColor(-1867905251);
        } else if (this.this$1.this$0.turnTimeLeft > 10000) {
            this.this$1.this$0.turnProgressBars[this.this$1.this$0.playerPosAsPerLocal[this.this$1.val$playerPosIndex]].setProgressEndColor(-1862288896);
            this.this$1.this$0.turnProgressBars[this.this$1.this$0.playerPosAsPerLocal[this.this$1.val$playerPosIndex]].setProgressStartColor(-1862288896);
        }
    }
}
