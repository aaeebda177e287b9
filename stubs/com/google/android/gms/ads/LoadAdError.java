/*
 * Stand-in for Google Mobile Ads' LoadAdError. With no ad network here every load ends in NO_FILL.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class LoadAdError extends AdError {
    static final int ERROR_CODE_NO_FILL = 3;

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    /** Posts the "no fill" answer to the main looper, as the SDK answers loads asynchronously. */
    public static void postNoFill(final Answer answer) {
        new Handler(Looper.getMainLooper()).post(() -> answer.deliver(new LoadAdError(ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads")));
    }

    public interface Answer {
        void deliver(LoadAdError error);
    }
}
