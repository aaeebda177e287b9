/*
 * Receives push messages from Firebase Cloud Messaging and registers this device's token with the
 * app's own server. onMessageReceived copies five data fields into PushNotifier, which decides
 * what to show or run, and passes any missing field as an empty string. init checks the stored
 * token and app version in AppHelper's preferences and calls registerDevice when either is absent
 * or stale. registerDevice fetches the token, stores it with the version code, then hands it to
 * PushRegistrar for the server post.
 */
package download.bible.commenrehea;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import download.bible.pabjxpity.Analytics;
import download.bible.pabjxpity.AppHelper;

import java.util.Objects;

public class FcmMessagingService extends FirebaseMessagingService {
    private final AppHelper settings = AppHelper.INSTANCE;
    private final Analytics logger = Analytics.INSTANCE;

    /**
     * Set by getInstance on its first call, which builds the service with new; later calls return
     * the same object, with no locking.
     */
    private static FcmMessagingService instance = null;

    public static FcmMessagingService getInstance() {
        if(instance == null) {
            instance = new FcmMessagingService();
        }
        return instance;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Each of the five keys is looked up exactly as written, case included, and an absent key
        // becomes an empty string, so handleMessage never receives null for these values.
        String Title;
        if (remoteMessage.getData().get("Title")!=null){
            Title = remoteMessage.getData().get("Title");
        }else {
            Title = "";
        }

        String Description;
        if (remoteMessage.getData().get("Description")!=null){
            Description = remoteMessage.getData().get("Description");
        }else {
            Description = "";
        }

        String Link;
        if (remoteMessage.getData().get("Link")!=null){
            Link = remoteMessage.getData().get("Link");
        }else {
            Link = "";
        }

        String Extra;
        if (remoteMessage.getData().get("Extra")!=null){
            Extra = remoteMessage.getData().get("Extra");
        }else {
            Extra = "";
        }

        String BigImg;
        if (remoteMessage.getData().get("BigImg")!=null){
            BigImg = remoteMessage.getData().get("BigImg");
        }else {
            BigImg = "";
        }

        // The arguments follow handleMessage's order: title, description, link, extra, then image
        // address.
        PushNotifier.INSTANCE.handleMessage(this, Title, Description, Link, Extra, BigImg);
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
    }

    /** Registers the device with the push server unless this app version has already registered its token. */
    public void init(Context context) {
        SharedPreferences prefs = settings.getPrefs(context);
        // A missing version entry reads as Integer.MIN_VALUE. Registration runs whenever no token
        // is stored or the stored version differs from the current version code.
        if (prefs.getString("registration_id", "").isEmpty() || prefs.getInt("appVersion", Integer.MIN_VALUE) != settings.getVersionCode(context)) {
            registerDevice(context);
        }
    }

    public void registerDevice(Context context) {

        final SharedPreferences prefs = settings.getPrefs(context);
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    // A failure is only logged and nothing is stored, so the next init call tries
                    // again.
                    logger.logEvent(context, "Register FCM", "Fail", Objects.requireNonNull(task.getException()).toString());
                    return;
                }
                String token = task.getResult();
                int currentVersion = settings.getVersionCode(context);

                SharedPreferences.Editor editor = prefs.edit();

                // Saved before the server post, so from here on init treats this token as
                // registered for this version whatever the post returns.
                editor.putString("registration_id", token);
                editor.putInt("appVersion", currentVersion);
                editor.apply();

                // The callback runs on the main thread once the post ends and logs the same Ok
                // event whether the server replied or the result is null.
                PushRegistrar.INSTANCE.sendRegistration(token, new ResponseCallback() {
                    @Override
                    public void onResult(String result) {
                        logger.logEvent(context, "Register FCM", "Ok", "Fine");
                    }
                });
            }
        });
    }
}
