/*
 * Stand-in for Google Mobile Ads' NativeAd (com.google.android.gms.ads.nativead), under the
 * obfuscated names the app's code uses. No ad network is reachable here, so no NativeAd is ever
 * delivered; the getters are those the app reads when it shows one.
 */
package com.google.android.gms.ads.nativead;

public abstract class a_2 {
    /** destroy() */
    public abstract void a();

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    /** NativeAd.OnNativeAdLoadedListener */
    public interface c_2 {
        /** onNativeAdLoaded(NativeAd) */
        void a(a_2 nativeAd);
    }
}
