/*
 * Shows one verse with its stored note in a shared pop-up and lets the user save, replace or
 * delete that note. showNote reads the verse row, the book name and number, and the note from the
 * database. It then builds one return intent before wiring the buttons, and save and delete both
 * reuse it with a different From extra before calling release. The cursor, dialog, repository and
 * note id live in enum fields, so each call overwrites them and the button listeners read them
 * again.
 */
package app.ui.popup;

import download.bible.audqtwzsed.MiserabRepays;
import download.bible.activity.NotesActivity;
import download.bible.activity.FavoritesActivity;
import download.bible.activities.HighlightedVersesActivity;
import download.bible.StraitHands;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import download.bible.BaseActivity;
import download.bible.R;
import app.bible.storage.BibleDatabase;

public enum VerseNotePopup {
    INSTANCE;

    private int noteId = 0;
    private Cursor cursor = null;
    private Dialog dialog = null;
    private BibleDatabase bibleRepository;

    /**
     * Closes the verse cursor and then dismisses, cancels and drops the dialog; the null checks
     * allow repeated calls.
     */
    public void release() {
        if (cursor != null)
            cursor.close();
        if (dialog != null) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
    }

    public void showNote(final Context context, int verseId, int returnScreen) {
        // The context must be a BaseActivity, or this cast throws.
        final Activity activity = (BaseActivity) context;
        final BaseActivity base = BaseActivity.getInstance();
        bibleRepository = base.bibleDatabase;
        if (bibleRepository == null) bibleRepository = base.createDatabase(context);

        // Columns are read straight from this cursor below, so it must already sit on the verse
        // row.
        cursor = bibleRepository.getVerseById(verseId);

        dialog = new Dialog(context, R.style.popupRationaleStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (cursor != null)
                    cursor.close();
            }
        });

        FrameLayout layout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.vreqp_endures, null);
        int size = 3000;
        int dimension = (int) (size / context.getResources().getDisplayMetrics().scaledDensity);
        layout.setMinimumHeight(dimension);

        String strVerse = cursor.getString(cursor.getColumnIndexOrThrow("numero"));
        // libro is stored as text and parsed; a non-numeric value throws NumberFormatException.
        int bookId = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
        String strChap = cursor.getString(cursor.getColumnIndexOrThrow("capitulo"));
        String strBook = bibleRepository.getBookNameById(bookId);
        // The note is keyed by the book number, not the row's book id, together with chapter and
        // verse.
        int bookNumber = bibleRepository.getBookNumberById(bookId);

        String verseContents = cursor.getString(cursor.getColumnIndexOrThrow("texto"));
        String verse = base.appHelper.formatVerseText(verseContents, StraitHands.language);
        String note = bibleRepository.getNote(bookNumber, Integer.parseInt(strChap), Integer.parseInt(strVerse));

        TextView textVerse = layout.findViewById(R.id.iborderTrusted);
        TextView textNum = layout.findViewById(R.id.ygraceSuffer);
        TextView textChap = layout.findViewById(R.id.etbzhqTjdfm);
        TextView textBook = layout.findViewById(R.id.jqzpjcKstap);
        final EditText editBox = layout.findViewById(R.id.tymuhrExalt);
        TextView textNote = layout.findViewById(R.id.ndeceitsLament);
        Button ok = layout.findViewById(R.id.ok);
        Button cancel = layout.findViewById(R.id.cancel);
        Button delete = layout.findViewById(R.id.delete);
        ImageView close = layout.findViewById(R.id.cwhomCeases);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null)
                    dialog.dismiss();
            }
        });

        // IME_ACTION_DONE with a plain text input class makes the keyboard offer a Done action.
        editBox.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editBox.setRawInputType(InputType.TYPE_CLASS_TEXT);

        textBook.setText(strBook);
        String strChap2 = String.format("%s:", strChap);
        textChap.setText(strChap2);
        textNum.setText(strVerse);
        textVerse.setText(verse);

        if (note != null) {
            // stored note format: text|label|id
            String[] split = note.split("\\|");

            editBox.setText(split[0]);
            String dateLabel = "(" + base.appHelper.formatDate(split[1]) + ")";
            // noteId is set only here. When no note exists it keeps its earlier value, and the
            // delete button is disabled instead. A stored note with fewer than three fields throws
            // ArrayIndexOutOfBoundsException.
            noteId = Integer.parseInt(split[2]);
            textNote.setText(dateLabel);

        } else {
            textNote.setVisibility(View.GONE);
            delete.setEnabled(false);
            // Greys the disabled delete button with a resource color.
            delete.setTextColor(context.getResources().getColor(R.color.xeliakimPywtq));
        }

        // The content view is set after all fields are filled, and showing is skipped if the
        // activity is finishing.
        dialog.setContentView(layout);
        if (!activity.isFinishing())
            dialog.show();

        Intent intent;
        // returnScreen selects which screen to reopen; any value other than 1 to 3 returns
        // to the chapter view.
        switch (returnScreen) {
            case 1:
                intent = new Intent(context, FavoritesActivity.class);
                break;
            case 2:
                intent = new Intent(context, NotesActivity.class);
                break;
            case 3:
                intent = new Intent(context, HighlightedVersesActivity.class);
                break;
            default:
                intent = new Intent(context, MiserabRepays.class);
                break;
        }

        // The same extras go to every return screen: the row's book id, chapter, chapter count,
        // book name and verse number.
        intent.putExtra("Book", bookId);
        intent.putExtra("Chap", Integer.parseInt(strChap));
        intent.putExtra("ChapQuant", bibleRepository.getChapterCount(bookId));
        intent.putExtra("BookName", strBook);
        intent.putExtra("Ver", Integer.parseInt(strVerse));

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strNote = editBox.getText().toString().trim();
                // Blank or whitespace-only text saves nothing and starts no screen; the pop-up
                // just closes, leaving any existing note unchanged.
                if (!strNote.equals("")) {
                    bibleRepository.saveNote(bookNumber, Integer.parseInt(strChap), Integer.parseInt(strVerse), strNote);

                    intent.putExtra("From", 1);
                    // setFlags replaces any earlier flags, and REORDER_TO_FRONT brings an existing
                    // instance of the target activity forward rather than stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    context.startActivity(intent);
                }
                editBox.setCursorVisible(false);
                release();
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes by the id parsed from the stored note, then reopens the return screen
                // with From set to 2.
                bibleRepository.deleteNote(noteId);

                intent.putExtra("From", 2);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(intent);
                editBox.setCursorVisible(false);
                release();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes without touching the database or starting any screen.
                editBox.setCursorVisible(false);
                release();
            }
        });

    }
}
