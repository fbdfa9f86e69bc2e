/*
 * Keeps one paged product feed, chosen by query, media type, sort and an optional author, and
 * drives it from cached copies to network-validated pages. A feed is restored first from a caller
 * Seed, a shared AuthorCache entry or JSON files on disk, then revalidated through the Transport.
 * Replies are decoded on a single-thread executor and handed back to the main-looper Handler, and
 * every hop checks `closed` and the NativeFeedPolicy generation and request pair so late replies
 * are dropped. Pages of one read gather in a ReadWindow, may wait for MediaReadiness, and then
 * commit updates the shown state, notifies the Listener, remembers a Snapshot and persists to
 * disk.
 */
package cn.midelia.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Executor lambdas touch only captured copies, the final fields and files. The mutable feed fields
 * change on the caller's thread or inside callbacks posted to the main looper.
 */
final class NativeCatalog {
    /**
     * `replaced` is true when the shown product list was restored or swapped, and false for
     * status-only changes such as busy, error or an unchanged first-page reload.
     */
    interface Listener { void changed(boolean replaced); }
    /**
     * `read` returns a token that `cancel` later takes. The callback receives a reply object with
     * `status` and a string `body`, or a failure message. Unless overridden, `offline` always
     * reports false.
     */
    interface Transport { String read(String url, AppNetworkBridge.NativeReply done); void cancel(String token); default boolean offline() { return false; } }
    /** Validated product projection used for fast resume. */
    static final class Product {
        /**
         * Each constructor call validates one raw JSON product and throws on a bad id, an overlong
         * name or a bad price. A single invalid entry therefore makes `parse` reject the whole
         * array.
         */
        final String id, name, cover, description, delivery, media, deliveryFormat;
        final double price; final int count; final boolean recommended, welfareClaimEnabled; final ArrayList<String> previews = new ArrayList<>();
        final ArrayList<String> tags = new ArrayList<>();
        final JSONObject json; final String fingerprint;
        Product(JSONObject raw) throws Exception {
            // The id must be exactly 36 characters of hex digits and dashes, in either case.
            id = raw.getString("id"); if (!id.matches("[a-fA-F0-9-]{36}")) throw new IOException("invalid id");
            name = raw.getString("name"); if (name.length() > 512) throw new IOException("invalid name");
            // `previewAddress` may return null, which the code checks for both here and in the
            // preview loop. A rejected cover is stored as an empty string in `json`.
            cover = NativeFeedPolicy.previewAddress(raw.optString("cover")); description = raw.optString("desc"); delivery = raw.optString("delivery", "zip"); media = raw.optString("mediaType", "image");
            deliveryFormat = NativeDeliveryFormat.normalize(raw.optString("deliveryFormat")); price = raw.getDouble("price");
            // NaN, infinite and negative prices are rejected. A price of 0 is allowed.
            if (!Double.isFinite(price) || price < 0) throw new IOException("invalid price");
            // Negative or missing counts become 0; for example, -3 is stored as 0.
            count = Math.max(0, raw.optInt("count")); recommended = raw.optBoolean("recommended");
            // The flag needs a literal JSON boolean true, so the string "true" gives false. It
            // also needs image media, zip delivery and a format other than mp4.
            welfareClaimEnabled = Boolean.TRUE.equals(raw.opt("welfareClaimEnabled")) && "image".equals(media) && "zip".equals(delivery) && !"mp4".equals(deliveryFormat);
            JSONArray rawPreviews = raw.optJSONArray("previews"), rawTags = raw.optJSONArray("tags");
            // Only the first 30 raw previews are examined, and rejected addresses are skipped, so
            // fewer than 30 may remain.
            if (rawPreviews != null) for (int index = 0; index < Math.min(30, rawPreviews.length()); index++) { String preview = NativeFeedPolicy.previewAddress(rawPreviews.optString(index)); if (preview != null) previews.add(preview); }
            // Only the first 8 tags are kept, and they are not filtered.
            if (rawTags != null) for (int index = 0; index < Math.min(8, rawTags.length()); index++) tags.add(rawTags.optString(index));
            // The stored JSON is rebuilt only from the validated fields, plus `durationMinutes`
            // copied as-is. This is what `persist` writes back to disk.
            json = new JSONObject().put("id", id).put("name", name).put("cover", cover == null ? "" : cover).put("desc", description)
                .put("delivery", delivery).put("deliveryFormat", deliveryFormat).put("mediaType", media).put("price", price).put("count", count)
                .put("durationMinutes", raw.opt("durationMinutes")).put("recommended", recommended).put("welfareClaimEnabled", welfareClaimEnabled).put("tags", new JSONArray(tags)).put("previews", new JSONArray(previews));
            // The serialized JSON acts as a value fingerprint. `prefixEquals` compares
            // fingerprints to decide whether a reload changed anything.
            fingerprint = json.toString();
        }
    }
    /** Snapshot containing enough data to restore a feed without touching storage. */
    static final class Seed { final ArrayList<Product> products; final String author, query, media, sort; final int page, total; final boolean more; final long validatedAt, validatedWallAt; long firstAttemptAt;
        /**
         * The copy is shallow: a new list holding the same Product objects. `firstAttemptAt` stays
         * mutable so that `AuthorCache.attempted` can update it later.
         */
        Seed(NativeCatalog catalog) { products = new ArrayList<>(catalog.products); author = catalog.author; query = catalog.query; media = catalog.media; sort = catalog.sort; page = catalog.page; total = catalog.total; more = catalog.hasMore; validatedAt = catalog.lastValidatedAt; validatedWallAt = catalog.lastValidatedWallAt; firstAttemptAt = catalog.firstAttemptAt; } }
    /**
     * `prepare` receives an unmodifiable view of the rows about to be shown. The shown state only
     * changes after `ready` runs.
     */
    interface MediaReadiness { void prepare(List<Product> products, Runnable ready); }
    /**
     * Holds Seeds keyed by author, query, media and sort, in access order, so the least recently
     * used feed is evicted first.
     */
    static final class AuthorCache {
        private static final int MAX_PRODUCTS = 2000;
        /**
         * The `true` argument makes `get` and `put` move an entry to the end, so iteration starts
         * at the least recently used seed.
         */
        private final LinkedHashMap<List<String>, Seed> feeds = new LinkedHashMap<>(16, 0.75f, true);
        /**
         * Arrays.asList lists compare by content, so a freshly built key finds an entry stored
         * under an equal key.
         */
        Seed get(String author, String query, String media, String sort) { return feeds.get(Arrays.asList(author, query, media, sort)); }
        /**
         * Records a first-page attempt on an already cached seed. Nothing is stored when no seed
         * exists yet.
         */
        void attempted(String author, String query, String media, String sort, long at) { Seed seed = get(author, query, media, sort); if (seed != null) seed.firstAttemptAt = at; }
        /**
         * A seed with more than 2000 products is not stored. After inserting, the oldest seeds are
         * evicted until at most 2000 products and 32 feeds remain. For example, 1500 existing rows
         * plus 800 new ones give 2300, so the oldest seeds are dropped until the sum is 2000 or
         * less. The new seed sits last and fits by itself, so it is not reached.
         */
        void put(Seed seed) { if (seed.products.size() > MAX_PRODUCTS) return; feeds.put(Arrays.asList(seed.author, seed.query, seed.media, seed.sort), seed); int used = 0; for (Seed item : feeds.values()) used += item.products.size(); Iterator<Seed> iterator = feeds.values().iterator(); while (used > MAX_PRODUCTS || feeds.size() > 32) { used -= iterator.next().products.size(); iterator.remove(); } }
    }

    /**
     * 4 MiB caps every cache read and write. The shared queries file keeps at most 4 entries.
     */
    private static final int MAX_CACHE_BYTES = 4 * 1024 * 1024, MAX_QUERY_CACHES = 4;
    /**
     * 30 seconds is the window within which a validation counts as fresh, both for resume and for
     * reusing cached copies.
     */
    private static final long FOREGROUND_REFRESH_MS = 30_000L;
    /**
     * Per-feed author files are trimmed once there are more than 1024 of them or they exceed 64
     * MiB in total.
     */
    private static final long AUTHOR_DISK_BUDGET = 64L * 1024L * 1024L; private static final int AUTHOR_DISK_KEYS = 1024;
    private static final int MAX_AUTHOR_CACHES = 32;
    /**
     * The lock is static, so catalogs for different authors never interleave the read-modify-write
     * of shared files.
     */
    private static final Object CACHE_LOCK = new Object();
    private final Context context; private final Transport transport; private final Listener listener; private final String author;
    private final AuthorCache authorCache;
    /**
     * `page` 0 means nothing is loaded. `cached` true means the rows came from storage or memory
     * and have not been revalidated, and it blocks `next`. A non-empty `error` also blocks `next`.
     */
    final ArrayList<Product> products = new ArrayList<>(); String query = "", media = "image", sort = "default", error = ""; int page, total; boolean hasMore = true, cached;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs disk restores, reply decoding and persistence in submission order.
     */
    private final ExecutorService disk = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "ManhuiNativeCatalog"));
    private final NativeFeedPolicy policy = new NativeFeedPolicy();
    /**
     * `token` belongs to the in-flight network read. The pending fields name the feed being
     * switched to, and all three are null when no switch is in progress.
     */
    private String token; private String pendingQuery, pendingMedia, pendingSort;
    private boolean closed, retryFirst, restoring, preparingMedia, localRestored, restoredFromDisk, authorEntryPending, observedOffline; private int pendingAuthorSortPages;
    /**
     * `lastValidatedAt` and `firstAttemptAt` are elapsed-realtime stamps, with -1 meaning unknown.
     * `lastValidatedWallAt` is wall-clock milliseconds, with 0 meaning unvalidated.
     */
    private long lastValidatedAt = -1L, firstAttemptAt = -1L, lastValidatedWallAt;
    private MediaReadiness mediaReadiness;
    /**
     * Per media type, this holds the home-feed total from the latest restore or commit. `select`
     * uses it to reject recent copies whose count disagrees.
     */
    private final Map<String, Integer> confirmedHomeTotals = new HashMap<>();

    /** In-memory copy of a recently shown feed. */
    private static final class Snapshot { final ArrayList<Product> items; final int page, total; final boolean more; final long validatedAt, validatedWallAt, firstAttemptAt;
        /**
         * Copies the current list so later changes to `products` do not alter the remembered copy.
         */
        Snapshot(NativeCatalog catalog) { this(new ArrayList<>(catalog.products), catalog.page, catalog.total, catalog.hasMore, catalog.lastValidatedAt, catalog.lastValidatedWallAt, catalog.firstAttemptAt); }
        Snapshot(ArrayList<Product> items, int page, int total, boolean more, long validated, long wall, long firstAttempt) { this.items = items; this.page = page; this.total = total; this.more = more; validatedAt = validated; validatedWallAt = wall; firstAttemptAt = firstAttempt; } }
    /**
     * Access-ordered; once a fifth feed is added, the least recently used one is dropped, leaving
     * 4.
     */
    private final LinkedHashMap<String, Snapshot> recent = new LinkedHashMap<String, Snapshot>(5, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Snapshot> eldest) { return size() > 4; }
    };
    /**
     * Fields are joined with newlines and the free-text query goes last.
     */
    private String key(String query, String media, String sort) { return media + "\n" + sort + "\n" + query; }
    private void remember() {
        // Only feeds with at least one loaded page are remembered.
        if (page > 0) recent.put(key(query, media, sort), new Snapshot(this));
    }

    NativeCatalog(Context context, Transport transport, Listener listener) { this(context, transport, listener, ""); }
    NativeCatalog(Context context, Transport transport, Listener listener, String author) { this(context, transport, listener, author, null); }
    /**
     * The context is reduced to the application context and is used only for the files directory.
     * A null author becomes the empty string, which marks the public feed everywhere else.
     */
    NativeCatalog(Context context, Transport transport, Listener listener, String author, AuthorCache authorCache) { this.context = context.getApplicationContext(); this.transport = transport; this.listener = listener; this.author = author == null ? "" : author; this.authorCache = authorCache; }

    /**
     * Returns null until a page is loaded, so seeds never describe an empty feed.
     */
    Seed snapshot() { return page > 0 ? new Seed(this) : null; }
    boolean showCount() { return page > 0; }

    boolean busy() { return restoring || preparingMedia || policy.busy(); }
    boolean localRestored() { return localRestored; }
    boolean authorEntryPending() { return authorEntryPending; }
    /**
     * The entry failed when it is still pending, nothing is running and an error was reported.
     */
    boolean authorEntryFailed() { return authorEntryPending && !busy() && !error.isEmpty(); }
    boolean restoredFromDisk() { return restoredFromDisk; }
    boolean selectionPending() { return pendingQuery != null; }
    String requestedQuery() { return pendingQuery == null ? query : pendingQuery; }
    /**
     * Drops only the pending switch. The shown products, page and totals stay as they are.
     */
    void cancelSelection() {
        if (closed || pendingQuery == null) return; if (token != null) transport.cancel(token); token = null; policy.reset();
        pendingQuery = pendingMedia = pendingSort = null; pendingAuthorSortPages = 0; error = ""; mediaReadiness = null; preparingMedia = false;
        listener.changed(false);
    }
    /**
     * Home browsing means the public feed with no query. `defaultHome` narrows it further to image
     * media and the default sort.
     */
    private boolean homeBrowse(String query) { return author.isEmpty() && query.isEmpty(); }
    private boolean defaultHome(String query, String media, String sort) { return homeBrowse(query) && "image".equals(media) && "default".equals(sort); }
    private AtomicFile homeFile() { return new AtomicFile(new File(context.getFilesDir(), "native-public-home-v2.json")); }
    private AtomicFile queriesFile() { return new AtomicFile(new File(context.getFilesDir(), "native-catalog-queries-v2.json")); }
    private AtomicFile authorFeedsFile() { return new AtomicFile(new File(context.getFilesDir(), "native-catalog-author-feeds-v3.json")); }
    private boolean authorFeed(String query) { return !author.isEmpty() && query.isEmpty(); }
    /**
     * With `usesAuthor` set, the snapshot's author field must also equal this catalog's author.
     * The public catalog's author is "", so its entries must carry an empty author.
     */
    private boolean matches(JSONObject snapshot, String query, String media, String sort, boolean usesAuthor) {
        return snapshot != null && (!usesAuthor || author.equals(snapshot.optString("author"))) && query.equals(snapshot.optString("query")) && media.equals(snapshot.optString("media")) && sort.equals(snapshot.optString("sort"));
    }
    /**
     * Any failure yields null, whether a missing file, more than 4 MiB of data or invalid JSON.
     * For example, a 5 MiB file stops being read once the limit is passed.
     */
    private static JSONObject readCache(AtomicFile file) {
        try (InputStream input = file.openRead(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192]; int read;
            while ((read = input.read(chunk)) != -1) { if (output.size() + read > MAX_CACHE_BYTES) return null; output.write(chunk, 0, read); }
            return new JSONObject(new String(output.toByteArray(), "UTF-8"));
        } catch (Exception ignored) { return null; }
    }
    /**
     * Lookup order: the home file for the default home feed; for author catalogs, the per-feed
     * file and then the shared author-feeds file for empty queries; then the queries file; then
     * the single-feed file from `file()`. For author catalogs, a snapshot found in a shared file
     * is also copied into the per-feed file.
     */
    private JSONObject cachedSnapshot(String query, String media, String sort) {
        synchronized (CACHE_LOCK) {
            JSONObject snapshot = defaultHome(query, media, sort) ? readCache(homeFile()) : null;
            if (matches(snapshot, query, media, sort, false)) return snapshot;
            if (!author.isEmpty()) {
                snapshot = readCache(authorSnapshotFile(query, media, sort));
                if (matches(snapshot, query, media, sort, true)) return snapshot;
                if (authorFeed(query)) snapshot = findSnapshot(authorFeedsFile(), query, media, sort);
                if (snapshot != null) { saveMigratedAuthor(snapshot, query, media, sort); return snapshot; }
            }
            snapshot = findSnapshot(queriesFile(), query, media, sort);
            // The single-feed file holds one snapshot without an author check, so its query, media
            // and sort must match.
            if (snapshot == null) { snapshot = readCache(file()); if (!matches(snapshot, query, media, sort, false)) return null; }
            if (!author.isEmpty()) saveMigratedAuthor(snapshot, query, media, sort);
            return snapshot;
        }
    }
    /**
     * Only snapshots with a loaded page and a products array are copied. Write errors are
     * swallowed, so the lookup still returns the snapshot.
     */
    private void saveMigratedAuthor(JSONObject snapshot, String query, String media, String sort) {
        if (snapshot.optInt("page") <= 0 || snapshot.optJSONArray("products") == null) return;
        try { saveSnapshot(snapshot, query, media, sort); } catch (Exception ignored) { }
    }
    AtomicFile authorSnapshotFile(String query, String media, String sort) {
        // A name-based UUID over the JSON array of author, query, media and sort. The same four
        // values always map to the same file name, which has the 36-character lowercase form that
        // `trimAuthorFiles` matches.
        String key = UUID.nameUUIDFromBytes(new org.json.JSONArray(Arrays.asList(author, query, media, sort)).toString().getBytes(StandardCharsets.UTF_8)).toString();
        return new AtomicFile(new File(new File(context.getFilesDir(), "native-author-feeds-v4"), key + ".json"));
    }
    private static void trimAuthorFiles(File directory, File current) {
        // Only UUID-named JSON files count toward the budget, so other files in the directory are
        // left alone.
        File[] files = directory.listFiles((dir, name) -> name.matches("[a-f0-9-]{36}\\.json")); if (files == null) return; long bytes = 0;
        for (File file : files) bytes += file.length(); if (files.length <= AUTHOR_DISK_KEYS && bytes <= AUTHOR_DISK_BUDGET) return;
        // Files are deleted oldest-modified first until both limits hold, skipping the file just
        // written. For example, 1030 files under the byte budget lose their 6 oldest. A failed
        // delete does not reduce the counts.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified)); int keys = files.length; for (File file : files) { if (keys <= AUTHOR_DISK_KEYS && bytes <= AUTHOR_DISK_BUDGET) break; long length = file.length(); if (!file.equals(current) && file.delete()) { keys--; bytes -= length; } }
    }
    private JSONObject findSnapshot(AtomicFile file, String query, String media, String sort) {
        // Returns the first matching entry. Because the author check is on, an entry written for
        // another author is never returned.
        JSONObject root = readCache(file); JSONArray entries = root == null ? null : root.optJSONArray("entries"); if (entries == null) return null;
        for (int index = 0; index < entries.length(); index += 1) { JSONObject snapshot = entries.optJSONObject(index); if (matches(snapshot, query, media, sort, true)) return snapshot; }
        return null;
    }
    private static void writeCache(AtomicFile file, byte[] data) throws IOException {
        // Oversized data is silently not written. On error, `failWrite` discards the partial write
        // so the previous file stays, and the caller gets an IOException.
        if (data.length > MAX_CACHE_BYTES) return; FileOutputStream output = null;
        try { output = file.startWrite(); output.write(data); file.finishWrite(output); }
        catch (Exception error) { if (output != null) file.failWrite(output); throw new IOException("Catalog cache write failed", error); }
    }
    /**
     * Writes to one of three places: the home file, a per-feed author file, or the shared queries
     * file, which is rewritten with the new entry first.
     */
    private void saveSnapshot(JSONObject snapshot, String query, String media, String sort) throws Exception {
        synchronized (CACHE_LOCK) {
        if (defaultHome(query, media, sort)) { writeCache(homeFile(), snapshot.toString().getBytes("UTF-8")); return; }
        if (!author.isEmpty()) {
            AtomicFile file = authorSnapshotFile(query, media, sort); JSONObject current = readCache(file);
            // A copy already on disk with a later validation time wins. Equal times are
            // overwritten.
            if (matches(current, query, media, sort, true) && current.optLong("validatedAt") > snapshot.optLong("validatedAt")) return;
            // `put` adds the author field to the caller's JSON object before it is serialized.
            writeCache(file, snapshot.put("author", author).toString().getBytes("UTF-8"));
            File wrappedFile = file.getBaseFile();
            // Trimming runs after the write and always spares the file just written.
            trimAuthorFiles(wrappedFile.getParentFile(), wrappedFile);
            return;
        }
        AtomicFile file = queriesFile(); JSONObject root = readCache(file); JSONArray old = root == null ? null : root.optJSONArray("entries");
        JSONArray entries = new JSONArray(); entries.put(snapshot.put("author", author));
        // At most 3 earlier entries follow the new one. Entries without products, and entries for
        // the same feed, are dropped so each feed appears once.
        if (old != null) for (int index = 0; index < old.length() && entries.length() < MAX_QUERY_CACHES; index += 1) {
            JSONObject item = old.optJSONObject(index); if (item == null || item.optJSONArray("products") == null || matches(item, query, media, sort, true)) continue;
            entries.put(item);
        }
        // Drops the last, oldest entry until the serialized root fits in 4 MiB. If even the new
        // entry alone is too large, nothing is written.
        while (true) {
            byte[] data = new JSONObject().put("version", 2).put("entries", entries).toString().getBytes("UTF-8");
            if (data.length <= MAX_CACHE_BYTES) { writeCache(file, data); return; }
            if (entries.length() <= 1) return;
            entries.remove(entries.length() - 1);
        }
        }
    }
    private AtomicFile file() {
        // The single-feed file is shared by the public feed, or named per author with a name-based
        // UUID.
        String name = author.isEmpty() ? "native-public-feed-v1.json" : "native-author-" + UUID.nameUUIDFromBytes(author.getBytes(StandardCharsets.UTF_8)) + ".json";
        return new AtomicFile(new File(context.getFilesDir(), name));
    }
    /** Maps a recent wall-clock validation time onto the elapsed clock, or -1 when it is too old. */
    private static long restoredElapsed(long wallAt) { long age = System.currentTimeMillis() - wallAt; return age >= 0 && age < FOREGROUND_REFRESH_MS ? SystemClock.elapsedRealtime() - age : -1L; }
    /** First-render only: read a validated sibling to avoid stale-count flicker; never creates an application seed. */
    private Snapshot readHomeAlternate(String query, String media, String sort) {
        // Returns null unless the sibling has a loaded page and a non-negative total. Only its
        // count and validation time are used, to repair the first restore.
        try { JSONObject snapshot = cachedSnapshot(query, media, sort); if (snapshot == null || snapshot.optInt("page") <= 0 || snapshot.optInt("total", -1) < 0) return null;
            ArrayList<Product> products = parse(snapshot.getJSONArray("products")); long wallAt = snapshot.optLong("validatedAt");
            // `restoredElapsed` converts the wall time to elapsed time only if it is under 30 s
            // old. For example, 10 s ago becomes elapsedRealtime minus 10000, while 40 s ago or a
            // future time gives -1. The -1 for `firstAttemptAt` means no attempt is recorded.
            return new Snapshot(products, snapshot.getInt("page"), snapshot.getInt("total"), snapshot.optBoolean("hasMore"), restoredElapsed(wallAt), wallAt, -1L);
        } catch (Exception ignored) { return null; }
    }

    void start(String query, String media, String sort) { start(query, media, sort, null); }
    void start(String query, String media, String sort, Seed seed) { start(query, media, sort, seed, false); }
    /**
     * A seed from AuthorCache overrides the caller's seed. Either one is used only when author,
     * query, media and sort all match; otherwise the feed is restored from disk.
     */
    void start(String query, String media, String sort, Seed seed, boolean authorEntryPending) {
        this.authorEntryPending = authorEntryPending;
        Seed cachedSeed = authorCache == null ? null : authorCache.get(author, query, media, sort);
        if (cachedSeed != null) seed = cachedSeed;
        if (seed != null && this.author.equals(seed.author) && query.equals(seed.query) && media.equals(seed.media) && sort.equals(seed.sort)) {
            this.query = query; this.media = media; this.sort = sort; products.addAll(seed.products); page = seed.page; total = seed.total; hasMore = seed.more;
            // A memory seed skips the disk and goes straight to the same post-restore checks as a
            // disk restore.
            cached = true; localRestored = true; lastValidatedAt = seed.validatedAt; lastValidatedWallAt = seed.validatedWallAt; firstAttemptAt = seed.firstAttemptAt; finishRestore(); return;
        }
        // `restoring` makes `request`, `refreshIfDue` and `connectionChanged` return early until
        // the disk result is posted back. The captured generation lets that post be ignored if the
        // policy moved on meanwhile.
        this.query = query; this.media = media; this.sort = sort; restoring = true; int generation = policy.generation();
        disk.execute(() -> {
            ArrayList<Product> restored = null; JSONObject snapshot = null;
            // A parse failure leaves `restored` null, so the snapshot is not applied at all.
            try { snapshot = cachedSnapshot(query, media, sort); if (snapshot != null) restored = parse(snapshot.getJSONArray("products")); } catch (Exception ignored) { }
            // The sibling of "default" is "latest", and every other sort maps to "default"; for
            // example, "price" maps to "default".
            String alternateSort = "default".equals(sort) ? "latest" : "default";
            final Snapshot alternate = homeBrowse(query) ? readHomeAlternate(query, media, alternateSort) : null;
            final JSONObject finalSnapshot = snapshot; final ArrayList<Product> finalRestored = restored;
            ui.post(() -> { if (closed || generation != policy.generation()) return;
                restoring = false; localRestored = true;
                // The sibling goes into recent memory, so switching to that sort can reuse it
                // without a network read.
                if (alternate != null) recent.put(key(query, media, alternateSort), alternate);
                if (finalSnapshot != null && finalRestored != null) try {
                products.addAll(finalRestored); page = finalSnapshot.getInt("page"); total = finalSnapshot.getInt("total");
                hasMore = finalSnapshot.optBoolean("hasMore"); cached = true; restoredFromDisk = page > 0 && !products.isEmpty();
                lastValidatedWallAt = finalSnapshot.optLong("validatedAt", 0L);
                // For example, a restored total of 120 validated at time T and a sibling with 125
                // validated at T+5 s give a total of 125. `hasMore` becomes true while fewer than
                // 125 rows are held.
                if (alternate != null && alternate.validatedWallAt > lastValidatedWallAt && alternate.total != total) {
                    // Count-only repair from a newer sibling sort; the restored copy is then treated as unvalidated.
                    total = alternate.total; hasMore = products.size() < total; lastValidatedWallAt = 0L;
                }
                // Becomes -1 when the copy is 30 s old or more, or was marked unvalidated above.
                lastValidatedAt = restoredElapsed(lastValidatedWallAt);
                } catch (Exception ignored) { products.clear(); page = 0; hasMore = true; }
                // Runs even when nothing was restored, so the first network read is still started.
                finishRestore();
            });
        });
    }
    private void finishRestore() {
        // An explicit author entry revalidates the first page, quietly when something is already shown.
        if (authorEntryPending) { cached = false; request(true, page > 0); return; }
        // An author feed with content is always revalidated before paging. Offline, it records the
        // error and sets `retryFirst` so reconnecting reloads page one. Online,
        // `refreshAuthorOnEntry` reads only when the copy is stale. The cache is seeded only if no
        // entry exists yet.
        if (!author.isEmpty() && page > 0) { cached = false; observedOffline = transport.offline(); retryFirst = observedOffline; if (retryFirst) error = "当前没有网络连接"; if (authorCache != null && authorCache.get(author, query, media, sort) == null) authorCache.put(snapshot()); listener.changed(true); if (!observedOffline) refreshAuthorOnEntry(); return; }
        long age = System.currentTimeMillis() - lastValidatedWallAt, cacheLimit = FOREGROUND_REFRESH_MS;
        // Fresh means the rows came from disk and were validated within the last 30 s. A negative
        // age, from a clock set backwards, is treated as stale.
        boolean fresh = restoredFromDisk && age >= 0 && age < cacheLimit;
        if (page > 0 && homeBrowse(query)) confirmedHomeTotals.put(media, total);
        if (fresh) cached = false; // A fresh disk copy can be paged without revalidation.
        listener.changed(true);
        // Offline, `request` only records the offline error. A fresh copy online is shown without
        // any read.
        if (!fresh || transport.offline()) request(true);
    }
    void select(String query, String media, String sort) { select(query, media, sort, null); }
    void select(String query, String media, String sort, MediaReadiness readiness) {
        // Re-selecting the shown feed with no switch pending simply reloads its first page.
        if (pendingQuery == null && !restoring && query.equals(this.query) && media.equals(this.media) && sort.equals(this.sort)) { request(true); return; }
        // The current feed is remembered before the switch so returning to it can reuse the copy.
        remember(); if (token != null) transport.cancel(token); policy.reset(); restoring = false;
        pendingQuery = query; pendingMedia = media; pendingSort = sort; pendingAuthorSortPages = 0; error = ""; mediaReadiness = readiness; preparingMedia = false;
        Seed seed = authorCache == null ? null : authorCache.get(author, query, media, sort);
        Snapshot selected = recent.get(key(query, media, sort));
        // Only the sort differs within the same author's feed.
        boolean authorSortOnly = !author.isEmpty() && this.query.equals(query) && this.media.equals(media) && !this.sort.equals(sort);
        if (authorSortOnly) {
            // Same-author sort is page-by-page and never combines two sort sequences.
            // A cached seed wins over recent memory.
            if (seed != null) selected = new Snapshot(seed.products, seed.page, seed.total, seed.more, seed.validatedAt, seed.validatedWallAt, seed.firstAttemptAt);
            // Reuse needs the same total as the shown feed and a validation within 30 s; anything
            // else is reloaded.
            if (selected != null && selected.total == total && freshValidation(selected.validatedAt, selected.validatedWallAt, FOREGROUND_REFRESH_MS)) {
                this.query = query; this.media = media; this.sort = sort;
                products.clear(); products.addAll(selected.items); page = selected.page; total = selected.total; hasMore = selected.more;
                lastValidatedAt = selected.validatedAt; lastValidatedWallAt = selected.validatedWallAt; firstAttemptAt = selected.firstAttemptAt;
                pendingQuery = pendingMedia = pendingSort = null; cached = false; listener.changed(true); return;
            }
            // Otherwise the new sort is read for as many pages as the remembered copy had, with at
            // least 1 enforced in `request`. For example, a remembered page 3 reads pages 1 to 3
            // of the new sort and commits them together.
            pendingAuthorSortPages = selected == null ? 1 : selected.page;
            request(true); return;
        }
        if (seed != null) {
            // True when leaving a query for the empty-query feed.
            boolean homeIntent = pendingQuery.isEmpty() && !this.query.isEmpty();
            this.query = pendingQuery; this.media = pendingMedia; this.sort = pendingSort;
            products.clear(); products.addAll(seed.products); page = seed.page; total = seed.total; hasMore = seed.more;
            // A non-home seed stays `cached`, so `next` is blocked until the first-page request
            // below validates it.
            lastValidatedAt = seed.validatedAt; lastValidatedWallAt = seed.validatedWallAt; cached = !homeIntent;
            // Returning to the unfiltered feed settles the selection at once; other seeds are revalidated.
            if (homeIntent) { firstAttemptAt = seed.firstAttemptAt; pendingQuery = pendingMedia = pendingSort = null; listener.changed(true); refreshAuthorOnEntry(); return; }
            listener.changed(true);
            request(true);
            return;
        }
        // Recent memory is reused only when it agrees with the last confirmed home count.
        Integer confirmed = homeBrowse(query) ? confirmedHomeTotals.get(media) : null;
        // For example, a confirmed home total of 120 and a remembered total of 118 skip reuse and
        // go to the network. Feeds that are not home browsing have no confirmed total and are
        // reused freely.
        Snapshot shown = selected;
        if (shown != null && (confirmed == null || confirmed == shown.total))
            prepareMedia(shown.items, () -> {
                this.query = query; this.media = media; this.sort = sort;
                products.clear(); products.addAll(shown.items); page = shown.page; total = shown.total; hasMore = shown.more;
                lastValidatedAt = shown.validatedAt; lastValidatedWallAt = shown.validatedWallAt; firstAttemptAt = shown.firstAttemptAt;
                // A home copy settles the switch at once and refreshes only if stale through
                // `resumed`. Other copies stay pending and cached until the first-page request
                // commits.
                boolean shownHome = homeBrowse(query); cached = !shownHome;
                if (shownHome) { pendingQuery = pendingMedia = pendingSort = null; }
                listener.changed(true); if (shownHome) resumed(); else request(true); });
        else request(true);
    }
    private void prepareMedia(List<Product> products, Runnable action) {
        // The readiness hook is consumed once. Without it, the action runs synchronously.
        MediaReadiness readiness = mediaReadiness; mediaReadiness = null;
        // `preparingMedia` blocks `request` and `retry` until the hook calls back.
        if (readiness == null) { action.run(); return; } preparingMedia = true; int generation = policy.generation(); listener.changed(false);
        readiness.prepare(Collections.unmodifiableList(products), () -> {
            // The callback is ignored after `close`, after `cancelSelection` or
            // `connectionChanged` clear `preparingMedia`, or when the generation has changed.
            if (!closed && preparingMedia && generation == policy.generation()) { preparingMedia = false; action.run(); } });
    }
    private static ArrayList<Product> parse(JSONArray source) throws Exception {
        // More than 3000 entries is rejected outright. Otherwise any invalid product throws, and
        // for a duplicate id the first occurrence is kept.
        if (source.length() > 3000) throw new IOException("catalog too large");
        ArrayList<Product> list = new ArrayList<>(); HashSet<String> ids = new HashSet<>();
        for (int index = 0; index < source.length(); index += 1) { Product product = new Product(source.getJSONObject(index)); if (ids.add(product.id)) list.add(product); }
        return list;
    }
    /**
     * Paging runs only over a validated feed with more rows, no error and no pending switch.
     */
    void next() { if (hasMore && error.isEmpty() && !cached && pendingQuery == null) request(false); }
    /**
     * Reloads page one if the last failure was on page one, nothing is loaded, the rows are
     * unvalidated or a switch is pending. Otherwise it retries the next page.
     */
    void retry() { if (!preparingMedia) request(retryFirst || page == 0 || cached || pendingQuery != null); }
    /**
     * The later of the last attempt and the last validation decides, so a recent failed attempt
     * also suppresses another read for 30 s.
     */
    void resumed() {
        refreshIfDue(FOREGROUND_REFRESH_MS, Math.max(firstAttemptAt, lastValidatedAt));
    }
    void refreshAuthorOnEntry() {
        refreshIfDue(FOREGROUND_REFRESH_MS, Math.max(firstAttemptAt, lastValidatedAt));
    }
    /**
     * Offline, it defers to `connectionChanged`, which records the offline state. Otherwise it
     * reads page one only when the validation is stale, quietly for an author feed that already
     * shows rows.
     */
    private void refreshIfDue(long maximumCacheAge, long validatedAt) {
        if (closed || restoring) return; if (transport.offline() || observedOffline) { connectionChanged(); return; }
        if (!busy() && pendingQuery == null && !freshValidation(validatedAt, lastValidatedWallAt, maximumCacheAge))
            request(true, !author.isEmpty() && page > 0);
    }
    private static boolean freshValidation(long elapsedAt, long wallAt, long maximumAge) {
        // For example, an elapsed stamp 10 s old is fresh and one 31 s old is not. The wall clock
        // is consulted only when the elapsed stamp is -1 and a wall time exists.
        long wallAge = System.currentTimeMillis() - wallAt;
        return (elapsedAt >= 0 && SystemClock.elapsedRealtime() - elapsedAt < maximumAge)
            || (elapsedAt < 0 && wallAt > 0 && wallAge >= 0 && wallAge < maximumAge);
    }
    void connectionChanged() {
        if (closed || restoring) return;
        observedOffline = transport.offline();
        // Going offline cancels the read and marks page one for retry, so reconnecting reloads
        // from the start.
        if (observedOffline) {
            if (token != null) { transport.cancel(token); token = null; }
            policy.reset(); retryFirst = true; preparingMedia = false; error = "当前没有网络连接"; listener.changed(false); return;
        }
        if (busy() || error.isEmpty()) return;
        // Online with no error or with work running, nothing happens. An author feed with rows
        // reloads quietly, and anything else goes through `retry`.
        if (!author.isEmpty() && page > 0 && pendingQuery == null && retryFirst) request(true, true); else retry();
    }
    private void request(boolean firstPage) { request(firstPage, false); }
    private void request(boolean firstPage, boolean background) {
        if (closed || restoring || preparingMedia) return; observedOffline = transport.offline();
        // A zero from `policy.begin()` means no read is started, so the caller's state is left
        // untouched.
        if (observedOffline) { error = "当前没有网络连接"; listener.changed(false); return; } int request = policy.begin(); if (request == 0) return; int generation = policy.generation();
        // `retryFirst` records which kind of read this is, so `retry` repeats the same kind after
        // a failure.
        retryFirst = firstPage; String targetQuery = pendingQuery == null ? query : pendingQuery, targetMedia = pendingMedia == null ? media : pendingMedia, targetSort = pendingSort == null ? sort : pendingSort;
        boolean sameFeed = query.equals(targetQuery) && media.equals(targetMedia) && sort.equals(targetSort);
        // Only a first-page reload of the shown feed counts as an attempt.
        if (firstPage && sameFeed) { firstAttemptAt = SystemClock.elapsedRealtime(); if (authorCache != null) authorCache.attempted(author, query, media, sort, firstAttemptAt); }
        // A first-page reload of the shown feed also stamps `firstAttemptAt`, locally and in
        // AuthorCache.
        listener.changed(false);
        // A first-page reload rereads every loaded page; for example, a shown page 4 reads pages 1
        // to 4. A switch uses `pendingAuthorSortPages`, where 0 becomes 1, and paging reads one
        // page.
        int pagesToRead = firstPage ? Math.max(1, sameFeed ? page : pendingAuthorSortPages) : 1;
        // `retainsFeed` allows one restart over rows already shown. `quiet` keeps their order and
        // applies only to background reloads of the same feed.
        ReadWindow window = new ReadWindow(generation, request, firstPage, targetQuery, targetMedia, targetSort, pagesToRead, sameFeed && !products.isEmpty(), background && sameFeed);
        readPage(window, firstPage ? 1 : page + 1);
    }
    /** Restarts a read over a retained feed once, from page one when it is a first-page read. */
    private boolean retryRetainedWindow(ReadWindow window, int pageNumber, long delay) {
        // A window restarts at most once, only over a retained feed and only while online.
        // Collected pages and the total are discarded before the read starts again.
        if (!window.retainsFeed || window.restarted || transport.offline()) return false;
        window.restarted = true; window.items.clear(); window.seen.clear(); window.total = -1;
        int restartPage = window.first ? 1 : pageNumber;
        if (delay == 0L) readPage(window, restartPage);
        else ui.postDelayed(() -> { if (!closed && policy.accepts(window.generation, window.request)) { if (transport.offline()) connectionChanged(); else readPage(window, restartPage); } }, delay);
        return true;
    }

    private void readPage(ReadWindow window, int pageNumber) {
        int generation = window.generation, request = window.request; String targetQuery = window.query, targetMedia = window.media, targetSort = window.sort;
        // Captured at send time, so the stricter count checks below apply even if the flag changes
        // during the read.
        boolean validatedAuthorEntry = authorEntryPending;
        // The query carries the page number, the encoded query, media and sort, plus either the
        // author facet or, for the public feed without a query, `homeFirst`. If encoding fails,
        // the request is finished with no error shown.
        String url; try { url = "https://store.example/api/catalog?page=" + pageNumber + "&q=" + URLEncoder.encode(targetQuery, "UTF-8") + "&mediaType=" + targetMedia + "&queryVersion=1&includeTags=1&sort=" + targetSort + (author.isEmpty() ? targetQuery.isEmpty() ? "&homeFirst=4" : "" : "&facet=authors&value=" + URLEncoder.encode(author, "UTF-8")); } catch (Exception error) { policy.finish(generation, request); return; }
        token = transport.read(url, (reply, failure) -> {
            // Replies for a closed catalog or a superseded request are dropped before any
            // decoding.
            if (closed || !policy.accepts(generation, request)) return;
            disk.execute(() -> { ArrayList<Product> decoded = null; JSONObject body = null; String message = failure;
                try { if (reply == null || reply.optInt("status") != 200) throw new IOException("catalog response"); body = new JSONObject(reply.getString("body"));
                    if (!targetMedia.equals(body.optString("mediaType", "image"))) throw new IOException("media mismatch");
                    // `nextPage` must be present and be either null or exactly the next page, and
                    // `total` must be present. For example, page 2 accepts a `nextPage` of 3 or
                    // null.
                    if (!body.has("nextPage") || (!body.isNull("nextPage") && body.getInt("nextPage") != pageNumber + 1) || !body.has("total")) throw new IOException("pagination incomplete");
                    JSONArray source = body.getJSONArray("products"); decoded = parse(source);
                    // During an author entry, `total` must be a non-negative whole number, and no
                    // product may have been dropped as a duplicate. For example, 12.5 differs from
                    // its int 12 and fails.
                    if (validatedAuthorEntry) { Object rawTotal = body.opt("total"); int count = body.optInt("total", -1); if (!(rawTotal instanceof Number) || ((Number) rawTotal).doubleValue() != count || count < 0 || decoded.size() != source.length()) throw new IOException("invalid author count"); }
                } catch (Exception error) { message = failure == null ? "作品暂未读取，已有内容已保留" : failure; decoded = null; }
                // A decode failure without a transport message gets the message that keeps the
                // shown content.
                ArrayList<Product> products = decoded; String resultMessage = message; JSONObject resultBody = body;
                ui.post(() -> { if (closed || !policy.accepts(generation, request)) return; token = null;
                    // `token` is cleared first, so `close` and `cancelSelection` do not cancel a
                    // finished read.
                    if (products == null) {
                        // A 503 over a retained feed is retried once after a short delay.
                        if (reply != null && reply.optInt("status") == 503
                            && retryRetainedWindow(window, pageNumber, 550L)) return;
                        // `retryFirst` follows the window, so `retry` repeats a first-page reload
                        // from page one.
                        policy.finish(generation, request); error = resultMessage; retryFirst = window.first; listener.changed(false); return;
                    }
                    if (window.first) {
                        // Every page in the window must report the same total as the first one.
                        boolean authoritative = window.total < 0 || window.total == resultBody.optInt("total");
                        // For example, with a total of 40 and pages of 20, `nextPage` must be
                        // non-null after 20 rows and null after 40.
                        if (validatedAuthorEntry) { int combined = window.items.size() + products.size(), count = resultBody.optInt("total"); authoritative &= combined <= count && resultBody.isNull("nextPage") == (combined == count); }
                        // An id repeated across pages means the order moved while reading.
                        for (Product product : products) if (!window.seen.add(product.id)) authoritative = false;
                        if (!authoritative && retryRetainedWindow(window, pageNumber, 0L)) return;
                        // After a failed or used-up restart, the shown rows stay and page one is
                        // marked for retry. A window over 3000 rows is refused the same way.
                        if (!authoritative || window.items.size() + products.size() > 3000) { policy.finish(generation, request); error = "作品排序正在更新，已有内容已保留"; retryFirst = true; listener.changed(false); return; }
                        window.total = resultBody.optInt("total"); window.items.addAll(products);
                        // Keeps reading until the planned page count or the last page. Author
                        // entries notify after each page so progress can show.
                        if (pageNumber < window.pages && !resultBody.isNull("nextPage")) { if (validatedAuthorEntry) listener.changed(false); readPage(window, pageNumber + 1); return; }
                    } ArrayList<Product> shown = window.first ? window.items : products;
                    // Quiet reloads keep the shown order for rows already displayed.
                    if (window.quiet) retainAuthorOrder(shown);
                    // Quiet reloads run retainAuthorOrder before media preparation. Then
                    // first-page windows commit all their pages, while next-page reads commit only
                    // the new page.
                    prepareMedia(shown, () -> commit(window, pageNumber, resultBody, shown)); });
            });
        });
    }

    private void commit(ReadWindow window, int pageNumber, JSONObject body, List<Product> products) {
        // Checks the request is still current before finishing it, so a late commit cannot
        // overwrite a newer read.
        if (closed || !policy.accepts(window.generation, window.request)) return; policy.finish(window.generation, window.request);
        boolean sameFeed = this.query.equals(window.query) && this.media.equals(window.media) && this.sort.equals(window.sort);
        this.query = window.query; this.media = window.media; this.sort = window.sort; pendingQuery = pendingMedia = pendingSort = null; pendingAuthorSortPages = 0;
        // For example, a first-page reload returning the same 20 rows with equal fingerprints
        // leaves the list untouched and reports `replaced` false.
        boolean sameResult = window.first && sameFeed && this.products.size() == products.size() && prefixEquals(this.products, products), replaced = window.first && !sameResult;
        // Appended pages skip ids already shown, so overlap between pages never duplicates rows.
        if (!sameResult) { if (window.first) this.products.clear(); HashSet<String> ids = new HashSet<>(); for (Product product : this.products) ids.add(product.id); for (Product product : products) if (ids.add(product.id)) this.products.add(product); }
        // The total never drops below the rows held; for example, a reported total of 90 with 100
        // rows becomes 100.
        page = pageNumber; cached = false; retryFirst = false; error = ""; total = Math.max(this.products.size(), body.optInt("total", this.products.size()));
        hasMore = !body.isNull("nextPage") && this.products.size() < total;
        // Switching feeds resets the attempt stamp. First pages, or pages over an unvalidated
        // copy, then stamp both validation clocks.
        if (!sameFeed) firstAttemptAt = -1L;
        // First pages, or pages over an unvalidated copy, refresh the validation time.
        if (window.first || lastValidatedWallAt == 0L) { lastValidatedAt = SystemClock.elapsedRealtime(); lastValidatedWallAt = System.currentTimeMillis(); }
        // Home totals feed the count check in `select`, and the cache receives a seed of the new
        // state.
        if (homeBrowse(query)) confirmedHomeTotals.put(media, total); if (authorCache != null) authorCache.put(snapshot());
        if (window.first) authorEntryPending = false;
        remember();
        listener.changed(replaced);
        // Persisting comes last, from the finished state.
        persist();
    }

    /** Puts rows that are already shown back into their current order, leaving new rows where they are. */
    private void retainAuthorOrder(ArrayList<Product> loaded) {
        // Rows already shown keep their current relative order in the slots the loaded list gives
        // them, and take the fresh objects. For example, shown A, B, C and loaded C, D, A become
        // A, D, C.
        HashMap<String, Product> freshById = new HashMap<>(); for (Product product : loaded) freshById.put(product.id, product);
        ArrayList<Product> retained = new ArrayList<>(); HashSet<String> retainedIds = new HashSet<>();
        for (Product product : products) { Product fresh = freshById.get(product.id); if (fresh != null) { retained.add(fresh); retainedIds.add(product.id); } }
        for (int index = 0, retainedIndex = 0; index < loaded.size(); index += 1) if (retainedIds.contains(loaded.get(index).id)) loaded.set(index, retained.get(retainedIndex++));
    }

    private static boolean prefixEquals(List<Product> current, List<Product> next) {
        // An empty next list matches only an empty current list. The current list may be longer
        // than the next one.
        if (next.isEmpty()) return current.isEmpty(); if (current.size() < next.size()) return false;
        for (int index = 0; index < next.size(); index += 1) if (!current.get(index).fingerprint.equals(next.get(index).fingerprint)) return false;
        return true;
    }
    private void persist() {
        // State is copied on the calling thread so the queued write captures this commit, even if
        // later commits change the fields.
        ArrayList<Product> snapshot = new ArrayList<>(products); String targetQuery = query, targetMedia = media, targetSort = sort; int currentPage = page, currentTotal = total; boolean more = hasMore; long validatedWallAt = lastValidatedWallAt;
        disk.execute(() -> { try { JSONArray source = new JSONArray(); for (Product product : snapshot) source.put(product.json); saveSnapshot(new JSONObject().put("query", targetQuery).put("media", targetMedia).put("sort", targetSort).put("page", currentPage).put("total", currentTotal).put("hasMore", more).put("validatedAt", validatedWallAt).put("products", source), targetQuery, targetMedia, targetSort); } catch (Exception ignored) { } });
    }

    /**
     * Removing queued callbacks and setting `closed` keeps posts that are already queued from
     * touching the state. `shutdown` still lets queued disk tasks finish.
     */
    void close() { closed = true; policy.close(); if (token != null) transport.cancel(token); ui.removeCallbacksAndMessages(null); disk.shutdown(); }

    /** Collects the pages of one read so they commit at once. */
    private static final class ReadWindow { final int generation, request, pages; final boolean first, retainsFeed, quiet; final String query, media, sort; final ArrayList<Product> items = new ArrayList<>(); final HashSet<String> seen = new HashSet<>(); int total = -1; boolean restarted; ReadWindow(int generation, int request, boolean first, String query, String media, String sort, int pages, boolean retainsFeed, boolean quiet) { this.generation = generation; this.request = request; this.first = first; this.query = query; this.media = media; this.sort = sort; this.pages = pages; this.retainsFeed = retainsFeed; this.quiet = quiet; } }
}
