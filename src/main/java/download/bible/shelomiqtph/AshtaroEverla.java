/*
 * Reschedules all app alarms through AppHelper, using the application context, whenever it
 * receives a broadcast whose action is non-null; broadcasts without an action are ignored.
 */
package download.bible.shelomiqtph;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import download.bible.StraitHands;
import download.bible.pabjxpity.AppHelper;

public class AshtaroEverla extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction()!=null) {
            AppHelper.INSTANCE.rescheduleAlarms(StraitHands.getAppContext());
        }
    }
}
