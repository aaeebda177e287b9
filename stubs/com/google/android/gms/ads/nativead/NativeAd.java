/*
 * Stand-in for Google Mobile Ads' NativeAd. No ad network is reachable here, so no NativeAd is ever
 * delivered; the getters are those the app reads when it shows one.
 */
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
    public abstract void destroy();

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
