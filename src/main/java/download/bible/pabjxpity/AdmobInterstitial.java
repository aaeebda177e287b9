/*
 * Loads an AdMob interstitial asynchronously and shows it later; the callback created in loadAd
 * fills the public ad field and sets StraitHands.admobAdLoaded, which showAd checks.
 */
package download.bible.pabjxpity;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import download.bible.StraitHands;
import androidx.appcompat.app.AppCompatActivity;

public enum AdmobInterstitial {
    INSTANCE;

    public InterstitialAd ad;
    final Analytics analytics = Analytics.INSTANCE;
    private boolean shown;
    private final AppHelper appHelper = AppHelper.INSTANCE;

    public void loadAd(final Context context,final String adUnitId) {
        InterstitialAd.load(context, adUnitId,
               new AdRequest.Builder().build(),
                new AdmobLoadCallback(this,context,adUnitId));
    }

    /**
     * The alternative ad takes precedence; otherwise the AdMob ad shows only when ad is non-null
     * and the shared loaded flag is set, and the callbacks clear that flag after a dismissal or
     * click.
     */
    public synchronized boolean showAd(Context activityContext, AppCompatActivity activity) {
        shown = false;
        if(appHelper.useAlternativeAd(activityContext)) {
            appHelper.showAlternativeAd(activityContext, "");
            shown = true;
        }else{
            if (ad != null && StraitHands.admobAdLoaded) {
                shown = true;
                ad.show(activity);
            }
        }
        return shown;
    }
}
