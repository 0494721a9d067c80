package com.velveza.callbreakmultiplayer.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.velveza.callbreakmultiplayer.R;

import java.util.Random;

import app.ads.BaseAdListener;

/**
 * Keeps one interstitial for the whole app (the splash loads it, the dashboard shows it), loads and
 * shows rewarded videos on request, and shows a loading dialog while a screen waits for an ad.
 * isAdLoaded is true while an interstitial is ready; loadFailed is true while none is on its way
 * (before the first load and after a failed one), so a wait on the two flags always ends.
 */
public class InterstitialAdManager {

    private static InterstitialAdManager instance = null;

    public volatile boolean isAdLoaded = false;
    public volatile boolean loadFailed = true;

    private InterstitialAd interstitialAd = null;
    private Runnable onInterstitialClosed = null;
    private Dialog loadingDialog = null;

    public interface RewardListener {
        void onUserEarnedReward(RewardItem rewardItem);

        void onAdClosed();
    }

    private InterstitialAdManager() {
    }

    public static synchronized InterstitialAdManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new InterstitialAdManager();
        }
        return instance;
    }

    /**
     * The ad object is made on the first call and kept; every call starts a new load.
     */
    public void loadInterstitialAd(Activity activity, String adUnitId) {
        if (interstitialAd == null) {
            Context context = activity.getApplicationContext();
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(adUnitId);
            interstitialAd.setAdListener(new BaseAdListener(context) {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    isAdLoaded = true;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    loadFailed = true;
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    Runnable closed = onInterstitialClosed;
                    onInterstitialClosed = null;
                    if (closed != null) {
                        closed.run();
                    }
                    requestInterstitial();
                }
            });
        }
        requestInterstitial();
    }

    private void requestInterstitial() {
        isAdLoaded = false;
        loadFailed = false;
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows the ready interstitial about one time in chance (always for 1) and runs onClosed once
     * it is closed. When no ad is shown, onClosed runs at once.
     */
    public void showInterstitialAd(Activity activity, int chance, Runnable onClosed) {
        if (interstitialAd != null && interstitialAd.isLoaded() && new Random().nextInt(chance) == 0) {
            isAdLoaded = false;
            onInterstitialClosed = onClosed;
            interstitialAd.show();
        } else if (onClosed != null) {
            onClosed.run();
        }
    }

    /**
     * Loads a rewarded video and shows it as soon as it is ready. The loading dialog is dismissed
     * on either outcome; the listener hears of the reward and of the close.
     */
    public void loadRewardedAd(final Activity activity, final RewardListener listener) {
        RewardedAd.load(activity, activity.getString(R.string.reward_video_id), new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                super.onAdLoaded(rewardedAd);
                dismissDialogOnUiThread(activity);
                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        listener.onAdClosed();
                    }
                });
                rewardedAd.show(activity, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        listener.onUserEarnedReward(rewardItem);
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                dismissDialogOnUiThread(activity);
            }
        });
    }

    /**
     * A small spinner that cannot be cancelled; it stays until dismissDialogOnUiThread.
     */
    public void showLoadingDialog(Activity activity) {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = new Dialog(activity);
            loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            loadingDialog.setContentView(new ProgressBar(activity));
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissDialogOnUiThread(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadingDialog = null;
            }
        });
    }

    /**
     * Sticky immersive full screen (flags 5894), as the app applies to every screen.
     */
    public void hideSystemUi(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(5894);
    }
}
