/*
 * Builds an immutable set of owned product ids, either from an explicit JSON "ownedProductIds"
 * projection or, when that key is absent, from the paid, non-test lines of legacy orders. The
 * "ownedHistoryComplete" flag decides which sources are accepted, and its absence marks a legacy
 * server. Ids are stored lowercased, in first-seen order, with duplicates dropped. admit and
 * withoutLegacyCapability return new instances instead of changing this one.
 */
package cn.midelia.app;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeOwnedProducts {
    final Set<String> ids;
    final boolean complete;
    final boolean legacyServer;

    private NativeOwnedProducts(Set<String> ids, boolean complete, boolean legacyServer) {
        // The copy keeps insertion order, and later changes to the caller's set cannot reach this
        // instance.
        this.ids = Collections.unmodifiableSet(new LinkedHashSet<>(ids));
        this.complete = complete;
        this.legacyServer = legacyServer;
    }

    static NativeOwnedProducts empty() {
        return new NativeOwnedProducts(Collections.emptySet(), false, false);
    }

    static NativeOwnedProducts read(JSONObject object,
                                           List<NativeOrderData.Order> legacyOrders) throws IOException {
        LinkedHashSet<String> products = new LinkedHashSet<>();
        Object raw = object.opt("ownedHistoryComplete");
        // Despite its name, this local is true when the flag is absent or JSON null; any other
        // non-Boolean value is rejected below.
        boolean complete = raw == null || raw == JSONObject.NULL;
        if (!complete && !(raw instanceof Boolean)) {
            throw new IOException("invalid ownership completeness");
        }
        // An explicit projection takes priority, and it counts as complete only when the flag is
        // literally true.
        if (object.has("ownedProductIds")) {
            return new NativeOwnedProducts(readIds(object.optJSONArray("ownedProductIds")),
                    Boolean.TRUE.equals(raw), false);
        }
        // A true flag claims full history, so it is an error without the projection to back it.
        if (Boolean.TRUE.equals(raw)) {
            throw new IOException("missing ownership projection");
        }
        if (legacyOrders != null) {
            for (NativeOrderData.Order item : legacyOrders) {
                addPaid(products, item);
            }
        }
        // has() is true for an explicit JSON null, so only a missing key marks the server as
        // legacy.
        return new NativeOwnedProducts(products, false,
                !object.has("ownedHistoryComplete"));
    }

    /**
     * Returns a new instance with the order's paid product ids added, keeping both flags
     * unchanged.
     */
    NativeOwnedProducts admit(NativeOrderData.Order order) {
        LinkedHashSet<String> next = new LinkedHashSet<>(ids);
        addPaid(next, order);
        return new NativeOwnedProducts(next, complete, legacyServer);
    }

    NativeOwnedProducts withoutLegacyCapability() {
        return legacyServer
                ? new NativeOwnedProducts(ids, complete, false)
                : this;
    }

    private static void addPaid(Set<String> products, NativeOrderData.Order order) {
        // Null, test and non-paid orders add nothing; a line is skipped when its id fails valid().
        if (order == null || order.test || !"paid".equals(order.status)) return;
        for (NativeOrderData.Line line : order.lines) {
            if (valid(line.productId)) products.add(line.productId.toLowerCase(Locale.ROOT));
        }
    }

    static Set<String> readIds(JSONArray array) throws IOException {
        // optJSONArray gives null for a missing or non-array value, so both cases throw, as do
        // more than 50,000 entries.
        if (array == null || array.length() > 50_000) {
            throw new IOException("invalid ownership projection");
        }
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (int i = 0; i < array.length(); i++) {
            Object raw = array.opt(i);
            if (!(raw instanceof String id) || !valid(id)) {
                throw new IOException("invalid owned product");
            }
            // Lowercasing makes upper- and lowercase spellings of the same id collapse into one
            // entry.
            ids.add(id.toLowerCase(Locale.ROOT));
        }
        return ids;
    }

    static boolean valid(String value) {
        return value != null && value.matches(
                "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-"
                        + "[a-fA-F0-9]{4}-[a-fA-F0-9]{12}");
    }

}
