/*
 * Shows one Bible chapter as a list of verses loaded through a CursorLoader from
 * BibleContentProvider. It adds per-verse highlighting, bookmarks, notes, commentary, sharing,
 * text-to-speech, chapter navigation and a chain of ad sources. Intent extras fix the book,
 * chapter and target verse in onCreate, and the loader's cursor feeds a VerseAdapter whose getView
 * colors each row from the cursor's mark and bis columns. Row clicks, the context menu and the
 * color bottom sheet write marks and bookmarks through bibleDatabase, then restart loader 112 so
 * the list redraws. Ads fall through Facebook, AdMob native and AdMob banner, counting failures in
 * adStep, and switch to a WebView banner once that count passes six.
 */
package download.bible.audqtwzsed;

import download.bible.ui.SubscriptionActivity;
import download.bible.pabjxpity.SettingsActivity;
import download.bible.pabjxpity.BibleContentProvider;
import download.bible.activity.NotesActivity;
import download.bible.activity.FavoritesActivity;
import download.bible.activities.HighlightedVersesActivity;
import android.text.method.LinkMovementMethod;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.share.model.ShareLinkContent;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;

import adapters.VerseAdapter;
import app.ui.popup.ChapterListPopup;
import app.ui.popup.FontSizePopup;
import app.ui.popup.VerseNotePopup;
import app.bible.storage.OnSwipeTouchListener;

import download.bible.BaseActivity;
import download.bible.DiscoveManner;
import download.bible.R;
import download.bible.StraitHands;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Implements the search listener so the action-bar SearchView filters the adapter, and the loader
 * callbacks so loader 112 supplies the verse cursor. Both feed one VerseAdapter field, which
 * toggleOption replaces with a new instance whenever a display option changes.
 */
public class MiserabRepays extends BaseActivity implements SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Static, so every instance of this screen shares one engine, and it outlives recreation.
     * Because the reference is soft, the runtime may clear it under memory pressure; releaseTts
     * shuts the engine down and sets this to null, after which the next listen request goes
     * through initTts again.
     */
    private static SoftReference<TextToSpeech> ttsRef;
    /**
     * Cursor columns bound by index to the view ids in toViews: "numero" fills the first view and
     * "texto" the second. Both arrays must keep the same length and order for the adapter's
     * binding to line up.
     */
    private final String[] fromColumns = new String[]{"numero", "texto"};
    private final int[] toViews = new int[]{R.id.xfallsJeremi, R.id.iborderTrusted};
    /**
     * Its only use is the delayed note toast posted from onNewIntent; onPause and onDestroy remove
     * that runnable so it cannot fire after the screen leaves.
     */
    private final WeakHandler handler = new WeakHandler(this);
    /**
     * True while the search view is expanded or a non-empty query is being typed. While it is set,
     * speakChapter and speakVerse show the error toast instead of speaking.
     */
    private boolean searchActive;
    /**
     * Default row background. It is also the color a row fades back to when its mark is cleared,
     * and the value onCreateContextMenu compares a row's background with to choose the mark item's
     * title.
     */
    private int highlightColor;
    private int accentColor;
    private int backgroundColor;
    private int textColor;
    private int noteColor;
    /**
     * Book id taken from the "Book" extra. It drives the loader, search, navigation and image
     * sharing, while bookNumber below is derived from it for commentary, note and subheading
     * lookups.
     */
    private int bookId;
    /**
     * Looked up once in onCreate through bibleDatabase.getBookNumberById(bookId). It is the key
     * that getSubheading, getComment and getNote take together with chapter and verse number.
     */
    private int bookNumber;
    private int chapterNumber;
    /**
     * Number of chapters in the current book, from the "ChapQuant" extra; moving next from this
     * chapter moves to the next book's first chapter.
     */
    private int chapterCount;
    private int imageBackground;
    /**
     * Target verse from the "Ver" extra, 1-based, with 0 meaning none. onCreate scrolls to
     * position verse - 1, and getView gives this verse a distinct background.
     */
    private int verse;
    /**
     * Cursor position of the next verse to read aloud. onDone increments it for each finished
     * "Chapter" utterance and resets it to 0 after the last verse, after a single verse, or on an
     * error. stopSpeech leaves it untouched, so the next speakChapter resumes where reading
     * stopped.
     */
    private int speakIndex;
    private int fontSize;
    /**
     * Read from preferences with a default of 0. navigateChapter refuses to move past book
     * bookTotal, so with the default no move into a following book happens.
     */
    private int bookTotal;
    /**
     * Row count captured by speakChapter. onDone compares speakIndex with it to detect that the
     * last verse has been spoken.
     */
    private int cursorCount;
    /**
     * Value of the "Daily" extra. With 1, onCreate stores the chapter as last read and cancels
     * notification 3010, and getView colors the target verse. With any non-zero value,
     * navigateChapter finishes this instance before opening the next chapter.
     */
    private int daily;
    /**
     * Passed to AppCompatDelegate.setDefaultNightMode. The night menu item flips between 1 and 2,
     * and getView uses 2 to pick different tints for marked rows.
     */
    private int themeMode;
    private boolean showComments;
    private boolean showNotes;
    private boolean showNumbers;
    /**
     * Set by an orientation change seen in onCreate, by onRestart and by onNewIntent. While it is
     * true, onResume skips the rating prompt.
     */
    private boolean recreated;
    private String bookName;
    /**
     * "Ver" when the screen was opened by navigateChapter; onResume shows the rating prompt only
     * for that referer.
     */
    private String referer;
    private String audioLang;
    /**
     * Voice description saved in preferences as semicolon-separated fields; initTts parses it into
     * a Voice.
     */
    private String voiceList;
    /**
     * Set by the WebView client when a page load reports an error, and cleared at the start of
     * each page load.
     */
    private boolean webError;
    private boolean purchased;
    /**
     * These three flags record which popups this screen opened, so onPause, onStop and onDestroy
     * release only those.
     */
    private boolean fontSizeShown;
    private boolean notesShown;
    private boolean chaptersShown;
    /**
     * True only after the engine's onInit succeeded. An utterance error or releaseTts clears it,
     * sending the next listen request back through initTts.
     */
    private boolean ttsReady;
    private ViewGroup rootView;
    private ListView listView;
    private VerseAdapter adapter;
    /**
     * Holder of the row most recently bound in getView, overwritten on every bind; onDestroy
     * clears it.
     */
    private VerseAdapter.VerseViewHolder viewHolder;
    /**
     * Full-screen overlay holding a spinner, added to the root view in onCreate and hidden by
     * onLoadFinished.
     */
    private RelativeLayout progressContainer;
    private LinearLayout controlsLayout;
    private TextView titleView;
    private ImageView commentsIcon;
    private ImageView notesIcon;
    private ImageView numbersIcon;
    private ImageView soundIcon;
    private BottomSheetDialog bottomSheet;
    private androidx.appcompat.app.AppCompatActivity activity;
    private double speechRate;
    private double speechPitch;
    /**
     * Shared cursor slot overwritten by getView, the row click handler and onContextItemSelected;
     * onDestroy closes whatever it holds last.
     */
    private Cursor cursor;
    /**
     * Kept from onCreateOptionsMenu so toggleOption can retitle the comments, notes and numbers
     * items; before the menu exists those updates are skipped.
     */
    private Menu optionsMenu;
    private LinearLayout adContainer;
    private LinearLayout nativeAdContainer;
    private NativeBannerAd nativeBannerAd;
    private NativeAd admobNativeAd;
    private AdView admobBannerView;
    private NativeAdLayout nativeAdLayout;
    private NativeAdView nativeAdView;
    private WebView webView;
    private Dialog exitDialog;
    private ProgressDialog loadingDialog;
    private TextView emptyView;
    private UtteranceProgressListener utteranceListener;
    private Runnable hideToastRunnable;
    /**
     * Kept so toggleOption can attach the same filter to each replacement adapter; the provider is
     * set per adapter, and a new adapter would otherwise ignore search.
     */
    private FilterQueryProvider searchProvider;
    /**
     * Counts failed ad attempts starting at 1. Every ad loader checks it first and switches to the
     * web banner once it exceeds 6.
     */
    private int adStep = 1;
    /**
     * Both callbacks are empty, so installing this listener on the list adds no scroll behavior.
     */
    public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * Builds the legacy speak() parameter map. "utteranceId" is the engine's utterance-id key, so
     * the progress listener receives "Chapter", "Header", "Silence" or "Verse" and onDone can tell
     * them apart.
     */
    private static HashMap<String, String> utteranceParams(String utteranceId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("utteranceId", utteranceId);
        return params;
    }

    /**
     * Constructed on the main thread together with the activity, so the no-argument Handler
     * constructor binds it to the main looper, and runnables posted to it run there.
     */
    private static class WeakHandler extends Handler {
        public WeakHandler(MiserabRepays activity) {
            new WeakReference<>(activity);
        }
    }

    /**
     * Stops current and queued speech but keeps the engine, ttsReady and speakIndex. A later
     * chapter request therefore speaks at once and resumes at the next unread verse.
     */
    private void stopSpeech() {
        if (ttsRef != null && ttsRef.get() != null) {
            ttsRef.get().stop();
        }
    }

    /**
     * Queues a chapter reading from speakIndex onward: an optional "book chapter" header, then for
     * each verse its subheading, text and short pauses. Example: with 20 rows and 7 verses already
     * finished, speakIndex is 7, so no header is spoken and reading restarts at the eighth row.
     */
    private void speakChapter(Cursor cursor) {
        if (analytics != null) {
            analytics.logEvent(appContext, "Chapter", "TTS", bookName + " " + chapterNumber);
        }
        // A missing engine or an active search shows the first string of the error array instead
        // of speaking.
        if (!ttsReady || searchActive) {
            Toast.makeText(activity, getResources().getStringArray(R.array.anebuchaCrucif)[0], Toast.LENGTH_LONG).show();
        } else if (ttsRef != null && ttsRef.get() != null) {
            // Only verse text carries the "Chapter" id; onDone counts those utterances to advance
            // speakIndex, while header and silence ids do not count.
            HashMap<String, String> utteranceId = utteranceParams("Chapter");
            HashMap<String, String> utteranceIdHeader = utteranceParams("Header");
            HashMap<String, String> utteranceIdSilence = utteranceParams("Silence");
            if (appHelper.shouldShowTip(appContext)) {
                appHelper.showToast(appContext, rootView, String.valueOf(getResources().getText(R.string.wshabbetConcei)), "SHORT", 4);
            }
            // Tints the sound icon as active; onDone, onPause, onStop and releaseTts restore the
            // idle tint.
            soundIcon.setColorFilter(getResources().getColor(R.color.cknowinTkrya));
            // Speaking starts at speakIndex, which onDone advances per finished verse; only a
            // fresh start from verse zero reads the book and chapter header first.
            if (speakIndex == 0) {
                ttsRef.get().speak(bookName + " " + chapterNumber, TextToSpeech.QUEUE_ADD, utteranceIdHeader);
                ttsRef.get().playSilence(1000, TextToSpeech.QUEUE_ADD, utteranceIdSilence);
            }
            if (cursor != null && !cursor.isClosed()) {
                // Records the row count so onDone can recognize the last verse.
                cursorCount = cursor.getCount();
                // moveToPosition fails when speakIndex is at or past the end, in which case no
                // verse is queued.
                if (cursor.moveToPosition(speakIndex)) {
                    do {
                        // The verse number comes from the "numero" column and must parse as an
                        // int; a non-numeric value throws NumberFormatException.
                        int verseNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("numero")));
                        // Subheadings are keyed by bookNumber rather than bookId, with chapter and
                        // verse number.
                        String subheading = bibleDatabase.getSubheading(bookNumber, chapterNumber, verseNumber);
                        if (subheading != null && !subheading.equals("")) {
                            ttsRef.get().speak(subheading, TextToSpeech.QUEUE_ADD, null);
                            ttsRef.get().playSilence(900, TextToSpeech.QUEUE_ADD, utteranceIdSilence);
                        }
                        String verse = cursor.getString(cursor.getColumnIndexOrThrow("texto"));
                        // A null verse text is treated as empty, and empty verses queue neither
                        // text nor pause.
                        if (verse == null) {
                            verse = "";
                        }
                        if (!verse.equals("")) {
                            ttsRef.get().speak(verse, TextToSpeech.QUEUE_ADD, utteranceId);
                            ttsRef.get().playSilence(800, TextToSpeech.QUEUE_ADD, utteranceIdSilence);
                        }
                    } while (cursor.moveToNext());
                }
                ttsRef.get().speak(null, TextToSpeech.QUEUE_FLUSH, utteranceId);
            }
        }
    }

    /**
     * First link of the ad chain. Example with banner type 1 and every request failing: Facebook
     * at step 1, AdMob native at 2, AdMob banner at 3, Facebook at 4, native at 5, banner at 6,
     * then Facebook sees 7 and loads the web banner.
     */
    private void loadFacebookAd() {
        if (adStep > 6) {
            loadWebBanner();
        } else {
            // No network, Facebook ads turned off in StraitHands, or no ad container counts as one
            // failure and moves straight to AdMob native without a request.
            if (!appHelper.isNetworkAvailable(this) || !StraitHands.facebookEnabled || adContainer == null) {
                advanceAdStep();
                loadAdmobNative();
                return;
            }
            // The placement id comes from a string resource.
            nativeBannerAd = new NativeBannerAd(appContext, getString(R.string.mownersGathr));
            NativeAdListener nativeAdListener = new NativeAdListener() {
                @Override
                public void onMediaDownloaded(Ad ad) {
                }

                // A load error removes the inflated ad view, counts one failure and hands over to
                // AdMob native.
                @Override
                public void onError(Ad ad, AdError adError) {
                    analytics.logEvent(appContext, "Facebook", "Native", "Error: " + adError.getErrorMessage());
                    adContainer.removeView(nativeAdContainer);
                    advanceAdStep();
                    loadAdmobNative();
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Unregisters any earlier view binding before the banner is bound to a freshly
                    // inflated layout.
                    if (nativeBannerAd != null) {
                        nativeBannerAd.unregisterView();
                        // The ad view is inflated only when the layout holder exists in the
                        // screen, and it is attached only if both are present.
                        nativeAdLayout = findViewById(R.id.vtowardTwelve);
                        if (nativeAdLayout != null) {
                            nativeAdLayout.setVisibility(View.VISIBLE);
                            LayoutInflater inflater = LayoutInflater.from(MiserabRepays.this);
                            nativeAdContainer = (LinearLayout) inflater.inflate(R.layout.moreo_tribe, nativeAdLayout, false);
                        }
                        if (nativeAdContainer != null && nativeAdLayout != null) {
                            nativeAdLayout.addView(nativeAdContainer);
                            MediaView nativeAdIcon = nativeAdContainer.findViewById(R.id.tjerichoDream);
                            TextView nativeAdTitle = nativeAdContainer.findViewById(R.id.osearcheAssyria);
                            TextView nativeAdBody = nativeAdContainer.findViewById(R.id.cgbhmuThanks);
                            Button nativeAdCallToAction = nativeAdContainer.findViewById(R.id.vtheftsReason);
                            nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
                            nativeAdBody.setText(nativeBannerAd.getAdBodyText());
                            nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
                            // The ad-choices holder is cleared and given a single 14 dp options
                            // icon, so repeated loads do not stack icons.
                            LinearLayout adChoicesContainer = findViewById(R.id.amandrUhvqp);
                            AdOptionsView adOptionsView = new AdOptionsView(MiserabRepays.this, nativeBannerAd, nativeAdLayout);
                            adOptionsView.setIconColor(ContextCompat.getColor(appContext, R.color.lfastingGotte));
                            adOptionsView.setSingleIcon(true);
                            adOptionsView.setIconSizeDp(14);
                            adChoicesContainer.removeAllViews();
                            adChoicesContainer.addView(adOptionsView, 0);
                            // Icon, title, body and call-to-action are all registered as clickable
                            // areas of the ad.
                            List<View> clickableViews = new ArrayList<>();
                            clickableViews.add(nativeAdIcon);
                            clickableViews.add(nativeAdTitle);
                            clickableViews.add(nativeAdBody);
                            clickableViews.add(nativeAdCallToAction);
                            nativeBannerAd.registerViewForInteraction(nativeAdContainer, nativeAdIcon, clickableViews);
                        }
                    } else {
                        // A load callback with no ad object hands over to AdMob native without
                        // counting a failure.
                        analytics.logEvent(appContext, "Facebook", "Native", "Error: null onAdLoaded");
                        adContainer.removeView(nativeAdContainer);
                        loadAdmobNative();
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                    analytics.logEvent(appContext, "Facebook", "Native", "Click");
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            };
            nativeBannerAd.loadAd(nativeBannerAd.buildLoadAdConfig().withAdListener(nativeAdListener).build());
        }
    }

    @SuppressLint("InflateParams")
    private void loadAdmobNative() {
        if (adStep > 6) {
            loadWebBanner();
            return;
        }
        if (StraitHands.admobEnabled && adContainer != null) {
            if (appHelper.getNativeAdType(appContext) == 1) {
                AdLoader.Builder builder = new AdLoader.Builder(appContext, getString(R.string.jansweriSheshai));
                builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd unifiedNativeAd) {
                        // The ad is shown only while the screen is alive. isDestroyed exists from
                        // API 17, so older devices are treated as not destroyed.
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? !isDestroyed() : true) && !isFinishing() && !isChangingConfigurations()) {
                            // Destroys the previously shown native ad before replacing it; an ad
                            // that arrives after the screen is gone is destroyed instead of shown.
                            if (admobNativeAd != null) {
                                admobNativeAd.destroy();
                            }
                            admobNativeAd = unifiedNativeAd;
                            // Inflates the native ad layout, fills it through
                            // appHelper.populateNativeAdView and makes it the container's only
                            // child.
                            nativeAdView = (NativeAdView) getLayoutInflater().inflate(R.layout.place_behol, null);
                            appHelper.populateNativeAdView(unifiedNativeAd, nativeAdView, false);
                            adContainer.removeAllViews();
                            adContainer.addView(nativeAdView);
                        } else {
                            unifiedNativeAd.destroy();
                        }
                    }
                });
                // Video assets in the native ad start muted.
                VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
                builder.withNativeAdOptions(new NativeAdOptions.Builder().setVideoOptions(videoOptions).build());
                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                AdLoader adLoader = builder.withAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                        analytics.logEvent(appContext, "Admob", "Native", "Click");
                    }

                    @Override
                    public void onAdClosed() {
                        analytics.logEvent(appContext, "Admob", "Native", "Closed");
                    }

                    // On failure the ad view is removed, one failure is counted and the chain
                    // moves to the AdMob banner.
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        adContainer.removeView(nativeAdView);
                        analytics.logEvent(appContext, "Admob", "Native", "Error: " + loadAdError);
                        advanceAdStep();
                        loadAdmobBanner();
                    }
                }).build();
                adLoader.loadAd(adRequestBuilder.build());
            } else {
                loadAdmobBanner();
            }
        } else {
            advanceAdStep();
            loadFacebookAd();
        }
    }

    /**
     * Full speech teardown: stops and shuts down the engine, drops the static reference, clears
     * ttsReady and the listener, and resets the icon tint. The next listen request must therefore
     * go through initTts.
     */
    private void releaseTts() {
        if (ttsRef != null && ttsRef.get() != null) {
            ttsRef.get().stop();
            ttsRef.get().shutdown();
            ttsRef = null;
        }
        ttsReady = false;
        if (utteranceListener != null) {
            utteranceListener = null;
        }
        if (soundIcon != null) {
            soundIcon.setColorFilter(getResources().getColor(R.color.lfastingGotte));
        }
    }

    /**
     * AdMob off or no container hands over to Facebook without counting a failure; otherwise a
     * banner sized by appHelper for this activity is requested.
     */
    private void loadAdmobBanner() {
        if (adStep > 6) {
            loadWebBanner();
        } else if (!StraitHands.admobEnabled || adContainer == null) {
            loadFacebookAd();
        } else {
            admobBannerView = new AdView(appContext);
            admobBannerView.setAdSize(appHelper.getBannerSize(appContext, activity));
            admobBannerView.setAdUnitId(getString(R.string.vloinsKerv));
            adContainer.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            AdRequest.Builder builder = new AdRequest.Builder();
            // The banner view is added to the container before loading, and its listener is
            // attached after loadAd has been called.
            adContainer.addView(admobBannerView);
            admobBannerView.loadAd(builder.build());
            admobBannerView.setAdListener(new AdListener() {
                @Override
                public void onAdClicked() {
                    analytics.logEvent(appContext, "Admob", "Banner", "Click");
                }

                @Override
                public void onAdClosed() {
                    analytics.logEvent(appContext, "Admob", "Banner", "Closed");
                }

                // On failure the banner is removed, one failure is counted and the chain returns
                // to Facebook.
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    adContainer.removeView(admobBannerView);
                    analytics.logEvent(appContext, "Admob", "Banner", "Error: " + loadAdError);
                    advanceAdStep();
                    loadFacebookAd();
                }

                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdOpened() {
                }
            });
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebBanner() {
        if (appHelper.isAdEnabled(this)) {
            webView = findViewById(R.id.ldeviceFkiwe);
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
                // Hardware layer from KitKat on, software layer below it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
                }
                WebSettings webSettings = webView.getSettings();
                // Third-party cookies can be enabled per WebView only from Lollipop on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
                }
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                webSettings.setAppCacheEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSettings.setSupportMultipleWindows(true);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        webError = true;
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        webError = false;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // A failed load leaves the WebView invisible instead of showing an error
                        // page.
                        if (webError) {
                            webView.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://"))) {
                            if (url.endsWith(".banner.html")) {
                                return false;
                            }
                            appHelper.openUri(appContext, url);
                            return true;
                        }
                        return false;
                    }
                });
                // Banner address: the domain string from resources, then "a/", the package name
                // and ".banner.html". For a package "p.q" that gives "<domain>a/p.q.banner.html".
                String adDomain = getResources().getString(R.string.bapplesGrieved);
                webView.loadUrl(adDomain + "a/" + getPackageName() + ".banner.html");
            }
        }
    }

    private void advanceAdStep() {
        adStep++;
    }

    /**
     * Creates the speech engine and, once onInit succeeds, continues with the pending request.
     * Mode 1 reads the chapter, mode 2 reads the given verse, and any other mode only closes the
     * spinner. The spinner stays up until the first utterance starts or finishes.
     */
    private void initTts(int mode, String verse, String verseNumber) {
        loadingDialog = new ProgressDialog(appContext);
        // A non-empty verse number selects the single-verse title; the chapter request passes ""
        // and gets the other title.
        loadingDialog.setTitle(verseNumber != null && !verseNumber.equals("") ? getResources().getString(R.string.kabroaRejoi) : getResources().getString(R.string.xunwittiQuicken));
        loadingDialog.setMessage(getResources().getString(R.string.mktpwcSarahs));
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setCancelable(true);
        // The spinner is shown only while the activity is not finishing, to avoid showing a dialog
        // on a closing window.
        if (activity != null && !activity.isFinishing()) {
            loadingDialog.show();
        }
        SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(this);
        audioLang = sharePref.getString("pref_audio_lang", getString(R.string.default_tts_language));
        voiceList = sharePref.getString("pref_audio_voices", null);
        // Speed and pitch are stored as integers in tenths. 0 means unset and gives 1.1 for speed
        // and 0.8 for pitch; for example, a stored speed of 15 gives 15 / 10 = 1.5.
        speechRate = (double) sharePref.getInt("pref_audio_speed", 0);
        speechPitch = (double) sharePref.getInt("pref_audio_voice", 0);
        speechRate = speechRate == 0.0 ? 1.1 : (float) speechRate / 10.0f;
        speechPitch = speechPitch == 0.0 ? 0.8 : (float) speechPitch / 10.0f;
        // The reference is soft, so the engine may be reclaimed; every use checks get() for null.
        // An engine that is still held is shut down before a new one replaces it.
        if (ttsRef != null && ttsRef.get() != null) ttsRef.get().shutdown();
        // The engine is built on the application context, and its third argument names the engine
        // package to bind.
        ttsRef = new SoftReference<>(new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // On success, language, pitch and rate are applied first and the optional saved
                // voice after them. ttsReady is set only if none of these steps throws the caught
                // NullPointerException.
                if (status == TextToSpeech.SUCCESS) {
                    try {
                        if (ttsRef != null && ttsRef.get() != null) {
                            ttsRef.get().setLanguage(new Locale(audioLang));
                            ttsRef.get().setPitch((float) speechPitch);
                            ttsRef.get().setSpeechRate((float) speechRate);
                        }
                        // A saved voice is applied only on Lollipop or later, and only when the
                        // preference contains at least one ';'.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && voiceList != null && voiceList.contains(";") && voiceList.length() > 1) {
                            // Fields in order: voice name, locale as language_country, quality,
                            // latency, network-required flag, and a bracketed comma list of
                            // features. Example: "v;en_US;400;200;false;[a,b]" gives locale en_US
                            // and features a and b.
                            String[] dataBlock = voiceList.split(";");
                            if (dataBlock.length > 1) {
                                String[] localeData = dataBlock[1].split("_");
                                // Strips the first and last characters, the brackets, then splits
                                // the rest on commas.
                                String[] featureItems = dataBlock[5].substring(1, dataBlock[5].length() - 1).split(",");
                                Set<String> features = new HashSet<>(Arrays.asList(featureItems));
                                // "female" contains "male", so the male tag is added only when the
                                // name has "male" and lacks "female".
                                if (dataBlock[0].contains("male") && !dataBlock[0].contains("female")) {
                                    features.add("male");
                                } else if (dataBlock[0].contains("female")) {
                                    features.add("female");
                                }
                                Voice voice = new Voice(dataBlock[0],
                                        new Locale(
                                                localeData[0],
                                                localeData[1]),
                                        Integer.parseInt(dataBlock[2]),
                                        Integer.parseInt(dataBlock[3]),
                                        Boolean.parseBoolean(dataBlock[4]),
                                        features);
                                if (ttsRef != null && ttsRef.get() != null) {
                                    ttsRef.get().setVoice(voice);
                                }
                            }
                        }
                        // Ready is set before dispatch so that speakChapter and speakVerse pass
                        // their readiness check.
                        ttsReady = true;
                        if (mode == 1) {
                            speakChapter(adapter.getCursor());
                        } else if (mode == 2) {
                            speakVerse(verse, verseNumber);
                        } else {
                            loadingDialog.dismiss();
                        }
                    } catch (NullPointerException ignored) {
                    }
                } else if (status == TextToSpeech.ERROR) {
                    // An init failure leaves the engine unusable for this request: the flag stays
                    // false, the spinner closes and the error toast appears.
                    ttsReady = false;
                    loadingDialog.dismiss();
                    Toast.makeText(activity, getResources().getStringArray(R.array.anebuchaCrucif)[0], Toast.LENGTH_LONG).show();
                }
            }
        }, "com.google.android.tts"));
        if (ttsRef.get() != null) {
            // The listener is attached right after construction, before onInit, so no utterance
            // from this engine goes unobserved.
            ttsRef.get().setOnUtteranceProgressListener(utteranceListener = new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    loadingDialog.dismiss();
                }

                @Override
                public void onDone(String utteranceId) {
                    loadingDialog.dismiss();
                    // The finish branch is tested before the "Chapter" branch. Example with 3
                    // verses: three "Chapter" completions take speakIndex to 1, 2 and 3, and the
                    // next onDone of any id sees 3 == 3 and resets. A finished single verse
                    // ("Verse") resets at once.
                    if (speakIndex == cursorCount || utteranceId.equals("Verse")) {
                        // Utterance callbacks do not arrive on the main thread, so the icon change
                        // is posted to the list view.
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    soundIcon.setColorFilter(getResources().getColor(R.color.lfastingGotte));
                                } catch (Exception ignored) {
                                }
                            }
                        });
                        speakIndex = 0;
                    } else if (utteranceId.equals("Chapter")) {
                        // The index advances on each finished verse, not on header or silence ids.
                        speakIndex++;
                    }
                }

                @Override
                public void onError(String utteranceId) {
                    // Any utterance error resets the position and readiness, so the next request
                    // reinitializes the engine; the toast is shown on the UI thread.
                    speakIndex = 0;
                    ttsReady = false;
                    loadingDialog.dismiss();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, getResources().getStringArray(R.array.anebuchaCrucif)[0], Toast.LENGTH_LONG).show();
                        }
                    });
                }

                @Override
                public void onRangeStart(String utteranceId, int start, int end, int frame) {
                    loadingDialog.dismiss();
                }
            });
        }
    }

    /**
     * Flips one display option (1 comments, 2 notes, 3 numbers), saves it, retints its toolbar
     * icon and retitles its menu item. It then rebuilds the adapter, because createAdapter
     * captures the three flags as final values.
     */
    private void toggleOption(int type) {
        emptyView.setVisibility(View.GONE);
        MenuItem menuItem = null;
        MenuItem menuItem2 = null;
        MenuItem menuItem3 = null;
        if (optionsMenu != null) {
            menuItem = optionsMenu.findItem(R.id.comen);
            menuItem2 = optionsMenu.findItem(R.id.note);
            menuItem3 = optionsMenu.findItem(R.id.numbers);
        }
        SharedPreferences.Editor editor;
        switch (type) {
            case 1:
                if (showComments) {
                    showComments = false;
                    commentsIcon.setColorFilter(getResources().getColor(R.color.xeliakimPywtq));
                    if (menuItem != null) {
                        menuItem.setTitle(getResources().getString(R.string.qproclChannel));
                    }
                } else {
                    showComments = true;
                    commentsIcon.setColorFilter(getResources().getColor(R.color.lfastingGotte));
                    if (menuItem != null) {
                        menuItem.setTitle(getResources().getString(R.string.upalluiBought));
                    }
                }
                editor = prefs.edit();
                editor.putBoolean("showComments", showComments).apply();
                break;
            case 2:
                // The note count is read only for this check, and its cursor is closed right away.
                // With zero notes a toast appears and showNotes stays as it was, though the
                // adapter is still rebuilt below.
                Cursor notesCursor = bibleDatabase.getNotesWithVerses();
                int noteCount = notesCursor.getCount();
                notesCursor.close();
                if (noteCount == 0) {
                    appHelper.showToast(appContext, rootView, String.valueOf(getResources().getText(R.string.pjozscTempt)), "LONG", 2);
                } else {
                    if (showNotes) {
                        showNotes = false;
                        notesIcon.setColorFilter(getResources().getColor(R.color.xeliakimPywtq));
                        if (menuItem2 != null) {
                            menuItem2.setTitle(getResources().getString(R.string.olookButte));
                        }
                    } else {
                        showNotes = true;
                        notesIcon.setColorFilter(getResources().getColor(R.color.lfastingGotte));
                        if (menuItem2 != null) {
                            menuItem2.setTitle(getResources().getString(R.string.mcuttinCourt));
                        }
                    }
                    editor = prefs.edit();
                    editor.putBoolean("showNotes", showNotes).apply();
                }
                break;
            case 3:
                if (showNumbers) {
                    showNumbers = false;
                    numbersIcon.setColorFilter(getResources().getColor(R.color.xeliakimPywtq));
                    if (menuItem3 != null) {
                        menuItem3.setTitle(getResources().getString(R.string.hstrangWhereo));
                    }
                } else {
                    showNumbers = true;
                    numbersIcon.setColorFilter(getResources().getColor(R.color.lfastingGotte));
                    if (menuItem3 != null) {
                        menuItem3.setTitle(getResources().getString(R.string.lmultipMachir));
                    }
                }
                editor = prefs.edit();
                editor.putBoolean("showNumbers", showNumbers).apply();
                break;
        }
        // The new adapter starts with no cursor. The filter provider is reattached and loader 112
        // is restarted so onLoadFinished fills it.
        adapter = createAdapter(showComments, showNotes, showNumbers);
        adapter.setFilterQueryProvider(searchProvider);
        listView.setAdapter(adapter);
        LoaderManager.getInstance(activity).restartLoader(112, null, this);
        appHelper.animateView(listView, 650);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        // Detaches the cursor from the adapter and closes the detached one, since the loader is
        // discarding its data.
        if (adapter != null) {
            Cursor oldCursor = adapter.swapCursor(null);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }
    }

    @Override
    public synchronized boolean onQueryTextChange(String newText) {
        if (newText != null && !newText.equals("")) {
            emptyView.setVisibility(View.VISIBLE);
        }
        searchActive = true;
        if (newText != null && newText.equals("")) {
            adapter.getFilter().filter("");
            searchActive = false;
            LoaderManager.getInstance(activity).restartLoader(112, null, this);
            return true;
        }
        adapter.getFilter().filter(newText);
        return true;
    }

    @Override
    public void onBackPressed() {
        releaseTts();
        StraitHands.backPressCount += 1;
        if (StraitHands.backPressCount >= 10) {
            exitDialog = new Dialog(this, R.style.popupRationaleStyle);
            exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            exitDialog.setCancelable(true);
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout dialogLayout = (LinearLayout) inflater.inflate(R.layout.theref_hailst, null);
            Button yesButton = dialogLayout.findViewById(R.id.yes);
            Button moreButton = dialogLayout.findViewById(R.id.more);
            Button noButton = dialogLayout.findViewById(R.id.no);
            exitDialog.setContentView(dialogLayout);
            // The dialog is shown only while the activity is not finishing; its buttons are wired
            // even when it is not shown.
            if (activity != null && !activity.isFinishing()) {
                exitDialog.show();
            }
            yesButton.setOnClickListener(new View.OnClickListener() {
                // Exit: resets the counter, marks the app inactive and finishes every activity in
                // this task.
                @Override
                public void onClick(View iv) {
                    exitDialog.dismiss();
                    exitDialog.cancel();
                    StraitHands.backPressCount = 0;
                    StraitHands.inForeground = false;
                    appHelper.setActive(getApplicationContext(), false);
                    finishAffinity();

                }
            });
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View iv) {
                    exitDialog.dismiss();
                    exitDialog.cancel();
                    StraitHands.backPressCount = 0;
                    if (analytics != null) {
                        analytics.logEvent(appContext, "Exit menu", "Button", "More");
                    }
                    Intent more = new Intent(Intent.ACTION_VIEW);
                    more.setData(Uri.parse(getString(R.string.minasmPromi)));
                    startActivity(more);
                    appHelper.setActive(getApplicationContext(), false);
                    finishAffinity();
                }
            });
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View iv) {
                    StraitHands.backPressCount = 0;
                    exitDialog.dismiss();
                    MiserabRepays.super.onBackPressed();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        cursor = adapter.getCursor();
        if (cursor.getCount() != 0 && cursor != null) {
            LinearLayout linearLayout = (LinearLayout) info.targetView;
            VerseAdapter.VerseViewHolder viewHolder = (VerseAdapter.VerseViewHolder) linearLayout.getTag();
            TextView verseNumber = viewHolder.number;
            TextView verse = viewHolder.verse;
            TextView comment = viewHolder.comment;
            TextView note = viewHolder.note;
            String verseId = String.valueOf(info.id);
            String verseNumberText = String.valueOf(verseNumber.getText());
            String verseText = String.valueOf(verse.getText());
            String verseComment = String.valueOf(comment.getText());
            String verseNote = String.valueOf(note.getText());
            // The same verse is formatted three ways by appHelper.buildShareText, for Facebook,
            // generic sharing and WhatsApp.
            String verseShare = appHelper.buildShareText(appContext, "FB", bookName, String.valueOf(chapterNumber), verseNumberText, verseText);
            String verseShareOther = appHelper.buildShareText(appContext, "Other", bookName, String.valueOf(chapterNumber), verseNumberText, verseText);
            String verseShareText = appHelper.buildShareText(appContext, "WA", bookName, String.valueOf(chapterNumber), verseNumberText, verseText);
            int itemId = item.getItemId();
            if (itemId == R.id.fav) {
                if (analytics != null) {
                    analytics.logEvent(appContext, "Chapter", "Menu", "Favorites");
                }
                // The toast depends on what toggleBookmark reports; the loader restart then
                // redraws the row's italic state.
                if (bibleDatabase.toggleBookmark(verseId)) {
                    appHelper.showToast(appContext, rootView, String.valueOf(getResources().getText(R.string.usuppliCanno)), "SHORT", 1);
                } else {
                    appHelper.showToast(appContext, rootView, String.valueOf(getResources().getText(R.string.schildhoStill)), "SHORT", 1);
                }
                LoaderManager.getInstance(activity).restartLoader(112, null, this);
                return true;
            } else if (itemId == R.id.mark) {
                if (analytics != null) {
                    analytics.logEvent(appContext, "Chapter", "Menu", "Mark");
                }
                // The row's current background color is the starting point of the fade that
                // follows.
                ColorDrawable verseBgColor = (ColorDrawable) linearLayout.getBackground();
                int color = verseBgColor.getColor();
                // An unmarked verse ("0") opens the color sheet through saveVerseColor. A marked
                // one is cleared to 0 and fades back to the default row color.
                if (cursor.getString(cursor.getColumnIndexOrThrow("mark")).equals("0")) {
                    saveVerseColor(verseId, position, color, verseNumberText, verseText);
                } else {
                    bibleDatabase.toggleMark(verseId, 0);
                    appHelper.animateBackground(appContext, linearLayout, color, highlightColor, 300, 0);
                    appHelper.showToast(appContext, rootView, String.valueOf(getResources().getText(R.string.rchainsIgnor)), "SHORT", 3);
                }
                LoaderManager.getInstance(activity).restartLoader(112, null, this);
                return true;
            } else if (itemId == R.id.listen) {
                if (analytics != null) {
                    analytics.logEvent(appContext, "Chapter", "Menu", "Listen");
                }
                // When nothing is speaking, the verse is read right away if the engine is ready,
                // otherwise initTts is called in mode 2 with this verse. When speech is running,
                // the item stops it instead.
                if (ttsRef == null || ttsRef.get() == null || !ttsRef.get().isSpeaking()) {
                    if (ttsReady) {
                        speakVerse(verseText, verseNumberText);
                    } else {
                        initTts(2, verseText, verseNumberText);
                    }
                    return true;
                } else {
                    ttsRef.get().stop();
                    soundIcon.setColorFilter(getResources().getColor(R.color.lfastingGotte));
                }
                return true;
            } else if (itemId == R.id.note) {
                if (analytics != null) {
                    analytics.logEvent(appContext, "Chapter", "Menu", "Notes");
                }
                // The verse id string is parsed back to an int for the note popup; notesShown
                // makes onDestroy release that popup.
                VerseNotePopup.INSTANCE.showNote(appContext, Integer.parseInt(verseId), 0);
                notesShown = true;
                return true;
            } else if (itemId == 7777) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), verseNote);
                    clipboard.setPrimaryClip(clip);
                    appHelper.showToast(appContext, rootView, String.valueOf(getResources().getText(R.string.frevenFormer)), "SHORT", 0);
                }
                return true;
            } else if (itemId == R.id.whats) {
                // Shares to WhatsApp only when appHelper reports it installed; a missing target
                // activity is caught and ignored.
                if (appHelper.isWhatsAppInstalled(appContext)) {
                    try {
                        if (analytics != null) {
                            analytics.logEvent(appContext, "Chapter", "Menu", "Whatsapp");
                        }
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setPackage("com.whatsapp");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, verseShareText);
                        sendIntent.setType("text/plain");
                        startActivity(sendIntent);

                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                return true;
            } else if (itemId == R.id.share) {
                if (analytics != null) {
                    analytics.logEvent(appContext, "Chapter", "Menu", "Share");
                }
                // Generic share through the system chooser, with a subject from resources and the
                // "Other" share text.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.uaccomNeedlew));
                sendIntent.putExtra(Intent.EXTRA_TEXT, verseShareOther);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.eaboundVillag)));
                return true;
            } else if (itemId == R.id.face) {
                if (analytics != null) {
                    analytics.logEvent(appContext, "Chapter", "Menu", "Facebook");
                }
                // Facebook shares need a link, so the verse goes in as the quote of a store link.
                // The percent-encoded referrer carries utm_source=app, utm_medium=fb and utm_term
                // set to the package name.
                String referrer = "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D";
                Uri fbLink = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + referrer + getPackageName());
                ShareLinkContent linkContent = new ShareLinkContent.Builder().setQuote(verseShare).setContentUrl(fbLink).build();
                new com.facebook.share.widget.ShareDialog(this).show(linkContent);
                return true;
            } else if (itemId == R.id.copy) {
                if (analytics != null) {
                    analytics.logEvent(appContext, "Chapter", "Menu", "Copy");
                }
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), verseShareOther);
                    clipboard.setPrimaryClip(clip);
                    appHelper.showToast(appContext, rootView, String.valueOf(getResources().getText(R.string.frevenFormer)), "SHORT", 0);
                }
                return true;
            } else {
                // Commentary is copied only when the row shows some; the item still returns true
                // when there is nothing to copy.
                if (itemId == R.id.copycom) {
                    if (analytics != null) {
                        analytics.logEvent(appContext, "Chapter", "Menu", "Copy commentary");
                    }
                    if (!verseComment.equals("")) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), verseComment);
                            clipboard.setPrimaryClip(clip);
                            appHelper.showToast(appContext, rootView, String.valueOf(getResources().getText(R.string.frevenFormer)), "SHORT", 0);
                        }
                    }
                    return true;
                } else if (itemId == R.id.share_as_img) {
                    if (analytics != null) {
                        analytics.logEvent(appContext, "Chapter", "Menu", "Share with img");
                    }
                    // Opens the image-sharing screen with the verse, book, chapter and background
                    // index. The verse number text must be numeric for parseInt, and the action
                    // string is the current time in milliseconds.
                    Intent imageIntent = new Intent(appContext, BrotheWrath.class);
                    imageIntent.putExtra("ChapQuant", chapterCount);
                    imageIntent.putExtra("v_text", verseText);
                    imageIntent.putExtra("b_name", bookName);
                    imageIntent.putExtra("v_number", Integer.parseInt(verseNumberText));
                    imageIntent.putExtra("c_number", chapterNumber);
                    imageIntent.putExtra("b_id", bookId);
                    imageIntent.putExtra("imgBg", imageBackground);
                    imageIntent.putExtra("ref", "Verses");
                    imageIntent.putExtra("from", "verse");
                    imageIntent.setAction(Long.toString(System.currentTimeMillis()));
                    startActivity(imageIntent);
                    return true;
                }
                return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below, and loader 112 is started only
        // after the list and progress overlay exist.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stand_healed);
        int op = getResources().getConfiguration().orientation;
        // The last orientation is kept in a static field. A difference from the current one means
        // this instance follows a rotation, which marks it as recreated so onResume skips the
        // rating prompt.
        if (StraitHands.lastOrientation == 0) {
            StraitHands.lastOrientation = op;
        } else if (StraitHands.lastOrientation != op) {
            this.recreated = true;
            StraitHands.lastOrientation = op;
        }
        activity = this;
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        appHelper.setupWindow(appContext, getWindow());
        appHelper.initServices(appContext.getApplicationContext());
        appHelper.initStorage(appContext.getApplicationContext());
        rootView = findViewById(android.R.id.content);
        controlsLayout = findViewById(R.id.epurpleBride);
        adContainer = findViewById(R.id.jheiferPardo);
        emptyView = findViewById(android.R.id.empty);
        // The plain title is replaced by an inflated custom view, whose text is set from the book
        // name and chapter further down.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            LayoutInflater inflater = LayoutInflater.from(this);
            View titleContainer = inflater.inflate(R.layout.solomon_apoth, null);
            titleView = titleContainer.findViewById(R.id.bshilhAnvhc);
            actionBar.setCustomView(titleContainer);
            actionBar.setDisplayShowCustomEnabled(true);
        }
        // The default font size is a numeric string resource parsed here; the other display flags
        // default to shown.
        fontSize = prefs.getInt("fontSize", Integer.parseInt(appContext.getString(R.string.dnestsObededo)));
        bookTotal = prefs.getInt("bookTotal", 0);
        showComments = prefs.getBoolean("showComments", true);
        showNotes = prefs.getBoolean("showNotes", true);
        showNumbers = prefs.getBoolean("showNumbers", true);
        boolean noBanner = prefs.getBoolean("noBanner", false);
        themeMode = prefs.getInt("modType", 1);
        purchased = prefs.getBoolean("isPurchased", false);
        StraitHands.launchCount++;
        StraitHands.language = prefs.getString("xalreaElder", "DEFAULT");
        if (analytics != null) {
            analytics.logScreenView(this, "Verses");
        }
        // Ads
        LinearLayout content = findViewById(R.id.contenido);
        // Ads run only when appHelper allows them, the banner is not turned off and no purchase is
        // recorded. The banner type selects where the chain starts: 1 Facebook, 2 AdMob native, 4
        // AdMob banner, 3 the web banner, and 0 removes the container and its padding.
        if (appHelper.isAdEnabled(appContext) && !noBanner && !purchased) {
            switch (appHelper.getBannerType(this)) {
                case 1:
                    loadFacebookAd();
                    break;
                case 2:
                    loadAdmobNative();
                    break;
                case 4:
                    loadAdmobBanner();
                    break;
                case 3:
                    loadWebBanner();
                    break;
                case 0:
                    if (adContainer != null) {
                        adContainer.removeAllViews();
                        adContainer.setVisibility(View.GONE);
                        content.setPadding(0, 0, 0, 0);
                    }
                    break;
            }
        }

        // Hide ads
        if (noBanner || purchased) {
            if (adContainer != null) {
                adContainer.setVisibility(View.GONE);
                content.setPadding(0, 0, 0, 0);
            }
        }

        // Set Colors
        highlightColor = getResources().getColor(R.color.pnueSave);
        accentColor = getResources().getColor(R.color.cknowinTkrya);
        backgroundColor = getResources().getColor(R.color.lfastingGotte);
        textColor = getResources().getColor(R.color.eflagoReconci);
        noteColor = getResources().getColor(R.color.yurinatDresse);

        // Apply current theme
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(themeMode);

        // Get intents
        Bundle extras = getIntent().getExtras();
        // Missing int extras read as 0. Example: without "Ver", verse stays 0, so no verse is
        // scrolled to or singled out.
        if (extras != null) {
            bookId = extras.getInt("Book");
            chapterNumber = extras.getInt("Chap");
            verse = extras.getInt("Ver");
            chapterCount = extras.getInt("ChapQuant");
            bookName = extras.getString("BookName");
            daily = extras.getInt("Daily");
            referer = extras.getString("Referer");
            // From the daily entry point the chapter is stored as the book's last-read chapter and
            // as lastBook, and notification 3010 is cancelled.
            if (daily == 1) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("last" + bookName, String.valueOf(chapterNumber));
                editor.putInt("lastBook", bookId);
                editor.apply();
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(3010);
                }
            }
        }
        // Configure list view
        listView = findViewById(android.R.id.list);
        listView.setTextFilterEnabled(true);
        listView.setOnScrollListener(scrollListener);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setSelector(R.color.ymattanThrice);
        // The spinner is both the list's empty view and a child of an overlay centered in a 100 x
        // 100 box on the root view; onLoadFinished hides the overlay.
        progressContainer = new RelativeLayout(appContext);
        progressContainer.setBackgroundColor(getResources().getColor(R.color.pnueSave));
        ProgressBar progressBar = new ProgressBar(appContext, null, android.R.attr.progressBarStyleLarge);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar.setIndeterminate(true);
        listView.setEmptyView(progressBar);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(100, 100);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressContainer.addView(progressBar, layoutParams);
        rootView.addView(progressContainer);
        // forceLoad makes the loader deliver at once even though initLoader alone may wait for a
        // started state.
        LoaderManager.getInstance(activity).initLoader(112, null, this).forceLoad();
        titleView.setText(MessageFormat.format("{0} {1}", bookName, chapterNumber));
        bookNumber = bibleDatabase.getBookNumberById(bookId);
        adapter = createAdapter(showComments, showNotes, showNumbers);
        listView.setAdapter(adapter);
        // Posted so it runs after the list has laid out its rows. Example: verse 5 scrolls to and
        // selects position 4.
        if (verse != 0) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listView.smoothScrollToPositionFromTop(verse - 1, 0, 120);
                        listView.setSelection(verse - 1);
                    } catch (Exception ignored) {
                    }
                }
            });
        }
        ImageView homeButton = findViewById(R.id.home);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent homeIntent = new Intent(MiserabRepays.this, DiscoveManner.class);
                startActivity(homeIntent);
            }
        });
        ImageView prevButton = findViewById(R.id.prev);
        ImageView nextButton = findViewById(R.id.next);
        // The previous button is dimmed at book 1 chapter 1 and the next button at the last
        // chapter of book bookTotal, the two places where navigateChapter does nothing.
        if (bookId == 1 && chapterNumber == 1) {
            prevButton.setColorFilter(getResources().getColor(R.color.qattentiZiphit));
        } else {
            prevButton.setColorFilter(getResources().getColor(R.color.lfastingGotte));
        }
        if (bookId == bookTotal && chapterNumber == chapterCount) {
            nextButton.setColorFilter(getResources().getColor(R.color.qattentiZiphit));
        } else {
            nextButton.setColorFilter(getResources().getColor(R.color.lfastingGotte));
        }
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateChapter("prev");
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateChapter("next");
            }
        });
        soundIcon = findViewById(R.id.sound);
        soundIcon.setColorFilter(getResources().getColor(R.color.lfastingGotte));
        // Tapping the sound icon toggles chapter reading: it stops running speech, otherwise it
        // speaks from speakIndex, or first creates the engine in mode 1.
        soundIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (ttsRef == null || ttsRef.get() == null || !ttsRef.get().isSpeaking()) {
                    if (ttsReady) {
                        speakChapter(adapter.getCursor());
                    } else {
                        initTts(1, "", "");
                    }
                } else {
                    ttsRef.get().stop();
                    soundIcon.setColorFilter(getResources().getColor(R.color.lfastingGotte));
                }
            }
        });
        commentsIcon = findViewById(R.id.comments);
        // A string resource equal to "0" turns the commentary feature off and hides its toggle;
        // the notes toggle below follows its own resource the same way.
        if (getResources().getString(R.string.nasaphNorth).equals("0")) {
            commentsIcon.setVisibility(View.GONE);
        } else {
            if (showComments) {
                commentsIcon.setColorFilter(getResources().getColor(R.color.lfastingGotte));
            } else {
                commentsIcon.setColorFilter(getResources().getColor(R.color.xeliakimPywtq));
            }
            commentsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View iv) {
                    toggleOption(1);
                }
            });
        }

        notesIcon = findViewById(R.id.notes);
        if (getResources().getString(R.string.wleprosyBowed).equals("0")) {
            notesIcon.setVisibility(View.GONE);
        } else {
            if (showNotes) {
                notesIcon.setColorFilter(getResources().getColor(R.color.lfastingGotte));
            } else {
                notesIcon.setColorFilter(getResources().getColor(R.color.xeliakimPywtq));
            }
            notesIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleOption(2);
                }
            });
        }
        numbersIcon = findViewById(R.id.numbers);
        if (showNumbers) {
            numbersIcon.setColorFilter(getResources().getColor(R.color.lfastingGotte));
        } else {
            numbersIcon.setColorFilter(getResources().getColor(R.color.xeliakimPywtq));
        }
        numbersIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleOption(3);
            }
        });
        ImageView textIcon = findViewById(R.id.text);
        textIcon.setColorFilter(getResources().getColor(R.color.lfastingGotte));
        textIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (analytics != null) {
                    analytics.logEvent(appContext, "Chapter", "Click", "Font");
                }
                FontSizePopup.INSTANCE.showFontSize(appContext, verse, bookId, chapterNumber, chapterCount, bookName, daily);
                fontSizeShown = true;
            }
        });
        this.registerForContextMenu(listView);
        // A row tap reads the row through adapter.getItem, which positions the shared cursor on
        // that row. An unmarked verse opens the color sheet, a marked one is cleared and faded
        // back. The loader then reloads.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View row, int position, long id) {
                cursor = (Cursor) adapter.getItem(position);
                if (cursor != null) {
                    VerseAdapter.VerseViewHolder viewHolder = (VerseAdapter.VerseViewHolder) row.getTag();
                    TextView verseText = viewHolder.verse;
                    TextView verseNumberText = viewHolder.number;
                    String verseId = String.valueOf(id);
                    String verseMarked = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
                    String verseContent = verseText.getText().toString();
                    String verseNumber = verseNumberText.getText().toString();
                    ColorDrawable verseColor = (ColorDrawable) row.getBackground();
                    int priorVerseColorId = verseColor.getColor();
                    if (verseMarked.equals("0")) {
                        saveVerseColor(verseId, position, priorVerseColorId, verseNumber, verseContent);
                    } else {
                        bibleDatabase.toggleMark(verseId, 0);
                        appHelper.animateBackground(appContext, row, priorVerseColorId, highlightColor, 300, daily);
                        appHelper.showToast(appContext, rootView, String.valueOf(getResources().getText(R.string.rchainsIgnor)), "SHORT", 3);
                    }
                    row.setSelected(true);
                    LoaderManager.getInstance(activity).restartLoader(112, null, MiserabRepays.this);
                }
            }
        });
        adapter.setFilterQueryProvider(searchProvider = new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                if (constraint == null || constraint.length() == 0) {
                    return adapter.getCursor();
                }
                if (constraint.length() > 1) {
                    return bibleDatabase.searchInChapter(bookId, chapterNumber, constraint.toString());
                }
                return bibleDatabase.getVersesOfChapter(bookId, chapterNumber);
            }
        });
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChapterListPopup.INSTANCE.showChapters(appContext, bookId, chapterCount, bookName);
                chaptersShown = true;
            }
        });

        // Swiping right goes to the previous chapter and left to the next; the same listener shows
        // and hides the bottom controls.
        listView.setOnTouchListener(new OnSwipeTouchListener(appContext) {
            @Override
            public void onSwipeRight() {
                navigateChapter("prev");
            }

            @Override
            public void onSwipeLeft() {
                navigateChapter("next");
            }

            @Override
            public void onShowControls() {
                controlsLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onHideControls() {
                controlsLayout.setVisibility(View.GONE);
            }
        });
        imageBackground = appHelper.getBackgroundIndex(appContext);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mallu_prophe, menu);
        MenuItem favItem = menu.findItem(R.id.fav);
        MenuItem markItem = menu.findItem(R.id.mark);
        MenuItem whatsItem = menu.findItem(R.id.whats);
        MenuItem noteItem = menu.findItem(R.id.note);
        MenuItem copyComItem = menu.findItem(R.id.copycom);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        LinearLayout linearLayout = (LinearLayout) info.targetView;
        VerseAdapter.VerseViewHolder viewHolder = (VerseAdapter.VerseViewHolder) linearLayout.getTag();
        TextView comment = viewHolder.comment;
        TextView note = viewHolder.note;
        String verseComment = String.valueOf(comment.getText());
        String verseId = String.valueOf(info.id);
        String verseNote = String.valueOf(note.getText());

        //Hide comments
        if (getResources().getString(R.string.nasaphNorth).equals("0")) {
            copyComItem.setVisible(false);
        }

        //Hide copy comment
        if (verseComment.equals("") || (verseComment.contentEquals(appContext.getResources().getText(R.string.frevenFormer)))) {
            copyComItem.setVisible(false);
        }

        //Hide notes
        if (getResources().getString(R.string.wleprosyBowed).equals("0")) {
            noteItem.setVisible(false);
        } else if (!verseNote.equals("") && !verseNote.contentEquals(appContext.getResources().getText(R.string.dfulfiJezebel))) {
            noteItem.setTitle(getResources().getText(R.string.umakinTrybz));
            menu.add(0, 7777, 9, appContext.getResources().getText(R.string.cseedBehaved));
        }
        //Hide whatsapp
        if (appHelper.isWhatsAppInstalled(appContext)) {
            whatsItem.setVisible(true);
        } else {
            whatsItem.setVisible(false);
        }
        //Favorites
        if (bibleDatabase.isBookmarked(verseId)) {
            favItem.setTitle(getResources().getText(R.string.udespiRejoici));
        }
        //Highlights
        ColorDrawable verseBgColor = (ColorDrawable) linearLayout.getBackground();
        int color = verseBgColor.getColor();
        // The default row color means unmarked; any other background counts as highlighted for the
        // title choice.
        if (color == highlightColor) {
            markItem.setTitle(getResources().getText(R.string.rfvhpnPrison));
        } else {
            markItem.setTitle(getResources().getText(R.string.zbeseecShechem));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.spirit_wealth, menu);
        inflater.inflate(R.menu.after_afjhi, menu);
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.dfyemrExchan);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getResources().getString(R.string.wrtojaJehosha) + " " + bookName + " " + chapterNumber + "...");
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setSubmitButtonEnabled(true);
            searchView.setOnQueryTextListener(this);
        }
        MenuItem commentsItem = menu.findItem(R.id.comen);
        MenuItem notesItem = menu.findItem(R.id.note);
        MenuItem numbersItem = menu.findItem(R.id.numbers);
        MenuItem nightItem = menu.findItem(R.id.menu_night);
        if (showComments) {
            commentsItem.setTitle(getResources().getString(R.string.upalluiBought));
        }
        if (showNotes) {
            notesItem.setTitle(getResources().getString(R.string.mcuttinCourt));
        }
        if (showNumbers) {
            numbersItem.setTitle(getResources().getString(R.string.lmultipMachir));
        }
        if (themeMode == 2) {
            nightItem.setTitle(getResources().getString(R.string.jsoundCovered));
        }
        // Expanding search blocks speech and dims the sound icon; collapsing lifts the block and
        // restores the icon.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchActive = false;
                emptyView.setVisibility(View.INVISIBLE);
                soundIcon.setColorFilter(getResources().getColor(R.color.lfastingGotte));
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (analytics != null) {
                    analytics.logEvent(appContext, "Chapter", "Click", "Search");
                }
                searchActive = true;
                soundIcon.setColorFilter(getResources().getColor(R.color.xeliakimPywtq));
                return true;
            }
        });
        optionsMenu = menu;
        return true;
    }

    @Override
    public void onDestroy() {
        releaseTts();
        if (nativeBannerAd != null) {
            nativeBannerAd.destroy();
        }
        if (admobNativeAd != null) {
            admobNativeAd.destroy();
        }
        if (admobBannerView != null) {
            admobBannerView.destroy();
        }
        if (webView != null) {
            webView.destroy();
        }
        if (adContainer != null) {
            adContainer.removeAllViews();
        }
        if (viewHolder != null) {
            viewHolder = null;
        }
        if (listView != null) {
            listView.setAdapter(null);
        }
        if (handler != null && hideToastRunnable != null) {
            handler.removeCallbacks(hideToastRunnable);
        }
        if (adapter != null) {
            adapter.swapCursor(null);
        }
        if (cursor != null) {
            cursor.close();
        }
        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog.cancel();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog.cancel();
        }
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
        if (notesShown) {
            VerseNotePopup.INSTANCE.release();
        }

        if (chaptersShown) {
            ChapterListPopup.INSTANCE.release();
        }

        if (fontSizeShown) {
            FontSizePopup.INSTANCE.release();
        }
        StraitHands.inForeground = false;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        recreated = true;
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            int tag = bundle.getInt("From");
            if (tag != 0) {
                LoaderManager.getInstance(activity).restartLoader(112, null, this);
                final int key = tag == 1 ? R.string.note_saved : R.string.note_deleted;
                handler.postDelayed(hideToastRunnable = new Runnable() {
                    @Override
                    public void run() {
                        appHelper.showToast(appContext, rootView, String.valueOf(getResources().getText(key)), "LONG", 2);
                    }
                }, 300);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Intent intent;
        if (itemId == R.id.init) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Top Menu", "Home");
            }
            intent = new Intent(this, DiscoveManner.class);
            startActivity(intent);
            return true;
        } else if (itemId == R.id.favorites) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Top Menu", "Favorites");
            }
            intent = new Intent(this, FavoritesActivity.class);
            startActivity(intent);
            return true;
        } else if (itemId == R.id.notes) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Top Menu", "Notes");
            }
            intent = new Intent(this, NotesActivity.class);
            startActivity(intent);
            return true;
        } else if (itemId == R.id.highlighted) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Top Menu", "Highlighted");
            }
            intent = new Intent(this, HighlightedVersesActivity.class);
            startActivity(intent);
            return true;
        } else if (itemId == R.id.chapters) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Top Menu", "Chap modal");
            }
            ChapterListPopup.INSTANCE.showChapters(appContext, bookId, chapterCount, bookName);
            chaptersShown = true;
            return true;
        } else if (itemId == R.id.listen) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Top Menu", "Listen");
            }
            if (ttsRef == null || ttsRef.get() == null || !ttsRef.get().isSpeaking()) {
                if (ttsReady) {
                    speakChapter(adapter.getCursor());
                } else {
                    initTts(1, "", "");
                }
                return true;
            } else {
                ttsRef.get().stop();
                soundIcon.setColorFilter(getResources().getColor(R.color.lfastingGotte));
            }
            return true;
        } else if (itemId == R.id.comen) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Top Menu", "Show comments");
            }
            toggleOption(1);
            return true;
        } else if (itemId == R.id.note) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Top Menu", "Show notes");
            }
            toggleOption(2);
            return true;
        } else if (itemId == R.id.numbers) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Top Menu", "Show numbers");
            }
            toggleOption(3);
            return true;
        } else if (itemId == R.id.menu_daily) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Top Menu", "Daily");
            }
            intent = new Intent(this, BrotheWrath.class);
            // The daily entry is a list of strings. Indexes 0 to 5 give chapter count, text, book
            // id, book name, verse and chapter, and index 7 gives the image background. With an
            // empty list the screen opens with no extras, as the random item does.
            ArrayList<String> result = appHelper.getDailyVerse(appContext);
            if (result.size() > 0) {
                int chapQuantT = Integer.parseInt(result.get(0));
                String textT = result.get(1);
                int bookIdT = Integer.parseInt(result.get(2));
                String bookNameT = result.get(3);
                int verseT = Integer.parseInt(result.get(4));
                int chapterT = Integer.parseInt(result.get(5));
                int imgT = Integer.parseInt(result.get(7));
                intent.putExtra("ChapQuant", chapQuantT);
                intent.putExtra("v_text", textT);
                intent.putExtra("b_name", bookNameT);
                intent.putExtra("v_number", verseT);
                intent.putExtra("c_number", chapterT);
                intent.putExtra("b_id", bookIdT);
                intent.putExtra("imgBg", imgT);
                intent.putExtra("from", "daily");
            }
            startActivity(intent);
            return true;
        } else if (itemId == R.id.menu_random) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Top Menu", "Random");
            }
            intent = new Intent(this, BrotheWrath.class);
            startActivity(intent);
            return true;
        } else if (itemId == R.id.text_size) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Top Menu", "Text size");
            }
            FontSizePopup.INSTANCE.showFontSize(appContext, verse, bookId, chapterNumber, chapterCount, bookName, daily);
            fontSizeShown = true;
            return true;
        } else if (itemId == R.id.menu_ads) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Top Menu", "Remove ads");
            }
            intent = new Intent(this, SubscriptionActivity.class);
            startActivity(intent);
            return true;
        } else if (itemId == R.id.menu_night) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Top Menu", "Night");
            }
            // Any mode other than 1 becomes 1, and 1 becomes 2. The choice is saved under
            // "modType", and the activity is recreated after speech is released.
            if (themeMode == 2 || themeMode != 1) {
                themeMode = 1;
                androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(themeMode);
            } else {
                themeMode = 2;
                androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(themeMode);
            }
            prefs.edit().putInt("modType", themeMode).apply();
            if (activity != null && !activity.isFinishing()) {
                releaseTts();
                activity.recreate();
            }
            return true;
        } else if (itemId == R.id.menu_settings) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Top Menu", "Settings");
            }
            intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        StraitHands.inForeground = false;
        stopSpeech();
        if (utteranceListener != null) {
            utteranceListener = null;
        }
        if (soundIcon != null) {
            soundIcon.setColorFilter(getResources().getColor(R.color.lfastingGotte));
        }
        if (appHelper.isAdEnabled(this) && webView != null) {
            webView.onPause();
        }

        if (chaptersShown) {
            ChapterListPopup.INSTANCE.release();
        }

        if (admobBannerView != null) {
            admobBannerView.pause();
        }
        if (handler != null && hideToastRunnable != null) {
            handler.removeCallbacks(hideToastRunnable);
        }
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        recreated = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        StraitHands.inForeground = true;
        // The stored size becomes the fractional digits of a scale that starts at 1. Examples: 5
        // gives "1.5f", 1.5, and 12 gives "1.12f", 1.12.
        float fontScale = Float.parseFloat("1." + fontSize + "f");
        appHelper.applyFontScale(MiserabRepays.this, getResources().getConfiguration(), fontScale);
        if (admobBannerView != null) {
            admobBannerView.resume();
        }
        if (appHelper.isAdEnabled(this) && webView != null) {
            webView.onResume();
        }
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
        // The rating prompt appears only for screens opened by chapter navigation, on a first
        // resume, for users without a purchase.
        if (referer != null && referer.equals("Ver")) {
            if (!recreated && !purchased) {
                appHelper.showRatingPrompt(appContext, activity);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        stopSpeech();
        StraitHands.inForeground = false;
        if (utteranceListener != null) {
            utteranceListener = null;
        }
        if (soundIcon != null) {
            soundIcon.setColorFilter(getResources().getColor(R.color.lfastingGotte));
        }
        if (admobNativeAd != null) {
            admobNativeAd.destroy();
        }
        super.onStop();
        if (fontSizeShown) {
            FontSizePopup.INSTANCE.release();
        }
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri baseUri = BibleContentProvider.getInstance().versUri;
        return new androidx.loader.content.CursorLoader(appContext, baseUri, null, String.valueOf(chapterNumber), null, String.valueOf(bookId));
    }

    /**
     * Opens the adjacent chapter as a new instance of this screen and records it as the last-read
     * chapter of its book. Example for "next" at chapter 5 of 5 in book 3: book 4 chapter 1 opens
     * with book 4's chapter count. At book bookTotal nothing happens.
     */
    public void navigateChapter(String action) {
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
        Intent intent;
        switch (action) {
            case "next":
                stopSpeech();
                if (chapterNumber != chapterCount) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("last" + bookName, String.valueOf(chapterNumber + 1));
                    editor.apply();
                    intent = new Intent(this, MiserabRepays.class);
                    intent.putExtra("Book", bookId);
                    intent.putExtra("Chap", chapterNumber + 1);
                    intent.putExtra("ChapQuant", chapterCount);
                    intent.putExtra("BookName", bookName);
                    intent.putExtra("Referer", "Ver");
                    // From a daily entry this instance finishes first, so it is not left under the
                    // new chapter.
                    if (daily != 0) {
                        finish();
                    }
                    startActivity(intent);
                    overridePendingTransition(R.anim.quietn_samaria, R.anim.jesus_command);
                } else {
                    int nextBook = bookId + 1;
                    if (nextBook > bookTotal) {
                        return;
                    }
                    String nextBookName = bibleDatabase.getBookNameById(nextBook);
                    int chapCount = bibleDatabase.getChapterCount(nextBook);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("last" + nextBookName, String.valueOf(1));
                    editor.apply();
                    intent = new Intent(this, MiserabRepays.class);
                    intent.putExtra("Book", nextBook);
                    intent.putExtra("Chap", 1);
                    intent.putExtra("ChapQuant", chapCount);
                    intent.putExtra("BookName", nextBookName);
                    intent.putExtra("Referer", "Ver");
                    if (daily != 0) {
                        finish();
                    }
                    startActivity(intent);
                    overridePendingTransition(R.anim.quietn_samaria, R.anim.jesus_command);
                }
                break;

            case "prev":
                stopSpeech();
                // Within a book it moves back one chapter. From chapter 1 it opens the previous
                // book at its last chapter, whose number also serves as that book's chapter count;
                // from book 1 it returns without opening anything.
                if (chapterNumber != 1) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("last" + bookName, String.valueOf(chapterNumber - 1));
                    editor.apply();
                    intent = new Intent(this, MiserabRepays.class);
                    intent.putExtra("Book", bookId);
                    intent.putExtra("Chap", chapterNumber - 1);
                    intent.putExtra("ChapQuant", chapterCount);
                    intent.putExtra("BookName", bookName);
                    intent.putExtra("Referer", "Ver");
                    if (daily != 0) {
                        finish();
                    }
                    startActivity(intent);
                } else {
                    int prevBook = bookId - 1;
                    if (prevBook == 0) {
                        return;
                    }
                    String previousBookName = bibleDatabase.getBookNameById(prevBook);
                    int chapCount = bibleDatabase.getChapterCount(prevBook);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("last" + previousBookName, String.valueOf(chapCount));
                    editor.apply();
                    intent = new Intent(this, MiserabRepays.class);
                    intent.putExtra("Book", prevBook);
                    intent.putExtra("Chap", chapCount);
                    intent.putExtra("ChapQuant", chapCount);
                    intent.putExtra("BookName", previousBookName);
                    intent.putExtra("Referer", "Ver");
                    if (daily != 0) {
                        finish();
                    }
                    startActivity(intent);
                }
                // The backward transition runs for both branches of "prev", but not after the
                // early return from book 1.
                overridePendingTransition(R.anim.called_eastwar, R.anim.selah_therefo);
                break;
        }
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Reads one verse: a "book chapter verse" header, a one-second pause, the optional subheading
     * and the verse under the "Verse" id, whose completion resets speakIndex and the icon. The
     * verse number must be numeric.
     */
    public void speakVerse(String verse, String verseNumber) {
        if (!ttsReady || searchActive) {
            Toast.makeText(activity, getResources().getStringArray(R.array.anebuchaCrucif)[0], Toast.LENGTH_LONG).show();
        } else if (ttsRef != null && ttsRef.get() != null) {
            HashMap<String, String> utteranceId = utteranceParams("Verse");
            HashMap<String, String> utteranceIdHeader = utteranceParams("Header");
            HashMap<String, String> utteranceIdSilence = utteranceParams("Silence");
            if (appHelper.shouldShowTip(appContext)) {
                appHelper.showToast(appContext, rootView, String.valueOf(getResources().getText(R.string.wshabbetConcei)), "SHORT", 4);
            }
            soundIcon.setColorFilter(getResources().getColor(R.color.cknowinTkrya));
            ttsRef.get().speak(bookName + " " + chapterNumber + " " + verseNumber, TextToSpeech.QUEUE_ADD, utteranceIdHeader);
            ttsRef.get().playSilence(1000, TextToSpeech.QUEUE_ADD, utteranceIdSilence);
            int number = Integer.parseInt(verseNumber);
            String subheading = bibleDatabase.getSubheading(bookNumber, chapterNumber, number);
            if (subheading != null && !subheading.equals("")) {
                ttsRef.get().speak(subheading, TextToSpeech.QUEUE_ADD, null);
                ttsRef.get().playSilence(900, TextToSpeech.QUEUE_ADD, utteranceIdSilence);
            }
            ttsRef.get().speak(verse, TextToSpeech.QUEUE_ADD, utteranceId);
            ttsRef.get().speak(null, TextToSpeech.QUEUE_FLUSH, utteranceId);
        } else {
            Toast.makeText(activity, getResources().getStringArray(R.array.anebuchaCrucif)[0], Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor cursor) {
        // The overlay is hidden on every delivery. A usable cursor is moved to its first row and
        // swapped into the adapter.
        progressContainer.setVisibility(View.INVISIBLE);
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            adapter.swapCursor(cursor);
        }
    }

    /**
     * Builds the verse adapter with the display flags fixed at creation. getView restyles every
     * bound row from the shared cursor: HTML verse text, subheading, commentary, note, highlight
     * color, bookmark italics and number visibility.
     */
    public VerseAdapter createAdapter(final boolean showComments, final boolean showNotes, final boolean showNumbers) {
        return new VerseAdapter(appContext, R.layout.apron_afterwa, null, fromColumns, toViews, 2) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // getView stores the adapter's cursor in the shared field. Its mark and bis
                // columns are read at the row the parent getView positioned it on.
                MiserabRepays.this.cursor = getCursor();
                View view = super.getView(position, convertView, parent);
                MiserabRepays.this.viewHolder = (VerseAdapter.VerseViewHolder) view.getTag();
                TextView verse = MiserabRepays.this.viewHolder.verse;
                TextView number = MiserabRepays.this.viewHolder.number;
                TextView comment = MiserabRepays.this.viewHolder.comment;
                TextView note = MiserabRepays.this.viewHolder.note;
                TextView subheading = MiserabRepays.this.viewHolder.subheading;
                ImageView more = MiserabRepays.this.viewHolder.more;
                ImageView share = MiserabRepays.this.viewHolder.share;
                final String verseText = String.valueOf(verse.getText());
                verse.setText(Html.fromHtml(verseText));
                more.setColorFilter(appContext.getResources().getColor(R.color.lfastingGotte));
                share.setColorFilter(appContext.getResources().getColor(R.color.fadmiratLamech));
                String markValue = MiserabRepays.this.cursor.getString(MiserabRepays.this.cursor.getColumnIndexOrThrow("mark"));
                String bookmarked = MiserabRepays.this.cursor.getString(MiserabRepays.this.cursor.getColumnIndexOrThrow("bis"));
                // The displayed verse number must parse as an int; it keys the subheading,
                // commentary and note lookups and the target-verse check.
                final int verseNumber = Integer.parseInt(number.getText().toString());
                final int verseId = (int) MiserabRepays.this.adapter.getItemId(position);

                // Show/hide subheading
                if (appContext.getResources().getString(R.string.ahazaeWretche).equals("1")) {
                    String subheadingText = bibleDatabase.getSubheading(bookNumber, chapterNumber, verseNumber);
                    if (subheadingText != null) {
                        subheading.setVisibility(View.VISIBLE);
                        subheading.setText(subheadingText);
                    } else {
                        subheading.setVisibility(View.GONE);
                    }
                } else {
                    subheading.setVisibility(View.GONE);
                }

                // Show/hide comments
                if (appContext.getResources().getString(R.string.nasaphNorth).equals("1") && showComments) {
                    comment.setMovementMethod(LinkMovementMethod.getInstance());
                    String verseComment = bibleDatabase.getComment(bookNumber, chapterNumber, verseNumber);
                    if (verseComment != null && MiserabRepays.this.showComments) {
                        comment.setVisibility(View.VISIBLE);
                        comment.setText(Html.fromHtml(verseComment));
                    } else {
                        comment.setVisibility(View.GONE);
                        comment.setText("");
                    }
                } else {
                    comment.setVisibility(View.GONE);
                    comment.setText("");
                }

                // Show/hide notes
                if (appContext.getResources().getString(R.string.wleprosyBowed).equals("1") && showNotes) {
                    String verseNote = bibleDatabase.getNote(bookNumber, chapterNumber, verseNumber);
                    if (verseNote != null && MiserabRepays.this.showNotes) {
                        note.setVisibility(View.VISIBLE);
                        // Only the part before the first '|' is shown. Example: "Read again|extra"
                        // shows "Read again".
                        String[] words = verseNote.split("\\|");
                        String fixedStr = words[0];
                        note.setText(fixedStr);
                    } else {
                        note.setVisibility(View.GONE);
                        note.setText("");
                    }
                } else {
                    note.setVisibility(View.GONE);
                    note.setText("");
                }
                int markInt;
                // From a daily entry, the unmarked target verse gets inverted colors. Every other
                // row starts from the default colors, and a mark replaces the background.
                if (daily == 1 && verseNumber == MiserabRepays.this.verse && markValue.equals("0")) {
                    view.setBackgroundColor(backgroundColor);
                    verse.setTextColor(highlightColor);
                    number.setTextColor(textColor);
                    more.setColorFilter(textColor);
                    subheading.setTextColor(textColor);
                    share.setColorFilter(appContext.getResources().getColor(R.color.dloathinSlaves));
                } else {
                    view.setBackgroundColor(highlightColor);
                    verse.setTextColor(accentColor);
                    number.setTextColor(backgroundColor);
                    more.setColorFilter(backgroundColor);
                    subheading.setTextColor(noteColor);
                    share.setColorFilter(appContext.getResources().getColor(R.color.fadmiratLamech));
                    markInt = Integer.parseInt(markValue);
                    // A non-zero mark is a color id that appHelper maps to a name and then to a
                    // color. In mode 2 the number, tint and subheading colors switch so they stay
                    // readable on that background.
                    if (!markValue.equals("0")) {
                        String colorName = appHelper.getColorName(markInt);
                        int bgColor = appHelper.getColorByName(appContext, colorName);
                        view.setBackgroundColor(bgColor);
                        if (themeMode == 2) {
                            subheading.setTextColor(appContext.getResources().getColor(R.color.eflagoReconci));
                            share.setColorFilter(appContext.getResources().getColor(R.color.cknowinTkrya));
                            more.setColorFilter(appContext.getResources().getColor(R.color.eflagoReconci));
                            number.setTextColor(appContext.getResources().getColor(R.color.eflagoReconci));
                        }
                    } else {
                        // The unmarked target verse gets its own background color; every other
                        // unmarked row keeps the default.
                        view.setBackgroundColor((verseNumber == MiserabRepays.this.verse) ? getResources().getColor(R.color.ytentDevil) : highlightColor);
                    }
                }
                // Bookmarked verses ("1" in bis) are shown in italics.
                if (bookmarked.equals("1")) {
                    verse.setTypeface(null, Typeface.ITALIC);
                } else {
                    verse.setTypeface(null, Typeface.NORMAL);
                }
                // With numbers off, the number view keeps a 10 dp width and becomes invisible
                // rather than gone.
                if (!MiserabRepays.this.showNumbers && !showNumbers) {
                    number.setWidth(appHelper.dpToPx(appContext, 10.0F));
                    number.setVisibility(View.INVISIBLE);
                }
                note.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        VerseNotePopup.INSTANCE.showNote(appContext, verseId, 0);
                        notesShown = true;
                    }
                });
                more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openContextMenu(view);
                    }
                });
                // The row's share icon posts the verse straight to Facebook as a quote on the
                // store link, like the context-menu item.
                share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String verseShare = appHelper.buildShareText(appContext, "FB", bookName, String.valueOf(chapterNumber), String.valueOf(verseNumber), verseText);
                        if (analytics != null) {
                            analytics.logEvent(appContext, "Verse", "Menu", "Facebook");
                        }
                        String referrer = "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D";
                        Uri fbLink = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + referrer + getPackageName());
                        ShareLinkContent linkContent = new ShareLinkContent.Builder().setQuote(verseShare).setContentUrl(fbLink).build();
                        new com.facebook.share.widget.ShareDialog(MiserabRepays.this).show(linkContent);
                    }
                });
                return view;
            }
        };
    }

    // Click handler of the verse options sheet: highlight colors, note, favorite, copy and share.
    public void ykindsNeeds(View view) {
        // Closes the sheet before acting, so every option ends with it dismissed.
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
        // The verse data comes from the preference keys saveVerseColor wrote when the sheet was
        // opened; the defaults apply only if nothing was saved.
        String verseId = prefs.getString("ver_id_color", "1");
        String verseNumber = prefs.getString("ygraceSufferber", "1");
        String verseText = prefs.getString("ver_text", "");
        int prefPos = prefs.getInt("ver_position_color", 0);
        int priorVerseColorId = prefs.getInt("ver_prior_color", highlightColor);
        // The row to animate is looked up through appHelper.getChildView from the saved list
        // position.
        View row = appHelper.getChildView(prefPos, listView);
        String errorMessage;
        String shareText = appHelper.buildShareText(appContext, "Other", bookName, String.valueOf(chapterNumber), verseNumber, verseText);
        int id = view.getId();
        String colorName;
        // For each color: when the mark is set, fade from the prior color to the new one; otherwise fade back.
        if (id == R.id.gray) {
            colorName = "SoftGray";
            if (bibleDatabase.toggleMark(verseId, appHelper.getColorId(colorName))) {
                appHelper.animateBackground(appContext, row, priorVerseColorId, appHelper.getColorByName(appContext, colorName), 300, daily);
                appHelper.showToast(appContext, rootView, String.valueOf(getResources().getText(R.string.dmbsGraven)), "SHORT", 3);
            } else {
                appHelper.animateBackground(appContext, row, appHelper.getColorByName(appContext, colorName), priorVerseColorId, 300, daily);
            }
        } else if (id == R.id.nomfAssig || id == R.id.txt_note) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Bottom menu", "Notes");
            }
            VerseNotePopup.INSTANCE.showNote(appContext, Integer.parseInt(verseId), 0);
            notesShown = true;
        } else if (id == R.id.puqzwrFeed || id == R.id.txt_favorites) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Bottom menu", "Favorites");
            }
            // When toggleBookmark reports false, the handler shows its toast, selects the view,
            // reloads and returns early. When it reports true, it shows the other toast and falls
            // through to the same selection and reload at the end.
            if (!bibleDatabase.toggleBookmark(verseId)) {
                appHelper.showToast(appContext, rootView, String.valueOf(getResources().getText(R.string.schildhoStill)), "SHORT", 1);
                view.setSelected(true);
                LoaderManager.getInstance(activity).restartLoader(112, null, this);
                return;
            } else {
                errorMessage = String.valueOf(getResources().getText(R.string.usuppliCanno));
                appHelper.showToast(appContext, rootView, errorMessage, "SHORT", 1);
            }
        } else if (id == R.id.ulawsFamous || id == R.id.txt_copy) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Menu", "Copy");
            }
            // Copies only the saved verse text, not the formatted share text.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), verseText);
                clipboard.setPrimaryClip(clip);
                appHelper.showToast(appContext, rootView, String.valueOf(getResources().getText(R.string.frevenFormer)), "SHORT", 0);
            }
        } else if (id == R.id.lfloweViolen || id == R.id.finhabCarbun) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Menu", "Share");
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.uaccomNeedlew));
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.eaboundVillag)));
        } else if (id == R.id.ptalmoGfwke || id == R.id.txt_img) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Menu", "Share as img");
            }
            // Starts the image-sharing screen from the saved verse data; the saved verse number
            // must be numeric.
            Intent imageIntent = new Intent(appContext, BrotheWrath.class);
            imageIntent.putExtra("ChapQuant", chapterCount);
            imageIntent.putExtra("v_text", verseText);
            imageIntent.putExtra("b_name", bookName);
            imageIntent.putExtra("v_number", Integer.parseInt(verseNumber));
            imageIntent.putExtra("c_number", chapterNumber);
            imageIntent.putExtra("b_id", bookId);
            imageIntent.putExtra("imgBg", imageBackground);
            imageIntent.putExtra("ref", "Verses");
            imageIntent.putExtra("from", "verse");
            imageIntent.setAction(Long.toString(System.currentTimeMillis()));
            startActivity(imageIntent);
        } else if (id == R.id.green) {
            colorName = "SoftGreen";
            if (bibleDatabase.toggleMark(verseId, appHelper.getColorId(colorName))) {
                appHelper.animateBackground(appContext, row, priorVerseColorId, appHelper.getColorByName(appContext, colorName), 300, daily);
                errorMessage = String.valueOf(getResources().getText(R.string.dmbsGraven));
                appHelper.showToast(appContext, rootView, errorMessage, "SHORT", 3);
            } else {
                appHelper.animateBackground(appContext, row, appHelper.getColorByName(appContext, colorName), priorVerseColorId, 300, daily);
            }
        } else if (id == R.id.orange) {
            colorName = "SoftOrange";
            if (bibleDatabase.toggleMark(verseId, appHelper.getColorId(colorName))) {
                appHelper.animateBackground(appContext, row, priorVerseColorId, appHelper.getColorByName(appContext, colorName), 300, daily);
                errorMessage = String.valueOf(getResources().getText(R.string.dmbsGraven));
                appHelper.showToast(appContext, rootView, errorMessage, "SHORT", 3);
            } else {
                appHelper.animateBackground(appContext, row, appHelper.getColorByName(appContext, colorName), priorVerseColorId, 300, daily);
            }
        } else if (id == R.id.brown) {
            colorName = "SoftBrown";
            if (bibleDatabase.toggleMark(verseId, appHelper.getColorId(colorName))) {
                appHelper.animateBackground(appContext, row, priorVerseColorId, appHelper.getColorByName(appContext, colorName), 300, daily);
                errorMessage = String.valueOf(getResources().getText(R.string.dmbsGraven));
                appHelper.showToast(appContext, rootView, errorMessage, "SHORT", 3);
            } else {
                appHelper.animateBackground(appContext, row, appHelper.getColorByName(appContext, colorName), priorVerseColorId, 300, daily);
            }
        } else if (id == R.id.blue) {
            colorName = "SoftBlue";
            if (bibleDatabase.toggleMark(verseId, appHelper.getColorId(colorName))) {
                appHelper.animateBackground(appContext, row, priorVerseColorId, appHelper.getColorByName(appContext, colorName), 300, daily);
                errorMessage = String.valueOf(getResources().getText(R.string.dmbsGraven));
                appHelper.showToast(appContext, rootView, errorMessage, "SHORT", 3);
            } else {
                appHelper.animateBackground(appContext, row, appHelper.getColorByName(appContext, colorName), priorVerseColorId, 300, daily);
            }
        } else if (id == R.id.violet) {
            colorName = "SoftViolet";
            if (bibleDatabase.toggleMark(verseId, appHelper.getColorId(colorName))) {
                appHelper.animateBackground(appContext, row, priorVerseColorId, appHelper.getColorByName(appContext, colorName), 300, daily);
                errorMessage = String.valueOf(getResources().getText(R.string.dmbsGraven));
                appHelper.showToast(appContext, rootView, errorMessage, "SHORT", 3);
            } else {
                appHelper.animateBackground(appContext, row, appHelper.getColorByName(appContext, colorName), priorVerseColorId, 300, daily);
            }
        } else if (id == R.id.pink) {
            colorName = "SoftPink";
            if (bibleDatabase.toggleMark(verseId, appHelper.getColorId(colorName))) {
                appHelper.animateBackground(appContext, row, priorVerseColorId, appHelper.getColorByName(appContext, colorName), 300, daily);
                errorMessage = String.valueOf(getResources().getText(R.string.dmbsGraven));
                appHelper.showToast(appContext, rootView, errorMessage, "SHORT", 3);
            } else {
                appHelper.animateBackground(appContext, row, appHelper.getColorByName(appContext, colorName), priorVerseColorId, 300, daily);
            }
        } else if (id == R.id.yellow) {
            colorName = "SoftYellow";
            if (bibleDatabase.toggleMark(verseId, appHelper.getColorId(colorName))) {
                appHelper.animateBackground(appContext, row, priorVerseColorId, appHelper.getColorByName(appContext, colorName), 300, daily);
                errorMessage = String.valueOf(getResources().getText(R.string.dmbsGraven));
                appHelper.showToast(appContext, rootView, errorMessage, "SHORT", 3);
            } else {
                appHelper.animateBackground(appContext, row, appHelper.getColorByName(appContext, colorName), priorVerseColorId, 300, daily);
            }
        } else if (id == R.id.skyblue) {
            colorName = "SoftSkyblue";
            if (bibleDatabase.toggleMark(verseId, appHelper.getColorId(colorName))) {
                appHelper.animateBackground(appContext, row, priorVerseColorId, appHelper.getColorByName(appContext, colorName), 300, daily);
                errorMessage = String.valueOf(getResources().getText(R.string.dmbsGraven));
                appHelper.showToast(appContext, rootView, errorMessage, "SHORT", 3);
            } else {
                appHelper.animateBackground(appContext, row, appHelper.getColorByName(appContext, colorName), priorVerseColorId, 300, daily);
            }
        } else if (id == R.id.marineblue) {
            colorName = "SoftMarineblue";
            if (bibleDatabase.toggleMark(verseId, appHelper.getColorId(colorName))) {
                appHelper.animateBackground(appContext, row, priorVerseColorId, appHelper.getColorByName(appContext, colorName), 300, daily);
                errorMessage = String.valueOf(getResources().getText(R.string.dmbsGraven));
                appHelper.showToast(appContext, rootView, errorMessage, "SHORT", 3);
            } else {
                appHelper.animateBackground(appContext, row, appHelper.getColorByName(appContext, colorName), priorVerseColorId, 300, daily);
            }
        }
        // Every other option ends here: the view is marked selected and loader 112 reloads, so row
        // colors reflect the new mark.
        view.setSelected(true);
        LoaderManager.getInstance(activity).restartLoader(112, null, this);
    }

    /**
     * Saves the tapped verse's id, position, prior color, number and text to preferences for
     * ykindsNeeds to read back, then opens the color sheet on the UI thread. The layout depends on
     * the SDK level, and the sheet is shown only while the activity is not finishing.
     */
    public void saveVerseColor(final String verseId, final int position, final int priorColor, final String verseNumber, final String verseText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ver_id_color", verseId);
                editor.putInt("ver_position_color", position);
                editor.putInt("ver_prior_color", priorColor);
                editor.putString("ygraceSufferber", verseNumber);
                editor.putString("ver_text", verseText);
                editor.apply();
                int layout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.layout.recomp_sanctua : R.layout.which_coming;
                View view = getLayoutInflater().inflate(layout, null);
                bottomSheet = new BottomSheetDialog(MiserabRepays.this);
                bottomSheet.setContentView(view);
                if (activity != null && !activity.isFinishing()) {
                    bottomSheet.show();
                }
            }
        });
    }
}
