/*
 * Stand-in for Google Mobile Ads' FullScreenContentCallback (com.google.android.gms.ads), under the
 * obfuscated names the app's code uses. Every callback does nothing unless overridden.
 */
package d3;

public abstract class j_2 {
    /** onAdClicked */
    public void a() {
    }

    /** onAdDismissedFullScreenContent */
    public void b() {
    }

    /** onAdFailedToShowFullScreenContent */
    public void c(a_2 adError) {
    }

    /** onAdShowedFullScreenContent */
    public void e() {
    }
}
