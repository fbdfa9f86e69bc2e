/*
 * Stores each owner's cart journal as a JSON file in app storage. All reads and writes run on one
 * background thread, and results come back on the main thread. load, save and consumeGuest each
 * queue a task on the single-thread executor, so tasks run in the order they were submitted. Each
 * task posts its callback to the main looper, and the callback is skipped once close has run.
 * Failures are reported as a short error string, not thrown.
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class NativeCartCache implements NativeGuestCartMerge.Cache {
    private final File directory;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One worker thread keeps a save and a guest cleanup on the same file from overlapping.
     */
    private final ExecutorService disk = Executors.newSingleThreadExecutor(r ->
            new Thread(r, "ManhuiCartState"));
    /**
     * Volatile because it is set by close and read on other threads, both when queuing work and
     * inside posted callbacks.
     */
    private volatile boolean closed;

    NativeCartCache(Context context) {
        directory = context.getFilesDir();
    }

    private AtomicFile file(long owner) {
        // One file per owner: owner 42 maps to native-cart-v1-42.json. AtomicFile keeps the old
        // content until finishWrite succeeds.
        return new AtomicFile(new File(directory, "native-cart-v1-" + owner + ".json"));
    }

    @Override
    public void load(long owner, NativeCartStore.Cache.Loaded done) {
        // After close nothing is queued, and done is never called.
        if (closed) return;
        disk.execute(() -> {
            AtomicFile source = file(owner); NativeCartJournal result = null;
            // Starts as "unreadable" so that any failure other than a missing file reports it. A
            // missing file yields a null journal with no error.
            String error = "unreadable";
            try {
                // Reads with the same 524288-byte limit that save enforces before writing.
                byte[] raw = NativeCartProductsCache.bounded(source, 524288);
                result = NativeCartJournal.parse(owner,
                        new JSONObject(new String(raw, "UTF-8")));
                error = null;
            } catch (FileNotFoundException ignored) {
                error = null;
            } catch (Exception ignored) {}
            final NativeCartJournal loaded = result; final String failure = error;
            // removeCallbacksAndMessages in close cannot drop a post made afterwards by a
            // still-running task, so closed is checked again here.
            ui.post(() -> { if (!closed) done.complete(loaded, failure); });
        });
    }

    @Override
    public void save(NativeCartJournal journal, NativeCartStore.Cache.Saved done) {
        if (closed) return;
        disk.execute(() -> {
            AtomicFile target = file(journal.owner);
            FileOutputStream out = null; String error = null;
            try {
                byte[] bytes = journal.json().toString().getBytes("UTF-8");
                // Rejecting before startWrite leaves the existing file untouched.
                if (bytes.length > 524288)
                    throw new IOException("large cart");
                out = target.startWrite();
                out.write(bytes); target.finishWrite(out);
            } catch (Exception ignored) {
                // failWrite discards the partial new file and keeps the previous content.
                if (out != null) target.failWrite(out);
                error = "not saved";
            }
            final String failure = error;
            ui.post(() -> { if (!closed) done.complete(failure); });
        });
    }

    @Override
    public void consumeGuest(NativeCartJournal consumed, List<String> ids,
            NativeCartStore.Cache.Saved done) {
        if (closed) return;
        // Copied on the caller's thread, so later edits to the caller's list do not reach the
        // queued task.
        final List<String> removed = new ArrayList<>(ids);
        disk.execute(() -> {
            // Owner 0 holds the guest cart.
            AtomicFile source = file(0L);
            FileOutputStream out = null; String error = null;
            try {
                // The guest file is re-read on the disk thread, so it reflects any saves queued
                // before this task. A missing guest file throws and ends up as the cleanup error.
                NativeCartJournal current = NativeCartJournal.parse(
                        0L,
                        new JSONObject(new String(NativeCartProductsCache.bounded(source,
                                524288), "UTF-8")));
                NativeCartJournal updated = current.consumeGuest(consumed, removed);
                // The file is rewritten only when consumeGuest returns a different instance.
                if (updated != current) {
                    byte[] bytes = updated.json().toString().getBytes("UTF-8");
                    if (bytes.length > 524288)
                        throw new IOException("large cart");
                    out = source.startWrite();
                    out.write(bytes); source.finishWrite(out);
                }
            } catch (Exception ignored) {
                if (out != null) source.failWrite(out);
                error = "guest cleanup not saved";
            }
            final String failure = error;
            ui.post(() -> { if (!closed) done.complete(failure); });
        });
    }

    @Override
    public void close() { closed = true; ui.removeCallbacksAndMessages(null); disk.shutdown(); }
}
