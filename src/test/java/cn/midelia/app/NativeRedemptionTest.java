/*
 * Drives NativeRedemption with an in-memory journal cache, a transport that records each redeem
 * request with its reply callback, and a settable clock. The first test follows one submission
 * through an unknown outcome, a refused early retry, a retry after three seconds that resends the
 * identical body, and a paid order that settles it. The second test calls NativeRedemptionJournal
 * directly to show which completion replies it accepts.
 */
package cn.midelia.app;

import static cn.midelia.app.NativeCartJournalTest.A;
import static cn.midelia.app.NativeCartJournalTest.B;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A single points redemption: its request id outlives an unknown outcome, and only its paid order settles it. */
@RunWith(RobolectricTestRunner.class)
public class NativeRedemptionTest {
    /**
     * Holds the last journal saved; load hands it back, so journal state carries over between
     * submissions.
     */
    private NativeRedemptionJournal stored;
    private final List<Object[]> requests = new ArrayList<>(); // body, reply
    private final List<String> failures = new ArrayList<>();
    private long now = 100_000;

    private final NativeRedemption redemption = new NativeRedemption(new NativeRedemption.Cache() {
        @Override public void load(long owner, Loaded done) { done.complete(stored, null); }
        @Override public void save(NativeRedemptionJournal journal, Saved done) { stored = journal; done.complete(null); }
        @Override public void close() { }
    }, new NativeAccountTransport() {
        @Override public String request(String path, String method, JSONObject body, Reply reply) {
            assertEquals("/api/orders/points/redeem", path);
            requests.add(new Object[] {body, reply});
            return "request-" + requests.size();
        }
        @Override public void cancel(String id) { }
    }, () -> now);

    /** The order the server returns for a points redemption of the product. */
    static JSONObject order(String product, String status, long points) throws Exception {
        return new JSONObject().put("id", "0123456789abcdef0123456789abcdef").put("name", "竹林剑客").put("amount", 0)
                .put("status", status).put("paymentClient", "native").put("paymentType", "points").put("pointsCost", points)
                .put("items", new JSONArray().put(new JSONObject().put("id", "fedcba9876543210fedcba9876543210")
                        .put("productId", product).put("name", "竹林剑客").put("amount", 0)));
    }

    private void submit() {
        // Every submission uses owner 7, A and 1990 points; each outcome appends its failure text,
        // or null on success, to failures.
        redemption.submit(7, A, 1990, (entry, failure) -> failures.add(failure));
    }

    @Test
    public void aRetryAfterAnUnknownOutcomeSendsTheSavedRequestAgain() throws Exception {
        redemption.account(7, true);
        submit();
        JSONObject first = (JSONObject) requests.get(0)[0];
        // The request id sent is the one already saved in the journal before any reply arrives.
        assertEquals(stored.entries.get(A).requestId, first.getString("requestId"));
        assertEquals(1990, first.getLong("expectedPoints"));
        ((NativeAccountTransport.Reply) requests.get(0)[1]).complete(null, "连接超时");
        assertEquals("兑换结果尚未确认，请查看我的订单；重试会沿用本次请求", failures.get(0));
        // Retrying at once is held back while the earlier outcome is unsettled; the final request
        // count of two shows it sent nothing.
        submit();
        assertEquals("上次结果尚待核对，请稍后重试", failures.get(1));
        now += 3_000;
        // Three seconds later the retry goes out, and its body matches the first exactly, request
        // id included.
        submit();
        assertEquals(first.toString(), requests.get(1)[0].toString());
        ((NativeAccountTransport.Reply) requests.get(1)[1]).complete(new JSONObject().put("order", order(A, "paid", 1990)), null);
        assertNull(failures.get(2));
        assertNotNull(stored.entries.get(A).order);
        // Once the paid order is stored, a further submit succeeds with no failure and sends no
        // request.
        submit();
        assertEquals(2, requests.size());
        assertNull(failures.get(3));
    }

    @Test
    public void onlyThePaidRedemptionOfThisProductSettlesIt() throws Exception {
        // prepare records a request for A at 1990 points. completed must throw for a pending
        // order, another product or a different points cost.
        NativeRedemptionJournal prepared = NativeRedemptionJournal.empty(7).prepare(A, 1990);
        assertThrows(Exception.class, () -> prepared.completed(A, new JSONObject().put("order", order(A, "pending", 1990))));
        assertThrows(Exception.class, () -> prepared.completed(A, new JSONObject().put("order", order(B, "paid", 1990))));
        assertThrows(Exception.class, () -> prepared.completed(A, new JSONObject().put("order", order(A, "paid", 2000))));
        // A replay of an earlier request may carry the points charged then; an owned product needs no points order.
        assertNotNull(prepared.completed(A, new JSONObject().put("order", order(A, "paid", 2000)).put("replayed", true)).entries.get(A).order);
        // An order paid another way is accepted when the reply flags the product as already owned,
        // and it marks the entry owned.
        JSONObject cash = order(A, "paid", 0).put("paymentType", "alipay");
        assertTrue(prepared.completed(A, new JSONObject().put("order", cash).put("alreadyOwned", true)).entries.get(A).owned);
        // Preparing again at a new cost keeps the existing request id, so a resend stays the same
        // request.
        assertEquals(prepared.entries.get(A).requestId, prepared.prepare(A, 2100).entries.get(A).requestId);
    }
}
