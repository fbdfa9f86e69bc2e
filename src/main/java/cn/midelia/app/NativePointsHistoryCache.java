/*
 * Keeps one points-history snapshot per owner as a JSON file in the app's files directory. All
 * disk reads and writes run on one background thread, and load results come back on the main
 * thread. Each file wraps the snapshot with a version and an owner, and load checks both before
 * parsing. A file naming another owner therefore reports the same error as corrupt JSON. Writes go
 * through AtomicFile, and after close new calls are dropped and queued results are discarded.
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

/**
 * Per-owner points ledger cache on disk, built like NativePointsCache: one background thread,
 * results on the main thread.
 */
final class NativePointsHistoryCache implements NativePointsHistory.Cache {
    private final File directory;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single-thread executor runs tasks in submission order, so a save queued before a load for
     * the same owner is on disk before that load reads.
     */
    private final ExecutorService disk = Executors.newSingleThreadExecutor(
            runnable -> new Thread(runnable, "ManhuiPointsHistoryCache"));
    /**
     * Written by close and read on the caller's thread and the main thread; volatile makes the
     * write visible to both.
     */
    private volatile boolean closed;

    NativePointsHistoryCache(Context context) { directory = context.getFilesDir(); }

    private AtomicFile file(long owner) {
        // The owner id is part of the name, so owners never share a file; owner 42 maps to
        // native-points-history-v1-42.json.
        return new AtomicFile(new File(directory, "native-points-history-v1-" + owner + ".json"));
    }

    @Override
    public void load(long owner, Loaded loaded) {
        // After close the caller gets no callback at all, not even an error.
        if (closed) return;
        disk.execute(() -> {
            NativePointsHistory.Snapshot data = null;
            String error = null;
            try {
                // The 65536 limit matches the size cap that save enforces on writes.
                byte[] bytes = NativeCartProductsCache.bounded(file(owner), 65536);
                JSONObject root = new JSONObject(new String(bytes, "UTF-8"));
                // A version or owner mismatch is thrown so the catch below turns it into the same
                // "unreadable" result as malformed JSON.
                if (root.getInt("version") != 1 || NativeCartJournal.integer(root.get("owner")) != owner)
                    throw new IOException("points history cache scope");
                data = NativePointsHistory.Snapshot.parse(root.getJSONObject("value"), Integer.MAX_VALUE);
            } catch (FileNotFoundException missing) {
                // A missing cache file is not an error.
            } catch (Exception unreadable) {
                // A missing file completes with null data and a null error; any other failure
                // completes with null data and "unreadable".
                error = "unreadable";
            }
            NativePointsHistory.Snapshot finalData = data;
            String finalError = error;
            // closed is checked again on the main thread because close may run after this post;
            // the check stops a callback that was posted after close removed the queued messages.
            ui.post(() -> { if (!closed) loaded.complete(finalData, finalError); });
        });
    }

    /**
     * Best effort: a failed or oversized write keeps the previous file, and the rows on screen are
     * already current.
     */
    @Override
    public void save(long owner, NativePointsHistory.Snapshot value) {
        if (closed) return;
        disk.execute(() -> {
            AtomicFile target = file(owner);
            FileOutputStream stream = null;
            try {
                byte[] bytes = new JSONObject()
                        .put("version", 1)
                        .put("owner", owner)
                        .put("value", value.json())
                        .toString().getBytes("UTF-8");
                // The size check comes before startWrite, so an oversized snapshot, say 70000
                // bytes, never touches the existing file.
                if (bytes.length > 65536) throw new IOException("points history cache size");
                stream = target.startWrite();
                stream.write(bytes);
                target.finishWrite(stream);
            } catch (Exception failed) {
                // stream is null when the failure happened before startWrite, and then there is no
                // write to roll back. The exception is dropped either way.
                if (stream != null) target.failWrite(stream);
            }
        });
    }

    @Override
    public void close() {
        // The flag is set first so calls arriving during shutdown are dropped. shutdown lets
        // already queued disk tasks finish, and their later posts are stopped by the closed check
        // in load.
        closed = true;
        ui.removeCallbacksAndMessages(null);
        disk.shutdown();
    }
}
