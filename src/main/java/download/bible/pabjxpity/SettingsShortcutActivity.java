/*
 * Applies the stored night mode, logs the opening, then starts SettingsActivity with NO_HISTORY,
 * so settings leave the back stack once left.
 */
package download.bible.pabjxpity;

import android.content.Intent;
import android.os.Bundle;

import download.bible.BaseActivity;
import androidx.appcompat.app.AppCompatDelegate;

public class SettingsShortcutActivity extends BaseActivity {

    int modType;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing key defaults to 1, which AppCompatDelegate treats as MODE_NIGHT_NO.
        modType = prefs.getInt("modType", 1);
        AppCompatDelegate.setDefaultNightMode(modType);
        Analytics.INSTANCE.logEvent(this, "Settings", "Open", "From notification");
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }
}
