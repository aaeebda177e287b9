package adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import download.bible.R;
import download.bible.StraitHands;
import download.bible.pabjxpity.AppHelper;

/**
 * Cursor adapter for the book grids (home screen and book-list popup): one cell per row of
 * "libros", the row id being the book's _id. Each cell carries a {@link BookViewHolder} tag.
 */
public class BookCursorAdapter extends SimpleCursorAdapter {

    /** The tag of every cell: the TextView that shows the book name. */
    public static class BookViewHolder {
        public TextView label;
    }

    public BookCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        BookViewHolder holder = new BookViewHolder();
        // The label is looked up once, when a cell is inflated; a recycled cell keeps its holder
        // and is only rebound.
        holder.label = view.findViewById(R.id.olettersWomye);
        view.setTag(holder);
        return view;
    }

    /** Book names are stored hidden, so they go through AppHelper.decrypt as the database's own reads do. */
    @Override
    public void setViewText(TextView v, String text) {
        // Every text binding of this adapter passes through here, so any other text column mapped
        // in "to" also goes through decrypt.
        super.setViewText(v, AppHelper.INSTANCE.decrypt(text, StraitHands.language));
    }
}
