/*
 * Stand-in for Google Mobile Ads' VideoOptions and VideoOptions.Builder (com.google.android.gms.ads),
 * under the obfuscated names the app's code uses.
 */
package d3;

public class s_2 {
    final boolean startMuted;

    s_2(boolean startMuted) {
        this.startMuted = startMuted;
    }

    public static class a_2 {
        private boolean startMuted = true;

        /** setStartMuted(boolean) */
        public a_2 b(boolean startMuted) {
            this.startMuted = startMuted;
            return this;
        }

        /** build() */
        public s_2 a() {
            return new s_2(startMuted);
        }
    }
}
