package com.velveza.callbreakmultiplayer.ui.activities;

import android.os.Handler;
import android.view.animation.Animation;

import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

/**
 * When the chest animation ends, this schedules one slide per chest chip.
 */
class AnimationEndListener implements Animation.AnimationListener {
    final /* synthetic */ PlayingScreen this$0;
    final /* synthetic */ int val$playerPosIndex;

    AnimationEndListener(PlayingScreen this$0, int i) {
        this.this$0 = this$0;
        this.val$playerPosIndex = i;
    }

    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationEnd(Animation animation) {
        // The slide offset is measured from the screen centre to the stored chest position.
        int endX = this.this$0.chestChips[0] - (PreferenceManager.screenHeight / 2);
        int endY = this.this$0.chestChips[1] - (PreferenceManager.screenWidth / 2);
        int i = 0;
        while (i < this.this$0.chestChipsImageViews.length) {
            if (this.this$0.chestChipsImageViews[i].getAnimation() != null) {
                this.this$0.chestChipsImageViews[i].clearAnimation();
            }
            // Chip i starts after i * 50 ms. With 5 chips, the last runnable is posted at 200 ms.
            new Handler().postDelayed(new CardSlideRunnable(new StaggeredAnimationListener(this.this$0, this.val$playerPosIndex), i, endX, endY), (long) (i * 50));
            i++;
        }
    }

    public void onAnimationRepeat(Animation animation) {
    }
}
