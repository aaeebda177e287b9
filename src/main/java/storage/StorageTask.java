package storage;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.File;

/**
 * Cleans the app's cache at launch: files (shared verse images, old HTTP and web caches) that were
 * last written more than a day ago are deleted, so recent ones that may still be in use stay.
 */
public class StorageTask extends AsyncTask<Void, Void, Integer> {
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
     */
    private static final long MAX_AGE_MS = 24L * 60 * 60 * 1000;

    private final File cacheDir;

    public StorageTask(Activity activity) {
        cacheDir = activity.getCacheDir();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return clean(cacheDir, System.currentTimeMillis() - MAX_AGE_MS);
    }

    /** Deletes the files under dir older than the limit (and folders left empty); returns how many files went. */
    private int clean(File dir, long limit) {
        int deleted = 0;
        File[] files = dir.listFiles();
        // listFiles gives null when dir is not a readable directory or listing fails.
        if (files == null) return 0;
        for (File file : files) {
            if (file.isDirectory()) {
                deleted += clean(file, limit);
                // A folder is deleted only if the pass left it empty, and folders are never
                // counted.
                String[] left = file.list();
                if (left != null && left.length == 0) file.delete();
            } else if (file.lastModified() < limit && file.delete()) {
                deleted++;
            }
        }
        return deleted;
    }
}
