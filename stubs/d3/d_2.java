/*
 * Stand-in for Google Mobile Ads' AdLoader and AdLoader.Builder (com.google.android.gms.ads), under
 * the obfuscated names the app's code uses. No ad network is reachable here: every load answers
 * "no fill" through the AdListener's onAdFailedToLoad, on the main looper.
 */
package d3;

import android.content.Context;

import com.google.android.gms.ads.nativead.a_2.c_2;

public class d_2 {
    private final b_2 adListener;

    d_2(b_2 adListener) {
        this.adListener = adListener;
    }

    /** loadAd(AdRequest) */
    public void a(e_2 request) {
        k_2.postNoFill(error -> {
            if (adListener != null) {
                adListener.g(error);
            }
        });
    }

    public static class a_2 {
        private final Context context;
        private final String adUnitId;
        private c_2 nativeAdListener;
        private s3.b_2 nativeAdOptions;
        private b_2 adListener;

        public a_2(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        /** forNativeAd(NativeAd.OnNativeAdLoadedListener) */
        public a_2 c(c_2 listener) {
            this.nativeAdListener = listener;
            return this;
        }

        /** withNativeAdOptions(NativeAdOptions) */
        public a_2 g(s3.b_2 options) {
            this.nativeAdOptions = options;
            return this;
        }

        /** withAdListener(AdListener) */
        public a_2 e(b_2 listener) {
            this.adListener = listener;
            return this;
        }

        /** build() */
        public d_2 a() {
            return new d_2(adListener);
        }
    }
}
