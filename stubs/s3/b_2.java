/*
 * Stand-in for Google Mobile Ads' NativeAdOptions and NativeAdOptions.Builder
 * (com.google.android.gms.ads.nativead), under the obfuscated names the app's code uses.
 */
package s3;

import d3.s_2;

public class b_2 {
    final s_2 videoOptions;

    b_2(s_2 videoOptions) {
        this.videoOptions = videoOptions;
    }

    public static class a_2 {
        private s_2 videoOptions;

        /** setVideoOptions(VideoOptions) */
        public a_2 g(s_2 videoOptions) {
            this.videoOptions = videoOptions;
            return this;
        }

        /** build() */
        public b_2 a() {
            return new b_2(videoOptions);
        }
    }
}
