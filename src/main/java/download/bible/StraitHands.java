package download.bible;

import android.app.Application;
import android.content.Context;

/** The application: holds the process-wide state that the screens and services share. */
public class StraitHands extends Application {
    private static StraitHands instance;

    /** The text mode (pref "xalreaElder") handed to AppHelper.decrypt. */
    public static String language = "DEFAULT";
    /** Set once the bundled database is installed and ready. */
    public static boolean ready;
    /** Tries of getRandomBlessing on an empty result, shared across calls. */
    public static int retryCount;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static StraitHands getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }
}
