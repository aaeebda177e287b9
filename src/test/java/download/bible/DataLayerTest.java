/*
 * Tests the storage layer of the installed app: the copied database file, the BibleContentProvider
 * URIs queried through the ContentResolver, and BibleDatabase calls for bookmarks, marks, notes,
 * search and blessings. Before each test, setup boots through Host, requires StraitHands.ready,
 * and opens the BibleDatabase singleton that the tests call directly. count closes each cursor it
 * measures. The expected figures are 66 books split 39/27, 3 chapters in book 1 and 5 verses in
 * chapter 2.
 */
package download.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;


import app.bible.storage.BibleDatabase;
import download.bible.host.Host;
import download.bible.pabjxpity.AppHelper;
import download.bible.pabjxpity.BibleContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private Context context;
    private ContentResolver resolver;
    private BibleContentProvider uris;
    private BibleDatabase database;

    @Before
    public void startAsTheApp() throws Exception {
        context = Host.bootInstalled();
        // Checked first, so a failure shows up in setup rather than inside a later query.
        assertTrue(StraitHands.ready);
        resolver = context.getContentResolver();
        uris = BibleContentProvider.getInstance();
        database = BibleDatabase.getInstance(context);
        database.openDatabase();
    }

    private int count(Cursor cursor) {
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    @Test
    public void firstRunCopiesTheBundledFileAndCountsTheBooks() {
        // A non-empty file at the app's databases path shows the copy happened, and bookTotal 66
        // shows the books were counted into prefs.
        assertTrue(new File("data/data/download.bible/databases/bible.db").length() > 0);
        assertEquals(66, AppHelper.INSTANCE.getPrefs(context).getInt("bookTotal", 0));
    }

    @Test
    public void bookTabsSplitAtTheConfiguredBook() {
        assertEquals(66, count(resolver.query(uris.booksUri, null, null, null, null)));
        Cursor old = resolver.query(uris.booksOldUri, null, null, null, null);
        assertEquals(39, old.getCount());
        old.moveToLast();
        // The old tab ends at id 39 and the new tab starts at 40, so the split falls between those
        // ids.
        assertEquals(39, old.getInt(0));
        old.close();
        Cursor newer = resolver.query(uris.booksNewUri, null, null, null, null);
        assertEquals(27, newer.getCount());
        assertEquals(40, newer.getInt(0));
        newer.close();
    }

    @Test
    public void chaptersOfABookComeByTheSortOrderArgument() {
        // For chapters, the provider takes the book from the sortOrder argument, here book 1,
        // which has 3 chapters numbered up to 3.
        Cursor chapters = resolver.query(uris.chapsUri, null, null, null, "1");
        assertEquals(3, chapters.getCount());
        chapters.moveToLast();
        assertEquals(3, chapters.getInt(chapters.getColumnIndexOrThrow("capitulo")));
        chapters.close();
    }

    @Test
    public void versesOfAChapterKeepTheirStoredText() {
        // For verses, the selection "2" is the chapter and the sortOrder "40" the book; the first
        // row must match getVerse(400, 2, 1).
        Cursor verses = resolver.query(uris.versUri, null, "2", null, "40");
        assertEquals(5, verses.getCount());
        verses.moveToFirst();
        assertEquals(40, verses.getInt(verses.getColumnIndexOrThrow("libro")));
        assertEquals(2, verses.getInt(verses.getColumnIndexOrThrow("capitulo")));
        Cursor stored = database.getVerse(400, 2, 1);
        assertEquals(stored.getString(stored.getColumnIndexOrThrow("texto")),
                verses.getString(verses.getColumnIndexOrThrow("texto")));
        stored.close();
        verses.close();
    }

    @Test
    public void favouritesHighlightsAndNotesAreListed() {
        // toggleBookmark returns true when it adds and false when it removes: 1 and 2 are added,
        // then 1 is removed, leaving only 2.
        assertTrue(database.toggleBookmark("1"));
        assertTrue(database.toggleBookmark("2"));
        assertFalse(database.toggleBookmark("1"));
        Cursor favs = resolver.query(uris.favsUri, null, null, null, null);
        assertEquals(1, favs.getCount());
        assertEquals(2, favs.getInt(0));
        favs.close();

        // toggleMark on "3" with value 1 adds a highlight listed with mark 1; the same call again
        // removes it and the list is empty.
        assertTrue(database.toggleMark("3", 1));
        Cursor high = resolver.query(uris.highUri, null, null, null, null);
        assertEquals(1, high.getCount());
        assertEquals(1, high.getInt(high.getColumnIndexOrThrow("mark")));
        high.close();
        assertFalse(database.toggleMark("3", 1));
        assertEquals(0, count(resolver.query(uris.highUri, null, null, null, null)));

        // A save for an existing book, chapter and verse replaces the text instead of adding a
        // row, so three saves leave two notes; the date column starts with "(".
        database.saveNote(10, 1, 1, "first");
        database.saveNote(400, 1, 2, "second");
        database.saveNote(10, 1, 1, "first, changed");
        Cursor notes = resolver.query(uris.notsUri, null, null, null, null);
        assertEquals(2, notes.getCount());
        notes.moveToFirst();
        assertEquals("first, changed", notes.getString(notes.getColumnIndexOrThrow("notas")));
        assertTrue(notes.getString(notes.getColumnIndexOrThrow("date")).startsWith("("));
        notes.close();
        // getNote returns a "|"-separated string whose third field is the id that deleteNote
        // takes.
        database.deleteNote(Integer.parseInt(database.getNote(10, 1, 1).split("\\|")[2]));
        assertEquals(1, count(resolver.query(uris.notsUri, null, null, null, null)));
    }

    @Test
    public void searchWrapsMatchesAndClosesAnEmptyResult() {
        Cursor verse = database.getVerse(10, 1, 3);
        String text = verse.getString(verse.getColumnIndexOrThrow("texto"));
        verse.close();
        // Four characters cut from the stored text are searched in lowercase, yet the highlight
        // span must wrap them in their original case, so matching ignores case.
        String query = text.substring(5, 9);
        Cursor found = database.searchInChapter(1, 1, query.toLowerCase());
        assertTrue(found.getCount() >= 1);
        found.moveToFirst();
        String marked = found.getString(found.getColumnIndexOrThrow("texto"));
        assertTrue(marked, marked.contains("<span style='background-color: #ffeb3b'><font color='#3e2723'>" + query + "</font></span>"));
        found.close();
        // A search with no match returns a cursor that is already closed rather than an empty open
        // one.
        assertTrue(database.searchInChapter(1, 1, "no such text here").isClosed());
    }

    @Test
    public void blessingPicksTheLeastSentRowFirst() {
        ArrayList<String> seen = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            ArrayList<String> blessing = database.getRandomBlessing();
            assertEquals(5, blessing.size());
            // Joins fields 1, 2 and 0, so "40:1:4" means field 1 is 40, field 2 is 1 and field 0
            // is 4.
            String reference = blessing.get(1) + ":" + blessing.get(2) + ":" + blessing.get(0);
            assertFalse(reference, seen.contains(reference));
            seen.add(reference);
            assertNotNull(blessing.get(3));
        }
        // Four distinct picks that include these three show that a row just picked is not picked
        // again before the others.
        assertTrue(seen.contains("1:1:1") && seen.contains("40:1:4") && seen.contains("66:2:5"));
    }
}
