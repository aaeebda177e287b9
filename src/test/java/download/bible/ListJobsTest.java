/*
 * Exercises the favourites, notes and highlights list screens under Robolectric, driving them as a
 * user would and checking the rows drawn, the database afterwards and the intents sent out. Tests
 * write straight to BibleDatabase and open a screen through open(), which waits for its loading
 * view to hide. They then long-press rows to reach the context menu and tap items by id. Outgoing
 * intents are read through started(), which drains Robolectric's queue, so each call sees only
 * what was started since the previous call. Snackbar messages are found by walking the view tree,
 * and every screen opened is kept so it can be destroyed after the test.
 */
package download.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.bible.storage.BibleDatabase;
import download.bible.activities.HighlightedVersesActivity;
import download.bible.activity.FavoritesActivity;
import download.bible.activity.NotesActivity;
import download.bible.audqtwzsed.BrotheWrath;
import download.bible.audqtwzsed.MiserabRepays;
import download.bible.host.Host;
import download.bible.pabjxpity.AppHelper;
import download.bible.pabjxpity.SettingsActivity;
import download.bible.ui.SubscriptionActivity;
import download.bible.ui.WebContentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Favourites, notes and highlights lists: each job run on the app's own screens over verses marked here. */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {
    /**
     * Shared by every helper. It is set anew before each test.
     */
    private Application app;
    private BibleDatabase db;

    /**
     * The database is opened here, before any screen is built, because seed() and the direct db
     * calls in the tests write to it straight away.
     */
    @Before
    public void startAsTheApp() {
        app = Host.bootInstalled();
        db = BibleDatabase.getInstance(app);
        db.openDatabase();
    }

    /** Genesis 2:2 bookmarked; Genesis 2:3 bookmarked and highlighted green (mark 5); Genesis 3:2 with a note. */
    private void seed() {
        db.toggleBookmark("7");
        db.toggleBookmark("8");
        db.toggleMark("8", 5);
        db.saveNote(10, 3, 2, "my note");
    }

    /**
     * Holds the screen opened most recently. The note test delivers the app's restart intent to it
     * through newIntent, so that test must not open another screen in between.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * Holds every screen opened during the test, including the earlier screens in a test that
     * opens several, so the teardown reaches them all.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /** The screens end as the process would end them, so none of them draws into the next test. */
    @After
    public void closeTheScreens() {
        for (ActivityController<? extends Activity> screen : screens) {
            // Screens opened through open() were resumed by setup(), so the full pause, stop,
            // destroy order applies to each of them.
            screen.pause().stop().destroy();
        }
    }

    /** Builds a list screen from the intent the app sends and waits for its first load. */
    private Activity open(Class<? extends Activity> screen, Intent intent) {
        // A null intent becomes a plain intent for the screen class. setup() takes the activity
        // through create, start, resume and visible before the loading view is looked up.
        controller = Robolectric.buildActivity(screen, intent == null ? new Intent(app, screen) : intent).setup();
        screens.add(controller);
        // The ProgressBar is captured once. Its parent's visibility is what the wait watches, so
        // the check assumes the bar sits inside a container that the screen hides after loading.
        final View loading = Host.find(controller.get(), ProgressBar.class);
        waitFor(() -> ((View) loading.getParent()).getVisibility() != View.VISIBLE);
        return controller.get();
    }

    private static void waitFor(BooleanSupplier done) {
        // The limit is 30 s of wall-clock time, not simulated time. Each pass advances the
        // scheduler by 100 ms and then re-checks.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Host.advance(100);
        }
        // These extra 300 ms run always, even after a timeout. The wait itself never fails a test,
        // which is why callers assert the same condition again afterwards.
        Host.advance(300);
    }

    private static ListView list(Activity screen) {
        return Host.find(screen, ListView.class);
    }

    /** The row at a list position (the title header is position 0). */
    private static View row(Activity screen, int position) {
        ListView list = list(screen);
        // ListView children exist only for the rows on screen, so the adapter position is shifted
        // by the first visible position. For example, if position 20 is first visible, position 21
        // is child 1. A row that is off screen gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int background(View row) {
        // This throws ClassCastException if the row's background is not a plain ColorDrawable.
        // Every colour check depends on that.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    /** Long-presses a row and returns the context menu the app shows. */
    private static AlertDialog longPress(Activity screen, int position) {
        // The assertion fails the test if the list declines to show a context menu for the row.
        assertTrue(list(screen).showContextMenuForChild(row(screen, position)));
        // The context menu is shown as an AlertDialog whose list adapter holds the MenuItems. That
        // is what item() and tap() scan.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Returns null rather than failing, so a test can assert that an item is absent (see the check
     * for 7777).
     */
    private static MenuItem item(AlertDialog menu, int id) {
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == id) {
                return (MenuItem) items.getItem(i);
            }
        }
        return null;
    }

    private static void tap(AlertDialog menu, int id) {
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == id) {
                // No row view is passed. The position and item id are what identify the chosen
                // entry, and the 300 ms advance lets the item's work and any message it posts run.
                menu.getListView().performItemClick(null, i, id);
                Host.advance(300);
                return;
            }
        }
        // This is reached only if the menu lacks the id, so a missing item fails the test at once
        // instead of silently doing nothing.
        fail("no menu item " + id);
    }

    private void choose(Activity screen, int position, int id) {
        tap(longPress(screen, position), id);
    }

    /** The intent the app started last, or null. */
    private Intent started() {
        Intent last = null;
        // Robolectric queues each started intent, and this loop drains that queue. A second call
        // with nothing new started returns null.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            last = next;
        }
        return last;
    }

    /** Whether a message with that text is on the screen (the app shows its messages as snackbars). */
    private static boolean shows(Activity screen, int message) {
        return shows(screen.getWindow().getDecorView(), screen.getString(message));
    }

    private static boolean shows(View view, String message) {
        // contentEquals compares the characters of the TextView's text, so styled text with the
        // same letters still matches.
        if (view instanceof TextView && message.contentEquals(((TextView) view).getText())) {
            return true;
        }
        // Recurses depth-first through every child group of the decor view and stops at the first
        // match.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), message)) {
                    return true;
                }
            }
        }
        return false;
    }

    private String clip() {
        // Reads the first item of the primary clip. If nothing has been copied, getPrimaryClip
        // gives null and the chain throws.
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private String stored(int bookNumber, int chapter, int verse) {
        Cursor verseRow = db.getVerse(bookNumber, chapter, verse);
        // The verse text is read from the "texto" column of the cursor that getVerse returns. It
        // is then closed before returning, so no cursor outlives the call.
        String texto = verseRow.getString(verseRow.getColumnIndexOrThrow("texto"));
        verseRow.close();
        return texto;
    }

    private int green() {
        // Seeded mark 5 is expected to draw in this named colour in both the favourites and
        // highlights lists.
        return AppHelper.INSTANCE.getColorByName(app, "SoftGreen");
    }

    @Test
    public void eachListShowsItsVersesWithReferenceTextAndColour() {
        seed();
        String genesis = db.getBookNameById(1);
        Activity favourites = open(FavoritesActivity.class, null);
        // A count of 3 is the title header plus the two bookmarked verses. The notes and
        // highlights counts of 2 below are the header plus one row.
        assertEquals(3, list(favourites).getAdapter().getCount());
        View first = row(favourites, 1);
        assertEquals(genesis, text(first, R.id.verse_book));
        assertEquals("2:", text(first, R.id.etbzhqTjdfm));
        assertEquals("2", text(first, R.id.ygraceSuffer));
        assertEquals(stored(10, 2, 2), text(first, R.id.iborderTrusted));
        // Genesis 2:2 has no mark, so its background is the pnueSave colour resource. Row 2,
        // Genesis 2:3, carries mark 5 and draws green.
        assertEquals(favourites.getColor(R.color.pnueSave), background(first));
        assertEquals(green(), background(row(favourites, 2)));

        Activity notes = open(NotesActivity.class, null);
        assertEquals(2, list(notes).getAdapter().getCount());
        View noted = row(notes, 1);
        assertEquals("3:", text(noted, R.id.chapter_number));
        assertEquals("2", text(noted, R.id.verse_number));
        // The note is shown wrapped in double quotes. The date field opens with a parenthesis.
        assertEquals("\"my note\"", text(noted, R.id.verse_note));
        assertTrue(text(noted, R.id.note_date).startsWith("("));

        Activity highlights = open(HighlightedVersesActivity.class, null);
        assertEquals(2, list(highlights).getAdapter().getCount());
        View marked = row(highlights, 1);
        assertEquals("2:", text(marked, R.id.chapter_number));
        assertEquals("3", text(marked, R.id.verse_number));
        assertEquals(stored(10, 2, 3), text(marked, R.id.verse_text));
        assertEquals(green(), background(marked));
    }

    @Test
    public void anEmptyListShowsItsMessageAndVerScrollsTheList() {
        Activity highlights = open(HighlightedVersesActivity.class, null);
        // Only the title header remains when nothing is highlighted. The empty message is then
        // shown somewhere in the window.
        assertEquals(1, list(highlights).getAdapter().getCount());
        assertTrue(shows(highlights, R.string.no_highlighted_verses));

        for (int id = 1; id <= 30; id++) {
            db.toggleBookmark(String.valueOf(id));
        }
        // Thirty bookmarks give a list long enough to scroll. The "Ver" extra of 20 is expected to
        // leave adapter position 20 as the first visible one.
        Activity favourites = open(FavoritesActivity.class, new Intent(app, FavoritesActivity.class).putExtra("Ver", 20));
        assertEquals(20, list(favourites).getFirstVisiblePosition());
    }

    @Test
    public void tappingARowOpensTheReaderAtThatVerse() {
        seed();
        for (Class<? extends Activity> screen : new Class[] {HighlightedVersesActivity.class, FavoritesActivity.class}) {
            Activity list = open(screen, null);
            // In both lists the last row is Genesis 2:3: position 1 of two in highlights and
            // position 2 of three in favourites. That is why one set of expectations fits both
            // screens.
            int last = list(list).getAdapter().getCount() - 1;
            row(list, last).performClick();
            Intent reader = started();
            assertEquals(MiserabRepays.class.getName(), reader.getComponent().getClassName());
            // The reader intent carries book id 1, while the database keys the same verse by book
            // number 10.
            assertEquals(1, reader.getIntExtra("Book", 0));
            assertEquals(2, reader.getIntExtra("Chap", 0));
            assertEquals(3, reader.getIntExtra("Ver", 0));
            assertEquals(db.getBookNameById(1), reader.getStringExtra("BookName"));
        }
    }

    @Test
    public void favouriteAndMarkItemsChangeTheVerse() {
        seed();
        Activity highlights = open(HighlightedVersesActivity.class, null);
        AlertDialog menu = longPress(highlights, 1);
        // Genesis 2:3 is bookmarked by seed(), so its menu offers removal. A second choose() on
        // the same row adds the bookmark back.
        assertEquals(highlights.getString(R.string.remove_favorite), item(menu, R.id.fav).getTitle().toString());
        tap(menu, R.id.fav);
        assertFalse(db.isBookmarked("8"));
        assertTrue(shows(highlights, R.string.favorite_removed));
        // The first snackbar is cleared here so the next shows() check cannot match a stale
        // message.
        Host.letMessageGo(highlights);
        choose(highlights, 1, R.id.fav);
        assertTrue(db.isBookmarked("8"));
        assertTrue(shows(highlights, R.string.favorite_added));
        Host.letMessageGo(highlights);

        Activity favourites = open(FavoritesActivity.class, null);
        // For the unmarked Genesis 2:2, the mark item opens a colour sheet.
        choose(favourites, 1, R.id.mark);
        assertTrue(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        // For the already-marked Genesis 2:3, the same item clears the mark directly, which leaves
        // no marked verses.
        choose(favourites, 2, R.id.mark);
        assertEquals(0, db.getMarkedVerses().getCount());
        assertTrue(shows(favourites, R.string.rchainsIgnor));
    }

    @Test
    public void noteItemEditsTheNoteAndTheNotesListReloadsWithItsMessage() {
        seed();
        Activity notes = open(NotesActivity.class, null);
        AlertDialog menu = longPress(notes, 1);
        assertEquals(notes.getString(R.string.edit_note), item(menu, R.id.note).getTitle().toString());
        tap(menu, R.id.note);
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.tymuhrExalt)).setText("new words");
        popup.findViewById(R.id.ok).performClick();
        // Saving a note makes the app start the notes screen again. That intent is handed to the
        // existing screen, which reloads and posts its message.
        controller.newIntent(started());
        waitFor(() -> shows(notes, R.string.note_saved));
        assertTrue(shows(notes, R.string.note_saved));
        Host.letMessageGo(notes);
        assertEquals("\"new words\"", text(row(notes, 1), R.id.verse_note));

        choose(notes, 1, R.id.note);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        controller.newIntent(started());
        waitFor(() -> shows(notes, R.string.note_deleted));
        assertTrue(shows(notes, R.string.note_deleted));
        assertNull(db.getNote(10, 3, 2));
        // Once its only note is deleted, the list shrinks to the title header alone.
        waitFor(() -> list(notes).getAdapter().getCount() == 1);
        assertEquals(1, list(notes).getAdapter().getCount());
    }

    @Test
    public void copyAndShareItemsSendTheVerse() {
        seed();
        // Bookmarking "2" puts Genesis 1:2 first, so the list becomes 1:2, 2:2, 2:3. Position 3 is
        // Genesis 2:3, which also has a note.
        db.toggleBookmark("2");
        db.saveNote(10, 2, 3, "kept note");
        String genesis = db.getBookNameById(1);
        Activity favourites = open(FavoritesActivity.class, null);
        choose(favourites, 3, R.id.copy);
        assertTrue(clip().startsWith(genesis + " 2:3 " + stored(10, 2, 3)));
        // The item with id 7777 copies the row's note text alone. Per the last test, it is absent
        // when the verse has no real note.
        choose(favourites, 3, 7777);
        assertEquals("kept note", clip());
        choose(favourites, 1, R.id.copycom);
        assertEquals(db.getComment(10, 1, 2), clip());

        choose(favourites, 3, R.id.share);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share item wraps a plain-text intent in a chooser. The reference "Genesis 2:3" leads
        // the text.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith(genesis + " 2:3 "));
        choose(favourites, 3, R.id.whats);
        Intent whatsApp = started();
        assertEquals("com.whatsapp", whatsApp.getPackage());
        // This share is addressed to a fixed package, with the reference wrapped in asterisks
        // ahead of the verse.
        assertTrue(whatsApp.getStringExtra(Intent.EXTRA_TEXT).startsWith("*" + genesis + " 2:3*"));
        choose(favourites, 3, R.id.face);
        assertEquals("com.facebook.FacebookActivity", started().getComponent().getClassName());

        Activity highlights = open(HighlightedVersesActivity.class, null);
        // Row 1 of highlights is Genesis 2:3, so the image card receives verse 3, chapter 2, book
        // id 1 and the stored text.
        choose(highlights, 1, R.id.share_as_img);
        Intent card = started();
        assertEquals(BrotheWrath.class.getName(), card.getComponent().getClassName());
        assertEquals(3, card.getIntExtra("v_number", 0));
        assertEquals(2, card.getIntExtra("c_number", 0));
        assertEquals(1, card.getIntExtra("b_id", 0));
        assertEquals(stored(10, 2, 3), card.getStringExtra("v_text"));
    }

    @Test
    public void colourSheetMarksTheVerseAndItsButtonsAct() {
        seed();
        Activity favourites = open(FavoritesActivity.class, null);
        choose(favourites, 1, R.id.mark);
        ShadowDialog.getLatestDialog().findViewById(R.id.green).performClick();
        // Marking is checked through the redrawn row, so the test waits until the row turns green
        // instead of assuming the reload is done.
        waitFor(() -> background(row(favourites, 1)) == green());
        assertEquals(green(), background(row(favourites, 1)));
        // Two marked verses means the seeded 2:3 plus the newly marked 2:2.
        assertEquals(2, db.getMarkedVerses().getCount());
        assertTrue(shows(favourites, R.string.dmbsGraven));
        // The same colour again clears the mark.
        ShadowDialog.getLatestDialog().findViewById(R.id.green).performClick();
        // The sheet is still the latest dialog, so this second tap lands on the same sheet.
        assertEquals(1, db.getMarkedVerses().getCount());

        Activity notes = open(NotesActivity.class, null);
        choose(notes, 1, R.id.mark);
        ShadowDialog.getLatestDialog().findViewById(R.id.sheet_favorite).performClick();
        // Row 1 of notes is Genesis 3:2, the seeded note, which the bookmark store keeps under id
        // "12".
        assertTrue(db.isBookmarked("12"));
        choose(notes, 1, R.id.mark);
        ShadowDialog.getLatestDialog().findViewById(R.id.sheet_share_image).performClick();
        Intent card = started();
        assertEquals(BrotheWrath.class.getName(), card.getComponent().getClassName());
        assertEquals(2, card.getIntExtra("v_number", 0));
        assertEquals(3, card.getIntExtra("c_number", 0));
    }

    @Test
    public void optionsMenuOpensTheOtherScreens() {
        Activity highlights = open(HighlightedVersesActivity.class, null);
        RoboMenu menu = new RoboMenu(highlights);
        highlights.onCreateOptionsMenu(menu);
        // From the highlights screen, the highlights entry and the store entry are both hidden.
        assertFalse(menu.findItem(R.id.menu_high).isVisible());
        assertFalse(menu.findItem(R.id.menu_store).isVisible());
        Object[][] targets = {{R.id.menu_fav, FavoritesActivity.class}, {R.id.menu_notes, NotesActivity.class},
                {R.id.menu_home, DiscoveManner.class}, {R.id.menu_settings, SettingsActivity.class}};
        // Each click is followed by started(), which drains the queue, so every assertion sees
        // only the intent from its own click.
        for (Object[] target : targets) {
            shadowOf(highlights).clickMenuItem((Integer) target[0]);
            assertEquals(((Class<?>) target[1]).getName(), started().getComponent().getClassName());
        }
        shadowOf(highlights).clickMenuItem(R.id.menu_feedback);
        // Feedback opens a chooser. The wrapped mail intent's first recipient comes from a string
        // resource.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(highlights.getString(R.string.fcubitSold), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        shadowOf(highlights).clickMenuItem(R.id.menu_ads);
        assertEquals(SubscriptionActivity.class.getName(), started().getComponent().getClassName());

        // The store entry becomes visible once the "store" preference is 1. It opens the web
        // content screen with "whoUrl" set to "str".
        AppHelper.INSTANCE.getPrefs(app).edit().putInt("store", 1).apply();
        Activity notes = open(NotesActivity.class, null);
        menu = new RoboMenu(notes);
        notes.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_store).isVisible());
        shadowOf(notes).clickMenuItem(R.id.menu_store);
        Intent page = started();
        assertEquals(WebContentActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("str", page.getStringExtra("whoUrl"));
    }

    @Test
    public void aNoteEqualToThePlaceholderIsNoNoteAndARecycledRowDropsTheNote() {
        // Genesis 2:1, 2:2 and 2:3 are highlighted, so highlights positions 1 to 3 hold those
        // verses in order.
        for (String id : new String[] {"6", "7", "8"}) {
            db.toggleMark(id, 5);
        }
        // A note whose text equals this string resource counts as no note. For it, the copy-note
        // item 7777 is left out and the menu offers the plain note entry.
        db.saveNote(10, 2, 2, app.getString(R.string.dfulfiJezebel));
        db.saveNote(10, 2, 3, "other note");
        Activity highlights = open(HighlightedVersesActivity.class, null);
        AlertDialog menu = longPress(highlights, 2);
        assertNull(item(menu, 7777));
        assertEquals(highlights.getString(R.string.lists_ctx_note), item(menu, R.id.note).getTitle().toString());

        ListView list = list(highlights);
        // The on-screen row for 2:3, which shows "other note", is passed back as the view to reuse
        // for position 1 (Genesis 2:1). Binding must overwrite both the verse number and the note,
        // leaving the note empty.
        View recycled = list.getAdapter().getView(1, row(highlights, 3), list);
        assertEquals("1", text(recycled, R.id.verse_number));
        assertEquals("", text(recycled, R.id.verse_note));
    }
}
