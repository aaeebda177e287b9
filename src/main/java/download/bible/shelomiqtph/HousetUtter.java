/*
 * On any broadcast with a non-null action, reschedules the app's alarms and then schedules alarm 1
 * aimed at the PorteEnemie receiver.
 */
package download.bible.shelomiqtph;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import download.bible.StraitHands;
import download.bible.pabjxpity.AppHelper;

public class HousetUtter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if(intent.getAction()!=null) {
            AppHelper appHelper = AppHelper.INSTANCE;
            appHelper.rescheduleAlarms(StraitHands.getAppContext());
            // Time and frequency come from the verTime and verFreq preferences, falling back to
            // AppHelper's default verse time and "day".
            appHelper.scheduleAlarm(1, prefs.getString("verTime", appHelper.getDefaultVerseTime()), context, prefs.getString("verFreq", "day"), "shelomiqtph.PorteEnemie", 1, "verTime");
        }
    }
}
