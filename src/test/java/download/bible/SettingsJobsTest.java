/*
 * Robolectric tests that drive the settings screen, the onboarding slides, the toolbar
 * notification and the settings shortcut through their own UI. They then check the results in
 * shared preferences, scheduled alarms, started activities and services, and permission requests.
 * Most tests boot the app with Host.bootInstalled, write int app prefs, build the screen with
 * setup(), and click preferences looked up by key in the SettingsFragment. The helpers wrap
 * Robolectric shadows: idle drains the main looper, nextActivity consumes one started intent, and
 * deny answers the latest permission request. The backend field and the global night mode are the
 * only state these tests carry past a single test, and reset clears both.
 */
package download.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;
import androidx.viewpager.widget.ViewPager;

import app.settings.PermissionSlideFragment;
import app.settings.SettingsFragment;
import backend.BackendServer;
import download.bible.activity.NotesActivity;
import download.bible.audqtwzsed.BrotheWrath;
import download.bible.activity.FavoritesActivity;
import download.bible.activities.HighlightedVersesActivity;
import download.bible.host.Host;
import download.bible.pabjxpity.AppHelper;
import download.bible.pabjxpity.SettingsActivity;
import download.bible.pabjxpity.SettingsShortcutActivity;
import download.bible.pabjxpity.ToolbarActionService;
import download.bible.pabjxpity.ToolbarService;
import download.bible.start.SplashActivity;
import download.bible.ui.OnboardingActivity;
import download.bible.ui.SubscriptionActivity;
import download.bible.ui.WebContentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Set only by the toolbar tests that run the splash flow; every other test leaves it null.
     */
    private BackendServer backend;

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void reset() {
        // The default night mode is static and outlives the test that changed it: the switch test
        // sets MODE_NIGHT_YES and the shortcut test sets MODE_NIGHT_NO, so it is put back to
        // follow-system for the next test.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // Stops the server only when a test started one.
        if (backend != null) {
            backend.stop();
        }
    }

    /** The settings screen as the home menu's "settings" item opens it, after the given app prefs. */
    private static SettingsActivity openSettings(Object... appPrefs) {
        // The prefs written here are the ones AppHelper returns, which are also where the screen
        // keeps values like fontSize, modType and chinesePermission.
        Application app = Host.bootInstalled();
        SharedPreferences.Editor editor = AppHelper.INSTANCE.getPrefs(app).edit();
        // Reads the arguments as key/value pairs. For example, openSettings("find", 1, "state", 1)
        // writes two ints, and a trailing key without a value is skipped because i + 1 must stay
        // below the length. Any value that is not an Integer throws ClassCastException.
        for (int i = 0; i + 1 < appPrefs.length; i += 2) {
            editor.putInt((String) appPrefs[i], (Integer) appPrefs[i + 1]);
        }
        // Applied before the activity is built, so the screen already reads these values during
        // create; apply updates the in-memory prefs at once.
        editor.apply();
        // setup() takes the screen through create, start and resume, so its fragment and
        // preferences exist when this returns.
        return Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
    }

    private static SettingsFragment fragment(SettingsActivity settings) {
        // The cast assumes the screen hosts its SettingsFragment in the content container; if some
        // other fragment were there, this would throw.
        return (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * T is inferred from the caller's assignment, so a wrong preference type fails with
     * ClassCastException at that assignment; a key that is not found gives null.
     */
    private static <T extends Preference> T pref(SettingsActivity settings, String key) {
        return fragment(settings).findPreference(key);
    }

    private static SharedPreferences defaults() {
        // The default shared preferences, which hold row values such as verFreq, verTime and
        // pref_audio_voices.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, such as a ViewPager page change that creates
        // the next slide's fragment.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextActivity() {
        // Removes and returns the oldest recorded start intent, or null when there is none. Tests
        // therefore call it without using the result just to drop an intent left over from an
        // earlier step.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
    }

    /** The permission request the screen made last is answered "denied", as the system's dialog answers it. */
    private static ShadowActivity.PermissionsRequest deny(Activity activity) {
        // Needs a permission request to have been made already; otherwise request is null and the
        // next line throws.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Builds the result the platform permission dialog delivers, with one DENIED entry, which
        // matches the single-permission requests made in these tests.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED});
        // Sends the result through the activity's internal permission-result path, so the screen's
        // permission callback runs just as it would after a real denial.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        return request;
    }

    @Test
    public void dailyFrequencyReschedulesAndTheTimeRowSchedulesThePickedTime() {
        SettingsActivity settings = openSettings();
        ListPreference daily = pref(settings, "pref_daily_verses");
        daily.setValue("1");
        assertEquals("week", defaults().getString("verFreq", null));
        // 7 * INTERVAL_DAY is one week as the repeat interval of the next alarm.
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarms().peekNextScheduledAlarm().getIntervalMs());
        daily.setValue("2");
        assertEquals("never", defaults().getString("verFreq", null));
        assertFalse(AppHelper.INSTANCE.isAlarmScheduled(settings));
        // Puts the row back to its first value before the time row is tested.
        daily.setValue("0");

        pref(settings, "btnDateFilter").performClick();
        // On the default SDK the time row shows the platform TimePickerDialog in 24-hour mode; the
        // next test covers the spinner dialog used on older SDKs.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(picker).getIs24HourView());
        // Shows that minutes are stored without zero padding: picking 14:05 is saved as "14:5".
        picker.updateTime(14, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("14:5", defaults().getString("verTime", null));
        assertEquals("day", defaults().getString("verFreq", null));
        assertEquals(AlarmManager.INTERVAL_DAY, alarms().peekNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void spinnerTimeDialogOfOldDevicesKeepsNoonAndMidnight() {
        SettingsActivity settings = openSettings();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is faked through reflection for this test only; the finally block restores it so
        // later tests in the same JVM see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            // Each row holds the hour, the AM/PM choice and the expected stored time. 12 PM stays
            // 12, 12 AM becomes 0, and 02 PM becomes 14. With this dialog the minute keeps its
            // padding, as in "12:05".
            String[][] picks = {{"12", "PM", "12:05"}, {"12", "AM", "0:05"}, {"02", "PM", "14:05"}};
            for (String[] pick : picks) {
                pref(settings, "btnDateFilter").performClick();
                Dialog dialog = ShadowDialog.getLatestDialog();
                select(dialog.findViewById(R.id.spinner_hour), pick[0]);
                select(dialog.findViewById(R.id.spinner_minute), "05");
                select(dialog.findViewById(R.id.spinner_ampm), pick[1]);
                dialog.findViewById(R.id.button_ok).performClick();
                assertEquals(pick[2], defaults().getString("verTime", null));
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * Selects the item whose equals matches value. If nothing matches, the selection is left as it
     * was; if several items match, the last one wins.
     */
    private static void select(Spinner spinner, String value) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).equals(value)) {
                spinner.setSelection(i);
            }
        }
    }

    @Test
    public void textSizeRowOpensTheFontSizePopupThatOnlySaves() {
        SettingsActivity settings = openSettings();
        pref(settings, "pref_text_size").performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        ((SeekBar) popup.findViewById(R.id.rexcellAssura)).setProgress(4);
        popup.findViewById(R.id.ok).performClick();
        assertEquals(4, AppHelper.INSTANCE.getPrefs(settings).getInt("fontSize", 0));
        assertNull(nextActivity());
    }

    @Test
    public void switchesApplyNightModeToolbarAndCaller() {
        SettingsActivity settings = openSettings("state", 1);
        Application app = RuntimeEnvironment.getApplication();
        pref(settings, "pref_night_mode").performClick();
        // The night switch writes modType 2 and sets the global mode to MODE_NIGHT_YES; compare
        // the shortcut test, where modType 1 yields MODE_NIGHT_NO.
        assertEquals(2, AppHelper.INSTANCE.getPrefs(app).getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // The first toolbar click starts ToolbarService and the second stops it; each getNext call
        // also consumes what it returns.
        pref(settings, "pref_toolbar").performClick();
        assertEquals(ToolbarService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        pref(settings, "pref_toolbar").performClick();
        assertEquals(ToolbarService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // The first caller click hides both permission rows and the second shows them again.
        pref(settings, "pref_caller").performClick();
        assertFalse(pref(settings, "pref_perm_state").isVisible());
        assertFalse(pref(settings, "pref_perm_overlay").isVisible());
        pref(settings, "pref_caller").performClick();
        assertTrue(pref(settings, "pref_perm_state").isVisible());
        assertTrue(pref(settings, "pref_perm_overlay").isVisible());
    }

    @Test
    public void speechLanguageAndVoiceListsComeFromTheEngine() {
        // Languages and voices are registered before the screen is built, so the engine it creates
        // during create already reports them.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-sfg#male_1-local", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Collections.singleton("f1")));
        ShadowTextToSpeech.addVoice(new Voice("de-de-x-abc-local", Locale.GERMANY, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Collections.singleton("f1")));
        Host.bootInstalled();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        // Fires the engine's init callback by hand with SUCCESS; the lists are only checked after
        // that.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        ListPreference language = pref(settings, "pref_audio_lang");
        assertTrue(language.isEnabled());
        assertTrue(language.getEntryValues().length > 0);
        // The one available locale, en_US, becomes the selected language.
        assertEquals("en_US", language.getValue());
        ListPreference voices = pref(settings, "pref_audio_voices");
        // Only the en-US voice is listed for en_US; the German voice is left out.
        assertEquals(1, voices.getEntries().length);
        // The label is built from the locale and the voice name: "en-us-x-sfg#male_1-local" is
        // shown as "en_US (male 1 on device)".
        assertEquals("en_US (male 1 on device)", voices.getEntries()[0].toString());
        voices.setValue(voices.getEntryValues()[0].toString());
        String stored = defaults().getString("pref_audio_voices", "");
        // The stored value joins the voice name, locale, quality 400 (QUALITY_HIGH), latency 300
        // (LATENCY_NORMAL), the network flag false and the features [f1], separated by ';'.
        assertEquals("en-us-x-sfg#male_1-local;en_US;400;300;false;[f1]", stored);

        // A permission dialog pauses the screen; back on it, a new language still lists its voices.
        controller.pause().resume();
        // The engine has to stay live through pause and resume, since the language change below
        // relists voices from it.
        assertFalse(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        language.setValue("de_DE");
        // Switching to de_DE relists only the German voice.
        assertEquals(1, voices.getEntryValues().length);
        assertTrue(voices.getEntryValues()[0].toString().startsWith("de-de-x-abc-local;"));
    }

    @Test
    public void permissionSwitchesRequestAndResetWhenRefused() {
        // Registers an activity for the component of the first autostart intent, so the package
        // manager can resolve that intent when the autostart row launches it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(
                AppHelper.INSTANCE.autostartIntents[0].getComponent());
        // With find and state set to 1, the location and phone-state permission rows are present.
        SettingsActivity settings = openSettings("find", 1, "state", 1);
        TwoStatePreference location = pref(settings, "pref_perm_location");
        location.performClick();
        // After the coarse-location request is denied, the switch goes back to unchecked and a
        // toast shows permission_denied_message.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, deny(settings).requestedPermissions[0]);
        assertFalse(location.isChecked());
        assertEquals(settings.getString(R.string.permission_denied_message), ShadowToast.getTextOfLatestToast());

        // Two clicks leave the caller switch where it began, with its permission rows visible, as
        // the switch test shows.
        pref(settings, "pref_caller").performClick();
        pref(settings, "pref_caller").performClick();
        TwoStatePreference state = pref(settings, "pref_perm_state");
        state.performClick();
        assertEquals(Manifest.permission.READ_PHONE_STATE, deny(settings).requestedPermissions[0]);
        assertFalse(state.isChecked());

        TwoStatePreference overlay = pref(settings, "pref_perm_overlay");
        overlay.performClick();
        // The overlay row opens the system overlay settings for a result; a canceled result leaves
        // the switch unchecked.
        Intent asked = shadowOf(settings).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        shadowOf(settings).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertFalse(overlay.isChecked());

        // Drops an intent still queued from an earlier step, so the next call returns the
        // autostart launch.
        nextActivity();
        pref(settings, "pref_perm_autostart").performClick();
        assertEquals(AppHelper.INSTANCE.autostartIntents[0].getComponent(), nextActivity().getComponent());
        // Opening the autostart screen writes chinesePermission 1 to the app prefs.
        assertEquals(1, AppHelper.INSTANCE.getPrefs(settings).getInt("chinesePermission", 0));
    }

    @Test
    public void permissionCategoryShowsOnlyWhenAPermissionApplies() {
        // Each assertion opens a separate screen: with no app prefs the permissions category is
        // hidden, and with find set to 1 it is shown.
        assertFalse(pref(openSettings(), "pref_permissions").isVisible());
        assertTrue(pref(openSettings("find", 1), "pref_permissions").isVisible());
    }

    @Test
    public void subscribeRowAndMenuOpenTheirScreens() {
        // The store pref is set to 1, which makes the store menu item visible.
        SettingsActivity settings = openSettings("store", 1);
        pref(settings, "pref_subscribe").performClick();
        assertEquals(SubscriptionActivity.class.getName(), nextActivity().getComponent().getClassName());

        Menu menu = new RoboMenu(settings);
        // Fills a RoboMenu through onCreatePanelMenu, the same path the framework uses to build
        // the options menu.
        settings.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertFalse(menu.findItem(R.id.menu_settings).isVisible());
        assertTrue(menu.findItem(R.id.menu_store).isVisible());
        assertFalse(menu.findItem(R.id.menu_video).isVisible());
        // Each entry pairs a menu item id with the screen it should open.
        Object[][] targets = {{R.id.menu_home, DiscoveManner.class}, {R.id.menu_notes, NotesActivity.class},
                {R.id.menu_fav, FavoritesActivity.class}, {R.id.menu_high, HighlightedVersesActivity.class},
                {R.id.menu_store, WebContentActivity.class}};
        for (Object[] target : targets) {
            // Every selection is followed by nextActivity, which consumes its intent so the queue
            // stays in step with the table.
            settings.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem((Integer) target[0]));
            assertEquals(((Class<?>) target[1]).getName(), nextActivity().getComponent().getClassName());
        }
        // The ads item opens the same subscription screen as the subscribe row.
        settings.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_ads));
        assertEquals(SubscriptionActivity.class.getName(), nextActivity().getComponent().getClassName());
        settings.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_feedback));
        // The started intent carries the ACTION_SEND intent in EXTRA_INTENT, as a chooser does;
        // the first recipient is the fcubitSold string.
        Intent send = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(settings.getString(R.string.fcubitSold), send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /**
     * slide is the fragment's "slider-position" argument, not the pager index: the last page, at
     * index 4, is found as slide 6. Only attached fragments are searched, so the pager must
     * already be on or next to that page, or an AssertionError is thrown.
     */
    private static View slideButton(OnboardingActivity intro, int slide) {
        for (Fragment fragment : intro.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PermissionSlideFragment && fragment.getArguments().getInt("slider-position") == slide) {
                return fragment.getView().findViewById(R.id.htherebyMbku);
            }
        }
        throw new AssertionError("no slide " + slide);
    }

    @Test
    public void onboardingSlidesAskNextAndFinishHome() {
        Application app = Host.bootInstalled();
        AppHelper.INSTANCE.getPrefs(app).edit().putInt("find", 1).putInt("state", 1).apply();
        // Imitates the splash's launch with all three permissions reported as missing; the
        // resulting pager has five pages.
        Intent fromSplash = new Intent(app, OnboardingActivity.class).putExtra("Perm_Location", false)
                .putExtra("Perm_State", false).putExtra("Perm_Overlay", false).putExtra("Ref", "Splash");
        OnboardingActivity intro = Robolectric.buildActivity(OnboardingActivity.class, fromSplash).setup().get();
        ViewPager pager = intro.findViewById(R.id.kexbcNachor);
        Button next = intro.findViewById(R.id.button);
        assertEquals(5, pager.getAdapter().getCount());

        // Each click on next moves one page, and idle lets the pager settle and create the slide's
        // fragment before its button is looked up.
        next.performClick();
        idle();
        slideButton(intro, 1).performClick();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, deny(intro).requestedPermissions[0]);
        // Denying location on the onboarding slide shows the xoqeuhLeaven toast rather than the
        // settings screen's message.
        assertEquals(intro.getString(R.string.xoqeuhLeaven), ShadowToast.getTextOfLatestToast());
        next.performClick();
        idle();
        slideButton(intro, 2).performClick();
        assertEquals(Manifest.permission.READ_PHONE_STATE, deny(intro).requestedPermissions[0]);
        next.performClick();
        idle();
        slideButton(intro, 3).performClick();
        // The overlay slide launches the overlay settings screen for a result.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(intro).getNextStartedActivityForResult().intent.getAction());
        next.performClick();
        idle();
        // After four clicks on next the pager is on index 4, and the next button's text becomes
        // the gsaidEntere string.
        assertEquals(4, pager.getCurrentItem());
        assertEquals(intro.getString(R.string.gsaidEntere), next.getText().toString());

        // The button on the last slide opens a dialog, and its positive button stores
        // neverPermissions as true.
        slideButton(intro, 6).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(AppHelper.INSTANCE.getPrefs(app).getBoolean("neverPermissions", false));

        // Drops the queued overlay intent so that the next one read is the home launch.
        nextActivity();
        next.performClick();
        // The last click on next opens DiscoveManner with Ref "IntroActivity" and finishes
        // onboarding.
        Intent home = nextActivity();
        assertEquals(DiscoveManner.class.getName(), home.getComponent().getClassName());
        assertEquals("IntroActivity", home.getStringExtra("Ref"));
        assertTrue(intro.isFinishing());
    }

    /** Runs the toolbar action service on the intent the notification sends; returns the screen it opens. */
    private static Intent runAction(Intent action) {
        // Creates the service with the given intent and delivers one start command.
        Robolectric.buildService(ToolbarActionService.class, action).create().startCommand(0, 1);
        Intent opened = null;
        // Advances Host by 100 per round for at most 50 rounds, stopping at the first started
        // intent; returns null if none arrives.
        for (int i = 0; i < 50 && opened == null; i++) {
            Host.advance(100);
            opened = nextActivity();
        }
        return opened;
    }

    /** Builds each screen the app starts while the clock runs, until the given one opens; returns the last one built. */
    private static Activity followTo(Class<? extends Activity> screen) {
        Activity current = null;
        // Advances Host by 500 per round for at most 30 rounds, building whichever screen was
        // started, until the target class appears.
        for (int i = 0; i < 30 && !screen.isInstance(current); i++) {
            Host.advance(500);
            Activity next = Host.follow();
            // A round that starts nothing keeps the previous screen. The result may still not be
            // the target, so callers check it with instanceof.
            current = next != null ? next : current;
        }
        return current;
    }

    @Test
    public void toolbarNotificationButtonsOpenTheirScreens() throws Exception {
        Application app = Host.bootInstalled();
        // Starting the service puts it in the foreground with notification id 1, and the manifest
        // declares its type as special use.
        ToolbarService service = Robolectric.buildService(ToolbarService.class, new Intent(app, ToolbarService.class)).create().startCommand(0, 1).get();
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
                app.getPackageManager().getServiceInfo(new ComponentName(app, ToolbarService.class), 0).getForegroundServiceType());
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Inflates the notification's RemoteViews into a throwaway FrameLayout so its buttons can
        // be clicked like normal views.
        View buttons = notification.contentView.apply(app, new FrameLayout(app));
        // Each entry pairs a button id with the screen its action should reach; two of the buttons
        // both lead to BrotheWrath.
        Object[][] targets = {{R.id.vaycbVkqm, DiscoveManner.class}, {R.id.puqzwrFeed, FavoritesActivity.class},
                {R.id.zearlyMartyrs, NotesActivity.class}, {R.id.sfourtBehav, BrotheWrath.class},
                {R.id.htestimJoine, BrotheWrath.class}, {R.id.ixqmfuBurns, SettingsActivity.class}};
        Intent splash = null;
        for (Object[] target : targets) {
            buttons.findViewById((Integer) target[0]).performClick();
            // From Android 12 on the button opens the splash with its action; before, the action service.
            splash = nextActivity();
            assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
            // Rebuilds the action-service intent from the splash's Action extra, so both launch
            // routes are checked against the same target screen.
            Intent action = new Intent(app, ToolbarActionService.class).setAction(splash.getStringExtra("Action"));
            assertEquals(((Class<?>) target[1]).getName(), runAction(action).getComponent().getClassName());
        }
        // The splash flow below needs the backend; reset stops it after the test.
        backend = Host.backend();
        // The last splash intent in the loop comes from the final table entry, the settings
        // button, so following it must end on SettingsActivity.
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        assertTrue(followTo(SettingsActivity.class) instanceof SettingsActivity);
    }

    @Test
    public void toolbarActionBeforeTheAppStartedGoesThroughTheSplash() throws Exception {
        // Uses Host.boot rather than bootInstalled, so this run starts from plain boot.
        Application app = Host.boot();
        backend = Host.backend();
        // splashStarted is static and persists across tests, so it is set false here. With the
        // flag false, the Settings action opens the splash carrying Action "Settings".
        StraitHands.splashStarted = false;
        Intent splash = runAction(new Intent(app, ToolbarActionService.class).setAction("Settings"));
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("Settings", splash.getStringExtra("Action"));
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        assertTrue(followTo(SettingsActivity.class) instanceof SettingsActivity);
    }

    @Test
    public void settingsShortcutAppliesTheStoredModeAndOpensSettings() {
        Application app = Host.bootInstalled();
        AppHelper.INSTANCE.getPrefs(app).edit().putInt("modType", 1).apply();
        Intent shortcut = new Intent(app, SettingsShortcutActivity.class).setAction(Intent.ACTION_VIEW);
        Robolectric.buildActivity(SettingsShortcutActivity.class, shortcut).setup();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        Intent opened = nextActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        // The settings screen is launched with FLAG_ACTIVITY_NO_HISTORY set.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        // The screen is built from the intent the shortcut started, and its night switch reads as
        // unchecked for modType 1.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        assertFalse(((TwoStatePreference) pref(settings, "pref_night_mode")).isChecked());
    }
}
