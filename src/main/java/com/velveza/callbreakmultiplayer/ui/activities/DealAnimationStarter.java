/*
 * Runs one staggered step of a deal. For any index but the last, it shows that card view and
 * slides it by the given offset over 500 ms. The starter for the last index instead clears and
 * hides every deal card view and passes the step to PlayingScreen3Deck.finishDealStep.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import android.view.View;
import android.view.animation.TranslateAnimation;

class DealAnimationStarter implements Runnable {
    final DealAnimationListener listener;
    final int index;
    final int translateX;
    final int translateY;

    DealAnimationStarter(DealAnimationListener listener, int index, int translateX, int translateY) {
        this.listener = listener;
        this.index = index;
        this.translateX = translateX;
        this.translateY = translateY;
    }

    @Override
    public void run() {
        System.out.println(">>>> start anim:::::" + index);

        // This starter is posted last, with a delay of (length-1)*50 ms, so it ends the step after
        // the earlier starters have begun.
        if (this.index == this.listener.deck.dealCardViews.length - 1) {
            int i = 0;
            while (i < this.listener.deck.dealCardViews.length) {
                if (this.listener.deck.dealCardViews[i].getAnimation() != null) {
                    this.listener.deck.dealCardViews[i].clearAnimation();
                }
                this.listener.deck.dealCardViews[i].setVisibility(View.GONE);
                i++;
            }
            PlayingScreen3Deck.finishDealStep(this.listener.deck, this.listener.step);
            return;
        }

        // The deltas are relative to the view's own position, so every card moves by the same
        // centre-to-target vector.
        TranslateAnimation anim = new TranslateAnimation(0f, (float) this.translateX, 0f, (float) this.translateY);
        anim.setDuration(500);
        this.listener.deck.dealCardViews[index].setVisibility(View.VISIBLE);
        this.listener.deck.dealCardViews[index].startAnimation(anim);
    }
}
