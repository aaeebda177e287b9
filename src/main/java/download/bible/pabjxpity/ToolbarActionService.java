/*
 * Handles taps on the toolbar notification's buttons on IntentService's worker thread. Each
 * intent's action names a screen. The service collapses the notification shade on older Android
 * and records the action under ExtraData. It then starts either the splash screen carrying that
 * action or the matching activity directly. The Daily action also copies the day's verse from
 * AppHelper.getDailyVerse into the intent's extras.
 */
package download.bible.pabjxpity;

import download.bible.start.SplashActivity;
import download.bible.audqtwzsed.BrotheWrath;
import download.bible.DiscoveManner;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import download.bible.activity.FavoritesActivity;
import download.bible.activity.NotesActivity;

import java.util.ArrayList;

public class ToolbarActionService extends IntentService {
    private final Analytics logger = Analytics.INSTANCE;
    private final AppHelper settings = AppHelper.INSTANCE;

    public ToolbarActionService() {
        super("notificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        // Apps cannot send ACTION_CLOSE_SYSTEM_DIALOGS from Android 12 on, so the shade is closed
        // only on older versions. A failure is logged and handling goes on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            try {
                Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                context.sendBroadcast(it);
            } catch (Exception e) {
                logger.logEvent(context, "Tool service", "Close notification", "Error: " + e);
            }
        }
        Intent notificationIntent = null;
        String action = null;
        if (intent != null) {
            action = intent.getAction();
            logger.logEvent(context, "Toolbar", "Action", action);
        }
        // Written even when action is null, which stores null under ExtraData.
        settings.getPrefs(context).edit().putString("ExtraData", action).apply();
        if (action!=null) {
            // When isStarted is false and shouldShowStartScreen is true, every action goes to
            // SplashActivity as the Action extra. Otherwise, for example, Favorites opens
            // FavoritesActivity directly.
            if (!settings.isStarted(context) && settings.shouldShowStartScreen(context)) {
                notificationIntent = new Intent(context, SplashActivity.class);
                notificationIntent.putExtra("Action", action);
            } else {
                switch (action) {
                    case "Bible":
                        notificationIntent = new Intent(context, DiscoveManner.class);
                        break;
                    case "Favorites":
                        notificationIntent = new Intent(context, FavoritesActivity.class);
                        break;
                    case "Notes":
                        notificationIntent = new Intent(context, NotesActivity.class);
                        break;
                    case "Settings":
                        notificationIntent = new Intent(context, SettingsActivity.class);
                        break;
                    case "Daily":
                        notificationIntent = new Intent(context, BrotheWrath.class);
                        ArrayList<String> dataList = settings.getDailyVerse(context);
                        // A non-empty list must hold at least eight entries. Index 6 is not read,
                        // and entries 0, 2, 4, 5 and 7 must be whole numbers or parseInt throws.
                        if (dataList.size() > 0) {
                            int chapQuant = Integer.parseInt(dataList.get(0));
                            String verseText = dataList.get(1);
                            int verseBook = Integer.parseInt(dataList.get(2));
                            String verseBookName = dataList.get(3);
                            int verseNumber = Integer.parseInt(dataList.get(4));
                            int verseChapter = Integer.parseInt(dataList.get(5));
                            int imageBg = Integer.parseInt(dataList.get(7));

                            notificationIntent.putExtra("ChapQuant", chapQuant);
                            notificationIntent.putExtra("v_text", verseText);
                            notificationIntent.putExtra("b_name", verseBookName);
                            notificationIntent.putExtra("v_number", verseNumber);
                            notificationIntent.putExtra("c_number", verseChapter);
                            notificationIntent.putExtra("b_id", verseBook);
                            notificationIntent.putExtra("imgBg", imageBg);
                            notificationIntent.putExtra("from", "daily");
                        }
                        // An empty list still opens BrotheWrath, only without verse extras.
                        break;
                    case "Random":
                        notificationIntent = new Intent(context, BrotheWrath.class);
                        break;
                }
            }
            // An unknown action leaves the intent null, so nothing starts. NEW_TASK is needed to
            // start an activity from a service, and CLEAR_TOP closes any screens above an existing
            // copy of the target.
            if (notificationIntent!=null) {
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(notificationIntent);
            }
        }
    }
}
