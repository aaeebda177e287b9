/*
 * Drives a cold start through SplashActivity under Robolectric, with a BackendServer whose config
 * each test passes as name/value strings. Each test boots Host, starts the backend and keeps it in
 * the backend field so the @After method can stop it, then launches the splash and follows where
 * it leads. The tests check that it leads to DiscoveManner or OnboardingActivity, exercise the
 * home book grid's tabs and swipe, and check that the chapter grid opens MiserabRepays on the
 * chosen chapter with its stored verse text.
 */
package download.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;
import download.bible.audqtwzsed.GreedinPromis;
import download.bible.audqtwzsed.MiserabRepays;
import download.bible.host.Host;
import download.bible.pabjxpity.AppHelper;
import download.bible.start.SplashActivity;
import download.bible.ui.OnboardingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private BackendServer backend;

    /**
     * The backend is created after Host.boot and stored in the field before the launch, so it is
     * stopped even if the launch throws; config strings go in pairs such as "store", "1".
     */
    private Activity start(String... config) throws Exception {
        Host.boot();
        backend = Host.backend(config);
        return Host.launch(SplashActivity.class, 8000);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Waits 1500 ms through Host.advance before reading the count, so a count taken right after a
     * tab click or swipe is that of the reloaded list, not the previous one.
     */
    private static int rows(AbsListView list) {
        Host.advance(1500);
        return list.getAdapter().getCount();
    }

    @Test
    public void launchTakesTheConfigAndReachesHome() throws Exception {
        Activity home = start("store", "1");
        assertTrue(home instanceof DiscoveManner);
        // The splash tags the intent it starts home with Ref = "Splash".
        assertEquals("Splash", home.getIntent().getStringExtra("Ref"));
        assertEquals(1, AppHelper.INSTANCE.getPrefs(home).getInt("store", 0));
        // Both menu callbacks run in the framework's order, so the visibility checked is the final
        // one; a "store" value of 1 in the config makes menu_store visible.
        Menu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        home.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_store).isVisible());
    }

    @Test
    public void launchGoesOnToHomeWhenTheUserCancelsAnImmediateUpdate() throws Exception {
        Host.boot();
        backend = Host.backend();
        // Built by hand rather than through start, so the test can step the splash's lifecycle
        // itself.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Play, which is not here, launched its immediate update screen over the splash.
        ReflectionHelpers.setField(splash.get(), "updateLaunched", true);
        // With updateLaunched true, stopping the splash and advancing 6000 ms must leave it in
        // place, with no next activity.
        splash.pause().stop();
        Host.advance(6000);
        assertNull(Host.follow());
        // Bringing the splash back to the front lets it go on to home within 1000 ms.
        splash.restart().resume();
        Host.advance(1000);
        assertTrue(Host.follow() instanceof DiscoveManner);
    }

    @Test
    public void launchGoesToOnboardingWhenTheConfigAsksForPermissions() throws Exception {
        // A "find" value of 1 in the config sends the splash to OnboardingActivity instead of
        // home.
        assertTrue(start("find", "1") instanceof OnboardingActivity);
    }

    @Test
    public void homeGridShowsTheTabsSwipesAndOpensABook() throws Exception {
        Activity home = start();
        GridView grid = home.findViewById(R.id.oevilAwmrv);
        // The grid opens on all 66 books; isecurGuest narrows it to 39 and dtcoxnSince to 27, and
        // 39 + 27 = 66.
        assertEquals(66, rows(grid));
        home.findViewById(R.id.isecurGuest).performClick();
        assertEquals(39, rows(grid));
        home.findViewById(R.id.dtcoxnSince).performClick();
        assertEquals(27, rows(grid));
        // A right-to-left drag from x 300 through 150 to 10 moves on from the 27-book tab and
        // wraps to the 66-book one.
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 200, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 150, 200, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 10, 200, 0));
        assertEquals(66, rows(grid));

        // The first cell's title is read before the click so it can be compared with the BookName
        // extra.
        TextView first = (TextView) grid.getChildAt(0).findViewById(R.id.olettersWomye);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GreedinPromis.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("Book", 0));
        assertEquals(first.getText().toString(), opened.getStringExtra("BookName"));
    }

    @Test
    public void chapterGridOpensTheReaderOnThatChapter() throws Exception {
        Activity home = start();
        GridView books = home.findViewById(R.id.oevilAwmrv);
        // Called only to wait until the book grid is filled before clicking its first cell.
        rows(books);
        books.performItemClick(books.getChildAt(0), 0, books.getAdapter().getItemId(0));
        Activity chapters = Host.follow();
        GridView grid = Host.find(chapters, GridView.class);
        // The first book has 3 chapters; clicking position 1 opens chapter 2.
        assertEquals(3, rows(grid));
        grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
        Activity reader = Host.follow();
        assertTrue(reader instanceof MiserabRepays);
        ListView verses = Host.find(reader, ListView.class);
        // Chapter 2 has 5 rows, and the first must match the text getVerse(10, 2, 1) reads from
        // the database, so the reader shows the stored text unchanged.
        assertEquals(5, rows(verses));
        Cursor row = (Cursor) verses.getAdapter().getItem(0);
        Cursor stored = ((BaseActivity) reader).bibleDatabase.getVerse(10, 2, 1);
        assertEquals(stored.getString(stored.getColumnIndexOrThrow("texto")), row.getString(row.getColumnIndexOrThrow("texto")));
        stored.close();
    }
}
