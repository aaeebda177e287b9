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
    /** 0 while the splash runs, 1 once it has handed over to a screen. */
    public static int lifecycleState;
    public static boolean splashStarted;
    public static boolean splashReady;
    public static boolean inForeground;
    public static int backPressCount;
    public static int lastOrientation;
    public static int launchCount;
    /** Reset to 0 as each screen opens. */
    public static int screenState;
    public static boolean admobEnabled;
    public static boolean admobAdLoaded;
    public static int admobRetryCount;
    public static boolean facebookEnabled;
    public static boolean facebookAdLoaded;
    public static int facebookRetryCount;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity or service is created, so getInstance and
        // getAppContext are set for them.
        instance = this;
    }

    /** The onboarding slide action (a title string id, or 0) that the next slide replays. */
    private int pendingAction;

    /**
     * This is kept on the application object, so it lasts across screens but not across a process
     * restart.
     */
    public void setPendingAction(int action) {
        pendingAction = action;
    }

    public int getPendingAction() {
        return pendingAction;
    }

    /** Told when the splash (ad) screen is done. */
    public interface SplashCallback {
        void onFinished();
    }

    /** Shows the splash ad over the activity; with no ad network in this build there is none, so it finishes at once. */
    public void showSplash(android.app.Activity activity, SplashCallback callback) {
        callback.onFinished();
    }

    public static StraitHands getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        // This works only once onCreate has run; before that, instance is null.
        return instance.getApplicationContext();
    }
}
