package adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import download.bible.R;

/**
 * Cursor adapter for the chapter grids (chapter screen and chapter-list popup): one cell per
 * chapter, showing the plain chapter number. Each cell carries a {@link ChapterViewHolder} tag.
 */
public class ChapterCursorAdapter extends SimpleCursorAdapter {

    /** The tag of every cell: the TextView that shows the chapter number. */
    public static class ChapterViewHolder {
        public TextView label;
    }

    /**
     * setViewText is not overridden here, so chapter numbers are shown as stored, unlike the book
     * names.
     */
    public ChapterCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        ChapterViewHolder holder = new ChapterViewHolder();
        // The cell layout has to contain this id, or the holder's label is null.
        holder.label = view.findViewById(R.id.qthirstStick);
        view.setTag(holder);
        return view;
    }
}
