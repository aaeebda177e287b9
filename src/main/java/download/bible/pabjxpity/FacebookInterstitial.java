/*
 * Loads and shows a Facebook Audience Network interstitial held in an enum singleton. loadAd
 * replaces the interstitial field with a new ad object and attaches a listener that logs events,
 * updates StraitHands.facebookAdLoaded and retries failed loads; showAd shows either AppHelper's
 * alternative ad or the loaded interstitial.
 */
package download.bible.pabjxpity;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import download.bible.R;
import download.bible.StraitHands;

public enum FacebookInterstitial {
	INSTANCE;
	
	public InterstitialAd interstitial;
	private final Analytics analytics = Analytics.INSTANCE;
	private final AppHelper appHelper = AppHelper.INSTANCE;

	public boolean showAd(Context ctx) {
		boolean shown = false;

		if (appHelper.useAlternativeAd(ctx)) {
			appHelper.showAlternativeAd(ctx, "");
			shown = true;
		} else {
			// Returns true only if the ad object exists, reports itself loaded and its show call
			// succeeds.
			if(interstitial != null && interstitial.isAdLoaded() && interstitial.show()) {
				shown = true;
			}
		}
		
		return shown;
	}

	public void loadAd(Context context) {
		interstitial = new InterstitialAd(context, context.getResources().getString(R.string.lpestilTomxf));
		
		InterstitialAdListener listener = new InterstitialAdListener() {			
			@Override
			public void onInterstitialDisplayed(Ad ad) {}
			
			@Override
			public void onLoggingImpression(Ad ad) {}
			
			@Override
			public void onInterstitialDismissed(Ad ad) {
				analytics.logEvent(context, "Facebook Ads", "Interstitial", "Closed");
				StraitHands.facebookAdLoaded = false;
			}
			
			@Override
			public void onError(Ad ad, AdError error) {
				// Each error increments the shared StraitHands counter; a reload starts only while
				// the new value is below 3, and each reload replaces interstitial again.
				if(++StraitHands.facebookRetryCount < 3) {
					loadAd(context);
				}
				
				analytics.logEvent(context, "Facebook Ads", "Interstitial", "Error: " + error.getErrorMessage());
			}
			
			@Override
			public void onAdLoaded(Ad ad) {
				StraitHands.facebookAdLoaded = true;
			}
			
			@Override
			public void onAdClicked(Ad ad) {
				analytics.logEvent(context, "Facebook Ads", "Interstitial", "Clicked");
				StraitHands.facebookAdLoaded = false;
			}
		};
		interstitial.loadAd(interstitial.buildLoadAdConfig().withAdListener(listener).build());
	}
}
