/*
 * Handles the outcome of one AdMob interstitial load by writing the result into the
 * AdmobInterstitial singleton; it keeps the context and unit id so a failed load can be requested
 * again.
 */
package download.bible.pabjxpity;

import android.content.Context;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import download.bible.StraitHands;

class AdmobLoadCallback extends InterstitialAdLoadCallback {

    final AdmobInterstitial admobInterstitial;

    final Context context;

    final String adUnitId;

    AdmobLoadCallback(AdmobInterstitial admobInterstitial, Context context, String adUnitId) {
        super();
        this.admobInterstitial = admobInterstitial;
        this.context = context;
        this.adUnitId = adUnitId;
    }


    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        admobInterstitial.ad = null;
        // The retry counter lives in StraitHands and is shared with the show callback, so load and
        // show failures together allow a reload only while the incremented count is at most 3.
        if(++StraitHands.admobRetryCount <= 3) {
            admobInterstitial.loadAd(context, adUnitId);
        }
        admobInterstitial.analytics.logEvent(context, "Admob", "Interstitial", "Failed: " + adError);
    }

    @Override
    public void onAdLoaded(InterstitialAd interstitialAd) {
        StraitHands.admobAdLoaded = true;
        admobInterstitial.ad = interstitialAd;
        admobInterstitial.ad.setFullScreenContentCallback(new AdmobShowCallback(this));
    }
}
