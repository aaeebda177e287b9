/*
 * Turns an alarm broadcast into a daily-verse notification. For action "1" and an upgraded user it
 * reads a random row from BibleDatabase, saves it to the dailyVerse preference, builds collapsed
 * and expanded RemoteViews layouts chosen by API level, and posts them under one fixed
 * notification id with a tap intent that opens BrotheWrath; action "2" only reschedules alarms.
 * Before either, it reschedules alarms whenever AppHelper reports none scheduled.
 */
package download.bible.shelomiqtph;

import download.bible.audqtwzsed.MiserabRepays;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import app.bible.storage.BibleDatabase;
import download.bible.R;
import download.bible.StraitHands;
import download.bible.audqtwzsed.BrotheWrath;
import download.bible.pabjxpity.AppHelper;

import java.util.ArrayList;

public class PorteEnemie extends BroadcastReceiver {
    /**
     * Notification channel id, taken from the first four characters of a string resource on each
     * broadcast.
     */
    public String channelId;
    /**
     * Expanded layout; only set on API 21 and above, and read again after build on API 21 to 23.
     */
    private RemoteViews bigViews;

    @Override
    public void onReceive(Context context, Intent intent) {
        channelId = context.getResources().getString(R.string.hsapphirUevx);
        channelId = channelId.substring(0, 4);
        String source = intent.getAction();

        // A null or empty action does nothing, not even the alarm check below.
        if (source != null) {
            if (!source.equals("")) {
                AppHelper appHelper = AppHelper.INSTANCE;
                SharedPreferences prefs = appHelper.getPrefs(context);
                boolean isUpgraded = prefs.getBoolean("isUpgraded", false);

                // Runs for every non-empty action, so any such broadcast can restore missing
                // alarms.
                if(!appHelper.isAlarmScheduled(context)) {
                    appHelper.rescheduleAlarms(StraitHands.getAppContext());
                }

                if (source.equals("1")) {
                    // Non-upgraded users get no notification and nothing is written to dailyVerse.
                    if (isUpgraded) {
                        String[] verseData;
                        BibleDatabase bibleDatabase = BibleDatabase.getInstance(context);
                        bibleDatabase.openDatabase();
                        ArrayList<String> rv = bibleDatabase.getRandomBlessing();
                        // The row is read as five fields in order: verse number, book id, chapter
                        // number, book name and verse text; the numeric ones go through
                        // Integer.parseInt.
                        if (rv.size() > 0) {
                            verseData = new String[]{
                                    (rv.get(0)),
                                    (rv.get(1)),
                                    (rv.get(2)),
                                    (rv.get(3)),
                                    (rv.get(4))
                            };
                            final String vText = verseData[4];
                            final String bName = verseData[3];
                            final int vNumber = Integer.parseInt(verseData[0]);
                            final int cNumber = Integer.parseInt(verseData[2]);
                            final int bId = Integer.parseInt(verseData[1]);
                            // bQuant is the chapter count of the chosen book, stored and passed
                            // along with the verse.
                            final int bQuant = bibleDatabase.getChapterCount(bId);
                            // For example book "John", chapter 3, verse 16 gives John 3:16
                            // followed by the quoted verse text, used as the notification's plain
                            // content text.
                            final String verse = bName + " " + cNumber + ":" + vNumber + " \"" + vText + "\"";
                            final int imgBg = appHelper.getBackgroundIndex(context);
                            final int bookName_num = bibleDatabase.getBookNumberById(bId);
                            // Stored as eight pipe-separated fields: book id, book number,
                            // chapter, verse, background index, chapter count, book name and verse
                            // text.
                            prefs.edit().putString("dailyVerse", bId + "|" + bookName_num + "|" + cNumber + "|" + vNumber + "|" + imgBg + "|" + bQuant + "|" + bName + "|" + vText).apply();
                            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            // The extras repeat the stored fields, plus from set to daily.
                            Intent mainIntent = new Intent(context, BrotheWrath.class);
                            mainIntent.putExtra("ChapQuant", bQuant);
                            mainIntent.putExtra("v_text", vText);
                            mainIntent.putExtra("b_name", bName);
                            mainIntent.putExtra("v_number", vNumber);
                            mainIntent.putExtra("c_number", cNumber);
                            mainIntent.putExtra("b_id", bId);
                            mainIntent.putExtra("imgBg", imgBg);
                            mainIntent.putExtra("from", "daily");
                            // A unique action makes this intent differ from earlier ones under
                            // Intent.filterEquals, so an older PendingIntent is not reused for it.
                            mainIntent.setAction(Long.toString(System.currentTimeMillis()));

                            PendingIntent pendingIntent;
                            Intent daily = new Intent(context, MiserabRepays.class);
                            daily.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            daily.putExtra("Daily", 1);
                            // API 31 and above require an explicit mutability flag, so
                            // FLAG_IMMUTABLE is added there; the request code is the current time
                            // cut to an int.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), mainIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                                PendingIntent.getActivity(context, (int) System.currentTimeMillis(), daily, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                            } else {
                                pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), mainIntent, PendingIntent.FLAG_ONE_SHOT);
                                PendingIntent.getActivity(context, (int) System.currentTimeMillis(), daily, PendingIntent.FLAG_ONE_SHOT);
                            }
                            NotificationManager notificationManager;
                            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            int icon;
                            int collapsedLayout;

                            // The collapsed layout and small icon depend on API level: one pair
                            // from API 31, another from API 21, and a third below that, the last
                            // two both using the launcher icon.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                collapsedLayout = R.layout.pollute_scatt;
                                icon = R.drawable.mamre_ephra;
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                collapsedLayout = R.layout.agains_hnfbd;
                                icon = R.drawable.ic_launcher;
                            } else {
                                collapsedLayout = R.layout.apparel_winter;
                                icon = R.drawable.ic_launcher;
                            }
                            // Below API 21 bigViews is not built here, so no expanded layout is
                            // prepared.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                bigViews = new RemoteViews(context.getPackageName(), R.layout.seaso_flame);
                                bigViews.setTextViewText(R.id.zgoldenBullo, "\"" + vText + "\"");
                                bigViews.setTextViewText(R.id.uhorsemeBroke, bName + " " + cNumber + ":" + vNumber);
                                bigViews.setImageViewBitmap(R.id.scaptiviAbund, appHelper.toBitmap(appHelper.getBackground(
                                        context, imgBg)));
                            }

                            // The collapsed view shows the quoted text with a (+) suffix, the
                            // reference and the same background bitmap as the expanded view.
                            RemoteViews smallViews = new RemoteViews(context.getPackageName(), collapsedLayout);
                            smallViews.setTextViewText(R.id.zgoldenBullo, "\"" + vText + "\" (+)");
                            smallViews.setTextViewText(R.id.uhorsemeBroke, bName + " " + cNumber + ":" + vNumber);
                            smallViews.setImageViewBitmap(R.id.scaptiviAbund, appHelper.toBitmap(appHelper.getBackground(
                                    context, imgBg)));
                            // Priority 1 is NotificationCompat.PRIORITY_HIGH, which together with
                            // the default notification sound sets alerting on versions without
                            // channels; setContent supplies the collapsed custom view.
                            NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, channelId)
                                    .setSmallIcon(icon)
                                    .setContentTitle(context.getResources().getString(R.string.sebedmAppea)).setContentText(verse)
                                    .setAutoCancel(true)
                                    .setContent(smallViews)
                                    .setPriority(1)
                                    .setSound(defaultSoundUri);
                            // From API 24 the expanded view is set through the builder; API 21 to
                            // 23 get it by assigning bigContentView after build.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                notiBuilder.setCustomBigContentView(bigViews);
                            }
                            notiBuilder.setContentIntent(pendingIntent);
                            // From API 26 the channel must exist before posting; it is created
                            // with the package name as its visible name and high importance.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // Register the notification channel
                                NotificationChannel channel = new NotificationChannel(
                                        channelId,
                                        context.getPackageName(),
                                        NotificationManager.IMPORTANCE_HIGH
                                );
                                if (notificationManager != null) {
                                    notificationManager.createNotificationChannel(channel);
                                }
                                notiBuilder.setChannelId(channelId);
                            }
                            Notification noti = notiBuilder.build();
                            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.N) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                                noti.bigContentView = bigViews;
                            }
                            if (notificationManager != null) {
                                // A fixed id means each new daily verse replaces the previous
                                // notification instead of stacking.
                                int id = 3010;
                                notificationManager.notify(id, noti);
                            }
                        }
                    }
                } else if (source.equals("2")) {
                    // Reschedules even if the check above already did, so action 2 can trigger two
                    // reschedules.
                    appHelper.rescheduleAlarms(StraitHands.getAppContext());
                }
            }
        }
    }
}
