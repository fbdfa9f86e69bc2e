/*
 * Keeps one checkout journal per owner as a JSON file in the app's files directory. All reads and
 * writes run on one background thread, and results come back on the main thread. load parses the
 * file into a NativeCheckoutJournal, and save writes it atomically through AtomicFile. Neither
 * delivers a callback after close has run. The namespace picks the file prefix, so the cash and
 * points-cart journals of the same owner are kept in separate files.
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
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class NativeCheckoutCache implements NativeCheckout.Cache {
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * One worker thread runs loads and saves in the order they were queued, so a load queued after a
   * save reads the saved bytes.
   */
  private final ExecutorService disk = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "ManhuiCheckoutState"));
  private final File directory;
  private final String prefix;
  /**
   * Checked when a call arrives and again on the main thread just before a callback runs, so
   * nothing is delivered once close has set it.
   */
  private volatile boolean closed;

  NativeCheckoutCache(Context context) {
    this(context, "cash");
  }

  NativeCheckoutCache(Context context, String namespace) {
    // Only these two namespaces are accepted; any other value, null included, throws.
    if (!Arrays.asList("cash", "points-cart").contains(namespace)) throw new IllegalArgumentException("checkout namespace");
    directory = context.getFilesDir();
    prefix = namespace.equals("cash") ? "native-checkout-v1-" : "native-points-cart-checkout-v1-";
  }

  /**
   * For example, owner 42 in the cash namespace maps to native-checkout-v1-42.json.
   */
  private AtomicFile file(long owner) {
    return new AtomicFile(new File(directory, prefix + owner + ".json"));
  }

  @Override
  public void load(long owner, Loaded loaded) {
    if (closed) return;
    disk.execute(() -> {
      NativeCheckoutJournal journal = null;
      String error = null;
      try {
        // A missing file reports (null, null), meaning no journal and no error; any other failure,
        // including a parse or owner/version mismatch, reports "unreadable".
        journal = NativeCheckoutJournal.parse(owner, new JSONObject(new String(NativeCartProductsCache.bounded(file(owner), 4 * 1024 * 1024), "UTF-8")));
      } catch (FileNotFoundException absent) {
      } catch (Exception exception) {
        error = "unreadable";
      }
      NativeCheckoutJournal result = journal;
      String problem = error;
      ui.post(() -> { if (!closed) loaded.complete(result, problem); });
    });
  }

  @Override
  public void save(NativeCheckoutJournal journal, Saved saved) {
    if (closed) return;
    disk.execute(() -> {
      AtomicFile file = file(journal.owner);
      FileOutputStream output = null;
      String error = null;
      try {
        byte[] bytes = journal.json().toString().getBytes("UTF-8");
        // Uses the same 4 MiB figure that load passes when reading, so a saved file stays within
        // what load accepts.
        if (bytes.length > 4 * 1024 * 1024) throw new IOException("large receipts");
        output = file.startWrite();
        output.write(bytes);
        file.finishWrite(output);
      } catch (Exception failed) {
        // Discards the unfinished write so the previous file contents stay in place.
        if (output != null) file.failWrite(output);
        error = "not saved";
      }
      String problem = error;
      ui.post(() -> { if (!closed) saved.complete(problem); });
    });
  }

  @Override
  public void close() {
    closed = true;
    // Drops main-thread callbacks already posted; disk tasks still in the queue run after
    // shutdown, but their posts are dropped by the closed check.
    ui.removeCallbacksAndMessages(null);
    disk.shutdown();
  }
}
