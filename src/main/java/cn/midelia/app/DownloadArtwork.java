/*
 * Shows cover thumbnails on download rows for the signed-in account. update rebuilds an in-memory
 * book of product, name, source and cover entries on a single index thread, merging stored
 * preferences and then server rows, and saves the merged list back. bind and prepareCached look up
 * a cover on that same thread, decode it on a two-thread image pool, and paint or publish it on
 * the main thread. An epoch counter is bumped on every account change and on close, and every task
 * captures it, so results that belong to an older account or a closed instance are dropped.
 * Decoded bitmaps sit in a 32-entry least-recently-used cache keyed by cover address.
 */
package cn.midelia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DownloadArtwork {
    private final Context context;
    private final LocalPageResources resources;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Every read and write of entries runs as a task on this one thread, so the map needs no lock.
     */
    private final ExecutorService index = Executors.newSingleThreadExecutor();
    private final ExecutorService images = Executors.newFixedThreadPool(2);
    private final LinkedHashMap<String, DownloadArtworkPolicy.Entry> entries =
            new LinkedHashMap<>();
    /**
     * The third constructor argument true makes the map access-ordered, so removeEldestEntry drops
     * the least recently used bitmap when a 33rd is added. The map is wrapped because both the
     * index thread and the main thread use it.
     */
    private final Map<String, Bitmap> memory =
            Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(32, .75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > 32;
        }
    });
    /**
     * Maps a view to the binding key whose decode is in flight; read and written inside
     * main-thread posts.
     */
    private final Map<ImageView, String> pending = new HashMap<>();
    /**
     * Cover address mapped to the wall-clock time in milliseconds before which a failed decode is
     * not retried.
     */
    private final Map<String, Long> failed = new HashMap<>();
    /**
     * Binding key "epoch:recordId" mapped to its chosen cover, so a later bind can paint straight
     * from memory.
     */
    private final Map<String, String> resolved = new HashMap<>();
    private volatile String owner = "guest";
    private volatile int epoch;
    private volatile boolean closed;

    DownloadArtwork(Context app) {
        context = app.getApplicationContext();
        resources = new LocalPageResources(context);
    }
    /** Reloads the artwork book when the signed-in account changes. */
    void account(String account) {
        if (!Objects.equals(owner, account))
            update(account, null, () -> {});
    }
    void update(String account, JSONArray server, Runnable done) {
        if (closed) return;
        // Only "user:" followed by a positive integer with no leading zero is kept; null or
        // anything else, such as "user:012", becomes guest.
        String safe = account == null || !account.matches("user:[1-9][0-9]*")
                ? "guest" : account;
        if (!safe.equals(owner)) {
            // On a change of owner the caches are emptied and the epoch moves on, so queued work
            // for the previous account is discarded.
            owner = safe; epoch++; memory.clear(); pending.clear(); failed.clear(); resolved.clear();
        }
        String target = owner; int generation = epoch;
        // The server rows are turned into a string here, so the background task parses its own
        // copy.
        String serverJson = server == null ? "[]" : server.toString();
        index.execute(() -> {
            if (closed || generation != epoch) return;
            // A guest keeps an empty book, so choose finds nothing and nothing is painted.
            entries.clear();
            if (!"guest".equals(target)) {
                String stored = context.getSharedPreferences("download_artwork_v1",
                        Context.MODE_PRIVATE).getString(target, "[]");
                // Stored rows are merged before server rows, so a server row with the same key
                // replaces the stored one and becomes the newest. Unparseable JSON is skipped.
                try { merge(new JSONArray(stored)); } catch (Exception ignored) {}
                try { merge(new JSONArray(serverJson)); } catch (Exception ignored) {}
                JSONArray rebuilt = new JSONArray();
                for (DownloadArtworkPolicy.Entry e : entries.values()) try {
                    rebuilt.put(new JSONObject().put("product", e.product).put("name", e.name)
                            .put("sourceKey", e.source).put("cover", e.cover));
                } catch (JSONException ignored) {}
                // Preferences are written only when the rebuilt JSON differs from what was read.
                if (!rebuilt.toString().equals(stored)) context.getSharedPreferences(
                        "download_artwork_v1", Context.MODE_PRIVATE).edit()
                        .putString(target, rebuilt.toString()).apply();
            }
            // done runs on the main thread, and only if no account change or close happened
            // meanwhile.
            ui.post(() -> { if (!closed && generation == epoch) done.run(); });
        });
    }
    private void merge(JSONArray rows) {
        // At most the first 1000 rows are read.
        for (int i = 0; i < Math.min(1000, rows.length()); i++) {
            try {
                JSONObject o = rows.getJSONObject(i);
                String product = o.optString("product"), name = o.optString("name");
                String cover = NativeFeedPolicy.previewAddress(o.optString("cover"));
                String source = o.optString("sourceKey");
                // A row is kept only with a 36-character hex-and-dash product, a name of 1 to 512
                // characters, and a cover that PreviewDiskCache.key accepts.
                if (!product.matches("[a-fA-F0-9-]{36}") || name.isEmpty() || name.length() > 512 || PreviewDiskCache.key(cover) == null) continue;
                if (!source.matches("[a-f0-9]{64}")) source = "";
                String rawSource = o.optString("source");
                // A raw source that DirectDownloadPolicy allows overrides any stored sourceKey.
                if (!rawSource.isEmpty() && DirectDownloadPolicy.allowed(rawSource)) source = DirectDownloadPolicy.sourceKey(rawSource);
                // Rows collapse on product, source and normalized name, e.g. "p|s|a_b" for the
                // name " a/b ".
                String key = product + "|" + source + "|" + DownloadArtworkPolicy.normalize(name);
                // The map keeps insertion order, so remove-then-put moves the key to the newest
                // end and the loop below evicts the oldest entries down to 1000.
                entries.remove(key); entries.put(key, new DownloadArtworkPolicy.Entry(product, name, source, cover));
                while (entries.size() > 1000) entries.remove(entries.keySet().iterator().next());
            } catch (Exception ignored) {}
        }
    }
    void bind(String recordId, String source, String name, ImageView view) {
        if (closed || "guest".equals(owner)) return;
        // The view is tagged with the epoch-scoped key, so later async steps can tell whether the
        // view was rebound to another record.
        int generation = epoch; String key = generation + ":" + recordId; view.setTag(key);
        // Fast path: a cover resolved earlier whose bitmap is still cached is painted at once,
        // before the lookup below runs.
        String known = resolved.get(key); Bitmap bitmap = known == null ? null : memory.get(known);
        if (bitmap != null) paint(view, bitmap);
        index.execute(() -> {
            if (closed || generation != epoch) return;
            String cover = DownloadArtworkPolicy.choose(entries.values(), source, name);
            if (cover == null) return;
            ui.post(() -> {
                // If the view now carries another tag, it was recycled for a different record and
                // this result is dropped.
                if (closed || generation != epoch || !key.equals(view.getTag())) return;
                resolved.put(key, cover); Bitmap cached = memory.get(cover);
                if (cached != null) { paint(view, cached); return; }
                // Each view binding has at most one decode in flight, and a cover that failed is
                // not retried until its 30-second back-off ends.
                if (key.equals(pending.get(view)) || System.currentTimeMillis() < failed.getOrDefault(cover, 0L)) return;
                pending.put(view, key);
                images.execute(() -> {
                    Bitmap decoded = null;
                    // A missing preview or a decode exception leaves decoded null, and the
                    // callback treats null as a failure.
                    try { decoded = decode(resources.publicPreview(cover)); } catch (Exception ignored) {}
                    Bitmap finalDecoded = decoded;
                    // The two-argument remove clears the entry only if the view still maps to this
                    // key.
                    ui.post(() -> { if (closed || generation != epoch) return; pending.remove(view, key);
                        if (finalDecoded == null) failed.put(cover, System.currentTimeMillis() + 30_000L);
                        else { memory.put(cover, finalDecoded); if (key.equals(view.getTag())) paint(view, finalDecoded); }});
                });
            });
        });
    }
    /**
     * Each row is {recordId, source, name}. Covers are resolved and cachedPreview bitmaps loaded
     * into memory on the index thread; after that, bind can take its fast path.
     */
    void prepareCached(List<String[]> rows, Runnable done) {
        int generation = epoch;
        index.execute(() -> {
            Map<String, String> prepared = new HashMap<>();
            try { for (String[] row : rows) {
                if (closed || generation != epoch) return;
                String cover = DownloadArtworkPolicy.choose(entries.values(), row[1], row[2]);
                if (cover == null) continue;
                prepared.put(generation + ":" + row[0], cover);
                if (memory.get(cover) == null) { Bitmap b = decode(resources.cachedPreview(cover)); if (b != null) memory.put(cover, b); }
            }} finally { ui.post(() -> { if (!closed && generation == epoch) { resolved.putAll(prepared); done.run(); }}); }
        });
    }

    private static Bitmap decode(byte[] bytes) {
        if (bytes == null) return null;
        // The first pass with inJustDecodeBounds reads only the image size and allocates no
        // pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // Undecodable data and sides over 16000 pixels give null.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 16_000 || bounds.outHeight > 16_000) return null;
        BitmapFactory.Options options = new BitmapFactory.Options(); int target = 448; options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > target) options.inSampleSize *= 2;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    static void paint(ImageView view, Bitmap bitmap) {
        if (bitmap == null) return;
        // The view is set only when it does not already show this exact bitmap, which avoids
        // needless redraws on rebinding.
        if (!(view.getDrawable() instanceof BitmapDrawable)
                || ((BitmapDrawable) view.getDrawable()).getBitmap() != bitmap)
            view.setImageBitmap(bitmap);
    }

    /**
     * Bumping the epoch makes queued tasks and posts give up; shutdownNow interrupts the workers,
     * and removeCallbacksAndMessages drops pending main-thread posts.
     */
    void close() { closed = true; epoch++; index.shutdownNow(); images.shutdownNow(); ui.removeCallbacksAndMessages(null); memory.clear(); }
}
