/*
 * Keeps one account's redemption journal in memory, restores it through Cache, and runs at most
 * one asynchronous operation (a Flight) at a time. That operation is either a submit or a consume.
 * A submit persists a prepared entry, posts it through the transport, then persists the completed
 * entry, and a consume persists a consumption. account() must be called with the visible owner
 * before anything is usable. Each account change bumps generation, so every captured callback
 * compares owner and generation (and flight identity) and drops itself when stale. Listeners hear
 * of each visible state change, and close() turns all later callbacks into no-ops.
 */
package cn.midelia.app;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

final class NativeRedemption {
    private final Cache cache;
    private final NativeAccountTransport transport;
    private final Clock clock;
    private final Set<Listener> listeners = new LinkedHashSet<>();
    /**
     * retryAfter is a clock.elapsed() value before which submit refuses to send after an
     * unconfirmed outcome; 0 means no wait, and account() resets it.
     */
    private long owner, generation, retryAfter;
    private boolean verified, loading, closed;
    private Flight flight;
    private NativeRedemptionJournal journal;
    private String error = "";

    NativeRedemption(Cache cache, NativeAccountTransport transport, Clock clock) {
        this.cache = cache; this.transport = transport; this.clock = clock;
    }

    boolean busy() { return loading || flight != null; }
    String error() { return error; }
    void observe(Listener listener) { if (!closed) listeners.add(listener); }
    void unobserve(Listener listener) { listeners.remove(listener); }
    /**
     * Ready means a journal is held and no reload is pending; busy() additionally covers an
     * operation in progress.
     */
    boolean ready() { return journal != null && !loading; }

    private void publish() {
        if (closed) return;
        // Iterating a copy lets a listener observe or unobserve from inside changed().
        for (Listener listener : new ArrayList<>(listeners)) listener.changed();
    }

    private boolean current(long visibleOwner, long visibleGeneration) {
        return !closed && owner == visibleOwner && generation == visibleGeneration;
    }

    /**
     * A flight counts only while it still holds the slot under a verified account, so callbacks of
     * a cancelled or finished flight fall through.
     */
    private boolean current(Flight candidate) {
        return current(candidate.owner, candidate.generation) && verified && flight == candidate;
    }

    /**
     * Owners must lie in 0..9,007,199,254,740,991 (2^53−1), and owner 0 cannot be verified.
     * Example: owner 5 verified becoming owner 5 unverified, with a journal and no flight, keeps
     * the journal and only bumps generation. Switching to owner 6, or any switch while a flight
     * was running, drops the journal and reloads it.
     */
    void account(long visibleOwner, boolean visibleVerified) {
        if (closed) return;
        if (visibleOwner < 0 || visibleOwner > 9_007_199_254_740_991L ||
                (visibleOwner == 0 && visibleVerified)) throw new IllegalArgumentException("owner");
        if (owner == visibleOwner && verified == visibleVerified) return;
        boolean changed = owner != visibleOwner;
        boolean hadFlight = flight != null;
        // Bumping generation before cancel() makes every outstanding load or flight callback
        // stale.
        generation++;
        owner = visibleOwner;
        verified = visibleVerified;
        cancel();
        retryAfter = 0;
        // A flight that was cut off may have left memory and disk out of step, so the journal is
        // rebuilt from the cache.
        if (changed || hadFlight || journal == null) {
            journal = null;
            // Owner 0 gets no load at all: loading stays false and journal stays null, so submit
            // and recovery refuse.
            loading = visibleOwner > 0;
            error = "";
            publish();
            if (visibleOwner > 0) restore();
            return;
        }
        if (loading) restore();
        publish();
    }

    void retryRestore() {
        if (!closed && owner > 0 && !loading && journal == null) { loading = true; restore(); }
    }

    /**
     * Failure and wrong-owner results leave journal null with an error, which lets retryRestore()
     * start another load. A null result with no failure starts an empty journal for this owner.
     */
    private void restore() {
        long visibleOwner = owner, visibleGeneration = generation;
        cache.load(visibleOwner, (loaded, failure) -> {
            // The loading check drops a result whose load is no longer wanted.
            if (!current(visibleOwner, visibleGeneration) || !loading) return;
            loading = false;
            String message = "";
            if (failure != null) message = "兑换记录暂未恢复，请重试";
            else if (loaded != null && loaded.owner != visibleOwner) message = "兑换记录账号不匹配";
            else journal = loaded == null ? NativeRedemptionJournal.empty(visibleOwner) : loaded;
            error = message;
            publish();
        });
    }

    /**
     * Returns -1 when the owner is not current, unverified or not ready, or when the product has
     * no entry; otherwise the recorded cost.
     */
    long existingCost(long visibleOwner, String productId) {
        if (closed || visibleOwner != owner || !verified || !ready()) return -1;
        NativeRedemptionJournal.Entry entry = journal.entries.get(productId);
        return entry == null ? -1 : entry.cost;
    }

    /**
     * Checks run in a fixed order: account, readiness, busy, prepare, an already-finished entry,
     * then the retry wait. An entry that already has an order is returned without any network
     * call, so a repeated submit never redeems twice.
     */
    void submit(long visibleOwner, String productId, long cost, Result result) {
        String message = "请先核验当前账号";
        if (!closed && visibleOwner == owner && owner > 0 && verified) {
            if (!ready()) message = error.isEmpty() ? "兑换记录正在恢复，请稍候" : error;
            else if (flight != null) message = "兑换正在处理，请勿重复提交";
            else {
                NativeRedemptionJournal prepared;
                try { prepared = journal.prepare(productId, cost); }
                catch (Exception ignored) { result.complete(null, "兑换信息暂不可用，本次未扣积分"); return; }
                NativeRedemptionJournal.Entry existing = journal.entries.get(productId);
                if (existing != null && existing.order != null) { result.complete(existing, null); return; }
                if (clock.elapsed() < retryAfter) { result.complete(null, "上次结果尚待核对，请稍后重试"); return; }
                Flight candidate = new Flight(owner, generation, result);
                // The slot is taken before any asynchronous work, so a second submit gets the busy
                // message.
                flight = candidate;
                error = "";
                publish();
                // When prepare() returns the same journal object there is nothing new to persist,
                // and the request goes out at once. Otherwise the prepared entry (with its
                // requestId) is saved first, and nothing is sent if that save fails.
                if (prepared == journal) { send(candidate, productId); return; }
                cache.save(prepared, failure -> {
                    // The stage 0 check drops a repeated invocation of the same save callback.
                    if (!current(candidate) || candidate.stage != 0) return;
                    candidate.stage = 1;
                    if (failure != null) { finish(candidate, null, "兑换记录未保存，本次未提交"); return; }
                    journal = prepared;
                    send(candidate, productId);
                });
                return;
            }
        }
        result.complete(null, message);
    }

    /**
     * The request carries the requestId and cost stored in the journal entry, not the caller's
     * arguments.
     */
    private void send(Flight candidate, String productId) {
        if (!current(candidate)) return;
        candidate.stage = 2;
        NativeRedemptionJournal.Entry entry = journal.entries.get(productId);
        JSONObject request;
        try { request = new JSONObject().put("productId", productId).put("requestId", entry.requestId)
                    .put("expectedPoints", entry.cost); }
        catch (Exception ignored) { finish(candidate, null, "兑换信息暂不可读"); return; }
        try {
            String token = transport.request("/api/orders/points/redeem", "POST", request,
                    (response, failure) -> {
                        // The replied flag makes only the first transport callback count; the
                        // token is cleared because the request is over.
                        if (!current(candidate) || candidate.replied) return;
                        candidate.replied = true;
                        candidate.token = null;
                        candidate.stage = 3;
                        if (failure != null || response == null) { uncertain(candidate,
                                "兑换结果尚未确认，请查看我的订单；重试会沿用本次请求"); return; }
                        NativeRedemptionJournal completed;
                        try { completed = journal.completed(productId, response); }
                        catch (Exception ignored) { uncertain(candidate, "兑换回复尚未核实，原记录已保留");
                            return; }
                        cache.save(completed, saveFailure -> {
                            // Stage 3 means the reply was handled and the completed journal is
                            // being saved; 4 means that save returned.
                            if (!current(candidate) || candidate.stage != 3) return;
                            candidate.stage = 4;
                            if (saveFailure != null) { uncertain(candidate, "兑换确认尚未保存，请查看我的订单"); return; }
                            journal = completed;
                            retryAfter = 0;
                            finish(candidate, completed.entries.get(productId), null);
                        });
                    });
            // The transport may answer before request() returns, so the token is kept only while a
            // reply is still outstanding.
            if (current(candidate) && !candidate.replied) candidate.token = token;
        } catch (RuntimeException ignored) {
            uncertain(candidate, "连接暂未完成，本次兑换请求已保留"); }
    }

    /**
     * Example: elapsed() 10,000 gives retryAfter 13,000, so a submit at 12,999 is refused and one
     * at 13,000 proceeds. The journal itself is left unchanged.
     */
    private void uncertain(Flight candidate, String message) {
        if (!current(candidate)) return;
        retryAfter = clock.elapsed() + 3_000;
        finish(candidate, null, message);
    }

    /**
     * Returns null while not ready or busy; otherwise lists only entries that already carry an
     * order.
     */
    List<NativeRedemptionJournal.Entry> recovery(long visibleOwner) {
        if (closed || visibleOwner != owner || !verified || !ready() || flight != null) return null;
        List<NativeRedemptionJournal.Entry> entries = new ArrayList<>();
        for (NativeRedemptionJournal.Entry entry : journal.entries.values()) {
            if (entry.order != null) entries.add(entry);
        }
        return entries;
    }

    /**
     * recovery() serves only as the same guard; the set then holds the receipt of every journal
     * entry.
     */
    Set<String> receipts(long visibleOwner) {
        List<NativeRedemptionJournal.Entry> entries = recovery(visibleOwner);
        if (entries == null) return null;
        Set<String> values = new HashSet<>();
        for (NativeRedemptionJournal.Entry entry : journal.entries.values()) values.add(entry.receipt());
        return values;
    }

    /**
     * An unchanged journal means nothing to save and reports true. Otherwise the flight slot is
     * held during the save so that submit and recovery wait, and done gets true only when the save
     * succeeded.
     */
    void consumed(long visibleOwner, String productId, String requestId, Done done) {
        if (closed || visibleOwner != owner || !verified || !ready() || flight != null) { done.complete(false); return; }
        NativeRedemptionJournal updated;
        try { updated = journal.consume(productId, requestId); } catch (Exception ignored) {
            done.complete(false); return; }
        if (updated == journal) { done.complete(true); return; }
        Flight recovery = flight = new Flight(owner, generation, (entry, failure) -> done.complete(failure == null));
        publish();
        cache.save(updated, failure -> {
            if (!current(recovery) || recovery.stage != 0) return;
            recovery.stage = 1;
            if (failure == null) journal = updated;
            finish(recovery, null, failure == null ? null : "兑换确认尚未保存");
        });
    }

    /**
     * Only the flight holding the slot completes, so each result runs at most once. The slot is
     * cleared before publishing so listeners already see busy() false.
     */
    private void finish(Flight candidate, NativeRedemptionJournal.Entry entry, String message) {
        if (flight != candidate) return;
        flight = null;
        error = message == null ? "" : message;
        publish();
        candidate.result.complete(entry, message);
    }

    /**
     * The slot is cleared first so that late callbacks of the old flight fail current(). A request
     * still awaiting its reply is cancelled in the transport, and the caller's result gets a
     * failure message while the journal is kept.
     */
    private void cancel() {
        Flight old = flight;
        flight = null;
        if (old == null) return;
        if (old.token != null) transport.cancel(old.token);
        old.result.complete(null, "账号状态已变化，兑换记录已保留");
    }

    void close() {
        if (closed) return;
        closed = true;
        // The generation bump makes pending load and save completions stale even if the cache
        // still delivers them.
        generation++;
        cancel();
        listeners.clear();
        cache.close();
    }

    /**
     * Submit stages: 0 saving prepared entry, 1 prepared saved, 2 request sent, 3 reply handled, 4
     * completed journal saved. A consume uses only stages 0 and 1.
     */
    private static final class Flight {
        final long owner, generation; final Result result; boolean replied;
        int stage; String token;
        Flight(long owner, long generation, Result result) {
            this.owner = owner; this.generation = generation; this.result = result;
        }
    }

    interface Cache {
        void load(long owner, Loaded completion);
        void save(NativeRedemptionJournal journal, Saved completion);
        void close();
        interface Loaded { void complete(NativeRedemptionJournal journal, String failure); }
        interface Saved { void complete(String failure); }
    }
    interface Listener { void changed(); }
    interface Clock { long elapsed(); }
    interface Result { void complete(NativeRedemptionJournal.Entry entry, String failure); }
    interface Done { void complete(boolean completed); }
}
