/*
 * Keeps per-account welfare state: a shared summary, per-product status details and errors, reads
 * and claims in flight, and display sets of unlocked and claimed product ids that can be persisted
 * in SharedPreferences. account() must first set an authenticated owner, because read, retry and
 * claim are all gated by scope(). Reads fetch the summary and a product status through the
 * transport. A claim may first wait in awaitingEligibility for a fresh read, then posts a request
 * id that is reused until it succeeds. Each callback checks its Call against epoch and owner, so
 * responses that arrive after an account change or close are dropped.
 */
package cn.midelia.app;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Tracks welfare status reads and claims for the current account. */
final class NativeWelfareFlow {
    /**
     * changed() fires after state updates, but only while not closed. claimed() gets the order id
     * after a successful claim, and only after that claim's completion has run.
     */
    interface Listener {
        void changed();
        void claimed(String orderId);
    }

    private final NativeAccountTransport transport;
    /**
     * Time source whose differences are compared against the 3_000 and 30_000 throttle windows.
     */
    private final LongSupplier elapsed;
    private final Listener listener;
    /**
     * May be null when the three-argument constructor is used. The unlocked set is stored under
     * the owner key, and claimed ids under owner + ":claims".
     */
    private final SharedPreferences displayCache;
    /**
     * Insertion order lets trimming drop the oldest ids first. remember() caps the set at 128
     * entries.
     */
    private final Set<String> unlocked = new LinkedHashSet<>();
    /**
     * saveClaims() caps this set at 512 entries and drops the oldest first.
     */
    private final Set<String> claimedProducts = new LinkedHashSet<>();
    /**
     * Claims held until a fresh status read decides them. Each Call carries the caller's
     * completion.
     */
    private final Map<String, Call> awaitingEligibility = new LinkedHashMap<>();
    /**
     * trim() caps this map at 100 entries. Re-putting an existing key keeps its original position,
     * so eviction follows first insertion.
     */
    private final LinkedHashMap<String, JSONObject> details = new LinkedHashMap<>();
    private final Map<String, String> errors = new LinkedHashMap<>();
    /**
     * Request id for each product, reused across claim attempts until a claim succeeds.
     */
    private final Map<String, String> intents = new HashMap<>();
    /**
     * Start times of the last read per product. Automatic reads use a 30_000 window, and explicit
     * reads track their own 3_000 window.
     */
    private final Map<String, Long> readAt = new HashMap<>();
    private final Map<String, Long> explicitReadAt = new HashMap<>();
    private final Map<String, Call> reads = new LinkedHashMap<>();
    private final Map<String, Call> claims = new LinkedHashMap<>();
    private JSONObject summary;
    private Call summaryCall;
    private long summaryAt = -1L;
    private String summaryError = "";
    /**
     * Bumped on every account switch and on close. Calls capture it, so any older callback stops
     * being current.
     */
    private long epoch;
    /**
     * Exposed in snapshot(). It is bumped on account switch and on invalidateEligibility().
     */
    private long eligibilityRevision;
    private String owner = "guest";
    private boolean authenticated;
    private boolean closed;

    /**
     * Without a display cache, the unlocked and claimed sets live only in memory.
     */
    NativeWelfareFlow(NativeAccountTransport transport, LongSupplier elapsed, Listener listener) {
        this(transport, elapsed, listener, null);
    }

    NativeWelfareFlow(NativeAccountTransport transport, LongSupplier elapsed, Listener listener,
            SharedPreferences displayCache) {
        this.transport = transport;
        this.elapsed = elapsed;
        this.listener = listener;
        this.displayCache = displayCache;
    }

    void account(long id, boolean hasSession, boolean routeRefresh) {
        if (closed) return;
        // For example, id 42 gives "user:42", while 0 or a negative id gives "guest", which is
        // never authenticated.
        String next = id > 0L ? "user:" + id : "guest";
        boolean nextAuth = id > 0L && hasSession;
        // routeRefresh forces a full reset even when the owner and authentication are unchanged.
        if (!routeRefresh && next.equals(owner) && nextAuth == authenticated) return;
        epoch++;
        eligibilityRevision++;
        cancelAll();
        owner = next;
        authenticated = nextAuth;
        summary = null;
        summaryError = "";
        summaryAt = -1L;
        details.clear();
        errors.clear();
        readAt.clear();
        explicitReadAt.clear();
        intents.clear();
        unlocked.clear();
        claimedProducts.clear();
        // Cached display sets are restored for any positive id, even without a session.
        if (displayCache != null && id > 0L) {
            unlocked.addAll(displayCache.getStringSet(owner, Collections.<String>emptySet()));
            claimedProducts.addAll(displayCache.getStringSet(owner + ":claims",
                    Collections.<String>emptySet()));
        }
        changed();
    }

    private void changed() {
        if (!closed && listener != null) listener.changed();
    }

    /**
     * Iterates over copies because cancel() runs while the maps are still being read. Waiting
     * claims are dropped without their completions being called.
     */
    private void cancelAll() {
        for (Call call : new ArrayList<>(reads.values())) cancel(call);
        for (Call call : new ArrayList<>(claims.values())) cancel(call);
        cancel(summaryCall);
        reads.clear();
        claims.clear();
        awaitingEligibility.clear();
        summaryCall = null;
    }

    /**
     * Setting done makes current() false, so a response that still arrives is ignored. The token
     * is null if the request has not yet been assigned.
     */
    private void cancel(Call call) {
        if (call == null) return;
        call.done = true;
        if (call.token != null) transport.cancel(call.token);
    }

    /**
     * Deep copy by string round-trip. A parse failure yields null rather than an exception.
     */
    private static JSONObject copy(JSONObject value) {
        if (value == null) return null;
        try { return new JSONObject(value.toString()); } catch (Exception ignored) { return null; }
    }

    /**
     * "album_01" passes. An empty string, spaces, or 129 characters fail. The id is later appended
     * to the status URL as-is.
     */
    private static boolean validId(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{1,128}");
    }
    /**
     * The account argument must equal the owner string exactly, e.g. "user:42", and the flow must
     * be authenticated.
     */
    private boolean scope(String value) {
        return !closed && authenticated && owner.equals(value);
    }

    /**
     * "claiming" lists waiting ids before in-flight claim ids. summaryError appears only when it
     * is non-empty.
     */
    JSONObject snapshot() {
        JSONObject out = new JSONObject();
        JSONObject info = new JSONObject();
        JSONObject failures = new JSONObject();
        JSONArray claiming = new JSONArray();
        try {
            for (Map.Entry<String, JSONObject> e : details.entrySet()) {
                info.put(e.getKey(), copy(e.getValue()));
            }
            for (Map.Entry<String, String> e : errors.entrySet()) failures.put(e.getKey(), e.getValue());
            for (String id : awaitingEligibility.keySet()) claiming.put(id);
            for (String id : claims.keySet()) claiming.put(id);
            out.put("owner", owner)
                    .put("authenticated", authenticated)
                    .put("eligibilityRevision", eligibilityRevision)
                    .put("reading", new JSONArray(reads.keySet()))
                    .put("summary", summary == null ? JSONObject.NULL : copy(summary))
                    .put("details", info)
                    .put("errors", failures)
                    .put("claiming", claiming)
                    .put("displayUnlocked", new JSONArray(unlocked))
                    .put("displayClaimed", new JSONArray(claimedProducts));
            if (!summaryError.isEmpty()) out.put("summaryError", summaryError);
            return out;
        } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
    }

    /**
     * A per-product detail wins over the summary.
     */
    NativeWelfareData data(String product) {
        NativeWelfareData data = details.containsKey(product)
                ? NativeWelfareData.fromStatus(details.get(product), owner, product, authenticated)
                : NativeWelfareData.fromSummary(summary, owner, product, authenticated);
        String problem = errors.get(product);
        // The summary error applies only to products that have neither their own error nor a
        // detail.
        if (problem == null && !details.containsKey(product)) problem = summaryError;
        // An error replaces the data only when there is nothing claimed, owned or claimable to
        // show.
        if (problem != null && !problem.isEmpty() && data.claim == null && !data.owned && !data.canClaim()) {
            data = NativeWelfareData.error(owner, product, authenticated, problem);
        }
        if (claims.containsKey(product)) {
            data = data.withState(NativeWelfareData.State.CLAIMING, "正在领取");
        }
        return data;
    }

    /**
     * Only server-resolved data changes the display sets. An open product is added and a closed
     * one removed, and the cache is written only when the set actually changed. For example,
     * adding a 129th id evicts the oldest one.
     */
    private void remember(String product, NativeWelfareData data) {
        if (!data.serverResolved) return;
        if (data.claim != null && claimedProducts.add(product)) saveClaims();
        boolean open = data.canClaim() || data.claim != null || data.owned;
        boolean changed = open ? unlocked.add(product) : unlocked.remove(product);
        if (!changed) return;
        while (unlocked.size() > 128) unlocked.remove(unlocked.iterator().next());
        if (displayCache != null) {
            displayCache.edit().putStringSet(owner, new LinkedHashSet<>(unlocked)).apply();
        }
    }

    /**
     * Trims to 512 entries, then writes the whole set under owner + ":claims".
     */
    private void saveClaims() {
        while (claimedProducts.size() > 512) {
            claimedProducts.remove(claimedProducts.iterator().next());
        }
        if (displayCache != null) {
            displayCache.edit().putStringSet(owner + ":claims",
                    new LinkedHashSet<>(claimedProducts)).apply();
        }
    }
    /**
     * Skips entries that are not objects, have an invalid productId, or yield no claim. It writes
     * only if a new id was added.
     */
    private void rememberClaims(JSONArray claims) {
        boolean changed = false;
        for (int i = 0; i < claims.length(); i++) {
            JSONObject value = claims.optJSONObject(i);
            if (value == null) continue;
            String product = value.optString("productId");
            if (!validId(product)) continue;
            if (NativeWelfareData.readClaim(value, product) != null) {
                changed |= claimedProducts.add(product);
            }
        }
        if (changed) saveClaims();
    }

    /**
     * Automatic read, throttled by the 30_000 window.
     */
    void read(String product, String account) { read(product, account, false); }

    /**
     * Explicit read, throttled by the 3_000 window.
     */
    void retry(String product, String account) { read(product, account, true); }

    /**
     * Drops in-flight reads, the summary read, throttle times and errors, but keeps claims in
     * flight and waiting claims. Each waiting product is then re-read explicitly, and that read
     * restarts the summary because summaryAt is -1.
     */
    void invalidateEligibility() {
        if (closed || !authenticated) return;
        for (Call call : new ArrayList<>(reads.values())) cancel(call);
        reads.clear();
        cancel(summaryCall);
        summaryCall = null;
        readAt.clear();
        explicitReadAt.clear();
        summaryAt = -1L;
        // Earlier failures are dropped together with the cached read times.
        errors.clear();
        summaryError = "";
        eligibilityRevision++;
        changed();
        for (String product : new ArrayList<>(awaitingEligibility.keySet())) {
            read(product, owner, true);
        }
    }

    private void read(String product, String account, boolean explicit) {
        if (!validId(product) || !scope(account)) return;
        // The summary read is attempted on every valid read and throttles itself.
        readSummary();
        Long previous = (explicit ? explicitReadAt : readAt).get(product);
        long now = elapsed.getAsLong();
        // Skipped while a claim is in flight. Otherwise it is throttled unless a claim is waiting.
        // For example, an automatic read at 10_000 followed by another at 25_000 gives 15_000 <
        // 30_000, so the second is skipped. An explicit read at 25_000 with no earlier explicit
        // read proceeds.
        if (claims.containsKey(product)
                || !awaitingEligibility.containsKey(product)
                && previous != null && now - previous < (explicit ? 3_000L : 30_000L)) return;
        Call call = reads.get(product);
        if (call != null) {
            // An explicit request upgrades a running automatic read so that it re-reads explicitly
            // when done.
            if (explicit && !call.explicit) call.refreshAfter = true;
            return;
        }
        // readAt is updated on explicit reads too, which also throttles the next automatic read.
        readAt.put(product, now);
        if (explicit) explicitReadAt.put(product, now);
        call = new Call(product, null);
        call.explicit = explicit;
        reads.put(product, call);
        Call owned = call;
        owned.token = transport.request("/api/welfare/status?productId=" + product, "GET", null,
                (response, error) -> {
                    // Ignores stale callbacks and calls that were replaced in the map.
                    if (!owned.current() || reads.get(product) != owned) return;
                    reads.remove(product);
                    owned.done = true;
                    // The response is discarded. Any waiting claim stays queued for the new
                    // explicit read.
                    if (owned.refreshAfter) { read(product, account, true); return; }
                    NativeWelfareData data = NativeWelfareData.fromStatus(
                            response, owner, product, true);
                    boolean usable = error == null && data.serverResolved;
                    if (usable) {
                        details.put(product, copy(response));
                        errors.remove(product);
                        remember(product, data);
                        trim();
                    } else {
                        // On failure the previous detail is kept. data() shows the error only if
                        // that detail is not claimable, owned or claimed.
                        errors.put(product, message(response, error));
                    }
                    // If the product is now claimable, the claim is submitted, which notifies the
                    // listener itself. Otherwise the caller gets the data or the error.
                    Call waiting = awaitingEligibility.remove(product);
                    if (waiting != null && waiting.current()) {
                        if (usable && data.canClaim()) {
                            submitClaim(product, waiting.completion);
                            return;
                        }
                        if (waiting.completion != null) waiting.completion.complete(
                                usable ? data : NativeWelfareData.error(
                                        owner, product, true, errors.get(product)));
                    }
                    changed();
                });
        // Reports that the product is now in "reading".
        changed();
    }

    void showPrivateAlbums() { if (authenticated) readSummary(); }

    /**
     * Only one summary read runs at a time. summaryAt is set at the start, so a failed read also
     * blocks retries. For example, a read started at 5_000 blocks the next one until 35_000 unless
     * summaryAt is reset to -1.
     */
    private void readSummary() {
        if (summaryCall != null || summaryAt >= 0L
                && elapsed.getAsLong() - summaryAt < 30_000L) return;
        summaryAt = elapsed.getAsLong();
        summaryCall = new Call("", null);
        Call owned = summaryCall;
        owned.token = transport.request("/api/welfare/summary", "GET", null,
                (response, error) -> {
                    if (!owned.current() || summaryCall != owned) return;
                    summaryCall = null;
                    owned.done = true;
                    // A response is accepted only if all four fields have the expected types.
                    // Otherwise the previous summary is kept and an error is recorded.
                    if (error == null && response != null && response.opt("enabled") instanceof Boolean
                            && response.opt("claims") instanceof JSONArray
                            && response.opt("ownedProductIds") instanceof JSONArray
                            && response.opt("ownedHistoryComplete") instanceof Boolean) {
                        summary = copy(response);
                        summaryError = "";
                        rememberClaims(response.optJSONArray("claims"));
                    }
                    else summaryError = message(response, error);
                    changed();
                });
    }

    void claim(String product, String account, NativeWelfarePanel.Completion completion) {
        // This error result uses the given account as its owner and is marked unauthenticated.
        if (!validId(product) || !scope(account)) {
            if (completion != null) completion.complete(NativeWelfareData.error(
                    account, product, false, "请先登录核验账号"));
            return;
        }
        // A duplicate claim returns without calling its completion.
        if (claims.containsKey(product) || awaitingEligibility.containsKey(product)) return;
        NativeWelfareData current = data(product);
        if (current.canClaim()) {
            submitClaim(product, completion);
            return;
        }
        // A remembered unlock alone is not trusted. The claim waits for the explicit read started
        // below.
        if (unlocked.contains(product) && !current.serverResolved) {
            // A locally remembered unlock waits for a fresh server read before claiming.
            awaitingEligibility.put(product, new Call(product, completion));
            changed();
            read(product, account, true);
            return;
        }
        // Not claimable: no request is sent, and the caller gets the current state.
        if (completion != null) completion.complete(current);
    }

    private void submitClaim(String product, NativeWelfarePanel.Completion completion) {
        // A retry after a failure sends the same requestId for this product.
        String intent = intents.get(product);
        if (intent == null) {
            intent = UUID.randomUUID().toString();
            intents.put(product, intent);
        }
        Call call = new Call(product, completion);
        claims.put(product, call);
        Call owned = call;
        errors.remove(product);
        changed();
        JSONObject body = new JSONObject();
        try { body.put("productId", product).put("requestId", intent); }
        catch (JSONException impossible) { throw new IllegalStateException(impossible); }
        owned.token = transport.request("/api/welfare/claim", "POST", body,
                (response, error) -> {
                    // Ignores stale callbacks and claims that were replaced.
                    if (!owned.current() || claims.get(product) != owned) return;
                    claims.remove(product);
                    owned.done = true;
                    NativeWelfareData data = NativeWelfareData.fromStatus(
                            response, owner, product, true);
                    // Success requires a claim object in a resolved response without a transport
                    // error.
                    boolean claimed = error == null && data.serverResolved && data.claim != null;
                    if (claimed) {
                        details.put(product, copy(response));
                        errors.remove(product);
                        remember(product, data);
                        intents.remove(product);
                        // Force the next summary read.
                        summaryAt = -1L;
                        trim();
                    } else if (error == null && data.serverResolved) {
                        // Not claimed, but the response still carries a resolved status.
                        details.put(product, copy(response));
                        errors.remove(product);
                        remember(product, data);
                        // Recomputed after the claim is removed, so it no longer shows CLAIMING.
                        data = data(product);
                    } else {
                        String message = message(response, error);
                        errors.put(product, message);
                        data = NativeWelfareData.error(owner, product, true, message);
                    }
                    changed();
                    // The completion runs before listener.claimed().
                    if (owned.completion != null) owned.completion.complete(data);
                    if (claimed && listener != null) listener.claimed(data.claim.orderId);
                });
    }

    /**
     * Evicts the oldest-inserted details along with their errors and throttle times.
     */
    private void trim() {
        while (details.size() > 100) {
            String product = details.keySet().iterator().next();
            details.remove(product);
            errors.remove(product);
            readAt.remove(product);
            explicitReadAt.remove(product);
        }
    }

    /**
     * The code is taken from "code", falling back to "errorCode". Known codes map to fixed texts.
     * For example, {"errorCode":"SPEND_NOT_ENOUGH"} yields the not-eligible text. Other cases
     * return the transport error, or a default when that is blank.
     */
    private static String message(JSONObject response, String error) {
        String code = response == null ? "" : response.optString("code", response.optString("errorCode"));
        switch (code) {
            case "HISTORY_REVIEW_REQUIRED":
                return "历史消费待核实，请联系客服";
            case "SPEND_NOT_ENOUGH":
            case "WELFARE_NOT_ELIGIBLE":
            case "WELFARE_THRESHOLD_NOT_MET":
                return "尚未满足此图集的解锁条件";
            case "WELFARE_DISABLED":
            case "WELFARE_PRODUCT_DISABLED":
            case "WELFARE_PRODUCT_UNAVAILABLE":
                return "该作品暂未开放福利领取";
            case "WELFARE_ORDER_EXPIRED":
                return "领取链接已到期，已保存的文件不受影响";
        }
        return error == null || error.trim().isEmpty() ? "领取资格暂未获取，请稍后重试" : error;
    }

    /**
     * This cannot be undone, and it does not notify the listener. The display sets stay in memory.
     */
    void close() {
        if (closed) return;
        closed = true;
        epoch++;
        cancelAll();
        details.clear();
        errors.clear();
        intents.clear();
        summary = null;
    }

    /**
     * Captures epoch and owner when it is constructed, because field initializers run at that
     * point.
     */
    private final class Call {
        final String id;
        final NativeWelfarePanel.Completion completion;
        final long generation = epoch;
        final String account = owner;
        boolean done;
        /**
         * Used only by reads. refreshAfter asks for an explicit re-read when the read completes.
         */
        boolean explicit;
        boolean refreshAfter;
        String token;

        Call(String id, NativeWelfarePanel.Completion completion) {
            this.id = id;
            this.completion = completion;
        }

        /**
         * A call is current only while nothing has closed, cancelled, finished or switched
         * accounts since it was created.
         */
        boolean current() {
            return !closed && !done && generation == epoch && account.equals(owner) && authenticated;
        }
    }
}
