/*
 * Stand-in for Google Mobile Ads' AdError (com.google.android.gms.ads.AdError), under the obfuscated
 * name the app's code uses. Google Mobile Ads is not served here.
 */
package d3;

public class a_2 {
    private final int code;
    private final String message;
    private final String domain;

    public a_2(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    @Override
    public String toString() {
        return "{ Code: " + code + ", Message: " + message + ", Domain: " + domain + " }";
    }
}
