/*
 * Sends screen views and custom events to Firebase Analytics and the Facebook app-events logger;
 * each backend is skipped until its init method has set the logger.
 */
package download.bible.pabjxpity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

public enum Analytics {
    INSTANCE;
    private FirebaseAnalytics firebase;
    private static AppEventsLogger facebookLogger;

    /**
     * Screen views go to Firebase only and are not gated by AppHelper's analytics setting.
     */
    public void logScreenView(Activity activity, String screenName){
        if(firebase != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, activity.getLocalClassName());
            firebase.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }
    }
    public void logEvent(Context context, String name, String action, String label) {
        if (AppHelper.INSTANCE.isAnalyticsEnabled(context)) {
            if (firebase != null) {
                Bundle bundle = new Bundle();
                bundle.putString("Action", action);
                bundle.putString("Label", label);
                // Firebase gets the name with spaces turned into underscores, so "Facebook Ads"
                // becomes "Facebook_Ads", plus fixed Action and Label parameters.
                firebase.logEvent(name.replaceAll(" ", "_"), bundle);
            }
            if (facebookLogger != null) {
                Bundle b = new Bundle();
                // Facebook instead keys the parameter by the action itself, for example
                // Interstitial mapped to Closed, and keeps the event name unchanged.
                b.putString(action, label);
                facebookLogger.logEvent(name, b);
            }
        }
    }

    public void initFirebase(Context context) {
        firebase = FirebaseAnalytics.getInstance(context);
    }

    public void initFacebook(Context context) {
        facebookLogger = AppEventsLogger.newLogger(context);
    }
}
