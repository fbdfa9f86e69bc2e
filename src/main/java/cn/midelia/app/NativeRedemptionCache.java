/*
 * Stores each owner's redemption journal as JSON in its own AtomicFile in the app's files
 * directory. Reads and writes run one at a time, in submission order, on a single background
 * thread. Every completion is posted back to the main looper, and once closed no completion is
 * delivered.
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

final class NativeRedemptionCache implements NativeRedemption.Cache {
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService disk = Executors.newSingleThreadExecutor(task ->
            new Thread(task, "ManhuiRedemptionState"));
    private final File directory;
    private volatile boolean closed;

    NativeRedemptionCache(Context context) { directory = context.getFilesDir(); }

    /**
     * The owner id is part of the file name, so each account's journal lives in a separate file.
     */
    private AtomicFile file(long owner) {
        return new AtomicFile(new File(directory,
                "native-redemption-v1-" + owner + ".json"));
    }

    @Override public void load(long owner, Loaded completion) {
        if (closed) return;
        disk.execute(() -> {
            NativeRedemptionJournal loaded = null;
            String failure = null;
            try {
                // Reads are capped at 4 MiB (4,194,304 bytes), the same bound save applies before
                // writing.
                byte[] bytes = NativeCartProductsCache.bounded(file(owner), 4 * 1024 * 1024);
                loaded = NativeRedemptionJournal.parse(owner,
                        new JSONObject(new String(bytes, "UTF-8")));
            } catch (FileNotFoundException ignored) {
            } catch (Exception ignored) { failure = "unreadable"; }
            NativeRedemptionJournal result = loaded;
            String message = failure;
            ui.post(() -> { if (!closed) completion.complete(result, message); });
        });
    }

    @Override public void save(NativeRedemptionJournal journal, Saved completion) {
        if (closed) return;
        disk.execute(() -> {
            AtomicFile store = file(journal.owner);
            FileOutputStream output = null;
            String failure = null;
            try {
                byte[] bytes = journal.json().toString().getBytes("UTF-8");
                // The size check runs before startWrite, so an oversized journal leaves the
                // previous file untouched.
                if (bytes.length > 4 * 1024 * 1024) throw new IOException("large journal");
                output = store.startWrite();
                output.write(bytes);
                store.finishWrite(output);
            } catch (Exception ignored) {
                // failWrite discards the partial write, so the last finished file stays readable.
                if (output != null) store.failWrite(output);
                failure = "not saved";
            }
            String message = failure;
            ui.post(() -> { if (!closed) completion.complete(message); });
        });
    }

    /**
     * removeCallbacksAndMessages drops completions already posted. shutdown still runs queued disk
     * tasks, but their posts are skipped by the closed check.
     */
    @Override public void close() {
        closed = true;
        ui.removeCallbacksAndMessages(null);
        disk.shutdown();
    }
}
