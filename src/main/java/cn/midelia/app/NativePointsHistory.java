package cn.midelia.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the points ledger of one owner: restores it from the cache and reads it from the server
 * page by page, newest first, with at most one request in flight.
 */
final class NativePointsHistory {
    static final int PAGE_SIZE = 20;
    /**
     * Five minutes, measured on clock.elapsed().
     */
    private static final long TTL_MILLIS = 300000L;

    interface Cache {
        interface Loaded {
            /**
             * value may be null when nothing is cached; a non-null error marks a failed read.
             */
            void complete(Snapshot value, String error);
        }

        void load(long owner, Loaded callback);
        void save(long owner, Snapshot value);
        void close();
    }

    interface Listener {
        void changed(boolean replacedValue);
    }

    /** Loaded entries, newest first; before is the cursor of the next older page, null at the end. */
    static final class Snapshot {
        final List<Entry> entries;
        final String before;

        Snapshot(List<Entry> entries, String before) {
            this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
            this.before = before;
        }

        /**
         * Parses a page in the wire form {entries, before}; the cache stores the same form. Entries
         * repeated by id are dropped.
         */
        static Snapshot parse(JSONObject json, int limit) throws JSONException {
            JSONArray items = json.getJSONArray("entries");
            // A page longer than the asked limit is rejected whole rather than cut.
            if (items.length() > limit) throw new IllegalArgumentException("history length");
            Object cursor = json.opt("before");
            String before = null;
            if (cursor != null && cursor != JSONObject.NULL) {
                // The cursor is put unescaped into the request's query string, so only these
                // characters, 1 to 128 of them, are accepted.
                if (!(cursor instanceof String) || !((String) cursor).matches("[A-Za-z0-9_-]{1,128}")) {
                    throw new IllegalArgumentException("history cursor");
                }
                before = (String) cursor;
            }
            List<Entry> entries = new ArrayList<>();
            Set<Long> ids = new HashSet<>();
            for (int i = 0; i < items.length(); i++) {
                Entry entry = new Entry(items.getJSONObject(i));
                // The first row of an id wins.
                if (ids.add(entry.id)) entries.add(entry);
            }
            return new Snapshot(entries, before);
        }

        JSONObject json() throws JSONException {
            JSONArray items = new JSONArray();
            for (Entry entry : entries) items.put(entry.json());
            // The end of the ledger is written as JSON null, which parse reads back as a null
            // cursor.
            return new JSONObject().put("entries", items).put("before", before == null ? JSONObject.NULL : before);
        }
    }

    static final class Entry {
        final long id;
        final String kind;
        final long delta;
        final Long amountCents;
        final long created;
        private final String title;

        Entry(JSONObject json) throws JSONException {
            id = NativePointsData.integer(json.get("id"), 1L, 9007199254740991L);
            kind = json.getString("kind");
            if (kind.isEmpty()) throw new IllegalArgumentException("history kind");
            delta = NativePointsData.integer(json.get("delta"), -9007199254740991L, 9007199254740991L);
            Object amount = json.opt("amountCents");
            amountCents = amount == null || amount == JSONObject.NULL
                    ? null : NativePointsData.integer(amount, 1L, 9007199254740991L);
            created = NativePointsData.integer(json.get("created"), 1L, 9007199254740991L);
            Object name = json.opt("title");
            // A missing or non-string title becomes empty, so label falls back to its generic
            // text.
            title = name instanceof String ? (String) name : "";
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("kind", kind).put("delta", delta)
                    .put("amountCents", amountCents == null ? JSONObject.NULL : amountCents)
                    .put("created", created).put("title", title);
        }

        /** Chinese title for a known kind; otherwise the server's title. */
        String label() {
            switch (kind) {
                case "checkin": return "每日签到";
                case "redeem": return "积分兑换";
                case "redeem_cart": return "购物车积分兑换";
                case "refund": return "兑换退回";
                case "topup": return "积分充值";
                case "manual_credit": return "客服充值";
                case "admin_credit": return "积分发放";
                case "invite": return "邀请奖励";
                case "phone": return "绑定手机奖励";
                case "welfare": return "福利积分";
                default: return title.isEmpty() ? "积分变动" : title;
            }
        }
    }

    private final Cache cache;
    private final NativeAccountTransport transport;
    private final NativePointsStore.Clock clock;
    private final Set<Listener> listeners = new LinkedHashSet<>();
    private long owner;
    /**
     * Bumped on owner change and close; callbacks holding an older value are ignored.
     */
    private long generation;
    /**
     * Bumped by invalidate; a first page whose flight predates the bump leaves needsCheck set.
     */
    private long invalidation;
    private Flight flight;
    private Snapshot value;
    private boolean boundVerified;
    private boolean restoring;
    private boolean closed;
    private boolean needsCheck = true;
    private boolean retryMore;
    /**
     * -1 means the rows were never checked against the server.
     */
    private long checkedAt = -1L;
    private String error = "";

    NativePointsHistory(Cache cache, NativeAccountTransport transport, NativePointsStore.Clock clock) {
        this.cache = cache;
        this.transport = transport;
        this.clock = clock;
    }

    boolean busy() { return restoring || flight != null; }
    String error() { return error; }

    void observe(Listener listener) { listeners.add(listener); }
    long owner() { return owner; }
    void unobserve(Listener listener) { listeners.remove(listener); }
    Snapshot value() { return value; }

    /**
     * One server request; owner, generation and invalidation are captured so replies arriving
     * after an account change or invalidation can be told apart. before is null for the first page.
     */
    private static final class Flight {
        final long owner;
        final long generation;
        final long invalidation;
        final String before;
        String token;
        /**
         * Set once the flight is answered or cancelled, so a late or repeated callback is ignored.
         */
        boolean replied;
        Flight(long owner, long generation, long invalidation, String before) {
            this.owner = owner;
            this.generation = generation;
            this.invalidation = invalidation;
            this.before = before;
        }
    }

    private boolean current(long captured, long capturedGeneration) {
        return !closed && owner == captured && generation == capturedGeneration;
    }

    /**
     * A reply counts only while its flight is the one out, unanswered, and the owner is still
     * verified.
     */
    private boolean current(Flight currentFlight) {
        return current(currentFlight.owner, currentFlight.generation)
                && boundVerified && flight == currentFlight && !currentFlight.replied;
    }

    private void publish(boolean replacedValue) {
        if (closed) {
            return;
        }
        // Copied so a listener may unobserve during its callback.
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.changed(replacedValue);
        }
    }

    /**
     * Same rules as NativePointsStore.account, except that nothing is fetched here: the ledger is
     * read only when a page asks for it through ensure().
     */
    void account(long currentOwner, boolean verified) {
        if (closed) {
            return;
        }
        // Owner 0 means signed out and cannot be verified; ids above 2^53-1 are rejected like
        // other JSON integers.
        if (currentOwner < 0L || currentOwner > 9007199254740991L
                || (currentOwner == 0L && verified)) {
            throw new IllegalArgumentException("points owner");
        }
        // Same owner with changed verification keeps the rows but drops the request in flight and
        // forces a new check.
        if (owner == currentOwner) {
            if (boundVerified != verified) {
                boundVerified = verified;
                cancel();
                needsCheck = true;
                publish(false);
            }
            return;
        }
        // A new owner drops the rows and cancels; the generation bump makes the cache load or
        // reply for the old owner ignored.
        ++generation;
        cancel();
        owner = currentOwner;
        boundVerified = verified;
        value = null;
        // Only a signed-in owner restores from the cache, and busy() is true until that ends.
        restoring = currentOwner > 0L;
        needsCheck = true;
        checkedAt = -1L;
        retryMore = false;
        error = "";
        publish(true);
        // Signed out: the rows stay empty and nothing is loaded.
        if (currentOwner == 0L) {
            return;
        }
        long captured = generation;
        cache.load(currentOwner, (cached, failure) -> {
            // A server reply may already have cleared restoring; the cached rows must not then
            // overwrite the fresher ones.
            if (!current(currentOwner, captured) || !restoring) {
                return;
            }
            restoring = false;
            value = cached;
            // An earlier error message is kept over the cache failure.
            if (failure != null && error.isEmpty()) error = "积分明细缓存暂不可读";
            publish(cached != null);
        });
    }

    /** Reads the first page unless the rows were checked within the TTL and not invalidated. */
    void ensure() {
        // Nothing is read for a signed-out or unverified owner, or while a request is out.
        if (closed || owner <= 0L || !boundVerified || flight != null) {
            return;
        }
        if (value != null && !needsCheck && checkedAt >= 0L
                && clock.elapsed() - checkedAt < TTL_MILLIS) {
            return;
        }
        dispatch(null);
    }

    void more() {
        if (closed || owner <= 0L || !boundVerified || flight != null
                || value == null || value.before == null) {
            return;
        }
        dispatch(value.before);
    }

    /** Repeats the request that failed last: the older page after a failed more(), else page one. */
    void retry() {
        if (closed || owner <= 0L || !boundVerified || flight != null) {
            return;
        }
        // Without rows, a failed older page retries page one.
        dispatch(retryMore && value != null ? value.before : null);
    }

    private void dispatch(String before) {
        Flight current = new Flight(owner, generation, invalidation, before);
        // Set before request, so a reply given from inside request still matches current().
        flight = current;
        error = "";
        publish(false);
        try {
            current.token = transport.request(
                    "/api/orders/points/history?limit=" + PAGE_SIZE
                            + (before == null ? "" : "&before=" + before),
                    "GET", null,
                    (response, transportError) -> {
                        if (!current(current)) return;
                        current.replied = true;
                        current.token = null;
                        flight = null;
                        if (transportError != null || response == null) {
                            failed(current, "积分明细暂未更新，已有内容已保留");
                            return;
                        }
                        Snapshot page;
                        try {
                            page = Snapshot.parse(response, PAGE_SIZE);
                        } catch (Exception exception) {
                            failed(current, "积分明细回复不完整，已有内容已保留");
                            return;
                        }
                        // A server reply wins over a cache load still pending.
                        restoring = false;
                        if (current.before == null) {
                            // Page one replaces all rows, dropping any older pages loaded before.
                            value = page;
                            // If invalidate ran while this request was out, the rows are already
                            // stale and another check is still needed.
                            needsCheck = invalidation != current.invalidation;
                            checkedAt = clock.elapsed();
                        } else {
                            // An older page is appended; page boundaries can shift between reads,
                            // so rows already shown are skipped by id.
                            List<Entry> merged = new ArrayList<>(value.entries);
                            Set<Long> ids = new HashSet<>();
                            for (Entry entry : merged) ids.add(entry.id);
                            for (Entry entry : page.entries) {
                                if (ids.add(entry.id)) merged.add(entry);
                            }
                            value = new Snapshot(merged, page.before);
                        }
                        retryMore = false;
                        error = "";
                        // Saved under owner, which current() has just matched to the flight's
                        // owner.
                        cache.save(owner, value);
                        publish(true);
                    });
        } catch (RuntimeException exception) {
            // A throwing request is reported like a transport failure, unless its reply already
            // arrived from inside request.
            if (current(current)) {
                current.replied = true;
                flight = null;
                failed(current, "积分明细暂未更新，已有内容已保留");
            }
        }
    }

    private void failed(Flight current, String message) {
        // A failed page one leaves the rows stale; a failed older page leaves the TTL check as it
        // was.
        if (current.before == null) needsCheck = true;
        retryMore = current.before != null;
        error = message;
        publish(false);
    }

    /** Marks the rows stale so the next ensure() reads page one, and cancels a read in flight. */
    void invalidate() {
        ++invalidation;
        needsCheck = true;
        checkedAt = -1L;
        if (flight != null) cancel();
        publish(false);
    }

    private void cancel() {
        Flight current = flight;
        flight = null;
        if (current != null) {
            current.replied = true;
            // No token means request has not returned yet; its reply is then dropped through
            // replied.
            if (current.token != null) transport.cancel(current.token);
        }
    }

    void close() {
        if (closed) return;
        closed = true;
        // The bump and closed both turn a pending cache load or reply into a no-op.
        ++generation;
        cancel();
        listeners.clear();
        cache.close();
    }
}
