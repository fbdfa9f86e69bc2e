/*
 * Stores the signed-in NativeSession.User as a small JSON document with a version field and
 * returns it asynchronously. load reads and checks the file on a single disk thread, then posts
 * the user to the main thread, or null when the file is missing, too large, unreadable or of
 * another version. save builds the bytes on the calling thread and queues an AtomicFile write on
 * the same disk thread, so loads and saves run in the order they were issued.
 */
package cn.midelia.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

final class NativeSessionCache implements NativeSession.Cache {
    private final AtomicFile file;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final java.util.concurrent.ExecutorService disk =
            java.util.concurrent.Executors.newSingleThreadExecutor(
                    runnable -> new Thread(runnable, "ExampleIdentityCache"));
    private volatile boolean closed;

    NativeSessionCache(Context context) {
        file = new AtomicFile(new File(context.getFilesDir(), "native-identity-v1.json"));
    }

    @Override
    public void load(Loaded loaded) {
        if (closed) return;
        disk.execute(() -> {
            NativeSession.User user = null;
            try {
                // Files over 16,384 bytes are rejected before reading; the exception falls into
                // the catch below, so the caller gets null as if nothing were stored.
                if (file.getBaseFile().length() > 16_384) throw new IOException("large identity");
                JSONObject root = new JSONObject(new String(file.readFully(), "UTF-8"));
                if (root.getInt("version") != 1) throw new IOException("cache version");
                user = root.isNull("user") ? null : new NativeSession.User(root.getJSONObject("user"));
            } catch (Exception ignored) {}
            final NativeSession.User remembered = user;
            ui.post(() -> {
                // closed is checked again on the main thread because close may run between the
                // disk read and this delivery.
                if (!closed) loaded.complete(remembered);
            });
        });
    }

    @Override
    public void save(NativeSession.User user) {
        if (closed) return;
        final byte[] bytes;
        try {
            bytes = new JSONObject().put("version", 1)
                    .put("user", user == null ? JSONObject.NULL : user.json())
                    .toString().getBytes("UTF-8");
        } catch (Exception ignored) {
            return;
        }
        disk.execute(() -> {
            FileOutputStream output = null;
            try {
                output = file.startWrite();
                output.write(bytes);
                file.finishWrite(output);
            } catch (Exception ignored) {
                // failWrite discards the unfinished new file so the previous contents stay
                // readable.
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
