/*
 * Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads.AdListener), under the
 * obfuscated names the app's code uses. Every callback does nothing unless overridden.
 */
package d3;

public abstract class b_2 {
    /** onAdClicked */
    public void N() {
    }

    /** onAdClosed */
    public void f() {
    }

    /** onAdFailedToLoad */
    public void g(k_2 loadAdError) {
    }

    /** onAdLoaded */
    public void l() {
    }

    /** onAdOpened */
    public void p() {
    }
}
