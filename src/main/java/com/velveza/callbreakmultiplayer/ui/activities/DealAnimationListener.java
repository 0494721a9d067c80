/*
 * Starts the staggered card moves that follow a deal animation. It measures how far the deck's
 * target point lies from the screen centre, clears any running animation on each deal card view,
 * and posts one DealAnimationStarter per view with that offset and this deal step.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import android.os.Handler;
import android.view.animation.Animation;

import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

class DealAnimationListener implements Animation.AnimationListener {
    final PlayingScreen3Deck deck;
    final int step;

    DealAnimationListener(PlayingScreen3Deck deck, int step) {
        this.deck = deck;
        this.step = step;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // offset of the target point from the screen centre
        int translateX = this.deck.cardTargetPosition[0] - (PreferenceManager.screenWidth / 2);
        int translateY = this.deck.cardTargetPosition[1] - (PreferenceManager.screenHeight / 2);

        for (int i = 0; i < this.deck.dealCardViews.length; i++) {
            if (this.deck.dealCardViews[i].getAnimation() != null) {
                this.deck.dealCardViews[i].clearAnimation();
            }
            // Handler() uses the calling thread's looper; with five views the starters run at 0,
            // 50, 100, 150 and 200 ms.
            new Handler().postDelayed(new DealAnimationStarter(this, i, translateX, translateY), i * 50);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
