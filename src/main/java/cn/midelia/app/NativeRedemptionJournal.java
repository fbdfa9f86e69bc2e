/*
 * Keeps an immutable, per-owner journal of points redemptions, keyed by product id and persisted
 * as JSON. `prepare` records an intent under a request id, `completed` attaches a validated paid
 * order taken from a server reply, and `consume` removes a completed entry once the caller
 * presents its request id. `parse` and `json` round-trip the same shape. Every mutator returns a
 * new journal or `this`, never changing the receiver. Entries keep insertion order and are capped
 * at 128.
 */
package cn.midelia.app;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeRedemptionJournal {
    final long owner;
    final Map<String, Entry> entries;

    private NativeRedemptionJournal(long owner, Map<String, Entry> entries) {
        // The owner must lie in 1..2^53-1, the largest integer a double holds exactly, so it
        // survives a JSON round trip.
        if (owner <= 0 || owner > 9_007_199_254_740_991L) throw new IllegalArgumentException("owner");
        this.owner = owner;
        // The entries are copied into a LinkedHashMap to keep insertion order and wrapped
        // unmodifiable, so the caller's map and later callers cannot change this journal.
        this.entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
    }

    static NativeRedemptionJournal empty(long owner) { return new NativeRedemptionJournal(owner, Collections.emptyMap()); }

    /**
     * Rejects a version other than 1, an owner other than the expected one, more than 128 entries,
     * a duplicate product or a duplicate request id; any of these throws instead of returning a
     * partial journal.
     */
    static NativeRedemptionJournal parse(long owner, JSONObject v) throws Exception {
        if (NativeCartJournal.integer(v.get("version")) != 1 || NativeCartJournal.integer(v.get("owner")) != owner)
            throw new IllegalArgumentException("redemption owner");
        JSONArray all = v.getJSONArray("entries");
        if (all.length() > 128) throw new IllegalArgumentException("journal full");
        Map<String, Entry> values = new LinkedHashMap<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject entry = all.getJSONObject(i);
            String product = NativeCartJournal.identifier(entry.get("product"));
            String request = NativeCartJournal.identifier(entry.get("requestId"));
            long cost = NativeCartJournal.integer(entry.get("cost"));
            Object ownedValue = entry.get("owned");
            // `owned` must be a real JSON boolean; a string such as "true" is rejected.
            if (!(ownedValue instanceof Boolean)) throw new IllegalArgumentException("owned");
            NativeOrderData.Order order = entry.has("order") ? new NativeOrderData.Order(entry.getJSONObject("order")) : null;
            // Stored orders are rechecked with `replayed` set to true, so their points need not
            // equal the recorded cost.
            if (order != null) validateOrder(product, cost, order, (Boolean) ownedValue, true);
            Entry parsed;
            // `put` returns the earlier entry for a repeated product, which is what marks a
            // duplicate.
            if (values.put(product, parsed = new Entry(product, request, cost, order, (Boolean) ownedValue)) != null)
                throw new IllegalArgumentException("duplicate product");
        }
        Set<String> requests = new HashSet<>();
        // Request ids must be unique across products as well as within them.
        for (Entry entry : values.values()) if (!requests.add(entry.requestId)) throw new IllegalArgumentException("duplicate request");
        return new NativeRedemptionJournal(owner, values);
    }

    /**
     * Idempotent for retries: an entry that already has an order, or has the same cost, returns
     * `this`. A changed cost replaces the entry but keeps its request id, so the receipt stays the
     * same. For example, with a stored cost of 500, `prepare(p, 500)` returns `this`, while
     * `prepare(p, 600)` gives cost 600, the same id and no order. Only a new product gets a random
     * UUID and counts toward the 128 cap.
     */
    NativeRedemptionJournal prepare(String product, long cost) {
        NativeCartJournal.identifier(product);
        Entry existing = entries.get(product);
        if (existing != null && (existing.order != null || existing.cost == cost)) return this;
        if (existing == null && entries.size() >= 128) throw new IllegalArgumentException("unresolved intents full");
        Map<String, Entry> next = new LinkedHashMap<>(entries);
        next.put(product, new Entry(product, existing == null ? UUID.randomUUID().toString() : existing.requestId, cost, null, false));
        return new NativeRedemptionJournal(owner, next);
    }

    /**
     * `alreadyOwned` and `replayed` are optional and count as false when absent. `order` is
     * required, and it is checked against the cost stored by `prepare`, not any cost in the reply.
     */
    NativeRedemptionJournal completed(String product, JSONObject reply) throws Exception {
        Entry existing = entries.get(product);
        if (existing == null) throw new IllegalArgumentException("missing intent");
        Object ownedValue = reply.opt("alreadyOwned"), replayedValue = reply.opt("replayed");
        if ((ownedValue != null && !(ownedValue instanceof Boolean)) || (replayedValue != null && !(replayedValue instanceof Boolean)))
            throw new IllegalArgumentException("reply flags");
        boolean owned = Boolean.TRUE.equals(ownedValue), replayed = Boolean.TRUE.equals(replayedValue);
        NativeOrderData.Order order = new NativeOrderData.Order(reply.getJSONObject("order"));
        validateOrder(product, existing.cost, order, owned, replayed);
        Map<String, Entry> next = new LinkedHashMap<>(entries);
        next.put(product, new Entry(product, existing.requestId, existing.cost, order, owned));
        return new NativeRedemptionJournal(owner, next);
    }

    /**
     * Every order must be paid, not a test, and include the product. Unless the product was
     * already owned, it must also be a single-line points payment of 0..1,000,000 points that
     * equals the cost unless replayed. For example, cost 300 with 250 points throws when not
     * replayed but passes when replayed.
     */
    private static void validateOrder(String product, long cost, NativeOrderData.Order order, boolean owned, boolean replayed) {
        if (!order.status.equals("paid") || order.test) throw new IllegalArgumentException("not paid");
        boolean match = false;
        for (NativeOrderData.Line line : order.lines) if (product.equals(line.productId)) match = true;
        if (!match) throw new IllegalArgumentException("foreign product");
        if (!owned && (!order.paymentType.equals("points") || order.lines.size() != 1 || order.points < 0 || order.points > 1_000_000L || (!replayed && order.points != cost)))
            throw new IllegalArgumentException("redemption result");
    }

    /**
     * An unknown product is a no-op. A known one must match the request id and already hold an
     * order, otherwise it throws.
     */
    NativeRedemptionJournal consume(String product, String request) {
        Entry entry = entries.get(product);
        if (entry == null) return this;
        if (!entry.requestId.equals(request) || entry.order == null) throw new IllegalArgumentException("receipt mismatch");
        Map<String, Entry> next = new LinkedHashMap<>(entries);
        next.remove(product);
        return new NativeRedemptionJournal(owner, next);
    }

    /**
     * Writes the shape `parse` reads back: version 1, the owner, and the entries in insertion
     * order.
     */
    JSONObject json() throws Exception {
        JSONArray values = new JSONArray();
        for (Entry entry : entries.values()) values.put(entry.json());
        return new JSONObject().put("version", 1).put("owner", owner).put("entries", values);
    }

    static final class Entry {
        final String product;
        final String requestId;
        final long cost;
        final NativeOrderData.Order order;
        final boolean owned;

        /**
         * Every entry is checked here, so both `parse` and the mutators reject bad ids or a cost
         * outside 0..1,000,000.
         */
        Entry(String product, String requestId, long cost, NativeOrderData.Order order, boolean owned) {
            NativeCartJournal.identifier(product);
            NativeCartJournal.identifier(requestId);
            if (cost < 0 || cost > 1_000_000L) throw new IllegalArgumentException("cost");
            this.product = product;
            this.requestId = requestId;
            this.cost = cost;
            this.order = order;
            this.owned = owned;
        }

        String receipt() { return "redeem-" + requestId; }

        JSONObject json() throws Exception {
            JSONObject value = new JSONObject().put("product", product).put("requestId", requestId)
                    .put("cost", cost).put("owned", owned);
            // The order's JSON is re-parsed from its string, so the returned object shares no
            // structure with the stored order.
            if (order != null) value.put("order", new JSONObject(order.json.toString()));
            return value;
        }
    }
}
