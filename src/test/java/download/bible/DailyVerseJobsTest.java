/*
 * Checks the daily-verse feature end to end: scheduling the repeating alarm, the broadcast it
 * fires, the stored "dailyVerse" pref, the notification, and the BrotheWrath card reached from
 * menus, the reader, ToolbarActionService and the notification. Each test boots an installed app
 * through Host and then works through helpers. home builds DiscoveManner as the splash opens it,
 * dailyAlarm finds the scheduled alarm aimed at the ALARM receiver with action "1", fire sends a
 * broadcast to that receiver directly, and text and background read what the card shows. The
 * stored daily verse is a "|"-separated string whose fields 2 to 7 the tests read back as chapter,
 * verse, background index, chapter count, book name and verse text.
 */
package download.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import app.bible.storage.BibleDatabase;
import download.bible.audqtwzsed.BrotheWrath;
import download.bible.audqtwzsed.MiserabRepays;
import download.bible.host.Host;
import download.bible.pabjxpity.AppHelper;
import download.bible.pabjxpity.SettingsActivity;
import download.bible.pabjxpity.ToolbarActionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DailyVerseJobsTest {
    /**
     * Class name of the receiver that the daily alarm's PendingIntent targets; fire addresses its
     * broadcasts to it by this name.
     */
    private static final String ALARM = "download.bible.shelomiqtph.PorteEnemie";

    /** Home as the splash opens it on the first entry. */
    private static Activity home(Application app) {
        Intent intent = new Intent(app, DiscoveManner.class).putExtra("Ref", "Splash");
        return Robolectric.buildActivity(DiscoveManner.class, intent).setup().get();
    }

    private static ShadowAlarmManager alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Scans every scheduled alarm and keeps the last one whose saved intent targets ALARM with
     * action "1". It returns null when none does, which is how the tests check that the alarm was
     * cancelled; alarms carrying action "2" are ignored.
     */
    private static ShadowAlarmManager.ScheduledAlarm dailyAlarm(Context context) {
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(context).getScheduledAlarms()) {
            Intent sent = shadowOf(alarm.operation).getSavedIntent();
            if (ALARM.equals(sent.getComponent().getClassName()) && "1".equals(sent.getAction())) {
                found = alarm;
            }
        }
        return found;
    }

    /**
     * Looks the verse notification up by id 3010; null means nothing was posted.
     */
    private static Notification posted(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3010);
    }

    /** The alarm fires as AlarmManager would deliver it. */
    private static void fire(Context context, String action) {
        // Sent straight to the receiver class rather than through AlarmManager, so the test can
        // choose the action; the caller asserts only after the 200 ms advance.
        context.sendBroadcast(new Intent(action).setClassName(context, ALARM));
        Host.advance(200);
    }

    private static String text(Activity card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /**
     * Both the card's background and AppHelper's background for an index are GradientDrawables, so
     * comparing their solid colours shows that the same index was applied.
     */
    private static int background(Drawable drawable) {
        return ((GradientDrawable) drawable).getColor().getDefaultColor();
    }

    /**
     * Selects the menu item with the given id on an already built screen and returns the activity
     * that the selection opened.
     */
    private static Activity menu(Activity screen, int item) {
        screen.onOptionsItemSelected(new RoboMenuItem(item));
        return Host.follow();
    }

    @Test
    public void dailyVerseFromTheMenusShowsTheStoredVerse() {
        Application app = Host.bootInstalled();
        // The next blessing is 10 2:3 (its chapter and verse differ).
        SQLiteDatabase file = SQLiteDatabase.openDatabase("data/data/download.bible/databases/bible.db", null, SQLiteDatabase.OPEN_READWRITE);
        // Marking every other bless row as sent leaves id 2 as the only unsent one, so firing
        // action "1" picks that row as the daily verse.
        file.execSQL("UPDATE bless SET sent = 1 WHERE id <> 2");
        file.close();
        fire(app, "1");
        // The split limit of 8 keeps any "|" inside the verse text, the last field, within
        // stored[7].
        String[] stored = AppHelper.INSTANCE.getPrefs(app).getString("dailyVerse", "").split("\\|", 8);
        Activity card = menu(home(app), R.id.menu_daily);
        assertTrue(card instanceof BrotheWrath);
        // The card quotes the text and writes the reference as book name, a space, then
        // chapter:verse, so fields "2" and "3" end in " 2:3".
        assertEquals("\"" + stored[7] + "\"", text(card, R.id.verse_card_text));
        assertEquals(stored[6] + " " + stored[2] + ":" + stored[3], text(card, R.id.verse_card_reference));
        // The imgBg and ChapQuant extras come from fields 4 and 5, showing that the menu passes on
        // the stored verse rather than picking a new one.
        assertEquals(Integer.parseInt(stored[4]), card.getIntent().getIntExtra("imgBg", -1));
        assertEquals(Integer.parseInt(stored[5]), card.getIntent().getIntExtra("ChapQuant", -1));
        assertEquals(background(AppHelper.INSTANCE.getBackground(app, Integer.parseInt(stored[4]))),
                background(((ImageView) card.findViewById(R.id.verse_card_background)).getDrawable()));
        // Opening the daily menu from the reader, whatever chapter it shows, must give the same
        // stored reference as from home.
        Intent readerIntent = new Intent(app, MiserabRepays.class).putExtra("Book", 10).putExtra("Chap", 1)
                .putExtra("Ver", 1).putExtra("ChapQuant", 3).putExtra("BookName", "x");
        Activity fromReader = menu(Robolectric.buildActivity(MiserabRepays.class, readerIntent).setup().get(), R.id.menu_daily);
        assertEquals(text(card, R.id.verse_card_reference), text(fromReader, R.id.verse_card_reference));
        // The toolbar service with action "Daily" is a third way in; handleIntent runs it at once,
        // and the card it starts must show the same text.
        Robolectric.buildIntentService(ToolbarActionService.class, new Intent(app, ToolbarActionService.class).setAction("Daily"))
                .create().handleIntent();
        assertEquals(text(card, R.id.verse_card_text), text(Host.follow(), R.id.verse_card_text));
    }

    @Test
    public void withNoDailyVerseStoredTheDailyMenuOpensARandomCard() {
        Application app = Host.bootInstalled();
        Activity card = menu(home(app), R.id.menu_daily);
        assertTrue(card instanceof BrotheWrath);
        // With no "dailyVerse" stored, the card starts without extras and picks a verse itself.
        // The regex requires a first character other than "n" and a positive chapter and verse
        // with no leading zero.
        assertNull(card.getIntent().getExtras());
        assertTrue(text(card, R.id.verse_card_reference).matches("[^n].* [1-9]\\d*:[1-9]\\d*"));
    }

    @Test
    public void randomVerseShowsAVerseOfTheDatabase() {
        Application app = Host.bootInstalled();
        Activity card = menu(home(app), R.id.menu_random);
        assertTrue(card instanceof BrotheWrath);
        assertNull(card.getIntent().getExtras());
        BibleDatabase db = ((BaseActivity) card).bibleDatabase;
        SQLiteDatabase file = SQLiteDatabase.openDatabase("data/data/download.bible/databases/bible.db", null, SQLiteDatabase.OPEN_READONLY);
        // The random pick is recorded in bless: exactly one row has sent above zero afterwards,
        // and the card must show that row's verse.
        Cursor picked = file.rawQuery("SELECT book, chapter, verse FROM bless WHERE sent > 0", null);
        assertEquals(1, picked.getCount());
        picked.moveToFirst();
        Cursor verse = db.getVerse(picked.getInt(0), picked.getInt(1), picked.getInt(2));
        verse.moveToFirst();
        assertEquals("\"" + verse.getString(verse.getColumnIndexOrThrow("texto")) + "\"", text(card, R.id.verse_card_text));
        // The book name comes from the verse row's libro value, while chapter and verse come from
        // bless, so the reference checks that both sources agree.
        String name = db.getBookNameById(verse.getInt(verse.getColumnIndexOrThrow("libro")));
        assertEquals(name + " " + picked.getInt(1) + ":" + picked.getInt(2), text(card, R.id.verse_card_reference));
        picked.close();
        verse.close();
        file.close();
    }

    @Test
    public void shareAsImageHandsAPictureToAChooserAndOpensTheChapter() throws Exception {
        Application app = Host.bootInstalled();
        // The extras the reader's "share as image" sends.
        Intent intent = new Intent(app, BrotheWrath.class).putExtra("ChapQuant", 3).putExtra("v_text", "In the beginning")
                .putExtra("b_name", "Genesis").putExtra("v_number", 4).putExtra("c_number", 2).putExtra("b_id", 10)
                .putExtra("imgBg", 1).putExtra("ref", "Verses").putExtra("from", "verse");
        // Built straight from these extras: v_text, b_name, c_number and v_number give "\"In the
        // beginning\"" and "Genesis 2:4".
        Activity card = Robolectric.buildActivity(BrotheWrath.class, intent).setup().get();
        assertEquals("\"In the beginning\"", text(card, R.id.verse_card_text));
        assertEquals("Genesis 2:4", text(card, R.id.verse_card_reference));

        // Share renders the card view to a PNG under cache/images and offers it through a chooser
        // with a FileProvider URI; the decoded file must have the card view's exact width and
        // height.
        card.findViewById(R.id.verse_card_share).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("download.bible.fileprovider", uri.getAuthority());
        Bitmap picture = BitmapFactory.decodeFile(new File(app.getCacheDir(), "images/" + uri.getLastPathSegment()).getPath());
        View cardView = card.findViewById(R.id.verse_card);
        assertEquals(cardView.getWidth(), picture.getWidth());
        assertEquals(cardView.getHeight(), picture.getHeight());

        // The open button starts the reader on b_id 10, chapter c_number 2 and verse v_number 4.
        card.findViewById(R.id.verse_card_open).performClick();
        Activity reader = Host.follow();
        assertTrue(reader instanceof MiserabRepays);
        assertEquals(10, reader.getIntent().getIntExtra("Book", 0));
        assertEquals(2, reader.getIntent().getIntExtra("Chap", 0));
        assertEquals(4, reader.getIntent().getIntExtra("Ver", 0));
    }

    @Test
    public void firstEntryFromTheSplashSetsTheDailyAlarm() {
        Application app = Host.bootInstalled();
        // Taken before home schedules anything, so the trigger can be checked to fall within the
        // next 24 hours.
        long now = System.currentTimeMillis();
        home(app);
        ShadowAlarmManager.ScheduledAlarm alarm = dailyAlarm(app);
        assertNotNull(alarm);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // With no saved time, the alarm defaults to 8:00 daily. The same defaults are written as
        // verTime "8:0", with unpadded minutes, and verFreq "day".
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + AlarmManager.INTERVAL_DAY);
        assertEquals("8:0", PreferenceManager.getDefaultSharedPreferences(app).getString("verTime", null));
        assertEquals("day", PreferenceManager.getDefaultSharedPreferences(app).getString("verFreq", null));
    }

    @Test
    public void theAlarmPostsTheVerseNotificationThatOpensTheCard() {
        Application app = Host.bootInstalled();
        home(app);
        // Unlike fire, fireAlarm sends the PendingIntent that the app scheduled, so this path uses
        // the intent AlarmManager holds.
        alarms(app).fireAlarm(dailyAlarm(app));
        Host.advance(200);
        Notification notification = posted(app);
        assertNotNull(notification);
        // Posted on channel "dail" with both a collapsed and an expanded custom view.
        assertEquals("dail", notification.getChannelId());
        assertNotNull(notification.contentView);
        assertNotNull(notification.bigContentView);
        String[] stored = AppHelper.INSTANCE.getPrefs(app).getString("dailyVerse", "").split("\\|", 8);
        // The tap intent carries from = "daily", and a card built from it shows the verse the
        // alarm stored.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("daily", tap.getStringExtra("from"));
        Activity card = Robolectric.buildActivity(BrotheWrath.class, tap).setup().get();
        assertEquals("\"" + stored[7] + "\"", text(card, R.id.verse_card_text));
        assertEquals(stored[6] + " " + stored[2] + ":" + stored[3], text(card, R.id.verse_card_reference));
    }

    @Test
    public void theAlarmPostsNothingForAnOldDatabaseAndActionTwoOnlySetsTheAlarmAgain() {
        Application app = Host.bootInstalled();
        home(app);
        // With isUpgraded false, an action "1" broadcast posts nothing and leaves dailyVerse
        // empty.
        AppHelper.INSTANCE.getPrefs(app).edit().putBoolean("isUpgraded", false).apply();
        fire(app, "1");
        assertNull(posted(app));
        assertEquals("", AppHelper.INSTANCE.getPrefs(app).getString("dailyVerse", ""));
        AppHelper.INSTANCE.getPrefs(app).edit().putBoolean("isUpgraded", true).apply();
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(dailyAlarm(app).operation);
        // Once the alarm is cancelled, action "2" schedules it again without posting a
        // notification.
        fire(app, "2");
        assertNotNull(dailyAlarm(app));
        assertNull(posted(app));
    }

    @Test
    public void neverFromTheSettingsCancelsTheAlarmAndABootKeepsItOff() {
        Application app = Host.bootInstalled();
        home(app);
        AppCompatActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) fragment.findPreference("pref_daily_verses")).setValue("2");
        assertNull(dailyAlarm(app));
        assertEquals("never", PreferenceManager.getDefaultSharedPreferences(app).getString("verFreq", null));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.advance(100);
        assertNull(dailyAlarm(app));
    }

    @Test
    public void bootAndTimeBroadcastsSetTheAlarmAgain() {
        Application app = Host.bootInstalled();
        // A weekly alarm at 7:30 can be told apart from the 8:00 daily default, so each broadcast
        // must bring back this exact time and a seven-day interval.
        AppHelper.INSTANCE.scheduleAlarm(1, "7:30", app, "week", "shelomiqtph.PorteEnemie", 1, "verTime");
        // Each broadcast starts from a cancelled alarm, so a pass cannot come from the alarm left
        // by the previous round.
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // The device drops its alarms (a reboot, a clock change).
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(dailyAlarm(app).operation);
            assertNull(dailyAlarm(app));
            app.sendBroadcast(new Intent(action));
            Host.advance(100);
            ShadowAlarmManager.ScheduledAlarm alarm = dailyAlarm(app);
            // The action is the assertion message, so a failure names the broadcast that did not
            // restore the alarm.
            assertNotNull(action, alarm);
            assertEquals(action, AlarmManager.INTERVAL_DAY * 7, alarm.getIntervalMs());
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(30, at.get(Calendar.MINUTE));
        }
    }
}
