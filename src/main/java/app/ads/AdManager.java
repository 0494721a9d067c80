/*
 * Keeps one interstitial ad for the whole process, loads it when created and again after each
 * close, and shows it on request either every time or at random. getInstance builds the single
 * AdManager from the first Context it receives, and later calls reuse it and ignore their Context.
 * The ad listener and showAdWithChance share the one InterstitialAd and the static showWhenLoaded
 * flag.
 */
package app.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.velveza.callbreakmultiplayer.R;

import java.util.Random;

public class AdManager {

    /**
     * Read in onAdLoaded: when true, the next finished load shows the ad at once, and the flag is
     * then cleared.
     */
    private static boolean showWhenLoaded = false;
    private static AdManager instance = null;
    private InterstitialAd interstitialAd = null;

    private AdManager(final Context mContext) {
        interstitialAd = new InterstitialAd(mContext);

        interstitialAd.setAdUnitId(mContext.getResources().getString(R.string.interstitial_id));
        interstitialAd.setAdListener(new BaseAdListener(mContext) {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                System.out.println(">>>> is show ad:::" + showWhenLoaded);
                if (showWhenLoaded) {
                    interstitialAd.show();
                }

                // Cleared after every load, whether or not the ad was shown, so one request to
                // show gives at most one show.
                showWhenLoaded = false;
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Reloading after close keeps an ad ready for the next showAdWithChance call.
                loadAd();
            }
        });

        loadAd();
    }

    public static AdManager getInstance(Context context) {

        if (instance == null) {
            instance = new AdManager(context);
        }

        return instance;
    }

    public void loadAd() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * nextInt throws unless chance is at least 1. With chance 1 the ad is shown whenever it is
     * loaded. Otherwise only num 1 shows it, so chance 4 gives about one show in four calls. If no
     * ad is ready and none is loading, a load is started instead of showing.
     */
    public void showAdWithChance(int chance) {
        int num;


        num = new Random().nextInt(chance);

        Log.d("Advert random", "Ads num :- " + num);

        if (chance == 1) {
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else if (!interstitialAd.isLoading()) {
                loadAd();
            }
        } else {
            if (num == 1) {
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else if (!interstitialAd.isLoading()) {
                    loadAd();
                }
            }
        }
    }
}
