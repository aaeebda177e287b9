/*
 * Stand-in for Google Mobile Ads' LoadAdError (com.google.android.gms.ads.LoadAdError), under the
 * obfuscated name the app's code uses. With no ad network here every load ends in NO_FILL.
 */
package d3;

import android.os.Handler;
import android.os.Looper;

public class k_2 extends a_2 {
    static final int ERROR_CODE_NO_FILL = 3;

    public k_2(int code, String message, String domain) {
        super(code, message, domain);
    }

    /** Posts the "no fill" answer to the main looper, as the SDK answers loads asynchronously. */
    public static void postNoFill(final Answer answer) {
        new Handler(Looper.getMainLooper()).post(() -> answer.deliver(new k_2(ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads")));
    }

    public interface Answer {
        void deliver(k_2 error);
    }
}
