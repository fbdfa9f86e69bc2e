/*
 * Exercises NativeCartJournal through set, batch, confirmed, mergeGuest, consumeGuest, purchased
 * and retainRedemptions, each of which returns a journal while the tests keep using the older
 * ones. A call that changes nothing returns the same instance. A signed-in journal holds a server
 * base plus queued operations and shows its ids newest first, while a guest journal with owner 0
 * queues nothing. Invalid replies, a different second merge or a reused receipt raise
 * IllegalArgumentException.
 */
package cn.midelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cart journal: queued changes and the server's acknowledgement, the guest merge, redeemed baskets. */
@RunWith(RobolectricTestRunner.class)
public class NativeCartJournalTest {
    static final String A = id(0xa), B = id(0xb), C = id(0xc), D = id(0xd);

    /**
     * Builds a UUID-shaped id from a number: for example, 0xa gives
     * "0000000a-0000-4000-8000-000000000000".
     */
    static String id(int number) {
        return String.format("%08x-0000-4000-8000-000000000000", number);
    }

    @Test
    public void queuedChangesStayOnTopOfTheServerCartUntilAcknowledged() throws Exception {
        // Removing A after adding it leaves only B, and adding B again changes nothing, so the
        // same journal comes back.
        NativeCartJournal journal = NativeCartJournal.empty(7).set(A, true).set(B, true).set(A, false);
        assertEquals(List.of(B), journal.ids);
        assertSame(journal, journal.set(B, true));
        // batch yields the operations to send, and acknowledging every opId makes the reply accept
        // them all.
        List<NativeCartJournal.Operation> sent = journal.batch();
        JSONArray ack = new JSONArray();
        for (NativeCartJournal.Operation operation : sent) ack.put(operation.opId);
        JSONObject reply = new JSONObject().put("ack", ack)
                .put("cart", new JSONObject().put("owner", 7).put("revision", 3).put("ids", new JSONArray().put(B)));
        // A change made while the batch was on its way stays queued and shown on top of the answer.
        NativeCartJournal later = journal.set(C, true);
        NativeCartJournal confirmed = later.confirmed(reply, sent);
        // After confirmation the server's ids become the base and only C stays queued, shown
        // before B; the revision comes from the reply.
        assertEquals(List.of(B), confirmed.base);
        assertEquals(1, confirmed.operations.size());
        assertEquals(List.of(C, B), confirmed.ids);
        assertEquals(3, confirmed.revision);
        // A reply that leaves a sent change unacknowledged, or is older than the journal, confirms nothing.
        JSONObject partial = new JSONObject(reply.toString()).put("ack", new JSONArray().put(sent.get(0).opId));
        assertThrows(IllegalArgumentException.class, () -> journal.confirmed(partial, sent));
        reply.getJSONObject("cart").put("revision", 2);
        // Revision 2 is older than the confirmed 3, so the reply is refused.
        assertThrows(IllegalArgumentException.class, () -> confirmed.confirmed(reply, List.of()));
        // json and parse round-trip to identical text for owner 7.
        assertEquals(confirmed.json().toString(), NativeCartJournal.parse(7, confirmed.json()).json().toString());
    }

    @Test
    public void theGuestCartMergesOnce() throws Exception {
        NativeCartJournal guest = NativeCartJournal.empty(0).set(A, true).set(B, true);
        // Guest changes apply directly to ids, newest first, with no queued operations.
        assertEquals(List.of(B, A), guest.ids);
        assertTrue(guest.operations.isEmpty());
        NativeCartJournal merged = NativeCartJournal.empty(7).set(A, true).mergeGuest(guest);
        // Operation 1 imports only B because A is already in the user's cart, while the whole
        // guest list is recorded as accepted.
        assertEquals(List.of(B), merged.operations.get(1).imports);
        assertEquals(List.of(A, B), merged.ids);
        assertEquals(List.of(B, A), merged.guestMerge.accepted);
        // Merging the same guest cart again changes nothing, but merging a different guest cart is
        // refused.
        assertSame(merged, merged.mergeGuest(guest));
        assertThrows(IllegalArgumentException.class, () -> merged.mergeGuest(NativeCartJournal.empty(0).set(C, true)));
        // consumeGuest clears the guest cart only while it still equals the merged one; a guest
        // cart changed since then is refused.
        assertTrue(guest.consumeGuest(guest, merged.guestMerge.accepted).ids.isEmpty());
        assertThrows(IllegalArgumentException.class, () -> guest.set(C, true).consumeGuest(guest, merged.guestMerge.accepted));
    }

    @Test
    public void aFullCartTakesNoMore() throws Exception {
        NativeCartJournal cart = NativeCartJournal.empty(7);
        // Fills the cart with 100 distinct ids, so the 101st add fails with the message shown to
        // users.
        for (int i = 1; i <= 100; i++) cart = cart.set(id(0x100 + i), true);
        NativeCartJournal full = cart;
        assertEquals("购物车已满（100件），移除一些作品后再添加",
                assertThrows(IllegalArgumentException.class, () -> full.set(C, true)).getMessage());
    }

    @Test
    public void aRedeemedBasketLeavesTheCartOnce() throws Exception {
        String receipt = "redeem-" + D;
        NativeCartJournal bought = NativeCartJournal.empty(7).set(A, true).set(B, true).set(C, true)
                .purchased(receipt, List.of(A, B));
        // The receipt removes A and B, leaving C.
        assertEquals(List.of(C), bought.ids);
        // Replaying the same receipt with the same ids in another order changes nothing, while
        // other ids under that receipt are refused.
        assertSame(bought, bought.purchased(receipt, List.of(B, A)));
        assertThrows(IllegalArgumentException.class, () -> bought.purchased(receipt, List.of(C)));
        // Keeping no receipts drops every recorded checkout.
        assertTrue(bought.retainRedemptions(Set.of()).checkouts.isEmpty());
    }
}
