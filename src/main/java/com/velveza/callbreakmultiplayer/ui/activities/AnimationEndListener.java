/*
 * When the animation ends, stops any animation on each chest chip view and schedules a staggered
 * slide of every chip toward one shared offset.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import android.os.Handler;
import android.view.animation.Animation;

import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

class AnimationEndListener implements Animation.AnimationListener {
    final PlayingScreen screen;
    final int seatNumber;

    AnimationEndListener(PlayingScreen screen, int seatNumber) {
        this.screen = screen;
        this.seatNumber = seatNumber;
    }

    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationEnd(Animation animation) {
        // The offset is the chest chip position minus half the screen: X subtracts half of
        // screenHeight, Y half of screenWidth.
        int endX = this.screen.chestChips[0] - (PreferenceManager.screenHeight / 2);
        int endY = this.screen.chestChips[1] - (PreferenceManager.screenWidth / 2);
        int i = 0;
        while (i < this.screen.chestChipsImageViews.length) {
            if (this.screen.chestChipsImageViews[i].getAnimation() != null) {
                this.screen.chestChipsImageViews[i].clearAnimation();
            }
            // Chip i starts i*50 ms later, so chip 3 starts 150 ms after chip 0.
            new Handler().postDelayed(new CardSlideRunnable(new StaggeredAnimationListener(this.screen, this.seatNumber), i, endX, endY), (long) (i * 50));
            i++;
        }
    }

    public void onAnimationRepeat(Animation animation) {
    }
}
