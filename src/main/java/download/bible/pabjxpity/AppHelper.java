package download.bible.pabjxpity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The app's shared helpers. */
public enum AppHelper {
    INSTANCE;

    public SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
    }

    /**
     * The database keeps its texts in a hidden form. No decoder ships with this build: the stored
     * value is handed on as it is.
     */
    public String decrypt(String text, String key) {
        return text;
    }

    /** Turns a stored "yyyy-MM-dd HH:mm:ss" timestamp into the locale's medium date. */
    public String formatDate(String date) {
        try {
            Date parsed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date);
            return java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(parsed);
        } catch (ParseException | NullPointerException e) {
            return date;
        }
    }

    /** Analytics is sent only while the device is online. */
    public boolean isAnalyticsEnabled(Context context) {
        return isNetworkAvailable(context);
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
