/*
 * Lists the verses that the highlight content uri returns and lets the user act on each one.
 * onCreate builds the list, a header row and a loading overlay, then starts loader 112. The
 * CursorLoader's result reaches the adapter in onLoadFinished, and every later change restarts
 * that same loader id. The adapter's getView reads extra columns from the current cursor row to
 * style the row and to fill in commentary and notes, and it wires the per-row click and share
 * handlers. onCreateContextMenu shapes the context menu for each row from the row's view holder
 * and background color, and onContextItemSelected reads the same holder and cursor to share, copy,
 * bookmark, annotate or unmark the verse.
 */
package download.bible.activities;

import download.bible.activity.FavoritesActivity;
import download.bible.activity.NotesActivity;
import download.bible.ui.SubscriptionActivity;
import download.bible.pabjxpity.BibleContentProvider;
import download.bible.audqtwzsed.BrotheWrath;
import download.bible.StraitHands;
import download.bible.DiscoveManner;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import app.ui.popup.VerseNotePopup;
import download.bible.BaseActivity;
import download.bible.R;
import download.bible.pabjxpity.SettingsActivity;

import adapters.VerseCursorAdapter;

/**
 * The activity is its own loader callback, so it is passed as the callback wherever loader 112 is
 * initialised or restarted. getView overwrites the cursor and currentHolder fields for each row it
 * binds, and onContextItemSelected overwrites cursor too, so both fields hold whichever row was
 * touched last.
 */
public class HighlightedVersesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private ListView listView;
    private VerseCursorAdapter adapter;
    /**
     * Scroll target read from the "Ver" extra; zero means no scroll is posted.
     */
    private int verseNumber;
    /**
     * Background given to rows whose mark column is "0". onCreateContextMenu compares a row's
     * background with it to tell unmarked rows from marked ones.
     */
    private int highlightColor;
    private VerseCursorAdapter.ViewHolder currentHolder;
    private Cursor cursor;
    private TextView titleView;
    private AppCompatActivity host;

    /**
     * The loader queries this uri, and it is notified after a highlight is removed.
     */
    private final Uri contentUri = BibleContentProvider.getInstance().highUri;
    /**
     * Set once a note popup has been shown, so onDestroy releases the popup only when this screen
     * used it.
     */
    private boolean noteChanged;
    /**
     * Read from preferences in onCreate and turned into a font scale in onResume.
     */
    private int fontSize;
    /**
     * Covers the content root while loading and is hidden when a load finishes.
     */
    private RelativeLayout loadingOverlay;
    private ViewGroup rootView;

    /**
     * Parallel to columnViewIds: the cursor column at index i is bound to the view id at the same
     * index, so both arrays must keep the same length and order.
     */
    String[] columnNames = new String[]{"texto", "numero", "capitulo"};
    int[] columnViewIds = new int[]{R.id.verse_text, R.id.verse_number, R.id.chapter_number};


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The cursor is detached from the adapter before it is closed, so the list never binds
        // rows from a closed cursor.
        if (adapter != null) {
            Cursor oldCursor = adapter.swapCursor(null);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The overlay is hidden on every finished load, even one with a null or closed result, so
        // the spinner cannot stay over the list.
        loadingOverlay.setVisibility(View.INVISIBLE);
        if (data != null && !data.isClosed()) {
            adapter.swapCursor(data);
            // An empty result still replaces the adapter's cursor; the long toast only tells the
            // user that nothing is highlighted.
            if (data.getCount() == 0) {
                Resources res = getResources();
                appHelper.showToast(context, rootView, String.valueOf(res.getText(R.string.no_highlighted_verses)), "LONG", 0);
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Handles each context menu item for a verse row. It first positions the shared cursor on the
     * pressed row, then reads the texts the row currently shows and builds the share strings that
     * the branches below use.
     */
    public boolean onContextItemSelected(MenuItem item) {

        // info.position counts the list header as position 0, so the first verse row is position 1
        // and its cursor row is one lower. For example, long pressing position 3 moves the cursor
        // to row 2.
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        int selectedOption = info.position;
        cursor = adapter.getCursor();
        cursor.moveToPosition(selectedOption - 1); // header

        if (cursor.getCount() == 0 || cursor == null) {
            return super.onContextItemSelected(item);
        }

        // The row's tag is the adapter's view holder, so the values below are the texts the row
        // shows now, not fresh database reads.
        LinearLayout itemLayout = (LinearLayout) info.targetView;
        VerseCursorAdapter.ViewHolder viewHolder = (VerseCursorAdapter.ViewHolder) itemLayout.getTag();
        TextView verseNumber = viewHolder.verseNumber;
        TextView verseText = viewHolder.verseText;
        TextView commentary = viewHolder.comment;
        TextView noteText = viewHolder.note;
        TextView chapterNumber = viewHolder.chapter;
        TextView bookName = viewHolder.bookName;


        // The adapter's row id serves as the verse key for the bookmark, note and mark calls.
        String verseId = String.valueOf(info.id);
        String verseNo = verseNumber.getText().toString();
        // The chapter view shows text like "12:", so the colon is stripped before it is used
        // as a number or in share text.
        String chapterNo = chapterNumber.getText().toString().replace(":", "");
        String getVerseText = verseText.getText().toString();
        String book_name = bookName.getText().toString();
        String commentaryText = commentary.getText().toString();
        String noteTextValue = noteText.getText().toString();
        Resources res = getResources();

        // All three share strings are built before the menu id is checked, one per channel tag,
        // and each is used by a different branch below.
        String shareVerseTextFb = appHelper.buildShareText(context, "FB", book_name, chapterNo, verseNo, getVerseText);
        String shareVerseText = appHelper.buildShareText(context, "Other", book_name, chapterNo, verseNo, getVerseText);
        String shareVerseTextWs = appHelper.buildShareText(context, "WA", book_name, chapterNo, verseNo, getVerseText);


        int id = item.getItemId();
        if (id == R.id.fav) {

            // toggleBookmark returns the new state: true means the verse is now a favorite, and
            // that picks the toast text.
            boolean ifFav = bibleDatabase.toggleBookmark(verseId);
            if (ifFav) {
                appHelper.showToast(context, rootView, String.valueOf(res.getText(R.string.favorite_added)), "SHORT", 1);

            } else {
                appHelper.showToast(context, rootView, String.valueOf(res.getText(R.string.favorite_removed)), "SHORT", 1);
            }

            // Restarting loader 112 re-queries the list so the row shows the new bookmark state.
            LoaderManager.getInstance(host).restartLoader(112, null, this);
            return true;

        } else if (id == R.id.share) {

            // A chooser lets the user pick any app that accepts plain text.
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);

            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareVerseText);

            sharingIntent.setType("text/plain");
            startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_chooser_title)));

            return true;

        } else if (id == R.id.whats) {

            // The direct share runs only when a network is available. Offline the item does
            // nothing but is still reported as handled, and onCreateContextMenu hides it in that
            // case anyway.
            if (appHelper.isNetworkAvailable(context)) {
                try {

                    if (analytics != null) {
                        analytics.logEvent(context, "Chapter", "Menu", "Whatsapp");
                    }

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);

                    // The intent is bound to a single package. If that app is not installed, the
                    // ActivityNotFoundException is caught and nothing is shown.
                    sendIntent.setPackage("com.whatsapp");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareVerseTextWs);
                    sendIntent.setType("text/plain");

                    startActivity(sendIntent);
                } catch (android.content.ActivityNotFoundException ex) {
                    // no app handles the intent
                }

            }

            return true;

        } else if (id == R.id.face) {


            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Facebook");
            }

            // The share dialog gets the verse as a quote plus an app store link built from this
            // package name. The name appears twice in the link: once as the app id and once as the
            // referrer term.
            ShareLinkContent content = new ShareLinkContent.Builder()

                    .setQuote(shareVerseTextFb)
                    .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
                    .build();

            ShareDialog dialog = new ShareDialog(this);
            dialog.show(content);
            return true;

        } else if (id == R.id.note) {

            // The verse id, parsed back to an int, keys the note popup. Setting noteChanged makes
            // onDestroy release the popup.
            VerseNotePopup.INSTANCE.showNote(context, Integer.parseInt(verseId), 3);
            noteChanged = true;
            return true;

        } else if (id == R.id.copy) {
            //versiculo + referenncia
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // If the clipboard service is unavailable, nothing is copied and no toast appears, but
            // the item is still consumed.
            if (clipboardManager != null) {
                clipboardManager.setPrimaryClip(ClipData.newPlainText(getResources().getText(R.string.app_name), shareVerseText));

                appHelper.showToast(context, rootView, String.valueOf(res.getText(R.string.copied)), "SHORT", 0);
            }

            return true;

        } else if (id == R.id.copycom) {

            // Empty commentary copies nothing; onCreateContextMenu already hides this item in that
            // case.
            if (!commentaryText.equals("")) {
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboardManager != null) {
                    clipboardManager.setPrimaryClip(ClipData.newPlainText(getResources().getText(R.string.app_name), commentaryText));

                    appHelper.showToast(context, rootView, String.valueOf(res.getText(R.string.copied)), "SHORT", 0);
                }
            }
            return true;

        } else if (id == 7777) {
            //nota
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Item 7777 exists only when onCreateContextMenu added it for a row that has a note.
            // It copies the note as the row shows it, which is the part before the first "|".
            if (clipboardManager != null) {
                clipboardManager.setPrimaryClip(ClipData.newPlainText(getResources().getText(R.string.app_name), noteTextValue));

                appHelper.showToast(context, rootView, String.valueOf(res.getText(R.string.copied)), "SHORT", 0);
            }


            return true;

        } else if (id == R.id.mark) {

            // Passing 0 sets the mark to the value getView treats as unmarked ("0"). Notifying the
            // uri and restarting loader 112 make observers and this list re-query, so the row's
            // new state is shown.
            bibleDatabase.toggleMark(verseId, 0);
            appHelper.showToast(context, rootView, String.valueOf(res.getText(R.string.highlight_removed)), "SHORT", 0);
            ContentResolver resolver = context.getContentResolver();
            resolver.notifyChange(contentUri, null);
            LoaderManager.getInstance(host).restartLoader(112, null, this);
            return true;
        } else if (id == R.id.share_as_img) {

            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Share with img");
            }


            // The cursor was moved to this row at the top of the method, so libro is this verse's
            // book id. The chapter count passed to the image screen is looked up from it.
            int book_id = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
            int chapterCount = bibleDatabase.getChapterCount(book_id);


            Intent intent = new Intent(context, BrotheWrath.class);
            intent.putExtra("ChapQuant", chapterCount);
            intent.putExtra("v_text", getVerseText);
            intent.putExtra("b_name", book_name);
            // Verse and chapter numbers come from the row text. The chapter text had its colon
            // removed above so that parseInt accepts it, for example "12:" becomes 12.
            intent.putExtra("v_number", Integer.parseInt(verseNo));
            intent.putExtra("c_number", Integer.parseInt(chapterNo));
            intent.putExtra("b_id", book_id);
            intent.putExtra("imgBg", appHelper.getBackgroundIndex(context));

            intent.putExtra("ref", "Verses");
            intent.putExtra("from", "verse");

            // A unique action string makes this intent differ from any earlier one under
            // Intent.filterEquals, because intents with different actions never match.
            intent.setAction(Long.toString(System.currentTimeMillis()));

            startActivity(intent);

            return true;


        }

        // Ids not handled above, including the framework's own, go to the superclass.
        return super.onContextItemSelected(item);
    }


    /**
     * Order matters here: the custom action bar supplies titleView before its text is set, and the
     * header is added to the list before setAdapter, which is the order ListView expects for
     * header views.
     */
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_highlighted_verses);
        host = this;

        appHelper.setupWindow(context, getWindow());

        // The stock title is hidden and a custom view is inflated in its place. Its title text
        // view is kept in titleView and filled in below.
        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayShowHomeEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowTitleEnabled(false);
            LayoutInflater mInflater = LayoutInflater.from(this);
            View mCustomView = mInflater.inflate(R.layout.action_bar_custom, null);
            titleView = mCustomView.findViewById(R.id.action_bar_title);
            mActionBar.setCustomView(mCustomView);
            mActionBar.setDisplayShowCustomEnabled(true);
        }

        StraitHands.screenState = 0;

        if (analytics != null) {
            analytics.logScreenView(this, "Highlighted");
        }


        titleView.setText(getResources().getString(R.string.highlighted_title));

        // The default comes from a string resource parsed as an int. The stored value later
        // becomes the fraction digits of the font scale in onResume.
        fontSize = prefs.getInt("fontSize", Integer.parseInt(context.getString(R.string.dnestsObededo)));
        StraitHands.language = prefs.getString("xalreaElder", "DEFAULT");


        // initLoader with id 112 creates the loader once, and forceLoad starts the query right
        // away. Results arrive later on the main thread through onLoadFinished, which uses the
        // adapter and overlay created below.
        LoaderManager.getInstance(this).initLoader(112, null, this).forceLoad();


        highlightColor = getResources().getColor(R.color.list_background);

        rootView = (ViewGroup) findViewById(android.R.id.content);

        Bundle extras = getIntent().getExtras();
        // Only an intent with extras sets the scroll target. Otherwise it stays 0 and no scroll is
        // posted.
        if (extras != null)
            verseNumber = extras.getInt("Ver");


        listView = findViewById(R.id.verse_list);

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // The overlay is filled with the list background, holds a large spinner and is added on
        // top of the content root, so the list stays covered until a load finishes.
        loadingOverlay = new RelativeLayout(this);
        loadingOverlay.setBackgroundColor(getResources().getColor(R.color.list_background));

        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar.setIndeterminate(true);
        // The same spinner also serves as the list's empty view.
        listView.setEmptyView(progressBar);
        // Inside the overlay the spinner is 100 by 100 pixels and centered.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(100, 100);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingOverlay.addView(progressBar, layoutParams);

        rootView.addView(loadingOverlay);


        TextView header = new TextView(this);
        header.setText(getResources().getString(R.string.highlighted_title));
        header.setTextSize(34);
        header.setTextColor(getResources().getColor(R.color.title_text));
        header.setPadding(appHelper.dpToPx(context, 15f), appHelper.dpToPx(context, 15f), 0, appHelper.dpToPx(context, 15f));
        header.setGravity(Gravity.START);
        // A newly created TextView normally has no layout params yet, so the else branch usually
        // supplies AbsListView.LayoutParams, the kind ListView headers use.
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) header.getLayoutParams();
        if (params != null) {
            params.width = AbsListView.LayoutParams.MATCH_PARENT;
            params.height = AbsListView.LayoutParams.WRAP_CONTENT;
            header.setLayoutParams(params);
        } else
            header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

        // Added as non-selectable with no data, this header takes list position 0, which is why
        // the context menu position is shifted down by one.
        listView.addHeaderView(header, null, false);

        // The adapter starts with no cursor; onLoadFinished swaps the loaded one in.
        adapter = new VerseCursorAdapter(this, R.layout.item_verse, null, columnNames, columnViewIds, 2, 1) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                View v = super.getView(position, convertView, parent);

                // Stores this row's holder and the adapter's cursor in activity fields, so they
                // reflect the last row bound.
                currentHolder = (VerseCursorAdapter.ViewHolder) v.getTag();
                cursor = this.getCursor();


                TextView verseText = currentHolder.verseText;
                TextView verseNumber = currentHolder.verseNumber;
                TextView chapterNumber = currentHolder.chapter;
                TextView bookName = currentHolder.bookName;
                TextView commentary = currentHolder.comment;
                TextView note = currentHolder.note;

                ImageView shareIcon = currentHolder.shareIcon;
                ImageView menuIcon = currentHolder.menuIcon;

                // Chapter and verse are read as super.getView bound them from the cursor, before
                // the chapter text gets its trailing colon further down.
                final String chapNo = chapterNumber.getText().toString();
                final String versNo = verseNumber.getText().toString();
                final String getVerseText = appHelper.formatVerseText(verseText.getText().toString(), StraitHands.language);
                // mark, bis and libro are read from the adapter's cursor at its current row. mark
                // "0" means not highlighted, and any other value is passed to getColorName as an
                // int.
                final String markId = cursor.getString(cursor.getColumnIndexOrThrow("mark"));

                final String bisId = cursor.getString(cursor.getColumnIndexOrThrow("bis"));
                final int chap_number = Integer.parseInt(chapNo);
                final int vers_number = Integer.parseInt(versNo);
                final int book_id = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
                // The book id is mapped to a book number for the commentary and note lookups, and
                // to a name that replaces the row's book label.
                final int bookIndex = bibleDatabase.getBookNumberById(book_id);
                final String book_name = bibleDatabase.getBookNameById(book_id);

                verseText.setText(Html.fromHtml(getVerseText));
                bookName.setText(book_name);
                chapterNumber.setText(String.format("%s:", chapNo));

                // A marked row gets the color named for its mark value: mark "3" goes to
                // getColorName(3), and getColorByName resolves that name to a color. When modType
                // is 2, icons and labels are recolored as well.
                if (!markId.equals("0")) {
                    String colorBg = appHelper.getColorName(Integer.parseInt(markId));
                    int resNumber = appHelper.getColorByName(context, colorBg);
                    v.setBackgroundColor(resNumber);

                    // icones e cores dos texto
                    int darkMode = prefs.getInt("modType", 1);
                    if (darkMode == 2) {
                        shareIcon.setColorFilter(context.getResources().getColor(R.color.verse_info_text));
                        menuIcon.setColorFilter(context.getResources().getColor(R.color.highlighted_dark_text));


                        chapterNumber.setTextColor(context.getResources().getColor(R.color.highlighted_dark_text));
                        verseNumber.setTextColor(context.getResources().getColor(R.color.highlighted_dark_text));
                        bookName.setTextColor(context.getResources().getColor(R.color.highlighted_dark_text));

                    }

                } else {
                    // Unmarked rows take highlightColor, which onCreateContextMenu later compares
                    // against to choose the mark item's title, and they get the default icon and
                    // label colors.
                    v.setBackgroundColor(highlightColor);

                    shareIcon.setColorFilter(context.getResources().getColor(R.color.share_icon));
                    menuIcon.setColorFilter(context.getResources().getColor(R.color.title_text));


                    chapterNumber.setTextColor(context.getResources().getColor(R.color.verse_info_text));
                    verseNumber.setTextColor(context.getResources().getColor(R.color.verse_info_text));
                    bookName.setTextColor(context.getResources().getColor(R.color.verse_info_text));

                }

                // bis "1" renders the verse in italics. Any other value resets the text to normal,
                // which matters because row views are reused.
                if (bisId.equals("1"))
                    verseText.setTypeface(null, Typeface.ITALIC);
                else
                    verseText.setTypeface(null, Typeface.NORMAL);
                // mostra comentarios

                if (getResources().getString(R.string.nasaphNorth).equals("1")) {

                    // Commentary is looked up only when the resource flag is "1". Otherwise, or
                    // when no comment exists, the view is hidden and emptied, so a reused row
                    // never shows another verse's text and the context menu sees empty text.
                    String commentaryText = bibleDatabase.getComment(bookIndex, chap_number, vers_number);
                    if (commentaryText != null) {
                        commentary.setVisibility(View.VISIBLE);
                        commentary.setText(Html.fromHtml(commentaryText));
                    } else {
                        commentary.setVisibility(View.GONE);
                        commentary.setText("");
                    }
                } else {
                    commentary.setVisibility(View.GONE);
                    commentary.setText("");
                }

                if (getResources().getString(R.string.wleprosyBowed).equals("1")) {

                    String notes = bibleDatabase.getNote(bookIndex, chap_number, vers_number);
                    if (notes != null) {
                        note.setVisibility(View.VISIBLE);
                        // Notes are split on "|" and only the first part is shown, for example "my
                        // note|extra" shows "my note".
                        String[] separated = notes.split("\\|");
                        note.setText(separated[0]);
                    } else {
                        note.setVisibility(View.GONE);
                        note.setText("");
                    }
                } else {
                    note.setVisibility(View.GONE);
                    note.setText("");
                }


                // Tapping a row opens the verse screen at this book, chapter and verse, passing
                // along the book's chapter count.
                v.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             appHelper.openVerse(context, book_name, chap_number, book_id, vers_number, bibleDatabase.getChapterCount(book_id), 0);
                                         }
                                     }
                );

                // exibe context menu
                menuIcon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The menu icon opens the same context menu as a long press on the row.
                        openContextMenu(view);
                    }

                });
                // The share icon shares straight through the share dialog, with the same kind of
                // quote and link as the context menu's share item.
                shareIcon.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View view) {

                                String shareText = appHelper.buildShareText(context, "FB", book_name, chapNo, versNo, getVerseText);

                                if (analytics != null) {
                                    analytics.logEvent(context, "Verse", "Menu", "Facebook");
                                }

                                ShareLinkContent content = new ShareLinkContent.Builder()

                                        .setQuote(shareText)
                                        .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
                                        .build();

                                ShareDialog shareDialog = new ShareDialog(HighlightedVersesActivity.this);
                                shareDialog.show(content);
                            }
                        }

                );
                return v;
            }
        };

        // Registering the list makes a long press call onCreateContextMenu with an
        // AdapterContextMenuInfo, which both context menu methods cast to.
        listView.setAdapter(adapter);
        registerForContextMenu(listView);

        // on short click
        listView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                v.setSelected(true);

                // A list item click marks the row as selected and re-runs loader 112.
                LoaderManager.getInstance(host).restartLoader(112, null, HighlightedVersesActivity.this);
            }

        });
        if (verseNumber != 0) {

            // Posted so that setSelection runs after the list has been laid out. The position
            // counts the header row as 0.
            listView.post(new Runnable() {

                @Override
                public void run() {
                    listView.setSelection(verseNumber);
                }
            });
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The shared verse menu is inflated first, then its items are hidden or retitled for the
        // pressed row.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_verse_context, menu);


        MenuItem fav = menu.findItem(R.id.fav);
        MenuItem mark = menu.findItem(R.id.mark);
        MenuItem whats = menu.findItem(R.id.whats);
        MenuItem note = menu.findItem(R.id.note);
        MenuItem copycom = menu.findItem(R.id.copycom);
        MenuItem listen = menu.findItem(R.id.listen);

        // targetView's tag is the row holder the adapter set, and its commentary and note text
        // decide which items show.
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;

        LinearLayout itemLayout = (LinearLayout) info.targetView;
        VerseCursorAdapter.ViewHolder viewHolder = (VerseCursorAdapter.ViewHolder) itemLayout.getTag();

        TextView commentary = viewHolder.comment;
        TextView noteText = viewHolder.note;

        String verseId = String.valueOf(info.id);
        String commentaryText = commentary.getText().toString();
        String noteTextValue = noteText.getText().toString();


        // The listen item is always hidden on this screen.
        listen.setVisible(false);

        // retira comentarios se nao disponiveis
        if (getResources().getString(R.string.nasaphNorth).equals("0")) {
            copycom.setVisible(false);
        }

        // Copy commentary is also hidden when the row has no commentary text, or when the text
        // equals the copied message.
        if (commentaryText.equals("") || commentaryText.contentEquals(context.getResources().getText(R.string.copied)))
            copycom.setVisible(false);

        //retira notas se nao disponiveis
        if (getResources().getString(R.string.wleprosyBowed).equals("0")) {

            note.setVisible(false);
        } else {


            // When the row shows a note that differs from a fixed resource text, the note item
            // becomes an edit item and item 7777 is added to copy the note; onContextItemSelected
            // handles it.
            if (!noteTextValue.equals("") && !noteTextValue.contentEquals(context.getResources().getText(R.string.dfulfiJezebel))) {
                note.setTitle(getResources().getText(R.string.edit_note));
                menu.add(Menu.NONE, 7777, 9, context.getResources().getText(R.string.cseedBehaved));
            }

        }

        // The direct-share item shows only while a network is available, the same check that
        // onContextItemSelected makes.
        boolean isOnline = appHelper.isNetworkAvailable(context);
        if (!isOnline) {
            whats.setVisible(false);
        } else {
            whats.setVisible(true);
        }

        if (bibleDatabase.isBookmarked(verseId)) {

            fav.setTitle(getResources().getText(R.string.remove_favorite));
        }


        // getView always sets a plain background color on rows, so the background is a
        // ColorDrawable. If it equals highlightColor the verse is unmarked and the item offers to
        // highlight it; otherwise it offers to remove the highlight.
        int backgroundColor = ((ColorDrawable) itemLayout.getBackground()).getColor();

        if (backgroundColor == highlightColor) {
            mark.setTitle(getResources().getText(R.string.highlight_verse));
        } else {
            mark.setTitle(getResources().getText(R.string.remove_highlight));
        }


    }



    /**
     * Reuses the shared options menu. The store and video entries show only when their features
     * are enabled, and the highlight entry is always hidden here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = true;
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(R.menu.menu_options, menu);

        MenuItem itemHigh = menu.findItem(R.id.menu_high);
        MenuItem itemStore = menu.findItem(R.id.menu_store);
        MenuItem itemVideo = menu.findItem(R.id.menu_video);

        if (!appHelper.isFeatureEnabled(context, "str")) {
            itemStore.setVisible(false);
        }
        if (!appHelper.isFeatureEnabled(context, "vid")) {
            itemVideo.setVisible(false);
        }

        itemHigh.setVisible(false);


        return result;
    }

    @Override
    public void onDestroy() {
        // The cursor is detached and closed, the list drops its adapter, and the note popup is
        // released only if a note was opened on this screen.
        super.onDestroy();

        if (adapter != null) {
            adapter.swapCursor(null);
        }
        if (cursor != null) {
            cursor.close();
        }

        if (listView != null) {
            listView.setAdapter(null);
        }
        if (currentHolder != null) {
            currentHolder = null;
        }
        if (noteChanged) {
            VerseNotePopup.INSTANCE.release();
        }
    }


    public boolean onOptionsItemSelected(MenuItem item) {

        Intent i;
        // Each branch that opens a screen assigns i and falls through to the single startActivity
        // call. Branches that act directly return true early.
        int itemId = item.getItemId();
        if (itemId == R.id.menu_fav) {

            if (analytics != null) {
                analytics.logEvent(context, "High menu", "Click", "Favorites");
            }
            i = new Intent(this, FavoritesActivity.class);


        } else if (itemId == R.id.menu_notes) {

            if (analytics != null) {
                analytics.logEvent(context, "High menu", "Click", "Notes");
            }
            i = new Intent(this, NotesActivity.class);


        } else if (itemId == R.id.menu_feedback) {

            if (analytics != null) {
                analytics.logEvent(context, "High menu", "Click", "Feedback");
            }
            // Feedback goes out as an email whose address and subject prefix come from resources,
            // with the package name appended. The message/rfc822 type makes the chooser offer mail
            // apps.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.fcubitSold)});
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.pxpiqgEternal) + ": " + getPackageName());


            intent.setType("message/rfc822");

            i = Intent.createChooser(intent, getResources().getString(R.string.ytherewiDxavs));

        } else if (itemId == R.id.menu_settings) {

            if (analytics != null) {
                analytics.logEvent(context, "High menu", "Click", "Settings");
            }
            i = new Intent(this, SettingsActivity.class);

        } else if (itemId == R.id.menu_store) {

            if (analytics != null) {
                analytics.logEvent(context, "High menu", "Click", "Store");
            }
            appHelper.openFeature(context, "str");
            return true;
        } else if (itemId == R.id.menu_video) {

            if (analytics != null) {
                analytics.logEvent(context, "High menu", "Click", "Video");
            }
            appHelper.openFeature(context, "vid");
            return true;


        } else if (itemId == R.id.menu_ads) {

            if (analytics != null) {
                analytics.logEvent(context, "High menu", "Click", "Remove ads");
            }
            // If either resource string is empty, the subscription screen is not opened and the
            // click is only consumed.
            if (context.getResources().getString(R.string.mfalselFall).equals("") || context.getResources().getString(R.string.kfearingLinge).equals(""))
            {
                return true;
            } else {
                i = new Intent(this, SubscriptionActivity.class);
            }

        } else if (itemId == R.id.menu_home) {

            if (analytics != null) {
                analytics.logEvent(context, "High menu", "Click", "Home");
            }
            i = new Intent(this, DiscoveManner.class);

        } else if (itemId == android.R.id.home) {
            // The up button acts like back, and then the superclass also receives the item.
            onBackPressed();
            return super.onOptionsItemSelected(item);

        } else {
            return super.onOptionsItemSelected(item);
        }


        startActivity(i);
        return true;

    }

    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();

        // The scale is built as text: fontSize 2 gives "1.2f", which Float.parseFloat reads as 1.2
        // because a trailing f is allowed.
        String floatFont = "1." + this.fontSize + "f";
        appHelper.applyFontScale(this, this.getResources().getConfiguration(), Float.parseFloat(floatFont));

        // The ExtraData preference is cleared every time this screen resumes.
        prefs.edit().putString("ExtraData", "").apply();


    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries the whole highlight uri with no projection, selection or sort order, so the
        // provider decides which rows come back and in what order.
        return new CursorLoader(
                context,
                contentUri,
                null,
                null,
                null,
                null);
    }
}
