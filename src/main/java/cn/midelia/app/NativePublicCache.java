/*
 * Persists the latest public notices as a small versioned JSON file. Loads and saves run in order
 * on one background thread, and load results come back on the main thread. After close, new calls
 * are ignored and pending result posts are dropped.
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

import org.json.JSONException;
import org.json.JSONObject;

final class NativePublicCache implements NativePublicState.Cache {
    /**
     * Upper limit in bytes for both the read and the written file; an oversized save is skipped,
     * so the previous file stays.
     */
    private static final int MAX_BYTES = 128 * 1024;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService disk = Executors.newSingleThreadExecutor(runnable -> new Thread(
            runnable,
            "StorePublicCache"
    ));
    private final AtomicFile file;
    private volatile boolean closed;

    NativePublicCache(Context context) {
        file = new AtomicFile(new File(context.getFilesDir(), "native-public-notices-v1.json"));
    }

    @Override
    public void load(NativePublicState.Cache.Loaded loaded) {
        if (closed) {
            return;
        }
        // A missing file, a bad read, invalid JSON or a version other than 1 all yield null, so
        // the callback always runs unless the cache is closed.
        disk.execute(() -> {
            JSONObject cached = null;
            try {
                JSONObject packet = new JSONObject(new String(NativeCartProductsCache.bounded(file, MAX_BYTES), "UTF-8"));
                if (packet.getInt("version") == 1) {
                    cached = packet.getJSONObject("notices");
                }
            } catch (Exception ignored) {
            }
            JSONObject result = cached;
            ui.post(() -> {
                // Checked again on the main thread because close may run between the disk read and
                // this post.
                if (!closed) {
                    loaded.complete(result);
                }
            });
        });
    }

    @Override
    public void save(JSONObject notices) {
        if (closed) {
            return;
        }
        String packet;
        try {
            // Serialised on the caller's thread so that later changes to notices do not affect
            // what gets written.
            packet = new JSONObject().put("version", 1).put("notices", notices).toString();
        } catch (JSONException error) {
            return;
        }
        disk.execute(() -> {
            FileOutputStream output = null;
            try {
                byte[] data = packet.getBytes("UTF-8");
                if (data.length > MAX_BYTES) {
                    return;
                }
                // Writes through AtomicFile, so a failed write calls failWrite and leaves the
                // previous complete file in place.
                output = file.startWrite();
                output.write(data);
                file.finishWrite(output);
            } catch (Exception ignored) {
                if (output != null) {
                    file.failWrite(output);
                }
            }
        });
    }

    @Override
    public void close() {
        // shutdown still lets queued saves finish, but the main-thread posts are removed and the
        // closed flag keeps any later post from completing.
        closed = true;
        ui.removeCallbacksAndMessages(null);
        disk.shutdown();
    }
}
