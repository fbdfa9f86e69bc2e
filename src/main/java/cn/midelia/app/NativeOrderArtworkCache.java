/*
 * Stores each account's order artwork as one JSON file in app-private storage, doing every read
 * and write on a single background thread. load parses the file, checks its version, owner, size
 * and ids, and posts the result to the main thread. save serializes a copy of the map and replaces
 * the file atomically. After close, new requests are ignored and results not yet delivered are
 * dropped.
 */
package cn.midelia.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeOrderArtworkCache implements NativeOrderArtwork.Cache {
    private final File directory;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs loads and saves in submission order, so a load queued after a save
     * reads that save.
     */
    private final ExecutorService disk = Executors.newSingleThreadExecutor(work ->
            new Thread(work, "ManhuiOrderArtwork"));
    private volatile boolean closed;

    NativeOrderArtworkCache(Context context) {
        directory = context.getFilesDir();
    }

    /**
     * One file per owner id, so accounts never share saved items.
     */
    private AtomicFile file(long owner) {
        return new AtomicFile(new File(directory,
                "native-order-artwork-v1-" + owner + ".json"));
    }

    @Override
    public void load(long owner, NativeOrderArtwork.Cache.Loaded out) {
        if (closed) return;
        disk.execute(() -> {
            LinkedHashMap<String, NativeCartProducts.Item> loaded =
                    new LinkedHashMap<>();
            try {
                JSONObject saved = new JSONObject(new String(NativeCartProductsCache.bounded(
                        file(owner),
                        8388608), "UTF-8"));
                if (saved.getInt("version") != 1
                        || NativeCartJournal.integer(saved.get("owner")) != owner) {
                    throw new IOException("cache scope");
                }
                JSONArray products = saved.getJSONArray("products");
                if (products.length() > 2000) throw new IOException("cache size");
                for (int i = 0; i < products.length(); i++) {
                    NativeCartProducts.Item item =
                            new NativeCartProducts.Item(products.getJSONObject(i));
                    // Any bad field, a count over 2000 or a repeated id discards the whole file's
                    // contents; the callback still gets an empty map, which ends restoring in
                    // NativeOrderArtwork.
                    if (loaded.put(item.id, item) != null) throw new IOException("duplicate item");
                }
            } catch (Exception corrupt) {
                loaded.clear();
            }
            ui.post(() -> {
                // A post made after close cleared the handler would still run, so closed is
                // checked again here.
                if (!closed) out.complete(loaded);
            });
        });
    }

    @Override
    public void save(long owner, Map<String, NativeCartProducts.Item> value) {
        if (closed) return;
        // Copied on the caller's thread so later changes to the map do not reach the write.
        Map<String, NativeCartProducts.Item> copy = new LinkedHashMap<>(value);
        disk.execute(() -> {
            AtomicFile file = file(owner);
            FileOutputStream write = null;
            try {
                if (copy.size() > 2000) throw new IOException("cache size");
                JSONArray products = new JSONArray();
                for (NativeCartProducts.Item item : copy.values()) products.put(item.json());
                byte[] bytes = new JSONObject()
                        .put("version", 1)
                        .put("owner", owner)
                        .put("products", products)
                        .toString()
                        .getBytes("UTF-8");
                if (bytes.length > 8388608) throw new IOException("cache bytes");
                // AtomicFile writes to a separate file and replaces the saved one only at
                // finishWrite; on failure, failWrite discards the partial write and the old file
                // stays.
                write = file.startWrite();
                write.write(bytes);
                file.finishWrite(write);
            } catch (Exception failed) {
                if (write != null) file.failWrite(write);
            }
        });
    }

    @Override
    public void close() {
        closed = true;
        ui.removeCallbacksAndMessages(null);
        // shutdown still runs tasks already queued, so pending saves are written, while load
        // results are not delivered because closed is set.
        disk.shutdown();
    }
}
