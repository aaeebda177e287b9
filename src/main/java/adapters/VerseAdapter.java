package adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import download.bible.R;

/**
 * The reader's verse list adapter: binds the "from" columns of a chapter's verse cursor to the row
 * layout and keeps the row's views in a {@link VerseViewHolder} set as the row's tag, which the
 * reader reads back in getView, item clicks and the context menu.
 */
public class VerseAdapter extends SimpleCursorAdapter {

    public VerseAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // A view id that the given layout lacks leaves that holder field null.
        View view = super.newView(context, cursor, parent);
        VerseViewHolder holder = new VerseViewHolder();
        holder.number = view.findViewById(R.id.xfallsJeremi);
        holder.verse = view.findViewById(R.id.iborderTrusted);
        holder.comment = view.findViewById(R.id.verse_comment);
        holder.note = view.findViewById(R.id.note);
        holder.subheading = view.findViewById(R.id.verse_subheading);
        holder.more = view.findViewById(R.id.more);
        holder.share = view.findViewById(R.id.share);
        // The tag is set only on new rows. A recycled row keeps the holder it was inflated with,
        // so getView can read it back without building one.
        view.setTag(holder);
        return view;
    }

    /** The views of one verse row. */
    public static class VerseViewHolder {
        public TextView number;
        public TextView verse;
        public TextView comment;
        public TextView note;
        public TextView subheading;
        public ImageView more;
        public ImageView share;
    }
}
