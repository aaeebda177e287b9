/*
 * Stand-in for Google Mobile Ads' InterstitialAd (com.google.android.gms.ads.interstitial), under the
 * obfuscated names the app's code uses. No ad network is reachable here: every load answers
 * "no fill" through the load callback, on the main looper, so no InterstitialAd is ever made.
 */
package o3;

import android.app.Activity;
import android.content.Context;

import d3.e_2;
import d3.j_2;
import d3.k_2;

public abstract class a_2 {
    /** load(Context, String, AdRequest, InterstitialAdLoadCallback) */
    public static void a(Context context, String adUnitId, e_2 request, final b_2 loadCallback) {
        k_2.postNoFill(loadCallback::a);
    }

    /** setFullScreenContentCallback(FullScreenContentCallback) */
    public abstract void b(j_2 callback);

    /** show(Activity) */
    public abstract void d(Activity activity);
}
