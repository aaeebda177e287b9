/*
 * Stand-in for Google Mobile Ads' VideoOptions and VideoOptions.Builder.
 */
package com.google.android.gms.ads;

public class VideoOptions {
    /**
     * No code here reads startMuted, unlike the SDK.
     */
    final boolean startMuted;

    VideoOptions(boolean startMuted) {
        this.startMuted = startMuted;
    }

    public static class Builder {
        private boolean startMuted = true;

        public Builder setStartMuted(boolean startMuted) {
            this.startMuted = startMuted;
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions(startMuted);
        }
    }
}
