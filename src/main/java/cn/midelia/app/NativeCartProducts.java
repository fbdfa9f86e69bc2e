/*
 * Keeps product metadata (name, cover, price in cents) for one owner's cart ids. It first restores
 * that metadata from a Cache, then refreshes it with a catalog read through Transport. select sets
 * the owner and ids and starts an asynchronous cache load that holds restoring; only after the
 * load completes can refresh issue a network read. verify queues Checks that finishChecks answers
 * when a read succeeds, fails or is cancelled. The generation counter invalidates callbacks across
 * owner changes and close, flight and token tie each reply to the latest read, and publish
 * notifies listeners after every state change.
 */
package cn.midelia.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeCartProducts {
    interface Listener {
        void productsChanged();
    }

    interface Cache {
        interface Loaded {
            void complete(Map<String, Item> items, String failure);
        }

        void load(long owner, Loaded callback);

        void save(long owner, Map<String, Item> items);

        void close();
    }

    interface Verified {
        void complete(boolean eligible);
    }

    /**
     * A successful read stays fresh for 15 s: within that window verify answers from memory and a
     * non-forced refresh does nothing.
     */
    private static final long STALE_MS = 15_000;
    /**
     * After a failed read, retryAt blocks refresh for 3 s; a forced refresh also reads again only
     * once 3 s have passed since the last success.
     */
    private static final long RETRY_MS = 3_000;

    private final Cache cache;
    private final Transport transport;
    private final NativeCartStore.Clock clock;
    private final List<Check> checks = new ArrayList<>();
    private final Set<Listener> listeners = new LinkedHashSet<>();
    private final LinkedHashMap<String, Item> items = new LinkedHashMap<>();
    /**
     * Ids confirmed by a successful read since the last reset; an id here but absent from items
     * was left out of the catalog reply.
     */
    private final Set<String> checked = new HashSet<>();
    /**
     * Current selection, unmodifiable and in caller order; item() and eligible() ignore entries
     * outside it.
     */
    private List<String> ids = Collections.emptyList();
    private long owner = -1;
    /**
     * Bumped on owner change and close so cache-load and read callbacks from an earlier scope
     * discard themselves.
     */
    private long generation;
    /**
     * -1 means no successful read in the current scope, which forces the next refresh to read.
     */
    private long lastRead = -1;
    private long retryAt;
    /**
     * Read ticket: cancel() and every applied reply advance it, so only the reply whose ticket
     * still matches is applied.
     */
    private long flight;
    private String token;
    private boolean busy;
    private boolean restoring;
    private boolean closed;
    private String error = "";

    NativeCartProducts(Cache cache, Transport transport, NativeCartStore.Clock clock) {
        this.cache = cache;
        this.transport = transport;
        this.clock = clock;
    }

    void observe(Listener listener) {
        listeners.add(listener);
    }

    void unobserve(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns null for ids outside the current selection even if a stale entry exists.
     */
    Item item(String productId) {
        return ids.contains(productId) ? items.get(productId) : null;
    }

    boolean missing(String productId) {
        return checked.contains(productId) && !items.containsKey(productId);
    }

    /**
     * A failed refresh sets error, which makes every id ineligible until a later read succeeds.
     */
    boolean eligible(String productId) {
        return ids.contains(productId) && checked.contains(productId)
                && items.containsKey(productId) && error.isEmpty();
    }

    boolean canRequest(String productId) {
        return !closed && ids.contains(productId) && items.containsKey(productId);
    }

    /**
     * Drops freshness for the matching owner so the next verify must read again; pending checks
     * fail and checked empties, but items stay visible.
     */
    void invalidateQuote(long quoteOwner) {
        if (closed || owner != quoteOwner) {
            return;
        }
        cancel();
        lastRead = -1;
        retryAt = 0;
        checked.clear();
        error = "";
        finishChecks(false);
        publish();
    }

    /**
     * Answers at once from memory when nothing is in flight, there is no error and the last
     * success is under 15 s old; otherwise it queues a Check and forces a refresh.
     */
    void verify(List<String> requested, Verified callback) {
        if (closed || requested.isEmpty() || !ids.containsAll(requested)) {
            callback.complete(false);
            return;
        }
        if (!busy() && error.isEmpty() && lastRead >= 0
                && clock.elapsed() - lastRead < STALE_MS) {
            callback.complete(eligibleAll(requested));
            return;
        }
        checks.add(new Check(requested, callback));
        refresh(true);
        // If refresh did not start a read, nothing else would answer the queued check, so it is
        // settled here; for example, during retry back-off error is non-empty and the check gets
        // false. While restoring, busy() stays true and the load callback settles it instead.
        if (!busy()) {
            finishChecks(error.isEmpty() && lastRead >= 0
                    && clock.elapsed() - lastRead < STALE_MS);
        }
    }

    private boolean eligibleAll(List<String> requested) {
        for (String productId : requested) {
            if (!eligible(productId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies and clears first so a callback that calls verify again queues into the new list
     * rather than being answered in this pass; fresh=false fails every pending check.
     */
    private void finishChecks(boolean fresh) {
        List<Check> pending = new ArrayList<>(checks);
        checks.clear();
        for (Check check : pending) {
            check.done.complete(fresh && eligibleAll(check.ids));
        }
    }

    boolean busy() {
        return restoring || busy;
    }

    String error() {
        return error;
    }

    private void publish() {
        // Iterates a copy so a listener may unobserve during notification.
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.productsChanged();
        }
    }

    /**
     * Rejects a negative owner, more than 100 ids, and invalid or duplicate ids before changing
     * any state. A new owner resets everything and restores from the cache. The same owner with
     * the same ids reordered only swaps the order. A changed set trims items and checked to the
     * new ids and marks the data stale.
     */
    void select(long nextOwner, List<String> nextIds) {
        if (closed) return;
        if (nextOwner < 0 || nextIds.size() > 100) {
            throw new IllegalArgumentException("cart metadata scope");
        }

        ArrayList<String> normalized = new ArrayList<>();
        for (String itemId : nextIds) {
            NativeCartJournal.identifier(itemId);
            if (normalized.contains(itemId)) throw new IllegalArgumentException("duplicate item");
            normalized.add(itemId);
        }

        if (nextOwner != owner) {
            cancel();
            generation++;
            owner = nextOwner;
            items.clear();
            checked.clear();
            ids = Collections.unmodifiableList(normalized);
            error = "";
            lastRead = -1;
            retryAt = 0;
            restoring = true;
            finishChecks(false);
            publish();
            // Captured so the load callback can tell that another select or close has run since it
            // was issued.
            long loadGeneration = generation;
            long loadOwner = owner;
            cache.load(loadOwner, (cached, failure) -> {
                if (closed || loadGeneration != generation || !restoring) return;
                restoring = false;
                // Cached data is used only with at most 100 entries and only where each item's own
                // id equals its key. An empty selection takes every cached entry, otherwise only
                // the selected ids in selection order. A load failure simply leaves items empty.
                if (cached != null && cached.size() <= 100) {
                    for (String itemId : ids.isEmpty() ? cached.keySet() : ids) {
                        Item item = cached.get(itemId);
                        if (item != null && itemId.equals(item.id)) items.put(itemId, item);
                    }
                }
                publish();
                // lastRead is -1 here, so this reads the catalog unless the selection is empty.
                refresh(false);
                // Queued checks are failed here only when no read started; otherwise the read's
                // reply answers them.
                if (!busy()) finishChecks(false);
            });
            return;
        }

        if (ids.equals(normalized)) return;
        // Same members in a new order leave items, checked and freshness valid.
        if (new HashSet<>(ids).equals(new HashSet<>(normalized))) {
            ids = Collections.unmodifiableList(normalized);
            return;
        }

        cancel();
        ids = Collections.unmodifiableList(normalized);
        // Entries for removed ids are dropped, and lastRead -1 makes the next refresh read even
        // with a recent success.
        items.keySet().retainAll(ids);
        checked.retainAll(ids);
        lastRead = -1;
        retryAt = 0;
        publish();
        // While restoring, the pending load callback starts the read itself.
        if (!restoring) {
            refresh(false);
        }
        if (!busy()) {
            finishChecks(false);
        }
    }

    /**
     * Does nothing when closed, unscoped, restoring, already reading, without ids, in retry
     * back-off, or when the last success is under 3 s old (forced) or 15 s old (not forced). For
     * example, with a success at 10 s and a call at 14 s, a forced call reads and a plain call
     * does not.
     */
    void refresh(boolean force) {
        if (closed || owner < 0 || restoring || busy || ids.isEmpty()) return;
        if (clock.elapsed() < retryAt) return;
        if (lastRead >= 0 && clock.elapsed() - lastRead < (force ? RETRY_MS : STALE_MS)) return;

        busy = true;
        long started = generation;
        long ticket = ++flight;
        // Captured so the reply is checked against the ids that were asked for, even if ids
        // changes later.
        List<String> requested = ids;
        publish();
        String readToken = transport.read("/api/catalog?ids=" + String.join(",", requested),
                (json, failure) -> {
                    // Ignores replies after close, after an owner change, after cancel or a newer
                    // read (flight moved on), or when no read is marked busy.
                    if (closed || generation != started || flight != ticket || !busy) return;
                    // Advancing the ticket makes a second delivery of this same reply fail the
                    // check above.
                    flight++;
                    token = null;
                    busy = false;
                    if (failure != null || json == null) {
                        error = "商品暂未核对，已有封面已保留";
                        retryAt = clock.elapsed() + RETRY_MS;
                        publish();
                        finishChecks(false);
                        return;
                    }
                    try {
                        Map<String, Item> parsed = parse(json.getJSONArray("products"));
                        // Reject responses that carry ids outside the request.
                        for (String resolvedId : parsed.keySet()) {
                            if (!requested.contains(resolvedId)) {
                                throw new IllegalArgumentException("foreign metadata");
                            }
                        }
                        // Requested ids absent from the reply are removed so missing() reports
                        // them; unchanged items keep their existing instance.
                        for (String itemId : requested) {
                            Item fresh = parsed.get(itemId);
                            Item previous = items.get(itemId);
                            if (fresh == null) items.remove(itemId);
                            else if (!fresh.same(previous)) items.put(itemId, fresh);
                        }
                        checked.addAll(requested);
                        error = "";
                        retryAt = 0;
                        lastRead = clock.elapsed();
                        // A snapshot is saved so later changes to items cannot reach the queued
                        // write.
                        cache.save(owner, Collections.unmodifiableMap(new LinkedHashMap<>(items)));
                        publish();
                        finishChecks(true);
                    } catch (Exception content) {
                        error = "商品信息暂不可用，已有封面已保留";
                        retryAt = clock.elapsed() + RETRY_MS;
                        publish();
                        finishChecks(false);
                    }
                });
        // The reply may run synchronously inside read; then busy is already false or flight has
        // moved on, and the finished read's token is not kept.
        if (busy && flight == ticket) token = readToken;
    }

    /**
     * Allows at most 100 products and rejects duplicate ids; one invalid entry makes Item throw
     * and fails the whole array. Used for refresh, quoteSingle and the disk cache.
     */
    static Map<String, Item> parse(JSONArray products) throws Exception {
        if (products.length() > 100) {
            throw new IllegalArgumentException("metadata count");
        }
        LinkedHashMap<String, Item> parsed = new LinkedHashMap<>();
        for (int index = 0; index < products.length(); index++) {
            Item item = new Item(products.getJSONObject(index));
            if (parsed.put(item.id, item) != null) {
                throw new IllegalArgumentException("duplicate metadata");
            }
        }
        return parsed;
    }

    /**
     * Single-id lookup that leaves this object's state alone. The callback gets null after close,
     * on failure or parse error, or when the reply does not hold exactly that id. The returned
     * token is for cancelQuote.
     */
    String quoteSingle(String identifier, Quoted callback) {
        if (closed) {
            callback.complete(null);
            return null;
        }
        NativeCartJournal.identifier(identifier);
        return transport.read("/api/catalog?ids=" + identifier, (json, failure) -> {
            Item item = null;
            if (!closed && failure == null && json != null) {
                try {
                    Map<String, Item> parsed = parse(json.getJSONArray("products"));
                    if (parsed.size() == 1) item = parsed.get(identifier);
                } catch (Exception ignored) {
                }
            }
            callback.complete(item);
        });
    }

    void cancelQuote(String quoteToken) {
        if (quoteToken != null) transport.cancel(quoteToken);
    }

    /**
     * Advancing flight first means a reply the transport still delivers after cancellation fails
     * its ticket check.
     */
    private void cancel() {
        ++flight;
        if (token != null) transport.cancel(token);
        token = null;
        busy = false;
    }

    /**
     * The generation bump silences a pending cache load. Pending checks fail before listeners are
     * dropped, and closing cache and transport leaves the object unusable.
     */
    void close() {
        closed = true;
        ++generation;
        cancel();
        finishChecks(false);
        listeners.clear();
        cache.close();
        transport.close();
    }

    interface Quoted {
        void complete(Item item);
    }

    static final class Item {
        final String id;
        final String name;
        final String cover;
        final long cents;

        /**
         * The name needs 1 to 512 characters and the cover defaults to empty with at most 4096.
         * The price must be finite and between 0 and 10,000,000, then is rounded to cents, for
         * example 19.99 becomes 1999.
         */
        Item(JSONObject object) throws Exception {
            id = NativeCartJournal.identifier(object.get("id"));
            name = object.getString("name");
            if (name.isEmpty() || name.length() > 512) {
                throw new IllegalArgumentException("product name");
            }
            cover = object.optString("cover", "");
            if (cover.length() > 4096) {
                throw new IllegalArgumentException("cover length");
            }
            double amount = object.getDouble("price");
            if (!Double.isFinite(amount) || amount < 0 || amount > 10_000_000) {
                throw new IllegalArgumentException("product price");
            }
            cents = Math.round(amount * 100);
        }

        /**
         * Writes the price back as cents / 100.0, so 1999 becomes 19.99 and parses again to the
         * same cents.
         */
        JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("name", name)
                    .put("cover", cover).put("price", cents / 100.0);
        }

        /**
         * Compares every field; null yields false, so a first-seen item always counts as changed.
         */
        boolean same(Item other) {
            return other != null && id.equals(other.id) && name.equals(other.name)
                    && cover.equals(other.cover) && cents == other.cents;
        }
    }

    interface Transport {
        interface Reply {
            void complete(JSONObject json, String failure);
        }

        String read(String path, Reply reply);

        void cancel(String token);

        default void close() {
        }
    }

    private static final class Check {
        final List<String> ids;
        final Verified done;

        Check(List<String> ids, Verified done) {
            // Copied so later changes to the caller's list cannot alter which ids this check
            // answers for.
            this.ids = new ArrayList<>(ids);
            this.done = done;
        }
    }
}
