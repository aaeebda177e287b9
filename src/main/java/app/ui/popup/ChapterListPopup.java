/*
 * Shows a shared pop-up grid of the chapters of one book and opens the chosen chapter in a new
 * activity. The last chapter opened for each book is kept in preferences as a string, under "last"
 * plus the book name. That value decides which cell is highlighted and where the grid scrolls, and
 * a tap overwrites it before starting the chapter screen and calling release. The dialog and
 * cursor fields are shared across calls, and both release and the dismiss listener close the
 * cursor.
 */
package app.ui.popup;

import download.bible.audqtwzsed.MiserabRepays;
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
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import adapters.ChapterCursorAdapter;
import download.bible.BaseActivity;
import download.bible.R;
import app.bible.storage.BibleDatabase;

public enum ChapterListPopup {
    INSTANCE;

    private Dialog dialog = null;
    private Cursor cursor = null;

    /**
     * Closes the cursor, then dismisses, cancels and drops the dialog; the null checks let it run
     * when nothing is shown.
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

    public void showChapters(Context context, int book, int quant, String bookName) {
        // Throws ClassCastException unless the context is a BaseActivity; the activity is only
        // checked for finishing before show.
        Activity activity = (BaseActivity) context;
        BaseActivity base = BaseActivity.getInstance();
        BibleDatabase bibleRepository = base.bibleDatabase;
        if (bibleRepository == null) bibleRepository = base.createDatabase(context);

        cursor = bibleRepository.getChapters(book);

        SharedPreferences preferences = base.appHelper.getPrefs(context);
        String lastScroll = "last" + bookName;
        // Null when no chapter of this book has been opened, which turns off both the highlight
        // and the initial scroll.
        String lastChapter = preferences.getString(lastScroll, null);

        dialog = new Dialog(context, R.style.popupRationaleStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  // before setContentView or requestFeature won't work
        dialog.setCancelable(true);

        LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.calle_athens, null);
        int size = 4000;
        // 4000 divided by the text scale density gives the minimum height in pixels, for example
        // 2000 at a scaledDensity of 2.0.
        int dimension = (int) (size / context.getResources().getDisplayMetrics().scaledDensity);
        layout.setMinimumHeight(dimension);
        dialog.setContentView(layout);
        TextView title = layout.findViewById(R.id.fsingingPublicl);
        title.setText(bookName);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (cursor != null)
                    cursor.close();
            }
        });

        String[] fromColumns = new String[]{"capitulo"};
        int[] toViews = new int[]{R.id.qthirstStick};

        final GridView list = layout.findViewById(R.id.ljoevsClapps);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        SimpleCursorAdapter adapter = new ChapterCursorAdapter(context, R.layout.cause_musici, null, fromColumns, toViews, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // The label text is compared as a string with the stored chapter, so a stored "5"
                // highlights only the cell labelled "5". Every other cell is given the normal
                // background and color explicitly, because a recycled view may still carry the
                // highlight.
                TextView view2 = ((ChapterViewHolder) view.getTag()).label;
                String str = view2.getText().toString();
                // highlight the last opened chapter
                if (str.equals(lastChapter)) {
                    view2.setBackground(ContextCompat.getDrawable(context, R.drawable.neither_bullock));
                    view2.setTextColor(context.getResources().getColor(android.R.color.white));
                } else {
                    view2.setBackground(ContextCompat.getDrawable(context, R.drawable.judged_togethe));
                    view2.setTextColor(context.getResources().getColor(R.color.cknowinTkrya));
                }
                return view;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                TextView view = ((ChapterCursorAdapter.ChapterViewHolder) arg1.getTag()).label;
                // Integer.valueOf throws NumberFormatException if the cell text is not a plain
                // integer.
                Integer chapter = Integer.valueOf(view.getText().toString());
                arg1.setSelected(true);

                // Saved with apply, so the write finishes in the background while the next screen
                // starts.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(lastScroll, String.valueOf(chapter));
                editor.apply();

                Intent intent = new Intent(context, MiserabRepays.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // book and quant pass through unchanged from the caller, along with the chapter
                // parsed from the tapped cell.
                intent.putExtra("Book", book);
                intent.putExtra("Chap", chapter);
                intent.putExtra("ChapQuant", quant);
                intent.putExtra("BookName", bookName);
                context.startActivity(intent);

                release();
            }
        });

        adapter.swapCursor(cursor);
        if (lastChapter != null)
            list.post(new Runnable() {
                @Override
                public void run() {
                    // Chapters start at 1 and positions at 0, so chapter 5 scrolls to position 4.
                    list.setSelection(Integer.parseInt(lastChapter) - 1);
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
