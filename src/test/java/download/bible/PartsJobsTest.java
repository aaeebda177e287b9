/*
 * Exercises several app parts on their own under Robolectric with native graphics. These are the
 * analytics connector's filtering of events, user properties and listeners; the AdMob and Facebook
 * interstitial wrappers' retry and show decisions; and a few views and helpers: a highlighted text
 * view, an outside-touch dialog listener, an elevation-overlay colour helper and preference
 * inflation. Most checks read what was logged under the tag FA through ShadowLog, so start()
 * clears the log before each test. The interstitial tests first call screen(), which resets the
 * static ad counters and the stored inters value so each test starts from zero.
 */
package download.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import download.bible.host.Host;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import app.analytics.connector.AnalyticsConnector;
import app.analytics.connector.AnalyticsConnectorImpl;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Event;
import com.google.firebase.events.Subscriber;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import app.dialog.touch.OutsideTouchListener;
import app.ui.color.ColorContrast;
import download.bible.pabjxpity.AdmobInterstitial;
import download.bible.pabjxpity.Analytics;
import download.bible.pabjxpity.AppHelper;
import download.bible.pabjxpity.FacebookInterstitial;
import download.bible.pabjxpity.HighlightedTextView;
import download.bible.pabjxpity.PlainPreference;
import download.bible.ui.WebContentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * NATIVE graphics mode makes the drawing test render real pixels into its bitmap, so it can sample
 * colours next to each text line.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PartsJobsTest {
    /** The process's Firebase app and event bus, as the component runtime would hand them over. */
    private static final FirebaseApp APP = new FirebaseApp(FirebaseApp.DEFAULT_APP_NAME, true);
    /**
     * BUS is the one bus every connector() call passes. DataCollectionDefaultChange events
     * published on it therefore reach the connector the tests use.
     */
    private static final Subscriber BUS = new Subscriber();

    /**
     * The Robolectric application of the current test, set in start(). The connector, the
     * preferences and the started-activity checks all go through it.
     */
    private Application app;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the log makes measured() return only lines written during this test. Counts
        // such as the two events expected below would otherwise include earlier output.
        ShadowLog.clear();
    }

    /**
     * Returns the message of every log item under the tag FA, in the order logged. This is how the
     * tests see what reached measurement.
     */
    private static List<String> measured() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FA")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /**
     * Always asks for the instance with APP and BUS. The first test shows getInstance returns the
     * same object even for other arguments.
     */
    private AnalyticsConnector connector() {
        return AnalyticsConnectorImpl.getInstance(APP, app, BUS);
    }

    /**
     * Wraps a single string parameter in a Bundle, the form logEvent takes its parameters in.
     */
    private static Bundle params(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    // 1. analytics connector

    @Test
    public void connectorIsOnePerProcessAndLogsOnlyWhatTheRulesAllow() {
        // Of the six events below, exactly two are expected to be logged. Origin am, the name _e,
        // a _dbg parameter and the crash origin logging _cmp are each dropped. fcm opened with
        // topic=daily passes as is, and fcm _cmp gains _cis=fcm_integration.
        AnalyticsConnector connector = connector();
        // getInstance with a different app and a new bus still returns the first instance, which
        // keeps the connector at one per process.
        assertSame(connector, AnalyticsConnectorImpl.getInstance(new FirebaseApp("other", false), app, new Subscriber()));
        connector.logEvent("am", "shared", null);
        connector.logEvent("fcm", "_e", null);
        connector.logEvent("fcm", "opened", params("_dbg", "1"));
        connector.logEvent("crash", "_cmp", params("source", "x"));
        connector.logEvent("fcm", "opened", params("topic", "daily"));
        connector.logEvent("fcm", "_cmp", params("source", "push"));
        List<String> events = measured();
        assertEquals(2, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("event fcm opened") && events.get(0).contains("topic=daily"));
        assertTrue(events.get(1), events.get(1).startsWith("event fcm _cmp") && events.get(1).contains("_cis=fcm_integration"));
    }

    @Test
    public void connectorSetsOnlyUserPropertiesTheOriginMay() {
        AnalyticsConnector connector = connector();
        // Five calls, two expected lines. The app origin, the name first_open_time and _ln from
        // fdl are refused, while _ln from fcm and plan from frc are logged as user property lines
        // in call order.
        connector.setUserProperty("app", "plan", "free");
        connector.setUserProperty("fcm", "first_open_time", 1L);
        connector.setUserProperty("fdl", "_ln", "campaign");
        connector.setUserProperty("fcm", "_ln", "campaign");
        connector.setUserProperty("frc", "plan", "free");
        assertEquals(2, measured().size());
        assertEquals("user property fcm _ln=campaign", measured().get(0));
        assertEquals("user property frc plan=free", measured().get(1));
    }

    @Test
    public void connectorTakesOneListenerForEachOfFiamCrashAndClx() {
        AnalyticsConnector connector = connector();
        AnalyticsConnector.EventListener listener = (id, extras) -> { };
        // fcm and app get null from registerListener. Each of fiam, crash and clx returns a handle
        // on its first registration and null on a second, so one listener is held per origin.
        assertNull(connector.registerListener("fcm", listener));
        assertNull(connector.registerListener("app", listener));
        for (String origin : new String[] {"fiam", "crash", "clx"}) {
            assertNotNull(origin, connector.registerListener(origin, listener));
            assertNull(origin, connector.registerListener(origin, listener));
        }
    }

    @Test
    public void dataCollectionChangeReachesTheMeasurementApi() {
        AnalyticsConnector connector = connector();
        // Publishing false on BUS turns collection off, so the event off is not logged. Publishing
        // true turns it back on, and only on appears, giving one line.
        BUS.publish(new Event<>(DataCollectionDefaultChange.class, new DataCollectionDefaultChange(false)));
        connector.logEvent("fcm", "off", null);
        BUS.publish(new Event<>(DataCollectionDefaultChange.class, new DataCollectionDefaultChange(true)));
        connector.logEvent("fcm", "on", null);
        assertEquals(1, measured().size());
        assertTrue(measured().get(0), measured().get(0).startsWith("event fcm on"));
    }

    // 2. interstitials

    /** A caller's screen, with analytics started as the splash starts it and the ad counters of a new process. */
    private AppCompatActivity screen() {
        // The ad counters are static on StraitHands, so they are reset here. Each test then starts
        // with no retries used and no ad loaded.
        StraitHands.admobRetryCount = 0;
        StraitHands.admobAdLoaded = false;
        StraitHands.facebookRetryCount = 0;
        StraitHands.facebookAdLoaded = false;
        // An inters value of 0 keeps the alternative ad off.
        // alternativeAdIsShownInsteadWhenTheConfigAsksForIt sets 2 to switch it on.
        AppHelper.INSTANCE.getPrefs(app).edit().putInt("inters", 0).apply();
        Analytics.INSTANCE.initFirebase(app);
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** Events the app logged under that name with that label. */
    private static int logged(String name, String label) {
        // A line counts only when it starts with the name plus a space and carries both
        // Action=Interstitial and the label. The name prefix is what tells AdMob lines from
        // Facebook lines.
        int count = 0;
        for (String line : measured()) {
            if (line.startsWith(name + " ") && line.contains("Action=Interstitial") && line.contains("Label=" + label)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void admobNoFillClearsTheAdAndRetriesThreeTimes() {
        AppCompatActivity activity = screen();
        // The stub ad ignores its callback and show calls, so the only thing the test observes is
        // whether loadAd clears it.
        AdmobInterstitial.INSTANCE.ad = new InterstitialAd() {
            @Override
            public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            }

            @Override
            public void show(Activity activity) {
            }
        };
        // The unit gets no fill. Advancing one second lets the first attempt and its three retries
        // run, which gives four failure lines with code 3 and leaves the ad null.
        AdmobInterstitial.INSTANCE.loadAd(activity, "unit");
        Host.advance(1000);
        assertNull(AdmobInterstitial.INSTANCE.ad);
        assertEquals(4, logged("Admob", "Failed: { Code: 3, Message: No fill."));
        // With no ad and inters at 0, showAd returns false and starts no activity.
        assertFalse(AdmobInterstitial.INSTANCE.showAd(activity, activity));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void facebookNoFillRetriesTwiceAndShowsNothing() {
        AppCompatActivity activity = screen();
        // Facebook gives up after two retries, so one second yields three No Fill lines and
        // facebookAdLoaded stays false.
        FacebookInterstitial.INSTANCE.loadAd(activity);
        Host.advance(1000);
        assertEquals(3, logged("Facebook_Ads", "Error: No Fill"));
        assertFalse(StraitHands.facebookAdLoaded);
        assertFalse(FacebookInterstitial.INSTANCE.showAd(activity));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void alternativeAdIsShownInsteadWhenTheConfigAsksForIt() {
        AppCompatActivity activity = screen();
        // With inters set to 2, both wrappers return true without any loaded ad and start
        // WebContentActivity carrying whoUrl a. The loop pops those two started intents in order.
        AppHelper.INSTANCE.getPrefs(app).edit().putInt("inters", 2).apply();
        assertTrue(AdmobInterstitial.INSTANCE.showAd(activity, activity));
        assertTrue(FacebookInterstitial.INSTANCE.showAd(activity));
        for (int i = 0; i < 2; i++) {
            Intent shown = shadowOf(app).getNextStartedActivity();
            assertEquals(WebContentActivity.class.getName(), shown.getComponent().getClassName());
            assertEquals("a", shown.getStringExtra("whoUrl"));
        }
        // Once the config no longer asks for it, an AdMob interstitial that never loaded shows nothing.
        AppHelper.INSTANCE.getPrefs(app).edit().putInt("inters", 0).apply();
        assertFalse(AdmobInterstitial.INSTANCE.showAd(activity, activity));
    }

    // 3. views and helpers

    @Test
    public void highlightedTextViewDrawsADarkBandBehindEachLine() throws Exception {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // createView with a built attribute set inflates the view as a layout would. Its text
        // holds one line break, so the layout has two lines.
        HighlightedTextView view = (HighlightedTextView) LayoutInflater.from(activity).createView(activity,
                HighlightedTextView.class.getName(), null, Robolectric.buildAttributeSet()
                        .addAttribute(android.R.attr.text, "In the beginning\nwas the Word").build());
        // An exact width of 400 and an unspecified height let the text lay out at its natural
        // height, which the bitmap then matches.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 400, view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(400, view.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        view.draw(new Canvas(bitmap));
        android.text.Layout layout = view.getLayout();
        assertEquals(2, layout.getLineCount());
        for (int line = 0; line < 2; line++) {
            // For each line, the pixel 5 px past the line's end at its vertical middle must be
            // rgb(55,55,55), and the pixel 15 px past must still be white. The band therefore
            // reaches at least 5 and under 15 pixels beyond the text.
            int y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2;
            assertEquals(Color.rgb(55, 55, 55), bitmap.getPixel((int) layout.getLineRight(line) + 5, y));
            assertEquals(Color.WHITE, bitmap.getPixel((int) layout.getLineRight(line) + 15, y));
        }
    }

    @Test
    public void outsideTouchClosesACancelOnTouchOutsideDialogAndAnInsideTouchDoesNot() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Dialog dialog = new Dialog(activity, R.style.popupRationaleStyle);
        dialog.setContentView(new TextView(activity));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Idling the main looper lets the dialog finish showing and lay out before its decor
        // padding and content position are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View decor = dialog.getWindow().getDecorView();
        View content = decor.findViewById(android.R.id.content);
        // The decor's padding becomes the inset the listener measures against; the popup style is
        // expected to give 16 on the left.
        Rect inset = new Rect(decor.getPaddingLeft(), decor.getPaddingTop(), decor.getPaddingRight(), decor.getPaddingBottom());
        assertEquals(16, inset.left);
        decor.setOnTouchListener(new OutsideTouchListener(dialog, inset));
        long now = SystemClock.uptimeMillis();
        // A touch one pixel inside the content's top-left corner, offset by the inset, keeps the
        // dialog open. The same touch one pixel further left, outside the content, cancels it.
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, inset.left + content.getLeft() + 1, inset.top + content.getTop() + 1, 0));
        assertTrue(dialog.isShowing());
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, inset.left + content.getLeft() - 1, inset.top + content.getTop() + 1, 0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void colorContrastTakesTheElevationOverlayFromTheTheme() {
        // On the app theme the helper is disabled and returns any colour unchanged. On the
        // Material Components theme it is enabled.
        ColorContrast light = new ColorContrast(new ContextThemeWrapper(app, R.style.AppTheme));
        assertFalse(light.isEnabled());
        assertEquals(Color.WHITE, light.scrimIfEnabled(Color.WHITE, 8));
        ColorContrast dark = new ColorContrast(new ContextThemeWrapper(app, com.google.android.material.R.style.Theme_MaterialComponents));
        assertTrue(dark.isEnabled());
        // At elevation 8, 0xFF121212 becomes 0xFF2D2D2D, while 0xFF121213, one unit off, is
        // returned unchanged. Only that exact surface colour gets the overlay.
        assertEquals(0xFF2D2D2D, dark.scrimIfEnabled(0xFF121212, 8));
        assertEquals(0xFF121213, dark.scrimIfEnabled(0xFF121213, 8));
    }

    @Test
    public void plainPreferencesInflateFromThePreferenceXml() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Inflating pref.xml through a PreferenceManager checks that all three keys are built as
        // PlainPreference. It also checks that pref_text_size takes its title from
        // settings_text_size.
        PreferenceScreen screen = new PreferenceManager(activity).inflateFromResource(activity, R.xml.pref, null);
        for (String key : new String[] {"btnDateFilter", "pref_text_size", "pref_subscribe"}) {
            assertTrue(key, screen.findPreference(key) instanceof PlainPreference);
        }
        assertEquals(activity.getString(R.string.settings_text_size), screen.findPreference("pref_text_size").getTitle().toString());
    }
}
