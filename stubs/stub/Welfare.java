// Stand-in for the store server (tests and the start only): /api/welfare (NativeWelfareFlow/NativeWelfareData). A claim
// needs net paid money of at least the threshold, the customer-service top-ups that Points records (nothing else takes
// money here); it grants the product as a free welfare order, one for each product.
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

final class Welfare implements Area {
    private static final long THRESHOLD_CENTS = 29_900L;
    private final StoreServer server;

    Welfare(StoreServer server) {
        this.server = server;
    }

    @Override public boolean handle(Call call) throws Exception {
        if (!call.path.startsWith("/api/welfare/")) return false;
        if (call.user == null) { call.error(401, "UNAUTHORIZED", "请先登录"); return true; }
        long me = call.user.id;
        long netPaid = server.points.paidCents(me);
        if (call.get("/api/welfare/summary")) {
            JSONArray claims = new JSONArray();
            for (Orders.Order order : server.orders.welfare(me)) claims.put(server.orders.claim(order));
            call.reply(200, new JSONObject().put("enabled", true).put("claims", claims)
                .put("ownedProductIds", new JSONArray(server.orders.owned(me))).put("ownedHistoryComplete", true)
                .put("phoneBound", call.user.phone != null).put("netPaidCents", netPaid).put("thresholdCents", THRESHOLD_CENTS));
            return true;
        }
        boolean claim = call.post("/api/welfare/claim");
        if (!claim && !call.get("/api/welfare/status")) { call.error(404, "NOT_FOUND", "not found"); return true; }
        String productId = claim ? (call.body == null ? "" : call.body.optString("productId")) : call.query.getOrDefault("productId", "");
        JSONObject product = server.catalog.product(productId);
        if (product == null) { call.error(404, "WELFARE_PRODUCT_UNAVAILABLE", "该作品暂未开放福利领取"); return true; }
        if (!product.optBoolean("welfareClaimEnabled")) {
            if (claim) call.error(409, "WELFARE_PRODUCT_DISABLED", "该作品暂未开放福利领取");
            else call.reply(200, new JSONObject().put("productId", productId).put("enabled", false));
            return true;
        }
        Orders.Order claimed = null;
        for (Orders.Order order : server.orders.welfare(me)) if (order.lines.get(0).productId.equals(productId)) claimed = order;
        boolean eligible = netPaid >= THRESHOLD_CENTS;
        // A second claim of the product gives the same order.
        if (claim && claimed == null && eligible) {
            claimed = server.orders.add(me, List.of(product), "welfare", 0, call.body.optString("requestId"));
        }
        Orders.Order owned = server.orders.paidOrderWith(me, productId);
        JSONObject status = new JSONObject().put("productId", productId).put("enabled", true)
            .put("phoneBound", call.user.phone != null).put("netPaidCents", netPaid).put("thresholdCents", THRESHOLD_CENTS)
            .put("eligible", eligible).put("owned", owned != null).put("ownedOrderId", owned == null ? "" : owned.id)
            .put("claim", claimed == null ? JSONObject.NULL : server.orders.claim(claimed))
            .put("rules", new JSONArray().put(new JSONObject().put("type", "spend_window")
                .put("minPaidCents", THRESHOLD_CENTS).put("netPaidCents", netPaid).put("satisfied", eligible)));
        boolean refused = claim && claimed == null;
        if (refused) status.put("code", "WELFARE_THRESHOLD_NOT_MET").put("error", "尚未满足此图集的解锁条件");
        call.reply(refused ? 403 : 200, status);
        return true;
    }
}
