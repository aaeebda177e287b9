/*
 * Shows a single shared pop-up grid of books read from the Bible database and opens the chosen
 * book in a new activity. showBooks fills the dialog, adapter and cursor fields. Both release and
 * the dismiss listener detach and close the cursor, so a later showBooks call replaces the
 * references held from the earlier one. Tapping a book saves it as the last book in preferences,
 * starts the next screen with its id and name, then calls release.
 */
package app.ui.popup;

import download.bible.audqtwzsed.GreedinPromis;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import adapters.BookCursorAdapter;
import download.bible.BaseActivity;
import download.bible.R;
import app.bible.storage.BibleDatabase;

public enum BookListPopup {
    INSTANCE;

    private Dialog dialog = null;
    private BookCursorAdapter adapter = null;
    private Cursor cursor = null;

    /**
     * Detaches the cursor from the adapter before closing it so the grid stops reading a closed
     * cursor, then dismisses and drops the dialog. Each field is null-checked, so calling it
     * before any showBooks does nothing.
     */
    public void release() {
        if (adapter != null)
            adapter.swapCursor(null);

        if (cursor != null)
            cursor.close();

        if (dialog != null) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
    }

    public void showBooks(Context context, int book) {
        // Casting to BaseActivity throws ClassCastException for any other context; the activity is
        // used only to skip showing the dialog while it is finishing.
        Activity activity = (BaseActivity) context;
        BaseActivity base = BaseActivity.getInstance();
        BibleDatabase bibleRepository = base.bibleDatabase;
        if (bibleRepository == null) bibleRepository = base.createDatabase(context);

        // Queries books in the range 0 to 100; the cursor stays open while the pop-up lives and is
        // closed on dismiss or release.
        cursor = bibleRepository.getBooksInRange(0, 100);

        SharedPreferences preferences = base.appHelper.getPrefs(context);

        dialog = new Dialog(context, R.style.popupRationaleStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  // before setContentView or requestFeature won't work
        dialog.setCancelable(true);

        LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.forth_westwa, null);
        int size = 4000;
        // The minimum height is 4000 divided by the text scale density, so with a scaledDensity of
        // 2.0 it is 2000 pixels.
        int dimension = (int) (size / context.getResources().getDisplayMetrics().scaledDensity);
        layout.setMinimumHeight(dimension);
        dialog.setContentView(layout);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (adapter != null)
                    adapter.swapCursor(null);
                if (cursor != null)
                    cursor.close();
            }
        });

        String[] fromColumns = new String[]{"nombre"};
        int[] toViews = new int[]{R.id.olettersWomye};

        final GridView grid = layout.findViewById(R.id.oevilAwmrv);
        grid.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        adapter = new BookCursorAdapter(context, R.layout.cheeses_spoken, null, fromColumns, toViews, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                if (adapter == null)
                    return view;

                // mark the current book as checked
                int id = (int) adapter.getItemId(position);
                // The row whose cursor id equals the book argument is checked in the single-choice
                // grid, so the current book stands out.
                if (id == book)
                    grid.setItemChecked(position, true);

                return view;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                TextView view = ((BookCursorAdapter.BookViewHolder) arg1.getTag()).label;
                String str = view.getText().toString();

                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("lastBook", (int) id);
                editor.apply();

                arg1.setSelected(true);

                Intent intent = new Intent(context, GreedinPromis.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("Book", (int) id);
                intent.putExtra("BookName", str);
                context.startActivity(intent);

                release();
            }
        });

        // The cursor is attached only after the adapter and click listener are set. The scroll is
        // posted so it runs after the grid has laid out its rows; for book 10 the grid scrolls to
        // position 8.
        adapter.swapCursor(cursor);
        grid.post(new Runnable() {
            @Override
            public void run() {
                grid.setSelection(book - 2);
            }
        });

        ImageView close = layout.findViewById(R.id.cwhomCeases);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null)
                    dialog.dismiss();
            }
        });

        if (!activity.isFinishing())
            dialog.show();
    }
}
