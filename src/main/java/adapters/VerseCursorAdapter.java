package adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import download.bible.R;

/**
 * The row adapter of the three verse lists (favourites, notes, highlighted verses). It binds the
 * cursor columns to the row views as SimpleCursorAdapter does and tags every row with a
 * {@link ViewHolder}; the screens fill in the rest of the row in getView.
 */
public class VerseCursorAdapter extends SimpleCursorAdapter {
    /** The list the rows belong to, as the screens pass it: 0 favourites, 1 highlighted verses, 2 notes. */
    public final int listType;
    private final List<String> fromColumns;
    private final int[] toViews;

    public VerseCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, int listType) {
        super(context, layout, c, from, to, flags);
        // from and to are parallel: column from[i] is shown in view to[i]. Arrays.asList wraps the
        // caller's array, so later changes to that array show here.
        this.fromColumns = Arrays.asList(from);
        this.toViews = to;
        this.listType = listType;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View row = super.newView(context, cursor, parent);
        row.setTag(new ViewHolder(row));
        return row;
    }

    /** The view a column is bound to. */
    private <T extends View> T boundView(View row, String column) {
        // The column must be listed in from. Otherwise indexOf gives -1 and the array access
        // throws ArrayIndexOutOfBoundsException.
        return row.findViewById(toViews[fromColumns.indexOf(column)]);
    }

    /**
     * The views of one row. The verse text, verse number and chapter are the views bound to
     * "texto", "numero" and "capitulo"; the others have the same ids in every row layout.
     */
    public class ViewHolder {
        public final TextView verseText;
        public final TextView verseNumber;
        public final TextView chapter;
        public final TextView bookName;
        public final TextView comment;
        public final TextView note;
        public final ImageView menuIcon;
        public final ImageView shareIcon;

        /**
         * This is an inner (non-static) class because it reads the adapter's column mapping; each
         * holder keeps a reference to its adapter.
         */
        ViewHolder(View row) {
            verseText = boundView(row, "texto");
            verseNumber = boundView(row, "numero");
            chapter = boundView(row, "capitulo");
            bookName = row.findViewById(R.id.verse_book);
            comment = row.findViewById(R.id.verse_comment);
            note = row.findViewById(R.id.verse_note);
            menuIcon = row.findViewById(R.id.verse_menu);
            shareIcon = row.findViewById(R.id.verse_share);
        }
    }
}
