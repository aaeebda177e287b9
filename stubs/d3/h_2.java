/*
 * Stand-in for Google Mobile Ads' AdView (com.google.android.gms.ads), under the obfuscated names the
 * app's code uses. No ad network is reachable here: every load answers "no fill" through the
 * AdListener's onAdFailedToLoad, on the main looper, and the view stays empty.
 */
package d3;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;

public class h_2 extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private b_2 adListener;
    private boolean destroyed;
    private boolean paused;

    public h_2(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(b_2 adListener) {
        this.adListener = adListener;
    }

    /** loadAd(AdRequest): the listener in place when the answer arrives receives it. */
    public void b(e_2 request) {
        k_2.postNoFill(error -> {
            if (!destroyed && adListener != null) {
                adListener.g(error);
            }
        });
    }

    /** destroy() */
    public void a() {
        destroyed = true;
        adListener = null;
    }

    /** pause() */
    public void c() {
        paused = true;
    }

    /** resume() */
    public void d() {
        paused = false;
    }
}
