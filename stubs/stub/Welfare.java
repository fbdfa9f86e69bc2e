// Stand-in for the store server (tests and the start only): /api/welfare (NativeWelfareFlow/NativeWelfareData). A claim
// needs net paid money of at least the threshold; nothing is paid in money here, so every claim is refused.
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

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
        if (call.get("/api/welfare/summary")) {
            // Claims come from welfare orders, and none can exist while no money is paid.
            call.reply(200, new JSONObject().put("enabled", true).put("claims", new JSONArray())
                .put("ownedProductIds", new JSONArray(server.orders.owned(me))).put("ownedHistoryComplete", true)
                .put("phoneBound", call.user.phone != null).put("netPaidCents", 0).put("thresholdCents", THRESHOLD_CENTS));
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
        Orders.Order owned = server.orders.owner(me, productId);
        long netPaid = 0;
        boolean eligible = netPaid >= THRESHOLD_CENTS;
        JSONObject status = new JSONObject().put("productId", productId).put("enabled", true)
            .put("phoneBound", call.user.phone != null).put("netPaidCents", netPaid).put("thresholdCents", THRESHOLD_CENTS)
            .put("eligible", eligible).put("owned", owned != null).put("ownedOrderId", owned == null ? "" : owned.id)
            .put("claim", JSONObject.NULL).put("rules", new JSONArray().put(new JSONObject().put("type", "spend_window")
                .put("minPaidCents", THRESHOLD_CENTS).put("netPaidCents", netPaid).put("satisfied", eligible)));
        // A claim needs eligibility, which needs paid money: no claim is granted here.
        if (claim) status.put("code", "WELFARE_THRESHOLD_NOT_MET").put("error", "尚未满足此图集的解锁条件");
        call.reply(claim ? 403 : 200, status);
        return true;
    }
}
