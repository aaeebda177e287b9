package download.bible;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.bible.storage.BibleDatabase;
import download.bible.pabjxpity.Analytics;
import download.bible.pabjxpity.AppHelper;

/** The screens' base: the shared helpers, the preferences and the database, set up before a screen's own onCreate. */
public class BaseActivity extends AppCompatActivity {
    private static BaseActivity instance;

    public AppHelper appHelper;
    /** The activity itself, under both names its subclasses use. */
    public Context context;
    public Context appContext;
    public SharedPreferences prefs;
    public Analytics analytics;
    public BibleDatabase bibleDatabase;

    /** The screen that was created or resumed last. */
    public static BaseActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This is set before super.onCreate, so fragments restored during it already find this
        // screen through getInstance.
        instance = this;
        context = this;
        appContext = this;
        appHelper = AppHelper.INSTANCE;
        prefs = appHelper.getPrefs(this);
        analytics = Analytics.INSTANCE;
        // Opened once the bundled database is installed; the splash installs it on the first run.
        if (StraitHands.ready || prefs.getBoolean("umilcahBurden", false)) {
            bibleDatabase = createDatabase(this);
        }
        // super.onCreate is called last so that restored fragments already see prefs and
        // bibleDatabase. bibleDatabase stays null until the bundled database is installed.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is set again on resume, so after returning to an earlier screen getInstance gives
        // that screen.
        instance = this;
    }

    public BibleDatabase createDatabase(Context context) {
        BibleDatabase database = BibleDatabase.getInstance(context);
        // The instance is shared and may already be open from another screen.
        if (!database.isOpen()) {
            database.openDatabase();
        }
        return database;
    }
}
