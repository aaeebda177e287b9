/*
 * Serves read-only Bible data through a content provider. uriMatcher maps each query URI to an
 * integer code, and each code calls one BibleDatabase method that returns a cursor. Insert, update
 * and delete do nothing and return null or 0. The database is taken in onCreate and reopened on
 * demand in query. An instance made by getInstance has not had onCreate run by the system, so its
 * database stays null and its queries return null.
 */
package download.bible.pabjxpity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import download.bible.StraitHands;
import download.bible.R;
import app.bible.storage.BibleDatabase;

public class BibleContentProvider extends ContentProvider {

    private static BibleContentProvider instance = null;
    BibleDatabase database;

    /**
     * Refreshed from a string resource on every query and shared by all instances; it splits the
     * book list between the books_old and books_new URIs.
     */
    public static int bookCount;

    public static synchronized BibleContentProvider getInstance() {
        if(instance == null) {
            instance = new BibleContentProvider();
        }
        return instance;
    }


    public final Uri booksUri = Uri.parse("content://download.bible/books");
    public final Uri chapsUri = Uri.parse("content://download.bible/chaps");
    public final Uri versUri = Uri.parse("content://download.bible/vers");
    public final Uri favsUri = Uri.parse("content://download.bible/favs");
    public final Uri notsUri = Uri.parse("content://download.bible/nots");
    public final Uri highUri = Uri.parse("content://download.bible/high");
    public final Uri booksOldUri = Uri.parse("content://download.bible/books_old");
    public final Uri booksNewUri = Uri.parse("content://download.bible/books_new");
    /**
     * Codes 1 to 8 select the query branch below; high takes 8 even though it is registered before
     * books_old and books_new.
     */
    private final UriMatcher uriMatcher;
    {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("download.bible", "books", 1);
        uriMatcher.addURI("download.bible", "chaps", 2);
        uriMatcher.addURI("download.bible", "vers", 3);
        uriMatcher.addURI("download.bible", "favs", 4);
        uriMatcher.addURI("download.bible", "nots", 5);
        uriMatcher.addURI("download.bible", "high", 8);
        uriMatcher.addURI("download.bible", "books_old", 6);
        uriMatcher.addURI("download.bible", "books_new", 7);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public boolean onCreate() {
        database = BibleDatabase.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        int Id = uriMatcher.match(uri);
        // Integer.parseInt throws if the resource is not a whole number.
        bookCount = Integer.parseInt(StraitHands.getAppContext().getString(R.string.htherebCircuit));
        if (database!=null && !database.isOpen()) {
            database.openDatabase();
        }
        if (database!=null) {
            switch (Id) {
                case 1:
                    cursor = database.getBooksInRange(0, 100);
                    break;
                case 2:
                    // chaps and vers use their string arguments as numbers, not SQL. chaps passes
                    // sortOrder as one integer, and vers passes sortOrder then selection. A null
                    // or non-numeric string throws NumberFormatException.
                    cursor = database.getChapters(Integer.parseInt(sortOrder));
                    break;
                case 3:
                    cursor = database.getVersesOfChapter(Integer.parseInt(sortOrder), Integer.parseInt(selection));
                    break;
                case 4:
                    cursor = database.getBookmarkedVerses();
                    break;
                case 5:
                    cursor = database.getNotesWithVerses();
                    break;
                case 6:
                    // With bookCount 20, books_old asks for the range 0 to 20 and books_new for 21
                    // to 100, so the two bounds differ by one.
                    cursor = database.getBooksInRange(0, bookCount);
                    break;
                case 7:
                    cursor = database.getBooksInRange(bookCount + 1, 100);
                    break;
                case 8:
                    cursor = database.getMarkedVerses();
                    break;
            }
        }
        // Null for an unmatched URI or when no database is set.
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
