/*
 * Drives the push and registration paths end to end. Host boots the app, a local backend records
 * registrations, and messages reach FcmMessagingService as MESSAGING_EVENT intents. Each test then
 * checks what the app did: what the backend recorded, which notification was posted, which
 * activity started or which alarm was scheduled. Tests that start a backend keep it in the backend
 * field, so stopBackend() stops it after each test even when an assertion fails.
 */
package download.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import backend.BackendServer;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import download.bible.commenrehea.FcmMessagingService;
import download.bible.host.Host;
import download.bible.pabjxpity.AppHelper;
import download.bible.start.SplashActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private BackendServer backend;

    @After
    public void stopBackend() {
        // Tests that only deliver messages never start a backend and leave the field null, which
        // this guard skips.
        if (backend != null) {
            backend.stop();
        }
    }

    /** The host's Play Store: the install referrer service answers with this referrer. */
    private static void playStoreWithReferrer(Application app, String referrer) {
        // The install referrer client binds to this component. The package, an exported service,
        // an intent filter for the bind action and a bound stub are all registered, and the stub's
        // c method answers every request with the referrer under install_referrer.
        ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo store = new PackageInfo();
        store.packageName = service.getPackageName();
        store.versionCode = 90000000;
        shadowOf(app.getPackageManager()).installPackage(store);
        ServiceInfo info = shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        info.exported = true;
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle answer = new Bundle();
                answer.putString("install_referrer", referrer);
                return answer;
            }
        });
    }

    /** FCM delivers a message to the app's messaging service as the stand-in documents it. */
    private static void deliver(String... data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // data is read as key and value pairs; the i + 1 bound drops an unpaired trailing key.
        // After startCommand the clock advances 1.5 seconds so work the service posts to the
        // looper finishes before the checks.
        for (int i = 0; i + 1 < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        Robolectric.buildService(FcmMessagingService.class, intent).create().startCommand(0, 1);
        Host.advance(1500);
    }

    private static Notification posted(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification the app posts under id 482958; null means none was posted.
        return shadowOf(manager).getNotification(482958);
    }

    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void launchRegistersTheDeviceWithTheBackend() throws Exception {
        Application app = Host.boot();
        backend = Host.backend();
        // Six seconds let the splash finish registering. The single record must carry the stored
        // registration id and user id, package download.bible, version 1, ads 0, an empty billing
        // field and every listed key.
        Host.launch(SplashActivity.class, 6000);
        List<String> records = backend.getRegistrations();
        assertEquals(1, records.size());
        JSONObject record = new JSONObject(records.get(0));
        SharedPreferences prefs = AppHelper.INSTANCE.getPrefs(app);
        assertEquals(prefs.getString("registration_id", null), record.getString("gcm_regid"));
        assertEquals(1, prefs.getInt("appVersion", 0));
        assertEquals("download.bible", record.getString("package"));
        assertEquals(1, record.getInt("ver_code"));
        assertEquals(prefs.getString("userId", null), record.getString("uid"));
        assertEquals(0, record.getInt("ads"));
        assertEquals("", record.getString("billing"));
        for (String key : new String[] {"name", "version", "language", "country", "source", "fb", "tw", "ig", "wa", "ch", "ref", "debug", "emulator"}) {
            assertTrue(key, record.has(key));
        }

        // The same version on the next launch does not register again; another version does.
        Host.launch(SplashActivity.class, 1000);
        assertEquals(1, backend.getRegistrations().size());
        prefs.edit().putInt("appVersion", 0).commit();
        Host.launch(SplashActivity.class, 1000);
        assertEquals(2, backend.getRegistrations().size());
    }

    @Test
    public void forceMessageRegistersAgainWithTheReferrerTheSplashStored() throws Exception {
        Application app = Host.boot();
        // The splash reads the install referrer from the store service and keeps it as installRef.
        playStoreWithReferrer(app, "utm_source=push_test");
        backend = Host.backend();
        Host.launch(SplashActivity.class, 6000);
        assertEquals("utm_source=push_test", AppHelper.INSTANCE.getPrefs(app).getString("installRef", null));

        // A message titled FOR triggers a second registration whose ref is the stored referrer.
        // Afterwards shouldFinish(null) reports true.
        deliver("Title", "FOR", "Description", "");
        List<String> records = backend.getRegistrations();
        assertEquals(2, records.size());
        assertEquals("utm_source=push_test", new JSONObject(records.get(1)).getString("ref"));
        assertTrue(AppHelper.INSTANCE.shouldFinish(null));
    }

    @Test
    public void messagePostsANotificationWithItsPictureThatOpensItsLink() throws Exception {
        Application app = Host.boot();
        backend = Host.backend();
        Path dir = backend.getRegistrationsFile().getParent();
        // A 40 by 20 PNG is written next to the registrations file, so the backend serves it at
        // its base URL as big.png for the BigImg field.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("big.png").toFile());

        deliver("Title", "Psalm of the day", "Description", "The <b>Lord</b> is my shepherd",
                "Link", "https://example.org/psalm", "BigImg", backend.getBaseUrl() + "big.png");
        Notification notification = posted(app);
        assertNotNull(notification);
        // The notification uses the channel named by that string resource and shows the title and
        // the downloaded picture. Its content intent is immutable and views the Link when sent.
        assertEquals(app.getString(R.string.hsapphirUevx), notification.getChannelId());
        assertEquals("Psalm of the day", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        notification.contentIntent.send();
        Intent opened = started();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/psalm", opened.getDataString());
    }

    @Test
    public void messageWithoutLinkOrPictureOpensTheLauncher() throws Exception {
        Application app = Host.boot();
        // Without Link or BigImg, the notification has no picture and its content intent starts
        // SplashActivity.
        deliver("Title", "Verse", "Description", "Text", "Extra", "1");
        Notification notification = posted(app);
        assertNull(notification.extras.get(Notification.EXTRA_PICTURE));
        notification.contentIntent.send();
        assertEquals(SplashActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void webAndUriMessagesOpenTheirLinks() throws Exception {
        Application app = Host.boot();
        // WEB and URI titles start a view activity for the Link at once, with
        // FLAG_ACTIVITY_NEW_TASK as starting from a service context requires. The check on
        // posted() afterwards shows neither posts a notification.
        deliver("Title", "WEB", "Description", "", "Link", "https://example.org/web");
        Intent opened = started();
        assertEquals("https://example.org/web", opened.getDataString());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        deliver("Title", "URI", "Description", "", "Link", "market://details?id=download.bible");
        assertEquals("market://details?id=download.bible", started().getDataString());
        assertNull(posted(app));
    }

    @Test
    public void alarmMessageReschedulesTheDailyVerse() throws Exception {
        Application app = Host.boot();
        // The daily-verse time and frequency live in the default preferences, and an ALA message
        // reschedules the alarm from them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("verTime", "7:30").putString("verFreq", "week").commit();
        deliver("Title", "ALA", "Description", "");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // week gives an interval of seven days. The trigger time is checked only by hour and
        // minute, since its date depends on the current clock.
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
    }
}
