/*
 * Shows the chapters of one book as a grid of numbered cells and opens the reading screen when a
 * cell is tapped. onCreate reads the book from the launching intent, starts a CursorLoader whose
 * rows reach the grid's adapter in onLoadFinished, which also records the chapter count that the
 * click handler later forwards. The last-saved chapter is highlighted and scrolled into view, and
 * each tap stores the tapped chapter in preferences. The options menu sends analytics events and
 * routes to other screens or toggles night mode, and the lifecycle hooks release the cursor, popup
 * and dialog.
 */
package download.bible.audqtwzsed;

import download.bible.ui.SubscriptionActivity;
import download.bible.pabjxpity.SettingsActivity;
import download.bible.pabjxpity.BibleContentProvider;
import download.bible.activity.NotesActivity;
import download.bible.activity.FavoritesActivity;
import download.bible.activities.HighlightedVersesActivity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.ui.popup.BookListPopup;

import download.bible.BaseActivity;
import download.bible.DiscoveManner;
import download.bible.R;
import download.bible.StraitHands;
import download.bible.pabjxpity.Analytics;
import download.bible.pabjxpity.AppHelper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import adapters.ChapterCursorAdapter;

import java.util.ArrayList;

public class GreedinPromis extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Maps the "capitulo" column of each row to the text view in a grid cell, so each cell's label
     * is that row's chapter value.
     */
    String[] columnNames = new String[]{"capitulo"};
    int[] viewIds = new int[]{R.id.qthirstStick};

    private Dialog dialog;
    private GridView gridView;
    private AppCompatActivity activity;
    /**
     * daily is non-zero when the launch extras say so, and then a tap finishes this screen.
     * chapterTotal stays null until the first load finishes.
     */
    private Integer daily, bookId, chapterTotal;
    private String bookName, savedChapter;
    private int themeMode, fontSize;
    private ChapterCursorAdapter adapter;
    private TextView selectedItemText, titleView;
    /**
     * Set only when the title is tapped, so onStop and onDestroy release the book list popup only
     * if it was shown.
     */
    private boolean bookListShown;

    /**
     * Overwritten on every getView call, so it holds the holder of the most recently bound cell,
     * not of the checked one.
     */
    private ChapterCursorAdapter.ChapterViewHolder selectedHolder;

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.overwhe_whoeve);
        activity = this;
        appHelper.setupWindow(appContext, getWindow());
        StraitHands.screenState = 0;

        ActionBar ab = getSupportActionBar();
        //Analytics
        if(analytics!=null){
            analytics.logScreenView(this,"Chapters");
        }

        Bundle extras = getIntent().getExtras();
        if(extras!=null){
            bookId = extras.getInt("Book");
            bookName = extras.getString("BookName");
            daily = extras.getInt("Daily");
            // Loader 112 is created here and forceLoad starts the query at once. Rows arrive later
            // in onLoadFinished, which is why the adapter below starts with a null cursor.
            LoaderManager.getInstance(this).initLoader(112, null, this).forceLoad();
            savedChapter = appHelper.getSavedChapter(appContext, bookName);
            themeMode = prefs.getInt("modType", 1);
            // The default size comes from a string resource parsed as an int, so that resource
            // must hold plain digits or parseInt throws.
            fontSize = prefs.getInt("fontSize", Integer.parseInt(appContext.getString(R.string.dnestsObededo)));

            int shortcutVersion = prefs.getInt("ShorcutInstalled",0);
            int runCount = prefs.getInt("numRun",0);
            int rated = prefs.getInt("rateMeCall",0);

            // Prompts only from the second run on. With numRun 4 and rateMeCall 0 the dialog is
            // built. With numRun 3, or 4 after rating, the shortcut branch runs only if the stored
            // shortcut version differs from the current version code.
            if (runCount >= 2) {
                if (runCount % 2 == 0 && rated == 0)
                {
                    dialog = appHelper.createDialog(appContext, "dial");
                }else if (shortcutVersion != appHelper.getVersionCode(appContext)) {
                    if (appHelper.shouldShowShortcut(appContext)) {
                        appHelper.createShortcut(appContext);
                    }
                }
            }

            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setDisplayShowHomeEnabled(true);
                ab.setDisplayShowTitleEnabled(false);

                LayoutInflater inflator = LayoutInflater.from(this);
                // Inflated without a parent because the action bar takes it as its custom view;
                // its text view becomes the clickable title.
                View v = inflator.inflate(R.layout.solomon_apoth, null);
                titleView = v.findViewById(R.id.bshilhAnvhc);
                ab.setCustomView(v);
                ab.setDisplayShowCustomEnabled(true);
                titleView.setText(bookName);

            }
            gridView = findViewById(R.id.egileadiRtnid);
            gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);

            // The anonymous subclass restyles every cell as it is bound, so recycled views are
            // repainted for their new position.
            adapter = new ChapterCursorAdapter(this, R.layout.cause_musici, null, columnNames, viewIds, 2) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View selectedView = super.getView(position, convertView, parent);
                    selectedHolder = (ChapterCursorAdapter.ChapterViewHolder) selectedView.getTag();
                    TextView label;
                    if (selectedHolder != null) {
                        label = selectedHolder.label;
                        // Compares label text with the saved chapter string: with savedChapter
                        // "3", only the cell labelled "3" is checked and drawn highlighted. The
                        // else branch resets the background and colour so a recycled cell does not
                        // keep an old highlight.
                        if (label.getText().toString().equals(savedChapter)) {

                            gridView.setItemChecked(position, true);
                            label.setBackground(ContextCompat.getDrawable(appContext, R.drawable.neither_bullock));
                            label.setTextColor(getResources().getColor(android.R.color.white));

                        } else {
                            label.setBackground(ContextCompat.getDrawable(appContext, R.drawable.judged_togethe));
                            label.setTextColor(getResources().getColor(R.color.cknowinTkrya));
                        }
                    }
                    return selectedView;
                }
            };
            gridView.setAdapter(adapter);
            /********************* Click Listeners ***********************/
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Pega o capitulo clicado
                    selectedItemText = view.findViewById(R.id.qthirstStick);
                    // The chapter number is taken from the cell's label text, not from the
                    // position, so labels must be numeric or valueOf throws.
                    Integer chapterId = Integer.valueOf(selectedItemText.getText().toString());
                    view.setSelected(true);
                    selectedItemText.setBackgroundResource(R.drawable.philipp_seventh);
                    selectedItemText.setTextColor(getResources().getColor(android.R.color.white));
                    // salva ultimo capitulo
                    SharedPreferences.Editor ed = prefs.edit();
                    // Stored per book under "last" plus the book name, e.g. "lastGenesis" set to
                    // "5"; apply writes asynchronously.
                    ed.putString("last" + bookName, String.valueOf(chapterId));
                    ed.apply();

                    Intent intent = new Intent(GreedinPromis.this, MiserabRepays.class);
                    intent.putExtra("Book", bookId);
                    intent.putExtra("Chap", chapterId);
                    intent.putExtra("ChapQuant",chapterTotal);
                    intent.putExtra("BookName", bookName);
                    // Finishing before the reader starts drops this screen from the back stack
                    // when it was opened from the daily screen.
                    if(daily!=0){
                        //Finaliza se vindo da tela daily
                        finish();
                    }
                    startActivity(intent);

                }
            });
        }
        // titleView is only assigned inside the extras and action bar branches above.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookListPopup.INSTANCE.showBooks(appContext, bookId);
                bookListShown = true;
            }
        });

        if(savedChapter!=null){
            // Posted so the selection runs after the grid has its adapter and layout. Chapter "1"
            // maps to position 0, and savedChapter must parse as an int.
            gridView.post(new Runnable() {
                @Override
                public void run() {
                    gridView.setSelection(Integer.parseInt(savedChapter) - 1);
                }
            });

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Turns on dividers between menu groups before the menu resource is inflated.
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.consume_blessed, menu);
        MenuItem nightMode = menu.findItem(R.id.menu_night);
        MenuItem home = menu.findItem(R.id.menu_home);
        MenuItem store = menu.findItem(R.id.menu_store);
        MenuItem video = menu.findItem(R.id.menu_video);

        // The store and video items are hidden when their features are disabled, and in dark mode
        // (themeMode 2) the night item shows its alternate title.
        home.setVisible(true);
        if (!appHelper.isFeatureEnabled(appContext, "str")) {
            store.setVisible(false);
        }
        if (!appHelper.isFeatureEnabled(appContext, "vid")) {
            video.setVisible(false);
        }
        if (themeMode == 2) {
            nightMode.setTitle(getResources().getString(R.string.jsoundCovered));
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the cursor from the adapter without closing it; the loader closes the cursors
        // it delivered.
        if(adapter!=null){
            adapter.swapCursor(null);
        }
        if(gridView!=null){
            gridView.setAdapter(null);
        }
        if(selectedHolder!=null){
            selectedHolder=null;
        }
        if(bookListShown){
           BookListPopup.INSTANCE.release();
        }
        // destroi dialog se estiver aberto
        if(dialog!= null){
            // Dismisses and then cancels the rating dialog built in onCreate, if one was built.
            dialog.dismiss();
            dialog.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent;
        // Each branch logs a "Chapter menu" click event when analytics is present. Branches that
        // set intent fall through to the single startActivity at the end, while the others return
        // early.
        if (item.getItemId() == R.id.menu_home) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter menu", "Click", "Home");
            }
            intent = new Intent(this, DiscoveManner.class);
        } else if (item.getItemId() == R.id.menu_fav) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter menu", "Click", "Favorites");
            }
            intent = new Intent(this, FavoritesActivity.class);
        } else if (item.getItemId() == R.id.menu_notes) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter menu", "Click", "Notes");
            }
            intent = new Intent(this, NotesActivity.class);
        }else if (item.getItemId() == R.id.menu_high) {
            if (analytics!=null) {
                analytics.logEvent(appContext, "Chapter menu", "Click", "Marked");
            }
            intent = new Intent(this, HighlightedVersesActivity.class);
        } else if (item.getItemId() == R.id.menu_daily) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter menu", "Click", "Daily");
            }
            intent = new Intent(this, BrotheWrath.class);
            // When the list is non-empty, indexes 0 to 5 and 7 are read and 6 is skipped, so it
            // needs at least eight entries with numeric values at 0, 2, 4, 5 and 7. An empty list
            // starts the screen with no extras.
            ArrayList<String> lastVerse = appHelper.getDailyVerse(appContext);
            if(lastVerse.size()>0){
                int ChapQuant = Integer.parseInt(lastVerse.get(0));
                String v_text = lastVerse.get(1);
                int b_id = Integer.parseInt(lastVerse.get(2));
                String b_name = lastVerse.get(3);
                int v_number = Integer.parseInt(lastVerse.get(4));
                int c_number = Integer.parseInt(lastVerse.get(5));
                int imgBg = Integer.parseInt(lastVerse.get(7));
                intent.putExtra("ChapQuant", ChapQuant);
                intent.putExtra("v_text",v_text);
                intent.putExtra("b_name",b_name);
                intent.putExtra("v_number",v_number);
                intent.putExtra("c_number",c_number);
                intent.putExtra("b_id", b_id);
                intent.putExtra("imgBg", imgBg);
                intent.putExtra("from", "daily");
            }
        } else if (item.getItemId() == R.id.menu_random) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter menu", "Click", "Random");
            }
            intent = new Intent(this, BrotheWrath.class);
        } else if (item.getItemId() == R.id.menu_night) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter menu", "Click", "Night");
            }
            // DAY NIGHT MODE
            if(themeMode==2||(themeMode!=1)) {
                AppCompatDelegate.setDefaultNightMode(1);
                themeMode = 1;
            }else{
                AppCompatDelegate.setDefaultNightMode(2);
                themeMode = 2;
            }
            // The mode is saved under "modType", the key onCreate reads, before recreate rebuilds
            // the screen in the new mode.
            prefs.edit().putInt("modType",themeMode).apply();
            if(activity!=null&&!activity.isFinishing()){
                activity.recreate();
            }

            return true;
        } else if (item.getItemId() == R.id.menu_rateus) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter menu", "Click", "Rate Us");
            }
            appHelper.rateApp(appContext);
            return true;
        } else if (item.getItemId() == R.id.menu_more) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter menu", "Click", "More apps");
            }
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getResources().getString(R.string.minasmPromi)));
        } else if (item.getItemId() == R.id.menu_feedback) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter menu", "Click", "Feedback");
            }
            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.fcubitSold)});
            i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.pxpiqgEternal) + ": " + getPackageName());
            i.setType("message/rfc822");
            intent = Intent.createChooser(i, getResources().getString(R.string.ytherewiDxavs));
        }else if (item.getItemId() == R.id.menu_settings) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter menu", "Click", "Settings");
            }
            intent = new Intent(this, SettingsActivity.class);
        }else if (item.getItemId() == R.id.menu_ads) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter menu", "Click", "Remove ads");
            }
            // If either of these string resources is empty, the item does nothing and the
            // subscription screen is not opened.
            if(appContext.getResources().getString(R.string.kfearingLinge).equals("")||
                   appContext.getResources().getString(R.string.mfalselFall).equals("")){
                    return true;
                }
            intent = new Intent(this, SubscriptionActivity.class);
        }
        else if (item.getItemId() == R.id.menu_share) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter menu", "Click", "Share app");
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
            // The share text ends with a store link built from this app's package name.
            sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.gshpCommitt)+"\n https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
            sendIntent.setType("text/plain");
            intent = Intent.createChooser(sendIntent, getResources().getString(R.string.ulikewisPrepar));
        } else if (item.getItemId() == R.id.menu_store) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter menu", "Click", "Store");
            }
            appHelper.openFeature(appContext, "str");
            return true;

        } else if (item.getItemId() == R.id.menu_video) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter menu", "Click", "Video");
            }
            appHelper.openFeature(appContext, "vid");
            return true;
        }else if (item.getItemId() == android.R.id.home) {
            // Runs the back action first and then still passes the item to the superclass.
            onBackPressed();
            return super.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }
        /*** start activity**/
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestart(){
        super.onRestart();
        // Returning to this screen finishes it and relaunches the same intent, so onCreate reruns
        // and rereads preferences, the saved chapter and the rows.
        finish();
        startActivity(getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stored size is appended after "1.", so fontSize 2 gives "1.2f" and a scale of 1.2,
        // while fontSize 15 gives 1.15. A trailing f is accepted by parseFloat.
        String newFontString = "1."+fontSize+"f";
        float newFontSize = Float.parseFloat(newFontString);
        appHelper.applyFontScale(this, getResources().getConfiguration(), newFontSize);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the popup on every stop after it was shown once, and onDestroy releases it
        // again.
        if(bookListShown){
            BookListPopup.INSTANCE.release();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // The chapters URI comes from the provider singleton, and the query passes no projection,
        // selection or arguments.
        Uri chapsUri = BibleContentProvider.getInstance().chapsUri;
        // the book id is passed to the provider in the sort order argument
        return new CursorLoader(this, chapsUri, null, null, null, String.valueOf(bookId));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            // swapCursor returns the cursor that was in place, which is closed here because the
            // reset loader no longer supplies it.
            Cursor cursor = adapter.swapCursor(null);
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Skips null or closed cursors. A book with 50 chapter rows sets chapterTotal to 50, which
        // the click handler sends as "ChapQuant".
        if (cursor != null && !cursor.isClosed()) {
            adapter.swapCursor(cursor);
            chapterTotal = cursor.getCount();
        }
    }
}
