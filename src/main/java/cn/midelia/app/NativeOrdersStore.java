/*
 * Keeps the order list for the current account on the main thread. It restores that list from a
 * per-account JSON file on a single disk thread, reads it from the server through the transport,
 * and writes it back after each accepted change. Account switches, verification changes and close
 * bump counters that every asynchronous callback checks, so late results for an old account or a
 * superseded read are dropped; `revision` additionally rejects server reads that began before a
 * local edit. Downloads take two steps: list the orders to find the line, then request a ticket
 * and splice it into a copy of the order. Observers hear every change through the single fan-out
 * `listener`.
 */
package cn.midelia.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Work done on `disk` never touches fields directly; it posts its result back through `ui`, and
 * that posted block checks again that the owner and counters still match before applying anything.
 */
final class NativeOrdersStore {
    /**
     * `changed(true)` is sent where stored data changed (account switch, restore, record edits,
     * hand-off marks), and `changed(false)` where only busy or error status moved.
     */
    interface Listener { void changed(boolean persist); void feedback(String message); }
    interface Clock { long elapsed(); long wall(); }
    /**
     * `applied` is true only when the server confirmed the change, or for `acceptCreated`, when
     * the file write also succeeded for the same account.
     */
    interface Completion { void complete(boolean applied); }
    interface DownloadCompletion { void complete(DownloadResult result); }
    enum DownloadState { READY, EXPIRED, NOT_AVAILABLE, UNAVAILABLE }
    static final class DownloadResult {
        final DownloadState state; final NativeOrderData.Line line; final String message;
        DownloadResult(DownloadState state, NativeOrderData.Line line, String message) {
            this.state = state; this.line = line; this.message = message;
        }
        /**
         * A result counts as usable only when the state is READY and a line came with it; every
         * other state carries a null line and a message.
         */
        boolean ready() { return state == DownloadState.READY && line != null; }
    }
    /**
     * Runs on a confirmed mutation response; throwing makes `mutate` treat the call as failed,
     * skipping the revision bump and the persist.
     */
    interface Change { void apply(JSONObject response) throws Exception; }
    /**
     * Captures owner, `epoch` and `revision` at construction so `downloadCurrent` and the revision
     * check can drop results that outlive an account change or a local edit.
     */
    private final class DownloadRead {
        final String key; final String source; final long removedAt; final long account; final long generation; final long startedRevision; final DownloadCompletion completion;
        /**
         * `id` is the resolved order line id, filled after a source lookup; `token` is set only
         * after the request returns while the read is still registered.
         */
        String id; String token;
        DownloadRead(String key, String source, long removedAt, DownloadCompletion completion) {
            this.account = owner; this.generation = epoch; this.startedRevision = revision;
            this.key = key; this.source = source;
            // A plain lookup already knows its line id (the key), while a source lookup starts
            // empty until `sourceLine` resolves one.
            this.removedAt = removedAt; this.id = source.isEmpty() ? key : "";
            this.completion = completion;
        }
    }

    /**
     * The ranks are ordered so the display maps keep the highest value per product; LINK_HIDDEN is
     * only used for remembered hidden products that have no visible paid line.
     */
    static final int LINK_EXPIRED = 1, LINK_READY = 2, LINK_ACTIVE = 3, LINK_HIDDEN = 4;
    static final String REFRESH_CONFIRMED = "\u8ba2\u5355\u5df2\u6838\u5bf9";
    private static final String DOWNLOAD_EXPIRED = "\u8be5\u4f5c\u54c1\u4e0b\u8f7d\u94fe\u63a5\u5df2\u5230\u671f";

    private final Context context; private final NativeAccountTransport transport; private final Clock clock;
    private final LinkedHashSet<Listener> observers = new LinkedHashSet<>();
    /**
     * Dispatch iterates over a copy so an observer may call `observe` or `unobserve` from inside a
     * callback without breaking the loop.
     */
    private final Listener listener = new Listener() {
        @Override public void changed(boolean persist) {
            for (Listener item : new ArrayList<>(observers)) item.changed(persist);
        }
        @Override public void feedback(String message) {
            for (Listener item : new ArrayList<>(observers)) item.feedback(message);
        }
    };
    private final Handler ui;
    /**
     * A single thread runs restore, parse and write tasks in submission order, so an older
     * snapshot is never written after a newer one.
     */
    private final ExecutorService disk = Executors.newSingleThreadExecutor(task -> new Thread(task, "ManhuiOrderState"));
    /**
     * Maps an order or line id to its transport token; the value is null while the request is
     * still being issued, and the key alone marks the id as busy.
     */
    private final HashMap<String, String> mutations = new HashMap<>();
    /**
     * Keyed by the request key: a plain line id, or "source:" plus the source key.
     */
    private final HashMap<String, DownloadRead> downloadReads = new HashMap<>();
    /**
     * Ids passed to `downloadAccepted`; persisted with the orders and, on restore, reloaded only
     * when they are 32 lowercase hex characters, at most 5,000 of them.
     */
    private final LinkedHashSet<String> attempted = new LinkedHashSet<>();
    /**
     * Maps an id to "browser" or "app"; no other target is accepted on write or restore.
     */
    private final HashMap<String, String> handedOff = new HashMap<>();
    private List<NativeOrderData.Order> records = Collections.emptyList();
    private NativeOwnedProducts owned = NativeOwnedProducts.empty();
    /**
     * `owned` comes only from server reads and is reset when verification changes, while
     * `displayOwned` is also filled from the local cache so the screen can show ownership before
     * the account is verified.
     */
    private NativeOwnedProducts displayOwned = NativeOwnedProducts.empty();
    /**
     * Lower-cased product ids from hidden orders whose downloads had all ended;
     * `hiddenWelfareClaims` is kept a subset of this set by `retainAll` after restore and fetch
     * and by removing both together when trimming.
     */
    private final LinkedHashSet<String> hiddenExpiredProducts = new LinkedHashSet<>();
    private final LinkedHashSet<String> hiddenWelfareClaims = new LinkedHashSet<>();
    /**
     * `epoch` rises on account change, verification change and close, and invalidates reads,
     * mutations and downloads. `accountGeneration` rises only on account change and guards restore
     * and persist results. `revision` rises on every local edit of `records`. `serverTime` is the
     * server clock sampled at elapsed time `serverMark`. `lastRead` is the elapsed time of the
     * last successful read, or -1.
     */
    private long owner, epoch, accountGeneration, revision, readSerial, serverTime, serverMark, lastRead = -1;
    /**
     * `retryAfter` and `localRetryAfter` are elapsed-clock deadlines; `lastManual` is the elapsed
     * time of the last successful manual refresh, or -1.
     */
    private long retryAfter, localRetryAfter, lastManual = -1;
    private boolean verified, loaded, reading, restoring, manual, afterReturn, needsRead, ownershipLoaded, localRestoreFailed, closed;
    private String readToken; private String error = "", refreshResult = "";

    NativeOrdersStore(Context context, NativeAccountTransport transport, Listener listener, Clock clock) {
        this.context = context.getApplicationContext(); this.transport = transport; this.ui = new Handler(Looper.getMainLooper());
        this.clock = clock; if (listener != null) observers.add(listener);
    }
    NativeOrdersStore(Context context, NativeAccountTransport transport, Listener listener) {
        this(context, transport, listener, new Clock() {
            public long elapsed() { return SystemClock.elapsedRealtime(); }
            public long wall() { return System.currentTimeMillis(); }
        });
    }
    void observe(Listener item) { observers.add(item); }
    void unobserve(Listener item) { observers.remove(item); }
    List<NativeOrderData.Order> orders() { return records; }
    boolean loaded() { return loaded; }
    long owner() { return owner; }
    boolean verified() { return verified; }
    boolean ownedHistoryComplete() { return verified && owned.complete; }
    boolean ownedHistoryLoaded() { return verified && ownershipLoaded; }
    Set<String> ownedProductIds() { return verified ? owned.ids : Collections.<String>emptySet(); }
    boolean ownedHistoryLegacy() { return verified && ownershipLoaded && owned.legacyServer && error.isEmpty(); }
    /**
     * Returns the backing set itself when nothing is hidden; otherwise it returns a new
     * unmodifiable union with the hidden products.
     */
    Set<String> displayOwnedProductIds() {
        if (hiddenExpiredProducts.isEmpty()) return displayOwned.ids;
        LinkedHashSet<String> result = new LinkedHashSet<>(displayOwned.ids);
        result.addAll(hiddenExpiredProducts);
        return Collections.unmodifiableSet(result);
    }
    /**
     * Combines remembered hidden welfare claims with the lower-cased products of paid, non-test
     * welfare orders that are still in `displayOwned`.
     */
    Set<String> displayWelfareClaims() {
        LinkedHashSet<String> result = new LinkedHashSet<>(hiddenWelfareClaims);
        for (NativeOrderData.Order order : records) {
            if (order.test || !order.welfare() || !"paid".equals(order.status)) continue;
            for (NativeOrderData.Line line : order.lines) {
                String product = line.productId.toLowerCase(Locale.ROOT);
                if (displayOwned.ids.contains(product)) result.add(product);
            }
        }
        return result;
    }
    /**
     * Keeps the best rank per product across orders; the strict `<=` keeps the first order on
     * ties. Example: ranks EXPIRED(1), then ACTIVE(3), then READY(2) for one product end as ACTIVE
     * from the second order.
     */
    JSONObject displayWelfareDownloads(long now) throws JSONException {
        JSONObject result = new JSONObject();
        for (NativeOrderData.Order order : records) {
            if (order.test || !order.welfare() || !"paid".equals(order.status)) continue;
            for (NativeOrderData.Line line : order.lines) {
                String product = line.productId.toLowerCase(Locale.ROOT);
                if (!displayOwned.ids.contains(product)) continue;
                int rank = linkState(line.download, now);
                JSONObject previous = result.optJSONObject(product);
                if (previous != null && rank <= previous.optInt("state")) continue;
                result.put(product, new JSONObject().put("state", rank).put("expiresAt", line.download.expires).put("orderId", order.id));
            }
        }
        for (String product : hiddenWelfareClaims) {
            if (!result.has(product)) result.put(product, new JSONObject().put("state", LINK_HIDDEN));
        }
        return result;
    }
    boolean displayOwnershipComplete() { return displayOwned.complete; }
    boolean localDisplayReady() { return !restoring; }
    /**
     * `optInt` yields 0 for a product not yet seen, so the first rank (at least 1) is always
     * stored and later ones replace it only when higher.
     */
    JSONObject displayDownloadStates() throws JSONException {
        JSONObject result = new JSONObject();
        long now = now();
        for (NativeOrderData.Order order : records) {
            if (order.test || !"paid".equals(order.status)) continue;
            for (NativeOrderData.Line line : order.lines) {
                String product = line.productId.toLowerCase(Locale.ROOT);
                if (!displayOwned.ids.contains(product)) continue;
                int rank = linkState(line.download, now);
                if (rank > result.optInt(product)) result.put(product, rank);
            }
        }
        for (String product : hiddenExpiredProducts) {
            if (!result.has(product)) result.put(product, LINK_HIDDEN);
        }
        return result;
    }
    /**
     * Waits for whichever is later: the failure backoff or 3 s after the last manual refresh.
     * Example: lastManual 10,000 ms, retryAfter 0, elapsed 11,500 gives max(0, 13,000 − 11,500) =
     * 1,500 ms. A lastManual of -1 contributes 0.
     */
    long refreshWaitMillis() { return Math.max(0L, Math.max(retryAfter, lastManual < 0 ? 0L : lastManual + 3_000L) - clock.elapsed()); }
    String refreshResult() { return refreshResult; }
    boolean canRefresh() { return !closed && verified && owner > 0 && !busy() && refreshWaitMillis() == 0L; }
    boolean busy() { return reading || restoring; }
    String error() { return error; }
    boolean manualRefresh() { return reading && manual; }
    /** Server-aligned time when known, otherwise the device wall clock. */
    long now() { return serverTime > 0 ? serverTime + Math.max(0L, clock.elapsed() - serverMark) : clock.wall(); }
    String handedOff(String id) { return handedOff.getOrDefault(id, ""); }
    boolean attempted(String id) { return attempted.contains(id); }
    boolean mutating(String id) { return mutations.containsKey(id); }
    /**
     * One file per owner id; the restore path also checks the ".bak" sibling that AtomicFile keeps
     * during a write.
     */
    private AtomicFile file(long value) { return new AtomicFile(new File(context.getFilesDir(), "native-orders-v1-" + value + ".json")); }

    /**
     * With the same owner, only a verification change matters: server-backed ownership is reset
     * and requests are cancelled, but records and display data stay. A different owner wipes all
     * state, bumps `revision` so pending download reads fail, and starts a restore when the owner
     * is positive. Owner 0 means signed out, and a negative owner throws.
     */
    void account(long value, boolean isVerified) {
        if (closed) return;
        if (value < 0) throw new IllegalArgumentException("owner");
        if (owner == value) {
            if (verified != isVerified) {
                // `ensure` is skipped while restoring because the restore callback calls it itself
                // once the cache is applied.
                verified = isVerified; epoch++; owned = NativeOwnedProducts.empty(); ownershipLoaded = false; lastRead = -1; cancelRequests(); listener.changed(false);
                if (verified && !restoring) ensure();
            }
            return;
        }
        epoch++; accountGeneration++; cancelRequests(); owner = value; verified = isVerified;
        records = Collections.emptyList(); owned = NativeOwnedProducts.empty(); displayOwned = NativeOwnedProducts.empty(); hiddenExpiredProducts.clear(); hiddenWelfareClaims.clear(); ownershipLoaded = false;
        attempted.clear(); handedOff.clear(); loaded = false;
        lastManual = -1; lastRead = -1; localRetryAfter = 0; serverTime = 0; retryAfter = 0; localRestoreFailed = false; revision++; error = ""; refreshResult = ""; needsRead = false;
        // `restoring` is set before observers are notified so they see the store as busy at once.
        restoring = value > 0; listener.changed(true);
        if (value > 0) restoreLocal();
    }

    /**
     * Captures owner and `accountGeneration` before going to the disk thread. `failed` stays true
     * unless the whole file parses or there is no file and no copy of it.
     */
    private void restoreLocal() {
        long account = owner, generation = accountGeneration; restoring = true;
        disk.execute(() -> {
            List<NativeOrderData.Order> saved = null; NativeOwnedProducts savedOwned = null; long saveTime = 0, saveServer = 0; JSONArray savedAttempts = null; JSONObject savedHandoffs = null; boolean failed = true;
            Set<String> savedExpired = Collections.emptySet(), savedWelfare = Collections.emptySet();
            try {
                AtomicFile target = file(account);
                // Files larger than 8 MiB count as a failed restore instead of being read into
                // memory.
                if (target.getBaseFile().length() > 8_388_608L) throw new IOException("large cache");
                JSONObject value = new JSONObject(new String(target.readFully(), "UTF-8"));
                if (value.getInt("version") != 1 || value.getLong("owner") != account) throw new IOException("wrong cache owner");
                saved = NativeOrderData.parse(value.getJSONArray("orders"));
                // Ownership and the hidden lists are optional: bad data there falls back to empty
                // instead of failing the whole restore.
                try { savedOwned = NativeOwnedProducts.read(value, saved); } catch (IOException ignored) { savedOwned = NativeOwnedProducts.empty(); }
                try { if (value.has("hiddenExpiredProductIds")) savedExpired = NativeOwnedProducts.readIds(value.optJSONArray("hiddenExpiredProductIds")); } catch (IOException ignored) {}
                try { if (value.has("hiddenWelfareClaimedProductIds")) savedWelfare = NativeOwnedProducts.readIds(value.optJSONArray("hiddenWelfareClaimedProductIds")); } catch (IOException ignored) {}
                savedAttempts = value.optJSONArray("attempted"); savedHandoffs = value.optJSONObject("handoffs");
                saveTime = value.optLong("savedAt"); saveServer = value.optLong("serverNow"); failed = false;
            } catch (FileNotFoundException absent) {
                // A missing file is only a failure when a base or backup copy still exists.
                failed = new File(context.getFilesDir(), "native-orders-v1-" + account + ".json").exists() || new File(context.getFilesDir(), "native-orders-v1-" + account + ".json.bak").exists();
            } catch (Exception ignored) { failed = true; }
            final boolean result = failed; final List<NativeOrderData.Order> parsed = saved;
            final Set<String> expired = savedExpired, welfare = savedWelfare;
            final NativeOwnedProducts parsedOwned = savedOwned;
            final JSONArray attempts = savedAttempts; final JSONObject handoffs = savedHandoffs;
            final long parsedTime = saveTime, parsedServer = saveServer;
            ui.post(() -> {
                // Drops the result when the store closed or the account changed while the file was
                // read.
                if (closed || owner != account || accountGeneration != generation) return;
                // A failed restore schedules another try 3 s later; `retryLocal`, called through
                // `ensure` or `refresh`, picks it up.
                restoring = false; localRestoreFailed = result; localRetryAfter = result ? clock.elapsed() + 3_000L : 0;
                if (result && !loaded) error = "\u672c\u5730\u8ba2\u5355\u6682\u672a\u8bfb\u53d6\uff0c\u539f\u8bb0\u5f55\u5df2\u4fdd\u7559";
                // A cache never overwrites records already loaded from the server or from
                // `acceptCreated` during the restore.
                if (parsed != null && !loaded) {
                    records = parsed; displayOwned = parsedOwned; hiddenExpiredProducts.addAll(expired); hiddenWelfareClaims.addAll(welfare); hiddenWelfareClaims.retainAll(hiddenExpiredProducts); loaded = true; error = "";
                    if (attempts != null) for (int i = 0; i < Math.min(5_000, attempts.length()); i++) { String id = attempts.optString(i); if (id.matches("[a-f0-9]{32}")) attempted.add(id); }
                    int count = 0;
                    // `count` rises for every key examined, valid or not, so at most 5,000 keys
                    // are looked at.
                    if (handoffs != null) for (Iterator<String> ids = handoffs.keys(); ids.hasNext() && count++ < 5_000;) { String id = ids.next(); String target = handoffs.optString(id); if (id.matches("[a-f0-9]{32}") && (target.equals("browser") || target.equals("app"))) handedOff.put(id, target); }
                    // Advances the saved server time by the wall-clock gap since saving. Example:
                    // serverNow 1,000,000, savedAt 999,000, wall now 1,060,000 gives serverTime
                    // 1,061,000; a negative gap counts as 0.
                    if (parsedServer > 0) { serverTime = parsedServer + Math.max(0L, clock.wall() - parsedTime); serverMark = clock.elapsed(); }
                    listener.changed(true);
                }
                // Runs even after a failed restore; `ensure` then falls through to a server read
                // unless the local retry deadline has passed.
                if (verified) ensure(); else listener.changed(false);
            });
        });
    }

    /**
     * Incrementing `readSerial` invalidates an in-flight read callback even when no token was
     * stored; callers bump `epoch` themselves.
     */
    private void cancelRequests() {
        if (readToken != null) transport.cancel(readToken); readToken = null; readSerial++;
        for (String token : mutations.values()) if (token != null) transport.cancel(token);
        mutations.clear();
        for (DownloadRead read : downloadReads.values()) if (read.token != null) transport.cancel(read.token);
        downloadReads.clear();
        afterReturn = false; manual = false; reading = false;
    }

    /**
     * Forces the next read past the 30 s throttle and the backoff; during a read, `afterReturn`
     * makes that read discard its result and start again.
     */
    void paymentReturned() {
        if (closed || !verified || owner == 0) return;
        needsRead = true; retryAfter = 0;
        if (reading) afterReturn = true; else ensure();
    }

    /**
     * Checks run in a fixed order: a due local restore retry comes before any server read, then
     * verification and backoff are checked, and then reads are limited to once every 30 s unless
     * `needsRead` is set.
     */
    void ensure() {
        if (closed || owner == 0 || restoring || reading) return;
        if (retryLocal()) return;
        if (!verified || clock.elapsed() < retryAfter) return;
        if (!needsRead && lastRead >= 0 && clock.elapsed() - lastRead < 30_000L) return;
        start(false);
    }

    /**
     * Only starts a read while ownership history is incomplete and the server is not legacy, and
     * at most once every 3 s after the last read.
     */
    void ensureOwnership() {
        if (closed || owner == 0 || !verified || restoring || reading || owned.complete || ownedHistoryLegacy() || clock.elapsed() < retryAfter) return;
        if (lastRead >= 0 && clock.elapsed() - lastRead < 3_000L) return;
        start(false);
    }
    /**
     * Returns true when it started a restore, telling the caller to stop there.
     */
    private boolean retryLocal() { if (loaded || !localRestoreFailed || clock.elapsed() < localRetryAfter) return false; restoreLocal(); return true; }

    /**
     * Unverified accounts still get a local restore retry, then a feedback message; a verified
     * refresh is silently ignored while busy or waiting.
     */
    void refresh() {
        if (closed) return;
        if (!verified || owner == 0) { if (owner > 0 && !restoring && !reading) retryLocal(); listener.feedback(owner == 0 ? "\u8bf7\u5148\u767b\u5f55\u67e5\u770b\u8ba2\u5355" : "\u8bf7\u5148\u8054\u7f51\u6838\u9a8c\u8d26\u53f7\uff0c\u5df2\u6709\u8bb0\u5f55\u5df2\u4fdd\u7559"); return; }
        if (!reading && !restoring && refreshWaitMillis() <= 0) start(true);
    }

    private boolean current(long account, long generation, long serial) { return !closed && verified && owner == account && epoch == generation && readSerial == serial; }
    /**
     * Each start takes a new serial, so any earlier read's callbacks stop matching `current`.
     */
    private void start(boolean explicit) {
        reading = true; manual = explicit; if (explicit) refreshResult = ""; needsRead = false; listener.changed(false);
        long account = owner, generation = epoch, serial = ++readSerial; boolean pending = false;
        for (NativeOrderData.Order order : records) if (order.pending()) { pending = true; break; }
        // Pending orders are reconciled with the server before the list is read.
        if (pending) readToken = transport.request("/api/orders/reconcile", "POST", new JSONObject(), (response, failure) -> {
            if (!current(account, generation, serial)) return;
            // A failed reconcile, or a `failed` count above zero, still fetches the list but marks
            // the result as unresolved.
            fetch(account, generation, serial, failure != null || response == null || response.optInt("failed") > 0);
        });
        else fetch(account, generation, serial, false);
    }

    /**
     * `expected` is the revision when the request went out; a local edit before the answer arrives
     * makes the result stale.
     */
    private void fetch(long account, long generation, long serial, boolean unresolved) {
        long expected = revision;
        readToken = transport.request("/api/orders", "GET", null, (value, failure) -> {
            if (!current(account, generation, serial)) return;
            disk.execute(() -> {
                List<NativeOrderData.Order> parsed = null; long server = 0; NativeOwnedProducts parsedOwned = null; Set<String> parsedExpired = null;
                try {
                    if (failure != null || value == null) throw new IOException();
                    // A response without a positive serverNow is treated like a transport failure.
                    server = value.getLong("serverNow"); if (server <= 0) throw new IOException();
                    parsed = NativeOrderData.parse(value.getJSONArray("orders")); parsedOwned = NativeOwnedProducts.read(value, parsed);
                    // A hidden list that fails to parse leaves `parsedExpired` null, so the
                    // existing hidden set is kept.
                    if (parsed != null && value.has("hiddenExpiredProductIds")) {
                        try { parsedExpired = NativeOwnedProducts.readIds(value.optJSONArray("hiddenExpiredProductIds")); }
                        catch (IOException ignored) { parsedExpired = null; }
                    }
                } catch (Exception ignored) { parsed = null; }
                final List<NativeOrderData.Order> result = parsed; final long serverNow = server; final NativeOwnedProducts resultOwned = parsedOwned; final Set<String> resultExpired = parsedExpired;
                ui.post(() -> {
                    if (!current(account, generation, serial)) return;
                    // Reading is cleared before the branches so the `ensure` calls inside them can
                    // start a new read.
                    boolean fromUser = manual; manual = false; reading = false; readToken = null;
                    if (afterReturn) { afterReturn = false; needsRead = true; retryAfter = 0; ensure(); return; }
                    // Records changed locally after the request was sent, so the result may not
                    // include that edit; read again instead.
                    if (expected != revision) { needsRead = true; listener.changed(false); ensure(); return; }
                    if (result == null) {
                        // On failure, legacy capability is dropped so `ensureOwnership` is not
                        // blocked, and reads back off for 3 s.
                        owned = owned.withoutLegacyCapability();
                        error = "\u8ba2\u5355\u6682\u672a\u66f4\u65b0\uff0c\u5df2\u6709\u8bb0\u5f55\u5df2\u4fdd\u7559"; retryAfter = clock.elapsed() + 3_000L; needsRead = true; if (fromUser) refreshResult = "\u5931\u8d25"; listener.changed(false);
                        if (fromUser) listener.feedback(error); return;
                    }
                    // A server hidden list replaces the local one; when ownership is complete,
                    // hidden products not owned are pruned, and welfare claims are then cut to the
                    // hidden set.
                    owned = resultOwned; displayOwned = resultOwned; if (resultExpired != null) { hiddenExpiredProducts.clear(); hiddenExpiredProducts.addAll(resultExpired); } if (resultOwned.complete) hiddenExpiredProducts.retainAll(resultOwned.ids); hiddenWelfareClaims.retainAll(hiddenExpiredProducts); ownershipLoaded = true; serverTime = serverNow; serverMark = clock.elapsed(); lastRead = clock.elapsed(); if (fromUser) { lastManual = lastRead; refreshResult = unresolved ? "\u5f85\u786e\u8ba4" : "\u5df2\u6838\u5bf9"; } retryAfter = 0; loaded = true; error = "";
                    // Unchanged orders keep their previous instances so identity comparison detects changes.
                    HashMap<String, NativeOrderData.Order> old = new HashMap<>();
                    for (NativeOrderData.Order order : records) old.put(order.id, order);
                    // `changed` is set when the size differs or any position holds a different
                    // instance. Example: the same two orders with equal fingerprints in the same
                    // order leave it false, so `revision` is not bumped.
                    ArrayList<NativeOrderData.Order> combined = new ArrayList<>(); boolean changed = records.size() != result.size();
                    for (int i = 0; i < result.size(); i++) {
                        NativeOrderData.Order next = result.get(i), previous = old.get(next.id);
                        if (previous != null && previous.fingerprint.equals(next.fingerprint)) next = previous;
                        combined.add(next); if (i >= records.size() || records.get(i) != next) changed = true;
                    }
                    if (changed) { records = Collections.unmodifiableList(combined); revision++; }
                    // Persists even without changes so the new server time and ownership are
                    // saved.
                    persist(); listener.changed(changed); if (fromUser) listener.feedback(unresolved ? "\u5217\u8868\u5df2\u6838\u5bf9\uff0c\u4ed8\u6b3e\u72b6\u6001\u6682\u672a\u6838\u5b9e\uff0c\u8bf7\u52ff\u91cd\u590d\u4ed8\u6b3e" : "\u8ba2\u5355\u5df2\u6838\u5bf9");
                });
            });
        });
    }

    /**
     * The backoff is cleared only when an error is showing, so a reconnect after a clean read
     * still respects the throttles.
     */
    void reconnect() { if (!error.isEmpty()) retryAfter = 0; ensure(); }
    /**
     * Matches either an order id or one of its line ids and returns the first such order in list
     * order.
     */
    private NativeOrderData.Order parent(String id) { for (NativeOrderData.Order order : records) { if (order.id.equals(id)) return order; for (NativeOrderData.Line line : order.lines) if (line.id.equals(id)) return order; } return null; }

    boolean ensureDownload(String id, DownloadCompletion completion) { return ensureDownloadIdentity(id, "", 0, completion); }
    /**
     * The "source:" prefix keeps source keys apart from plain line ids in `downloadReads`. A null
     * key makes the source empty and the key "source:null", which fails validation.
     */
    boolean ensureDownloadFromSource(String sourceKey, long removedAt, DownloadCompletion completion) {
        return ensureDownloadIdentity("source:" + sourceKey, sourceKey == null ? "" : sourceKey, removedAt, completion);
    }

    /**
     * Returns true only when a request was sent. False means either the completion already ran
     * with a reason, or the id is already busy, in which case the completion is never called.
     */
    private boolean ensureDownloadIdentity(String key, String source, long removedAt, DownloadCompletion completion) {
        if (completion == null) throw new IllegalArgumentException("completion");
        if (closed || !verified || owner == 0) { completion.complete(new DownloadResult(DownloadState.UNAVAILABLE, null, "\u8bf7\u5148\u8054\u7f51\u6838\u9a8c\u5f53\u524d\u8d26\u53f7")); return false; }
        boolean sourceIdentity = !source.isEmpty();
        // A source key must be 64 hex characters with a `removedAt` inside fixed bounds; a plain
        // key must be 32 lowercase hex characters.
        if (sourceIdentity ? !source.matches("[a-f0-9]{64}") || removedAt < 946_684_800_000L || removedAt > 9_007_199_254_740_991L : (key == null || !key.matches("[a-f0-9]{32}"))) { completion.complete(new DownloadResult(DownloadState.NOT_AVAILABLE, null, "\u6682\u672a\u627e\u5230\u539f\u8ba2\u5355\uff0c\u8bb0\u5f55\u5df2\u4fdd\u7559")); return false; }
        if (downloadBusy(key) || mutations.containsKey(key)) return false;
        DownloadRead read = new DownloadRead(key, source, removedAt, completion);
        downloadReads.put(key, read);
        String token = transport.request("/api/orders", "GET", null, (value, failure) -> {
            if (!downloadCurrent(read)) return;
            if (failure != null || value == null) { finishDownload(read, DownloadState.UNAVAILABLE, null, "\u8ba2\u5355\u6682\u672a\u6838\u9a8c\uff0c\u8bf7\u8054\u7f51\u540e\u91cd\u8bd5"); return; }
            // Elapsed time is taken when the response arrives, so the later `serverMark` matches
            // the moment serverNow was valid.
            long elapsed = clock.elapsed();
            try {
            // After `close`, the shut-down executor rejects the task, which lands in the catch
            // below.
            disk.execute(() -> {
                List<NativeOrderData.Order> parsed = null; long server = 0; String resolved = "";
                // Source resolution runs here because `sourceLine` reads SharedPreferences.
                try { server = value.getLong("serverNow"); if (server <= 0) throw new IOException(); parsed = NativeOrderData.parse(value.getJSONArray("orders")); resolved = read.source.isEmpty() ? read.id : sourceLine(parsed, read.source, read.removedAt, read.account, server); } catch (Exception ignored) { resolved = ""; }
                final List<NativeOrderData.Order> result = parsed; final String localId = resolved; final long serverNow = server;
                ui.post(() -> {
                    if (!downloadCurrent(read)) return;
                    if (result == null) { finishDownload(read, DownloadState.UNAVAILABLE, null, "\u8ba2\u5355\u8fd4\u56de\u4e0d\u5b8c\u6574\uff0c\u539f\u8bb0\u5f55\u5df2\u4fdd\u7559"); return; }
                    // A local edit since the read began means the fetched list may be out of date.
                    if (read.startedRevision != revision) { finishDownload(read, DownloadState.UNAVAILABLE, null, "\u8ba2\u5355\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u6838\u9a8c"); return; }
                    if (localId.isEmpty()) { finishDownload(read, DownloadState.NOT_AVAILABLE, null, "\u6682\u672a\u627e\u5230\u539f\u8ba2\u5355\uff0c\u8bb0\u5f55\u5df2\u4fdd\u7559"); return; }
                    if (!read.source.isEmpty()) {
                        // The resolved line may already be in use by another download or a
                        // mutation started under its plain id.
                        if (downloadBusy(localId) || mutations.containsKey(localId)) {
                            finishDownload(read, DownloadState.UNAVAILABLE, null, "\u6b63\u5728\u6838\u5bf9\u8fd9\u4efd\u4f5c\u54c1\uff0c\u8bf7\u7a0d\u5019");
                            return;
                        }
                        read.id = localId;
                    }
                    NativeOrderData.Order targetOrder = null; NativeOrderData.Line targetLine = null;
                    // Without a break, the last matching line wins.
                    for (NativeOrderData.Order order : result) for (NativeOrderData.Line line : order.lines) if (line.id.equals(read.id)) { targetOrder = order; targetLine = line; }
                    if (targetOrder == null || targetOrder.test || !targetOrder.status.equals("paid")) { finishDownload(read, DownloadState.NOT_AVAILABLE, null, "\u5f53\u524d\u8d26\u53f7\u7684\u8ba2\u5355\u6682\u4e0d\u80fd\u63d0\u4f9b\u6b64\u4e0b\u8f7d\uff0c\u8bf7\u67e5\u770b\u8ba2\u5355\u72b6\u6001"); return; }
                    this.serverTime = serverNow; this.serverMark = elapsed;
                    // The expiry check uses `now()`, which the line above just aligned with the
                    // server.
                    if (targetLine.download.ended(now())) { finishDownload(read, DownloadState.EXPIRED, null, "\u672c\u6b21\u4e0b\u8f7d\u671f\u9650\u5df2\u7ed3\u675f\uff0c\u8ba2\u5355\u548c\u5df2\u4fdd\u5b58\u6587\u4ef6\u4fdd\u7559"); return; }
                    // A source lookup can only renew a line whose download window is already
                    // active.
                    if (!read.source.isEmpty() && !targetLine.download.state.equals("active")) { finishDownload(read, DownloadState.NOT_AVAILABLE, null, "\u6682\u672a\u627e\u5230\u539f\u4e0b\u8f7d\u671f\u9650\uff0c\u8bb0\u5f55\u5df2\u4fdd\u7559"); return; }
                    requestDownload(read, targetOrder, targetLine, result);
                });
            });
            } catch (RejectedExecutionException disposed) {
                finishDownload(read, DownloadState.UNAVAILABLE, null, "\u4e0b\u8f7d\u6838\u9a8c\u5df2\u7ed3\u675f\uff0c\u8bf7\u91cd\u8bd5");
            }
        });
        // The token is stored only if the callback has not already finished the read
        // synchronously.
        if (downloadCurrent(read)) read.token = token;
        return true;
    }

    /** Resolves a source key to a single order line id, first by download URL, then by saved artwork records. */
    private String sourceLine(List<NativeOrderData.Order> parsed, String source, long removedAt, long account, long serverNow) {
        // Only accepts a `removedAt` at or after a fixed lower bound and no more than 5 minutes
        // past the server's now; otherwise there is nothing to match.
        if (removedAt < 946_684_800_000L || removedAt > serverNow + 300_000L) return "";
        LinkedHashSet<String> products = new LinkedHashSet<>(), matches = new LinkedHashSet<>();
        for (NativeOrderData.Order order : parsed) {
            if (order.test || !order.status.equals("paid") || order.created <= 0 || order.created > removedAt) continue;
            for (NativeOrderData.Line line : order.lines) try {
                if (DirectDownloadPolicy.allowed(line.download.url) && source.equals(DirectDownloadPolicy.sourceKey(line.download.url))) matches.add(line.id);
            } catch (IOException ignored) {}
        }
        // More than one line with the same URL key is ambiguous, and nothing is returned.
        if (!matches.isEmpty()) return matches.size() == 1 ? matches.iterator().next() : "";
        try {
            // Falls back to the saved artwork list for this account, capped at 1 MiB and its first
            // 1,000 entries; the key is recomputed from the URL when the URL is allowed.
            String stored = context.getSharedPreferences("download_artwork_v1", Context.MODE_PRIVATE).getString("user:" + account, "[]");
            if (stored.length() > 1_048_576) return "";
            JSONArray saved = new JSONArray(stored);
            for (int i = 0; i < Math.min(1_000, saved.length()); i++) {
                JSONObject entry = saved.optJSONObject(i); if (entry == null) continue;
                String key = entry.optString("sourceKey", ""), url = entry.optString("source", "");
                if (DirectDownloadPolicy.allowed(url)) key = DirectDownloadPolicy.sourceKey(url);
                String product = entry.optString("product", "");
                // Only product ids of 36 hex or dash characters are taken.
                if (source.equals(key) && product.matches("[a-fA-F0-9-]{36}")) products.add(product);
            }
        } catch (Exception ignored) {}
        // Exactly one matching product is needed; none or several give no answer.
        if (products.size() != 1) return "";
        for (NativeOrderData.Order order : parsed) {
            if (order.test || !order.status.equals("paid") || order.created <= 0 || order.created > removedAt) continue;
            // `matches` is still empty here, since the URL pass found nothing, so only lines of
            // that one product are collected.
            for (NativeOrderData.Line line : order.lines) if (products.contains(line.productId)) matches.add(line.id);
        }
        return matches.size() == 1 ? matches.iterator().next() : "";
    }

    /**
     * An id counts as busy when it is a request key or the resolved id of any read in flight.
     */
    private boolean downloadBusy(String id) {
        if (downloadReads.containsKey(id)) return true;
        for (DownloadRead read : downloadReads.values()) if (!read.id.isEmpty() && read.id.equals(id)) return true;
        return false;
    }

    private boolean downloadCurrent(DownloadRead read) { return !closed && verified && owner == read.account && epoch == read.generation && downloadReads.get(read.key) == read; }

    /**
     * Removing the read makes `downloadCurrent` false, so its callbacks do nothing and its
     * completion is never called.
     */
    void cancelDownload(String id) {
        DownloadRead read = downloadReads.remove(id);
        if (read == null) for (DownloadRead candidate : new ArrayList<>(downloadReads.values())) if (candidate.id.equals(id)) {
            downloadReads.remove(candidate.key); read = candidate; break;
        }
        if (read != null && read.token != null) transport.cancel(read.token);
    }

    /**
     * Runs at most once per read; the entry is removed before the completion so the completion can
     * start a new download for the same key.
     */
    private void finishDownload(DownloadRead read, DownloadState state, NativeOrderData.Line line, String message) {
        if (!downloadCurrent(read)) return;
        downloadReads.remove(read.key); read.token = null;
        read.completion.complete(new DownloadResult(state, line, message));
    }

    /**
     * Only a rejected response with HTTP 410, as marked by the transport fields, counts as an
     * ended download rather than a general failure.
     */
    private static boolean downloadHttpExpired(JSONObject response, String failure) {
        return failure != null && response != null && Boolean.TRUE.equals(response.opt("_nativeHttpRejected")) && Integer.valueOf(410).equals(response.opt("_nativeHttpStatus"));
    }

    private void requestDownload(DownloadRead read, NativeOrderData.Order targetOrder, NativeOrderData.Line targetLine, List<NativeOrderData.Order> snapshot) {
        String token = transport.request("/api/orders/" + read.id + "/download", "POST", new JSONObject(), (item, itemFailure) -> {
            if (!downloadCurrent(read)) return;
            if (downloadHttpExpired(item, itemFailure)) { finishDownload(read, DownloadState.EXPIRED, null, DOWNLOAD_EXPIRED); return; }
            if (itemFailure != null || item == null) { finishDownload(read, DownloadState.UNAVAILABLE, null, "\u4e0b\u8f7d\u5165\u53e3\u6682\u672a\u6838\u9a8c\uff0c\u539f\u8bb0\u5f55\u5df2\u4fdd\u7559\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"); return; }
            try {
                NativeOrderData.Download next = new NativeOrderData.Download(item);
                if (next.ended(now())) {
                    finishDownload(read, DownloadState.EXPIRED, null, "\u672c\u6b21\u4e0b\u8f7d\u671f\u9650\u5df2\u7ed3\u675f\uff0c\u8ba2\u5355\u548c\u5df2\u4fdd\u5b58\u6587\u4ef6\u4fdd\u7559");
                    return;
                }
                // The ticket must be active and have an allowed URL; if the line was already
                // active, its expiry must stay the same.
                if (!next.state.equals("active") || !DirectDownloadPolicy.allowed(next.url) || targetLine.download.state.equals("active") && next.expires != targetLine.download.expires) throw new IOException("invalid ticket");
                if (read.startedRevision != revision) throw new IOException("order changed");
                // The order JSON is copied through a string so the cached order is not changed
                // before the edit is accepted.
                JSONObject immutable = new JSONObject(targetOrder.json.toString());
                // Combined orders hold their lines in an "items" array, so the ticket goes into
                // the item with the matching id.
                if (targetOrder.combined) { JSONArray items = immutable.getJSONArray("items"); for (int i = 0; i < items.length(); i++) if (read.id.equals(items.getJSONObject(i).getString("id"))) items.getJSONObject(i).put("download", item); }
                else immutable.put("download", item);
                NativeOrderData.Order renewed = new NativeOrderData.Order(immutable); NativeOrderData.Line result = null;
                for (NativeOrderData.Line line : renewed.lines) if (read.id.equals(line.id)) result = line;
                if (result == null) throw new IOException("line missing");
                // Uses the live records once loaded; otherwise it uses the list from the read, and
                // an order missing from the base is appended.
                ArrayList<NativeOrderData.Order> replacement = new ArrayList<>(); List<NativeOrderData.Order> base = loaded ? records : snapshot; boolean replaced = false;
                for (NativeOrderData.Order order : base) if (order.id.equals(targetOrder.id)) { replacement.add(renewed); replaced = true; } else replacement.add(order);
                if (!replaced) replacement.add(renewed);
                records = Collections.unmodifiableList(replacement); loaded = true; revision++; persist(); listener.changed(true); finishDownload(read, DownloadState.READY, result, "");
            } catch (Exception ignored) { finishDownload(read, DownloadState.UNAVAILABLE, null, "\u4e0b\u8f7d\u72b6\u6001\u6682\u672a\u786e\u8ba4\uff0c\u539f\u8bb0\u5f55\u5df2\u4fdd\u7559\uff0c\u8bf7\u91cd\u65b0\u6838\u9a8c"); }
        });
        if (downloadCurrent(read)) read.token = token;
    }

    void claim(String id) {
        NativeOrderData.Order order = parent(id); if (order == null || !order.status.equals("paid")) return;
        // A line that is missing or already ended gets feedback without any server request.
        NativeOrderData.Line target = null; for (NativeOrderData.Line line : order.lines) if (line.id.equals(id)) target = line; if (target == null || target.download.ended(now())) { listener.feedback("\u672c\u6b21\u4e0b\u8f7d\u671f\u9650\u5df2\u7ed3\u675f\uff0c\u5df2\u4fdd\u5b58\u6587\u4ef6\u4ecd\u53ef\u4f7f\u7528"); return; }
        mutate(id, "/api/orders/" + id + "/download", item -> {
            // Building a Download checks the response shape; a throw fails the mutation.
            new NativeOrderData.Download(item);
            // Looks up the order again because records may have changed while the request was in
            // flight.
            NativeOrderData.Order current = parent(id); if (current == null || !current.status.equals("paid")) throw new IOException("order changed");
            JSONObject immutable = new JSONObject(current.json.toString());
            if (current.combined) { JSONArray items = immutable.getJSONArray("items"); for (int i = 0; i < items.length(); i++) if (id.equals(items.getJSONObject(i).getString("id"))) items.getJSONObject(i).put("download", item); }
            else immutable.put("download", item);
            replace(order.id, new NativeOrderData.Order(immutable));
        }, "\u4e0b\u8f7d\u94fe\u63a5\u5df2\u83b7\u53d6");
    }

    void hide(String id) { hide(id, false, null); }
    void hideExpired(String id, Completion completion) { hide(id, true, completion); }
    /**
     * Only whole orders can be hidden. With `requireCompleted`, every download must have ended;
     * otherwise the order must be pending or fully ended. Pending orders use the hide-pending
     * endpoint.
     */
    private void hide(String id, boolean requireCompleted, Completion completion) {
        NativeOrderData.Order parent = parent(id);
        if (parent == null || !parent.id.equals(id)) { if (completion != null) completion.complete(false); return; }
        if (requireCompleted && !parent.allEnded(now()) || !parent.pending() && !parent.allEnded(now())) {
            if (completion != null) completion.complete(false); else listener.feedback("\u6b64\u8ba2\u5355\u4ecd\u6709\u53ef\u7528\u4e0b\u8f7d\uff0c\u8bf7\u5148\u4fdd\u7559"); return;
        }
        mutate(id, "/api/orders/" + id + (parent.pending() ? "/hide-pending" : "/hide"), response -> {
            // The server must answer with ok true before anything is removed locally.
            if (!response.optBoolean("ok")) throw new IOException("unconfirmed removal");
            NativeOrderData.Order hidden = parent(id);
            // Prefers the current instance, falling back to the one seen when hiding started.
            rememberHiddenExpiry(hidden != null ? hidden : parent);
            replace(id, null);
        }, "\u8ba2\u5355\u5df2\u4ece\u5217\u8868\u79fb\u9664", completion);
    }
    /**
     * Products of non-test orders whose downloads have all ended stay visible as owned after the
     * order is hidden; welfare orders also mark the product as claimed.
     */
    private void rememberHiddenExpiry(NativeOrderData.Order order) {
        if (order.test || !order.allEnded(now())) return;
        for (NativeOrderData.Line line : order.lines) {
            if (!NativeOwnedProducts.valid(line.productId)) continue;
            String product = line.productId.toLowerCase(Locale.ROOT);
            hiddenExpiredProducts.add(product);
            if (order.welfare()) hiddenWelfareClaims.add(product);
        }
        // Drop the oldest entries once the remembered set grows too large.
        if (hiddenExpiredProducts.size() > 50_000) {
            Iterator<String> ownedIterator = hiddenExpiredProducts.iterator();
            // The iterator walks in insertion order, so the oldest ids go first, and each is also
            // removed from the welfare set to keep it a subset.
            while (hiddenExpiredProducts.size() > 50_000) {
                hiddenWelfareClaims.remove(ownedIterator.next());
                ownedIterator.remove();
            }
        }
    }
    private void mutate(String id, String path, Change change, String success) { mutate(id, path, change, success, null); }
    /**
     * A null entry in `mutations` marks the id busy before the request is sent. Replies for an old
     * owner or epoch are ignored. Failure sets `needsRead` so the next `ensure` reads again. With
     * a completion, no feedback is shown.
     */
    private void mutate(String id, String path, Change change, String success, Completion completion) {
        if (!verified || owner == 0) { if (completion != null) completion.complete(false); else listener.feedback("\u8bf7\u5148\u8054\u7f51\u6838\u9a8c\u8d26\u53f7"); return; }
        if (mutations.containsKey(id) || downloadBusy(id)) { if (completion != null) completion.complete(false); return; }
        long account = owner, generation = epoch; mutations.put(id, null); listener.changed(false);
        String token = transport.request(path, "POST", new JSONObject(), (response, failure) -> {
            if (closed || owner != account || epoch != generation) return;
            mutations.remove(id);
            boolean ok = false;
            if (failure == null && response != null) try {
                change.apply(response); revision++; persist(); ok = true;
            } catch (Exception ignored) {}
            if (!ok) needsRead = true; listener.changed(ok);
            if (completion != null) completion.complete(ok);
            else if (ok) listener.feedback(success); else if (path.equals("/api/orders/" + id + "/download") && downloadHttpExpired(response, failure)) listener.feedback(DOWNLOAD_EXPIRED); else listener.feedback("\u64cd\u4f5c\u7ed3\u679c\u5c1a\u672a\u786e\u8ba4\uff0c\u5df2\u6709\u8bb0\u5f55\u5df2\u4fdd\u7559\uff0c\u8bf7\u5237\u65b0\u6838\u5bf9");
        });
        // The token is stored only if the callback has not already run and removed the entry.
        if (mutations.containsKey(id)) mutations.put(id, token);
    }
    /**
     * A null order removes the entry; otherwise it takes the old one's place.
     */
    private void replace(String id, NativeOrderData.Order order) {
        ArrayList<NativeOrderData.Order> next = new ArrayList<>();
        for (NativeOrderData.Order item : records) if (!item.id.equals(id)) next.add(item); else if (order != null) next.add(order);
        records = Collections.unmodifiableList(next);
    }
    /**
     * Only paid orders are marked; marking one clears any earlier hand-off target.
     */
    void downloadAccepted(String id) { NativeOrderData.Order order = parent(id); if (closed || !verified || owner == 0 || order == null || !order.status.equals("paid")) return; attempted.add(id); handedOff.remove(id); persist(); listener.changed(true); }
    void downloadHandedOff(String id, String target) { if (closed || !verified || parent(id) == null || !target.equals("browser") && !target.equals("app")) return; handedOff.put(id, target); persist(); listener.changed(true); }
    /**
     * Inserts a new order at the front, or replaces an existing pending order once it is paid;
     * other duplicates are left as they are but still persisted. The completion receives the
     * persist result.
     */
    void acceptCreated(long account, NativeOrderData.Order created, Completion completion) {
        if (closed || owner != account || owner == 0 || !verified || restoring || created == null) { completion.complete(false); return; }
        int existing = -1; for (int i = 0; i < records.size(); i++) if (records.get(i).id.equals(created.id)) { existing = i; break; }
        boolean refreshedPayment = existing >= 0 && records.get(existing).pending() && "paid".equals(created.status);
        boolean changed = existing < 0 || refreshedPayment;
        if (changed) {
            ArrayList<NativeOrderData.Order> next = new ArrayList<>(records);
            if (existing < 0) next.add(0, created); else next.set(existing, created);
            records = Collections.unmodifiableList(next); revision++;
            owned = owned.admit(created); displayOwned = displayOwned.admit(created);
        }
        loaded = true; persist(completion); listener.changed(changed);
    }
    private void persist() { persist(null); }
    private void persist(Completion completion) {
        // Nothing is written before the records have loaded, so an empty list never overwrites the
        // cache.
        if (closed || owner == 0 || !loaded) { if (completion != null) completion.complete(false); return; }
        // All fields are copied here on the main thread so the disk task writes one consistent
        // snapshot.
        long account = owner, generation = accountGeneration, saved = clock.wall(), server = now(); List<NativeOrderData.Order> snapshot = records;
        NativeOwnedProducts ownedSnapshot = displayOwned;
        ArrayList<String> expired = new ArrayList<>(hiddenExpiredProducts), welfare = new ArrayList<>(hiddenWelfareClaims), attempts = new ArrayList<>(attempted); HashMap<String, String> handoffs = new HashMap<>(handedOff);
        disk.execute(() -> {
            AtomicFile target = file(account); FileOutputStream output = null; boolean result = true;
            // On any error, `failWrite` drops the partial write and keeps the previous file.
            try { JSONArray orders = new JSONArray(); for (NativeOrderData.Order order : snapshot) orders.put(order.json); byte[] bytes = new JSONObject().put("version", 1).put("owner", account).put("savedAt", saved).put("serverNow", server).put("orders", orders).put("ownedProductIds", new JSONArray(ownedSnapshot.ids)).put("ownedHistoryComplete", ownedSnapshot.complete).put("hiddenExpiredProductIds", new JSONArray(expired)).put("hiddenWelfareClaimedProductIds", new JSONArray(welfare)).put("attempted", new JSONArray(attempts)).put("handoffs", new JSONObject(handoffs)).toString().getBytes("UTF-8"); output = target.startWrite(); output.write(bytes); target.finishWrite(output); } catch (Exception ignored) { if (output != null) target.failWrite(output); result = false; }
            // The completion reports false when the write failed or the store closed or changed
            // account before it finished.
            if (completion != null) { final boolean finalResult = result; ui.post(() -> completion.complete(finalResult && !closed && owner == account && accountGeneration == generation)); }
        });
    }
    /**
     * Ended downloads rank EXPIRED, state "ready" ranks READY, and any other state ranks ACTIVE.
     */
    private static int linkState(NativeOrderData.Download download, long now) { return download.ended(now) ? LINK_EXPIRED : "ready".equals(download.state) ? LINK_READY : LINK_ACTIVE; }
    /**
     * The epoch bump invalidates all callbacks; tasks already queued on `disk` still run, but new
     * ones are rejected, and posted UI work is removed.
     */
    void close() { closed = true; epoch++; cancelRequests(); disk.shutdown(); ui.removeCallbacksAndMessages(null); }
}
