/*
 * Runs as a foreground service that keeps a notification with six buttons on screen for quick
 * access to the app's screens. onCreate and onStartCommand both call startForegroundNotification.
 * Its foregroundStarted flag makes it rebuild the notification only until startForeground succeeds
 * once. Below Android 12 the buttons send their action to ToolbarActionService; from Android 12
 * they open SplashActivity with the action as an extra. The service records its running state
 * through AppHelper and stops BackgroundService after setting up the notification.
 */
package download.bible.pabjxpity;

import download.bible.DiscoveManner;
import download.bible.start.SplashActivity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import download.bible.R;

public class ToolbarService extends Service {
    private final AppHelper settings = AppHelper.INSTANCE;
    private final Analytics logger = Analytics.INSTANCE;

    public String channelId;
    /**
     * Set only after startForeground succeeds, so a failed attempt is repeated on the next start
     * command.
     */
    private boolean foregroundStarted = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        settings.setToolbarRunning(getApplicationContext(), false);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * A start with an intent returns START_STICKY, so the system restarts the service after
     * killing it. Such a restart can deliver a null intent, and returning NOT_STICKY then prevents
     * a further restart.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotification(this);
        if (intent == null) {
            return START_NOT_STICKY;
        } else {
            return START_STICKY;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the task clears both the running and the enabled flags, while onDestroy clears
        // only the running one.
        settings.setToolbarRunning(getApplicationContext(), false);
        settings.setToolbarEnabled(getApplicationContext(), false);
    }

    private void startForegroundNotification(Context context) {
        if (!foregroundStarted) {
            // The channel id must be set before createNotificationChannel reads it.
            channelId = getPackageName() + ".toolbarService";
            createNotificationChannel();

            Intent activityIntent = new Intent(context, DiscoveManner.class);

            int layout;
            // The layout is chosen by Android version: one for 12 and later, one for 5 to 11, and
            // one below 5.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                layout = R.layout.herself_becau;
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    layout = R.layout.makkeda_residu;
                } else {
                    layout = R.layout.immedia_preci;
                }
            }
            RemoteViews remoteViewsCollapsed = new RemoteViews(context.getPackageName(), layout);

            Intent bibleIntent = new Intent(this, ToolbarActionService.class);
            Intent favoritesIntent = new Intent(this, ToolbarActionService.class);
            Intent notesIntent = new Intent(this, ToolbarActionService.class);
            Intent dailyIntent = new Intent(this, ToolbarActionService.class);
            Intent randomIntent = new Intent(this, ToolbarActionService.class);
            Intent settingsIntent = new Intent(this, ToolbarActionService.class);

            bibleIntent.setAction("Bible");
            favoritesIntent.setAction("Favorites");
            notesIntent.setAction("Notes");
            dailyIntent.setAction("Daily");
            randomIntent.setAction("Random");
            settingsIntent.setAction("Settings");


            int pendingFlag;
            // Android 12 requires an explicit mutability flag on every PendingIntent.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
            }else{
                pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT;
            }

            // Request codes 0 to 5 keep the six PendingIntents apart. From Android 12 the splash
            // intents differ only in extras, which do not count when PendingIntents are compared.
            // A shared code would let FLAG_UPDATE_CURRENT merge them into one carrying the last
            // action.
            remoteViewsCollapsed.setOnClickPendingIntent(R.id.vaycbVkqm, buttonIntent(0, bibleIntent, pendingFlag));
            remoteViewsCollapsed.setOnClickPendingIntent(R.id.puqzwrFeed, buttonIntent(1, favoritesIntent, pendingFlag));
            remoteViewsCollapsed.setOnClickPendingIntent(R.id.zearlyMartyrs, buttonIntent(2, notesIntent, pendingFlag));
            remoteViewsCollapsed.setOnClickPendingIntent(R.id.sfourtBehav, buttonIntent(3, dailyIntent, pendingFlag));
            remoteViewsCollapsed.setOnClickPendingIntent(R.id.htestimJoine, buttonIntent(4, randomIntent, pendingFlag));
            remoteViewsCollapsed.setOnClickPendingIntent(R.id.ixqmfuBurns, buttonIntent(5, settingsIntent, pendingFlag));

            // Tapping the notification outside the buttons opens DiscoveManner.
            PendingIntent pendingIntent;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_MUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(context, 0, activityIntent, 0);
            }

            Notification notification;


                notification = new NotificationCompat.Builder(context, channelId)
                        .setContentTitle(getResources().getString(R.string.sebedmAppea))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentIntent(pendingIntent)
                        .setSound(null)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContent(remoteViewsCollapsed)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(getResources().getString(R.string.sebedmAppea)))
                        .setContentIntent(pendingIntent)
                        .build();


            // The expanded notification reuses the same views, so the buttons appear in both
            // sizes.
            notification.bigContentView = remoteViewsCollapsed;

            try {
                // Id 1 identifies this foreground notification; a failure is only logged.
                startForeground(1, notification);
                foregroundStarted = true;
            } catch (Exception e) {
                logger.logEvent(context, "Tool service", "User country", "Error: " + e);
            }

            // These two steps run on every pass through this block, including a pass where
            // startForeground threw.
            settings.setToolbarRunning(getApplicationContext(), true);
            stopService(new Intent(this, BackgroundService.class));
        }

    }

    /**
     * From Android 12 on, a service that a notification starts may not open a screen, so the button
     * opens the splash with its action, which leads on to the same screen.
     */
    private PendingIntent buttonIntent(int requestCode, Intent actionIntent, int flags) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return PendingIntent.getService(this, requestCode, actionIntent, flags);
        }
        Intent splashIntent = new Intent(this, SplashActivity.class).putExtra("Action", actionIntent.getAction());
        return PendingIntent.getActivity(this, requestCode, splashIntent, flags);
    }

    public void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Low importance posts the toolbar without sound or a pop-up; the channel name is the
            // package name plus .service.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, getPackageName() + ".service", NotificationManager.IMPORTANCE_LOW);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager!=null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }
}
