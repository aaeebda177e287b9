/*
 * Stand-in for Google Mobile Ads' AdRequest and AdRequest.Builder (com.google.android.gms.ads), under
 * the obfuscated names the app's code uses. A request carries no targeting here.
 */
package d3;

public class e_2 {
    e_2() {
    }

    public static class a_2 {
        /** build() */
        public e_2 c() {
            return new e_2();
        }
    }
}
