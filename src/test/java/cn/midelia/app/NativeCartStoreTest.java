/*
 * Tests the cart store, the guest cart merge and the cart product check against in-memory fakes: a
 * cache keyed by owner in saved, a transport that records each request as method, body and reply
 * callback, and a clock read from now. No reply arrives until the test completes one, through
 * answer or by calling a recorded callback, so every step is synchronous and its order is set by
 * the test.
 */
package cn.midelia.app;

import static cn.midelia.app.NativeCartJournalTest.A;
import static cn.midelia.app.NativeCartJournalTest.B;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cart store against its cache and /api/cart: syncing queued changes, the guest cart merge at sign-in, and the product check across an owner switch. */
@RunWith(RobolectricTestRunner.class)
public class NativeCartStoreTest {
    /**
     * Journals by owner; owner 0 holds the guest cart.
     */
    private final Map<Long, NativeCartJournal> saved = new HashMap<>();
    /**
     * Each request is recorded and kept unanswered until the test completes its callback.
     */
    private final List<Object[]> requests = new ArrayList<>(); // method, body, reply
    /**
     * Clock in milliseconds; tests move it forward to pass the wait between sync attempts.
     */
    private long now = 100_000;

    private final NativeGuestCartMerge.Cache cache = new NativeGuestCartMerge.Cache() {
        @Override public void load(long owner, Loaded done) { done.complete(saved.get(owner), null); }
        @Override public void save(NativeCartJournal journal, Saved done) { saved.put(journal.owner, journal); done.complete(null); }
        @Override public void consumeGuest(NativeCartJournal journal, List<String> merged, Saved done) {
            // Replaces the guest journal with what remains after the merged ids are taken out.
            saved.put(0L, saved.get(0L).consumeGuest(journal, merged));
            done.complete(null);
        }
        @Override public void close() { }
    };
    /**
     * The second loader always yields an empty journal for the owner.
     */
    private final NativeCartStore store = new NativeCartStore(cache, (owner, done) -> done.complete(NativeCartJournal.empty(owner), null),
            new NativeAccountTransport() {
                @Override public String request(String path, String method, JSONObject body, Reply reply) {
                    requests.add(new Object[] {method, body, reply});
                    return "request-" + requests.size();
                }
                @Override public void cancel(String id) { }
            }, () -> now);

    /** Answers the last request as the server does: the cart after the sent operations, every one acknowledged. */
    private void answer(long revision, List<String> ids) throws Exception {
        // A GET has no body, so the ack list stays empty; otherwise every sent operation id is
        // acknowledged.
        Object[] request = requests.get(requests.size() - 1);
        JSONArray ack = new JSONArray();
        if (request[1] != null) {
            JSONArray ops = ((JSONObject) request[1]).getJSONArray("ops");
            for (int i = 0; i < ops.length(); i++) ack.put(ops.getJSONObject(i).getString("opId"));
        }
        ((NativeAccountTransport.Reply) request[2]).complete(new JSONObject().put("ack", ack)
                .put("cart", new JSONObject().put("owner", 7).put("revision", revision).put("ids", new JSONArray(ids))), null);
    }

    @Test
    public void aChangeWaitsOutAFailedSyncAndIsSentAgainAsTheSameOperation() throws Exception {
        // Choosing an owner first reads the cart with a GET.
        store.account(7, true);
        assertEquals("GET", requests.get(0)[0]);
        answer(1, List.of());
        boolean[] done = new boolean[1];
        // The change is accepted locally at once, before the server answers, and queued as an
        // operation.
        store.set(A, true, ok -> done[0] = ok);
        assertTrue(done[0]);
        Object[] first = requests.get(1);
        assertEquals("POST", first[0]);
        ((NativeAccountTransport.Reply) first[2]).complete(null, "连接超时");
        assertEquals("购物车暂未同步，已有内容已保留", store.error());
        assertEquals(List.of(A), store.ids());
        // The unsent change stays in the saved journal as one operation.
        assertEquals(1, saved.get(7L).operations.size());
        // Asking to sync straight after the failure sends nothing; the request count stays at 2.
        store.sync(true);
        assertEquals(2, requests.size());
        now += 3_000;
        store.sync(true);
        // After 3 s the same body is sent again, so the server sees the same operation id and not
        // a new one.
        assertEquals(first[1].toString(), requests.get(2)[1].toString());
        answer(2, List.of(A));
        assertEquals(0, store.pending());
        assertEquals("", store.error());
        // Once acknowledged, nothing is pending and the new revision is saved.
        assertEquals(2, saved.get(7L).revision);
    }

    @Test
    public void theGuestCartJoinsTheAccountAtSignInAndKeepsWhatDidNotFit() throws Exception {
        // The guest cart holds two works.
        saved.put(0L, NativeCartJournal.empty(0).set(A, true).set(B, true));
        NativeGuestCartMerge merge = new NativeGuestCartMerge(cache, (owner, done) -> done.complete(null, null), store, null);
        store.account(7, true);
        merge.account(7, true);
        List<String> server = new ArrayList<>();
        // 99 server ids plus one guest work make 100.
        for (int i = 1; i <= 99; i++) server.add(NativeCartJournalTest.id(0x100 + i));
        answer(1, server);
        // Only one guest work fits; the other stays in the guest cart with a message saying so.
        assertEquals("购物车已满，未合入的作品仍保留", merge.error());
        assertEquals(List.of(A), saved.get(0L).ids);
        assertEquals(100, store.ids().size());
        assertTrue(store.ids().contains(B));
        JSONObject imported = ((JSONObject) requests.get(1)[1]).getJSONArray("ops").getJSONObject(0);
        assertEquals("import", imported.getString("kind"));
        // The import operation carries only the work that fitted.
        assertEquals(new JSONArray().put(B).toString(), imported.getJSONArray("ids").toString());
    }

    @Test
    public void aCheckSettledByAnOwnerSwitchReadsNothingForTheOldOwner() throws Exception {
        List<NativeCartProducts.Transport.Reply> reads = new ArrayList<>();
        Map<Long, Map<String, NativeCartProducts.Item>> cached = new HashMap<>();
        List<NativeCartProducts.Cache.Loaded> loads = new ArrayList<>();
        NativeCartProducts products = new NativeCartProducts(new NativeCartProducts.Cache() {
            @Override public void load(long owner, Loaded done) { loads.add(done); }
            @Override public void save(long owner, Map<String, NativeCartProducts.Item> items) { cached.put(owner, items); }
            @Override public void close() { }
        }, new NativeCartProducts.Transport() {
            @Override public String read(String path, Reply reply) { reads.add(reply); return "read-" + reads.size(); }
            @Override public void cancel(String token) { }
        }, () -> now);
        // The product check for owner 7 waits on the cache load completed on the next line.
        products.select(7, List.of(A));
        loads.get(0).complete(null, null);
        // A second check is started from the first one's callback, so a read is still open when
        // the owner changes.
        products.verify(List.of(A), ok -> products.verify(List.of(A), again -> { }));
        // Switching to owner 8 settles the open check.
        products.select(8, List.of(A));
        // The reply for the old owner arrives late.
        reads.get(reads.size() - 1).complete(new JSONObject().put("products",
                new JSONArray().put(new JSONObject().put("id", A).put("name", "竹林剑客").put("price", 25))), null);
        // Nothing from that reply may be cached for the new owner.
        assertNull(cached.get(8L));
    }
}
