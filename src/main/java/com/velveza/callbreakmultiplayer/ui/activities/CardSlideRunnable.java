/*
 * Runs one step of the staggered deal animation. StaggeredAnimationListener posts one instance per
 * deal card, and each instance slides its card by the shared deck offset, except the one for the
 * final index, which ends the deal.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import android.view.View;
import android.view.animation.TranslateAnimation;

class CardSlideRunnable implements Runnable {
    final StaggeredAnimationListener listener;
    final int index;
    final int dx;
    final int dy;

    CardSlideRunnable(StaggeredAnimationListener listener, int index, int finalX, int finalY) {
        this.listener = listener;
        this.index = index;
        dx = finalX;
        dy = finalY;
    }

    @Override
    public void run() {
        System.out.println(">>>> start anim:::::" + index);

        // The last index does not animate its own card. It clears and hides every deal card, then
        // passes the listener's index to onCardsDealt.
        if (index == listener.screen.dealCards.length - 1) {
            for (int j = 0; j < listener.screen.dealCards.length; j++) {
                if (listener.screen.dealCards[j].getAnimation() != null) {
                    listener.screen.dealCards[j].clearAnimation();
                }

                listener.screen.dealCards[j].setVisibility(View.GONE);
            }
            listener.screen.onCardsDealt(listener.index);
        } else {
            // The offsets are relative to where the card is laid out, so it moves by (dx, dy) over
            // 500 ms.
            TranslateAnimation anim = new TranslateAnimation(0, dx, 0, dy);  // card move animation
            anim.setDuration(500);
            listener.screen.dealCards[index].setVisibility(View.VISIBLE);
            listener.screen.dealCards[index].startAnimation(anim);
        }
    }
}
