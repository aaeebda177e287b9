package download.bible.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatDelegate;

import com.facebook.internal.FacebookInitProvider;

import app.bible.storage.BibleDatabase;
import backend.BackendServer;
import download.bible.StraitHands;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.time.Duration;

/**
 * The host's part of a run under Robolectric, as a device would do it: the manifest's providers and normal
 * permissions at start, activities built from the intents the app itself starts, the clock and looper
 * advanced. It holds no screen, class or layout of the app.
 */
public final class Host {
    private Host() {
    }

    /**
     * What a device does before the app runs in a new process: no state kept from an earlier run, a fresh
     * database path, the permissions and providers.
     */
    public static Application boot() {
        try {
            // The earlier run's database is closed before its files are deleted below, and the
            // static instance is cleared so getInstance opens a new one on the fresh path.
            Field instance = BibleDatabase.class.getDeclaredField("instance");
            instance.setAccessible(true);
            if (instance.get(null) != null) {
                ((BibleDatabase) instance.get(null)).close();
            }
            instance.set(null, null);
            // No message of an earlier run either: its time-out went with that run's looper, and while it stayed
            // current a new message waited behind it, held only weakly, and garbage collection could drop it.
            Object messages = ReflectionHelpers.callStaticMethod(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "getInstance");
            ReflectionHelpers.setField(messages, "currentSnackbar", null);
            ReflectionHelpers.setField(messages, "nextSnackbar", null);
        } catch (ReflectiveOperationException e) {
            // A renamed field or class ends the test here at boot rather than letting it run on an
            // earlier run's state.
            throw new IllegalStateException(e);
        }
        // These static fields are set back to their starting values so a test does not begin with
        // what an earlier test left in them.
        StraitHands.ready = false;
        StraitHands.retryCount = 0;
        // The default night mode is static in AppCompatDelegate, so a mode set by an earlier test
        // would carry over.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        // The empty suffix deletes the database itself, and the others delete SQLite's side files.
        // A file that is not there is skipped, because the result of delete is ignored.
        for (String part : new String[] {"", "-wal", "-shm", "-journal"}) {
            new File("data/data/download.bible/databases/bible.db" + part).delete();
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // The provider is set up by hand under this authority before any activity is built.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "download.bible.FacebookInitProvider");
        return app;
    }

    /** Boots and installs the bundled database as the splash does, for a test that starts at a screen. */
    public static Application bootInstalled() {
        Application app = boot();
        BibleDatabase.getInstance(app).ensureDatabase();
        // This waits at most 500 steps of 100 ms (50 s of looper time). If ready is still false
        // after that, it returns without failing.
        for (int i = 0; i < 500 && !StraitHands.ready; i++) {
            advance(100);
        }
        return app;
    }

    /**
     * Starts the backend stand-in on this machine's port 8765 with a copy of its shipped data, the remote
     * config's values changed as given (key, value, ...).
     */
    public static BackendServer backend(String... config) throws Exception {
        Path shipped = Paths.get(System.getProperty("basedir", "../.."), "stubs", "backend", "data");
        Path dir = Files.createTempDirectory("backend");
        try (Stream<Path> files = Files.walk(shipped)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                // The first path walked is the data folder itself. It relativizes to an empty
                // path, so createDirectories meets the existing temp folder.
                Path to = dir.resolve(shipped.relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(from, to);
                }
            }
        }
        Path file = dir.resolve("download.bible.json");
        JSONObject values = new JSONObject(new String(Files.readAllBytes(file), "UTF-8"));
        // Arguments come as key, value pairs. With an odd count the last key is ignored, and every
        // value is stored as a JSON string.
        for (int i = 0; i + 1 < config.length; i += 2) {
            values.put(config[i], config[i + 1]);
        }
        Files.write(file, values.toString().getBytes("UTF-8"));
        // The port is fixed rather than 0, so the address matches the app's base URL.
        BackendServer server = new BackendServer(dir, BackendServer.DEFAULT_PORT);
        // Another run on this machine may hold the port for a moment: wait for it.
        for (int tries = 0; ; tries++) {
            try {
                server.start();
                return server;
            } catch (java.net.BindException e) {
                // A new HttpServer is created on each try. After 600 tries of 100 ms (about 60 s),
                // the BindException is thrown.
                if (tries == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Lets time pass: real time for background threads and the looper's clock for posted work. */
    public static void advance(long millis) {
        // Looper time moves in 100 ms steps and each costs 20 ms of real sleep, so advance(250)
        // idles 300 ms and advance(0) does nothing.
        for (long done = 0; done < millis; done += 100) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the loop goes on.
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Lets the message at the bottom of the screen go by, as it does while a user reads it, so that the next one
     * shows at once: one that waits behind another is held only weakly by Material's queue, and garbage
     * collection can drop it.
     */
    public static void letMessageGo(Activity activity) {
        // This tries at most 30 × 300 ms (9 s of looper time). If the message still shows after
        // that, it returns without failing.
        for (int tries = 0; tries < 30 && activity.findViewById(com.google.android.material.R.id.snackbar_text) != null; tries++) {
            advance(300);
        }
    }

    /** Builds the activity that the app started last, or returns null when it started none. */
    @SuppressWarnings("unchecked")
    public static Activity follow() {
        Intent next = null;
        // All started intents are drained and only the last is kept, so earlier ones are lost. An
        // intent without a component is consumed and gives null.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            next = started;
        }
        if (next == null || next.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            // setup takes the activity through create, start, resume and visible, as a launch on a
            // device would.
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the launcher and follows the app's own intents until it settles on a screen. */
    public static Activity launch(Class<? extends Activity> launcher, long millis) {
        Activity current = Robolectric.buildActivity(launcher).setup().get();
        // With 8000 ms this makes 16 steps of 500 ms. An activity started in a step replaces the
        // current one.
        for (long done = 0; done < millis; done += 500) {
            advance(500);
            Activity next = follow();
            if (next != null) {
                current = next;
            }
        }
        return current;
    }

    public static File screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // A view that was never laid out measures 0, and createBitmap rejects a zero size, so each
        // side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The first view of that type in the screen, not looking inside lists. */
    public static <T extends View> T find(Activity activity, Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The children of an AdapterView are only the rows it currently holds, so lists are not
        // searched. A caller reads the adapter instead.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
