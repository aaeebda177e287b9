/*
 * Passes every broadcast it receives to AppHelper.handleBroadcast with the receiving context,
 * without looking at the intent or its action.
 */
package download.bible.shelomiqtph;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import download.bible.pabjxpity.AppHelper;

public class ZiveuTelass extends BroadcastReceiver {
    private final AppHelper appHelper = AppHelper.INSTANCE;
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent) {
        appHelper.handleBroadcast(context);
    }


}
