/*
 * Reacts to the full-screen lifecycle of a loaded AdMob interstitial, reaching the singleton,
 * context and unit id through the load callback that created it.
 */
package download.bible.pabjxpity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

import download.bible.StraitHands;

class AdmobShowCallback extends FullScreenContentCallback {

    final AdmobLoadCallback loadCallback;

    AdmobShowCallback(AdmobLoadCallback loadCallback) {
        super();
        this.loadCallback = loadCallback;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        loadCallback.admobInterstitial.ad = null;
        loadCallback.admobInterstitial.analytics.logEvent(loadCallback.context, "Admob", "Interstitial", "Closed");
        // Clearing the flag makes showAd return false until a later load succeeds; no reload
        // starts here.
        StraitHands.admobAdLoaded = false;
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        loadCallback.admobInterstitial.ad = null;
        // Shares the StraitHands retry counter with load failures, so a failed show reloads only
        // while the incremented count stays at most 3.
        if (++StraitHands.admobRetryCount <= 3) {
            loadCallback.admobInterstitial.loadAd(loadCallback.context, loadCallback.adUnitId);
        }
        loadCallback.admobInterstitial.analytics.logEvent(
                loadCallback.context, "Admob", "Interstitial", "Failed: " + adError);
    }

    @Override
    public void onAdShowedFullScreenContent() {}

    @Override
    public void onAdClicked() {
        loadCallback.admobInterstitial.analytics.logEvent(loadCallback.context, "Admob", "Interstitial", "Clicked");
        StraitHands.admobAdLoaded = false;
    }
}
