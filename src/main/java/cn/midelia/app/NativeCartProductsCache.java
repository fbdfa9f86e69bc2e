/*
 * Persists each owner's product metadata as a versioned JSON file in app storage. All disk work
 * runs on one background thread, and load results are delivered on the main thread. load reads at
 * most 1 MiB, checks version and owner, and parses with NativeCartProducts.parse; save serializes
 * a copy and writes it through AtomicFile. After close, new loads and saves are ignored and queued
 * load results are dropped.
 */
package cn.midelia.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeCartProductsCache implements NativeCartProducts.Cache {
    /**
     * One cap, 1,048,576 bytes, applies to both reading and writing.
     */
    private static final int LIMIT = 1_048_576;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final File directory;
    /**
     * A single thread runs loads and saves in submission order, so a load queued after a save
     * reads that save's result.
     */
    private final ExecutorService disk = Executors.newSingleThreadExecutor(runnable ->
            new Thread(runnable, "ManhuiCartCovers"));
    private volatile boolean closed;

    NativeCartProductsCache(Context context) {
        directory = context.getFilesDir();
    }

    /**
     * One file per owner, with the owner number in the file name.
     */
    private AtomicFile file(long owner) {
        return new AtomicFile(new File(directory, "native-cart-products-v1-" + owner + ".json"));
    }

    /**
     * Reads in 8 KiB chunks and throws once the total would pass limit; with limit 1,048,576, a
     * 1,048,577-byte file fails on its last chunk.
     */
    static byte[] bounded(AtomicFile file, int limit) throws IOException {
        try (InputStream input = file.openRead();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > limit) {
                    throw new IOException("cache too large");
                }
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    @Override
    public void load(long owner, NativeCartProducts.Cache.Loaded callback) {
        if (closed) return;
        disk.execute(() -> {
            Map<String, NativeCartProducts.Item> products = null;
            String failure = "unreadable";
            try {
                JSONObject envelope = new JSONObject(new String(bounded(file(owner), LIMIT), "UTF-8"));
                if (envelope.getInt("version") != 1
                        || NativeCartJournal.integer(envelope.get("owner")) != owner) {
                    throw new IOException("cache scope");
                }
                products = NativeCartProducts.parse(envelope.getJSONArray("products"));
                failure = null;
            } catch (FileNotFoundException expected) {
                failure = null;
            } catch (Exception rejected) {
                failure = "unreadable";
            }
            Map<String, NativeCartProducts.Item> ready = products;
            String loadFailure = failure;
            // Results hop to the main thread, and closed is checked again because close may have
            // run during the disk read.
            ui.post(() -> {
                if (!closed) callback.complete(ready, loadFailure);
            });
        });
    }

    @Override
    public void save(long owner, Map<String, NativeCartProducts.Item> products) {
        if (closed) return;
        // Copied on the caller's thread so later changes to the passed map cannot reach the write.
        Map<String, NativeCartProducts.Item> copy = new LinkedHashMap<>(products);
        disk.execute(() -> {
            AtomicFile file = file(owner);
            FileOutputStream output = null;
            try {
                JSONArray array = new JSONArray();
                for (NativeCartProducts.Item item : copy.values()) array.put(item.json());
                byte[] bytes = new JSONObject()
                        .put("version", 1).put("owner", owner).put("products", array)
                        .toString().getBytes("UTF-8");
                // An oversized result writes nothing, so the existing file is kept.
                if (bytes.length > LIMIT || copy.size() > 100) {
                    throw new IOException("cache too large");
                }
                output = file.startWrite();
                output.write(bytes);
                file.finishWrite(output);
            } catch (Exception ignored) {
                // failWrite discards the partial write and leaves the previous file in place.
                if (output != null) file.failWrite(output);
            }
        });
    }

    @Override
    public void close() {
        closed = true;
        ui.removeCallbacksAndMessages(null);
        disk.shutdown();
    }
}
