package com.velveza.callbreakmultiplayer.ui.activities;

import java.util.TimerTask;

/**
 * Each tick is posted to the UI thread, because it changes views.
 */
class TurnTimerTask extends TimerTask {
    final /* synthetic */ PlayingScreen this$0;
    final /* synthetic */ int val$playerPosIndex;
    final /* synthetic */ int val$totalTime;

    /**
     * The first number is the total turn time and the second is the player position index.
     */
    TurnTimerTask(PlayingScreen this$0, int i, int i2) {
        this.this$0 = this$0;
        this.val$totalTime = i;
        this.val$playerPosIndex = i2;
    }

    public void run() {
        this.this$0.runOnUiThread(new TurnTickRunnable(this));
    }
}
