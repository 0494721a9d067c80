/*
 * When a card animation ends, this listener clears any animation still running on each of the
 * deck's card views. It then schedules one CardAnimationStep per card, 50 ms apart, all carrying
 * the same offset. That offset is the deck's centerLocation minus half of
 * PreferenceManager.screenHeight and half of screenWidth.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import android.os.Handler;
import android.view.animation.Animation;

import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

class CardAnimationListener implements Animation.AnimationListener { 
    final PlayingScreen3Deck deck; 

    final int cardIndex; 

    CardAnimationListener(PlayingScreen3Deck deckRef, int cardIndexVal) { 
        this.deck = deckRef; 
        this.cardIndex = cardIndexVal; 
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        int dx = deck.centerLocation[0] - (PreferenceManager.screenHeight / 2);
        int dy = deck.centerLocation[1] - (PreferenceManager.screenWidth / 2);
        for (int i = 0; i < deck.cardViews.length; i++) {
            if (deck.cardViews[i].getAnimation() != null) {
                deck.cardViews[i].clearAnimation();
            }
            // Card i runs after i * 50 ms, so with four cards the steps run at 0, 50, 100 and 150
            // ms. The step for the last index hides the cards instead of moving one.
            new Handler().postDelayed(
                new CardAnimationStep(CardAnimationListener.this, i, dx, dy),
                i * 50);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
