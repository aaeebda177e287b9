package download.bible.pabjxpity;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The service that ToolbarService stops once the toolbar notification runs; nothing binds to it. */
public class BackgroundService extends Service {

    /**
     * Returning null makes any bind attempt fail, so it only runs when started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
