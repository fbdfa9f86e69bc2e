/*
 * Pins how NativeOrderData parses a JSON array of orders and labels each one. Each single fault,
 * applied to an otherwise valid order, must make parse throw for the whole array. The Order tests
 * trace label, cost, allEnded and hiddenPending across download expiry times and order statuses,
 * using builders that assemble orders from download objects.
 */
package cn.midelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class NativeOrderDataTest {
    private static final String ID = "0123456789abcdef0123456789abcdef";
    /**
     * A fixed clock value. Expiry times below are set to it or one millisecond after it, so each
     * assertion sits exactly at an expiry.
     */
    private static final long NOW = 1_767_225_600_000L;

    @Test
    public void malformedOrdersAreRefusedWhole() throws Exception {
        // Each fault breaks a valid two-item order in one way: an upper-case id, an unknown
        // status, an amount given as a string with three decimals, an unknown payment client, an
        // active download on a non-https URL, an expired download with no expiry time, or two
        // items sharing an id.
        List<Fault> faults = List.of(
                order -> order.put("id", ID.toUpperCase()),
                order -> order.put("status", "shipped"),
                order -> order.put("amount", "12.345"),
                order -> order.put("paymentClient", "kiosk"),
                order -> item(order, 0).put("download", new JSONObject().put("state", "active")
                        .put("expiresAt", NOW + 1).put("url", "http://files.example/a.zip")),
                order -> item(order, 0).put("download", new JSONObject().put("state", "expired")),
                order -> item(order, 1).put("id", item(order, 0).optString("id")));
        for (Fault fault : faults) {
            // A fresh order on each pass keeps exactly one fault present at a time, so a throw can
            // be laid to that fault.
            JSONObject order = order("paid", ready(), ready());
            fault.apply(order);
            assertThrows(order.toString(), Exception.class, () -> NativeOrderData.parse(new JSONArray().put(order)));
        }
        JSONObject order = order("paid", ready());
        assertThrows(Exception.class, () -> NativeOrderData.parse(new JSONArray().put(order).put(order)));
    }

    @Test
    public void labelsFollowTheLinksAndPayment() throws Exception {
        NativeOrderData.Order fresh = new NativeOrderData.Order(order("paid", ready(), active(NOW + 1)));
        assertEquals("已到账，可下载", fresh.label(NOW));
        assertEquals("¥12.50", fresh.cost());
        // At NOW + 1 the second download has reached its expiresAt and counts as ended, while the
        // ready first download keeps allEnded false.
        assertEquals("已付款 · 部分下载已到期", fresh.label(NOW + 1));
        assertFalse(fresh.allEnded(NOW + 1));
        NativeOrderData.Order ended = new NativeOrderData.Order(order("paid", active(NOW), active(NOW + 1)).put("paymentType", "points")
                .put("pointsCost", 1250));
        assertTrue(ended.allEnded(NOW + 1));
        assertEquals("已付款 · 下载已到期", ended.label(NOW + 1));
        assertEquals("1250 积分兑换", ended.cost());
        assertEquals("已退款", new NativeOrderData.Order(order("refunded", ready())).label(NOW));
        assertEquals("退款处理中", new NativeOrderData.Order(order("refund_pending", ready())).label(NOW));
        NativeOrderData.Order unpaid = new NativeOrderData.Order(order("pending", ready()).put("orderExpiresAt", NOW));
        assertEquals("等待付款", unpaid.label(NOW - 1));
        assertFalse(unpaid.hiddenPending(NOW - 1));
        // hiddenPending turns true once the clock reaches orderExpiresAt, not only after it
        // passes, yet an unpaid order still does not count as allEnded.
        assertTrue(unpaid.hiddenPending(NOW));
        assertFalse(unpaid.allEnded(NOW));
    }

    private static JSONObject order(String status, JSONObject... downloads) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = 0; i < downloads.length; i++) {
            // Item ids share a prefix and end in the item's index, so the items of one order get
            // distinct ids.
            items.put(new JSONObject().put("id", "0123456789abcdef0123456789abcde" + i).put("name", "作品" + i)
                    .put("amount", 0).put("download", downloads[i]));
        }
        return new JSONObject().put("id", ID).put("name", "订单").put("amount", 12.5).put("status", status)
                .put("paymentClient", "native").put("items", items);
    }

    private static JSONObject ready() throws Exception {
        return new JSONObject().put("state", "ready");
    }

    private static JSONObject active(long expires) throws Exception {
        return new JSONObject().put("state", "active").put("expiresAt", expires)
                .put("url", "https://files.example/files/a.zip").put("password", "pw");
    }

    private static JSONObject item(JSONObject order, int index) {
        return order.optJSONArray("items").optJSONObject(index);
    }

    private interface Fault {
        void apply(JSONObject order) throws Exception;
    }
}
