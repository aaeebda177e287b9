/*
 * Runs the app's launch screen: it records the launch, detects devices that offer an autostart
 * screen or are Xiaomi, and, when a network is available, posts a request for a remote JSON
 * config. The config values are written to shared preferences, and find, state and splash also
 * update the fields used for the launch decision. A runnable first runs five seconds after
 * creation and then every three seconds until a preference flag or the application's ready flag is
 * set. It then chooses between two next screens from the permission flags and config values,
 * optionally showing a splash through the application first. onStart saves the install referrer,
 * and a successful config response can start an immediate Play update, which onResume later
 * resumes from.
 */
package download.bible.start;

import download.bible.ui.OnboardingActivity;
import download.bible.StraitHands;
import download.bible.DiscoveManner;
import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.Window;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import download.bible.BaseActivity;
import download.bible.R;
import download.bible.commenrehea.FcmMessagingService;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import storage.StorageTask;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity implements InstallReferrerStateListener, com.google.android.play.core.install.InstallStateUpdatedListener {

    /**
     * Built in onStart only when the helper asks for a referrer check; its setup result arrives in
     * onInstallReferrerSetupFinished.
     */
    private InstallReferrerClient referrerClient;
    /**
     * Becomes true only after startConnection returns without throwing, and is required before the
     * referrer is read.
     */
    private boolean referrerConnected;

    // Remote config
    private int findState;
    /**
     * findState and stateValue start from stored preferences with resource defaults and are
     * overwritten by applyRemoteConfig. Their 0/1 values drive both the permission block in
     * onCreate and the decision in the delayed runnable.
     */
    private int stateValue;

    /**
     * Set true only after the immediate update flow starts without an exception. onResume uses it
     * to choose between re-posting the splash runnable and handing the return to the helper.
     */
    private boolean updateLaunched;

    /**
     * Created in applyRemoteConfig on Lollipop and later; the listener is unregistered in both
     * onStop and onDestroy.
     */
    private com.google.android.play.core.appupdate.AppUpdateManager updateManager;
    /**
     * Appended after "1." to form the font scale in onResume, so 2 gives 1.2 and 15 gives 1.15.
     */
    private int fontSize;

    // For delay start
    private final WeakHandler handler = new WeakHandler(this);
    /**
     * Always holds the runnable built by the latest checkAfterDelay call, so that removeCallbacks
     * in onPause and onDestroy targets the pending one.
     */
    private Runnable splashRunnable;

    /**
     * The permission flags default to false and are set only inside the permission block of
     * onCreate; all of them are passed as extras to the next screen.
     */
    private boolean permLocation;
    private boolean permState;
    private boolean permOverlay;
    private boolean isChinese = false;
    private boolean permChinese;
    private boolean isXiaomi = false;
    private boolean permXiaomi;

    /**
     * Forced true below Android M, which makes the runnable always pick screen 1.
     */
    private boolean neverPermissions;
    /**
     * Counts how often the onboarding screen has been opened (stored as timesPerm); from 2 on,
     * screen 1 is always chosen.
     */
    private int permTimes;
    /**
     * A value of 1 shows the application's splash before navigating, but only if
     * StraitHands.splashReady is also set.
     */
    private int splashMode;

    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.accordi_father);
        appHelper.setupWindow(context, getWindow());

        // 0 marks a fresh creation; onStop sets 1, and onResume only acts on a return once it
        // reads 1.
        StraitHands.lifecycleState = 0;
        StraitHands.splashStarted = true;

        // Below M there are no runtime permissions, so the stored flag skips the permission block
        // and the onboarding screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            prefs.edit().putBoolean("neverPermissions", true).apply();

        StraitHands.language = prefs.getString("xalreaElder", "DEFAULT");

        // The open counter is incremented and stored on every creation, so a stored 4 becomes 5.
        int opens = prefs.getInt("timesApp", 0);
        opens += 1;

        prefs.edit().putInt("timesApp", opens).apply();

        permTimes = prefs.getInt("timesPerm", 0);

        neverPermissions = prefs.getBoolean("neverPermissions", false);

        // Resource strings are parsed as integer defaults; they are used only when the key was
        // never stored by an earlier config response.
        findState = prefs.getInt("find", Integer.parseInt(getString(R.string.dfyemrExchan)));
        stateValue = prefs.getInt("state", Integer.parseInt(getString(R.string.hvineyarJosep)));

        fontSize = prefs.getInt("fontSize", Integer.parseInt(context.getString(R.string.dnestsObededo)));
        splashMode = prefs.getInt("splash", Integer.parseInt(getString(R.string.ijrxhkFqkwu)));

        // Stores the "Action" extra as ExtraData; a missing extra stores null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String action = extras.getString("Action");
            prefs.edit().putString("ExtraData", action).apply();
        }

        if (analytics != null)
            analytics.logScreenView(this, "Splash");

        // The first autostart intent that resolves to an activity marks the device, and the loop
        // stops there.
        for (Intent intent : appHelper.autostartIntents) {
            if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                isChinese = true;
                prefs.edit().putBoolean("is_chinese", true).apply();
                break;
            }
        }

        if (appHelper.isXiaomi()) {
            isXiaomi = true;
            prefs.edit().putBoolean("is_xiaomi", true).apply();
        }

        appHelper.init(StraitHands.getInstance());
        // Config fetch, messaging init and storage cleanup happen only with a network; offline,
        // the values stored earlier are used unchanged.
        if (appHelper.isNetworkAvailable(this)) {
            if (analytics != null) {
                analytics.initFacebook(getApplicationContext());
                analytics.initFirebase(getApplicationContext());
            }

            appHelper.initServices(getApplicationContext());

            String url = getResources().getString(R.string.bapplesGrieved) + getPackageName() + ".json";

            // Method 1 is a Volley POST; the response is handled later on the main thread, after
            // onCreate has already read the stored find/state values.
            Request<String> strReq = new com.android.volley.toolbox.StringRequest(1, url,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            try {
                                // Re-read the ISO-8859-1 response body as UTF-8
                                String decoded = URLDecoder.decode(URLEncoder.encode(response, "iso8859-1"), "UTF-8");
                                applyRemoteConfig(decoded);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                if (analytics != null)
                                    analytics.logEvent(context, "Message", "Error", String.valueOf(e));
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (analytics != null)
                        analytics.logEvent(context, "Json", "Read", "Error: " + error);
                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> postParam = new HashMap<>();

                    postParam.put("request", appHelper.encodeRequest(appHelper.getRequestData(context)));

                    return postParam;
                }
            };

            // 12.5 s timeout with zero retries and no backoff gives a single attempt; a failure
            // only logs in onErrorResponse.
            int socketTimeout = 12500;
            com.android.volley.DefaultRetryPolicy policy = new com.android.volley.DefaultRetryPolicy(socketTimeout, 0, 0.0F);

            strReq.setRetryPolicy(policy);
            // The class tag lets onDestroy cancel this request with cancelAll.
            strReq.setTag(SplashActivity.class);

            requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(getApplicationContext());
            requestQueue.add(strReq);

            FcmMessagingService.getInstance().init(getApplicationContext());

            StorageTask storageCleaner = new StorageTask(SplashActivity.this);
            storageCleaner.execute();
        }

        // updateLaunched is still false here because the update check only starts after the config
        // response, so the first check is scheduled 5000 ms out.
        if (!updateLaunched) {
            checkAfterDelay(5000);
        }

        // The block is entered when permissions are not disabled and either remote value is 1 or
        // the autostart/Xiaomi permission is missing; otherwise every flag stays false. For
        // example, find 0, state 1 enters, sets permState true, and permOverlay is true if no
        // overlay is needed or it is already granted.
        if (!neverPermissions && (findState == 1 || stateValue == 1 || (!appHelper.hasChinesePermission(context) && isChinese) || (!appHelper.hasXiaomiPermission(context) && isXiaomi))) {
            permLocation = true;
            permState = true;
            permOverlay = !appHelper.needsOverlayPermission(context) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(context));

            if (isChinese)
                permChinese = appHelper.hasChinesePermission(context);

            if (isXiaomi)
                permXiaomi = appHelper.hasXiaomiPermission(context);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removing the pending runnable keeps navigation from firing after the activity is gone.
        if (handler != null && splashRunnable != null)
            handler.removeCallbacks(splashRunnable);

        if (requestQueue != null) {
            // Stopping the queue and cancelling by tag drops a config response that has not been
            // delivered yet.
            requestQueue.stop();
            requestQueue.cancelAll(SplashActivity.class);
        }

        appHelper.release(false, this);

        if (updateManager != null)
            updateManager.unregisterListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The runnable is removed while paused; after an update flow, onResume re-posts it.
        if (handler != null && splashRunnable != null)
            handler.removeCallbacks(splashRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();

        // For example, fontSize 15 builds "1.15f", which Float.parseFloat reads as 1.15 because it
        // accepts the trailing f.
        String size = "1." + fontSize + "f";
        appHelper.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(size));

        SharedPreferences.Editor editor = prefs.edit();
        // The language preference read in onCreate is rewritten on each resume from the helper's
        // current state.
        editor.putString("xalreaElder", appHelper.stateToString(appHelper.getState()));
        editor.apply();

        // lifecycleState is 1 only after onStop. Without an update, the helper handles the return;
        // after an update, the runnable runs at once instead of waiting out the delay.
        if (StraitHands.lifecycleState == 1) {
            if (!updateLaunched)
                appHelper.handleReturn(this, "Splash");
            else if (splashRunnable != null)
                handler.post(splashRunnable);
        }

        if (appHelper.shouldFinish(this))
            finish();
    }

    @Override
    public void onStart() {
        super.onStart();

        // startConnection reports back asynchronously through onInstallReferrerSetupFinished. The
        // finally block logs on every attempt, and an exception from startConnection still
        // propagates.
        if (appHelper.shouldCheckReferrer(getApplicationContext())) {
            // Connect
            referrerClient = InstallReferrerClient.newBuilder(getApplicationContext()).build();
            try {
                referrerClient.startConnection(this);

                referrerConnected = true;
            } finally {
                if (analytics != null)
                    analytics.logEvent(context, "Referer", "Error", "No");
            }
        }

        if (appHelper.shouldFinish(this))
            finish();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Tells onResume that the next resume is a return to an existing activity.
        StraitHands.lifecycleState = 1;
        if (updateManager != null)
            updateManager.unregisterListener(this);
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // The referrer is read only on OK; the OK, not-supported and unavailable cases each end
        // the connection.
        if (referrerClient.isReady() && referrerConnected) {
            if (referrerClient != null)
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.
                        try {
                            ReferrerDetails response = referrerClient.getInstallReferrer();

                            if (response != null) {
                                final String referrer = response.getInstallReferrer();
                                if (prefs != null) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    // The raw referrer string is saved under installRef exactly as
                                    // returned.
                                    editor.putString("installRef", referrer);
                                    editor.apply();
                                }
                            }
                        } catch (RemoteException e) {
                            if (analytics != null)
                                analytics.logEvent(context, "Install referer", "Error", String.valueOf(e));
                            e.printStackTrace();
                        }

                        referrerClient.endConnection();

                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app.

                        referrerClient.endConnection();

                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection couldn't be established.

                        referrerClient.endConnection();

                        break;
                }
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }

    @Override
    public void onStateUpdate(InstallState installState) {
    }

    /**
     * Remote config
     */
    public void applyRemoteConfig(String response) {
        // Every value starts null, so any key that is not reached stays unwritten and the stored
        // preference keeps its old value.
        String run = null;
        String splash = null;
        String natives = null;
        String inters = null;
        String exits = null;
        String nat = null;
        String store = null;
        String video = null;
        String shortcut = null;
        String toolbar = null;

        String toolPrompt = null;
        String callPrompt = null;
        String firstInter = null;
        String otherInter = null;

        String find = null;
        String state = null;

        SharedPreferences.Editor editor = prefs.edit();

        try {
            JSONObject jsonObject = new JSONObject(response);
            // An empty object leaves every value null, so nothing is written, but the update check
            // below still runs.
            if (jsonObject.length() != 0) {
                // Reading stops at the first missing key; later values stay null

                // Paid
                run = String.valueOf(jsonObject.get("run"));

                // Natives
                natives = String.valueOf(jsonObject.get("natives"));

                inters = String.valueOf(jsonObject.get("inters"));

                // Exit
                exits = String.valueOf(jsonObject.get("exits"));

                // Find
                find = String.valueOf(jsonObject.get("find"));

                // Toolbar
                toolbar = String.valueOf(jsonObject.get("toolbar"));

                // Nat
                nat = String.valueOf(jsonObject.get("nat"));

                // State
                state = String.valueOf(jsonObject.get("state"));

                // Store
                store = String.valueOf(jsonObject.get("store"));

                // Video
                video = String.valueOf(jsonObject.get("video"));

                // Shortcut
                shortcut = String.valueOf(jsonObject.get("shortcut"));

                toolPrompt = String.valueOf(jsonObject.get("tool_prompt"));

                callPrompt = String.valueOf(jsonObject.get("call_prompt"));

                firstInter = String.valueOf(jsonObject.get("first_inter"));

                otherInter = String.valueOf(jsonObject.get("other_inter"));

                // Splash
                splash = String.valueOf(jsonObject.get("splash"));
            }
        } catch (JSONException e) {
            if (analytics != null)
                analytics.logEvent(context, "Parse json", "Error", String.valueOf(e));
            e.printStackTrace();
        }

        // Paid
        if (run != null) {
            // Only "0" and "1" change isPurchased; any other value leaves it as stored.
            switch (run) {
                case "0":
                    editor.putBoolean("isPurchased", false).apply();
                    break;
                case "1":
                    editor.putBoolean("isPurchased", true).apply();
                    break;
            }
        }

        // Values must be integer strings; anything else, including a JSON null read as "null",
        // makes parseInt throw NumberFormatException, which this method does not catch.
        if (splash != null)
            splashMode = Integer.parseInt(splash);

        if (natives != null)
            editor.putInt("natives", Integer.parseInt(natives)).apply();
        if (inters != null)
            editor.putInt("inters", Integer.parseInt(inters)).apply();
        if (exits != null)
            editor.putInt("exits", Integer.parseInt(exits)).apply();
        if (nat != null)
            editor.putInt("nat", Integer.parseInt(nat)).apply();
        if (store != null)
            editor.putInt("store", Integer.parseInt(store)).apply();
        if (video != null)
            editor.putInt("video", Integer.parseInt(video)).apply();
        if (shortcut != null)
            editor.putInt("shortcut", Integer.parseInt(shortcut)).apply();
        if (toolbar != null)
            editor.putInt("toolbar", Integer.parseInt(toolbar)).apply();

        if (toolPrompt != null)
            editor.putInt("tool_prompt", Integer.parseInt(toolPrompt)).apply();
        if (callPrompt != null)
            editor.putInt("call_prompt", Integer.parseInt(callPrompt)).apply();
        if (firstInter != null)
            editor.putInt("first_inter", Integer.parseInt(firstInter)).apply();
        if (otherInter != null)
            editor.putInt("other_inter", Integer.parseInt(otherInter)).apply();

        if (splash != null)
            editor.putInt("splash", Integer.parseInt(splash)).apply();

        // find and state are stored and also copied into the fields, so the pending runnable
        // decides with the new values, while the permission flags from onCreate are not
        // recomputed.
        if (find != null) {
            editor.putInt("find", Integer.parseInt(find)).apply();
            findState = Integer.parseInt(find);
        }

        if (state != null) {
            editor.putInt("state", Integer.parseInt(state)).apply();
            stateValue = Integer.parseInt(state);
        }

        // The update check runs only after a config response has been processed; its success
        // listener passes the info to startUpdateFlow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.updateManager = com.google.android.play.core.appupdate.AppUpdateManagerFactory.create(getApplicationContext());
            updateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> startUpdateFlow(appUpdateInfo));
        }
    }

    private void startUpdateFlow(com.google.android.play.core.appupdate.AppUpdateInfo appUpdateInfo) {
        // Only an available update that allows the immediate type is started; any other case
        // leaves updateLaunched false.
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            // Request the update.
            try {
                // The immediate flow takes over the screen; updateLaunched is set only if starting
                // it does not throw.
                updateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, SplashActivity.this, 650517480);
                updateLaunched = true;
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            updateLaunched = false;
        }
    }

    private void checkAfterDelay(int mls) {
        // Each call builds a new runnable and replaces splashRunnable. Until the preference flag
        // or StraitHands.ready is set, the runnable reschedules itself every 3000 ms.
        splashRunnable = new Runnable() {
            @Override
            public void run() {
                // Because && binds tighter than ||, the first clause is all three permissions
                // granted on an ordinary device. For example, find 1, state 0 and permLocation
                // true picks screen 1. Find 1, state 1 with overlay missing, on a device that is
                // neither autostart nor Xiaomi, picks screen 2 and raises permTimes to 1.
                if (prefs.getBoolean("umilcahBurden", false) || StraitHands.ready)
                    if (permLocation && permState && permOverlay && !isChinese && !isXiaomi ||
                                    neverPermissions ||
                                    permTimes >= 2 ||
                                    (findState == 0 && stateValue == 0) ||
                                    (findState == 0 && stateValue == 1 && permState && permOverlay) ||
                                    (findState == 1 && stateValue == 0 && permLocation) ||
                                    (permLocation && permState && permOverlay && (permChinese || !isChinese) && (permXiaomi || !isXiaomi))) {
                        showScreen(1);
                    } else {
                        showScreen(2);

                        // Persisting the count means that after two onboarding openings, later
                        // launches skip it.
                        permTimes++;
                        prefs.edit().putInt("timesPerm", permTimes).apply();
                    }
                else checkAfterDelay(3000);
            }
        };

        handler.postDelayed(splashRunnable, mls);
    }

    /**
     * The default Handler constructor binds to the looper of the thread that creates the activity,
     * so posted runnables run on that thread.
     */
    private static class WeakHandler extends Handler {

        @SuppressWarnings("unused")
        public WeakHandler(SplashActivity activity) {
            new WeakReference<>(activity);
        }
    }

    /**
     * Both targets receive the same permission extras and Ref "Splash". Any screen value other
     * than 1 or 2 builds no intent and does nothing.
     */
    private void openNextScreen(int screen) {
        Intent intent = null;
        if (screen == 1) {
            intent = new Intent(SplashActivity.this, DiscoveManner.class);
            intent.putExtra("Perm_Location", permLocation);
            intent.putExtra("Perm_State", permState);
            intent.putExtra("Perm_Overlay", permOverlay);
            intent.putExtra("Perm_Chinese", permChinese);
            intent.putExtra("Is_Chinese", isChinese);
            intent.putExtra("Perm_Xiaomi", permXiaomi);
            intent.putExtra("Is_Xiaomi", isXiaomi);
            intent.putExtra("Ref", "Splash");
        } else if (screen == 2) {
            intent = new Intent(SplashActivity.this, OnboardingActivity.class);
            intent.putExtra("Perm_Location", permLocation);
            intent.putExtra("Perm_State", permState);
            intent.putExtra("Perm_Overlay", permOverlay);
            intent.putExtra("Perm_Chinese", permChinese);
            intent.putExtra("Is_Chinese", isChinese);
            intent.putExtra("Perm_Xiaomi", permXiaomi);
            intent.putExtra("Is_Xiaomi", isXiaomi);
            intent.putExtra("Ref", "Splash");
        }

        if (intent != null) {
            startActivity(intent);
            // Finishing removes the splash from the back stack, so Back does not return to it.
            finish();
        }
    }

    private void showScreen(final int screen) {
        Application application = getApplication();
        // The application's splash is used only when the mode is 1, StraitHands.splashReady is set
        // and the application is a StraitHands. Its callback then opens the next screen; in every
        // other case the next screen opens immediately.
        if (splashMode == 1 && StraitHands.splashReady) {
            if (application instanceof StraitHands) {
                ((StraitHands) application).showSplash(SplashActivity.this, new StraitHands.SplashCallback() {
                    @Override
                    public void onFinished() {
                        openNextScreen(screen);
                    }
                });
            } else openNextScreen(screen);
        } else openNextScreen(screen);
    }
}
