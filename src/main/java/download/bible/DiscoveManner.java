/*
 * Shows the app's home screen: a grid of book names loaded from BibleContentProvider through a
 * cursor loader. Three tabs (all, old, new) and left/right swipes pick which provider Uri the
 * loader queries. The tab choice, the last opened book, the font size and the night mode are kept
 * in preferences and restored on launch. On launches that come from the splash or intro screen it
 * also counts runs and may schedule a reminder alarm or show rating and promo dialogs. An options
 * menu and a pending-screen preference lead to the other screens, and Back opens an exit dialog.
 */
package download.bible;

import download.bible.ui.SubscriptionActivity;
import download.bible.pabjxpity.SettingsActivity;
import download.bible.pabjxpity.BibleContentProvider;
import download.bible.activity.NotesActivity;
import download.bible.activity.FavoritesActivity;
import download.bible.activities.HighlightedVersesActivity;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import app.bible.storage.OnSwipeTouchListener;

import download.bible.audqtwzsed.BrotheWrath;
import download.bible.audqtwzsed.GreedinPromis;

import adapters.BookCursorAdapter;

import java.util.ArrayList;

/**
 * Serves as the loader callback for loader id 112, whose query Uri is the uri field; each tab
 * click calls selectTab and then restarts that loader.
 */
public class DiscoveManner extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private TextView titleView;
    private TextView tabAll;
    private TextView tabOld;
    private TextView tabNew;
    /**
     * Read in onCreate from a string resource; it is the split point between the old and new tabs,
     * both for hiding the tab bar and for turning lastBook into a grid position.
     */
    public static int bookCount;
    private AppCompatActivity hostActivity;
    private BookCursorAdapter adapter;
    private BookCursorAdapter.BookViewHolder holder;
    private GridView gridView;
    private TextView selectedName;
    /**
     * Adapter item id of the book last tapped, saved as "lastBook"; selectTab compares it with
     * bookCount to pick a scroll position.
     */
    private int lastBook;
    /**
     * Added as digits after "1." to build the font scale in onResume.
     */
    private int fontSize;
    /**
     * AppCompatDelegate night mode value, where 1 is off and 2 is on; stored as "modType" and
     * flipped by the night menu item.
     */
    private int nightMode;
    private SharedPreferences.Editor edit;
    /**
     * Screen name read from "ExtraData" that onResume opens once and then clears.
     */
    private String pendingScreen;
    /**
     * Provider Uri for the tab in use. navigateTab compares it by reference, so it must hold one
     * of the BibleContentProvider instances, never a re-parsed copy.
     */
    private Uri uri;
    private Dialog dialogProm;
    private Dialog dialogTool;
    /**
     * Caller tag from the "Ref" extra; "nulo" stands for no caller, so only "Splash" or
     * "IntroActivity" start the run counting and dialogs.
     */
    private String ref = "nulo";
    /**
     * The adapter binds the "nombre" column to the R.id.olettersWomye text view; the two arrays
     * must stay the same length and order.
     */
    private final String[] columns = new String[]{"nombre"};
    private final int[] items = new int[]{R.id.olettersWomye};
    /**
     * Only the most recently posted scroll task is held, and that is the one onPause and onDestroy
     * remove.
     */
    private Runnable runnable;

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor from the adapter and closes the one swapCursor returns, so the grid
        // no longer reads a cursor the loader is dropping.
        if (adapter != null) {
            Cursor oldCursor = adapter.swapCursor(null);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }
    }

    /**
     * Defers the scroll by 500 ms so the grid has rows to scroll to once the loader delivers.
     * Position pos becomes selection pos-1, with a 120 ms smooth scroll to pos-2. Example: pos 6
     * selects 5 and scrolls to 4, while pos 0 or below does nothing.
     */
    public void scrollToPosition(final GridView grid, final int pos) {
        if (grid != null) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    // A zero position means "stay at the top", so no selection is made.
                    if (pos > 0) {
                        grid.setSelection(pos - 1);
                        grid.smoothScrollToPositionFromTop(pos-2, 0, 120);
                    }
                }
            };
            // Each call replaces the runnable field, so a cancel in onPause or onDestroy only
            // reaches the task posted last.
            grid.postDelayed(runnable, 500L);
        }
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader can deliver a null cursor or one already closed; swapping either in would
        // break the grid, so both are skipped.
        if ((data != null) && (!data.isClosed())) {
            adapter.swapCursor(data);
        }
    }

    /**
     * Marks one tab as active, sets uri for the next loader query and schedules a scroll to the
     * last book. Unknown tab keys fall to the all-books case. It does not restart the loader, so
     * callers other than onCreate must do that themselves.
     */
    public void selectTab(String tab, final GridView gridView) {
        switch (tab) {
            case "isecurGuest":
                tabOld.setBackgroundResource(R.drawable.daugh_vcjfw);
                tabNew.setBackgroundResource(0);
                tabAll.setBackgroundResource(0);
                tabAll.setTextColor(-1);
                tabNew.setTextColor(-1);
                tabOld.setTextColor(getResources().getColor(R.color.eflagoReconci));
                uri = BibleContentProvider.getInstance().booksOldUri;
                // lastBook is treated as a position in the full list. On the old tab, a value
                // above bookCount means the book is in the new part, so the grid stays at the top.
                // Example: bookCount 39, lastBook 40 gives pos 0. When lastBook equals bookCount
                // it still counts as old and scrolls there.
                if (lastBook > bookCount) {
                    scrollToPosition(gridView, 0);
                    return;
                }
                scrollToPosition(gridView,lastBook);
                break;
            case "dtcoxnSince":
                tabNew.setBackgroundResource(R.drawable.daugh_vcjfw);
                tabAll.setBackgroundResource(0);
                tabOld.setBackgroundResource(0);
                tabAll.setTextColor(-1);
                tabNew.setTextColor(getResources().getColor(R.color.eflagoReconci));
                tabOld.setTextColor(-1);
                uri = BibleContentProvider.getInstance().booksNewUri;
                // On the new tab, lastBook is shifted down by bookCount. Example: bookCount 39,
                // lastBook 45 gives pos 6, while lastBook 39 gives pos 0, so no scroll.
                if (lastBook < bookCount) {
                    scrollToPosition(gridView, 0);
                    return;
                }
                scrollToPosition(gridView,lastBook - bookCount);
                break;
            default:
                tabAll.setBackgroundResource(R.drawable.daugh_vcjfw);
                tabNew.setBackgroundResource(0);
                tabOld.setBackgroundResource(0);
                tabAll.setTextColor(getResources().getColor(R.color.eflagoReconci));
                tabNew.setTextColor(-1);
                tabOld.setTextColor(-1);
                uri = BibleContentProvider.getInstance().booksUri;
                // The all tab uses lastBook unchanged as the position.
                scrollToPosition(gridView,lastBook);
        }
    }

    /**
     * Swipe navigation. "next" cycles all -> second -> third -> all, and "prev" goes the other
     * way. It clicks the tab so the click handler saves the tab, reselects it and restarts the
     * loader. uri is compared by reference, so it must be the very instance held by BibleContentProvider.
     * Any other value, or any other direction string, does nothing.
     */
    public void navigateTab(String direction) {
        switch (direction) {
            case "next":
                if (uri == BibleContentProvider.getInstance().booksUri) {
                    tabOld.performClick();
                    break;
                }
                if (uri == BibleContentProvider.getInstance().booksOldUri) {
                    tabNew.performClick();
                    break;
                }
                if (uri == BibleContentProvider.getInstance().booksNewUri) {
                    tabAll.performClick();
                    break;
                }
                break;
            case "prev":
                if (uri == BibleContentProvider.getInstance().booksUri) {
                    tabNew.performClick();
                    break;
                }
                if (uri == BibleContentProvider.getInstance().booksOldUri) {
                    tabAll.performClick();
                    break;
                }
                if (uri == BibleContentProvider.getInstance().booksNewUri) {
                    tabOld.performClick();
                    break;
                }
                break;
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shushan_garment);
        hostActivity = this;
        appHelper.setupWindow(appContext, getWindow());
        tabAll = findViewById(R.id.wbrutisPoints);
        tabOld = findViewById(R.id.isecurGuest);
        tabNew = findViewById(R.id.dtcoxnSince);
        // Throws NumberFormatException if the resource is not an integer, which would stop
        // onCreate here.
        bookCount = Integer.parseInt(appContext.getString(R.string.htherebCircuit));
        LinearLayout tabsBar = findViewById(R.id.vanointStandar);
        // With fewer than 30 books the tab bar is hidden, so only the Uri from the saved tab is
        // shown, unless a swipe changes it.
        if (bookCount < 30) {
            tabsBar.setVisibility(View.GONE);
        }
        // preferences is the default shared preferences, used for "verTime" and the permission
        // flags. Every other value comes from prefs, a separate object.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        StraitHands.language = prefs.getString("xalreaElder", "DEFAULT");
        fontSize = prefs.getInt("fontSize", Integer.parseInt(appContext.getString(R.string.dnestsObededo)));
        lastBook = prefs.getInt("lastBook", 0);
        String lastTab = prefs.getString("lastTab", "wbrutisPoints");
        int numRun = prefs.getInt("numRun", 0);
        int isAlarm = prefs.getInt("isAlarm", 0);
        nightMode = prefs.getInt("modType", 1);
        String setTime = preferences.getString("verTime", appHelper.getDefaultVerseTime());
        pendingScreen = prefs.getString("ExtraData", "");
        int rateMe = prefs.getInt("rateMeNow", 0);
        int rateMeTool = prefs.getInt("rateMeTool", 0);
        // The current location, phone-state and overlay permission states are written into the
        // default preferences on each create. Overlay is false below API 23 because
        // Settings.canDrawOverlays only exists from there.
        boolean hasLocationPermission = pub.devrel.easypermissions.EasyPermissions.hasPermissions(hostActivity.getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean hasReadPhonePermission = pub.devrel.easypermissions.EasyPermissions.hasPermissions(hostActivity.getApplicationContext(), android.Manifest.permission.READ_PHONE_STATE);
        boolean canDraw = Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(appContext);
        preferences.edit().putBoolean("pref_perm_location", hasLocationPermission).apply();
        preferences.edit().putBoolean("pref_perm_state", hasReadPhonePermission).apply();
        preferences.edit().putBoolean("pref_perm_overlay", canDraw).apply();
        // readAgain is false, so defaults from R.xml.pref are applied only if they were not
        // applied before, and existing values stay untouched.
        PreferenceManager.setDefaultValues(this, R.xml.pref, false);
        edit = prefs.edit();
        // Applies the saved mode before any views depend on it. The menu toggle calls recreate,
        // which runs this again with the new value.
        AppCompatDelegate.setDefaultNightMode(nightMode);
        Bundle extras = getIntent().getExtras();
        // A missing or empty "Ref" falls back to "nulo" on the next check, so later equals() calls
        // never see null.
        if (extras != null && !extras.isEmpty()) {
            ref = extras.getString("Ref");
        }
        if (ref == null || ref.isEmpty()) {
            ref = "nulo";
        }
        appHelper.initServices(appContext.getApplicationContext());
        appHelper.initStorage(appContext.getApplicationContext());
        if (analytics != null) {
            analytics.logScreenView(this, "Home");
        }

        // Only launches tagged by the splash or intro screen count as a run, so recreating this
        // activity, for example after toggling night mode, does not raise numRun.
        if (ref.equals("Splash") || ref.equals("IntroActivity")) {
            int runCount = numRun + 1;
            prefs.edit().putInt("numRun", runCount).apply();
            //Schedule the alarm once
            if (isAlarm == 0) {
                // The alarm is scheduled at most once: only when the resource flag is "1", and
                // isAlarm is then set to 1. The time is parsed and rebuilt without zero padding,
                // so "07:05" is passed on as "7:5". A value without ":" throws here.
                if (getResources().getString(R.string.gvermiNivzw).equals("1")) {
                    String[] timeArray = setTime.split(":");
                    int minutes = Integer.parseInt(timeArray[1]);
                    int hours = Integer.parseInt(timeArray[0]);
                    appHelper.scheduleAlarm(1, hours + ":" + minutes, appContext, "day", "shelomiqtph.PorteEnemie", 1, "verTime");
                    prefs.edit().putInt("isAlarm", 1).apply();
                }
            }
            //Show rate tool
            if (rateMeTool == 0) {
                // The tool dialog is built on every even run from 2 on (2, 4, 6 and so on) until
                // "rateMeTool" becomes non-zero.
                if (runCount >= 2 && runCount % 2 == 0) {
                    dialogTool = appHelper.createDialog(appContext, "tool");
                }
            }
            //Show rate me
            if (rateMe == 0) {
                // The promo dialog is tried only on these listed runs, and only while "rateMeNow"
                // is 0, the helper allows it and analytics exists.
                if (runCount == 3 || runCount == 5 || runCount == 7 || runCount == 11 || runCount == 15 || runCount == 19 || runCount == 23 || runCount == 27 || runCount == 33 || runCount == 39 || runCount == 45) {
                    if (appHelper.canShowPromoDialog(appContext) && ref != null) {
                        if (analytics != null) {
                            dialogProm = appHelper.showPromoDialog(appContext, this);
                        }
                    }
                }
            }
        }
        // The title is a custom view, and titleView is only set in this branch. The click listener
        // added later dereferences titleView, so this relies on the activity having an action bar.
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View titleContainer = inflater.inflate(R.layout.solomon_apoth, null);
            titleView = titleContainer.findViewById(R.id.bshilhAnvhc);
            supportActionBar.setDisplayShowTitleEnabled(false);
            supportActionBar.setCustomView(titleContainer);
            supportActionBar.setDisplayShowCustomEnabled(true);
            supportActionBar.setElevation(0.0F);
            titleView.setText(getResources().getString(R.string.sebedmAppea));
        }
        // Text filtering and single choice are enabled on the grid; a tapped cell is also marked
        // selected in the item click handler.
        gridView = findViewById(R.id.oevilAwmrv);
        gridView.setTextFilterEnabled(true);
        gridView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // selectTab runs before the loader is set up, so uri already holds the saved tab's Uri
        // when onCreateLoader runs for id 112.
        selectTab(lastTab,gridView);
        //Loader for the book list
        LoaderManager.getInstance(hostActivity).initLoader(112, null, this);
        // The adapter starts with no cursor; onLoadFinished swaps one in. The anonymous subclass
        // adds nothing.
        adapter = new BookCursorAdapter(appContext, R.layout.cheeses_spoken, null, columns, items, 2) {
        };
        gridView.setAdapter(adapter);
        // Each tab click animates the grid, saves the tab key, reselects the tab and restarts the
        // loader. The saved key is the one selectTab and onCreate read back as "lastTab".
        tabAll.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                appHelper.animateView(gridView, 1000);
                edit.putString("lastTab", "wbrutisPoints").apply();
                selectTab("wbrutisPoints",gridView);
                LoaderManager.getInstance(hostActivity).restartLoader(112, null, DiscoveManner.this);
            }
        });
        tabOld.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                appHelper.animateView(gridView, 1000);
                edit.putString("lastTab", "isecurGuest").apply();
                selectTab("isecurGuest",gridView);
                LoaderManager.getInstance(hostActivity).restartLoader(112, null, DiscoveManner.this);
            }
        });
        tabNew.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                appHelper.animateView(gridView, 1000);
                edit.putString("lastTab", "dtcoxnSince").apply();
                selectTab("dtcoxnSince",gridView);
                LoaderManager.getInstance(hostActivity).restartLoader(112, null, DiscoveManner.this);
            }
        });
        // The adapter item id becomes both lastBook and the "Book" extra, together with the cell's
        // displayed name. It is saved with apply(), so the next create scrolls back to it.
        gridView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                selectedName = v.findViewById(R.id.olettersWomye);
                String bookName = selectedName.getText().toString();
                edit.putInt("lastBook", (int) id);
                edit.apply();
                lastBook = (int) id;
                v.setSelected(true);
                Intent reading = new Intent(DiscoveManner.this, GreedinPromis.class);
                reading.putExtra("Book", (int) id);
                reading.putExtra("BookName", bookName);
                startActivity(reading);
            }
        });
        // The title opens the promo dialog only when analytics is present.
        titleView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (analytics != null) {
                    analytics.logEvent(appContext, "Home title", "Click", "Play");
                    dialogProm = appHelper.showPromoDialog(appContext, DiscoveManner.this);
                }
            }
        });
        // A left swipe moves to the next tab and a right swipe to the previous one, both through
        // navigateTab, which clicks the tab.
        gridView.setOnTouchListener(new OnSwipeTouchListener(this) {

            @Override
            public void onSwipeLeft() {
                navigateTab("next");
            }

            @Override
            public void onSwipeRight() {
                navigateTab("prev");
            }
        });
        // Runs last in onCreate, after the grid, loader and listeners are set up.
        appHelper.init(StraitHands.getInstance());
    }
    private Dialog exitDialog;

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly. It builds a fresh exit dialog each time,
        // replacing the field, and shows it only if the activity is not finishing.
        exitDialog = new Dialog(this, R.style.popupRationaleStyle);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setCancelable(true);
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.theref_hailst, null);
        Button yes = layout.findViewById(R.id.yes);
        Button more = layout.findViewById(R.id.more);
        Button no = layout.findViewById(R.id.no);
        ImageView outClick = layout.findViewById(R.id.cwhomCeases);
        exitDialog.setContentView(layout);
        // The listeners are attached after show(); this works because they are only needed when a
        // button is pressed.
        if (hostActivity != null && !hostActivity.isFinishing()) {
            this.exitDialog.show();
        }
        // "yes" marks the app inactive through the helper and finishes every activity in this
        // task's affinity.
        yes.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                exitDialog.dismiss();
                exitDialog.cancel();
                appHelper.setActive(getApplicationContext(),false);
                finishAffinity();
            }
        });
        // "more" logs the event, opens the promo URL resource in a viewer and then exits the same
        // way as "yes".
        more.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                exitDialog.dismiss();
                exitDialog.cancel();
                if (analytics != null) {
                    analytics.logEvent(appContext, "Exit menu", "Button", "More");
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.minasmPromi)));
                startActivity(intent);
                appHelper.setActive(getApplicationContext(),false);
                finishAffinity();
            }
        });
        // "no" and the outside image only dismiss the dialog, leaving the activity running.
        no.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });
        outClick.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (exitDialog != null) {
                    exitDialog.dismiss();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Dividers between menu groups are enabled before inflation.
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(R.menu.consume_blessed, menu);
        MenuItem nightMode = menu.findItem(R.id.menu_night);
        MenuItem store = menu.findItem(R.id.menu_store);
        MenuItem video = menu.findItem(R.id.menu_video);
        // The store and video items stay visible only when the helper reports the "str" or "vid"
        // feature as enabled.
        if (!appHelper.isFeatureEnabled(appContext, "str")) {
            store.setVisible(false);
        }
        if (!appHelper.isFeatureEnabled(appContext, "vid")) {
            video.setVisible(false);
        }
        // The local MenuItem shadows the field, hence this.nightMode. In night mode the item gets
        // the alternate title from R.string.jsoundCovered.
        if (this.nightMode == 2) {
            nightMode.setTitle(getResources().getString(R.string.jsoundCovered));
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Releases the grid's adapter and cursor, closes the three dialogs and removes the pending
        // scroll. The detached cursor is not closed here.
        super.onDestroy();
        appHelper.release(false,this);
        pendingScreen = null;
        if (gridView != null) {
            gridView.setAdapter(null);
        }
        if (adapter != null) {
            adapter.swapCursor(null);
        }
        if (holder != null) {
            holder = null;
        }
        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog.cancel();
        }
        if (dialogProm != null) {
            dialogProm.dismiss();
            dialogProm.cancel();
        }
        if (dialogTool != null) {
            dialogTool.dismiss();
            dialogTool.cancel();
        }
        // Removing the callback stops a delayed scroll from touching the grid after destroy.
        if (gridView != null) {
            if (runnable != null) {
                gridView.removeCallbacks(runnable);
            }

        }
        // Clears "ExtraData" in the "BiblePreferences" file, so a pending screen left unused is
        // not opened on the next launch.
        getApplicationContext().getSharedPreferences("BiblePreferences", 4).edit().putString("ExtraData", "").apply();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Branches that set intent fall through to the single startActivity at the end. Branches
        // that act directly, and unknown items, return true early.
        Intent intent = null;
        int itemId = item.getItemId();
        if (itemId == R.id.menu_fav) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Home menu", "Click", "Favorites");
            }
            intent = new Intent(DiscoveManner.this, FavoritesActivity.class);
        } else if (itemId == R.id.menu_notes) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Home menu", "Click", "Notes");
            }
            intent = new Intent(DiscoveManner.this, NotesActivity.class);
        } else if (itemId == R.id.menu_high) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Home menu", "Click", "Marked");
            }
            intent = new Intent(DiscoveManner.this, HighlightedVersesActivity.class);
        } else if (itemId == R.id.menu_daily) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter menu", "Click", "Daily");
            }
            intent = new Intent(DiscoveManner.this, BrotheWrath.class);
            ArrayList<String> getVal = appHelper.getDailyVerse(appContext);
            // The helper's list is read by position: 0 chapter count, 1 text, 2 book id, 3 book
            // name, 4 verse, 5 chapter, 7 background; index 6 is not used. An empty list opens the
            // daily screen with no extras, and a non-numeric entry throws NumberFormatException.
            if (getVal.size() > 0) {
                int ChapQuant = Integer.parseInt(getVal.get(0));
                String v_text = getVal.get(1);
                int b_id = Integer.parseInt(getVal.get(2));
                String b_name = getVal.get(3);
                int v_number = Integer.parseInt(getVal.get(4));
                int c_number = Integer.parseInt(getVal.get(5));
                int imgBg = Integer.parseInt(getVal.get(7));
                intent.putExtra("ChapQuant", ChapQuant);
                intent.putExtra("v_text", v_text);
                intent.putExtra("b_name", b_name);
                intent.putExtra("v_number", v_number);
                intent.putExtra("c_number", c_number);
                intent.putExtra("b_id", b_id);
                intent.putExtra("imgBg", imgBg);
                intent.putExtra("from", "daily");
            }
        } else if (itemId == R.id.menu_random) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter menu", "Click", "Random");
            }
            intent = new Intent(DiscoveManner.this, BrotheWrath.class);
        } else if (itemId == R.id.menu_night) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Home menu", "Click", "Night");
            }
            // Any value other than 1 switches to mode 1, so only 1 switches to 2. The value is
            // saved and the activity recreated so the new theme applies.
            if (nightMode == 2 || nightMode != 1) {
                AppCompatDelegate.setDefaultNightMode(1);
                nightMode = 1;
            } else {
                AppCompatDelegate.setDefaultNightMode(2);
                nightMode = 2;
            }
            prefs.edit().putInt("modType", nightMode).apply();
            if (hostActivity != null && !hostActivity.isFinishing()) {
                hostActivity.recreate();
            }
            return true;
        } else if (itemId == R.id.menu_rateus) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Home menu", "Click", "Rate Us");
            }
            appHelper.rateApp(appContext);
            return true;
        } else if (itemId == R.id.menu_more) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Home menu", "Click", "More apps");
            }
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(getResources().getString(R.string.minasmPromi)));
            intent = i;
        } else if (itemId == R.id.menu_feedback) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Home menu", "Click", "Feedback");
            }
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.fcubitSold)});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.pxpiqgEternal) + ": " + getPackageName());
            emailIntent.setType("message/rfc822");
            intent = Intent.createChooser(emailIntent, getResources().getString(R.string.ytherewiDxavs));
        } else if (itemId == R.id.menu_settings) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Home menu", "Click", "Settings");
            }
            intent = new Intent(DiscoveManner.this, SettingsActivity.class);
        } else if (itemId == R.id.menu_ads) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Home menu", "Click", "Remove ads");
            }
            // If either of these two string resources is empty, the subscription screen is not
            // opened, but the item still counts as handled.
            if (getResources().getString(R.string.kfearingLinge).equals("")) {
                return true;
            }
            if (getResources().getString(R.string.mfalselFall).equals("")) {
                return true;
            }
            intent = new Intent(DiscoveManner.this, SubscriptionActivity.class);
        } else if (itemId == R.id.menu_share) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Home menu", "Click", "Share app");
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
            // The share text is the resource message followed by a store listing URL ending in
            // this app's package name.
            sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.gshpCommitt)
                    + "\n https://play.google.com/store/apps/details?id=" +
                    getApplicationContext().getPackageName());
            sendIntent.setType("text/plain");
            intent = Intent.createChooser(sendIntent, getResources().getString(R.string.ulikewisPrepar));
        } else if (itemId == R.id.menu_store) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Home menu", "Click", "Store");
            }
            appHelper.openFeature(appContext, "str");
            return true;
        } else if (itemId == R.id.menu_video) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Home menu", "Click", "Video");
            }
            appHelper.openFeature(appContext, "vid");
            return true;
        } else {
            return true;
        }
        // intent is non-null here, because every branch that reaches this point assigns it.
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the delayed scroll while the screen is not visible; onResume does not post it
        // again.
        if (gridView != null) {
            if (runnable != null) {
                gridView.removeCallbacks(runnable);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // finish() does not return early, so the font scaling and pending screen below still run
        // this time.
        if (appHelper.shouldFinish(this)) {
            finish();
        }
        // fontSize is added as digits after "1.", and Float.parseFloat accepts the trailing "f".
        // For example, 2 gives "1.2f", so 1.2, and 15 gives "1.15f", so 1.15. The default comes
        // from R.string.dnestsObededo.
        String fontScaleValue = "1." + fontSize + "f";
        appHelper.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(fontScaleValue));
        // pendingScreen is a one-shot target read from "ExtraData". It is cleared in both the field
        // and the preference only after a matching intent is started, so an unknown value leaves
        // the preference untouched and is checked again on every resume.
        if (pendingScreen != null && !pendingScreen.equals("")) {
            // Only the five listed names produce an intent; any other text leaves i null.
            Intent i = null;
            switch (pendingScreen) {
                case "Favorites":
                    i = new Intent(appContext, FavoritesActivity.class);
                    break;
                case "Notes":
                    i = new Intent(appContext, NotesActivity.class);
                    break;
                case "Settings":
                    i = new Intent(appContext, SettingsActivity.class);
                    break;
                case "Random":
                    i = new Intent(appContext, BrotheWrath.class);
                    break;
                case "Daily":
                    i = new Intent(appContext, BrotheWrath.class);
                    // Same index layout and empty-list case as the daily menu item.
                    ArrayList<String> getVal = appHelper.getDailyVerse(appContext);
                    if (getVal.size() > 0) {
                        int ChapQuant = Integer.parseInt(getVal.get(0));
                        String v_text = getVal.get(1);
                        int b_id = Integer.parseInt(getVal.get(2));
                        String b_name = getVal.get(3);
                        int v_number = Integer.parseInt(getVal.get(4));
                        int c_number = Integer.parseInt(getVal.get(5));
                        int imgBg = Integer.parseInt(getVal.get(7));
                        i.putExtra("ChapQuant", ChapQuant);
                        i.putExtra("v_text", v_text);
                        i.putExtra("b_name", b_name);
                        i.putExtra("v_number", v_number);
                        i.putExtra("c_number", c_number);
                        i.putExtra("b_id", b_id);
                        i.putExtra("imgBg", imgBg);
                        i.putExtra("from", "daily");
                    }
                    break;
            }
            if (i != null) {
                pendingScreen = null;
                prefs.edit().putString("ExtraData", "").apply();
                // The flag is added before starting; the intent was built from appContext instead
                // of this activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The same finish check as in onResume. finish() does not stop onStart from completing.
        if (appHelper.shouldFinish(this)) {
            finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Defaults to the all-books Uri if no tab has set uri yet. The Uri is read when the loader
        // is created, which is why tab clicks restart the loader instead of reusing it.
        if (uri == null) {
            uri = BibleContentProvider.getInstance().booksUri;
        }
        return new CursorLoader(hostActivity, uri, null, null, null, null);
    }
}
