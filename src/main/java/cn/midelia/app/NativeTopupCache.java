/*
 * Stores one JSON object per account in the app's private files directory. Reads and writes run in
 * submission order on one dedicated disk thread, and each outcome is posted back to the main
 * thread. load and save return at once, and their callbacks get either the value or a short reason
 * string. A null reason means success or, for load, that nothing was stored yet. Once close runs,
 * new calls are dropped and pending callbacks are suppressed, so callers must not wait on a
 * callback after closing.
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

/** Per-account topup state, read and written on a single background thread. */
final class NativeTopupCache implements NativeTopupFlow.Cache {
  /**
   * Cap on the encoded size in bytes. save rejects larger text before it touches the file.
   */
  private static final int MAX_BYTES = 16384;

  private final Handler ui = new Handler(Looper.getMainLooper());
  private final ExecutorService disk = Executors.newSingleThreadExecutor(
      job -> new Thread(job, "ManhuiTopupState"));
  private final File directory;
  private volatile boolean closed;

  NativeTopupCache(Context context) {
    directory = context.getFilesDir();
  }

  /**
   * The account id is part of the file name, so each account has its own file. AtomicFile keeps
   * the previous content recoverable if a write fails.
   */
  private AtomicFile file(long account) {
    return new AtomicFile(new File(directory, "native-topup-v1-" + account + ".json"));
  }

  @Override
  public void load(long account, Loaded loaded) {
    if (closed) return;
    disk.execute(() -> {
      JSONObject value = null;
      // Starts as the failure reason and is cleared only once parsing succeeds, so any other
      // exception reports "unreadable".
      String problem = "unreadable";
      try {
        byte[] raw = NativeCartProductsCache.bounded(file(account), MAX_BYTES);
        value = new JSONObject(new String(raw, "UTF-8"));
        problem = null;
      } catch (FileNotFoundException ignored) {
        problem = null;
      } catch (Exception ignored) {
      }
      JSONObject result = value;
      String reason = problem;
      // Delivered on the main thread, and skipped if close ran in the meantime.
      ui.post(() -> { if (!closed) loaded.complete(result, reason); });
    });
  }

  @Override
  public void save(long account, JSONObject value, Saved saved) {
    if (closed) return;
    // Serialized on the calling thread, so later changes to the JSONObject do not change what gets
    // written.
    String text = value.toString();
    disk.execute(() -> {
      AtomicFile atomic = file(account);
      FileOutputStream output = null;
      String problem = null;
      try {
        byte[] raw = text.getBytes("UTF-8");
        // Oversized text reaches the catch with no stream opened, so nothing needs rolling back
        // and the existing file stays as it was.
        if (raw.length > MAX_BYTES) throw new IOException("bounded");
        output = atomic.startWrite();
        output.write(raw);
        atomic.finishWrite(output);
      } catch (Exception ignored) {
        // Rolls back only when startWrite had succeeded; every failure is reported as "not saved".
        if (output != null) atomic.failWrite(output);
        problem = "not saved";
      }
      String reason = problem;
      ui.post(() -> { if (!closed) saved.complete(reason); });
    });
  }

  @Override
  public void close() {
    closed = true;
    ui.removeCallbacksAndMessages(null);
    // Disk jobs already queued still run, but the closed flag stops their callbacks.
    // removeCallbacksAndMessages drops results already posted through this handler.
    disk.shutdown();
  }

}
