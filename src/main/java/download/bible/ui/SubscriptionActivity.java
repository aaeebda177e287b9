/*
 * Sells one subscription through the anjlab BillingProcessor and records a completed purchase
 * locally. onCreate reads the sku and key from resources, then creates and initializes the
 * processor. onBillingInitialized then sets purchasable, which the buy button needs before it
 * subscribes. A successful purchase stores an encoded record and a purchased flag in prefs,
 * registers the device with the messaging service and forces a process restart through a dialog.
 * The processor is released when the activity finishes or is destroyed.
 */
package download.bible.ui;

import download.bible.start.SplashActivity;
import download.bible.StraitHands;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;

import download.bible.R;
import download.bible.BaseActivity;
import download.bible.commenrehea.FcmMessagingService;

public class SubscriptionActivity extends BaseActivity implements BillingProcessor.IBillingHandler {

    private BillingProcessor billing;
    private String accountId;
    /**
     * Set only by onBillingInitialized; until then, taps on buy do nothing.
     */
    private boolean purchasable;
    private androidx.appcompat.app.AppCompatActivity activity;
    private int fontSize;
    /**
     * Static, so the value read in onCreate is shared by the buy and cancel listeners and by any
     * later instance.
     */
    private static String sku;

    private void showRestartDialog() {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.destroy_suppl, null);
        Button restartButton = layout.findViewById(R.id.dgardeneGilead);
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

                // Schedule a relaunch shortly after the process exits.
                Intent mStartActivity = new Intent(SubscriptionActivity.this, SplashActivity.class);
                int mPendingIntentId = 3432456;
                PendingIntent mPendingIntent = null;
                // Android 12 and later require an explicit mutability flag on a PendingIntent.
                // FLAG_CANCEL_CURRENT replaces any earlier one with the same id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    mPendingIntent = PendingIntent.getActivity(SubscriptionActivity.this, mPendingIntentId, mStartActivity,
                            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    mPendingIntent = PendingIntent.getActivity(SubscriptionActivity.this, mPendingIntentId, mStartActivity,
                            PendingIntent.FLAG_CANCEL_CURRENT);
                }
                AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                if (mgr != null) {
                    // The alarm fires SplashActivity about 100 ms later and is set before the
                    // exit, so the relaunch outlives the process. Without an AlarmManager the app
                    // just exits.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                }
                System.exit(0);

            }
        });
        dialog.setContentView(layout);
        // Not cancelable, so the restart button is the only way to close the dialog.
        dialog.setCancelable(false);
        // Skipped on a finishing activity, in which case no restart prompt appears even though the
        // purchase is already saved.
        if (activity != null && !activity.isFinishing()) {
            dialog.show();
        }
    }

    @Override
    public void onProductPurchased(String productId, PurchaseInfo details) {

        // A null details object leaves prefs untouched and shows no dialog.
        if (details != null) {

            long milliseconds = details.purchaseData.purchaseTime.getTime();
            String purchaseToken = details.purchaseData.purchaseToken;
            String mPurchaseDate = String.valueOf(details.purchaseData.purchaseTime);
            String mOrderId = details.purchaseData.orderId;
            String mProductId = productId;
            String mPurchaseTime = String.valueOf(milliseconds);

            // Fields joined with "|" in this order: account, product, token, Date text, epoch
            // millis, order id. The whole string is encoded before saving.
            String purchaseInfo = accountId+"|"+mProductId+"|"+purchaseToken+"|"+mPurchaseDate+"|"+mPurchaseTime+"|"+mOrderId;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("purchaseInfo", appHelper.encode(purchaseInfo));
            // This flag disables the buy button the next time onCreate runs.
            editor.putBoolean("isPurchased", true);
            editor.apply();

            FcmMessagingService.getInstance().registerDevice(this);

            if (analytics != null) {
                analytics.logEvent(context, "Subscription", "Result", "Success");
            }

            showRestartDialog();

        }
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {

        if (analytics != null) {
            // If error is null the concatenation logs "Error: null". The toast shows for every
            // error code.
            analytics.logEvent(context, "Subscription", "Result", "Error: " + error);
        }
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.xtonguWritt), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBillingInitialized() {
        purchasable = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.whoring_happy);

        StraitHands.screenState = 0;

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        activity = this;
        appHelper.setupWindow(context, getWindow());

        if (analytics != null) {
            analytics.logScreenView(this, "Subscription");
        }

        sku = context.getResources().getString(R.string.kfearingLinge);
        String staticKey = context.getResources().getString(R.string.mfalselFall);

        boolean isPurchased = prefs.getBoolean("isPurchased", false);
        accountId = appHelper.getUserId(context);

        fontSize = prefs.getInt("fontSize", Integer.parseInt(context.getString(R.string.dnestsObededo)));
        SharedPreferences.Editor editor = prefs.edit();
        // Written on every open, whether or not anything has been bought.
        editor.putInt("removeAds", 1).apply();

        billing = new BillingProcessor(context.getApplicationContext(), "YOUR_GOOGLE_PLAY_LICENSE_KEY", staticKey, this);
        billing.initialize();

        Button buyButton = findViewById(R.id.buy);

        // Only disabled. The click listener is still attached below, but a disabled button
        // receives no clicks.
        if (isPurchased) {
            buyButton.setEnabled(false);
        }

        buyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each nested guard silently drops the tap: the processor must exist, the network
                // must be up, billing must be initialized, the Play billing service must be
                // available and subscription updates must be supported.
                if (billing != null) {
                    if (appHelper.isNetworkAvailable(context)) {
                        if (purchasable) {
                            if (BillingProcessor.isIabServiceAvailable(context.getApplicationContext())) {
                                if (billing.isSubscriptionUpdateSupported()) {
                                    billing.subscribe(activity, sku);
                                }
                            }
                        }
                    }
                }
            }
        });

        TextView cancelTxt = findViewById(R.id.vfrustrSynag);

        cancelTxt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appHelper.isNetworkAvailable(context)) {
                    // Opens the Play Store subscription management page for this sku and package;
                    // offline taps do nothing.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + sku + "&package=" + context.getPackageName())));
                }
            }
        });
    }

    @Override
    public void onDestroy() {

        // The null check plus reset make release run at most once, since onPause may already have
        // released the processor.
        if (billing != null) {
            billing.release();
            billing = null;
        }

        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar up arrow behaves exactly like the back key.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        // Releases early only when the activity is finishing, so an ordinary pause keeps the
        // connection for the next resume.
        if (billing != null && isFinishing()) {
            billing.release();
            billing = null;
        }

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Same digit-append scale as the intro screen: fontSize 3 gives 1.3.
        String textSize = "1." + fontSize + "f";
        appHelper.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(textSize));

        SharedPreferences.Editor editor = prefs.edit();
        // Clears ExtraData each time this screen returns to the foreground.
        editor.putString("ExtraData", "").apply();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
