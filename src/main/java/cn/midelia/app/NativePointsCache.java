/*
 * Keeps a per-owner points cache as JSON files in the app's files directory. Reads and writes run
 * on one background thread, and results are posted back to the main thread. Each file wraps the
 * data in an envelope of version 1, owner and value, written through AtomicFile. After close(),
 * new calls return at once, queued posts are removed and any late callback is skipped.
 */
package cn.midelia.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class NativePointsCache implements NativePointsStore.Cache {
    private final File directory;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs loads and saves in order, so a load queued after a save reads what that
     * save wrote.
     */
    private final ExecutorService disk = Executors.newSingleThreadExecutor(
            runnable -> new Thread(runnable, "ManhuiPointsCache"));
    private volatile boolean closed;

    NativePointsCache(Context context) { directory = context.getFilesDir(); }

    /**
     * One file per owner id, so owners never share cached data.
     */
    private AtomicFile file(long owner) {
        return new AtomicFile(new File(directory, "native-points-v1-" + owner + ".json"));
    }

    @Override
    public void load(long owner, Loaded loaded) {
        if (closed) return;
        disk.execute(() -> {
            NativePointsData data = null;
            String error = null;
            try {
                // Reading is capped at 65536 bytes, the same limit that save enforces.
                byte[] bytes = NativeCartProductsCache.bounded(file(owner), 65536);
                JSONObject root = new JSONObject(new String(bytes, "UTF-8"));
                // A file whose envelope names another version or owner is reported as unreadable
                // instead of returned.
                if (root.getInt("version") != 1 || NativeCartJournal.integer(root.get("owner")) != owner)
                    throw new IOException("points cache scope");
                data = new NativePointsData(root.getJSONObject("value"));
            } catch (FileNotFoundException missing) {
                // A missing cache file is not an error.
            } catch (Exception unreadable) {
                error = "unreadable";
            }
            NativePointsData finalData = data;
            String finalError = error;
            // A missing file completes with null data and no error; a bad file completes with null
            // data and "unreadable".
            ui.post(() -> { if (!closed) loaded.complete(finalData, finalError); });
        });
    }

    @Override
    public void save(long owner, NativePointsData data, Saved saved) {
        if (closed) return;
        // The data is serialized on the calling thread before the handoff, so later edits to
        // data.json do not reach this write.
        String value = data.json.toString();
        disk.execute(() -> {
            AtomicFile target = file(owner);
            FileOutputStream stream = null;
            String error = null;
            try {
                byte[] bytes = new JSONObject()
                        .put("version", 1)
                        .put("owner", owner)
                        .put("value", new JSONObject(value))
                        .toString().getBytes("UTF-8");
                // An oversized envelope is rejected before startWrite, leaving the existing file
                // untouched.
                if (bytes.length > 65536) throw new IOException("points cache size");
                stream = target.startWrite();
                stream.write(bytes);
                target.finishWrite(stream);
            } catch (Exception failed) {
                // failWrite discards the partial write and keeps the previous file.
                if (stream != null) target.failWrite(stream);
                error = "save failed";
            }
            String finalError = error;
            ui.post(() -> { if (!closed) saved.complete(finalError); });
        });
    }

    @Override
    public void close() {
        closed = true;
        // Removes every pending post on this handler; the closed check skips any posted later.
        ui.removeCallbacksAndMessages(null);
        // Queued disk tasks may still finish, but their results are dropped by the closed check.
        disk.shutdown();
    }
}
