/*
 * Stores one update JSON snapshot per channel in the app's files directory and reads it back. All
 * disk work runs on a single background thread, and load results are posted to the main thread.
 * load reads, parses and validates the snapshot, and any failure becomes a null result. save
 * validates and size-checks the JSON before writing it through AtomicFile. The volatile closed
 * flag, set by close, stops new work from being queued and drops callbacks that would run
 * afterwards.
 */
package cn.midelia.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class NativeUpdatesCache implements NativeUpdates.Cache {
    private final File directory;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs loads and saves in the order they were queued, so a load queued after a
     * save reads that save's file.
     */
    private final ExecutorService disk = Executors.newSingleThreadExecutor(task -> new Thread(task, "ManhuiUpdateCache"));
    private volatile boolean closed;

    NativeUpdatesCache(Context context) { directory = context.getFilesDir(); }

    private AtomicFile file(String channel) {
        // Only these two channel names map to a file name. In load the exception is caught and the
        // callback gets null.
        if (!channel.equals("stable") && !channel.equals("test"))
            throw new IllegalArgumentException("channel");
        return new AtomicFile(new File(directory, "native-update-v1-" + channel + ".json"));
    }

    @Override public void load(String channel, Loaded callback) {
        if (closed) return;
        disk.execute(() -> {
            JSONObject cached = null;
            try {
                // The 64 * 1024 limit passed to bounded is the same cap that save enforces. Any
                // exception from reading, parsing or NativeUpdates.validate ends in the catch.
                cached = new JSONObject(new String(NativeCartProductsCache.bounded(file(channel), 64 * 1024), "UTF-8"));
                NativeUpdates.validate(cached, channel);
            } catch (Exception ignored) {
                cached = null;
            }
            JSONObject result = cached;
            // closed is checked again on the main thread because close can run after the read but
            // before this post is handled.
            ui.post(() -> { if (!closed) callback.complete(result); });
        });
    }

    @Override public void save(String channel, JSONObject value) {
        if (closed) return;
        // Serializing on the calling thread records the object as it is now, so later changes by
        // the caller cannot reach the file.
        String serialized = value.toString();
        disk.execute(() -> {
            AtomicFile snapshot = file(channel);
            FileOutputStream output = null;
            try {
                NativeUpdates.validate(new JSONObject(serialized), channel);
                byte[] bytes = serialized.getBytes("UTF-8");
                // Payloads over 64 KiB are skipped without writing, so load never meets a file
                // larger than its limit.
                if (bytes.length > 64 * 1024) return;
                output = snapshot.startWrite();
                output.write(bytes);
                snapshot.finishWrite(output);
            } catch (Exception ignored) {
                // failWrite runs only if startWrite returned a stream; it abandons the partial
                // write so the previous snapshot survives.
                if (output != null) snapshot.failWrite(output);
            }
        });
    }

    @Override public void close() {
        closed = true;
        // shutdown lets tasks already queued finish. Removing the handler's messages drops results
        // already posted but not yet delivered.
        disk.shutdown();
        ui.removeCallbacksAndMessages(null);
    }
}
