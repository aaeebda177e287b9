/*
 * Opens the app settings by putting a SettingsFragment in the window's content area on first
 * creation, with the action bar's up arrow shown whenever an action bar exists.
 */
package download.bible.pabjxpity;

import android.os.Bundle;

import app.settings.SettingsFragment;
import download.bible.BaseActivity;

/** The settings screen: hosts SettingsFragment, with "up" in the action bar going back. */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // A null bundle means a fresh start; after recreation the fragment manager restores the
        // fragment, and replacing it again would throw away its saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
