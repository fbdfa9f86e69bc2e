/*
 * Runs NativeWelfareFlow for product A and user 7 against a transport that records each path, body
 * and reply, with the clock fixed at 100000. Status requests are answered as eligible, a claim is
 * then refused, and the test checks that the flow reports the body's message and that a second
 * claim reuses the first claim's requestId.
 */
package cn.midelia.app;

import static cn.midelia.app.NativeCartJournalTest.A;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A welfare claim the server refuses under its spend rule. */
@RunWith(RobolectricTestRunner.class)
public class NativeWelfareFlowTest {
    @Test
    public void aClaimRefusedByTheSpendRuleSaysSoAndARetryKeepsItsRequestId() throws Exception {
        List<Object[]> requests = new ArrayList<>(); // path, body, reply
        NativeWelfareFlow flow = new NativeWelfareFlow(new NativeAccountTransport() {
            @Override public String request(String path, String method, JSONObject body, Reply reply) {
                requests.add(new Object[] {path, body, reply});
                return "request-" + requests.size();
            }
            @Override public void cancel(String id) { }
        }, () -> 100_000L, null);
        flow.account(7, true, false);
        flow.read(A, "user:7");
        JSONObject status = new JSONObject().put("productId", A).put("enabled", true).put("eligible", true)
                .put("owned", false).put("claim", JSONObject.NULL).put("netPaidCents", 0).put("thresholdCents", 29_900)
                .put("rules", new JSONArray());
        // Every recorded status request is answered, matched on the path prefix alone so any query
        // string still matches.
        for (Object[] request : requests) {
            if (((String) request[0]).startsWith("/api/welfare/status")) ((NativeAccountTransport.Reply) request[2]).complete(status, null);
        }
        assertTrue(flow.data(A).canClaim());
        NativeWelfareData[] result = new NativeWelfareData[1];
        // claim reports through this callback, which is read only after the claim reply is
        // completed.
        flow.claim(A, "user:7", data -> result[0] = data);
        Object[] claim = requests.get(requests.size() - 1);
        assertEquals("/api/welfare/claim", claim[0]);
        // The stand-in's refusal as the transport hands it on: the reply body and the 403 message.
        ((NativeAccountTransport.Reply) claim[2]).complete(new JSONObject(status.toString()).put("eligible", false)
                .put("code", "WELFARE_THRESHOLD_NOT_MET").put("error", "尚未满足此图集的解锁条件"), "当前账号无法完成此操作");
        // The copy leaves the shared status unchanged; the ERROR message comes from the body's
        // error field, not from the failure text passed beside it.
        assertEquals(NativeWelfareData.State.ERROR, result[0].state);
        assertEquals("尚未满足此图集的解锁条件", result[0].message);
        flow.claim(A, "user:7", data -> result[0] = data);
        Object[] retry = requests.get(requests.size() - 1);
        assertEquals("/api/welfare/claim", retry[0]);
        assertEquals(((JSONObject) claim[1]).getString("requestId"), ((JSONObject) retry[1]).getString("requestId"));
    }
}
