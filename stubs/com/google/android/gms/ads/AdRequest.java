/*
 * Stand-in for Google Mobile Ads' AdRequest and AdRequest.Builder. A request carries no targeting
 * here.
 */
package com.google.android.gms.ads;

public class AdRequest {
    AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
