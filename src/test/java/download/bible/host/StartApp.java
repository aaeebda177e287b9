/*
 * Runs the app from its splash activity under Robolectric against a local backend that serves a
 * temporary copy of the shipped data, then reports where it ends. Host.boot comes first to clear
 * any state left from an earlier run. The final screen's class and title go to standard output,
 * then the labels of its first grid if it has one, then a screenshot's path.
 */
package download.bible.host;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import backend.BackendServer;
import download.bible.start.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README): runs the app from its launcher in Robolectric with the backend stand-in,
 * lets it go where it goes, and prints the screen it ends on with a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.boot();
        BackendServer backend = Host.backend();
        try {
            // launch advances in 500 ms steps, so 8000 gives sixteen steps, each one following the
            // last activity the app started.
            Activity screen = Host.launch(SplashActivity.class, 8000);
            System.out.println("Screen: " + screen.getClass().getName());
            System.out.println("Title: " + screen.getTitle());
            GridView grid = Host.find(screen, GridView.class);
            if (grid != null) {
                StringBuilder names = new StringBuilder();
                for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                    // A null convert view makes each cell be built fresh; an item with no TextView
                    // adds an empty name.
                    TextView label = Host.find(grid.getAdapter().getView(i, null, grid), TextView.class);
                    names.append(i == 0 ? "" : ", ").append(label == null ? "" : label.getText());
                }
                System.out.println("Books (" + grid.getAdapter().getCount() + "): " + names);
            }
            File png = Host.screenshot(screen, new File(System.getProperty("basedir", "../.."), "target/screenshots/start.png"));
            System.out.println("Screenshot: " + png.getCanonicalPath());
        } finally {
            // In finally so the port is freed for the next run even when launch or the screenshot
            // throws.
            backend.stop();
        }
    }
}
