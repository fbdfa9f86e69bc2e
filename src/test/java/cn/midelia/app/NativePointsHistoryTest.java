/*
 * Checks that NativePointsHistory pages its points ledger through a recording transport. A first
 * request fetches the newest page, and more fetches the next one from the before cursor that the
 * previous reply gave. An entry repeated across pages appears once, and a null cursor ends the
 * list.
 */
package cn.midelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativePointsHistoryTest {
    private final List<String> paths = new ArrayList<>();
    private final List<NativeAccountTransport.Reply> replies = new ArrayList<>();
    /**
     * Records each method and path and keeps each reply callback, so the test can complete them in
     * order; the returned id differs for each call.
     */
    private final NativeAccountTransport transport = new NativeAccountTransport() {
        @Override public String request(String path, String method, JSONObject body, Reply reply) {
            paths.add(method + " " + path);
            replies.add(reply);
            return "t" + paths.size();
        }
        @Override public void cancel(String id) {}
    };
    /**
     * A fixed clock, so any timing in the history or its cache sees the same instant.
     */
    private final NativePointsStore.Clock clock = new NativePointsStore.Clock() {
        @Override public long elapsed() { return 1000L; }
        @Override public long wallTime() { return 1767225600000L; }
    };

    @Test
    public void appendsTheOlderPageFromItsCursor() throws Exception {
        NativePointsHistory history = new NativePointsHistory(
                new NativePointsHistoryCache(RuntimeEnvironment.getApplication()), transport, clock);
        history.account(7L, true);
        // Runs whatever the account change queued on the main looper before ensure is called.
        shadowOf(Looper.getMainLooper()).idle();
        history.ensure();
        replies.get(0).complete(new JSONObject("{\"entries\":["
                + "{\"id\":42,\"kind\":\"checkin\",\"delta\":10,\"amountCents\":null,\"created\":1767225600000},"
                + "{\"id\":41,\"kind\":\"manual_credit\",\"delta\":1000,\"amountCents\":1000,\"created\":1767139200000}],"
                + "\"before\":\"41\"}"), null);
        // A second ensure after the first page has loaded sends no new request, as the two
        // recorded paths show.
        history.ensure();
        history.more();
        replies.get(1).complete(new JSONObject("{\"entries\":["
                + "{\"id\":41,\"kind\":\"manual_credit\",\"delta\":1000,\"amountCents\":1000,\"created\":1767139200000},"
                + "{\"id\":40,\"kind\":\"redeem\",\"delta\":-500,\"created\":1767052800000}],\"before\":null}"), null);

        assertEquals(List.of("GET /api/orders/points/history?limit=20",
                "GET /api/orders/points/history?limit=20&before=41"), paths);
        NativePointsHistory.Snapshot value = history.value();
        assertEquals(3, value.entries.size());
        assertEquals(40L, value.entries.get(2).id);
        // The redeem kind is labelled as a points redemption.
        assertEquals("积分兑换", value.entries.get(2).label());
        assertEquals(Long.valueOf(1000L), value.entries.get(1).amountCents);
        assertNull(value.before);
        assertEquals("", history.error());
        history.close();
    }
}
