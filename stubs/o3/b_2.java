/*
 * Stand-in for Google Mobile Ads' InterstitialAdLoadCallback (com.google.android.gms.ads.interstitial),
 * under the obfuscated names the app's code uses. Every callback does nothing unless overridden.
 */
package o3;

import d3.k_2;

public abstract class b_2 {
    /** onAdFailedToLoad(LoadAdError) */
    public void a(k_2 loadAdError) {
    }

    /** onAdLoaded(InterstitialAd) */
    public void b(a_2 interstitialAd) {
    }
}
