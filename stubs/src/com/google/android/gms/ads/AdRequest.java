package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' ad request, which can't reach an ad server here: an empty
 * request that the stand-in ads accept.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
