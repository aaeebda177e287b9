/*
 * Robolectric checks for the reader's ad banner chain, the remove-ads screen, the web store and
 * video pages, and the offline message. Helpers open the home screen or reader from intents shaped
 * as the app builds them, follow menu taps, read the next started intent, and fetch pages straight
 * from the backend. The backend field is shared state: only tests that create one set it, and it
 * is stopped after each test.
 */
package download.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import backend.BackendServer;
import download.bible.audqtwzsed.MiserabRepays;
import download.bible.host.Host;
import download.bible.pabjxpity.AppHelper;
import download.bible.start.SplashActivity;
import download.bible.ui.SubscriptionActivity;
import download.bible.ui.WebContentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AdsBillingWebJobsTest {
    private BackendServer backend;

    /**
     * The field is null in tests that never start a backend, so the null check keeps teardown from
     * failing there.
     */
    @After
    public void stopBackend() {
        if (backend != null) {
            backend.stop();
        }
    }

    /** Home as the splash opens it, after a launch that fetched the given config from the backend stand-in. */
    private Activity launchHome(String... config) throws Exception {
        Host.boot();
        backend = Host.backend(config);
        Activity home = Host.launch(SplashActivity.class, 6000);
        // The splash has to finish on the home screen type; any other screen fails here before a
        // test goes on.
        assertTrue(home instanceof DiscoveManner);
        return home;
    }

    private static Activity home() {
        Application app = Host.bootInstalled();
        // The "Ref" extra set to "Splash" opens home the way the splash hands over, without
        // running the splash itself.
        Intent intent = new Intent(app, DiscoveManner.class).putExtra("Ref", "Splash");
        return Robolectric.buildActivity(DiscoveManner.class, intent).setup().get();
    }

    /** The reader on the first book's second chapter, opened as the chapter grid opens it. */
    private static Activity reader(Context context) {
        Intent intent = new Intent(context, MiserabRepays.class)
                .putExtra("Book", 1).putExtra("Chap", 2).putExtra("ChapQuant", 3).putExtra("BookName", "Genesis");
        Activity reader = Robolectric.buildActivity(MiserabRepays.class, intent).setup().get();
        Host.advance(1000);
        return reader;
    }

    private static Intent started() {
        // Each call removes the intent it returns from Robolectric's queue and returns null when
        // none is left, so successive checks read the launches in order.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String fetch(String url) throws Exception {
        // Try-with-resources closes the stream, and the whole body is decoded as UTF-8 so text
        // checks match.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String title(Activity page) {
        // The title is read from the action bar's custom view, so this works only on screens that
        // install one.
        View bar = ((AppCompatActivity) page).getSupportActionBar().getCustomView();
        return ((TextView) bar.findViewById(R.id.bshilhAnvhc)).getText().toString();
    }

    private static Activity menu(Activity screen, int item) {
        // A RoboMenuItem carrying only the id stands in for the user's tap, and Host.follow then
        // supplies the screen that tap started.
        screen.onOptionsItemSelected(new RoboMenuItem(item));
        return Host.follow();
    }

    @Test
    public void bannerChainFallsThroughToTheWebBannerWhoseLinksOpenOutside() throws Exception {
        backend = Host.backend();
        Activity reader = reader(Host.bootInstalled());
        // Audience Network, AdMob native and AdMob banner each answered "no fill" twice: six steps.
        Field step = MiserabRepays.class.getDeclaredField("adStep");
        step.setAccessible(true);
        // The private counter is read by reflection because the reader does not expose which step
        // of the ad chain it ended on.
        assertEquals(7, step.getInt(reader));
        WebView banner = reader.findViewById(R.id.ldeviceFkiwe);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.jheiferPardo).getVisibility());
        String url = shadowOf(banner).getLastLoadedUrl();
        assertEquals(backend.getBaseUrl() + "a/download.bible.banner.html", url);
        assertTrue(fetch(url).contains("Read the Bible every day"));

        WebViewClient client = shadowOf(banner).getWebViewClient();
        // The banner's own page is not overridden, so it keeps loading inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(banner, url));
        // A link to any other address is taken from the WebView and handed to an outside activity,
        // whose data is checked next.
        assertTrue(client.shouldOverrideUrlLoading(banner, "https://example.org/offer"));
        assertEquals("https://example.org/offer", started().getDataString());
    }

    @Test
    public void bannerTypeNoneAndNoBannerHideTheAdArea() throws Exception {
        Application app = Host.bootInstalled();
        // With natives set to 0 the ad area is gone and the banner WebView is not in the layout at
        // all.
        AppHelper.INSTANCE.getPrefs(app).edit().putInt("natives", 0).commit();
        Activity reader = reader(app);
        assertEquals(View.GONE, reader.findViewById(R.id.jheiferPardo).getVisibility());
        assertNull(reader.findViewById(R.id.ldeviceFkiwe));

        // With natives at 1 but noBanner set, the WebView is present yet loads no URL, while the
        // ad area stays gone.
        AppHelper.INSTANCE.getPrefs(app).edit().putInt("natives", 1).putBoolean("noBanner", true).commit();
        Activity again = reader(app);
        assertEquals(View.GONE, again.findViewById(R.id.jheiferPardo).getVisibility());
        assertNull(shadowOf((WebView) again.findViewById(R.id.ldeviceFkiwe)).getLastLoadedUrl());
    }

    @Test
    public void removeAdsScreenStartsNoPurchaseAndLinksToTheSubscriptionsPage() throws Exception {
        Activity home = home();
        Activity screen = menu(home, R.id.menu_ads);
        assertTrue(screen instanceof SubscriptionActivity);
        SharedPreferences prefs = AppHelper.INSTANCE.getPrefs(screen);
        // Opening the screen from the menu leaves removeAds at 1 in the preferences.
        assertEquals(1, prefs.getInt("removeAds", 0));

        View buy = screen.findViewById(R.id.buy);
        assertTrue(buy.isEnabled());
        // Tapping buy must start nothing and store neither a purchase flag nor purchase details.
        buy.performClick();
        Host.advance(1000);
        assertNull(started());
        assertFalse(prefs.getBoolean("isPurchased", false));
        assertFalse(prefs.contains("purchaseInfo"));

        screen.findViewById(R.id.vfrustrSynag).performClick();
        // The second link opens the Play Store's subscription management for the remove_ads
        // product of this package.
        assertEquals("https://play.google.com/store/account/subscriptions?sku=remove_ads&package=download.bible", started().getDataString());
    }

    @Test
    public void storeAndVideoPagesLoadFromTheBackendAndHandTheirLinksOn() throws Exception {
        // The config values passed here are what the backend returns at launch, and the store and
        // video pages are then opened from home's menu.
        Activity home = launchHome("store", "1", "video", "1");
        Activity store = menu(home, R.id.menu_store);
        assertTrue(store instanceof WebContentActivity);
        WebView page = Host.find(store, WebView.class);
        assertEquals(backend.getBaseUrl() + "str/", shadowOf(page).getLastLoadedUrl());
        assertTrue(fetch(backend.getBaseUrl() + "str/").contains("Bible apps and books."));
        assertEquals(store.getString(R.string.halreadVesse), title(store));

        WebViewClient client = shadowOf(page).getWebViewClient();
        // A page that fails to load hides the view; the next page that loads shows it again.
        client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "offline", backend.getBaseUrl() + "str/");
        // A finish after an error keeps the page INVISIBLE; the next onPageStarted clears that, so
        // the following finish shows it.
        client.onPageFinished(page, backend.getBaseUrl() + "str/");
        assertEquals(View.INVISIBLE, page.getVisibility());
        client.onPageStarted(page, backend.getBaseUrl() + "str/item.html", null);
        client.onPageFinished(page, backend.getBaseUrl() + "str/item.html");
        assertEquals(View.VISIBLE, page.getVisibility());
        // Each special scheme is handled by the client: mailto goes through a chooser, tel opens
        // the dialer, sms keeps its URI, and map becomes a maps query for the text after the
        // colon.
        assertTrue(client.shouldOverrideUrlLoading(page, "mailto:shop@example.org?subject=Order"));
        assertEquals(Intent.ACTION_CHOOSER, started().getAction());
        assertTrue(client.shouldOverrideUrlLoading(page, "tel:+15551234"));
        assertEquals(Intent.ACTION_DIAL, started().getAction());
        assertTrue(client.shouldOverrideUrlLoading(page, "sms:+15551234"));
        assertEquals("sms:+15551234", started().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(page, "map:Jerusalem"));
        assertEquals("http://maps.google.com/maps?q=Jerusalem", started().getDataString());
        // A backend page returns false, so it loads in place.
        assertFalse(client.shouldOverrideUrlLoading(page, backend.getBaseUrl() + "str/item.html"));

        // Robolectric's WebView keeps no history of its own: the pages it went through, as a device's would.
        shadowOf(page).pushEntryToHistory(backend.getBaseUrl() + "str/");
        shadowOf(page).pushEntryToHistory(backend.getBaseUrl() + "str/item.html");
        // The first back press steps from item.html to str/ and leaves the screen open; the
        // second, with no history left, finishes it.
        store.onBackPressed();
        assertEquals(backend.getBaseUrl() + "str/", page.getUrl());
        assertFalse(store.isFinishing());
        store.onBackPressed();
        assertTrue(store.isFinishing());

        Activity video = menu(home, R.id.menu_video);
        // The video page uses the same activity, loading vid/ and showing its own title string.
        assertEquals(backend.getBaseUrl() + "vid/", shadowOf(Host.find(video, WebView.class)).getLastLoadedUrl());
        assertEquals(video.getString(R.string.znazariTske), title(video));
    }

    @Test
    public void webPageOfflineShowsItsMessage() throws Exception {
        Activity home = home();
        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so the store page loads no URL and
        // shows its message instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity store = menu(home, R.id.menu_store);
        Host.advance(500);
        assertNull(shadowOf(Host.find(store, WebView.class)).getLastLoadedUrl());
        assertTrue(shows(store.getWindow().getDecorView(), store.getString(R.string.xofferinThereu)));
    }

    /**
     * Searches the view tree depth first; a matching TextView counts only if isShown is true,
     * which also needs every ancestor visible, and a hidden match does not stop the search of its
     * siblings.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.isShown();
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
