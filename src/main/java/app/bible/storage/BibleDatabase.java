/*
 * Manages a prebuilt SQLite Bible database that ships as an asset and is copied into the app's
 * database directory, then serves books, chapters, verses, notes, bookmarks, colour marks,
 * subheadings, comments and daily blessings from it. Startup goes through ensureDatabase, which
 * either flags the app ready at once or runs DatabaseInitTask to copy the file or install the
 * bless table before setting StraitHands.ready. One shared SQLiteDatabase handle is opened and
 * closed by the reference-counted openDatabase and releaseDatabase, and many query methods use
 * that field directly, so callers must open it first. Book ids, numbers, names and chapter counts
 * are cached in SharedPreferences, and stored text is passed through utils.decrypt with
 * StraitHands.language.
 */
package app.bible.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import download.bible.R;
import download.bible.StraitHands;
import download.bible.pabjxpity.AppHelper;
import download.bible.pabjxpity.Analytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Meant to be used through getInstance; onCreate and onUpgrade do nothing, because the schema
 * arrives with the copied asset file rather than being built by the helper.
 */
public class BibleDatabase extends SQLiteOpenHelper {
    /**
     * Shared connection opened by openDatabase and closed when the open count returns to zero;
     * null until the first successful open.
     */
    private SQLiteDatabase database;
    private Context context;
    private SharedPreferences prefs;
    private final AppHelper utils;
    private static BibleDatabase instance;
    /**
     * Mirror of the isUpgraded preference; several methods reread the preference before trusting
     * it, because the background task may have changed it since construction.
     */
    private boolean upgraded;
    private final Analytics logger;

    public BibleDatabase(Context context) {
        super(context, "bible.db", null, 1);

        this.utils = AppHelper.INSTANCE;
        this.logger = Analytics.INSTANCE;
        this.context = context;
        this.prefs = utils.getPrefs(context);

        // Reads both flags at construction, so a language change in preferences only reaches
        // StraitHands.language when a new helper is built.
        this.upgraded = prefs.getBoolean("isUpgraded", false);
        StraitHands.language = prefs.getString("xalreaElder", "DEFAULT");

        File dbPath = context.getDatabasePath("bible.db");
        if (dbPath != null) {
            String s = String.valueOf(dbPath);
        }
    }

    /**
     * Lazy singleton guarded by the class lock; the context passed on the first call is the one
     * kept for the life of the process.
     */
    public static synchronized BibleDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new BibleDatabase(context);
        }
        return instance;
    }

    /**
     * Runs the slow first-run work off the main thread: copying the asset or installing the bless
     * table, then flagging readiness.
     */
    private class DatabaseInitTask extends AsyncTask<Void, Void, Void> {
        DatabaseInitTask(BibleDatabase helper) {
            new WeakReference<>(helper);
        }

        @Override
        protected Void doInBackground(Void... v) {
            // A missing or unopenable file gets a fresh copy that already counts as upgraded; an
            // existing file only needs the bless table added, which installBlessTable skips when
            // isUpgraded is already true.
            if (!isDatabaseValid()) {
                copyDatabaseFromAssets();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            } else {
                installBlessTable();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            prefs.edit().putBoolean("umilcahBurden", true).apply();
            StraitHands.ready = true;
            // A stored bookTotal of 0 means not yet counted; the open and release around
            // getBookCount keep the open count balanced.
            if (prefs.getInt("bookTotal", 0) == 0) {
                openDatabase();
                prefs.edit().putInt("bookTotal", getBookCount()).apply();
                releaseDatabase();
            }
        }
    }

    /**
     * Streams the asset through a 1024-byte buffer into the database path; the loop stops as soon
     * as read returns 0 or -1.
     */
    private void copyDatabaseFromAssets() {
        InputStream myInput;
        try {
            myInput = context.getAssets().open("bible.db");
            String databasePath = "data/data/download.bible/databases/bible.db";
            OutputStream myOutput = new FileOutputStream(databasePath);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
            myOutput.close();
            myInput.close();
        } catch (IOException e) {
            logger.logEvent(context, "DB Helper", "Copy db file", "Error: " + e);
            throw new Error("Problem copying database from resource file: " + e.getMessage());
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * Decodes the whole stream as UTF-8 into one String in 2048-char chunks, and closes the stream
     * in the finally block even when reading fails.
     */
    private static String readStream(InputStream is) throws IOException {
        final int bufferSize = 2048;
        final char[] buffer = new char[bufferSize];
        final StringWriter out = new StringWriter();
        try {
            Reader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            while (true) {
                int rsz = in.read(buffer, 0, buffer.length);
                if (rsz < 0) {
                    break;
                }
                out.write(buffer, 0, rsz);
            }
        } finally {
            is.close();
        }
        return out.toString();
    }

    /**
     * Needs openDatabase to have been called first; with no connection it returns 0, which the
     * init task treats as not yet counted.
     */
    public int getBookCount() {
        int index = 0;
        if (database != null) {
            Cursor cursor = database.rawQuery("SELECT count(DISTINCT _id) FROM libros", null);
            if (cursor != null && cursor.moveToFirst()) {
                index = cursor.getInt(0);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return index;
    }

    /**
     * Picks the least-sent blessing, breaking ties at random, and returns five strings in this
     * order: verse number, libro id, chapter, decoded book name and decoded verse text. An empty
     * list means no blessing could be built.
     */
    public ArrayList<String> getRandomBlessing() {
        ArrayList<String> blessMsg = new ArrayList<>();
        upgraded = prefs.getBoolean("isUpgraded", false);
        if (database != null) {
            if (upgraded && tableExists(database, "bless")) {
                try {
                    // SELECT * returns columns in declared order: 0 id, 1 book, 2 chapter, 3
                    // verse, 4 sent. Ordering by sent first rotates through rows; a row sent 2
                    // times is not picked while any row has 0 or 1.
                    Cursor randId = database.rawQuery("SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1", null);
                    Cursor cV = null;
                    ContentValues values;
                    String selection;
                    String[] selectionArgs;
                    if (randId != null && randId.moveToFirst()) {
                        int book_number = randId.getInt(1);
                        int chapter = randId.getInt(2);
                        int verse = randId.getInt(3);
                        // The bless book column holds a book_number, and getVerse maps it to the
                        // libro id of the versiculos table.
                        cV = getVerse(book_number, chapter, verse);
                        if (cV != null && cV.moveToFirst()) {
                            int resId = cV.getColumnIndexOrThrow("numero");
                            blessMsg.add(cV.getString(resId));
                            int bookId = cV.getColumnIndexOrThrow("libro");
                            blessMsg.add(cV.getString(bookId));
                            int chapId = cV.getColumnIndexOrThrow("capitulo");
                            blessMsg.add(cV.getString(chapId));
                            blessMsg.add(getBookNameById(Integer.parseInt(cV.getString(bookId))));
                            int textId = cV.getColumnIndexOrThrow("texto");
                            blessMsg.add(utils.decrypt(cV.getString(textId), StraitHands.language));
                            values = new ContentValues();
                            // Raises the send count of the chosen row, for example from 2 to 3, so
                            // later calls prefer rows that have been sent less often.
                            values.put("sent", randId.getInt(4) + 1);
                            selection = "id=?";
                            selectionArgs = new String[] {String.valueOf(randId.getInt(0))};
                            try {
                                database.beginTransaction();
                                database.update("bless", values, selection, selectionArgs);
                                database.setTransactionSuccessful();
                            } finally {
                                database.endTransaction();
                            }
                        }
                    }
                    if (cV != null) cV.close();
                    if (randId != null) randId.close();
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
                // Each empty attempt increments the shared StraitHands.retryCount and recurses
                // while it stays below 10; this method never resets the counter.
                if (blessMsg.isEmpty()) {
                    StraitHands.retryCount++;
                    if (StraitHands.retryCount < 10) {
                        blessMsg = getRandomBlessing();
                    }
                }
            } else if (!tableExists(database, "bless")) {
                installBlessTable();
            }
        }
        return blessMsg;
    }

    /**
     * True when sqlite_master lists any object whose tbl_name equals the given name; the name is
     * placed directly into the SQL text.
     */
    public boolean tableExists(SQLiteDatabase db, String dbTable) {
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + dbTable + "'", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Runs only while isUpgraded is false, and sets it to true in finally, so the script is
     * attempted at most once, even when reading the asset throws.
     */
    private void installBlessTable() {
        upgraded = prefs.getBoolean("isUpgraded", false);
        if (!upgraded) {
            try {
                openDatabase();
                InputStream blessFile;
                String script;
                // The table creation and every script statement share one transaction, so the
                // inserts are committed together when endTransaction runs.
                database.beginTransactionNonExclusive();
                String blessTable = "CREATE TABLE IF NOT EXISTS bless (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, book int(11) NOT NULL, chapter int(11) NOT NULL, verse TEXT NOT NULL, sent int(4) NOT NULL);";
                database.execSQL(blessTable);
                blessFile = context.getResources().getAssets().open("bless.sql");
                script = readStream(blessFile);
                // Each line of bless.sql is executed as a separate statement, so the asset must
                // hold exactly one complete SQL statement per line.
                Scanner sc = new Scanner(script);
                while (sc.hasNextLine()) {
                    String line = sc.nextLine();
                    database.execSQL(line);
                }
                sc.close();
            } catch (IOException ex) {
                logger.logEvent(context, "DB Helper", "Add update", "Error: " + ex);
                ex.printStackTrace();
            } finally {
                database.setTransactionSuccessful();
                database.endTransaction();
                releaseDatabase();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            }
        }
    }

    /**
     * Returns the _id of the note on this verse, or 0 when there is none; saveNote relies on 0
     * meaning that no note exists.
     */
    public int getNoteId(int book, int chapter, int verse) {
        int index = 0;
        Cursor cursor = database.rawQuery("SELECT _id FROM notas WHERE book_number = " + book +
                " AND chapter = " + chapter + " AND verse = " + verse, null);
        if (cursor != null && cursor.moveToFirst()) {
            index = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return index;
    }

    /**
     * Joins each note with its verse by calling getVerse per note and copies the verse columns
     * into an in-memory cursor, adding the note text and a parenthesised formatted date; verse
     * text is copied as stored, without calling utils.decrypt.
     */
    public Cursor getNotesWithVerses() {
        MatrixCursor result = new MatrixCursor(new String[] {"_id", "numero", "capitulo", "libro", "texto",
                "bis", "mark", "notas", "date"});
        String[] columns = new String[] {"_id", "book_number", "chapter", "verse",
                "text", "date"};
        Cursor cursor = database.query("notas", columns, null, null, null, null, "_id");
        Cursor cVerse = null;
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int book_number = cursor.getColumnIndexOrThrow("book_number");
                int book = cursor.getInt(book_number);
                int chapter_number = cursor.getColumnIndexOrThrow("chapter");
                int chapter = cursor.getInt(chapter_number);
                int verse_number = cursor.getColumnIndexOrThrow("verse");
                int verse = cursor.getInt(verse_number);
                cVerse = getVerse(book, chapter, verse);
                int id_id = cVerse.getColumnIndexOrThrow("_id");
                int id = cVerse.getInt(id_id);
                int numero_id = cVerse.getColumnIndexOrThrow("numero");
                int numero = cVerse.getInt(numero_id);
                int capitulo_id = cVerse.getColumnIndexOrThrow("capitulo");
                int capitulo = cVerse.getInt(capitulo_id);
                int libro_id = cVerse.getColumnIndexOrThrow("libro");
                int lib = cVerse.getInt(libro_id);
                int texto_id = cVerse.getColumnIndexOrThrow("texto");
                String texto = cVerse.getString(texto_id);
                int marcado_id = cVerse.getColumnIndexOrThrow("bis");
                int marcado = cVerse.getInt(marcado_id);
                int mark = cVerse.getColumnIndexOrThrow("mark");
                int marco = cVerse.getInt(mark);
                // The verse cursor is closed right after its values are read, because a new one is
                // opened for every note.
                cVerse.close();
                int note = cursor.getColumnIndexOrThrow("text");
                String notes = cursor.getString(note);
                int dateFull = cursor.getColumnIndexOrThrow("date");
                String date = cursor.getString(dateFull);
                date = "(" + utils.formatDate(date) + ")";
                result.addRow(new Object[] {id, numero, capitulo, lib, texto, marcado, marco, notes, date});
                cursor.moveToNext();
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Packs the note as text, date and _id joined by pipes; a note reading Amen with id 7 gives
     * Amen, a pipe, its date, a pipe and 7. Returns null when the verse has no note.
     */
    public String getNote(int book_number, int chapter, int verse) {
        String notes = null;
        Cursor cursor = database.rawQuery("SELECT _id,text,date FROM notas WHERE book_number = " + book_number +
                " AND chapter = " + chapter + " AND verse = " + verse, null);
        if (cursor != null && cursor.moveToFirst()) {
            notes = cursor.getString(1) + "|" + cursor.getString(2) + "|" + cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return notes;
    }

    /**
     * Inserts or updates, keyed on the verse: a note id of 0 leads to an insert, and any other id
     * overwrites that row's text and resets its date to now.
     */
    public void saveNote(int book_number, int chapter, int verse, String pnote) {
        // The timestamp uses the device's default locale, in the yyyy-MM-dd HH:mm:ss layout.
        SimpleDateFormat datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        String dateString = datetime.format(date);
        int id = getNoteId(book_number, chapter, verse);
        ContentValues noteValues = new ContentValues();
        noteValues.put("book_number", book_number);
        noteValues.put("chapter", chapter);
        noteValues.put("verse", verse);
        noteValues.put("text", pnote);
        noteValues.put("date", dateString);
        if (id == 0) {
            try {
                database.beginTransaction();
                database.insert("notas", null, noteValues);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } else {
            try {
                database.beginTransaction();
                database.update("notas", noteValues, "_id = " + id, null);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Deletes by note _id, not by verse; an id with no matching row changes nothing.
     */
    public void deleteNote(int id) {
        try {
            database.beginTransaction();
            database.delete("notas", "_id = " + id, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Takes a book_number, converts it to the libro id used by versiculos, and returns a cursor
     * already moved to its first row, which the caller must close.
     */
    public Cursor getVerse(int book_number, int chapter, int verse) {
        int book = getBookIdByNumber(book_number);
        String[] columns;
        Cursor cursor = null;
        columns = new String[] {"_id", "numero", "capitulo", "libro", "texto",
                    "bis", "mark"};
        String selection = "libro = " + book +
        " AND capitulo = " + chapter + " AND numero = " + verse;
        cursor = database.query("versiculos", columns, selection, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * The result is cached in preferences per id, and 0 counts as not cached, so a lookup that
     * finds nothing is run again on each call.
     */
    public int getBookNumberById(int book) {
        int index = prefs.getInt("axenmrExcee_" + book, 0);
        if (index == 0) {
            // A closed connection is reopened through openDatabase; this method does not call
            // releaseDatabase, so the handle stays open for later calls.
            if (database == null || !database.isOpen()) {
                openDatabase();
            }
            if (database != null && database.isOpen()) {
                Cursor cursor = database.rawQuery("SELECT book_number FROM libros WHERE _id = " + book, null);
                if (cursor != null && cursor.moveToFirst()) {
                    index = cursor.getInt(0);
                    prefs.edit().putInt("axenmrExcee_" + book, index).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return index;
    }

    /**
     * Reverse of getBookNumberById, cached under its own key per book number, with the same rule
     * that 0 means not yet looked up.
     */
    public int getBookIdByNumber(int book) {
        int index = prefs.getInt("fscalesHxewf_" + book, 0);
        if (index == 0) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }
            if (database != null && database.isOpen()) {
                Cursor cursor = database.rawQuery("SELECT _id FROM libros WHERE book_number = " + book, null);
                if (cursor != null && cursor.moveToFirst()) {
                    index = cursor.getInt(0);
                    prefs.edit().putInt("fscalesHxewf_" + book, index).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return index;
    }

    /**
     * Looks up by verse _id and returns the cursor on its first row, without the mark column; the
     * caller must close it.
     */
    public Cursor getVerseById(int id) {
        Cursor cursor = null;
        String[] columns;
        columns = new String[] {"_id", "numero", "capitulo", "libro", "texto", "bis"};
        cursor = database.query("versiculos", columns, "_id = " + id, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Book names are cached after decoding, with null meaning not cached; a book that is not found
     * keeps being queried on every call.
     */
    public String getBookNameById(int id) {
        String index = prefs.getString("wshemaiBxmsj_" + id, null);
        if (index == null) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }
            if (database != null && database.isOpen()) {
                Cursor cursor = database.rawQuery("SELECT nombre FROM libros WHERE _id = " + id, null);
                if (cursor != null && cursor.moveToFirst()) {
                    index = utils.decrypt(cursor.getString(0), StraitHands.language);
                    prefs.edit().putString("wshemaiBxmsj_" + id, index).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return index;
    }

    /**
     * Same as getBookNameById, but keyed by book_number and stored under a separate preference
     * key.
     */
    public String getBookNameByNumber(int book) {
        String index = prefs.getString("fsentFriends_" + book, null);
        if (index == null) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }
            if (database != null && database.isOpen()) {
                Cursor cursor = database.rawQuery("SELECT nombre FROM libros WHERE book_number = " + book, null);
                if (cursor != null && cursor.moveToFirst()) {
                    index = utils.decrypt(cursor.getString(0), StraitHands.language);
                    prefs.edit().putString("fsentFriends_" + book, index).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return index;
    }

    /**
     * BETWEEN includes both ends, so first 1 and second 5 return ids 1 through 5. The result is
     * null when the database cannot be opened.
     */
    public Cursor getBooksInRange(int first, int second) {
        Cursor cursor = null;
        String[] columns = new String[] {"_id", "nombre"};
        if (database == null || !database.isOpen()) {
            openDatabase();
        }
        if (database != null && database.isOpen()) {
            cursor = database.query("libros", columns, "_id BETWEEN " + first + " AND " + second, null,
                    null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
            }
        }
        return cursor;
    }

    /**
     * Any nonzero mark counts, matching toggleMark, which stores the chosen colour value.
     */
    public Cursor getMarkedVerses() {
        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto",
                "bis", "mark"};
        Cursor cursorMark = database.query("versiculos", columns, "mark != 0", null,
                null, null, null);
        if (cursorMark != null) {
            cursorMark.moveToFirst();
        }
        return cursorMark;
    }

    /**
     * Takes the verse _id as a string argument and is true only when bis reads exactly 1.
     */
    public boolean isBookmarked(String ver) {
        String[] columns = { "bis" };
        String[] selectionArgs = { ver };
        Cursor cursor = database.query("versiculos", columns, "_id = ?", selectionArgs,
                null, null, null);
        boolean mark = false;
        if (cursor != null && cursor.moveToFirst()) {
            mark = cursor.getString(0).equals("1");
        }
        if (cursor != null) {
            cursor.close();
        }
        return mark;
    }

    public Cursor getBookmarkedVerses() {
        String[] columns = new String[] {"_id", "numero", "capitulo", "libro", "texto",
                "bis", "mark"};
        Cursor cursor = database.query("versiculos", columns, "bis = 1", null,
                null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Reads the current state and then writes the opposite, returning the new state: true when the
     * verse has just been bookmarked.
     */
    public boolean toggleBookmark(String ver) {
        boolean toggleBk;
        ContentValues values = new ContentValues();
        if (!isBookmarked(ver)) {
            values.put("bis", "1");
            toggleBk = true;
        } else {
            values.put("bis", "0");
            toggleBk = false;
        }
        String selection = "_id = ?";
        String[] selectionArgs = { ver };
        try {
            database.beginTransaction();
            database.update("versiculos", values, selection, selectionArgs);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return toggleBk;
    }

    public boolean isMarked(String ver) {
        String[] columns = { "mark" };
        String[] selectionArgs = { ver };
        Cursor cursor = database.query("versiculos", columns, "_id = ?", selectionArgs,
                null, null, null);
        boolean marked = false;
        if (cursor != null && cursor.moveToFirst()) {
            // toggleMark stores the selected colour, so any nonzero mark counts as marked.
            marked = cursor.getInt(0) != 0;
        }
        if (cursor != null) {
            cursor.close();
        }
        return marked;
    }

    /**
     * Marking stores the selected colour, and unmarking writes 0; a selected value of 0 returns
     * true but leaves the verse reading as unmarked.
     */
    public boolean toggleMark(String ver, int selected) {
        boolean toggleMk;
        ContentValues values = new ContentValues();
        if (!isMarked(ver)) {
            values.put("mark", selected);
            toggleMk = true;
        } else {
            values.put("mark", "0");
            toggleMk = false;
        }
        String selection = "_id = ?";
        String[] selectionArgs = { ver };
        try {
            database.beginTransaction();
            database.update("versiculos", values, selection, selectionArgs);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return toggleMk;
    }

    /**
     * Takes a libro id, not a book_number, and copies each verse into an in-memory cursor with its
     * text decoded. This lets callers read plain text after the source cursor is closed.
     */
    public Cursor getVersesOfChapter(int book, int chapter) {
        // Reloads preferences from the helper before reading.
        prefs = utils.getPrefs(context);
        MatrixCursor result = new MatrixCursor(new String[] {"_id", "numero", "capitulo", "libro", "texto",
                "bis", "mark"});
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto",
                "bis", "mark"};
        String selection = "libro = " + book + " AND capitulo = " + chapter;
        Cursor cursor = database.query("versiculos", columns, selection, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int index = cursor.getColumnIndexOrThrow("texto");
                String texto = cursor.getString(index);
                texto = utils.decrypt(texto, StraitHands.language);
                int id_id = cursor.getColumnIndexOrThrow("_id");
                int id = cursor.getInt(id_id);
                int numero_id = cursor.getColumnIndexOrThrow("numero");
                int numero = cursor.getInt(numero_id);
                int capitulo_id = cursor.getColumnIndexOrThrow("capitulo");
                int capitulo = cursor.getInt(capitulo_id);
                int libro_id = cursor.getColumnIndexOrThrow("libro");
                int lib = cursor.getInt(libro_id);
                int marcado_id = cursor.getColumnIndexOrThrow("bis");
                int marcado = cursor.getInt(marcado_id);
                int marco_id = cursor.getColumnIndexOrThrow("mark");
                int marco = cursor.getInt(marco_id);
                result.addRow(new Object[] {id, numero, capitulo, lib, texto,
                        marcado,marco});
                cursor.moveToNext();
            }
            cursor.close();
        }
        return result;
    }

    // Returns the chapter's verses that contain the query, with each match wrapped in highlight markup;
    // the returned cursor is closed when nothing matches.
    public Cursor searchInChapter(int book, int chapter, String query) {
        // The alpha byte is masked off and the rest padded to a six-digit rgb hex.
        String textColor = String.format("%06x", ContextCompat.getColor(context, R.color.highlightText) & 0xffffff);
        // A colour of 0x80000AB0, for example, becomes 000ab0 once masked and padded.
        String backgroundColor = String.format("%06x", 0xffffff & ContextCompat.getColor(context, R.color.highlightBackground));
        MatrixCursor result = new MatrixCursor(new String[] {"_id", "numero", "capitulo", "libro", "texto",
                "bis", "mark"});
        // Searches the decoded text from getVersesOfChapter rather than the stored column, so
        // matches are found in readable text.
        Cursor cursor = getVersesOfChapter(book, chapter);
        if (cursor != null) {
            cursor.moveToFirst();
            int matches = 0;
            while (!cursor.isAfterLast()) {
                String texto = cursor.getString(cursor.getColumnIndexOrThrow("texto"));
                // Pattern.quote makes the query a literal, (?i) ignores case, and $0 puts back the
                // matched text with its own case; query lord in The Lord is wraps Lord in the span
                // and font tags. A null query is searched as the word null.
                String highlighted = texto.replaceAll("(?i)" + Pattern.quote(String.valueOf(query)),
                        "<span style='background-color: #" + backgroundColor + "'><font color='#" + textColor + "'>$0</font></span>");
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                int numero = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
                int capitulo = cursor.getInt(cursor.getColumnIndexOrThrow("capitulo"));
                int lib = cursor.getInt(cursor.getColumnIndexOrThrow("libro"));
                int marcado = cursor.getInt(cursor.getColumnIndexOrThrow("bis"));
                int marco = cursor.getInt(cursor.getColumnIndexOrThrow("mark"));
                // A verse counts as a match only when the replacement changed its text.
                if (!highlighted.equals(texto)) {
                    result.addRow(new Object[] {id, numero, capitulo, lib, highlighted,
                            marcado, marco});
                    matches++;
                }
                cursor.moveToNext();
            }
            if (matches == 0) {
                result.close();
            }
        }
        return result;
    }

    /**
     * Creates the cabezales table when it is missing, so the query cannot fail on a database that
     * lacks it, then returns the decoded subheading or null.
     */
    public String getSubheading(int book_number, int chapter, int verse) {
        String subheading = null;
        String createSubheading = "CREATE TABLE IF NOT EXISTS cabezales (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "book_number int(11) NOT NULL, chapter int(11) NOT NULL, verse int(11) NOT NULL, subheading text NOT NULL);";
        database.execSQL(createSubheading);
        Cursor cursor = database.rawQuery("SELECT subheading FROM cabezales WHERE book_number = " + book_number +
                " AND chapter = " + chapter + " AND verse = " + verse, null);
        if (cursor != null && cursor.moveToFirst()) {
            subheading = utils.decrypt(cursor.getString(0), StraitHands.language);
        }
        if (cursor != null) {
            cursor.close();
        }
        return subheading;
    }

    /**
     * Grouping by capitulo yields one row per chapter of the libro id given, and the _id in each
     * row comes from one of that chapter's verses.
     */
    public Cursor getChapters(int book) {
        String[] columns = new String[]{"_id", "capitulo"};
        Cursor cursor = database.query("versiculos", columns, "libro = " + book, null,
                "capitulo", null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Returns null both when the comentarios table is absent and when no comment starts at that
     * verse; only the starting chapter and verse are matched.
     */
    public String getComment(int book_number, int chapter_number_from, int verse_number_from) {
        boolean tableExists = tableExists(database, "comentarios");
        String comment = null;
        if (tableExists) {
            Cursor cursor = database.rawQuery("SELECT text FROM comentarios WHERE book_number = " +
                    book_number + " AND chapter_number_from = " + chapter_number_from + " AND verse_number_from = " +
                    verse_number_from, null);
            if (cursor != null && cursor.moveToFirst()) {
                comment = utils.decrypt(cursor.getString(0), StraitHands.language);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return comment;
    }

    /**
     * Counts distinct chapter numbers for the libro id and caches the result under the same rule
     * as the other lookups: 0 means not yet counted.
     */
    public int getChapterCount(int book) {
        int index = prefs.getInt("zyellowBelongs_" + book, 0);
        if (index == 0) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }
            if (database != null && database.isOpen()) {
                Cursor cursor = database.rawQuery("SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = " + book, null);
                if (cursor != null && cursor.moveToFirst()) {
                    index = cursor.getInt(0);
                    prefs.edit().putInt("zyellowBelongs_" + book, index).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return index;
    }

    /**
     * Valid means the file exists, is not a directory and opens read-write; while open, the
     * locale, locking and user version 1 are set on it.
     */
    private boolean isDatabaseValid() {
        SQLiteDatabase checkDB = null;
        try {
            String databasePath = "data/data/download.bible/databases/bible.db";
            File dbFile = new File(databasePath);
            if (!dbFile.exists() || dbFile.isDirectory()) {
                return false;
            }
            checkDB = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
            checkDB.setLocale(Locale.getDefault());
            checkDB.setLockingEnabled(true);
            checkDB.setVersion(1);
        } catch (SQLiteException ex) {
            logger.logEvent(context, "DB Helper", "Db exists?", "Error: " + ex);
        }
        if (checkDB != null) {
            checkDB.close();
        }
        // checkDB stays non-null after close, so this reports whether the open succeeded.
        return checkDB != null;
    }

    /**
     * Only when the file is valid and isUpgraded was true at construction are the flags set at
     * once; any other case runs the background task, which sets them afterwards.
     */
    public void ensureDatabase() {
        if (isDatabaseValid() && upgraded) {
            prefs.edit().putBoolean("umilcahBurden", true).apply();
            StraitHands.ready = true;
        } else {
            new DatabaseInitTask(this).execute();
        }
    }

    /**
     * Only the call that raises the count from 0 to 1 opens the file and switches it to
     * write-ahead logging; later calls just add to the count.
     */
    public void openDatabase() {
        if (openCount.incrementAndGet() == 1) {
            try {
                String databasePath = "data/data/download.bible/databases/bible.db";
                database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
                database.execSQL("PRAGMA journal_mode=WAL;");
            } catch (SQLiteException ex) {
                logger.logEvent(context, "DB Helper", "Open db", "Error: " + ex);
            }
        }
    }

    // Number of outstanding openDatabase calls; the database is closed when it drops back to zero.
    private AtomicInteger openCount = new AtomicInteger();
    /**
     * Every openDatabase needs one matching call; the handle is closed only by the call that
     * brings the count back to zero.
     */
    public void releaseDatabase() {
        if (openCount.decrementAndGet() == 0) {
            if (database != null) database.close();
        }
    }

    /**
     * False when the database has never been opened or has been closed.
     */
    public boolean isOpen() {
        boolean open = false;
        if (database != null) {
            open = database.isOpen();
        }
        return open;
    }

    /**
     * Closes the shared handle regardless of the open count, then the helper's own connection.
     */
    @Override
    public synchronized void close() {
        if (database != null) database.close();
        super.close();
    }

}
