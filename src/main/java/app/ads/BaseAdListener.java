package app.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;

/**
 * Interstitial listener that logs each ad event; the ad managers extend it with what they do on
 * each event.
 */
public class BaseAdListener extends AdListener {

    protected Context context;

    public BaseAdListener(Context context) {
        this.context = context;
    }

    @Override
    public void onAdLoaded() {
        Log.d("Advert", "Ad loaded");
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        Log.d("Advert", "Ad failed to load :- " + errorCode);
    }

    @Override
    public void onAdClosed() {
        Log.d("Advert", "Ad closed");
    }
}
