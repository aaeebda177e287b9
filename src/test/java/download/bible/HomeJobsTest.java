/*
 * Exercises the home screen DiscoveManner, the chapter grid GreedinPromis and the splash's
 * start-up jobs against the prefs they read and write. Tests first seed prefs such as numRun,
 * lastTab, lastBook or ExtraData. They then build a screen through home or chapters, which wait
 * 1500 ms for the grid, and check its state, the prefs it writes back and the intents it starts.
 * drain empties the started-activity queue before each step, so select and nextStarted see only
 * the intent that step started.
 */
package download.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import java.io.File;

import backend.BackendServer;
import download.bible.activity.NotesActivity;
import download.bible.activity.FavoritesActivity;
import download.bible.activities.HighlightedVersesActivity;
import download.bible.audqtwzsed.BrotheWrath;
import download.bible.audqtwzsed.GreedinPromis;
import download.bible.audqtwzsed.MiserabRepays;
import download.bible.host.Host;
import download.bible.pabjxpity.AppHelper;
import download.bible.pabjxpity.SettingsActivity;
import download.bible.start.SplashActivity;
import download.bible.ui.SubscriptionActivity;
import download.bible.ui.WebContentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /** The night mode a new process starts with: none kept from an earlier test. */
    @Before
    @After
    public void newProcessNightMode() {
        // setDefaultNightMode sets a process-wide default, which the menu_night test changes to
        // MODE_NIGHT_YES.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private static SharedPreferences prefs(Context context) {
        return AppHelper.INSTANCE.getPrefs(context);
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so looping until null empties the
     * queue.
     */
    private static void drain() {
        while (nextStarted() != null) {
        }
    }

    /**
     * A null ref starts home as a return from inside the app, while "Splash" or "IntroActivity"
     * start it as an entry that counts a run.
     */
    private static Activity home(String ref) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiscoveManner.class);
        if (ref != null) {
            intent.putExtra("Ref", ref);
        }
        Activity home = Robolectric.buildActivity(DiscoveManner.class, intent).setup().get();
        Host.advance(1500);
        return home;
    }

    /**
     * Drains first, so the intent returned is the one this item started, or null if it started
     * none.
     */
    private static Intent select(Activity screen, int id) {
        drain();
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        return nextStarted();
    }

    /**
     * Down at fromX, a move to the midpoint, then up at toX 40 ms later, all at y 200; toX greater
     * than fromX is a swipe to the right.
     */
    private static void swipe(View view, int fromX, int toX) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, toX, 200, 0));
        Host.advance(1500);
    }

    @Test
    public void homeOpensOnTheStoredTabAtTheLastBookAndEachTabStoresItself() {
        Application app = Host.bootInstalled();
        // lastTab holds a tab's view id name. Book 45 sits at position 5 of the 27-book tab, since
        // that tab starts at book 40 (45 - 40 = 5).
        prefs(app).edit().putString("lastTab", "dtcoxnSince").putInt("lastBook", 45).apply();
        Activity home = home(null);
        GridView grid = home.findViewById(R.id.oevilAwmrv);
        assertEquals(27, grid.getAdapter().getCount());
        assertEquals(5, grid.getSelectedItemPosition());
        assertEquals(View.VISIBLE, home.findViewById(R.id.vanointStandar).getVisibility());

        // Clicking a tab stores its view id name in lastTab.
        home.findViewById(R.id.isecurGuest).performClick();
        Host.advance(1500);
        assertEquals("isecurGuest", prefs(app).getString("lastTab", null));
        assertEquals(39, grid.getAdapter().getCount());
        // A swipe to the right steps back: old -> all -> new.
        swipe(grid, 10, 300);
        assertEquals(66, grid.getAdapter().getCount());
        // A second right swipe wraps from the 66-book tab to the 27-book one, which is stored in
        // lastTab too.
        swipe(grid, 10, 300);
        assertEquals(27, grid.getAdapter().getCount());
        assertEquals("dtcoxnSince", prefs(app).getString("lastTab", null));
    }

    @Test
    public void homeMenuOpensEachScreenAndSendsEachIntent() {
        Application app = Host.bootInstalled();
        Activity home = home(null);
        assertEquals(FavoritesActivity.class.getName(), select(home, R.id.menu_fav).getComponent().getClassName());
        assertEquals(NotesActivity.class.getName(), select(home, R.id.menu_notes).getComponent().getClassName());
        assertEquals(HighlightedVersesActivity.class.getName(), select(home, R.id.menu_high).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), select(home, R.id.menu_settings).getComponent().getClassName());
        assertEquals(BrotheWrath.class.getName(), select(home, R.id.menu_daily).getComponent().getClassName());
        assertEquals(BrotheWrath.class.getName(), select(home, R.id.menu_random).getComponent().getClassName());
        assertEquals(SubscriptionActivity.class.getName(), select(home, R.id.menu_ads).getComponent().getClassName());
        // The rate and share intents both point at the app's own id; feedback and share are
        // wrapped in choosers, so their inner intent is read from EXTRA_INTENT.
        assertEquals("market://details?id=download.bible", select(home, R.id.menu_rateus).getDataString());
        assertEquals(home.getString(R.string.minasmPromi), select(home, R.id.menu_more).getDataString());
        Intent feedback = select(home, R.id.menu_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, feedback.getAction());
        assertEquals(home.getString(R.string.fcubitSold), feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Intent share = select(home, R.id.menu_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=download.bible"));

        // With the store pref unset, store and video are hidden, yet selecting them still opens
        // WebContentActivity with whoUrl "str" and "vid".
        Menu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_store).isVisible());
        assertFalse(menu.findItem(R.id.menu_video).isVisible());
        Intent store = select(home, R.id.menu_store);
        assertEquals(WebContentActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("str", store.getStringExtra("whoUrl"));
        assertEquals("vid", select(home, R.id.menu_video).getStringExtra("whoUrl"));

        // Night mode switches to modType 2 and MODE_NIGHT_YES, which newProcessNightMode resets
        // after the test.
        select(home, R.id.menu_night);
        assertEquals(2, prefs(app).getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void backAsksBeforeLeaving() {
        Host.bootInstalled();
        Activity home = home(null);
        // Back shows a dialog instead of leaving: no and cwhomCeases close it, more opens the
        // more-apps link, and yes finishes the screen.
        home.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.no).performClick();
        assertFalse(dialog.isShowing());

        home.onBackPressed();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.cwhomCeases).performClick();
        assertFalse(dialog.isShowing());

        drain();
        home.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.more).performClick();
        assertEquals(home.getString(R.string.minasmPromi), nextStarted().getDataString());

        // A second home is used for yes because yes finishes it; inForeground is set to true first
        // so that its clearing can be seen.
        Activity other = home(null);
        StraitHands.inForeground = true;
        other.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertFalse(StraitHands.inForeground);
        assertTrue(other.isFinishing());
    }

    @Test
    public void enteringFromTheSplashCountsTheRunAndSetsTheDailyAlarmOnce() {
        Application app = Host.bootInstalled();
        // An entry from the splash counts run 1, stores isAlarm 1 and schedules an alarm;
        // "IntroActivity" counts a run too.
        home("Splash");
        assertEquals(1, prefs(app).getInt("numRun", 0));
        assertEquals(1, prefs(app).getInt("isAlarm", 0));
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        home("IntroActivity");
        assertEquals(2, prefs(app).getInt("numRun", 0));
        // Returning to home from inside the app counts nothing.
        home(null);
        assertEquals(2, prefs(app).getInt("numRun", 0));
    }

    @Test
    public void promptsShowOnTheirRunsUntilAnswered() {
        Application app = Host.bootInstalled();
        // numRun starts at 1, so this entry is run 2, which shows the first prompt; its positive
        // button sets rateMeTool.
        prefs(app).edit().putInt("numRun", 1).apply();
        home("Splash");
        AlertDialog tool = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(tool.isShowing());
        tool.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.advance(100);
        assertEquals(1, prefs(app).getInt("rateMeTool", 0));

        drain();
        // Run 3 shows a different dialog, whose positive button sets rateMeNow and opens the store
        // page.
        home("Splash");
        AlertDialog promo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(promo != tool && promo.isShowing());
        promo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.advance(100);
        assertEquals(1, prefs(app).getInt("rateMeNow", 0));
        assertEquals("market://details?id=download.bible", nextStarted().getDataString());

        // Runs 4 (even) and 5 (listed) ask no more.
        home("Splash");
        home("Splash");
        assertEquals(5, prefs(app).getInt("numRun", 0));
        // Compared by identity: any dialog shown on runs 4 or 5 would have replaced it as the
        // latest.
        assertTrue(ShadowDialog.getLatestDialog() == promo);
    }

    @Test
    public void aPendingTargetOpensOnceAndIsCleared() {
        Application app = Host.bootInstalled();
        // ExtraData names a screen to open on entry. "Notes" opens NotesActivity and the pref is
        // reset to "", so a later pause and resume opens nothing.
        prefs(app).edit().putString("ExtraData", "Notes").apply();
        drain();
        ActivityController<DiscoveManner> controller = Robolectric.buildActivity(DiscoveManner.class,
                new Intent(app, DiscoveManner.class).putExtra("Ref", "Splash")).setup();
        Intent opened = nextStarted();
        assertEquals(NotesActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("", prefs(app).getString("ExtraData", null));
        controller.pause().resume();
        assertNull(nextStarted());
    }

    /**
     * Opens the chapter grid for book 1; a non-zero daily adds the Daily extra.
     */
    private static Activity chapters(Application app, int daily) {
        Intent intent = new Intent(app, GreedinPromis.class).putExtra("Book", 1).putExtra("BookName", "Book10");
        if (daily != 0) {
            intent.putExtra("Daily", daily);
        }
        Activity screen = Robolectric.buildActivity(GreedinPromis.class, intent).setup().get();
        Host.advance(1500);
        return screen;
    }

    @Test
    public void chapterGridMarksTheLastChapterAndATapStoresItAndOpensTheReader() {
        Application app = Host.bootInstalled();
        // lastBook10 holds the last chapter as a string; "2" leaves position 1 checked with its
        // label colour -1, which as an ARGB int is opaque white.
        prefs(app).edit().putString("lastBook10", "2").apply();
        Activity screen = chapters(app, 0);
        GridView grid = Host.find(screen, GridView.class);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(1, grid.getCheckedItemPosition());
        TextView second = grid.getChildAt(1).findViewById(R.id.qthirstStick);
        assertEquals(-1, second.getCurrentTextColor());

        drain();
        // Clicking position 2 stores "3" and starts the reader on chapter 3 of 3, and the grid
        // stays open.
        grid.performItemClick(grid.getChildAt(2), 2, grid.getAdapter().getItemId(2));
        assertEquals("3", prefs(app).getString("lastBook10", null));
        Intent reader = nextStarted();
        assertEquals(MiserabRepays.class.getName(), reader.getComponent().getClassName());
        assertEquals(3, reader.getIntExtra("Chap", 0));
        assertEquals(3, reader.getIntExtra("ChapQuant", 0));
        assertEquals(1, reader.getIntExtra("Book", 0));
        assertFalse(screen.isFinishing());

        // When opened with Daily, a tap also finishes the chapter grid.
        Activity fromDaily = chapters(app, 1);
        GridView dailyGrid = Host.find(fromDaily, GridView.class);
        dailyGrid.performItemClick(dailyGrid.getChildAt(0), 0, dailyGrid.getAdapter().getItemId(0));
        assertTrue(fromDaily.isFinishing());
    }

    @Test
    public void chapterGridTitleOpensTheBookListAndABookOpensItsChapters() {
        Application app = Host.bootInstalled();
        Activity screen = chapters(app, 0);
        // The title opens a popup book grid with position 0 checked. Picking position 2 stores
        // lastBook 3, opens that book's chapters and closes the popup.
        screen.findViewById(R.id.bshilhAnvhc).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        GridView books = popup.findViewById(R.id.oevilAwmrv);
        Host.advance(500);
        assertEquals(66, books.getAdapter().getCount());
        assertEquals(0, books.getCheckedItemPosition());

        drain();
        TextView third = books.getChildAt(2).findViewById(R.id.olettersWomye);
        books.performItemClick(books.getChildAt(2), 2, books.getAdapter().getItemId(2));
        assertEquals(3, prefs(app).getInt("lastBook", 0));
        Intent opened = nextStarted();
        assertEquals(GreedinPromis.class.getName(), opened.getComponent().getClassName());
        assertEquals(3, opened.getIntExtra("Book", 0));
        assertEquals(third.getText().toString(), opened.getStringExtra("BookName"));
        assertFalse(popup.isShowing());
    }

    @Test
    public void chapterGridMenuAddsHomeAndReturningRebuildsIt() {
        Application app = Host.bootInstalled();
        ActivityController<GreedinPromis> controller = Robolectric.buildActivity(GreedinPromis.class,
                new Intent(app, GreedinPromis.class).putExtra("Book", 1).putExtra("BookName", "Book10")).setup();
        Activity screen = controller.get();
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_home).isVisible());
        assertEquals(DiscoveManner.class.getName(), select(screen, R.id.menu_home).getComponent().getClassName());
        assertEquals(NotesActivity.class.getName(), select(screen, R.id.menu_notes).getComponent().getClassName());
        assertEquals("vid", select(screen, R.id.menu_video).getStringExtra("whoUrl"));

        drain();
        // Stopping and restarting finishes the chapter grid and starts a fresh GreedinPromis for
        // the same Book, which is how returning rebuilds it.
        controller.pause().stop().restart();
        assertTrue(screen.isFinishing());
        Intent again = nextStarted();
        assertEquals(GreedinPromis.class.getName(), again.getComponent().getClassName());
        assertEquals(1, again.getIntExtra("Book", 0));
    }

    @Test
    public void chapterGridAsksForARatingOnEvenRunsElseOffersTheShortcutOncePerVersion() {
        Application app = Host.bootInstalled();
        // numRun 2 is even, so the rating dialog shows and ShorcutInstalled stays 0; the positive
        // button sets rateMeCall.
        prefs(app).edit().putInt("numRun", 2).putInt("shortcut", 1).apply();
        chapters(app, 0);
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertEquals(0, prefs(app).getInt("ShorcutInstalled", 0));
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.advance(100);
        assertEquals(1, prefs(app).getInt("rateMeCall", 0));

        // With the rating answered, no new dialog appears and ShorcutInstalled records the current
        // version code, so the offer comes once per version.
        chapters(app, 0);
        assertTrue(ShadowDialog.getLatestDialog() == rate);
        assertEquals(AppHelper.INSTANCE.getVersionCode(app), prefs(app).getInt("ShorcutInstalled", 0));
    }

    @Test
    public void splashChecksForUpdatesKeepsTheActionDetectsTheRomAndCleansTheCache() throws Exception {
        Application app = Host.boot();
        ShadowBuild.setManufacturer("Xiaomi");
        // The manufacturer and the autostart activity at index 2 are set up so the splash's device
        // check stores both flags asserted below.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(AppHelper.INSTANCE.autostartIntents[2].getComponent());
        File old = new File(app.getCacheDir(), "old.png");
        File recent = new File(app.getCacheDir(), "recent.png");
        old.createNewFile();
        recent.createNewFile();
        // Aged three days (3 × 24 × 60 × 60 × 1000 = 259,200,000 ms) while recent keeps the
        // current time, so the cache cleanup must delete only old.
        old.setLastModified(System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000);
        BackendServer backend = Host.backend();
        try {
            // The Action extra "Favorites" is kept in ExtraData, so home opens FavoritesActivity
            // after the splash.
            Robolectric.buildActivity(SplashActivity.class,
                    new Intent(app, SplashActivity.class).putExtra("Action", "Favorites")).setup();
            Host.advance(7000);
        } finally {
            // Stopped in finally because this class has no @After that stops a backend.
            backend.stop();
        }
        // The update check ran after the config: Play is not installed here, and the app goes on.
        assertFalse(ShadowLog.getLogsForTag("PlayCore").isEmpty());
        assertEquals("Favorites", prefs(app).getString("ExtraData", null));
        assertTrue(Host.follow() instanceof DiscoveManner);
        assertEquals(FavoritesActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(prefs(app).getBoolean("is_xiaomi", false));
        assertTrue(prefs(app).getBoolean("is_chinese", false));
        assertFalse(old.exists());
        assertTrue(recent.exists());
        // The start must not leave an installRef entry in prefs.
        assertFalse(prefs(app).contains("installRef"));
    }
}
