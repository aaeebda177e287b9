/*
 * Stand-in for Google Mobile Ads' NativeAdOptions and NativeAdOptions.Builder.
 */
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.VideoOptions;

public class NativeAdOptions {
    final VideoOptions videoOptions;

    NativeAdOptions(VideoOptions videoOptions) {
        this.videoOptions = videoOptions;
    }

    public static class Builder {
        private VideoOptions videoOptions;

        public Builder setVideoOptions(VideoOptions videoOptions) {
            this.videoOptions = videoOptions;
            return this;
        }

        /**
         * Nothing here reads these options, unlike the SDK's native-ad loads.
         */
        public NativeAdOptions build() {
            return new NativeAdOptions(videoOptions);
        }
    }
}
