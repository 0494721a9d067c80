/*
 * When the animation it listens to ends, schedules a CardSlideRunnable for each deal card, 50 ms
 * apart, all aimed at the same deck offset. The run for the last card ends the deal.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import android.os.Handler;
import android.view.animation.Animation;

import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

class StaggeredAnimationListener implements Animation.AnimationListener {
    final PlayingScreen screen;
    final int index;

    StaggeredAnimationListener(PlayingScreen activity, int index) {
        screen = activity;
        this.index = index;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The deck X minus half the height gives the X offset, and the deck Y minus half the width
        // gives Y. For example, deck (900, 300) on a 1080 by 1920 screen gives (-60, -240).
        int finalX = screen.deckPosition[0] - (PreferenceManager.screenHeight / 2);
        int finalY = screen.deckPosition[1] - (PreferenceManager.screenWidth / 2);

        // moving the cards to the deck one after another
        for (int i = 0; i < screen.dealCards.length; i++) {
            if (screen.dealCards[i].getAnimation() != null) {
                screen.dealCards[i].clearAnimation();
            }

            // Card i runs i * 50 ms later, so card 0 starts at once.
            new Handler().postDelayed(new CardSlideRunnable(this, i, finalX, finalY), i * 50);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
