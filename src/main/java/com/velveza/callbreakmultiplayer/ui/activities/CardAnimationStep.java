/*
 * Runs one staggered step of the deck's card animation. Each step except the last shows its card
 * and slides it by the shared offset. The last step hides every card and hands control back to the
 * deck through finishCardAnimation.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import android.view.View;
import android.view.animation.TranslateAnimation;

class CardAnimationStep implements Runnable { 
    final int cardIndex; 

    final CardAnimationListener listener; 

    final int dx; 

    final int dy; 

    CardAnimationStep(CardAnimationListener listenerRef, int cardIndexVal, int dxVal, int dyVal) { 
        this.listener = listenerRef; 
        this.cardIndex = cardIndexVal; 
        this.dx = dxVal; 
        this.dy = dyVal; 
    }

    @Override
    public void run() {
        System.out.println(">>>> start anim:::::" + cardIndex);
        // The last index is the finishing step rather than a move, so its card is never
        // translated. With four cards, indexes 0 to 2 slide and index 3 ends the sequence at 150
        // ms. Earlier 500 ms slides are still running then, so they are cleared here.
        if (cardIndex == (listener.deck.cardViews.length - 1)) {
            for (int i = 0; i < listener.deck.cardViews.length; i++) {
                if (listener.deck.cardViews[i].getAnimation() != null) {
                    listener.deck.cardViews[i].clearAnimation();
                }
                listener.deck.cardViews[i].setVisibility(View.GONE);
            }
            // The index passed is the listener's cardIndex, not this step's index.
            listener.deck.finishCardAnimation(listener.cardIndex);
        } else {
            // The translation is relative to the view's own position, from (0, 0) to (dx, dy), and
            // lasts 500 ms.
            TranslateAnimation anim = new TranslateAnimation(0, dx, 0, dy);
            anim.setDuration(500);
            listener.deck.cardViews[cardIndex].setVisibility(View.VISIBLE);
            listener.deck.cardViews[cardIndex].startAnimation(anim);
        }
    }
}
