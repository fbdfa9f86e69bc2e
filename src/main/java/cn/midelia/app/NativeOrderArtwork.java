/*
 * Keeps cover artwork for the online ids of one account's order list and fetches missing covers in
 * batches. select sets the account and the visible ids; on an account change it drops everything,
 * restores saved items from the Cache, and only then lets pump fetch. demand queues ids, pump
 * sends at most one request of up to 50 ids, and each accepted reply updates items, saves them and
 * notifies listeners before pumping again. generation rejects work for an earlier account, and
 * serial rejects callbacks from a cancelled or already handled request.
 */
package cn.midelia.app;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

final class NativeOrderArtwork {
    interface Listener { void changed(); }
    interface Cache {
        interface Loaded { void complete(Map<String, NativeCartProducts.Item> value); }
        void load(long owner, Loaded out);
        void save(long owner, Map<String, NativeCartProducts.Item> value);
        void close();
    }

    private final Set<Listener> listeners = new LinkedHashSet<>();
    private final Cache cache;
    private final NativeCartProducts.Transport transport;
    private final NativeCartStore.Clock clock;
    /**
     * Access-ordered (see the constructor) and capped at 2000 by trim; a get in cover or pump
     * moves an entry to the end, so trim drops the least recently used first.
     */
    private final LinkedHashMap<String, NativeCartProducts.Item> items;
    /**
     * Ids currently in the account's list; cover and snapshot show only these, though items for
     * other ids are kept.
     */
    private final Set<String> membership = new HashSet<>();
    /**
     * Ids the server has already answered, so they are not requested again; items restored from
     * the cache are not marked, so demand still refreshes them.
     */
    private final Set<String> checked = new HashSet<>();
    /**
     * Queued ids in demand order, drained by pump.
     */
    private final LinkedHashSet<String> wanted = new LinkedHashSet<>();
    /**
     * owner -1 means none selected yet and 0 an account that is never fetched or cached; retryAt
     * is a clock.elapsed time before which pump waits after a failure.
     */
    private long owner = -1, serial, generation, retryAt;
    /**
     * Handle of the request in flight, passed to transport.cancel.
     */
    private String token;
    /**
     * restoring is true while the cache load is pending and holds pump back until saved items are
     * in place.
     */
    private boolean busy, restoring, closed;

    NativeOrderArtwork(Cache cache, NativeCartProducts.Transport transport, NativeCartStore.Clock clock) {
        this.cache = cache;
        this.transport = transport;
        this.clock = clock;
        items = new LinkedHashMap<>(32, 0.75f, true);
    }

    void observe(Listener listener) { listeners.add(listener); }
    void unobserve(Listener listener) { listeners.remove(listener); }

    void select(long account, Collection<String> value) {
        if (closed) return;
        if (account < 0 || account > 9007199254740991L) {
            throw new IllegalArgumentException("artwork owner");
        }
        HashSet<String> next = new HashSet<>();
        // Null and empty ids are dropped; duplicates collapse in the set.
        for (String id : value) if (id != null && !id.isEmpty()) {
            NativeCartJournal.identifier(id);
            next.add(id);
        }
        // Account change: bumping generation and calling cancel make any pending cache load or
        // request callback for the old account return early.
        if (this.owner != account) {
            generation++;
            cancel();
            this.owner = account;
            items.clear();
            checked.clear();
            wanted.clear();
            membership.clear();
            membership.addAll(next);
            retryAt = 0;
            restoring = account > 0;
            publish();
            // Account 0 stays empty: restoring was set false, and pump and demand ignore owners of
            // 0 or less.
            if (account == 0) return;
            long mine = generation;
            cache.load(account, loaded -> {
                if (closed || generation != mine) return;
                restoring = false;
                if (loaded != null) {
                    for (Map.Entry<String, NativeCartProducts.Item> entry : loaded.entrySet()) {
                        // Entries with a null item, or whose key differs from the item's own id,
                        // are skipped.
                        if (entry.getValue() != null && entry.getKey().equals(entry.getValue().id)) {
                            items.put(entry.getKey(), entry.getValue());
                        }
                    }
                    trim();
                }
                publish();
                // Fetches any ids demanded while the load was pending.
                pump();
            });
            return;
        }
        // Same account: only the visible set changes, queued and answered ids outside it are
        // forgotten, and items stay in memory.
        if (membership.equals(next)) return;
        membership.clear();
        membership.addAll(next);
        wanted.retainAll(next);
        checked.retainAll(next);
        publish();
        pump();
    }

    String cover(String onlineId) {
        // Unknown or non-member ids give an empty string; the get also marks the item as recently
        // used.
        NativeCartProducts.Item item = membership.contains(onlineId) ? items.get(onlineId) : null;
        return item == null ? "" : item.cover;
    }

    void demand(Collection<String> ids) {
        if (closed || owner <= 0) return;
        for (String id : ids) {
            // Answered ids are not queued again; wanted is a set, so repeats keep their first
            // position.
            if (membership.contains(id) && !checked.contains(id)) wanted.add(id);
        }
        pump();
    }

    void retry() {
        if (closed) return;
        retryAt = 0;
        pump();
    }

    private void pump() {
        if (closed || owner <= 0 || restoring || busy || wanted.isEmpty()
                || clock.elapsed() < retryAt) return;
        ArrayList<String> ids = new ArrayList<>();
        for (String id : wanted) {
            if (membership.contains(id) && !checked.contains(id)) ids.add(id);
            // Batch limit: 120 queued ids need three replies of 50, 50 and 20, each next batch
            // sent by the pump at the end of the previous reply.
            if (ids.size() == 50) break;
        }
        if (ids.isEmpty()) return;
        busy = true;
        // ticket identifies this request; cancel and each handled reply bump serial, so any other
        // callback for it is ignored.
        long mine = generation, ticket = ++serial;
        String result = transport.read("/api/catalog?ids=" + String.join(",", ids),
                (body, error) -> {
                    if (closed || mine != generation || ticket != serial || !busy) return;
                    busy = false;
                    token = null;
                    // Bumping serial here also covers a transport that answers synchronously: the
                    // check after read then finds ticket != serial and stores no token.
                    serial++;
                    // Failed requests keep their ids in wanted and block pump for 5000 ms of
                    // clock.elapsed; retry clears the wait.
                    if (error != null || body == null) {
                        retryAt = clock.elapsed() + 5000L;
                        return;
                    }
                    try {
                        Map<String, NativeCartProducts.Item> parsed = NativeCartProducts.parse(
                                body.getJSONArray("products"));
                        boolean changed = false;
                        // A reply containing any id that was not asked for is rejected as a whole
                        // and retried after the same wait.
                        for (String id : parsed.keySet()) if (!ids.contains(id)) {
                            throw new IllegalArgumentException("unrequested artwork");
                        }
                        for (String id : ids) {
                            wanted.remove(id);
                            if (!membership.contains(id)) continue;
                            checked.add(id);
                            NativeCartProducts.Item item = parsed.get(id);
                            NativeCartProducts.Item stored = items.get(id);
                            // Ids the server omitted or sent without a cover still count as
                            // checked and are not asked again; items found the same as stored
                            // cause no save or notify.
                            if (item == null || item.cover.isEmpty() || item.same(stored)) {
                                continue;
                            }
                            items.put(id, item);
                            changed = true;
                        }
                        retryAt = 0;
                        trim();
                        if (changed) {
                            // The cache gets a copy, so later changes to items do not alter what
                            // is saved.
                            cache.save(owner, new LinkedHashMap<>(items));
                            publish();
                        }
                        pump();
                    } catch (Exception rejected) {
                        retryAt = clock.elapsed() + 5000L;
                    }
                });
        // Kept only while this request is still the pending one.
        if (busy && ticket == serial) token = result;
    }

    private void trim() {
        // Drops least recently used items beyond 2000 and unmarks them as checked, so they can be
        // fetched again if demanded.
        while (items.size() > 2000) {
            Iterator<String> old = items.keySet().iterator();
            String id = old.next();
            old.remove();
            checked.remove(id);
        }
    }

    /**
     * Covers of member ids from least to most recently used; iterating does not change that order.
     */
    JSONArray snapshot() {
        JSONArray out = new JSONArray();
        for (Map.Entry<String, NativeCartProducts.Item> entry : items.entrySet()) {
            if (!membership.contains(entry.getKey())) continue;
            try { out.put(entry.getValue().json()); }
            catch (JSONException impossible) { throw new IllegalStateException(impossible); }
        }
        return out;
    }

    private void publish() {
        if (closed) return;
        // Iterates a copy so a listener may observe or unobserve during the call.
        for (Listener listener : new ArrayList<>(listeners)) listener.changed();
    }

    private void cancel() {
        serial++;
        busy = false;
        if (token != null) transport.cancel(token);
        token = null;
    }

    /**
     * Later select, demand and retry calls do nothing, and pending cache loads and replies are
     * ignored through generation and serial.
     */
    void close() {
        closed = true;
        generation++;
        cancel();
        listeners.clear();
        cache.close();
        transport.close();
    }
}
