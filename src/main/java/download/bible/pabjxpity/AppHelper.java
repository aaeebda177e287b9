package download.bible.pabjxpity;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.fragment.app.Fragment;
import app.bible.storage.BibleDatabase;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.snackbar.Snackbar;
import download.bible.DiscoveManner;
import download.bible.R;
import download.bible.StraitHands;
import download.bible.audqtwzsed.MiserabRepays;
import download.bible.commenrehea.FcmMessagingService;
import download.bible.ui.WebContentActivity;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;
import pub.devrel.easypermissions.PermissionRequest;

/** The app's shared helpers. */
public enum AppHelper {
    /**
     * As an enum constant, this is the one instance per process. It also holds forceFinish and
     * application for the whole process.
     */
    INSTANCE;

    public SharedPreferences getPrefs(Context context) {
        // This is the app's own private file. Alarm times and the toolbar and caller switches are
        // kept in the default preferences instead.
        return context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
    }

    /**
     * The database keeps its texts in a hidden form. No decoder ships with this build: the stored
     * value is handed on as it is.
     */
    public String decrypt(String text, String key) {
        return text;
    }

    /** Turns a stored "yyyy-MM-dd HH:mm:ss" timestamp into the locale's medium date. */
    public String formatDate(String date) {
        try {
            // Parsing uses Locale.US, so the stored digits read the same under any device locale.
            // The output uses the device's default locale.
            Date parsed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date);
            return java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(parsed);
        } catch (ParseException | NullPointerException e) {
            return date;
        }
    }

    /** Analytics is sent only while the device is online. */
    public boolean isAnalyticsEnabled(Context context) {
        return isNetworkAvailable(context);
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, or without a ConnectivityManager, the device counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Whether interstitials come from the app's own page instead of an ad network: the remote
     * config's "inters" value 2 picks the app's own page.
     */
    public boolean useAlternativeAd(Context context) {
        return getPrefs(context).getInt("inters", 0) == 2;
    }

    /**
     * Shows the app's own interstitial: the backend page {@code a/} (or {@code a/<page>/}) in the
     * web page screen.
     */
    public void showAlternativeAd(Context context, String page) {
        Intent intent = new Intent(context, WebContentActivity.class);
        // page must not be null. An empty page opens the root page "a".
        intent.putExtra("whoUrl", page.isEmpty() ? "a" : "a/" + page);
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The remote config's "nat" value: 1 = AdMob native ad in the banner slot, other = AdMob banner. */
    public int getNativeAdType(Context context) {
        // Until a config is stored, the default 1 gives a native ad.
        return getPrefs(context).getInt("nat", 1);
    }

    /** An anchored adaptive banner as wide as the activity's display. */
    public AdSize getBannerSize(Context context, Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The width is converted to dp and truncated. For example, 1080 px at density 2.625 gives
        // 411 dp.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, (int) (metrics.widthPixels / metrics.density));
    }

    /**
     * Fills the native ad layout (views {@code ad_headline}, {@code ad_body}, {@code ad_call_to_action})
     * from the ad and hands the ad to its view; without {@code showBody} the body is hidden (compact ad).
     */
    public void populateNativeAdView(NativeAd nativeAd, NativeAdView adView, boolean showBody) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        // A null body is hidden even when showBody is set.
        if (showBody && nativeAd.getBody() != null) {
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
            adView.getBodyView().setVisibility(View.VISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.GONE);
        }
        if (nativeAd.getCallToAction() != null) {
            ((TextView) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
            adView.getCallToActionView().setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the button's space in the layout, unlike the hidden body, which
            // takes none.
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        }
        // The ad is handed over last, after its asset views are registered and filled.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Sets the repeating alarm that sends action {@code action} to the receiver
     * {@code "download.bible." + receiverClass} at the time "H:M", once a day ("day") or once a week
     * ("week"); "never" only cancels it. The time is stored under {@code prefKey} and the frequency
     * under the same key with "Time" replaced by "Freq" (e.g. "verTime" / "verFreq") in the default
     * preferences, where the settings and the boot receiver read them.
     */
    public void scheduleAlarm(int requestCode, String time, Context context, String freq, String receiverClass, int action, String prefKey) {
        // The choice is stored before any scheduling, even for "never". prefKey must contain
        // "Time"; otherwise replace leaves it unchanged and the frequency overwrites the time
        // under the same key.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(prefKey, time).putString(prefKey.replace("Time", "Freq"), freq).apply();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The same request code, action and receiver class yield the same PendingIntent, so any
        // earlier alarm for it is found and replaced.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, alarmIntent(context, receiverClass, action), alarmFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        alarmManager.cancel(pendingIntent);
        if (freq.equals("never")) {
            // Cancelling the PendingIntent itself as well makes isAlarmScheduled report false
            // afterwards.
            pendingIntent.cancel();
            return;
        }
        // time must be "H:M" with numeric parts; anything else throws NumberFormatException or
        // ArrayIndexOutOfBoundsException.
        String[] parts = time.split(":");
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // A time that has passed, or equals now, moves to tomorrow. For example, "8:00" set at
        // 9:30 first fires at 8:00 the next day.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        // Any frequency other than "week" repeats daily.
        long interval = freq.equals("week") ? AlarmManager.INTERVAL_DAY * 7 : AlarmManager.INTERVAL_DAY;
        // Repeating alarms are inexact from Android 4.4 on, so the system may deliver them
        // somewhat late.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, pendingIntent);
    }

    private Intent alarmIntent(Context context, String receiverClass, int action) {
        // The action is the number as text, for example "1". It takes part in PendingIntent
        // matching, so scheduling and lookup must build it identically.
        return new Intent(String.valueOf(action)).setClassName(context, "download.bible." + receiverClass);
    }

    private int alarmFlags(int flags) {
        // FLAG_IMMUTABLE exists from API 23. Android 12 and later require a mutability flag on
        // every PendingIntent.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }

    /** Whether the daily-verse alarm (PorteEnemie, action "1") is currently set. */
    public boolean isAlarmScheduled(Context context) {
        // FLAG_NO_CREATE returns null instead of creating one, so this only looks. The request
        // code, receiver and action must match those used in rescheduleAlarms.
        return PendingIntent.getBroadcast(context, 1, alarmIntent(context, "shelomiqtph.PorteEnemie", 1), alarmFlags(PendingIntent.FLAG_NO_CREATE)) != null;
    }

    /** Sets the daily-verse alarm again at the stored time and frequency, if one was ever set. */
    public void rescheduleAlarms(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Nothing is scheduled until a time has been saved once.
        if (preferences.contains("verTime")) {
            scheduleAlarm(1, preferences.getString("verTime", getDefaultVerseTime()), context, preferences.getString("verFreq", "day"), "shelomiqtph.PorteEnemie", 1, "verTime");
        }
    }

    /** A system broadcast (boot, update, time change): the alarms are set again. */
    public void handleBroadcast(Context context) {
        // The application context is used because it outlives the receiver call that passes the
        // context in.
        rescheduleAlarms(context.getApplicationContext());
    }

    /** The daily-verse time used until the user picks one, as "H:M". */
    public String getDefaultVerseTime() {
        return "8:00";
    }

    /**
     * The last daily verse (stored by PorteEnemie as "bookId|bookNumber|chapter|verse|background|
     * chapterCount|bookName|text") as the list its readers parse: 0 chapter count, 1 text, 2 book id,
     * 3 book name, 4 verse, 5 chapter, 6 book number, 7 background. Empty when none was stored yet.
     */
    public ArrayList<String> getDailyVerse(Context context) {
        ArrayList<String> list = new ArrayList<>();
        // The limit of 8 keeps any "|" inside the verse text in the last field. An empty or
        // shorter value gives fewer than 8 fields and an empty list.
        String[] fields = getPrefs(context).getString("dailyVerse", "").split("\\|", 8);
        if (fields.length == 8) {
            // For example, "43|43|3|16|2|21|Book|text" gives [21, text, 43, Book, 16, 3, 43, 2].
            list.addAll(Arrays.asList(fields[5], fields[7], fields[0], fields[6], fields[3], fields[2], fields[1], fields[4]));
        }
        return list;
    }

    /** A random index into the verse-card backgrounds (R.array.verse_backgrounds). */
    public int getBackgroundIndex(Context context) {
        TypedArray backgrounds = context.getResources().obtainTypedArray(R.array.verse_backgrounds);
        int count = backgrounds.length();
        backgrounds.recycle();
        // With an empty array, nextInt(0) throws IllegalArgumentException.
        return new Random().nextInt(count);
    }

    /** The verse-card background with that index. */
    public Drawable getBackground(Context context, int index) {
        TypedArray backgrounds = context.getResources().obtainTypedArray(R.array.verse_backgrounds);
        // The modulo keeps a larger index in range; for example, 12 with 10 backgrounds gives 2.
        // The index must not be negative.
        Drawable drawable = backgrounds.getDrawable(index % backgrounds.length());
        backgrounds.recycle();
        return drawable;
    }

    /** Draws a drawable into a bitmap of its own size. */
    public Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            // The drawable's own bitmap is returned, not a copy, so callers must not recycle or
            // change it.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable without an intrinsic size reports -1, for example a plain colour, which makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /** The app's window look: the status bar is drawn in the dark primary colour. */
    public void setupWindow(Context context, Window window) {
        // setStatusBarColor takes effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
    }

    /** Makes sure the bundled database is installed (copied or upgraded in the background if not). */
    public void initStorage(Context context) {
        // Once ready is set, the database is not checked again.
        if (!StraitHands.ready) {
            BibleDatabase.getInstance(context).ensureDatabase();
        }
    }

    /** Applies the app's text size: the configuration's font scale, for this screen's resources. */
    public void applyFontScale(Context context, Configuration configuration, float scale) {
        configuration.fontScale = scale;
        // Only resources read after this call get the new scale; views that are already inflated
        // keep their text size.
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }

    /** Fades a view in over the given milliseconds (the book grid when the tab changes). */
    public void animateView(View view, int duration) {
        // Alpha is reset to 0 first, so the fade always starts from invisible, even if an earlier
        // fade was still running.
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(duration).start();
    }

    /**
     * Offers a feature once the user has used the app a while: "tool" the toolbar notification,
     * "dial" a verse after each phone call. Yes switches it on and stops the offer (pref "rateMeTool"
     * / "rateMeCall" = 1); "Not now" leaves it to be offered again. The dialog is shown and returned.
     */
    public Dialog createDialog(final Context context, final String kind) {
        // Any kind other than "tool" is treated as "dial".
        final boolean tool = kind.equals("tool");
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.popupRationaleStyle)
                .setMessage(tool ? R.string.home_tool_message : R.string.home_dial_message)
                .setPositiveButton(R.string.home_offer_yes, (d, which) -> {
                    if (tool) {
                        setToolbarEnabled(context, true);
                        startToolbar(context);
                    } else {
                        // The switch is turned on before the permission is asked for, so it stays
                        // on even if READ_PHONE_STATE is refused.
                        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_caller", true).apply();
                        if (context instanceof Activity) {
                            // The result of request code 1 goes to the activity's
                            // onRequestPermissionsResult. A context that is not an activity gets
                            // no permission request at all.
                            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                        }
                    }
                    // This is written only on yes; the negative button just dismisses, so the
                    // offer comes back.
                    getPrefs(context).edit().putInt(tool ? "rateMeTool" : "rateMeCall", 1).apply();
                })
                .setNegativeButton(R.string.home_offer_later, null)
                .create();
        dialog.show();
        return dialog;
    }

    /** The rating prompt sends the user to the store page, so it needs a connection. */
    public boolean canShowPromoDialog(Context context) {
        return isNetworkAvailable(context);
    }

    /** Asks for a rating on Google Play; "Rate now" opens the store page and stops the prompt (pref "rateMeNow" = 1). */
    public Dialog showPromoDialog(final Context context, Activity activity) {
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.popupRationaleStyle)
                .setTitle(R.string.home_rate_title)
                .setMessage(R.string.home_rate_message)
                .setPositiveButton(R.string.home_rate_yes, (d, which) -> {
                    getPrefs(context).edit().putInt("rateMeNow", 1).apply();
                    rateApp(context);
                })
                .setNegativeButton(R.string.home_rate_later, null)
                .create();
        // Showing a dialog on a finishing activity can fail with a bad window token. The dialog is
        // returned either way.
        if (!activity.isFinishing()) {
            dialog.show();
        }
        return dialog;
    }

    /** Opens the app's page in the Play Store app, or on the web where there is no store app. */
    public void rateApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // FLAG_ACTIVITY_NEW_TASK is set because the context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // This is the web page for devices that have no app for "market:" links.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** Whether the remote config switched on the store ("str", pref "store") or video ("vid", pref "video") pages. */
    public boolean isFeatureEnabled(Context context, String feature) {
        // Any feature other than "str" reads the "video" flag.
        return getPrefs(context).getInt(feature.equals("str") ? "store" : "video", 0) == 1;
    }

    /** Opens the store ("str") or video ("vid") web page. */
    public void openFeature(Context context, String feature) {
        Intent intent = new Intent(context, WebContentActivity.class);
        intent.putExtra("whoUrl", feature);
        // No FLAG_ACTIVITY_NEW_TASK is added, so the context should be an activity.
        context.startActivity(intent);
    }

    /** The user is (true) or is no longer (false) using the app, e.g. after confirming Exit. */
    public void setActive(Context context, boolean active) {
        StraitHands.inForeground = active;
    }

    /** An entry screen (splash, home) is destroyed: when it is really finishing, not recreated, the in-use flag takes the given value. */
    public void release(boolean active, Activity activity) {
        // isFinishing is false during a configuration change, so a rotation leaves the flag as it
        // is.
        if (activity.isFinishing()) {
            setActive(activity.getApplicationContext(), active);
        }
    }

    /** The chapter last opened in that book (pref "last" + book name), or null. */
    public String getSavedChapter(Context context, String bookName) {
        return getPrefs(context).getString("last" + bookName, null);
    }

    /** The remote config allows the settings shortcut (pref "shortcut" = 1) and the launcher can pin it. */
    public boolean shouldShowShortcut(Context context) {
        return getPrefs(context).getInt("shortcut", 0) == 1 && ShortcutManagerCompat.isRequestPinShortcutSupported(context);
    }

    /** Asks the launcher to pin a shortcut to the settings; records the app version it was offered for ("ShorcutInstalled"). */
    public void createShortcut(Context context) {
        Intent intent = new Intent(context, SettingsShortcutActivity.class).setAction(Intent.ACTION_VIEW);
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, "settings")
                .setShortLabel(context.getString(R.string.home_shortcut_label))
                .setIcon(IconCompat.createWithResource(context, R.drawable.ic_launcher))
                .setIntent(intent)
                .build();
        ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
        getPrefs(context).edit().putInt("ShorcutInstalled", getVersionCode(context)).apply();
    }

    /** Highlight colours in mark-code order: a verse's "mark" 1 is the first name, 10 the last; 0 is no mark. */
    private static final String[] MARK_COLOR_NAMES = {"SoftGray", "SoftBrown", "SoftOrange", "SoftYellow", "SoftGreen",
            "SoftSkyblue", "SoftBlue", "SoftMarineblue", "SoftViolet", "SoftPink"};
    private static final int[] MARK_COLOR_RES = {R.color.mark_soft_gray, R.color.mark_soft_brown, R.color.mark_soft_orange,
            R.color.mark_soft_yellow, R.color.mark_soft_green, R.color.mark_soft_skyblue, R.color.mark_soft_blue,
            R.color.mark_soft_marineblue, R.color.mark_soft_violet, R.color.mark_soft_pink};

    /** The colour name of a stored (non-zero) mark code. */
    public String getColorName(int mark) {
        // mark must be 1..10. A 0 has no name and throws ArrayIndexOutOfBoundsException.
        return MARK_COLOR_NAMES[mark - 1];
    }

    /** The mark code stored for a colour name ("SoftGray" is 1). */
    public int getColorId(String colorName) {
        // An unknown name gives 0 (indexOf -1 plus 1), the no-mark code.
        return Arrays.asList(MARK_COLOR_NAMES).indexOf(colorName) + 1;
    }

    /** The ARGB value of a highlight colour name. */
    public int getColorByName(Context context, String colorName) {
        // An unknown name gives index -1 here, and the array access throws.
        return context.getResources().getColor(MARK_COLOR_RES[getColorId(colorName) - 1]);
    }

    /**
     * Fades a row's background from one colour to another. The row is null when it is scrolled
     * off screen; the list draws it from the database when it comes back. {@code daily} is the
     * caller's daily-view code; the fade is the same in every view.
     */
    public void animateBackground(Context context, final View row, int fromColor, int toColor, int duration, int daily) {
        // There is nothing to fade for an off-screen row.
        if (row == null) return;
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                row.setBackgroundColor((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    /** The row shown at a list position (header rows included), or null when it is off screen. */
    public View getChildView(int position, ListView listView) {
        // getChildAt counts only visible children, so the position is made relative to the first
        // visible one. For example, position 12 with 10 first visible is child 2; a position
        // outside the visible range gives null.
        return listView.getChildAt(position - listView.getFirstVisiblePosition());
    }

    /** Converts density-independent pixels to whole pixels. */
    public int dpToPx(Context context, float dp) {
        // For example, 16 dp at density 2.625 gives 42 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Shows a message at the bottom of the screen. {@code length} is "LONG" or "SHORT"; {@code kind}
     * is what the message is about as the callers give it (0 information, 1 favourites, 2 notes,
     * 3 highlights, 4 reading aloud); every kind is shown the same way.
     */
    public void showToast(Context context, ViewGroup rootView, String message, String length, int kind) {
        // Any length other than "LONG" is shown short.
        Snackbar.make(rootView, message, "LONG".equals(length) ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
    }

    /**
     * The text that shares or copies a verse: "Book chapter:verse" and the verse as plain text.
     * "FB" is the quote of a Facebook post, which carries the store link itself; "WA" (WhatsApp,
     * reference in bold) and "Other" end with the app's store link.
     */
    public String buildShareText(Context context, String kind, String bookName, String chapter, String verse, String verseText) {
        String reference = bookName + " " + chapter + ":" + verse;
        // The stored verse may contain HTML; fromHtml drops the tags and decodes entities.
        String text = Html.fromHtml(verseText).toString().trim();
        if (kind.equals("FB")) {
            // No link is added here.
            return "\"" + text + "\" " + reference;
        }
        String link = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        if (kind.equals("WA")) {
            // The asterisks are WhatsApp's bold markup.
            return "*" + reference + "* " + text + "\n" + link;
        }
        // Any other kind falls through to the plain format.
        return reference + " " + text + "\n" + link;
    }

    /** A verse text as the screens show it: the stored text passed through {@link #decrypt}. */
    public String formatVerseText(String verseText, String mode) {
        return decrypt(verseText, mode);
    }

    /** Opens the reader at a verse of a chapter. */
    public void openVerse(Context context, String bookName, int chapter, int bookId, int verse, int chapterCount, int daily) {
        Intent intent = new Intent(context, MiserabRepays.class);
        intent.putExtra("Book", bookId);
        intent.putExtra("Chap", chapter);
        intent.putExtra("Ver", verse);
        intent.putExtra("ChapQuant", chapterCount);
        intent.putExtra("BookName", bookName);
        intent.putExtra("Daily", daily);
        // No FLAG_ACTIVITY_NEW_TASK is added, so the context should be an activity.
        context.startActivity(intent);
    }

    /** Whether WhatsApp is installed on the device. */
    public boolean isWhatsAppInstalled(Context context) {
        try {
            // For apps targeting Android 11 or later, another package is visible here only if the
            // manifest declares it in queries.
            context.getPackageManager().getPackageInfo("com.whatsapp", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The "Reading aloud…" tip is shown the first three times speech starts (pref "ttsTipCount"). */
    public boolean shouldShowTip(Context context) {
        int shown = getPrefs(context).getInt("ttsTipCount", 0);
        // This counts answers, not actual displays: each true result uses up one of the three.
        if (shown >= 3) {
            return false;
        }
        getPrefs(context).edit().putInt("ttsTipCount", shown + 1).apply();
        return true;
    }

    /** Ads can be shown: the user has not removed them and there is a connection to load them over. */
    public boolean isAdEnabled(Context context) {
        return !getPrefs(context).getBoolean("isPurchased", false) && isNetworkAvailable(context);
    }

    /**
     * The remote config's "natives" value: which ad starts the reader's banner slot (1 Audience
     * Network native banner, 2 AdMob native, 3 the app's web banner, 4 AdMob banner, 0 none).
     * Until a config is stored the chain starts at 1 and falls through to the web banner.
     */
    public int getBannerType(Context context) {
        return getPrefs(context).getInt("natives", 1);
    }

    /**
     * After chapter navigation: every tenth chapter opened in this run (StraitHands.launchCount)
     * asks for a rating, until the user has rated (pref "rateMeNow") and only with a connection.
     */
    public void showRatingPrompt(Context context, Activity activity) {
        // 0 % 10 is 0, so a count of 0 also asks, as do 10, 20 and so on.
        if (StraitHands.launchCount % 10 == 0 && getPrefs(context).getInt("rateMeNow", 0) == 0 && canShowPromoDialog(context)) {
            showPromoDialog(context, activity);
        }
    }

    /**
     * OEM auto-start managers (Xiaomi, Letv, Huawei, Oppo/ColorOS, Vivo, Asus); the settings and the
     * onboarding start the first one that resolves on the device.
     */
    public final Intent[] autostartIntents = {
            new Intent().setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")),
            new Intent().setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity")),
            new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")),
            new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")),
            new Intent().setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")),
            new Intent().setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity")),
            new Intent().setComponent(new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")),
            new Intent().setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")),
            new Intent().setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")),
            new Intent().setComponent(new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"))
    };

    /** The toolbar notification cannot be shown while the app's notifications are blocked. */
    public boolean isToolbarUnavailable(Context context) {
        return !NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /** The settings switch "pref_toolbar" (default preferences). */
    public boolean isToolbarEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_toolbar", false);
    }

    public void setToolbarEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_toolbar", enabled).apply();
    }

    /** Records whether ToolbarService is showing its notification (pref "toolbarRunning"). */
    public void setToolbarRunning(Context context, boolean running) {
        getPrefs(context).edit().putBoolean("toolbarRunning", running).apply();
    }

    /** Starts the foreground ToolbarService with the shortcut notification. */
    public void startToolbar(Context context) {
        // A service started this way must call startForeground within a few seconds, or the system
        // stops the app.
        ContextCompat.startForegroundService(context, new Intent(context, ToolbarService.class));
    }

    /**
     * The words of a TTS voice description ("male 1 local") in the app's language: each word that
     * has a string "tts_word_<word>" is replaced by it, the others stay as they are.
     */
    public String localize(String text) {
        Context context = StraitHands.getAppContext();
        StringBuilder out = new StringBuilder();
        // The text is split on runs of whitespace; an empty or blank text gives "".
        for (String word : text.trim().split("\\s+")) {
            // The word is lower-cased with Locale.ROOT so that the device locale cannot change the
            // letters. A word that is not a valid resource name finds nothing and is kept.
            int id = context.getResources().getIdentifier("tts_word_" + word.toLowerCase(Locale.ROOT), "string", context.getPackageName());
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(id != 0 ? context.getString(id) : word);
        }
        return out.toString();
    }

    /** Whether this process has gone through the start screen. */
    public boolean isStarted(Context context) {
        return StraitHands.splashStarted;
    }

    /** The start screen is needed while the bundled database has not been installed. */
    public boolean shouldShowStartScreen(Context context) {
        return !StraitHands.ready && !getPrefs(context).getBoolean("umilcahBurden", false);
    }

    /**
     * True when the app may already draw over other apps; otherwise opens the system screen for it
     * (the fragment gets the result in onActivityResult) and returns false.
     */
    public boolean requestOverlayPermission(Context context, Fragment fragment) {
        // Below Android 6, drawing over other apps is granted at install.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) {
            return true;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
        // The fragment's onActivityResult must check request code 45.
        fragment.startActivityForResult(intent, 45);
        return false;
    }

    /** An EasyPermissions request for one permission from a fragment, in the app's dialog style. */
    public PermissionRequest buildPermissionRequest(Context context, Fragment fragment, int requestCode, String permission) {
        return new PermissionRequest.Builder(fragment, requestCode, permission)
                .setRationale(context.getString(R.string.settings_permission_rationale))
                .setTheme(R.style.popupRationaleStyle)
                .build();
    }

    /** Leaves a first-run screen for the home screen, telling it who called ("Ref"). */
    public void openActivity(Context context, String ref) {
        Intent intent = new Intent(context, DiscoveManner.class);
        intent.putExtra("Ref", ref);
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        // The first-run screen is finished so that back does not return to it.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /** Set by a "FOR" push: every screen that checks shouldFinish closes itself. */
    private boolean forceFinish;

    /** The application the helpers read their app-wide data from (set as the first screens open). */
    private Application application;

    /** The app is (re)entered: keeps the application, clears a past forced finish and starts installing the database. */
    public void init(Application application) {
        this.application = application;
        // A forced finish left over from an earlier push in this process is cleared on re-entry.
        forceFinish = false;
        initStorage(application);
    }

    /** Xiaomi (MIUI) devices need their own "start in background" permission. */
    public boolean isXiaomi() {
        // The comparison ignores case because the reported manufacturer's capitalisation varies.
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The user has been sent to the ROM's autostart panel (flag written by the permission slides and settings). */
    public boolean hasChinesePermission(Context context) {
        return getPrefs(context).getInt("chinesePermission", 0) == 1;
    }

    /** The user has been sent to MIUI's permission editor (flag written by the permission slides). */
    public boolean hasXiaomiPermission(Context context) {
        return getPrefs(context).getInt("xiaomiPermission", 0) == 1;
    }

    /** Drawing over other apps is a permission of its own from Android 6 on. */
    public boolean needsOverlayPermission(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** Switches the ad services on for a user who has not removed the ads. */
    public void initServices(Context context) {
        // A purchase turns both networks off, and they are switched back on if it is missing.
        boolean showAds = !getPrefs(context).getBoolean("isPurchased", false);
        StraitHands.admobEnabled = showAds;
        StraitHands.facebookEnabled = showAds;
    }

    /** What the remote-config request tells the server about this install. */
    public JSONObject getRequestData(Context context) {
        JSONObject data = new JSONObject();
        try {
            data.put("package", context.getPackageName());
            data.put("ver_code", getVersionCode(context));
            data.put("ver_name", getVersionName(context));
            data.put("language", Locale.getDefault().toString());
            data.put("country", getCountry(context));
            data.put("uid", getUserId(context));
            // This is "0" until the install referrer has been stored.
            data.put("ref", getPrefs(context).getString("installRef", "0"));
            data.put("opens", getPrefs(context).getInt("timesApp", 0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /** The request data as the form value the server reads: Base64 of its JSON text. */
    public String encodeRequest(JSONObject data) {
        return encode(data.toString());
    }

    /** Base64 (UTF-8, no line breaks) of a value sent to or kept for the server. */
    public String encode(String value) {
        // NO_WRAP avoids the line break that DEFAULT inserts every 76 characters. For example,
        // "{}" becomes "e30=".
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** The current text mode (what StraitHands.language holds). */
    public String getState() {
        return StraitHands.language;
    }

    public String stateToString(Object state) {
        return String.valueOf(state);
    }

    /** A screen that was left (the splash put in the background) goes on to the home screen. */
    public void handleReturn(Activity activity, String ref) {
        Intent intent = new Intent(activity, DiscoveManner.class);
        intent.putExtra("Ref", ref);
        activity.startActivity(intent);
        activity.finish();
    }

    /** The install referrer is read once, until it is stored. */
    public boolean shouldCheckReferrer(Context context) {
        return !getPrefs(context).contains("installRef");
    }

    /** Links from a push are opened only while the app is on screen. */
    public boolean canOpenLinks(Context context) {
        android.app.ActivityManager.RunningAppProcessInfo info = new android.app.ActivityManager.RunningAppProcessInfo();
        android.app.ActivityManager.getMyMemoryState(info);
        // Importance values fall as importance rises, so <= IMPORTANCE_VISIBLE means foreground or
        // visible.
        return info.importance <= android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    /** Opens a URI (web page, store page, app link) in the app that handles it. */
    public void openUri(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app handles the URI, the error is only logged.
            e.printStackTrace();
        }
    }

    /** A "FOR" push: the device registers with the push server again and the open screens close. */
    public void handleForceMessage(Context context) {
        forceFinish = true;
        FcmMessagingService.getInstance().registerDevice(context);
    }

    public boolean shouldFinish(Activity activity) {
        return forceFinish;
    }

    public String getAppName() {
        // This falls back to the application context until init has run.
        Context context = application != null ? application : StraitHands.getAppContext();
        return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }

    /** The Android version of the device. */
    public String getVersion() {
        return Build.VERSION.RELEASE;
    }

    /** The SIM or network country, else the locale's. */
    public String getCountry(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephony == null ? null : telephony.getSimCountryIso();
        if ((country == null || country.isEmpty()) && telephony != null)
            country = telephony.getNetworkCountryIso();
        if (country == null || country.isEmpty())
            country = Locale.getDefault().getCountry();
        // The result is upper-cased so that SIM values ("us") match locale values ("US"). If the
        // locale has no country, "" is returned.
        return country.toUpperCase(Locale.US);
    }

    private PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is installed while it runs, so the checked exception is turned
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    public int getVersionCode(Context context) {
        return packageInfo(context).versionCode;
    }

    public String getVersionName(Context context) {
        return packageInfo(context).versionName;
    }

    /** The store that installed the app ("" when it was side-loaded). */
    public String getInstallSource(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer == null ? "" : installer;
    }

    /** 1 when the app of that network is installed: 1 Facebook, 2 Twitter, 3 Instagram, 4 WhatsApp, 5 Chrome. */
    public int getSocialState(int network, Context context) {
        String[] packages = {"com.facebook.katana", "com.twitter.android", "com.instagram.android", "com.whatsapp", "com.android.chrome"};
        try {
            // network must be 1..5; other values throw ArrayIndexOutOfBoundsException.
            context.getPackageManager().getPackageInfo(packages[network - 1], 0);
            return 1;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** A random id made on first use and kept in the preferences. */
    public String getUserId(Context context) {
        String id = getPrefs(context).getString("userId", null);
        if (id == null) {
            // This is made once per install; clearing the app's data gives a new id.
            id = UUID.randomUUID().toString();
            getPrefs(context).edit().putString("userId", id).apply();
        }
        return id;
    }

    public boolean isDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public boolean isEmulator(Context context) {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.FINGERPRINT.contains("robolectric") || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu");
    }
}
