/*
 * Runs the chapter reader and its popups against the installed bundled database, driving them with
 * clicks, swipes, menu actions and dialog buttons. Results are checked in the database, the
 * BiblePreferences file, started intents, dialogs, snackbars, the clipboard and the speech engine.
 * Screens are built with build(), which records every controller in opened so close() can tear
 * down the ones still alive, and then settles until the screen's loaders finish. stored() and
 * change() open the database file directly, so a test can seed rows before the reader loads them
 * and verify what the reader wrote.
 */
package download.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import adapters.VerseAdapter;
import download.bible.activities.HighlightedVersesActivity;
import download.bible.activity.FavoritesActivity;
import download.bible.activity.NotesActivity;
import download.bible.audqtwzsed.BrotheWrath;
import download.bible.audqtwzsed.GreedinPromis;
import download.bible.audqtwzsed.MiserabRepays;
import download.bible.host.Host;
import download.bible.pabjxpity.SettingsActivity;
import download.bible.ui.SubscriptionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Every job of the chapter reader (MiserabRepays) and its popups, started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderJobsTest.DeviceTextToSpeech.class)
public class ReaderJobsTest {
    /**
     * The database file the install step leaves in place. stored() and change() open it by this
     * path to read and seed rows around the reader.
     */
    private static final String DB = "data/data/download.bible/databases/bible.db";
    /**
     * Every controller that build() and backPress() create. close() pauses, stops and destroys any
     * not yet destroyed, so no screen outlives its test.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    /**
     * The speech engine as a device's service answers: a null text is refused with ERROR, and the
     * engine is speaking from a queued text until it is stopped.
     */
    @Implements(TextToSpeech.class)
    public static class DeviceTextToSpeech extends ShadowTextToSpeech {
        @Implementation
        @Override
        protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
            // A null text returns ERROR instead of being recorded, so the reader sees the refusal
            // a device engine would give.
            return text == null ? TextToSpeech.ERROR : super.speak(text, queueMode, params, utteranceId);
        }

        @Implementation
        protected boolean isSpeaking() {
            // Lets the reader's speaking check follow stop(): once stopped it reports false even
            // though the earlier texts stay recorded.
            return !isStopped() && getLastSpokenText() != null;
        }
    }

    /**
     * A new process holds no screens of earlier runs: AppCompat forgets the ones earlier tests left
     * alive, so a night-mode change recreates only this run's screens.
     */
    @Before
    public void forgetEarlierScreens() {
        ((Set<?>) ReflectionHelpers.getStaticField(AppCompatDelegate.class, "sActivityDelegates")).clear();
    }

    @After
    public void close() {
        for (ActivityController<? extends Activity> controller : opened) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        // The reader's own preference file, separate from the default preferences that hold the
        // speech settings.
        return app().getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
    }

    private static String stored(String sql, Object... args) {
        // Every argument becomes a string because rawQuery binds only String arguments. The first
        // column of the first row is returned, or null when no row matches, and try-with-resources
        // closes the cursor before finally closes the database.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB, null, SQLiteDatabase.OPEN_READONLY);
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = String.valueOf(args[i]);
        }
        try (Cursor cursor = db.rawQuery(sql, values)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            db.close();
        }
    }

    /**
     * Unlike stored(), execSQL binds the arguments as given. The database is opened and closed per
     * call, so the reader's next query sees the row.
     */
    private static void change(String sql, Object... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql, args);
        db.close();
    }

    private static String verseText(int id) {
        // Verse text is looked up by _id in versiculos and book names in libros, so the checks
        // compare with the bundled data rather than fixed strings.
        return stored("SELECT texto FROM versiculos WHERE _id = ?", id);
    }

    private static String bookName(int book) {
        return stored("SELECT nombre FROM libros WHERE _id = ?", book);
    }

    /** The intent the chapter grid sends for a chapter (and the note popup and daily verse add "Ver"). */
    private static Intent chapter(int book, int chapter, int verse) {
        // ChapQuant is the number of distinct chapters stored for the book. The navigation checks
        // show 3 for book 1 and 2 for book 2.
        int count = Integer.parseInt(stored("SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = ?", book));
        return new Intent(app(), MiserabRepays.class).putExtra("Book", book).putExtra("Chap", chapter)
                .putExtra("ChapQuant", count).putExtra("BookName", bookName(book)).putExtra("Ver", verse);
    }

    private <T extends Activity> T build(Class<T> type, Intent intent) {
        // setup() runs create through resume. The controller is added to opened before settling so
        // close() tears it down after the test.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        settle(controller.get());
        return controller.get();
    }

    /** Lets the screen's loaders deliver what they were asked for and the screen lay it out. */
    private static void settle(Activity activity) {
        // Advances at most 100 steps of 100 ms (ten seconds of clock) while any loader runs. A
        // further 200 ms lets the delivered rows be laid out into the list children the tests read
        // by position.
        for (int i = 0; i < 100 && loading(activity); i++) {
            Host.advance(100);
        }
        Host.advance(200);
    }

    private static boolean loading(Activity activity) {
        return LoaderManager.getInstance((AppCompatActivity) activity).hasRunningLoaders();
    }

    private MiserabRepays reader(int book, int chapter, int verse) {
        return build(MiserabRepays.class, chapter(book, chapter, verse));
    }

    /** A fresh install with the bundled database, then the reader on that chapter. */
    private MiserabRepays open(int book, int chapter, int verse) {
        // The back-press counter is static on StraitHands, and theTenthBackPressAsksBeforeLeaving
        // shows its value decides when the exit dialog appears, so it is reset here.
        Host.bootInstalled();
        StraitHands.backPressCount = 0;
        return reader(book, chapter, verse);
    }

    private static ListView verses(Activity reader) {
        return reader.findViewById(android.R.id.list);
    }

    private static VerseAdapter.VerseViewHolder row(ListView list, int position) {
        // Reads the view holder kept as the row's tag. position is a child index, so it matches
        // the verse position only while the list is scrolled to its top.
        return (VerseAdapter.VerseViewHolder) list.getChildAt(position).getTag();
    }

    private static int background(ListView list, int position) {
        // Row backgrounds are ColorDrawables holding the mark, selection or plain colour the tests
        // compare.
        return ((ColorDrawable) list.getChildAt(position).getBackground()).getColor();
    }

    private static int colour(int res) {
        return app().getResources().getColor(res);
    }

    private static String text(int res) {
        return app().getString(res);
    }

    /**
     * Robolectric hands out each started intent once, oldest first, so successive calls walk the
     * started activities in order and return null when none are left.
     */
    private static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    private static String clip() {
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // Returns the text of the first item of the current clip; the copy test reads it right
        // after each pick.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** The text of the message shown last at the bottom of the screen, which is then let go by. */
    private static String snackbar(Activity activity) {
        List<TextView> found = new ArrayList<>();
        // Looks up to ten times, 300 ms apart, for snackbar text views anywhere in the window, and
        // takes the last one found. Letting the message go before returning keeps a later call
        // from reading it again.
        for (int tries = 0; tries < 10 && found.isEmpty(); tries++) {
            Host.advance(300);
            collect(activity.getWindow().getDecorView(), found);
        }
        String text = found.isEmpty() ? null : found.get(found.size() - 1).getText().toString();
        Host.letMessageGo(activity);
        return text;
    }

    private static void collect(View view, List<TextView> found) {
        // Depth-first walk of the view tree that adds every view with the snackbar_text id.
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            found.add((TextView) view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** The options menu as the action bar holds it. */
    private static Menu menu(Activity activity) {
        Host.advance(100);
        // The reader's action bar is a Toolbar, so its menu is read from there after a short
        // advance lets the menu be built.
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    /** Opens a verse's context menu from its row icon; the menu's items as the dialog lists them. */
    private static ListView contextMenu(ListView list, int position) {
        // Clicking the row's more icon shows an AlertDialog whose list items are MenuItems, which
        // is why contextItem and pick cast them.
        row(list, position).more.performClick();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /**
     * Returns the item with that id, or null when the menu lacks it, so tests can check that an
     * item is hidden.
     */
    private static MenuItem contextItem(ListView items, int itemId) {
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                return (MenuItem) items.getItemAtPosition(i);
            }
        }
        return null;
    }

    /**
     * Clicks the first item with the id and settles; the test fails when the menu has no such
     * item.
     */
    private static void pick(ListView list, int position, int itemId) {
        ListView items = contextMenu(list, position);
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                items.performItemClick(null, i, i);
                settle((Activity) list.getContext());
                return;
            }
        }
        fail("no context item " + itemId);
    }

    private static void tap(ListView list, int position) {
        // Clicks the row as a tap would, passing the row view and its adapter id, then settles for
        // the reload that follows.
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        settle((Activity) list.getContext());
    }

    /**
     * Sends down, move and up 20 ms apart at y = 200. A move from x = 10 to 300 goes to the
     * previous chapter and one from 300 to 10 to the next, as
     * previousAndNextCrossBookEndsByButtonAndSwipe shows.
     */
    private static void swipe(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    @Test
    public void showsTheChapterAsStored() {
        Host.bootInstalled();
        // A note for book_number 10, chapter 1, verse 3 and mark 5 on verse id 4 are seeded before
        // the reader loads. The chapter must show the note on row 2 and the fifth mark colour,
        // green, on row 3.
        change("INSERT INTO notas (book_number, chapter, verse, text, date) VALUES (?, ?, ?, ?, ?)", 10, 1, 3, "Remember this", "2026-01-02 10:00:00");
        change("UPDATE versiculos SET mark = ? WHERE _id = ?", 5, 4);
        MiserabRepays reader = reader(1, 1, 3);
        ListView list = verses(reader);

        // Book 1 chapter 1 holds five verses with ids 1 to 5, so row i shows number i + 1 and the
        // text of id i + 1. Row 0 shows its subheading; row 1 shows none but has a comment whose
        // links are clickable.
        assertEquals(bookName(1) + " 1", ((TextView) reader.findViewById(R.id.bshilhAnvhc)).getText().toString());
        assertEquals(5, list.getAdapter().getCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(String.valueOf(i + 1), row(list, i).number.getText().toString());
            assertEquals(verseText(i + 1), row(list, i).verse.getText().toString());
        }
        assertEquals(View.VISIBLE, row(list, 0).subheading.getVisibility());
        assertEquals(stored("SELECT subheading FROM cabezales WHERE book_number = 10 AND chapter = 1 AND verse = 1"), row(list, 0).subheading.getText().toString());
        assertEquals(View.GONE, row(list, 1).subheading.getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).comment.getVisibility());
        assertEquals(stored("SELECT text FROM comentarios WHERE book_number = 10 AND chapter_number_from = 1 AND verse_number_from = 2"), row(list, 1).comment.getText().toString());
        assertTrue(row(list, 1).comment.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals(View.VISIBLE, row(list, 2).note.getVisibility());
        assertEquals("Remember this", row(list, 2).note.getText().toString());
        // The marked row takes its mark colour and the opened verse 3 (row 2) the selection
        // colour, while row 0 keeps the plain background. Ver 3 also selects position 2.
        assertEquals(colour(R.color.mark_soft_green), background(list, 3));
        assertEquals(colour(R.color.ytentDevil), background(list, 2));
        assertEquals(colour(R.color.pnueSave), background(list, 0));
        assertEquals(2, list.getSelectedItemPosition());
    }

    @Test
    public void dailyVerseOpeningStoresTheChapterClearsItsNotificationAndMarksTheVerse() {
        Host.bootInstalled();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification under id 3010 is posted first, so the reader can be seen cancelling it
        // when opened with Daily.
        notifications.notify(3010, new Notification.Builder(app(), "daily").setSmallIcon(android.R.drawable.star_on).build());
        // As the verse card opened from the daily verse sends it.
        MiserabRepays reader = build(MiserabRepays.class, chapter(1, 2, 3).putExtra("Daily", 1));
        // Opening stores the chapter as a string under last plus the book name, and the book
        // number under lastBook.
        assertEquals("2", prefs().getString("last" + bookName(1), null));
        assertEquals(1, prefs().getInt("lastBook", 0));
        assertNull(shadowOf(notifications).getNotification(3010));
        ListView list = verses(reader);
        // The daily verse (Ver 3, row 2) gets its own background, with text in the plain colour,
        // while its neighbour keeps the plain background.
        assertEquals(colour(R.color.lfastingGotte), background(list, 2));
        assertEquals(colour(R.color.pnueSave), row(list, 2).verse.getCurrentTextColor());
        assertEquals(colour(R.color.pnueSave), background(list, 1));
        // next finishes this reader and starts chapter 3.
        reader.findViewById(R.id.next).performClick();
        assertTrue(reader.isFinishing());
        assertEquals(3, nextStarted().getIntExtra("Chap", 0));
    }

    @Test
    public void togglesCommentsNotesAndNumbersAndRefusesNotesWithoutNotes() {
        MiserabRepays reader = open(1, 1, 0);
        ListView list = verses(reader);
        Object before = list.getAdapter();
        // Turning comments off stores showComments as false and gives the list a new adapter, so
        // rows must be read from the list again.
        reader.findViewById(R.id.comments).performClick();
        settle(reader);
        assertFalse(prefs().getBoolean("showComments", true));
        assertNotSame(before, list.getAdapter());
        assertEquals(View.GONE, row(list, 1).comment.getVisibility());
        Menu menu = menu(reader);
        // The menu title follows the state: qproclChannel while comments are off and upalluiBought
        // once they are on again.
        assertEquals(text(R.string.qproclChannel), menu.findItem(R.id.comen).getTitle().toString());
        menu.performIdentifierAction(R.id.comen, 0);
        settle(reader);
        assertTrue(prefs().getBoolean("showComments", false));
        assertEquals(View.VISIBLE, row(list, 1).comment.getVisibility());
        assertEquals(text(R.string.upalluiBought), menu.findItem(R.id.comen).getTitle().toString());

        menu.performIdentifierAction(R.id.numbers, 0);
        settle(reader);
        assertFalse(prefs().getBoolean("showNumbers", true));
        // Hidden numbers stay INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, row(list, 0).number.getVisibility());

        // This chapter has no notes, so the notes toggle shows pjozscTempt and stores no showNotes
        // value.
        reader.findViewById(R.id.notes).performClick();
        assertEquals(text(R.string.pjozscTempt), snackbar(reader));
        assertFalse(prefs().contains("showNotes"));
    }

    @Test
    public void previousAndNextCrossBookEndsByButtonAndSwipe() {
        MiserabRepays reader = open(1, 3, 0);
        // From chapter 3, book 1's last, next opens book 2 chapter 1 with chapter count 2, and
        // stores 1 as that book's last chapter.
        reader.findViewById(R.id.next).performClick();
        Intent next = nextStarted();
        assertEquals(MiserabRepays.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("Book", 0));
        assertEquals(1, next.getIntExtra("Chap", 0));
        assertEquals(2, next.getIntExtra("ChapQuant", 0));
        assertEquals(bookName(2), next.getStringExtra("BookName"));
        assertEquals("1", prefs().getString("last" + bookName(2), null));

        MiserabRepays second = build(MiserabRepays.class, next);
        // On book 2 chapter 1, a rightward swipe goes back to book 1 chapter 3 and a leftward one
        // on to book 2 chapter 2. Each stores its target as that book's last chapter.
        swipe(verses(second), 10, 300);
        Intent previous = nextStarted();
        assertEquals(1, previous.getIntExtra("Book", 0));
        assertEquals(3, previous.getIntExtra("Chap", 0));
        assertEquals(3, previous.getIntExtra("ChapQuant", 0));
        assertEquals("3", prefs().getString("last" + bookName(1), null));
        swipe(verses(second), 300, 10);
        next = nextStarted();
        assertEquals(2, next.getIntExtra("Book", 0));
        assertEquals(2, next.getIntExtra("Chap", 0));
        assertEquals("2", prefs().getString("last" + bookName(2), null));

        // Book 1 chapter 1 has no previous chapter and book 66 chapter 2 has no next one, so
        // neither button starts anything.
        reader(1, 1, 0).findViewById(R.id.prev).performClick();
        assertNull(nextStarted());
        reader(66, 2, 0).findViewById(R.id.next).performClick();
        assertNull(nextStarted());
    }

    @Test
    public void chapterListFromTheTitleOpensTheTappedChapter() {
        Host.bootInstalled();
        // The chapter grid for book 1 opens chapter 2 (position 1), and Host.follow() returns the
        // reader that started.
        Activity chapters = build(GreedinPromis.class, new Intent(app(), GreedinPromis.class).putExtra("Book", 1).putExtra("BookName", bookName(1)));
        GridView grid = Host.find(chapters, GridView.class);
        grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
        Activity reader = Host.follow();
        // Tapping the title opens a popup with book 1's three chapters; the current chapter 2 is
        // white and the others cknowinTkrya.
        reader.findViewById(R.id.bshilhAnvhc).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        Host.advance(300);
        assertEquals(bookName(1), ((TextView) popup.findViewById(R.id.fsingingPublicl)).getText().toString());
        GridView list = popup.findViewById(R.id.ljoevsClapps);
        assertEquals(3, list.getAdapter().getCount());
        TextView current = list.getChildAt(1).findViewById(R.id.qthirstStick);
        assertEquals("2", current.getText().toString());
        assertEquals(colour(android.R.color.white), current.getCurrentTextColor());
        assertEquals(colour(R.color.cknowinTkrya), ((TextView) list.getChildAt(0).findViewById(R.id.qthirstStick)).getCurrentTextColor());

        // Tapping position 2 opens chapter 3, stores it as the book's last chapter and closes the
        // popup.
        list.performItemClick(list.getChildAt(2), 2, list.getAdapter().getItemId(2));
        Intent opened = nextStarted();
        assertEquals(MiserabRepays.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("Book", 0));
        assertEquals(3, opened.getIntExtra("Chap", 0));
        assertEquals(3, opened.getIntExtra("ChapQuant", 0));
        assertEquals("3", prefs().getString("last" + bookName(1), null));
        assertFalse(popup.isShowing());
    }

    @Test
    public void bookListFromTheChapterGridTitleOpensTheTappedBook() {
        Host.bootInstalled();
        Activity chapters = build(GreedinPromis.class, new Intent(app(), GreedinPromis.class).putExtra("Book", 1).putExtra("BookName", bookName(1)));
        // The grid title opens a popup with all 66 books and book 1 checked at position 0. Tapping
        // position 1 reopens the grid for book 2 and stores 2 as lastBook.
        chapters.findViewById(R.id.bshilhAnvhc).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        Host.advance(300);
        GridView books = popup.findViewById(R.id.oevilAwmrv);
        assertEquals(66, books.getAdapter().getCount());
        assertEquals(0, books.getCheckedItemPosition());
        books.performItemClick(books.getChildAt(1), 1, books.getAdapter().getItemId(1));
        Intent opened = nextStarted();
        assertEquals(GreedinPromis.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("Book", 0));
        assertEquals(bookName(2), opened.getStringExtra("BookName"));
        assertEquals(2, prefs().getInt("lastBook", 0));
    }

    @Test
    public void fontSizePopupPreviewsStoresAndReopensAtTheNewScale() {
        MiserabRepays reader = open(1, 1, 2);
        // With no fontSize stored, the popup's bar starts at 8. Moving it to 5 previews the text
        // at 40 sp before anything is saved.
        reader.findViewById(R.id.text).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        SeekBar bar = popup.findViewById(R.id.rexcellAssura);
        TextView preview = popup.findViewById(R.id.ecanaaniHunting);
        assertEquals(8, bar.getProgress());
        bar.setProgress(5);
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, preview.getResources().getDisplayMetrics()), preview.getTextSize(), 0.5f);
        // Cancel stores nothing and restarts nothing.
        popup.findViewById(R.id.cancel).performClick();
        assertFalse(prefs().contains("fontSize"));
        assertNull(nextStarted());

        menu(reader).performIdentifierAction(R.id.text_size, 0);
        popup = ShadowDialog.getLatestDialog();
        ((SeekBar) popup.findViewById(R.id.rexcellAssura)).setProgress(5);
        // OK stores 5 as fontSize and restarts the reader on the same chapter and verse. The
        // rebuilt reader then runs with a font scale of 1.5.
        popup.findViewById(R.id.ok).performClick();
        assertEquals(5, prefs().getInt("fontSize", 0));
        Intent reopened = nextStarted();
        assertEquals(MiserabRepays.class.getName(), reopened.getComponent().getClassName());
        assertEquals(2, reopened.getIntExtra("Ver", 0));
        assertEquals(1, reopened.getIntExtra("Chap", 0));
        MiserabRepays again = build(MiserabRepays.class, reopened);
        assertEquals(1.5f, again.getResources().getConfiguration().fontScale, 0.001f);
    }

    @Test
    public void searchListsTheMatchingVersesHighlightedAndClosingRestoresTheChapter() {
        MiserabRepays reader = open(1, 1, 0);
        ListView list = verses(reader);
        MenuItem search = menu(reader).findItem(R.id.dfyemrExchan);
        search.expandActionView();
        settle(reader);
        SearchView field = (SearchView) search.getActionView();
        // The query is two characters from verse 1. expected lists every id from 1 to 5 whose text
        // contains it, ignoring case, so the filtered rows' ids can be checked in order.
        String query = verseText(1).substring(3, 5);
        List<Integer> expected = new ArrayList<>();
        for (int id = 1; id <= 5; id++) {
            if (verseText(id).toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
                expected.add(id);
            }
        }
        field.setQuery(query, false);
        Host.advance(300);
        assertEquals(expected.size(), list.getAdapter().getCount());
        for (int i = 0; i < expected.size(); i++) {
            Cursor found = (Cursor) list.getAdapter().getItem(i);
            assertEquals(expected.get(i).longValue(), list.getAdapter().getItemId(i));
            String marked = found.getString(found.getColumnIndexOrThrow("texto")).toLowerCase(Locale.ROOT);
            // Each hit's texto has the match wrapped in a coloured span and a font tag; both sides
            // are lowercased before comparing.
            assertTrue(marked.contains("<span style='background-color: #") && marked.contains(query.toLowerCase(Locale.ROOT) + "</font></span>"));
        }

        // A one-character query brings back all five verses. So does collapsing the search view,
        // which also leaves the empty view hidden.
        field.setQuery(query.substring(0, 1), false);
        Host.advance(300);
        assertEquals(5, list.getAdapter().getCount());
        field.setQuery(query, false);
        search.collapseActionView();
        settle(reader);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(verseText(1), row(list, 0).verse.getText().toString());
        assertEquals(View.INVISIBLE, reader.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void searchAfterAToggleStillFiltersAndNoMatchShowsTheEmptyView() {
        MiserabRepays reader = open(1, 1, 0);
        ListView list = verses(reader);
        // Toggling numbers first replaces the adapter, and search must still filter the new one.
        // Verse 2's full text matches only id 2, and ~~ matches nothing and shows the empty view.
        reader.findViewById(R.id.numbers).performClick();
        settle(reader);
        MenuItem search = menu(reader).findItem(R.id.dfyemrExchan);
        search.expandActionView();
        settle(reader);
        SearchView field = (SearchView) search.getActionView();
        field.setQuery(verseText(2), false);
        Host.advance(300);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(2, list.getAdapter().getItemId(0));
        field.setQuery("~~", false);
        Host.advance(300);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, reader.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void favouriteIsSetAndRemovedFromTheContextMenu() {
        MiserabRepays reader = open(1, 1, 0);
        ListView list = verses(reader);
        // The first pick sets bis to 1 for verse 1, after which the menu item reads udespiRejoici.
        // The second pick sets bis back to 0 with a different message.
        pick(list, 0, R.id.fav);
        assertEquals("1", stored("SELECT bis FROM versiculos WHERE _id = 1"));
        assertEquals(text(R.string.usuppliCanno), snackbar(reader));
        ListView items = contextMenu(list, 0);
        assertEquals(text(R.string.udespiRejoici), contextItem(items, R.id.fav).getTitle().toString());
        // The menu opened only to read a title is dismissed, so pick opens a fresh one.
        ShadowDialog.getLatestDialog().dismiss();
        pick(list, 0, R.id.fav);
        assertEquals("0", stored("SELECT bis FROM versiculos WHERE _id = 1"));
        assertEquals(text(R.string.schildhoStill), snackbar(reader));
    }

    @Test
    public void tapOnAVerseHighlightsItInEachColourAndClearsIt() {
        MiserabRepays reader = open(1, 1, 0);
        ListView list = verses(reader);
        // sheet and colours are parallel. Choosing sheet[i] stores mark i + 1 and paints
        // colours[i]; for example green, index 4, stores 5. A tap on the marked verse clears the
        // mark back to 0.
        int[] sheet = {R.id.gray, R.id.brown, R.id.orange, R.id.yellow, R.id.green, R.id.skyblue, R.id.blue, R.id.marineblue, R.id.violet, R.id.pink};
        int[] colours = {R.color.mark_soft_gray, R.color.mark_soft_brown, R.color.mark_soft_orange, R.color.mark_soft_yellow,
                R.color.mark_soft_green, R.color.mark_soft_skyblue, R.color.mark_soft_blue, R.color.mark_soft_marineblue,
                R.color.mark_soft_violet, R.color.mark_soft_pink};
        for (int i = 0; i < sheet.length; i++) {
            tap(list, 1);
            Dialog bottom = ShadowDialog.getLatestDialog();
            assertTrue(bottom instanceof BottomSheetDialog && bottom.isShowing());
            bottom.findViewById(sheet[i]).performClick();
            settle(reader);
            assertEquals(String.valueOf(i + 1), stored("SELECT mark FROM versiculos WHERE _id = 2"));
            assertEquals(colour(colours[i]), background(list, 1));
            assertEquals(text(R.string.dmbsGraven), snackbar(reader));
            tap(list, 1);
            assertEquals("0", stored("SELECT mark FROM versiculos WHERE _id = 2"));
            assertEquals(colour(R.color.pnueSave), background(list, 1));
            assertEquals(text(R.string.rchainsIgnor), snackbar(reader));
        }
    }

    /** The screen the note popup returns to is this reader, brought to the front with the new intent. */
    private static void returnTo(ActivityController<? extends Activity> controller, int from) {
        // From is 1 after a save and 2 after a delete. newIntent hands the intent to the live
        // controller, as REORDER_TO_FRONT brings the existing reader forward, and settling reloads
        // the rows.
        Intent back = nextStarted();
        assertEquals(MiserabRepays.class.getName(), back.getComponent().getClassName());
        assertEquals(from, back.getIntExtra("From", 0));
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        controller.newIntent(back);
        settle(controller.get());
    }

    @Test
    public void noteIsAddedEditedAndDeletedThroughTheNotePopup() {
        MiserabRepays reader = open(1, 1, 0);
        // open() built only this reader so far, so the first controller in opened is its own.
        ActivityController<? extends Activity> controller = opened.get(0);
        ListView list = verses(reader);
        // Picking note on row 2 opens the popup; OK writes to notas under book_number 10, chapter
        // 1, verse 3.
        pick(list, 2, R.id.note);
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.tymuhrExalt)).setText("First thought");
        popup.findViewById(R.id.ok).performClick();
        assertEquals("First thought", stored("SELECT text FROM notas WHERE book_number = 10 AND chapter = 1 AND verse = 3"));
        returnTo(controller, 1);
        assertEquals("First thought", row(list, 2).note.getText().toString());
        assertEquals(text(R.string.note_saved), snackbar(reader));

        // Tapping the note text reopens the popup filled with the saved text. A second OK updates
        // that row, and the delete below leaves a count of 0, so no second row was added.
        row(list, 2).note.performClick();
        popup = ShadowDialog.getLatestDialog();
        EditText field = popup.findViewById(R.id.tymuhrExalt);
        assertEquals("First thought", field.getText().toString());
        field.setText("Second thought");
        popup.findViewById(R.id.ok).performClick();
        assertEquals("Second thought", stored("SELECT text FROM notas WHERE book_number = 10 AND chapter = 1 AND verse = 3"));
        returnTo(controller, 1);
        assertEquals("Second thought", row(list, 2).note.getText().toString());
        assertEquals(text(R.string.note_saved), snackbar(reader));

        row(list, 2).note.performClick();
        // delete empties notas, and the reader returns with From 2 and hides the note.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        assertEquals("0", stored("SELECT count(*) FROM notas"));
        returnTo(controller, 2);
        assertEquals(View.GONE, row(list, 2).note.getVisibility());
        assertEquals(text(R.string.note_deleted), snackbar(reader));
    }

    @Test
    public void copiesTheVerseItsCommentAndItsNote() {
        Host.bootInstalled();
        // A note on verse 2 makes the menu offer item 7777, which copies the note.
        change("INSERT INTO notas (book_number, chapter, verse, text, date) VALUES (?, ?, ?, ?, ?)", 10, 1, 2, "Kept note", "2026-01-02 10:00:00");
        MiserabRepays reader = reader(1, 1, 0);
        ListView list = verses(reader);
        pick(list, 1, R.id.copy);
        // A copied verse is the book, chapter:verse and text, followed by the app's store link on
        // a new line.
        assertEquals(bookName(1) + " 1:2 " + verseText(2) + "\nhttps://play.google.com/store/apps/details?id=download.bible", clip());
        assertEquals(text(R.string.frevenFormer), snackbar(reader));
        pick(list, 1, R.id.copycom);
        assertEquals(stored("SELECT text FROM comentarios WHERE book_number = 10 AND chapter_number_from = 1 AND verse_number_from = 2"), clip());
        pick(list, 1, 7777);
        assertEquals("Kept note", clip());

        // Rebinding the row view to position 2, which has neither a comment nor a note here, makes
        // the menu built from that row offer neither 7777 nor copycom.
        list.getAdapter().getView(2, list.getChildAt(1), list);
        ListView items = contextMenu(list, 1);
        assertNull(contextItem(items, 7777));
        assertNull(contextItem(items, R.id.copycom));
    }

    @Test
    public void sharesAsTextOnWhatsAppOnFacebookAndAsImage() {
        MiserabRepays reader = open(1, 1, 0);
        ListView list = verses(reader);
        String reference = bookName(1) + " 1:1";
        // share starts a chooser wrapping ACTION_SEND, with the uaccomNeedlew subject and a text
        // that starts with the reference and the verse.
        pick(list, 0, R.id.share);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(text(R.string.uaccomNeedlew), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(reference + " " + verseText(1)));

        // The whats item appears only once that package is installed. Its text wraps the reference
        // in asterisks.
        assertNull(contextItem(contextMenu(list, 0), R.id.whats));
        ShadowDialog.getLatestDialog().dismiss();
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app().getPackageManager()).installPackage(whatsApp);
        pick(list, 0, R.id.whats);
        Intent sent = nextStarted();
        assertEquals("com.whatsapp", sent.getPackage());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("*" + reference + "* " + verseText(1)));

        // The row's share icon starts the activity named com.facebook.FacebookActivity.
        row(list, 0).share.performClick();
        assertEquals("com.facebook.FacebookActivity", nextStarted().getComponent().getClassName());

        // share_as_img opens BrotheWrath with the verse, the book, the numbers, ChapQuant and from
        // set to verse, and that screen must build from the intent.
        pick(list, 0, R.id.share_as_img);
        Intent card = nextStarted();
        assertEquals(BrotheWrath.class.getName(), card.getComponent().getClassName());
        assertEquals(verseText(1), card.getStringExtra("v_text"));
        assertEquals(bookName(1), card.getStringExtra("b_name"));
        assertEquals(1, card.getIntExtra("v_number", 0));
        assertEquals(1, card.getIntExtra("c_number", 0));
        assertEquals(1, card.getIntExtra("b_id", 0));
        assertEquals(3, card.getIntExtra("ChapQuant", 0));
        assertEquals("verse", card.getStringExtra("from"));
        assertTrue(build(BrotheWrath.class, card) instanceof BrotheWrath);
    }

    @Test
    public void listenQueuesTheChapterAndAVerseWithTheStoredVoiceAndASecondPressStops() {
        Host.bootInstalled();
        // The speech settings live in the default preferences: language de, speed 15, voice 5 and
        // a stored voice description from which the Voice checked below is built.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pref_audio_lang", "de")
                .putInt("pref_audio_speed", 15).putInt("pref_audio_voice", 5)
                .putString("pref_audio_voices", "de-de-x-nfh#female_1-local;de_DE;400;200;false;[networkTimeoutMs, networkRetriesCount]").commit();
        MiserabRepays reader = reader(1, 1, 0);
        reader.findViewById(R.id.sound).performClick();
        // The reader creates its engine on the first press. The shadow extracted from it is this
        // class's DeviceTextToSpeech.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        DeviceTextToSpeech engine = Shadow.extract(tts);
        // Reporting init success makes the reader queue the header, the subheading and the five
        // verses, seven texts in all.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        List<String> chapter = new ArrayList<>(Arrays.asList(bookName(1) + " 1",
                stored("SELECT subheading FROM cabezales WHERE book_number = 10 AND chapter = 1 AND verse = 1")));
        for (int id = 1; id <= 5; id++) {
            chapter.add(verseText(id));
        }
        assertEquals(chapter, engine.getSpokenTextList());
        assertEquals(new Locale("de"), engine.getCurrentLanguage());
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        // The stored speed 15 is expected as rate 150, with pitch 50, in the engine's parameters.
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(50, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
        Voice voice = engine.getCurrentVoice();
        assertEquals("de-de-x-nfh#female_1-local", voice.getName());
        assertEquals(new Locale("de", "DE"), voice.getLocale());
        assertTrue(voice.getFeatures().contains("female"));
        assertFalse(voice.getFeatures().contains("male"));

        // The engine has read the header, the subheading and the first verse, each with its pause.
        for (String utterance : new String[] {"Header", "Silence", "Silence", "Chapter", "Silence"}) {
            engine.getUtteranceProgressListener().onDone(utterance);
        }
        // Stopping here leaves the seven queued texts. The resume point comes from the done
        // callbacks, so the next press queues only verses 2 to 5, at indices 7 to 10.
        reader.findViewById(R.id.sound).performClick();
        assertTrue(engine.isStopped());
        assertEquals(7, engine.getSpokenTextList().size());
        reader.findViewById(R.id.sound).performClick();
        List<String> spoken = engine.getSpokenTextList();
        assertEquals(Arrays.asList(verseText(2), verseText(3), verseText(4), verseText(5)), spoken.subList(7, spoken.size()));
        // A fourth press stops again.
        reader.findViewById(R.id.sound).performClick();

        // Listen from the verse menu adds that verse's reference and its text, at indices 11 and
        // 12.
        pick(verses(reader), 1, R.id.listen);
        spoken = engine.getSpokenTextList();
        assertEquals(Arrays.asList(bookName(1) + " 1 2", verseText(2)), spoken.subList(11, spoken.size()));
    }

    @Test
    public void listenAfterAnEngineErrorOrAReleaseStartsANewEngine() throws Exception {
        MiserabRepays reader = open(1, 1, 0);
        reader.findViewById(R.id.sound).performClick();
        DeviceTextToSpeech first = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        first.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The engine reports an error on one of its own threads, which has no looper.
        List<Throwable> crashes = new ArrayList<>();
        Thread engineThread = new Thread(() -> first.getUtteranceProgressListener().onError("Chapter"));
        engineThread.setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        engineThread.start();
        engineThread.join();
        // No exception may escape the engine thread. The reader's toast, the first string of
        // anebuchaCrucif, shows only after the main looper runs.
        assertEquals(Collections.emptyList(), crashes);
        Host.advance(100);
        assertEquals(reader.getResources().getStringArray(R.array.anebuchaCrucif)[0], ShadowToast.getTextOfLatestToast());

        // The first press stops what the engine still reads; the next one starts a new engine.
        reader.findViewById(R.id.sound).performClick();
        reader.findViewById(R.id.sound).performClick();
        DeviceTextToSpeech second = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertNotSame(first, second);
        assertTrue(first.isShutdown());
        second.getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // A back press releases the engine; the user cancels the exit dialog and listens again.
        StraitHands.backPressCount = 9;
        // A count of 9 makes this the tenth press, the one that shows the exit dialog.
        reader.onBackPressed();
        ShadowDialog.getLatestDialog().cancel();
        assertTrue(second.isShutdown());
        reader.findViewById(R.id.sound).performClick();
        assertNotSame(second, Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance()));
    }

    @Test
    public void optionsMenuOpensEachScreenAndNightModeRecreatesTheScreen() {
        MiserabRepays reader = open(1, 1, 0);
        Menu menu = menu(reader);
        // items and screens are parallel; daily and random both open BrotheWrath.
        int[] items = {R.id.init, R.id.favorites, R.id.notes, R.id.highlighted, R.id.menu_daily, R.id.menu_random, R.id.menu_ads, R.id.menu_settings};
        Class<?>[] screens = {DiscoveManner.class, FavoritesActivity.class, NotesActivity.class, HighlightedVersesActivity.class,
                BrotheWrath.class, BrotheWrath.class, SubscriptionActivity.class, SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            menu.performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
        // Night mode stores modType 2 and recreates the reader. The first controller in opened
        // then holds the new screen, which is in night mode with a dark root background of
        // luminance under 0.1.
        menu.performIdentifierAction(R.id.menu_night, 0);
        Host.advance(500);
        assertEquals(2, prefs().getInt("modType", 0));
        Activity recreated = opened.get(0).get();
        assertTrue(reader.isDestroyed());
        assertNotSame(reader, recreated);
        assertEquals(Configuration.UI_MODE_NIGHT_YES, recreated.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        View screen = ((ViewGroup) recreated.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(Color.luminance(((ColorDrawable) screen.getBackground()).getColor()) < 0.1f);
    }

    private Dialog backPress() {
        // Builds a reader without settling, presses back once and returns the latest dialog, which
        // is the exit dialog only on the tenth press.
        ActivityController<MiserabRepays> controller = Robolectric.buildActivity(MiserabRepays.class, chapter(1, 1, 0)).setup();
        opened.add(controller);
        controller.get().onBackPressed();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theTenthBackPressAsksBeforeLeaving() {
        Host.bootInstalled();
        StraitHands.backPressCount = 0;
        // Presses 1 to 9 each finish their reader at once. The tenth shows the dialog and leaves
        // its reader open.
        for (int i = 1; i < 10; i++) {
            backPress();
            assertTrue(last().isFinishing());
        }
        Dialog exit = backPress();
        assertTrue(exit.isShowing());
        assertFalse(last().isFinishing());
        // no closes the dialog, finishes the reader and resets the count to 0.
        exit.findViewById(R.id.no).performClick();
        assertFalse(exit.isShowing());
        assertTrue(last().isFinishing());
        assertEquals(0, StraitHands.backPressCount);

        // As after nine more presses: "yes" closes the task.
        StraitHands.backPressCount = 9;
        // yes also finishes the reader, clears inForeground and resets the count.
        backPress().findViewById(R.id.yes).performClick();
        assertTrue(last().isFinishing());
        assertFalse(StraitHands.inForeground);
        assertEquals(0, StraitHands.backPressCount);
    }

    private Activity last() {
        // The most recently built screen, the one each backPress() pressed back on.
        return opened.get(opened.size() - 1).get();
    }
}
