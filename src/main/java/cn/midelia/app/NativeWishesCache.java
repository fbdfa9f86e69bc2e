/*
 * Stores each owner's wish state as a JSON file in the app's files directory, doing all disk work
 * on one background thread and delivering loads on the main thread. Saves are coalesced in pending
 * so only the latest string per owner is written, and a single drain task runs at a time.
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
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class NativeWishesCache implements NativeWishes.Cache {
    private volatile boolean closed;
    /**
     * Guarded by the pending lock; true while a drain task is queued or running.
     */
    private boolean draining;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One thread, so loads and writes run in submission order.
     */
    private final ExecutorService disk = Executors.newSingleThreadExecutor(task ->
        new Thread(task, "ManhuiSuggestions"));
    private final LinkedHashMap<Long, String> pending = new LinkedHashMap<>();
    private final File dir;

    NativeWishesCache(Context context) {
        dir = context.getFilesDir();
    }

    private AtomicFile file(long owner) {
        // One file per owner; the v1 name pairs with the version 1 check on load.
        return new AtomicFile(new File(dir, "native-wishes-v1-" + owner + ".json"));
    }

    @Override
    public void load(long owner, Loaded done) {
        if (closed) return;
        disk.execute(() -> {
            JSONObject state = null;
            String error = null;
            try {
                state = new JSONObject(new String(NativeCartProductsCache.bounded(
                    file(owner), 2_097_152), "UTF-8"));
                if (state.getInt("version") != 1) throw new IOException("version");
            } catch (FileNotFoundException ignored) {
            } catch (Exception failure) { error = "unreadable"; }
            JSONObject cached = state;
            String message = error;
            ui.post(() -> { if (!closed) done.complete(cached, message); });
        });
    }

    @Override
    public void save(long owner, JSONObject state) {
        if (closed) return;
        synchronized (pending) {
            // The string is taken now, replacing any unwritten state for the same owner.
            pending.put(owner, state.toString());
            if (draining) return;
            draining = true;
        }
        disk.execute(this::drain);
    }

    private void drain() {
        while (true) {
            long owner;
            String state;
            synchronized (pending) {
                // draining is reset under the lock, so a concurrent save either has its entry
                // picked up here or starts a new drain.
                if (pending.isEmpty()) { draining = false; return; }
                owner = pending.keySet().iterator().next();
                state = pending.remove(owner);
            }
            AtomicFile target = file(owner);
            FileOutputStream out = null;
            try {
                byte[] raw = state.getBytes("UTF-8");
                if (raw.length > 2_097_152) throw new IOException("large");
                out = target.startWrite();
                out.write(raw);
                target.finishWrite(out);
            } catch (Exception ignored) {
                // failWrite discards the partial write, leaving the previous file in place.
                if (out != null) target.failWrite(out);
            }
        }
    }

    @Override
    public void close() {
        closed = true;
        // Drops load results not yet delivered; shutdown still runs tasks already queued,
        // including a pending drain.
        ui.removeCallbacksAndMessages(null);
        disk.shutdown();
    }
}
